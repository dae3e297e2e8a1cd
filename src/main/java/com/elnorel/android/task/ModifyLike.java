/*
 * Likes or unlikes an object, identified by objectId and type, on the main thread's start bumping
 * a rating counter. A positive likeId means the object is liked, so the like is deleted; otherwise
 * one is posted. The callback receives the new like id, 0 after an unlike, or null on failure or
 * cancellation, and saveLike writes the new like state to the database.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.RatingUtil;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

public class ModifyLike extends AsyncTask<Void, Void, Long> {

    public final Context context;
    public final long objectId;
    public final int type;
    public final AsyncUtil.AsyncTaskCallback<Long> callback;
    public final long likeId;

    public ModifyLike(Context context, long objectId, int type,long likeId, AsyncUtil.AsyncTaskCallback<Long> callback) {
        this.context = context;
        this.objectId = objectId;
        this.type = type;
        this.likeId= likeId;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        RatingUtil.incrementRatingCounter(context);
    }

    @Override
    public Long doInBackground(Void... voids) {
        boolean isLiked= likeId>0;

        if (!isLiked) {
            JSONObject objectAux = null;
            JSONObject objectMain = new JSONObject();

            try {
                RestRequest request = new RestRequest(context);
                objectAux= new JSONObject();
                objectAux.put("id", objectId);
                objectAux.put("type",type);
                objectMain.put("object",objectAux);

                if (isCancelled()) {
                    return null;
                }
                // Tracking runs before the request, so a like is tracked even when the post then
                // fails.
                EverSnapMixPanel.trackLikedPhoto(context, ElementGallery.TypeElementGallery.fromCode(type));
                RestRequest.HttpResponseRequest httpResponse = request.post(ElnorelAPI.URL_LIKES, objectMain, new int[]{201});
                String response = httpResponse.getBody();

                objectMain = new JSONObject(response);

                // A response whose like has no id yields -1, which is saved and returned like a
                // real id.
                long  result= objectMain.getJSONObject("like").optInt("id",-1);
                saveLike(result);
                return result;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {

                if (isCancelled()) {
                    return null;
                }

                RestRequest request = new RestRequest(context);
                request.delete(ElnorelAPI.URL_LIKES + likeId + "/", new int[]{204});
                // Locally -1 marks the object as not liked, while the callback receives 0.
                saveLike(-1L);
                return 0L;
            } catch (RestRequestException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    @Override
    public void onPostExecute(Long aResult) {
        super.onPostExecute(aResult);
        // The callback is called with null too, so it must handle a failed or cancelled toggle.
        callback.onResult(aResult);
    }


    /**
     * Writes the given like id for this object and type; -1 is used for not liked.
     */
    public final void saveLike(long likeId) {
        DBCommand.updateLikeId(context, likeId, objectId, type);
    }
}
