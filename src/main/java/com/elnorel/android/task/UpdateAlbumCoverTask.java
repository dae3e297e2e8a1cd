/*
 * Sets an album's cover photo with a PUT to the album URL, then records the album code for that
 * album locally through DBCommand, and reports true or false to an optional callback. The cover id
 * is sent only when it is positive, so 0 or a negative id sends an empty JSON body.
 */
package com.elnorel.android.task;

import android.app.Activity;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UpdateAlbumCoverTask extends AsyncTask<Void, Void, Boolean> {
    public final long albumId;
    public final long coverPhotoPicId;
    public final Activity activity;
    public final String code;
    public final AsyncUtil.AsyncTaskCallback<Boolean> callback;

    public UpdateAlbumCoverTask(Activity activity, long albumId, long coverPhotoPicId, String code, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        this.albumId = albumId;
        this.coverPhotoPicId = coverPhotoPicId;
        this.activity = activity;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            RestRequest rest = new RestRequest(this.activity);

            JSONObject json = new JSONObject();

            // A cover id of 0 or less leaves the key out, giving the body {}.
            if (this.coverPhotoPicId > 0) {
                json.put("cover_photo_pic_id", this.coverPhotoPicId);
            }

            // Cancellation is checked both before and after the request; after the PUT, it skips
            // the local database update even though the server change has already been made.
            if (isCancelled()) return null;

            // Only 202 is listed as an accepted status.
            rest.put(ElnorelAPI.ALBUMS_URL + this.albumId + "/", json, HttpURLConnection.HTTP_ACCEPTED);

            if (isCancelled()) return false;

            // The album id is passed as a decimal string together with the code; for example,
            // album 15 becomes "15".
            DBCommand.updateAlbumFolderByName(this.activity.getApplicationContext(), Long.toString(this.albumId), this.code);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // Without an activity the callback is skipped; a null callback is also tolerated.
        if (this.activity == null) return;

        if (this.callback != null) {
            this.callback.onResult(success);
        }

    }
}
