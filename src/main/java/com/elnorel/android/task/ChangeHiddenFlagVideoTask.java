/*
 * Hides or shows one or several videos on the server. The list constructor zeroes the single id
 * and the single-id constructor nulls the list, so doInBackground knows which to send.
 * doInBackground puts the ids to the hide or unhide endpoint, and onPostExecute closes the loading
 * dialog and reports success to the callback.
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
 * Class to activate or deactivate the video visibility
 */
public class ChangeHiddenFlagVideoTask extends AsyncTask<Void, Void, Boolean> {
    public ArrayList<Long> videoIds;
    public long videoId;
    public Context context;
    public boolean hidden;
    public final AsyncUtil.AsyncTaskCallback<Boolean> callback;
    public ProgressDialogStoppable progressDialog;

    public ChangeHiddenFlagVideoTask(Context context, ArrayList<Long> videoIds, boolean hidden, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        this.videoIds = videoIds;
        this.context = context;
        this.hidden = hidden;
        this.callback = callback;
        videoId = 0;
    }

    @Override
    public void onPreExecute() {
        if (context != null) {
            progressDialog = ProgressDialogStoppable.showProgressRes(context, null,
                    R.string.progress_dialog_loading, false);
        }
    }

    /**
     * aVideoId is unboxed into a long, so it must not be null. An id of 0 makes doInBackground
     * return false without a request.
     */
    public ChangeHiddenFlagVideoTask(Context context, Long aVideoId, boolean hidden, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        videoIds = null;
        videoId = aVideoId;
        this.context = context;
        this.hidden = hidden;
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean success = false;
        // With no ids in the list and a zero single id, this returns false before any request is
        // made.
        if ((videoIds == null || videoIds.size() == 0) && videoId == 0) {
            return false;
        }
        String url = ElnorelAPI.HIDE_VIDEOS_URL;
        // hidden picks the endpoint. For example, ids [4, 8] with hidden true send
        // {"videos":[{"id":4},{"id":8}]} to the hide URL.
        if (!hidden) {
            url = ElnorelAPI.UNHIDE_VIDEOS_URL;
        }
        try {
            RestRequest restRequest = new RestRequest(context);
            JSONObject json = new JSONObject();
            JSONArray videosArray = new JSONArray();
            // A null list means the single-id constructor was used.
            if (videoIds == null) {
                videosArray.put(new JSONObject().put("id", videoId));
            } else {
                for (long anId : videoIds) {
                    JSONObject newVideo = new JSONObject().put("id", anId);
                    videosArray.put(newVideo);
                }
            }
            json.put("videos", videosArray);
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
