/*
 * Loads one page of the news feed and wraps the parsed items with their paging links in a
 * PaginatedRequest for the callback. With no url, the first page of 20 items is requested; a
 * caller passes a next or previous link to move between pages.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.text.TextUtils;

import com.elnorel.android.gallery.models.NewsFeedItem;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNewsFeedListTask extends AsyncTask<Void, Void, PaginatedRequest>
{

	public final Context context;
	/**
	 * Page URL to load; when null or empty, the first page with limit=20 is requested.
	 */
	public String url;
	public final AsyncUtil.AsyncTaskCallback<PaginatedRequest> callback;

	public GetNewsFeedListTask(final Context context, final AsyncUtil.AsyncTaskCallback<PaginatedRequest> callback)
	{
		this.context = context;
		this.callback = callback;
	}

	public GetNewsFeedListTask(final Context context, final String url, final AsyncUtil.AsyncTaskCallback<PaginatedRequest> callback)
	{
		this.context = context;
		this.callback = callback;
		this.url = url;
	}

	@Override
	public PaginatedRequest doInBackground(Void... params)
	{
		try
		{
			RestRequest request = new RestRequest(context);
			String content;
			if (!TextUtils.isEmpty(url))
			{
				content = request.get(url, HttpURLConnection.HTTP_OK).getBody();
			}
			else
			{
				content = request.get(ElnorelAPI.NEWSFEED_URL + "?limit=20", HttpURLConnection.HTTP_OK).getBody();
			}
			JSONObject json = new JSONObject(content);
			JSONArray array = json.getJSONArray("results");
			final ArrayList<NewsFeedItem> items = new ArrayList<NewsFeedItem>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject jFeedItem = array.getJSONObject(i);
				// An item that fails to parse is skipped, so one bad entry does not discard the
				// page. Failures outside this loop return null.
				try
				{
					NewsFeedItem item = new NewsFeedItem(jFeedItem);
					items.add(item);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					continue;
				}

			}
			return paginate(items, json);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * next and previous default to empty strings and count to -1 when the response lacks them.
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
