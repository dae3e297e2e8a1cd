package com.elnorel.android.application;

import android.os.AsyncTask;

import com.elnorel.android.db.DBManager;
import com.elnorel.android.prefs.ElnorelPref;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The application of the tests (Robolectric takes Test + the manifest's application class). Each test gets a new
 * application: the background tasks that an earlier test left running end first, then the process-wide
 * preferences and database that the app opens once are opened anew, on this application.
 */
public class TestEversnapApplication extends EversnapApplication {

    @Override
    public void onCreate() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 10000; tasks.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        ElnorelPref.preferences = null;
        ElnorelPref.getPreferences(this);
        DBManager.instance = null;
        super.onCreate();
    }
}
