/*
 * Fetches the comments of one object, identified by objectId and commentType, and turns each JSON
 * entry into a CommentItem. The list goes to the handler as message 24 with requestId in arg1 so
 * the receiver can match the reply, and is then saved in the database for that object. Any
 * exception ends in message -24, while cancellation after the request returns silently.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.util.ElnorelAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCommentList extends AsyncTask<Void,Void,Void> {

    public final Context context;
    public final long objectId;
    public final int commentType;
    public final int requestId;
    public final Handler handler;

    public LoadCommentList(Context context,long objectId,int commentType,int requestId, Handler handler) {
        this.context=context;
        this.objectId=objectId;
        this.commentType=commentType;
        this.requestId=requestId;
        this.handler=handler;
    }

    @Override
    public Void doInBackground(Void... params) {

        ArrayList<CommentItem> listComments=new ArrayList<>();

        try {
            RestRequest request=new RestRequest(context);
            // Only status 200 is passed as accepted.
            String commentsResponse=request.get(ElnorelAPI.URL_COMMENTS + "?objectId="+objectId+"&type="+commentType, new int[]{200}).getBody();

            // A cancelled task sends nothing to the handler.
            if (isCancelled()){
                return null;
            }

            JSONObject commentsJson=new JSONObject(commentsResponse);
            JSONArray commentsArray=commentsJson.getJSONArray("comments");
            // Parsing stops at the minutes, so seconds and anything after them in submitDate are
            // ignored, and the time is read in the device's default zone.
            SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            CommentItem item;

            for (int i=0;i<commentsArray.length();++i){

                JSONObject current=commentsArray.getJSONObject(i);

                item= new CommentItem();

                // Fields are stored in CommentItem slots as the code maps them: id to mediaId,
                // likeId to localId, likesNum to sequence, submit time to userId, object id to
                // date, author id to flags, first name to clientId and last name to authorName.
                item.setMediaId((long)current.getInt("id"));
                item.setText(current.getString("comment"));
                // optLong and optInt yield 0 when the key is missing, so a comment without likeId
                // counts as not liked.
                item.setLocalId(current.optLong("likeId"));
                item.setSequence(current.optInt("likesNum"));
                // A date that fails to parse leaves that slot unset but keeps the comment.
                try {
                    Date d= dateFormat.parse(current.getString("submitDate"));
                    item.setUserId(d.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                JSONObject objectJson=current.getJSONObject("object");
                item.setDate(objectJson.getLong("id"));
                item.setElementType(ElementGallery.TypeElementGallery.fromCode(objectJson.getInt("type")));

                JSONObject userCommentJson=current.getJSONObject("user");
                item.setFlags(userCommentJson.getInt("id"));
                item.setClientId(userCommentJson.getString("firstName"));
                item.setAuthorName(userCommentJson.getString("lastName"));
                item.setAvatarUrl(userCommentJson.getString("thumb"));

                item.setStatus(CommentItem.StatusComment.OK);
                listComments.add(item);
            }

            // The handler gets the list before it is saved, so the UI does not wait for the
            // database write.
            Message message= handler.obtainMessage();
            message.what=24;
            message.arg1=requestId;
            message.obj=listComments;
            handler.sendMessage(message);
            DBCommand.saveComments(context,objectId,commentType,listComments);
            return null;

        } catch (RestRequestException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception, since success returns above.
        handler.sendEmptyMessage(-24);

        return null;

    }
}
