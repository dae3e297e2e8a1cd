/*
 * Hides or shows one or several photos on the server. One constructor takes a list of ids and
 * zeroes the single id; the other takes a single id and nulls the list, so doInBackground can tell
 * which form was used. doInBackground sends the ids to the hide or unhide endpoint, and
 * onPostExecute closes the loading dialog and reports success to the callback.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.R;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to activate or deactivate the photo visibility
 */
public class ChangeHiddenFlagPhotoTask extends AsyncTask<Void, Void, Boolean> {
    public ArrayList<Long> photoIds;
    public long photoId;
    public Context context;
    public boolean hidden;
    public final AsyncUtil.AsyncTaskCallback<Boolean> callback;
    public ProgressDialogStoppable progressDialog;

    public ChangeHiddenFlagPhotoTask(Context context, ArrayList<Long> photosIds, boolean hidden, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        this.photoIds = photosIds;
        this.context = context;
        this.hidden = hidden;
        this.callback = callback;
        photoId = 0;
    }

    @Override
    public void onPreExecute() {
        if (context != null) {
            progressDialog = ProgressDialogStoppable.showProgressRes(context, null,
                    R.string.progress_dialog_loading, false);
        }
    }

    /**
     * aPhotoId is unboxed into a long, so it must not be null. An id of 0 makes doInBackground
     * return false without a request.
     */
    public ChangeHiddenFlagPhotoTask(Context context, Long aPhotoId, boolean hidden, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        photoIds = null;
        photoId = aPhotoId;
        this.context = context;
        this.hidden = hidden;
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean success = false;
        // When there is nothing to send, meaning an empty or missing list together with a zero
        // single id, this returns false without contacting the server.
        if ((photoIds == null || photoIds.size() == 0) && photoId == 0) {
            return false;
        }
        String url = ElnorelAPI.HIDE_PHOTOS_URL;
        // hidden picks the endpoint. For example, ids [5, 9] with hidden false send
        // {"photos":[{"id":5},{"id":9}]} to the unhide URL.
        if (!hidden) {
            url = ElnorelAPI.UNHIDE_PHOTOS_URL;
        }
        try {
            RestRequest restRequest = new RestRequest(context);
            JSONObject json = new JSONObject();
            JSONArray photosArray = new JSONArray();
            // A null list means the single-id constructor was used.
            if (photoIds == null) {
                photosArray.put(new JSONObject().put("id", photoId));
            } else {
                for (long anId : photoIds) {
                    JSONObject newPhoto = new JSONObject().put("id", anId);
                    photosArray.put(newPhoto);
                }
            }
            json.put("photos", photosArray);
            // Only status 200 is accepted. success becomes true only when put returns without
            // throwing; the response body is not read.
            String response = restRequest.put(url, json, 200);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public void onPostExecute(Boolean anObject) {
        // progressDialog is null when no context was given.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        callback.onResult(anObject);
    }
}
