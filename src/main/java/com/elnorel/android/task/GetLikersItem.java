/*
 * Lists the members who liked an object of the given type, and also records which like, if any,
 * belongs to userId. The task has no onPostExecute, so callers read the returned list and
 * getLikeId themselves.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLikersItem extends AsyncTask<Void, Void, ArrayList<Member>>
{

    public final Context context;
    public final long objectId;
    /**
     * Id of the like entry whose user equals userId; it stays 0 when that user has not liked the
     * object.
     */
    public long likeId;
    public final int type;
    public long userId;

    public GetLikersItem(final Context context, final long objectId, final int type, long userId)
    {
        this.context = context;
        this.objectId = objectId;
        this.type = type;
        this.userId = userId;
    }

    /**
     * Holds a meaningful value only after doInBackground has finished.
     */
    public long getLikeId()
    {
        return likeId;
    }

    @Override
    public ArrayList<Member> doInBackground(final Void... params)
    {
        try
        {
            RestRequest request = new RestRequest(context);
            ArrayList<Member> voters = new ArrayList<Member>();
            String url = ElnorelAPI.LIKES_URL + "?objectId=" + objectId + "&type=" + type;
            String result = request.get(url, HttpURLConnection.HTTP_OK).getBody();

            // A task cancelled during the request skips parsing and returns null.
            if (isCancelled())
            {
                return null;
            }

            JSONArray array = new JSONObject(result).getJSONArray("likes");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jUser = array.getJSONObject(i).getJSONObject("user");
                Member voter = new Member(jUser);
                // If several likes belong to userId, the id of the last one in the array is kept.
                if (voter.getMemberId() == userId)
                {
                    likeId = array.getJSONObject(i).getLong("id");
                }
                voters.add(voter);
            }
            return voters;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
