package com.elnorel.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.FileObserver;
import android.support.v4.content.ContextCompat;

import com.elnorel.android.db.models.Media;
import com.elnorel.android.frags.gallery.GalleryHelper;
import com.elnorel.android.services.AutouploadIntentService;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.task.GalleryImportTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Watches one folder. Each file created in it or moved into it counts down
 * GalleryHelper.pendingCount, and when the count reaches zero that batch of paths is imported on
 * its own thread. The caller must call startWatching.
 */
public class AutouploadFolderObserver extends FileObserver {
    // the id of the photoevent
    public long eventId;
    // the number of elements
    public int numberOfElementsToReach;
    // userId
    public int userId;
    // context
    public Context context;
    //path of the folder inside wich we will observe for changes
    public String folderPath;
    //prefix for logging
    public String logPrefix;
    // a list of pending paths
    public ArrayList<String> pendingPaths = new ArrayList<String>();
    // uploader thread
    public AutoUploadThread uploadThread;
    // a boolean assuring wether it is the first upload that is going to happen
    public static boolean firstUploadPending = true;

    /**
     * a constructur that will initialize the object so that we will  starting observing from the desired folder
     *
     * @param context                 the current context
     * @param eventId                 the id of the event
     * @param numberOfElementsToReach the number of elements we need to collect
     * @param userId                  the user id that has created the event
     * @param folderPath              the path of the folder that we will be observing for changes
     */
    public AutouploadFolderObserver(Context context, long eventId, int numberOfElementsToReach, int userId, String folderPath) {
        // All events are received, and onEvent filters them.
        super(folderPath, FileObserver.ALL_EVENTS);
        this.folderPath = folderPath;
        this.logPrefix = "NEW EVENT! ";
        this.userId = userId;
        this.eventId = eventId;
        this.context = context;
        this.numberOfElementsToReach = numberOfElementsToReach;
        // pendingCount is static, so creating an observer overwrites any count another observer
        // was using.
        GalleryHelper.pendingCount = this.numberOfElementsToReach;

        ConnectivityManager mNetwork = ConnectionUtil.getConnectivityManager(context);
        String mNetworkName = ConnectionUtil.getNetworkTypeName(mNetwork);


        // When the active network's type name matches NETWORK_MOBILE, ignoring case, wifi is switched on.
        // AutoUploadThread switches it off again before importing. With no active network the name
        // is "", and nothing changes.
        if(mNetworkName.equalsIgnoreCase(ConnectionUtil.NETWORK_MOBILE)) {
            ConnectionUtil.fixWifi(context, ConnectionUtil.NETWORK_WIFI);
        }

    }

    @Override
    public void onEvent(int event, String s)
    {

        // Events with no file name are skipped.
        if(s==null)
        {
            return;
        }
        // Only new or moved-in files count. Modifications and deletions do not.
        if(((event&FileObserver.MOVED_TO)!=0) || ((event&FileObserver.CREATE)!=0))
        {

            // The flag is static, so the alarm is scheduled once per process across all observers.
            // A failed schedule leaves the flag true, and the next file retries.
            if(firstUploadPending)
            {
                try
                {
                    // schedule alarm now that we are uploading
                    AutouploadIntentService.scheduleAlarm(context, eventId, numberOfElementsToReach, userId);
                    firstUploadPending = false;
                }
                catch (Exception e)
                {
                    // scheduling errors are ignored
                }
            }
            pendingPaths.add(folderPath+ File.separator+s);
            // Example: with numberOfElementsToReach 3, the third file brings the count to 0 and
            // starts the upload.
            GalleryHelper.pendingCount--;
            if(GalleryHelper.pendingCount == 0)
            {
                startUploadThread();
            }
        }
    }

    public void startUploadThread()
    {
        // Reset before starting so the next batch counts down from the full number.
        GalleryHelper.pendingCount = numberOfElementsToReach;
        try {
            if(pendingPaths != null)
            {
                // The thread gets its own copy, so clearing the shared list afterwards does not
                // affect the paths it imports.
                uploadThread = new AutoUploadThread(context,eventId,numberOfElementsToReach,userId,(ArrayList<String>) pendingPaths.clone());
                uploadThread.start();
                pendingPaths.clear();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public class AutoUploadThread extends Thread
    {
        public Context context;
        public long eventId;
        public int numberOfElementsToReach;
        public int userId;
        public ArrayList<String> paths;
        public AutoUploadThread(Context context,long eventId, int numberOfElementsToReach, int userId, ArrayList<String> paths)
        {
            this.context = context;
            this.eventId = eventId;
            this.numberOfElementsToReach = numberOfElementsToReach;
            this.userId = userId;
            this.paths = paths;
        }

        /**
         * Waits a second, switches wifi off, cancels the alarm, then imports each path.
         */
        public void run()
        {
            super.run();
            try
            {
                // wait a second before switching the network and importing
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            ConnectionUtil.fixWifi(context, ConnectionUtil.NETWORK_MOBILE);

            AutouploadIntentService.cancelAlarm(context, eventId, numberOfElementsToReach, this.userId);
            // Set once any path imports, so the sync starts if any import succeeded.
            boolean imported = false;
            for(String s:paths) {
                try {
                    if (GalleryImportTask.importMedia(context, s, eventId, Media.TypeOriginMedia.GALLERY)) imported = true;
                }
                catch (ExceptionInInitializerError e) {
                    e.printStackTrace();
                }
            }
            if(imported) {
                Intent uploadIntent = SyncIntent.buildTypeThreeIntent(context);
                // Uses the observer's context to start the sync as a foreground service.
                ContextCompat.startForegroundService(AutouploadFolderObserver.this.context,uploadIntent);
            }
        }
    }
}
