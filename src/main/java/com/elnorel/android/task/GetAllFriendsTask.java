/*
 * Fetches a user's complete friend list in two requests, optionally stores it, and returns it
 * wrapped in a PaginatedRequest. The first request only reads the total count. The second asks for
 * that many entries from offset 0, and its results are filtered, saved when the user matches the
 * stored userid_temp preference, and packed with the next, previous and count fields.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.text.TextUtils;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.User;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllFriendsTask extends AsyncTask<Void, Void, PaginatedRequest>
{

	public final Context context;
	public final AsyncUtil.AsyncTaskCallback<PaginatedRequest> callback;
	public final int userId;
	public final int excludeUserId;
	/**
	 * Optional URL for the first request, set by the caller; when empty, the FRIENDS_URL with
	 * userId is used.
	 */
	public String nextUrl = null;

	public GetAllFriendsTask(Context context,
							 final int excludeUserId,
							 final int userId,
							 AsyncUtil.AsyncTaskCallback<PaginatedRequest> callback) {
		this.context = context;
		this.callback = callback;
		this.userId = userId;
		this.excludeUserId = excludeUserId;
	}

	@Override
	public PaginatedRequest doInBackground(Void... params) {
		try
		{
			RestRequest request = new RestRequest(context);
			String url;
			if (TextUtils.isEmpty(nextUrl))
			{
				url = ElnorelAPI.FRIENDS_URL + "?userId=" + userId;
			}
			else
			{
				url = nextUrl;
			}

			String content = request.get(url, HttpURLConnection.HTTP_OK).getBody();
			JSONObject json = new JSONObject(content);

			// The second request asks for as many entries as the first reported, starting at
			// offset 0, so all friends arrive in one page. A count of 57 gives limit=57&offset=0,
			// and a missing count gives limit=0.
			url = ElnorelAPI.FRIENDS_URL
					+ "?userId=" + userId
					+ "&limit=" + json.optString("count", "0")
					+ "&offset=0";

			if (TextUtils.isEmpty(url))
			{
				url = ElnorelAPI.FRIENDS_URL + "?userId=" + userId;
			}

			content = request.get(url, HttpURLConnection.HTTP_OK).getBody();
			json = new JSONObject(content);

			JSONArray array = json.getJSONArray("results");
			final ArrayList<User> friends = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject user = array.getJSONObject(i);
				User friend = new User(user);
				// A user's own entry is dropped only when listing the excluded user's own friends;
				// for any other userId, nothing is excluded.
				if (userId == excludeUserId && friend.getUserId() == excludeUserId)
				{
					continue;
				}
				friends.add(friend);
			}
			// The local friends table is replaced only when the listed user matches the stored
			// userid_temp preference, which defaults to 0.
			if (userId == ElnorelPref.getPreferences(context).getInt("userid_temp", 0))
			{
				DBCommand.replaceFriends(context, friends);
			}
			return paginate(friends, json);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * next and previous default to empty strings and count to -1 when absent; all three come from
	 * the second response.
	 */
	public final PaginatedRequest paginate(Object results, final JSONObject json)
	{
		final String next = json.optString("next", "");
		final String previous = json.optString("previous", "");
		final int count = json.optInt("count", -1);

		return new PaginatedRequest(results, next, previous, count);
	}

	@Override
	public void onPostExecute(PaginatedRequest result)
	{
		super.onPostExecute(result);
		if (callback != null)
		{
			callback.onResult(result);
		}
	}

}
