/*
 * Asks the server to approve a set of photos by id and reports which ids were approved.
 * doInBackground builds the request body, sends it, and returns the input ids on success or null
 * on any failure. onPostExecute passes that result to the callback unchanged.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Approve Task
 */
public class ApproveTask extends AsyncTask<Void, Void, ArrayList<Long>> {

    public final Context context;
    public final AsyncUtil.AsyncTaskCallback<ArrayList<Long>> callback;
    public final ArrayList<Long> photoIds;

    public ApproveTask(Context context, ArrayList<Long> photoIds, AsyncUtil.AsyncTaskCallback<ArrayList<Long>> callback) {
        this.context = context;
        this.callback = callback;
        this.photoIds = photoIds;
    }

    @Override
    public ArrayList<Long> doInBackground(Void... params) {
        ArrayList<Long> ids = null;
        try {
            RestRequest restRequest = new RestRequest(context);
            JSONArray objects = new JSONArray();

            // Each id becomes its own object, so ids [3, 7] produce
            // {"photos":[{"id":3},{"id":7}]}.
            for (Long id : photoIds) {
                JSONObject object = new JSONObject();
                object.put("id", id);
                objects.put(object);
            }

            if (isCancelled()) return null;

            JSONObject json = new JSONObject().put("photos",objects);
            // Either 202 or 200 counts as an accepted answer.
            String response = restRequest.put(ElnorelAPI.APPROVE_PHOTOS_URL, json,
                    202, 200);
            JSONObject jsonResponse = new JSONObject(response);
            // The response must contain a "photo" object; without it getJSONObject throws and the
            // method returns null.
            JSONObject photo = jsonResponse.getJSONObject("photo");

            // ids stays null unless every step above succeeded, so null is the failure signal to
            // the callback.
            ids =  photoIds;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    @Override
    public void onPostExecute(ArrayList<Long> aResult) {
        callback.onResult(aResult);
    }
}
