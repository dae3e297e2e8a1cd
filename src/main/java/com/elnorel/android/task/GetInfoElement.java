/*
 * Fetches one gallery element from the server by id, hands it to a callback, and then caches it.
 * The type code picks the photo or video endpoint and the matching PictureGallery or VideoGallery
 * wrapper. onPostExecute calls the callback first and then saves a non-null element in a separate
 * task.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetInfoElement extends AsyncTask<Void, Void, ElementGallery>
{

	public final Context context;
	public final long elementId;
	public final int type;
	public final AsyncUtil.AsyncTaskCallback<ElementGallery> callback;

	public GetInfoElement(Context context, long elementId, int type, AsyncUtil.AsyncTaskCallback<ElementGallery> callback) {
		this.context = context;
		this.elementId = elementId;
		this.type = type;
		this.callback = callback;
	}

	@Override
	public ElementGallery doInBackground(Void... params) {
		try {
			ElementGallery element;
			RestRequest request = new RestRequest(context);
			final String url;
			// Only the PICTURE code selects the photo endpoint; any other type value is fetched as
			// a video.
			if (type == ElementGallery.TypeElementGallery.PICTURE.getCode())
			{
				url = ElnorelAPI.PHOTOS_URL + elementId + "/?single=true";
				String content = request.get(url, HttpURLConnection.HTTP_OK).getBody();
				JSONObject jPictureObject = new JSONObject(content);
				// The photo fields are nested under a "photo" key; the video branch reads "video"
				// the same way.
				jPictureObject = jPictureObject.getJSONObject("photo");
				element = new PictureGallery(context, jPictureObject);
			}
			else
			{
				url = ElnorelAPI.VIDEOS_URL + elementId + "/?single=true";
				String content = request.get(url, HttpURLConnection.HTTP_OK).getBody();
				JSONObject jVideoObject = new JSONObject(content);
				jVideoObject = jVideoObject.getJSONObject("video");
				element = new VideoGallery(context, jVideoObject);
			}
			return element;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Null is returned after any request or parse failure and is still passed to the callback.
		return null;
	}

	@Override
	public void onPostExecute(ElementGallery result)
	{
		super.onPostExecute(result);
		if (callback != null)
		{
			callback.onResult(result);
		}
		// A non-null element is saved in a separate task, so the callback does not wait for the
		// database write.
		if(result != null)
		{
			new AsyncTask<Void, Void, Void>(){

				@Override
				public Void doInBackground(Void... params) {
					DBCommand.saveElementGallery(context, result);
					return null;
				}
			}
			.execute();
		}

	}
}
