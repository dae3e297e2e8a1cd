/*
 * Registers a new account by posting email, first name, password, an optional last name and a
 * device string to the users endpoint, then saves the returned key, id and thumbnail together with
 * the entered names and email in preferences. onPreExecute shows a progress dialog that cancels
 * the task when it is dismissed by the user, and onCancelled and onPostExecute close it.
 * doInBackground returns 1 on success; on a 400 response, server codes 1000, 1001, 1002 and 1003
 * map to -1, -2, -4 and -5; anything else gives -3. onPostExecute passes that code to the callback
 * only when an activity is present.
 */
package com.elnorel.android.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.elnorel.android.R;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupTask extends AsyncTask<Void, Void, Integer> {

    public final String firstName;
    public final String lastName;
    public final String email;
    public final String password;
    public final Activity activity;
    public ProgressDialogStoppable progressDialog;
    public AsyncUtil.AsyncTaskCallback<Integer> callback;

    public SignupTask(String firstName, String lastName, String email, String password, Activity activity, AsyncUtil.AsyncTaskCallback<Integer> callback) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.activity = activity;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // No activity check is needed here, because dismissDialog's null check covers the case
        // where onPreExecute returned before creating a dialog.
        dismissDialog();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        if (this.activity == null) return;

        progressDialog = ProgressDialogStoppable.showProgressRes(activity, null,R.string.loading, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SignupTask.this.cancel(true);
            }
        });
    }

    public final void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            RestRequest rest = new RestRequest(this.activity, false);
            JSONObject userJson = new JSONObject();
            userJson.put(ElnorelAPI.KEY_EMAIL, this.email);
            userJson.put(ElnorelAPI.KEY_FIRST_NAME, this.firstName);
            userJson.put(ElnorelAPI.KEY_PASSWORD, this.password);

            // The last name is optional and is sent only when non-empty.
            if (!TextUtils.isEmpty(this.lastName)) {
                userJson.put(ElnorelAPI.KEY_LAST_NAME, this.lastName);
            }

            // The device value is "android/" followed by the model name that Build.MODEL reports.
            userJson.put(ElnorelAPI.KEY_DEVICE, "android/" + Build.MODEL);
            JSONObject json = new JSONObject().put("user", userJson);
            // Both 200 and 201 are listed as accepted statuses for the account creation.
            String body = rest.post(ElnorelAPI.USERS_URL, json, new int[] {HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED}).getBody();

            // There is no isCancelled check between the request and saving, so a cancelled task
            // still stores the returned account.
            json = new JSONObject(body).getJSONObject("user");

            SharedPreferences.Editor editor = ElnorelPref.getPreferences(activity).edit();
            editor.putString("user_key", json.getString("key"));
            editor.putString("user_email", this.email);
            editor.putInt("userid_temp", json.getInt("id"));
            // The response key read here is "fbiduser"; when it is absent, an empty string is
            // stored.
            editor.putString("fb_userid", json.optString("fbiduser", ""));
            editor.putString("user_thumb", json.getString("thumb"));
            // The names come from the input, so a null or empty last name is stored as given.
            editor.putString("user_first_name", this.firstName);
            editor.putString("user_last_name", this.lastName);
            editor.apply();

            return 1;
        } catch (RestRequestException e) {
            e.printStackTrace();
            if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                // code starts at 0, so a body that is not JSON or lacks "code" matches no case and
                // ends at -3.
                int code = 0;
                try {
                    JSONObject json = new JSONObject(e.getResponseBody());
                    code = json.getInt("code");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                switch (code) {
                case 1000:
                    return -1;
                case 1001:
                    // Codes 1001 to 1003 all record the same analytics event before returning
                    // distinct results; 1000 returns -1 without tracking.
                    AnalyticsTracker.trackEvent(activity, "register", "register-emailregistered", null);
                    return -2;
                case 1002:
                    AnalyticsTracker.trackEvent(activity, "register", "register-emailregistered", null);
                    return -4;
                case 1003:
                    AnalyticsTracker.trackEvent(activity, "register", "register-emailregistered", null);
                    return -5;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -3;
    }

    @Override
    public void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        dismissDialog();
        // Without an activity the callback is skipped, so the result is dropped after the dialog
        // check.
        if (activity == null) return;
        callback.onResult(integer);
    }
}
