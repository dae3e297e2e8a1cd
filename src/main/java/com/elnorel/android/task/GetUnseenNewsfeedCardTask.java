/*
 * Asks the server how many news feed cards are still unseen and passes that number to the
 * callback.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetUnseenNewsfeedCardTask extends AsyncTask<Void, Void, Integer>
{

	public final Context context;
	public final AsyncUtil.AsyncTaskCallback<Integer> callback;

	public GetUnseenNewsfeedCardTask(final Context context, final AsyncUtil.AsyncTaskCallback<Integer> callback)
	{
		this.context = context;
		this.callback = callback;
	}

	@Override
	public Integer doInBackground(Void... params)
	{
		try
		{
			String url = ElnorelAPI.NEWSFEED_URL + "unseen/";
			RestRequest request = new RestRequest(context);
			String content = request.get(url, HttpURLConnection.HTTP_OK).getBody();
			JSONObject jObj = new JSONObject(content);
			// A missing unseenCount gives 0, and so does any request or parse failure below, so a
			// result of 0 covers both errors and no unseen cards.
			return jObj.optInt("unseenCount", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void onPostExecute(final Integer result)
	{
		callback.onResult(result);
	}
}
