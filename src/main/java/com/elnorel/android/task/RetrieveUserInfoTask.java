/*
 * Loads a user's profile the same way as the notification variant. When that user is the logged-in
 * one, it also stores four role flags in the app preferences. The User, or null, then reaches the
 * callback.
 */
package com.elnorel.android.task;

import android.app.Activity;
import android.content.SharedPreferences;

import com.elnorel.android.db.models.User;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RetrieveUserInfoTask extends AsyncTask<Void, Void, User> {
    public final int userId;
    public final AsyncUtil.AsyncTaskCallback<User> callback;
    public final Activity activity;

    public RetrieveUserInfoTask(Activity activity, int userId, AsyncUtil.AsyncTaskCallback<User> callback) {
        this.activity = activity;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public User doInBackground(Void... params) {
        User user = null;
        try {
            String api = (userId == 0) ? ElnorelAPI.CURRENT_USER_URL :
            ElnorelAPI.USERS_URL + userId + "/";
            RestRequest restRequest = new RestRequest(activity);
            String jsonResponse = restRequest.get(api, new int[]{HttpsURLConnection.HTTP_OK}).getBody();

            // Each flag defaults to false when its key is absent, so a missing key writes false
            // over any value stored earlier.
            boolean isPhotographer = false, isAppCustomer = false, isPhCustomer = false, isPhGuest = false;
            JSONObject json = new JSONObject(jsonResponse);
            if (json.has("user")) {
                json = json.getJSONObject("user");
                user = new User(json);

                isPhotographer = json.optBoolean("isPhotographer", false);
                isAppCustomer = json.optBoolean("isAppCustomer", false);
                isPhCustomer = json.optBoolean("isPhotographyCustomer", false);
                isPhGuest = json.optBoolean("isPhotographyGuest", false);
            } else {
                user = new User(json);

                isPhotographer = json.optBoolean("isPhotographer", false);
                isAppCustomer = json.optBoolean("isAppCustomer", false);
                isPhCustomer = json.optBoolean("isPhotographyCustomer", false);
                isPhGuest = json.optBoolean("isPhotographyGuest", false);
            }

            SharedPreferences preferences = ElnorelPref.getPreferences(activity);
            int loggedUserId = preferences.getInt("userid_temp", 0);
            // The id saved under "userid_temp" defaults to 0, so when nothing is saved only a user
            // whose id is 0 would update the flags.
            if (user.getUserId() == loggedUserId) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                prefEditor.putBoolean("user_is_photographer", isPhotographer);
                prefEditor.putBoolean("user_is_app_customer", isAppCustomer);
                prefEditor.putBoolean("user_is_photography_customer", isPhCustomer);
                prefEditor.putBoolean("user_is_photography_guest", isPhGuest);
                // apply updates the in-memory preferences at once and writes them to disk later,
                // so readers see the new flags right away.
                prefEditor.apply();
            }
        } catch (Exception e) {
            // An error after the User is built, such as one in the preference step, still returns
            // that User. Only a failure before that point leaves null.
            e.printStackTrace();
        }

        return user;
    }

    @Override
    public void onPostExecute(User user) {
        super.onPostExecute(user);
        // This runs for a null user as well, so the callback must accept null.
        callback.onResult(user);
    }
}
