/*
 * Sends one PUT asking the server to replace a user in an album and turns the outcome into a
 * boolean, which onPostExecute passes only to the superclass.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ReplaceUserTask extends AsyncTask<Void, Void, Boolean> {
    public final String albumId;
    public final String userKey;
    public final Context context;

    public ReplaceUserTask(Context context, String userKey, String albumId) {
        this.context = context;
        this.userKey = userKey;
        this.albumId = albumId;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            RestRequest request = new RestRequest(context);
            JSONObject payload = new JSONObject();
            JSONObject userJson = new JSONObject();
            JSONObject albumJson = new JSONObject();
            userJson.put("key", userKey);
            albumJson.put("id", albumId);

            // The body becomes {"user":{"key":userKey},"album":{"id":albumId}}, with both values
            // sent as strings.
            payload.put("user", userJson);
            payload.put("album", albumJson);

            // Only 202 Accepted is listed as the expected status here, and any exception from the
            // request ends in false.
            request.put(ElnorelAPI.REPLACE_USER_URL, payload, HttpsURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
