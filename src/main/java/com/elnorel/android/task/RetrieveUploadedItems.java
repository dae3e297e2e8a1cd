/*
 * Downloads a JSON object whose keys are numeric ids mapped to arrays and saves that map to the
 * local database. Nothing is returned, and failures are only logged.
 */
package com.elnorel.android.task;

import android.content.Context;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetrieveUploadedItems extends AsyncTask<Void, Void, Void> {
    public final Context context;

    public RetrieveUploadedItems(Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            RestRequest restRequest = new RestRequest(context);

            String jsonResponse = restRequest.get(ElnorelAPI.UPLOADED_ITEMS_URL, new int[]{HttpsURLConnection.HTTP_OK}).getBody();
            JSONObject jsonObject = new JSONObject(jsonResponse);

            Iterator iter = jsonObject.keys();
            HashMap<Long, JSONArray> uploadedItems = new HashMap<>();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                Long keyD = 0l;
                try {
                    // A key that is not a whole number, such as "abc", is logged and skipped
                    // rather than stored under 0.
                    keyD = Long.parseLong(key);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                // A value that is not an array throws here and reaches the outer catch, so
                // saveUploadedItems is not called for any key.
                JSONArray value = jsonObject.getJSONArray(key);
                uploadedItems.put(keyD, value);
            }

            DBCommand.saveUploadedItems(context, uploadedItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
