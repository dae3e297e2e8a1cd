/*
 * Links a Facebook access token to a user account by patching that user on the server with a merge
 * flag, and shows the outcome in the UI. doInBackground maps the response to 1, 2 or -1.
 * onPostExecute dismisses the progress dialog, shows a toast, logs out of Facebook on errors and
 * passes success to the callback. Without merge, a result of 2 asks the user whether to connect
 * anyway. Confirming starts a new instance of this task with merge set to true, for the same
 * target and the current token.
 */
package com.elnorel.android.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.FacebookLoginUtil;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

public class FacebookConnectAfterLogin extends AsyncTask<Void, Void, Integer> {

  public final String accessToken;
  public final Context context;
  public final AsyncUtil.AsyncTaskCallback<Integer> callback;
  public final boolean merge;
  public final int targetId;
  /**
   * Created in onPreExecute only when context is non-null. onPostExecute returns early on a null
   * context before it touches the dialog.
   */
  public ProgressDialogStoppable progressDialog;

  public FacebookConnectAfterLogin(final String accessToken, Context context, boolean merge, final int targetId, final AsyncUtil.AsyncTaskCallback<Integer> callback) {
    this.accessToken = accessToken;
    this.context = context;
    this.merge = merge;
    this.targetId= targetId;
    this.callback = callback;
  }

  @Override
  public void onPreExecute() {
    super.onPreExecute();
    if (context==null) return;
    progressDialog = ProgressDialogStoppable.showProgressRes(context, null, R.string.progress_loading, false);
  }

  // 1: connected, 2: rejected with HTTP 400, -1: any other error
  @Override
  public Integer doInBackground(Void... params) {
    try {
      RestRequest restRequest = new RestRequest(context);
      JSONObject json = new JSONObject();
      json.put(ElnorelAPI.KEY_FACEBOOK_TOKEN, accessToken);
      json.put("merge", merge);
      // The token and merge flag are sent to the user with id targetId, with 200 passed as the
      // status code.
      restRequest.patch(ElnorelAPI.USERS_URL + targetId + "/", json, 200);
      return 1;
    } catch (RestRequestException e) {
      e.printStackTrace();
      if (e.getStatusCode() == 400) return 2;
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }







  @Override
  public void onPostExecute(final Integer result) {
    if (context==null) return;
    // This assumes onPreExecute ran with the same non-null context, so progressDialog is set.
    progressDialog.dismiss();
    // With merge, 2 is handled like -1: an error toast, a Facebook logout and no callback.
    if (merge){
      switch (result){
        case -1:
        case 2:
          Toast.makeText(context, R.string.toast_login_error, Toast.LENGTH_SHORT).show();
          FacebookLoginUtil.logOut(context);
          break;
        case 1:
          Toast.makeText(context, R.string.toast_connected_facebook_succes, Toast.LENGTH_SHORT).show();
          callback.onResult(result);
          break;
      }
    } else {
      // Without merge, 2 does not count as an error. It leads to a confirmation dialog instead.
      switch (result) {
        case -1:
          Toast.makeText(context, R.string.toast_login_error, Toast.LENGTH_SHORT).show();
          FacebookLoginUtil.logOut(context);
          break;
        case 1:
          Toast.makeText(context, R.string.toast_connected_facebook_new_user, Toast.LENGTH_SHORT).show();
          callback.onResult(result);
          break;
        case 2:
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setMessage(R.string.toast_connected_facebook_to_exist_user);
          // The dialog is not cancelable, so back and outside touches do not close it and the user
          // must pick one of the two buttons.
          builder.setCancelable(false);
          builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Cancelling the connection logs the Facebook session out.
              FacebookLoginUtil.logOut(context);
            }
          });
          builder.setPositiveButton(R.string.button_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The retry reads the current access token from FacebookLoginUtil rather than using
              // this task's token. It reuses targetId and sends success on to this task's
              // callback.
              new FacebookConnectAfterLogin(FacebookLoginUtil.getCurrentAccessToken().getToken(), context, true, targetId, new AsyncUtil.AsyncTaskCallback<Integer>() {
                @Override
                public void onResult(Integer result) {
                  switch (result) {
                    case -1:
                    case 2:
                      Toast.makeText(context, R.string.toast_login_error, Toast.LENGTH_SHORT).show();
                      FacebookLoginUtil.logOut(context);
                      break;
                    case 1:
                      Toast.makeText(context, R.string.toast_connected_facebook_succes, Toast.LENGTH_SHORT).show();
                      // A successful retry reaches the callback this task was built with.
                      callback.onResult(result);
                      break;
                  }
                }
              }).execute();
            }
          });
          builder.show();
          break;

      }
    }
  }
}
