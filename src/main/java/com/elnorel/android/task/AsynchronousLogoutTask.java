/*
 * Logs the user out by unregistering push notifications, wiping the preferences and all database
 * tables, and signing out of Facebook and the analytics service, all behind a progress dialog.
 * onPreExecute shows the dialog. doInBackground does the cleanup and always returns true.
 * onPostExecute closes the dialog and reports to the callback if one was given.
 */
package com.elnorel.android.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.notification.GCMUtilities;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.FacebookLoginUtil;

/**
 * Class for asynchronously closing the session and clearing the data
 */
public class AsynchronousLogoutTask extends AsyncTask<Void, Void, Boolean> {
    public final String tag = AsynchronousLogoutTask.class.getSimpleName();
    public ProgressDialog progressDialog = null;
    public Activity activity = null;
    public final AsyncUtil.AsyncTaskCallback<Boolean> callback;

    public AsynchronousLogoutTask(Activity activity,  AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // activity must be non-null here, since both the dialog and its message text come from it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        // Not cancellable, so the dialog cannot be dismissed while data is still being cleared.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getResources().getString(2131821086));
        progressDialog.show();
    }

    @Override
    public Boolean doInBackground(Void... params) {
        SharedPreferences sharedPreferences =
                ElnorelPref.getPreferences(activity);
        // The push registration is read from the preferences, so it is unregistered before they are
        // cleared.
        GCMUtilities.unregister(activity);
        // commit writes the clear synchronously before the next edit starts, so
        // first_time_open_app is put back as false after the wipe instead of being erased by it.
        sharedPreferences.edit().clear().commit();
        sharedPreferences.edit().putBoolean("first_time_open_app", false).apply();
        DBCommand.clearAllTables();
        LoginManager.getInstance().logOut();
        FacebookLoginUtil.logOut(activity);
        EverSnapMixPanel.unregister(activity);
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(progressDialog!=null && progressDialog.isShowing()){
            // Any exception from dismiss is swallowed so that the callback below still runs.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // The callback is optional for this task.
        if (callback != null){
            callback.onResult(aBoolean);
        }
    }
}
