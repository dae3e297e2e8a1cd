/*
 * Refreshes a user's album list from the server and stores it locally. Each album parsed from the
 * response's "objects" array gets its device-only settings copied from the stored album with the
 * same id. The merged list is then written through DBCommand.updateAlbums, and the callback
 * receives the database's view of the albums rather than the parsed list.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAlbumListTask extends AsyncTask<Void, Void, ArrayList<Album>>
{

	public final int userId;
	public final Context context;
	public final AsyncUtil.AsyncTaskCallback<ArrayList<Album>> callback;

	public GetAlbumListTask(final Context context, final int userId, AsyncUtil.AsyncTaskCallback<ArrayList<Album>> callback)
	{
		this.userId = userId;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public ArrayList<Album> doInBackground(Void... params)
	{
		try
		{
			RestRequest request = new RestRequest(context);
			// Filters the album list on the server by the user_id query parameter.
			String url = ElnorelAPI.ALBUMS_URL + "?user_id=" + userId;
			String result = request.get(url, HttpURLConnection.HTTP_OK).getBody();

			JSONArray albumsArray = new JSONObject(result).getJSONArray("objects");
			final ArrayList<Album> albums = new ArrayList<Album>(albumsArray.length());
			for (int i = 0; i < albumsArray.length(); i++)
			{
				JSONObject albumObject = albumsArray.getJSONObject(i);
				Album album = new Album(albumObject);
				// Copying settings from the stored album keeps hashtags, watermark, auto-upload
				// and upload-connection choices, which a server refresh would otherwise reset.
				// Albums not yet stored keep whatever the server JSON gave them.
				Album oldAlbum = DBCommand.getAlbum(context, album.getAlbumId());

				if (oldAlbum != null )
				{
					album.setHashtags(oldAlbum.getHashtags());
					album.setWatermark(oldAlbum.getWatermark());

					// copy auto upload params
					album.setAutoupload(oldAlbum.getAutoupload());
					album.setAutouploadPhotoPerUpload(oldAlbum.getAutouploadPhotoPerUpload());
					album.setAutouploadTimer(oldAlbum.getAutouploadTimer());
					album.setUploadConnection(oldAlbum.getUploadConnection());
					album.setUploadConnectionSSID(oldAlbum.getUploadConnectionSSID());
					album.setUploadConnectionPWD(oldAlbum.getUploadConnectionPWD());
					album.setDeleteMediaAfterUpload(oldAlbum.isDeleteMediaAfterUpload());
				}
				albums.add(album);
			}

			// The merged list is written before it is read back, so the returned list comes from
			// getAlbumsByType, not from the objects parsed above.
			DBCommand.updateAlbums(context, albums, userId);

			return DBCommand.getAlbumsByType(context, userId);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Null tells the callback that a network, JSON or database step failed.
		return null;
	}

	@Override
	public void onPostExecute(ArrayList<Album> result)
	{
		super.onPostExecute(result);
		if (callback != null)
		{
			callback.onResult(result);
		}
	}
}
