/*
 * Posts a locally queued comment to the server and records the server's answer in the local
 * comment row. execute returns -1 at once when the user is not logged in. Otherwise it proceeds
 * only for a comment whose status is SENDING while the device is connected. The comment's date,
 * element type code and text are sent as JSON with 201 as the expected status. The returned id is
 * then stored with status OK through DAOComment. The result is that id, or -1 when nothing was
 * sent or the post threw, which run() treats as failure.
 */
package com.elnorel.android.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.elnorel.android.db.DAOComment;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

/**
 * SendCommentCommand
 */
public abstract class SendCommentCommand extends Command {

    public final String TAG = SendCommentCommand.class.getName();

    public final Context context;

    /**
     * Default constructor
     */
    public SendCommentCommand(Context context, long commandId) {
        super(commandId);
        this.context = context;
    }

    @Override
    public long execute(long commandId) {

        final ConnectivityManager cm = ConnectionUtil.getConnectivityManager(context);

        // The login check comes before any database read, so a logged-out user never loads the
        // comment.
        if (!ApplicationUtil.isLoggedIn(context)) {
            return -1;
        }

        long comment_id = -1;

        CommentItem comment = DBCommand.getComment(commandId);
        if (comment != null
                && comment.getStatus() == CommentItem.StatusComment.SENDING
                && ConnectionUtil.isConnected(cm)) {

            try {
                JSONObject obj = new JSONObject();
                RestRequest request = new RestRequest(context);

                obj.put("objectId", comment.getDate());
                obj.put("type", comment.getElementType().getCode());
                obj.put("comment", comment.getText());
                // The tracking event fires before the post, so it is recorded even when the
                // request then fails.
                EverSnapMixPanel.trackCommentedPhoto(context, comment.getElementType());
                // send comment
                final String resp = request.post(ElnorelAPI.URL_COMMENTS,
                        obj, new int[]{201}).getBody();

                // A 201 response without an "id" leaves comment_id at -1, yet the status below is
                // still set to OK and -1 stored as the server id.
                final JSONObject object = new JSONObject(resp);
                if (object.has("id")) {
                    comment_id = object.getInt("id");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Returning here skips the status update, so the row stays SENDING and stays
                // eligible for a later run.
                return -1;
            }

            DBManager dbManager = DBManager.getInstance();
            SQLiteDatabase sqlDatabase = dbManager.getDatabase();
            DAOComment dao = new DAOComment(sqlDatabase);

            try {
                // Runs only after a successful post; a failed update is just printed. The server id
                // lets a later Delete reach the server.
                ContentValues values = new ContentValues(2);
                values.put("id_comment", comment_id);
                values.put("status", CommentItem.StatusComment.OK.getCode());
                dao.updateComment(values, commandId);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                dbManager.closeDatabase();
            }
        }
        // A comment that was not SENDING, or was read while offline, returns the initial -1
        // without touching the row.
        return comment_id;
    }
}
