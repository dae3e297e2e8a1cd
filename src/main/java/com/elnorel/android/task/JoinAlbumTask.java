/*
 * Joins an album by posting the user-entered code to the server, showing a progress dialog while
 * the request runs. On success it records analytics, stores the returned album in the local
 * database and tells the handler either with the album's data (message 11) or with an empty
 * message 12, depending on sendAlbumData. Server-side refusals and thrown exceptions are mapped to
 * negative message codes instead. The dialog opened in onPreExecute is dismissed in onPostExecute.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

public class JoinAlbumTask extends AsyncTask<Void, Void, Void> {
    public final String code;
    public final String trackingSource;
    public final Context context;
    public final Handler handler;
    public final boolean sendAlbumData;
    public final EnumMixPanel.JoinMethod joinMethod;
    public ProgressDialogStoppable progressDialog;

    public JoinAlbumTask(String code, String trackingSource, Context context, Handler handler, boolean sendAlbumData, EnumMixPanel.JoinMethod joinMethod) {
        this.code = code;
        this.trackingSource = trackingSource;
        this.context = context;
        this.handler = handler;
        this.joinMethod = joinMethod;
        this.sendAlbumData = sendAlbumData;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (context != null) {
            // The dialog is only created when a context exists, so progressDialog may stay null
            // and onPostExecute checks for that.
            progressDialog = ProgressDialogStoppable.showProgressRes(context, null, R.string.waiting_loading, false, null);
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {

            RestRequest restRequest = new RestRequest(context);
            JSONObject jsonCode = new JSONObject();

            jsonCode.put("code", code);
            // Statuses 201 and 400 are both passed as accepted, so a 400 comes back with its error
            // body for the branch below.
            RestRequest.HttpResponseRequest responses = restRequest.post(ElnorelAPI.URL_JOIN_ALBUM, jsonCode, new int[]{201, 400});
            // This local shadows the join code field; from here on, code is the HTTP status.
            int code = responses.getResponse().getStatusLine().getStatusCode();
            String response = responses.getBody();

            // Any status other than 400 or 500 is treated as a successful join.
            if (code!=400&&code!=500) {

                // A task cancelled while the request ran returns here, before any tracking, saving
                // or handler message.
                if (isCancelled()) {
                    return null;
                }

                AnalyticsTracker.trackEvent(context, trackingSource, "join-album-ok", null);
                EverSnapMixPanel.trackJoinedAlbum(context, joinMethod);

                JSONObject albumJson = new JSONObject(response).getJSONObject("album");
                responses.getRequest().releaseConnection();

                Album album = new Album(albumJson);
                // The album is written by name, so joining an album already stored updates that
                // row.
                DBCommand.updateAlbumByName(context, album.toContentValues());

                if (sendAlbumData) {
                    // Message 11 carries the album id, title and the whole parcelable album.
                    Message message = handler.obtainMessage(11);
                    Bundle data = new Bundle(2);
                    data.putLong("album_id", album.getAlbumId());
                    data.putString("album_title", album.getTitle());
                    data.putParcelable("album", album);
                    message.setData(data);
                    handler.sendMessage(message);

                } else {
                    handler.sendEmptyMessage(12);
                }
            }else{
                // The error body must hold an integer "code"; 1015 maps to -55 and any other value
                // to -22, and a body without it ends in the generic catch below.
                JSONObject errorJson= new JSONObject(response);
                int codeError=errorJson.getInt("code");
                switch (codeError){
                    case 1015: handler.sendEmptyMessage(-55);break;
                    default:
                        handler.sendEmptyMessage(-22);break;
                }
            }

        } catch (RestRequestException e) {
            e.printStackTrace();
            // Request failures report -44, while every other exception, such as unparsable JSON,
            // reports -11.
            handler.sendEmptyMessage(-44);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-11);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Skipped when the dialog was never created or has already been closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
