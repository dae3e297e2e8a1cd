/*
 * Deletes an album on the server, then removes its notifications and its album row from the local
 * database. onPreExecute opens a progress dialog. onPostExecute dismisses it and passes the result
 * to the callback: an empty string on success, null when the request threw.
 */
package com.elnorel.android.task;

import android.app.Activity;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

public class DeleteAlbumTask extends AsyncTask<Void, Void, String> {
  public final Activity activity;

  public ProgressDialogStoppable progressDialog;
  public Album album;
  public AsyncUtil.AsyncTaskCallback<String> callback;

  public DeleteAlbumTask(Activity activity, Album album, AsyncUtil.AsyncTaskCallback<String> callback) {
    this.activity = activity;
    this.album = album;
    this.callback = callback;
  }

  @Override
  public void onPreExecute() {
    progressDialog = ProgressDialogStoppable.showProgressRes(activity, null, R.string.progress_loading, false);
  }

  @Override
  public String doInBackground(Void... params) {
    try {
      // The delete is tracked before the request is sent, so it is tracked even when the request
      // then fails.
      EverSnapMixPanel.trackDeleteAlbum(activity);
      new RestRequest(activity).delete(ElnorelAPI.ALBUMS_URL + album.getAlbumId() + "/");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    // Local rows are removed only after the server delete returned without an exception.
    DBCommand.deleteNotification(activity, album.getAlbumId());
    DBCommand.deleteAlbum(activity, album.getAlbumId());
    return "";
  }

  @Override
  public void onPostExecute(String result) {
    // This relies on onPreExecute having already set progressDialog.
    progressDialog.dismiss();
    callback.onResult(result);
  }
}
