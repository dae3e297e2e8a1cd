package com.elnorel.android.application;

import android.os.AsyncTask;

import butterknife.internal.DebouncingOnClickListener;

import com.elnorel.android.db.DBManager;
import com.elnorel.android.notification.StatusbarNotifier;
import com.elnorel.android.prefs.ElnorelPref;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The application of the tests (Robolectric takes Test + the manifest's application class). Each test gets a new
 * application: the background tasks that an earlier test left running end first, then the process-wide
 * preferences, database and status bar notifier that the app makes once are made anew, on this application.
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
        try {
            // a click that an earlier test made may have left the bindings' clicks switched off until its looper runs
            Field clicks = DebouncingOnClickListener.class.getDeclaredField("enabled");
            clicks.setAccessible(true);
            clicks.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ElnorelPref.preferences = null;
        ElnorelPref.getPreferences(this);
        DBManager.instance = null;
        StatusbarNotifier.instance = null;
        super.onCreate();
    }
}
