/*
 * Runs a foreground service that watches a device folder for new photos. On alarm starts it also
 * uploads the album's photos that are not yet uploaded, in batches. A configuring start (one
 * without the "alarm" extra) reads the album, batch size, timer and active flag, builds the folder
 * observer, and starts or stops watching. Alarm starts are built by createAlarmIntent and set
 * through scheduleAlarm, and they run the import on a background task. timerMinutes and
 * folderObserver are static, so every instance shares them and the static scheduleAlarm reads
 * them. After the first start, later configuring starts are ignored, but alarm starts still pass.
 */
package com.elnorel.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elnorel.android.R;
import com.elnorel.android.frags.gallery.GalleryHelper;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.AutouploadFolderObserver;
import com.elnorel.android.util.WSFolderUtil;

import java.util.ArrayList;

public class AutouploadIntentService extends Service {


    /**
     * Set by the first accepted start. Once it is true, only intents carrying the "alarm" extra
     * are processed.
     */
    public boolean started;
    public long albumId;
    public int photoPerUpload;
    /**
     * Static because scheduleAlarm reads it without an instance. Each start that carries a timer
     * overwrites it for all callers.
     */
    public static int timerMinutes;
    public boolean isActive;
    public static AutouploadFolderObserver folderObserver;

    /**
     * Replaced on each alarm start by the background task with the album's paths that are not yet
     * uploaded.
     */
    public ArrayList<String> photoPaths = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Every call uses request code 0 and the same component. FLAG_CANCEL_CURRENT cancels any
     * earlier pending intent before returning a new one, so only the latest extras stay live. The
     * "alarm" extra is what sends the start into the upload branch of onStartCommand.
     */
    public static PendingIntent createAlarmIntent(Context context, long albumId,int photPerUpload, int timer) {
        Intent intent = new Intent(context, AutouploadIntentService.class);
        intent.putExtra("alarm", true);
        intent.putExtra("albumId", albumId);
        intent.putExtra("isActive", true);
        intent.putExtra("folderName", WSFolderUtil.mobiFolder);
        intent.putExtra("photoPerUpload", photPerUpload);
        intent.putExtra("timer", timer);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent mAlarmSender = PendingIntent.getService(context, 0, intent, flags);
        return mAlarmSender;
    }

    /**
     * Passes the alarm manager a newly built pending intent with the same component and request
     * code as the scheduled one.
     */
    public static void cancelAlarm(Context context, long albumId, int photoPerUpload, int timer){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createAlarmIntent(context, albumId, photoPerUpload,timer));
    }

    public static void scheduleAlarm(Context context, long albumId, int photoPerUpload, int timer){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay comes from the static timerMinutes, not from the timer argument, which only
        // goes into the intent's extras. For example, timerMinutes 15 gives 15*60*1000 = 900000
        // ms, and 0 schedules for the current time. The arithmetic is int, so values above 35791
        // minutes overflow.
        int delayMS = timerMinutes*60*1000;
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMS, createAlarmIntent(context, albumId, photoPerUpload,timer));
    }

    /**
     * Synchronized so that concurrent starts cannot interleave starting and stopping the shared
     * observer. A logged-out user stops the service without touching the observer; an inactive
     * configuration stops watching and then stops the service. folderObserver must be set before
     * this is called, which onStartCommand ensures.
     */
    public final synchronized void updateFolderWatching(){
        if (!ApplicationUtil.isLoggedIn(this)){
            stopSelf();
            return;
        }
        if (isActive){
            folderObserver.startWatching();
        }else{
            folderObserver.stopWatching();
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        // Cleared here so the first start of each new instance is processed whatever its extras
        // are.
        started = false;

        String sNotChannelId = "Import Contact List";

        Notification mNotification = new NotificationCompat.Builder(this, sNotChannelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.task_import_contact_list))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();

        // designate channel for notification (Android 8.0+)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(sNotChannelId, sNotChannelId, importance);
            NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.createNotificationChannel(mChannel);
        }
        // Promotes the service to the foreground with notification id 3. On Android 8.0+ the
        // channel must exist first, which is why it is created just above.
        startForeground(3, mNotification);
    }


    @Override
    public void onDestroy() {
        // Stops the shared static observer so it stops reporting once the service is gone.
        folderObserver.stopWatching();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // ignore further configuring start commands once the service is running; its alarm's go on
        if(started && (intent == null || !intent.hasExtra("alarm"))) return Service.START_REDELIVER_INTENT;
        // Set before the intent is checked, so even a null first intent counts as the start.
        started = true;

        if(intent!=null) {String startMessage = "starting service intent is: "+intent+" with extras.isActive: "+intent.getExtras().get("isActive");}
        if (intent!=null){
            // Alarm starts take album, batch size and timer from the intent's extras.
            if (intent.hasExtra("alarm")){
                // Each value falls back to the field's current value when the extra is absent, so
                // an alarm without extras reuses the last configuration.
                albumId = intent.getLongExtra("albumId", albumId);
                photoPerUpload = intent.getIntExtra("photoPerUpload", photoPerUpload);
                timerMinutes = intent.getIntExtra("timer", timerMinutes);
                // The import copies files and writes the database, so it runs off the main thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    public Void doInBackground(Void... aVoid) {
                        // Runs on the background thread. A null or empty list skips the upload
                        // entirely.
                        photoPaths = GalleryHelper.listNotUploadedPaths(AutouploadIntentService.this, albumId);
                        if (photoPaths!=null&&!photoPaths.isEmpty()){
                            GalleryHelper.importAndUpload(AutouploadIntentService.this,albumId,photoPaths,photoPerUpload,timerMinutes);
                        }
                        return null;
                    }

                }.execute(new Void[0]);
            }else {
                Bundle bundle = intent.getExtras();
                // Bundle getters return 0 or false for missing keys, so a configuring start
                // without "isActive" turns watching off. Each time, a new observer built from
                // these values and the shared mobile folder replaces the static one.
                albumId = bundle.getLong("albumId");
                photoPerUpload = bundle.getInt("photoPerUpload");
                timerMinutes = bundle.getInt("timer");
                isActive = bundle.getBoolean("isActive");
                folderObserver = new AutouploadFolderObserver(this, albumId, photoPerUpload, timerMinutes, WSFolderUtil.mobiFolder);
            }
        }else{
            // With no intent the service asks to stop, but execution continues below, so an
            // observer is still built and updateFolderWatching still runs.
            stopSelf();
        }
        // On a fresh process, alarm starts and null intents leave the observer unset. This builds
        // one from the current fields so updateFolderWatching never sees null.
        if (folderObserver==null){
            folderObserver = new AutouploadFolderObserver(this, albumId, photoPerUpload, timerMinutes, WSFolderUtil.mobiFolder);
        }

        updateFolderWatching();

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return Service.START_REDELIVER_INTENT;
    }
}
