/*
 * Loads one album, from the local database or from the server, and delivers it to a callback. A
 * server fetch is saved to the database before it is returned. An HTTP 401 produces an empty
 * Album, and other failures produce null.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetAlbumTask extends AsyncTask<Void, Void, Album>
{

	public final long albumId;
	public final Context context;
	public final boolean useCache;
	public final AsyncUtil.AsyncTaskCallback<Album> callback;

	public GetAlbumTask(final Context context, final long albumId, final boolean useCache, final AsyncUtil.AsyncTaskCallback<Album> callback)
	{
		this.albumId = albumId;
		this.context = context;
		this.useCache = useCache;
		this.callback = callback;
	}

	@Override
	public Album doInBackground(Void... params)
	{
		Album album = null;
		try
		{
			// When useCache is false, the stored album is read first and returned if present. When
			// useCache is true, the database read is skipped and the server is always asked.
			if (!useCache)
			{
				album = DBCommand.getAlbum(context, albumId);
			}
			if (album != null)
			{
				return album;
			}

			RestRequest request = new RestRequest(context);
			String url = ElnorelAPI.ALBUMS_URL + albumId;

			String response = request.get(url, 200).getBody();
			JSONObject json = new JSONObject(response);
			album = new Album(json);
			// The fetched album is saved so later database reads find it.
			DBCommand.saveAlbum(context, album);
		}
		catch (RestRequestException e)
		{
			e.printStackTrace();
			// A 401 yields an empty Album instead of null, so the callback can tell an
			// authorization failure from other errors, which leave album null.
			if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				album = new Album();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return album;
	}

	@Override
	public void onPostExecute(Album result)
	{
		super.onPostExecute(result);
		// The callback runs only when a context was supplied.
		if (context != null)
		{
			callback.onResult(result);
		}
	}
}
