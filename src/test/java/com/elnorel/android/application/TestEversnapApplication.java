/*
 * Replaces the app's start-up in the tests. onCreate waits for leftover background work, turns the
 * view bindings' clicks back on and drops the app's singletons. Only then does it hand over to the
 * parent's onCreate, which therefore starts from fresh state.
 */
package com.elnorel.android.application;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import butterknife.internal.DebouncingOnClickListener;

import com.elnorel.android.db.DBManager;
import com.elnorel.android.notification.StatusbarNotifier;
import com.elnorel.android.prefs.ElnorelPref;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The application of the tests (Robolectric takes Test + the manifest's application class). Each test gets a new
 * application: the background tasks that an earlier test left running end first, then the process-wide
 * preferences, database and status bar notifier that the app makes once are made anew, on this application.
 * Robolectric's native runtime looks up its JNI class references (JniConstants) on their first use through one
 * JNIEnv kept in a global: two background threads that get there at once (the uploads decoding pictures) may use each
 * other's env, and the JVM aborts ("Class not found: java/nio/..."). So the main thread uses them first.
 */
public class TestEversnapApplication extends EversnapApplication {

    @Override
    public void onCreate() {
        BitmapFactory.decodeFileDescriptor(new FileDescriptor());
        // The cast relies on AsyncTask's shared pool being a ThreadPoolExecutor, so that its count
        // of active threads can be read.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 10 ms and gives up after 10 seconds or on an interrupt, so a task that never
        // ends cannot hold the next test forever.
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
        // Clearing and then fetching again makes the preferences on this application, so they
        // exist before the parent's onCreate runs.
        ElnorelPref.getPreferences(this);
        DBManager.instance = null;
        StatusbarNotifier.instance = null;
        // Comes last, so the parent starts after every reset above.
        super.onCreate();
    }
}
