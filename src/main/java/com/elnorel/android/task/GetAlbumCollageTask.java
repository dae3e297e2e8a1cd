/*
 * Fetches the location of an album's collage image from the server and passes it to a Listener,
 * showing a progress bar while the request runs. doInBackground returns the "url" field of the
 * response's "album" object, or the no_image string resource on any failure. onPostExecute hides
 * the bar and routes the string by its prefix.
 */
package com.elnorel.android.task;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.elnorel.android.R;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetAlbumCollageTask extends AsyncTask<Void, Void, String>
{

	public final Activity activity;
	public final long albumId;
	public final ProgressBar progressBar;
	public final Listener listener;

	public GetAlbumCollageTask(final Activity activity, final long albumId, final ProgressBar progressBar, final Listener listener)
	{
		this.activity = activity;
		this.albumId = albumId;
		this.progressBar = progressBar;
		this.listener = listener;
	}

	@Override
	public void onPreExecute()
	{
		if (activity != null && progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String doInBackground(Void... params)
	{
		// Fallback returned whenever the request or JSON parsing fails, because the catch below is
		// empty.
		String collage = activity.getString(R.string.no_image);
		try
		{
			RestRequest request = new RestRequest(activity);
			// Requests ALBUMS_BASE_URL followed by the album id and "/collage/", and expects HTTP
			// 200.
			String url = ElnorelAPI.ALBUMS_BASE_URL + albumId + "/collage/";
			String content = request.get(url, HttpURLConnection.HTTP_OK).getBody();
			JSONObject jObj = new JSONObject(content);
			jObj = jObj.getJSONObject("album");
			collage = jObj.getString("url");
		}
		catch (Exception e)
		{

		}
		return collage;
	}

	@Override
	public void onPostExecute(String result)
	{
		if (activity != null && progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
		}
		if (listener != null)
		{
			// A value starting with "http", including "https", goes to onRemoteCollage; anything
			// else, such as the no_image fallback, goes to onLocalCollage.
			if (result.startsWith("http"))
			{
				listener.onRemoteCollage(result);
			}
			else
			{
				listener.onLocalCollage(result);
			}
		}
	}

	public interface Listener
	{

		public void onLocalCollage(final String collage);

		public void onRemoteCollage(final String collage);

	}

}
