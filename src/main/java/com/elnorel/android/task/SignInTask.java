/*
 * Logs a user in by posting email, password and, when given, the facebookId to the login endpoint,
 * then stores the returned account fields in the app preferences. onPreExecute shows a progress
 * dialog whose cancel listener cancels the task, and onCancelled and onPostExecute both close it
 * through dismissDialog. doInBackground reduces the outcome to an integer: 1 on success, -1 when
 * the server answers 400 with error code 1004, and -2 for any other failure or for a cancellation
 * seen after the request. onPostExecute hands that integer to the callback.
 */
package com.elnorel.android.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.WindowManager;

import com.elnorel.android.R;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SignInTask extends AsyncTask<Void, Void, Integer>{
    public String tag = "SigninTask";

    public final String email;
    public final String password;
    public final String facebookId;
    public AsyncUtil.AsyncTaskCallback<Integer> callback;
    public ProgressDialogStoppable progressDialog;
    public final Activity activity;

    public SignInTask(String email, String password, String facebookId, final Activity activity, AsyncUtil.AsyncTaskCallback<Integer> callback) {
        this.callback = callback;
        this.email = email;
        this.password = password;
        this.activity = activity;
        this.facebookId = facebookId;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Without an activity, onPreExecute showed no dialog, so there is nothing to dismiss.
        if (this.activity == null) return;
        dismissDialog();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        if (this.activity == null) {
            return;
        }

        // A BadTokenException from showing the dialog is swallowed and leaves progressDialog null;
        // dismissDialog tolerates that, and sign-in still runs without a dialog.
        try {
            progressDialog = ProgressDialogStoppable.showProgressRes(activity, null,R.string.loading, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog marks the task cancelled; doInBackground checks
                    // isCancelled once the POST returns, then reports -2 without saving anything.
                    SignInTask.this.cancel(true);
                }
            });
        } catch (WindowManager.BadTokenException e) {}
    }

    public final void dismissDialog() {
        // The null and isShowing checks let this run from both onCancelled and onPostExecute, and
        // cover the case where no dialog was ever created.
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
            userJson.put(ElnorelAPI.KEY_PASSWORD, this.password);

            // The facebookId key is added only when the value is non-null and non-empty, so plain
            // email logins leave it out.
            if (!TextUtils.isEmpty(this.facebookId)) {
                userJson.put(ElnorelAPI.KEY_FACEBOOK_TOKEN, this.facebookId);
            }

            // The credentials are wrapped under a "user" object, e.g. {"user":{email, password}}.
            JSONObject json = new JSONObject().put("user", userJson);

            String body = rest.post(ElnorelAPI.LOGIN_URL, json, new int[] {HttpURLConnection.HTTP_OK}).getBody();

            // A cancellation during the request skips parsing and saving, so nothing is persisted
            // for a login the user aborted.
            if (isCancelled()) return -2;

            json = new JSONObject(body).getJSONObject("user");

            SharedPreferences.Editor editor = ElnorelPref.getPreferences(activity).edit();

            // getString and getInt throw if key, thumb or id is missing; the generic catch then
            // returns -2 before apply runs, so no partial profile is written.
            editor.putString("user_key", json.getString("key"));
            editor.putString("user_thumb", json.getString("thumb"));
            editor.putInt("userid_temp", json.getInt("id"));
            // The opt lookups fall back to defaults: "" for the fbIdUser value and the names,
            // false for each role flag.
            editor.putString("fb_userid", json.optString("fbIdUser", ""));
            // The stored email is the one the user typed, not a value from the response.
            editor.putString("user_email", this.email);

            editor.putString("user_first_name", json.optString("firstName"));
            editor.putString("user_last_name", json.optString("lastName"));

            editor.putBoolean("user_is_photographer", json.optBoolean("isPhotographer", false));
            editor.putBoolean("user_is_app_customer", json.optBoolean("isAppCustomer", false));
            editor.putBoolean("user_is_photography_customer", json.optBoolean("isPhotographyCustomer", false));
            editor.putBoolean("user_is_photography_guest", json.optBoolean("isWasPhotographyGuest", false));

            editor.apply();

            return 1;
        } catch (RestRequestException e) {
            e.printStackTrace();
            // Only a 400 whose JSON body carries code 1004 maps to -1. optInt yields 0 for a
            // missing code, so that case, a non-JSON body or any other status falls through to -2.
            if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                try {
                    JSONObject json = new JSONObject(e.getResponseBody());
                    int code = json.optInt("code");
                    if (code == 1004) {
                        return -1;
                    }
                } catch (Exception e2) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    @Override
    public void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        dismissDialog();
        // This path calls the callback whether or not an activity was given.
        callback.onResult(integer);
    }
}
