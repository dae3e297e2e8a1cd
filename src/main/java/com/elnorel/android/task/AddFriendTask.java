/*
 * Sends a friend request for one user to the server and, once the server accepts it, stores that
 * user as a friend in the local database, with a loading dialog shown meanwhile. The constructor
 * wraps the single user in a list. onPreExecute shows the dialog, doInBackground posts the user
 * ids and then saves locally, and onPostExecute hands the outcome to the callback before closing
 * the dialog.
 */
package com.elnorel.android.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.User;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Task to add friend/s
 */
public class AddFriendTask extends AsyncTask<Void, Void, Boolean> {

    public final Context context;
    public final AsyncUtil.AsyncTaskCallback<Boolean> callback;
    public ProgressDialogStoppable progressDialog;
    public ArrayList<User> users;

    public AddFriendTask(Context context,  User user, AsyncUtil.AsyncTaskCallback<Boolean> callback) {
        this.context = context;
        this.callback = callback;

        // The request body and the save loop both run over this list, which here always holds
        // exactly the one user passed in.
        this.users = new ArrayList<>();

        this.users.add(user);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (context != null){
            // The dialog is created only when a context exists, and cancelling it cancels this
            // task.
            progressDialog = ProgressDialogStoppable.showProgressRes(context, null,
                    R.string.progress_dialog_loading, false,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
        }
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            RestRequest restRequest = new RestRequest(context);

            JSONArray jsonArrayUserIds =  new JSONArray();

            for (User user : users) {
                jsonArrayUserIds.put(user.getUserId());
            }
            // The ids are sent as a bare JSON array. 200 and 201 are the accepted statuses, and
            // any other response or error lands in the catch and yields false.
            restRequest.postArray(ElnorelAPI.ADD_FRIENDS_URL, jsonArrayUserIds, new int[]{200, 201}).getBody();

            // Saving happens only after the request returned, so a failed request leaves the
            // database unchanged.
            for (User user : users) {
                DBCommand.saveFriend(context, user);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        callback.onResult(aBoolean);
        // progressDialog stays null when no context was given, hence the check.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
