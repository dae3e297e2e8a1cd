/*
 * Copies a set of gallery items into an album by posting their media ids to the copy endpoint, and
 * reports through the handler with integer message codes. doInBackground splits the items by type,
 * builds a JSON body keyed by the album id and posts it. An exception sends message -1, and
 * onPostExecute sends message 1.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.os.Handler;

import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopyToAlbum extends AsyncTask<Void, Void, Void> {

  public final ArrayList<ElementGallery> elements;
  public final Context context;
  public final long albumId;
  public final Handler handler;

  public CopyToAlbum(ArrayList<ElementGallery> elements, Context context, long albumId, Handler handler) {
    this.elements = elements;
    this.context = context;
    this.albumId = albumId;
    this.handler = handler;
  }


  @Override
  public Void doInBackground(Void... params) {
    try {
      RestRequest restRequest = new RestRequest(context);
      JSONObject json = new JSONObject();
      JSONArray images = new JSONArray();
      JSONArray videos = new JSONArray();
      // Any item whose type is not PICTURE goes into the videos array. For example, two pictures a
      // and b and one video c give images [a, b] and videos [c].
      for (ElementGallery element : elements) {
        if (element.getType() == ElementGallery.TypeElementGallery.PICTURE) {
          images.put(element.getMediaId());
        } else {
          videos.put(element.getMediaId());
        }
      }
      json.put("albumid", albumId);
      // An empty array is left out of the body rather than sent as []. With an empty elements
      // list, only albumid is posted.
      if (images.length() > 0) json.put("images", images);
      if (videos.length() > 0) json.put("videos", videos);
      // 201 is passed to RestRequest as the status code for this post.
      restRequest.post(ElnorelAPI.COPY_TO_ALBUM_URL, json, 201);
    } catch (Exception e) {
      e.printStackTrace();
      handler.sendEmptyMessage(-1);
    }
    return null;
  }

  @Override
  public void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    handler.sendEmptyMessage(1);
  }
}
