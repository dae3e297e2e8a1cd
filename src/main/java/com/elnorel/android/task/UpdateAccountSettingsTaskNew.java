/*
 * Updates the current user's names, and optionally the password and email, with a PUT that carries
 * the stored user key as an auth header. It then saves the email, names and thumbnail from the
 * response to preferences and reports an integer code. onPreExecute shows a progress dialog when a
 * context exists; onPostExecute dismisses it and passes the code to the callback. On a 400
 * response, server code 1005 gives SHORT and 1001 gives USED; other failures give ERROR, and a
 * cancellation before the request gives null.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elnorel.android.R;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UpdateAccountSettingsTaskNew extends AsyncTask<Void,Void,Integer>{

    /**
     * These result codes reach the callback: 1 for success, -1 for any unmatched failure, -2 for
     * server code 1005 and -3 for server code 1001.
     */
    private static final int SUCCESS = 1;
    private static final int ERROR = -1;
    private static final int SHORT = -2;
    private static final int USED = -3;

    public ProgressDialogStoppable progressDialog;
    public final String firstName;
    public final String lastName;
    public final String password;
    public final String email;
    public final Context context;
    public final String url;
    public AsyncUtil.AsyncTaskCallback<Integer> callback;


    public UpdateAccountSettingsTaskNew(String firstName, String lastName, String password, String email, String url, Context context, AsyncUtil.AsyncTaskCallback<Integer> callback) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.context = context;
        this.url = url;
        this.callback = callback;
        this.email = email;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Without a context no dialog is shown, and onPostExecute also returns early, so the
        // callback never runs.
        if (context == null) return;

        // No cancel listener is passed here, unlike the sign-in and sign-up tasks.
        progressDialog = ProgressDialogStoppable.showProgressRes(context, null,R.string.sending_request_progress, false);
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            SharedPreferences pref = ElnorelPref.getPreferences(context);
            RestRequest rest = new RestRequest(context);

            // The stored user key, null when absent, is passed to addAuthHeader with the url given
            // to the constructor, before the body is built.
            rest.addAuthHeader(url, pref.getString("user_key", null));

            JSONObject userJson = new JSONObject();
            userJson.put(ElnorelAPI.KEY_FIRST_NAME, this.firstName);
            userJson.put(ElnorelAPI.KEY_LAST_NAME, this.lastName);

            if (!TextUtils.isEmpty(password)) {
                userJson.put(ElnorelAPI.KEY_PASSWORD, this.password);
            }
            // An empty email leaves the key out of the request entirely.
            if (!TextUtils.isEmpty(email)) {
                userJson.put(ElnorelAPI.KEY_EMAIL, this.email);
            }

            // A cancellation before the request returns null instead of one of the codes.
            if (isCancelled()) return null;

            JSONObject json = new JSONObject().put("user", userJson);

            // The id defaults to 0 when no user is stored; for example, id 7 gives USERS_URL +
            // "7/".
            int id = pref.getInt("userid_temp", 0);
            String resp = rest.put(ElnorelAPI.USERS_URL + id + "/", json,
                    HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_OK);

            json = new JSONObject(resp).getJSONObject("user");

            String lastNameResp = json.optString("lastName");
            String firstNameResp = json.optString("firstName");
            String thumb = json.optString("thumb");
            // This local email shadows the field, so the saved address comes from the response,
            // not from the input.
            String email = json.optString("email");

            SharedPreferences.Editor editor = pref.edit();

            editor.putString("user_email", email);
            editor.putString("user_first_name", firstNameResp);
            editor.putString("user_last_name", lastNameResp);
            editor.putString("user_thumb", thumb);

            editor.commit();

            return SUCCESS;

        } catch (RestRequestException e){
            e.printStackTrace();
            if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST){
                try {
                    JSONObject json = new JSONObject(e.getResponseBody());
                    // optInt yields 0 for a missing code, which matches neither check and gives
                    // ERROR; a body that is not JSON also ends in ERROR.
                    int code = json.optInt("code");
                    if (code == 1005) return SHORT;
                    if (code == 1001) return USED;
                }catch (Exception e2){
                    e.printStackTrace();
                }
            }
            // Any other status carried by a RestRequestException maps to ERROR.
            return  ERROR;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ERROR;
    }

    @Override
    public void onPostExecute(Integer integer) {
        if (context == null) return;

        progressDialog.dismiss();
        callback.onResult(integer);
    }
}
