/*
 * Requests a password reset for an email address and passes the server's developerMessage text to
 * the callback. onPreExecute shows a progress dialog, and doInBackground posts the email wrapped
 * in a user object, then reads the message from the response. onPostExecute dismisses the dialog
 * and calls the callback with that message, or with null when any step failed.
 */
package com.elnorel.android.task;

import android.app.Activity;

import com.elnorel.android.R;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

public class ForgotPasswordTask extends AsyncTask<Void, Void, String> {


  public final String email;

  public final Activity activity;
  public ProgressDialogStoppable progressDialog;
  public AsyncUtil.AsyncTaskCallback<String> callback;

  public ForgotPasswordTask(String email, Activity activity, AsyncUtil.AsyncTaskCallback<String> callback) {
    this.email = email;
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public void onPreExecute() {
    super.onPreExecute();
    // The dialog text reuses the signing-up progress string.
    progressDialog = ProgressDialogStoppable.showProgress(activity, null, activity.getString(R.string.progress_signing_up), false);
  }

  @Override
  public String doInBackground(Void... params) {
    String message;
    try {
      // Unlike the other tasks, this one passes false as a second argument to the RestRequest
      // constructor.
      RestRequest restRequest = new RestRequest(activity, false);

      JSONObject jsonUser = new JSONObject();
      jsonUser.put(ElnorelAPI.KEY_EMAIL,email);

      JSONObject json = new JSONObject();
      json.put("user", jsonUser);
      // Both 200 and 400 are passed as status codes, and either body is read for developerMessage.
      // If the key is missing, getString throws and the result becomes null.
      String response = restRequest.post(ElnorelAPI.FORGOT_PASSWORD_URL, json, 200, 400).getBody();

      JSONObject jsonResponse = new JSONObject(response);
      message = jsonResponse.getString("developerMessage");
    } catch (Exception e) {
      e.printStackTrace();
      message = null;
    }
    return message;
  }

  @Override
  public void onPostExecute(String message) {
    super.onPostExecute(message);
    // This relies on onPreExecute having created progressDialog.
    progressDialog.dismiss();
    callback.onResult(message);
  }
}
