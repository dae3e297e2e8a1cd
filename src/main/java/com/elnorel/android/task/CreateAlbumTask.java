/*
 * Creates an album on the server from a title, a privacy code and an optional event date. It
 * stores the returned album and its owner in the local database, then hands the album to a
 * callback. The constructor formats the date once. doInBackground posts the JSON, parses the
 * response into an Album and saves it. onPostExecute passes whatever doInBackground returned, an
 * album or null, to the callback.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAlbumTask extends AsyncTask<Void, Void, Album> {
  public final Context context;

  public final String title;
  public final Album.PrivacyAlbum privacy;
  public final AsyncUtil.AsyncTaskCallback<Album> callback;
  /**
   * The event date as yyyy-MM-dd, or null when no calendar was given. When null, the request omits
   * date_event.
   */
  public final String eventDate;

  public CreateAlbumTask(Context context, final String title, final Album.PrivacyAlbum privacy,  Calendar calendar,final AsyncUtil.AsyncTaskCallback<Album> callback) {
    this.context= context;
    this.title = title;
    this.privacy = privacy;
    this.callback = callback;
    if (calendar==null) eventDate = null;
    else{
      // Locale.US keeps the formatted digits in ASCII whatever the device locale is.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      eventDate = dateFormat.format(calendar.getTime());
    }
  }

  @Override
  public Album doInBackground(Void... params) {
    try {
      final JSONObject jsonAlbum = new JSONObject();
      jsonAlbum.put("title", title);
      jsonAlbum.put("privacy", privacy.getCode());
      jsonAlbum.put("askSwitchToFriendsOnlyPrivacy", false);
      if (eventDate!=null) jsonAlbum.put("date_event", eventDate);
      // Both 200 and 201 are passed as status codes. The response body is then parsed as the
      // created album.
      final String jresult = new RestRequest(context).post(ElnorelAPI.ALBUMS_URL, jsonAlbum, 200, 201).getBody();
      final JSONObject result = new JSONObject(jresult);
      final Album album = new Album(result);
      final Member member = album.getOwner();
      // The album and its owner are both written locally before the album is returned.
      DBCommand.insertAlbum(context, album);
      DBCommand.saveMember(context, member);
      return album;
    } catch (JSONException e) {
    } catch (Exception e) {
    }
    // Any failure lands here: a JSON error, a request error or a database error. The callback then
    // receives null.
    return null;
  }

  @Override
  public void onPostExecute(Album album) {
    super.onPostExecute(album);
    callback.onResult(album);
  }
}
