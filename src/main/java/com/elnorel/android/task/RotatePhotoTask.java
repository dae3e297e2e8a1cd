/*
 * Asks the server to rotate one photo left or right, then copies the returned thumbnail and full
 * image URLs into the given PictureGallery. That same object, or null on failure or cancellation,
 * is passed to the callback.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RotatePhotoTask extends AsyncTask<Void, Void, PictureGallery> {
    public final boolean rotateRight;
    public final AsyncUtil.AsyncTaskCallback<PictureGallery> callback;
    public final Context context;
    public final PictureGallery photo;

    public RotatePhotoTask(Context context, PictureGallery photo, boolean rotateRight, AsyncUtil.AsyncTaskCallback<PictureGallery> callback) {
        this.context = context;
        this.rotateRight = rotateRight;
        this.callback = callback;

        this.photo = photo;
    }

    @Override
    public PictureGallery doInBackground(Void... params) {
        PictureGallery resultPhoto = null;
        try {
            RestRequest request = new RestRequest(context);

            JSONObject entries = new JSONObject();

            // The body becomes {"photos":{"direction":"right"}}, or the same with "left".
            if (rotateRight)
                entries.put("direction", "right");
            else
                entries.put("direction", "left");

            if (isCancelled()) return null;

            JSONObject payload = new JSONObject().put("photos", entries);
            // Both 202 and 200 are accepted, and the response is expected to nest the fields under
            // photo.photo.
            String jsonResponse = request.put(ElnorelAPI.PHOTOS_URL + String.valueOf(photo.getMediaId()) +
                    "/rotate/", payload, HttpsURLConnection.HTTP_ACCEPTED, HttpsURLConnection.HTTP_OK);

            JSONObject json = new JSONObject(jsonResponse);
            json = json.getJSONObject("photo").getJSONObject("photo");

            // The caller's object is changed in place. If "full" is missing after "thumb" was set,
            // the photo keeps the new thumbnail but the callback gets null.
            photo.setThumbnailUri(json.getString("thumb"));
            photo.setMediumImageUrl(json.getString("full"));

            resultPhoto = photo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return resultPhoto;
    }

    @Override
    public void onPostExecute(PictureGallery result) {
        // The callback is called for null results too.
        callback.onResult(result);
    }
}
