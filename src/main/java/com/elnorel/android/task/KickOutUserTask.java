/*
 * Removes users from an album: one PUT names the album and the user ids, and only if it returns
 * without throwing are the matching local memberships deleted. The boolean result reaches the
 * optional callback on the main thread.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class KickOutUserTask extends AsyncTask<Void, Void, Boolean> {

    public final long albumId;
    public Context context;
    public final long[] userIds;
    public AsyncUtil.AsyncTaskCallback<Boolean> callback;

    public KickOutUserTask(Context context, long albumId, long[] userIds, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        this.context = context;
        this.albumId = albumId;
        this.userIds = userIds;
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... voids) {

        try {
            RestRequest restRequest = new RestRequest(context);
            JSONObject payload = new JSONObject();
            JSONObject object = new JSONObject();
            JSONArray jsonUserIds = new JSONArray();
            // Each id goes into a JSON array, giving a body of the form
            // {"album":{"id":albumId,"users":[...]}}.
            for (long userId : this.userIds) {
                jsonUserIds.put(userId);
            }
            object.put("id", this.albumId);
            object.put("users", jsonUserIds);

            payload.put("album", object);

            // Statuses 202 and 200 are the ones passed as accepted.
            restRequest.put(ElnorelAPI.URL_ALBUM_KICK_OUT, payload, 202, 200);

            DBCommand.deleteMembershipsByIds(userIds, albumId);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a failed local delete after the server accepted, yields
            // false.
            return false;
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The callback is optional.
        if (callback != null) {
            callback.onResult(aBoolean);
        }
    }
}
