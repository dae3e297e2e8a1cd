/*
 * Aims a check at a random minute between 13:00 and 13:29 on a weekday, looking for suggested
 * albums, saving them and possibly posting a status-bar notification. scheduleCheck sets a wake-up
 * alarm for the time from computeNextCheckTime, but only if no pending intent for this service
 * exists yet. The alarm starts the service, and onStartCommand runs runSuggestedAlbumCheck on a
 * background task. That check first tries to schedule the next alarm, then applies login,
 * permission and setting checks, and every branch ends by stopping the service.
 */
package com.elnorel.android.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.elnorel.android.R;
import com.elnorel.android.db.models.GroupedAlbumCameraRoll;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.notification.StatusbarNotifier;
import com.elnorel.android.notification.types.NotificationSuggestedAlbum;
import com.elnorel.android.suggestalbum.SuggestedAlbumUtil;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class SuggestedAlbumCheckService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void scheduleCheck(final Context context) {
        new AsyncTask<Void, Void, Void>() {


            @Override
            public Void doInBackground(Void... aVoid) {
                Intent intent = new Intent(context, SuggestedAlbumCheckService.class);
                // FLAG_NO_CREATE returns null when no matching pending intent exists, so an alarm
                // is set only when none is registered, and repeated calls do not move it.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
                if (pendingIntent == null) {
                    // Uses the same intent and request code 0 as the probe above, so the next
                    // probe finds this one.
                    PendingIntent checkIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Calendar calendar = SuggestedAlbumCheckService.getNextCheckTime();
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), checkIntent);
                }
                return null;
            }

        }.execute(new Void[0]);
    }

    public static Calendar getNextCheckTime() {
        return computeNextCheckTime();
    }

    /**
     * Picks a random minute from 13:00 to 13:29 local time and keeps the current seconds. At 10:05
     * this gives today between 13:00 and 13:29. At 13:10 the minute becomes 10 plus a random 0–19,
     * so 13:10 to 13:29. At 15:00 or 13:45 it gives tomorrow between 13:00 and 13:29.
     */
    public static Calendar computeNextCheckTime() {
        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // From 13:30 on, today's window has passed, so the date moves one day ahead.
        if(hour > 13 || (hour == 13 && minute >= 30)) {
            calendar.add(Calendar.HOUR_OF_DAY, 24);
        }
        if(hour == 13 && minute < 30) {
            // Inside the window, nextInt(30 - minute) offers only the remaining minutes, so the
            // time never moves backwards.
            calendar.set(Calendar.MINUTE, minute + new Random().nextInt(30-minute));
        }
        // Uses the hour read before the day was added, so from 13:30 on tomorrow's date is kept and
        // only hour and minute are reset.
        if(hour != 13 || minute >= 30) {
            calendar.set(Calendar.HOUR_OF_DAY, 13);
            calendar.set(Calendar.MINUTE, new Random().nextInt(30));
        }

        // if Sat or Sun -> following Mon
        if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, 2);
        } else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The check runs off the main thread because it queries albums and builds a collage
        // bitmap.
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... aVoid) {
                runSuggestedAlbumCheck();
                return null;
            }

        }.execute(new Void[0]);

        return super.onStartCommand(intent, flags, startId);
    }

    public final void runSuggestedAlbumCheck() {
        // Scheduling comes first, so every run, including the early exits below, tries to schedule
        // the next alarm.
        scheduleCheck(this);

        if(!ApplicationUtil.isLoggedIn(this)) {
            stopSelf();
            return;
        }
        // Both read and write storage permission must be granted; otherwise nothing is checked or
        // saved.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            final ArrayList<GroupedAlbumCameraRoll> suggestedAlbums = SuggestedAlbumUtil.getSuggestedAlbums(this);

            if(suggestedAlbums.size() == 0 ) {
                stopSelf();
            }
            else {

                // Albums are saved before the notification setting is read, so they are stored
                // even when notifications are off.
                SuggestedAlbumUtil.saveAlbums(this, suggestedAlbums);
                if(!Utils.isSuggestedAlbumNotificationsEnabled(getApplicationContext())) {
                    stopSelf();
                    return;
                }

                // -1 is passed to createFromType, to the screen extra and to showItemNotification
                // alike. The collage of the first album serves as both images.
                NotificationSuggestedAlbum notificationSuggestedAlbum = (NotificationSuggestedAlbum) NotificationItem.createFromType(-1);
                notificationSuggestedAlbum.setRolls(suggestedAlbums);

                notificationSuggestedAlbum.setMode(NotificationSuggestedAlbum.MODE_MULTIPLE);

                Bitmap bitmap = SuggestedAlbumUtil.buildAlbumCollage(this, suggestedAlbums.get(0));

                Intent intent = notificationSuggestedAlbum.createIntent(this, "push-notification");
                intent.putExtra("OPEN_SCREEN_FROM_NOTIICATION_TYPE", -1);

                StatusbarNotifier.showItemNotification(this,
                        -1,
                        R.drawable.ic_suggested_album_notif,
                        bitmap,
                        bitmap,
                        notificationSuggestedAlbum,
                        intent,
                        null);

                stopSelf();
            }
        }
        else {
            stopSelf();
        }
    }
}
