/*
 * Toggles the current user's like on a comment. The comment's localId holds the like id: a
 * positive value means the comment is liked, so the like is deleted and likesequence decremented;
 * otherwise a like is posted and the returned id stored. The changed comment is written to the
 * database, and the handler, when present, gets 28 or 27 on success, or -28 or -27 with the
 * comment id and like count on failure.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

public class LikeCommentTask extends AsyncTask<Void,Void,Void> {

    public final Context context;
    public final CommentItem comment;
    public final boolean wasLiked;
    public final Handler handler;

    public LikeCommentTask(Context context, CommentItem comment, Handler handler) {
        this.context = context;
        this.comment = comment;
        // The direction is fixed at construction, so a later change to the comment does not flip
        // what this task does.
        this.wasLiked = comment.getLocalId()>0L;
        this.handler = handler;
    }

    @Override
    public Void doInBackground(Void... params) {

        if (wasLiked) {
            try {
                RestRequest request = new RestRequest(context);
                request.delete(ElnorelAPI.URL_LIKES + comment.getLocalId() + "/", new int[]{204});
                // A localId of -1 marks the comment as not liked, so the next task for it posts a
                // like.
                comment.setLocalId(-1L);
                // The sequence field holds the like count; for example 5 becomes 4 here.
                comment.setSequence(comment.getSequence() - 1);
                DBCommand.updateCommentLike(context, comment);
                if (handler!=null)handler.sendEmptyMessage(28);
            } catch (Exception e) {
                e.printStackTrace();
                if (handler!=null){
                    Bundle data= new Bundle(1);
                    data.putLong("id_comment",comment.getMediaId());
                    // The counter is only changed after the request succeeds, so a failed request
                    // reports the unchanged count.
                    data.putInt("num_likes",comment.getSequence());

                    Message message=handler.obtainMessage();
                    message.what=-28;
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject2 = new JSONObject();
            try {

                jsonObject.put("id", comment.getMediaId());
                jsonObject.put("type", 3);

                jsonObject2.put("object", jsonObject);

                RestRequest request = new RestRequest(context);

                // Only status 201 is passed as accepted; the response must contain a "like" object
                // with an "id".
                String response = request.post(ElnorelAPI.URL_LIKES, jsonObject2, new int[]{201}).getBody();
                jsonObject = new JSONObject(response);

                JSONObject likeObject = jsonObject.getJSONObject("like");
                // Storing the new like id makes a later task on this comment delete it.
                comment.setLocalId(likeObject.getLong("id"));
                comment.setSequence(comment.getSequence() + 1);
                DBCommand.updateCommentLike(context, comment);

                if (handler!=null)handler.sendEmptyMessage(27);

            } catch (Exception e) {
                e.printStackTrace();
                if (handler!=null){
                    Bundle data= new Bundle(1);
                    data.putLong("id_comment",comment.getMediaId());
                    data.putInt("num_likes",comment.getSequence());

                    Message message=handler.obtainMessage();
                    message.what=-27;
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }

        }
        return null;
    }
}
