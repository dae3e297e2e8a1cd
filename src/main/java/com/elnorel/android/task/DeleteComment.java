/*
 * Deletes a comment on the server, then its likes in the local database, and reports the outcome
 * through an optional Handler as message codes. When a handler is given, onPreExecute shows a
 * progress dialog whose cancel listener calls cancel(true). doInBackground checks isCancelled
 * before and after the request, and onPostExecute dismisses the dialog. Without a handler, no
 * dialog is shown and no message is sent.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.ElnorelAPI;

public class DeleteComment extends AsyncTask<Void, Void, Void> {

  public final long commentId;
  public final Context context;
  public final Handler handler;

  public ProgressDialogStoppable progressDialog;

  public DeleteComment(Context context, long commentId, Handler handler) {
    this.context = context;
    this.commentId = commentId;
    this.handler = handler;
  }

  @Override
  public void onPreExecute() {
    super.onPreExecute();
    // The dialog exists only when a handler does, which is why onPostExecute checks the handler
    // before dismissing.
    if (handler!=null) {
      progressDialog = ProgressDialogStoppable.showProgressRes(context,
              null,
              R.string.loading_delete_comment,
              false, new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          DeleteComment.this.cancel(true);
        }
      });
    }
  }

  @Override
  public Void doInBackground(Void... params) {
    try {
      // A cancel that arrives during the request still lets the server delete go through. It does
      // skip the local likes cleanup and the success message.
      if (DeleteComment.this.isCancelled()) return null;
      RestRequest restRequest = new RestRequest(context);
      restRequest.delete(ElnorelAPI.COMMENTS_URL + commentId+"/", 204);
      if (DeleteComment.this.isCancelled()) return null;

      DBCommand.deleteCommentLikes(context,  commentId);

      // 25 means deleted. On failure, -24 is sent for HTTP 404 and -25 for anything else, so a 500
      // response or a JSON error both give -25.
      if (handler!=null) handler.sendEmptyMessage(25);
    } catch (Exception e) {
      e.printStackTrace();
      if (handler != null) {
        if (e instanceof RestRequestException){
          int statusCode = ((RestRequestException)e).getStatusCode();
          if (statusCode==404) {
            handler.sendEmptyMessage(-24);
          }
          else {
            handler.sendEmptyMessage(-25);
          }
        } else {
          handler.sendEmptyMessage(-25);
        }
      }
    }
    return null;
  }

  @Override
  public void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    if (handler!=null) {
      try {
        // Any exception from dismissing is swallowed so it cannot escape onPostExecute.
        if (progressDialog != null) progressDialog.dismiss();
      } catch (Exception ex) {
      }
    }
  }
}
