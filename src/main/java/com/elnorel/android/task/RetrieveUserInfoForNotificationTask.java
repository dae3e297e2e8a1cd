/*
 * Loads one user's profile and hands the resulting User, or null on any failure, to the callback.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.models.User;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RetrieveUserInfoForNotificationTask extends AsyncTask<Void, Void, User> {
    public final int userId;
    public final AsyncUtil.AsyncTaskCallback<User> callback;
    public final Context context;

    public RetrieveUserInfoForNotificationTask(Context context, int userId, AsyncUtil.AsyncTaskCallback<User> callback) {
        this.context = context;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public User doInBackground(Void... params) {
        User user = null;
        try {
            // A userId of 0 selects the current-user endpoint. Otherwise the id is appended, so 42
            // gives USERS_URL + "42/".
            String api = (userId == 0) ? ElnorelAPI.CURRENT_USER_URL :
                    ElnorelAPI.USERS_URL + userId + "/";
            RestRequest restRequest = new RestRequest(context);
            String jsonResponse = restRequest.get(api, new int[]{HttpsURLConnection.HTTP_OK}).getBody();

            JSONObject json = new JSONObject(jsonResponse);
            // The response may wrap the profile in a "user" object or be the profile itself, and
            // both shapes are read into a User the same way.
            if (json.has("user")) {
                json = json.getJSONObject("user");
                user = new User(json);
            } else {
                user = new User(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

    @Override
    public void onPostExecute(User user) {
        super.onPostExecute(user);
        // The callback is called even when user is null, so it must handle that case.
        callback.onResult(user);
    }
}
