/*
 * Removes one friend: a stoppable progress dialog is shown first, then the background step sends
 * an HTTP DELETE for the friend's id and deletes that friend from the local database. The boolean
 * outcome goes to the callback before the dialog is dismissed, and cancelling the dialog cancels
 * the task.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.content.DialogInterface;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class RemoveFriendTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Holds exactly the one id given to the constructor. The DELETE URL uses only its first
     * element, while the local deletion loops over all of them.
     */
    public ArrayList<Integer> userIds;
    public final AsyncUtil.AsyncTaskCallback<Boolean> callback;
    public final Context context;
    public ProgressDialogStoppable progressDialog;

    public RemoveFriendTask(Context context, int userId, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        this.context = context;
        this.callback = callback;

        userIds = new ArrayList<>();
        userIds.add(userId);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // With a null context no dialog is created and progressDialog stays null, which the check
        // before dismissing allows for.
        if (context != null)
            progressDialog = ProgressDialogStoppable.showProgressRes(context, null, R.string.msg_deleting_friend, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    RemoveFriendTask.this.cancel(true);
                }
            });
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            RestRequest request = new RestRequest(context);
            JSONArray entries = new JSONArray();
            for (Integer uid : userIds)
                entries.put(uid);

            // Only status 200 or 204 is listed as expected here. The local row is removed only
            // when this call returns without throwing.
            String jsonResponse = request.delete(ElnorelAPI.FRIENDS_URL +
                            String.valueOf(userIds.get(0)) + "/",
                    new int[]{HttpsURLConnection.HTTP_OK, HttpsURLConnection.HTTP_NO_CONTENT}).getBody();

            // remove the friends from the local db
            for (Integer uid : userIds) {
                DBCommand.deleteFriend(context, uid);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one from the local delete, yields false, so the callback
            // cannot tell a network error from a database error.
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        callback.onResult(result);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
