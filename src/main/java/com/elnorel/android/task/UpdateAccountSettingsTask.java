/*
 * Sends the first and last name and, when non-empty, a new password to the current user's record
 * with a PUT, then copies email, names and thumbnail from the response into preferences.
 * doInBackground returns "saved" on success, and null on any failure or when cancelled before the
 * request. There is no dialog or callback, so the caller has to read the result itself.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UpdateAccountSettingsTask extends AsyncTask<Void,Void,String>{
    public final String firstName;
    public final String lastName;
    public final String password;
    public final Context context;

    public UpdateAccountSettingsTask(String firstName, String lastName, String password, Context context) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.context = context;
    }

    @Override
    public String doInBackground(Void... params) {
        try {
            SharedPreferences pref = ElnorelPref.getPreferences(context);
            RestRequest rest = new RestRequest(context);
            JSONObject userJson = new JSONObject();
            userJson.put(ElnorelAPI.KEY_FIRST_NAME, this.firstName);
            userJson.put(ElnorelAPI.KEY_LAST_NAME, this.lastName);

            if (!TextUtils.isEmpty(password)) {
                userJson.put(ElnorelAPI.KEY_PASSWORD, this.password);
            }

            // Cancellation is checked only before the network call; once the PUT starts, its
            // result is saved even if the task is cancelled.
            if (isCancelled()) return null;

            JSONObject json = new JSONObject().put("user", userJson);

            // The user id comes from preferences and defaults to 0 when none is stored; for
            // example, id 42 gives USERS_URL + "42/".
            int id = pref.getInt("userid_temp", 0);
            // Both 202 and 200 are passed as accepted statuses.
            String resp = rest.put(ElnorelAPI.USERS_URL + id + "/", json,
                    HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_OK);

            // optString returns "" for absent fields, so a missing value overwrites the stored one
            // with an empty string.
            json = new JSONObject(resp).getJSONObject("user");

            String lastNameResp = json.optString("lastName");
            String firstNameResp = json.optString("firstName");
            String thumb = json.optString("thumb");
            String email = json.optString("email");

            SharedPreferences.Editor editor = pref.edit();

            editor.putString("user_email", email);
            editor.putString("user_first_name", firstNameResp);
            editor.putString("user_last_name", lastNameResp);
            editor.putString("user_thumb", thumb);

            // commit writes the values before returning, so the stored profile is current by the
            // time "saved" is returned.
            editor.commit();

            return "saved";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
