/*
 * Marks gallery items for deletion locally and starts the sync service that sends the queued
 * deletions to the server. The task takes either one item or a list. doInBackground turns the
 * single item into a list, queues a deletion for each item and removes media rows for selected
 * items. It then updates each item's status and starts the sync intent as a foreground service. A
 * cancellable progress dialog from onPreExecute is dismissed in onPostExecute after the callback
 * has run.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;

import java.util.ArrayList;

public class DeleteElement extends AsyncTask<Void, Void, Void> {


  public final Context context;
  public ProgressDialogStoppable progressDialog;

  /**
   * Each constructor sets only one of element and elements. doInBackground reads elements first
   * and falls back to element.
   */
  public ElementGallery element;
  public ArrayList<ElementGallery> elements;

  public final AsyncUtil.AsyncTaskCallback<Void> callback;

  public final String tag = DeleteElement.class.getName();

  public DeleteElement(ElementGallery element, Context context, AsyncUtil.AsyncTaskCallback<Void> callback) {
    this.element = element;
    this.context = context;
    this.callback = callback;
  }


  public DeleteElement(ArrayList<ElementGallery> elements, Context context, AsyncUtil.AsyncTaskCallback<Void> callback) {
    this.elements = elements;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void onPreExecute() {
    super.onPreExecute();
    if (context!=null) {
      progressDialog = ProgressDialogStoppable.showProgressRes(context, null, R.string.progress_loading, false, new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          DeleteElement.this.cancel(true);
        }
      });
    }
  }

  @Override
  public Void doInBackground(Void... params) {
    if (elements ==null){
      // With neither set, the task returns without touching the database or starting sync.
      if (element==null)return null;
      elements = new ArrayList<>();
      elements.add(element);
    }
    for (ElementGallery element : elements) {
      long idInserted = DBCommand.queueMediaDeletion(context, element.getMediaId(), element.getType(), element.getThumbnailUri());
      // Only items flagged selected lose their media row. Every item, selected or not, gets a
      // queued deletion and a status update with its type code.
      if (element.isSelected()) {
        DBCommand.deleteMedia(context, element.getMediaId());
      }
      DBCommand.updateElementGalleryStatus(context, element.getMediaId(), element.getType().getCode());
    }
    // the sync service sends the queued delete commands to the server
    Intent intent = SyncIntent.buildForceRefreshIntent(true, 2, context);
    // ContextCompat calls startForegroundService on Android O and later, and startService on
    // earlier versions.
    ContextCompat.startForegroundService(context, intent);
    return null;
  }

  @Override
  public void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    callback.onResult(aVoid);
    // The dialog is dismissed only if onPreExecute created it, which needs a non-null context, and
    // it is still showing.
    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
  }
}
