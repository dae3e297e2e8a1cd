package com.elnorel.android.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.DateUtils;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* Class for asynchronously retrieving an album's elements
*/
public class AlbumItemListDownloader extends AsyncTask<Void, Void, Boolean> {
    public final String tag = AlbumItemListDownloader.class.getName();
    public final long albumId;
    public final String ifModifiedSince;
    public final int position;
    public final Handler handler;
    public int loadedCount;
    public final Context context;
    public final boolean clearList;
    public int numInProcessing;
    public ElementGallery lastElement;
    public boolean includeHidden;
    public ArrayList<ElementGallery> elements;
    public long freshnessMillis;

    /**
     * Construct a new album element downloader
     * @param albumId the id of the album
     * @param ifModifiedSince the last modified tag
     * @param position the position to start counting the elements in the list
     * @param loadedCount the last position loaded
     * @param handler the handler to notify when done loading
     * @param context the context
     * @param clearList if true, all the elements in the list should be cleared
     * @param lastElement the last element in the list or null if the list is empty
     * @param includeHidden If we want to retrieve hidden items as well
     */
    public AlbumItemListDownloader(long albumId, String ifModifiedSince, int position, int loadedCount, Handler handler, Context context, boolean clearList, ElementGallery lastElement, boolean includeHidden) {
        this.albumId = albumId;
        this.ifModifiedSince = ifModifiedSince;
        this.position = position;
        this.loadedCount = loadedCount;
        this.handler = handler;
        this.context = context;
        this.clearList = clearList;
        this.lastElement = lastElement;
        this.includeHidden = includeHidden;
        numInProcessing = 0;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            RestRequest restRequest = new RestRequest(context);

            boolean next = false;
            boolean needNewQuery = true;
            boolean differentNextCount = false;
            int hiddenCount  = 0;
            boolean ask_status_friends_only = false;
            // Without a last known element differentNextCount stays false, so the loop ends after
            // one request. With one, requests repeat while the server reports more and the
            // response did not end on that element.
            if (lastElement!=null) {differentNextCount = true;}
            RestRequest.HttpResponseRequest response = null;
            String previousContent = null;
            while (needNewQuery) {
                int hidden = 0;
                if (includeHidden) {hidden = 1;}
                // hidden=1 asks for hidden items too; both 200 and 304 are accepted statuses.
                response = restRequest.get(ElnorelAPI.ALBUM_ITEMS_URL + albumId + "/" + "?in_processing=1&hidden=" + hidden + "&source=android", new int[] {200, 304});
                String content = response.getBody();
                if (isCancelled()) return null;
                // the request does not change between passes, so the same items again end the loop;
                // lastVisit differs on every answer and is not compared
                JSONObject json = response.getResponse().getStatusLine().getStatusCode() == 200 ? new JSONObject(content) : null;
                String items = json != null ? json.optString("objects") : String.valueOf(content);
                if (items.equals(previousContent)) {
                    response.getRequest().releaseConnection();
                    break;
                }
                previousContent = items;
                if (response.getResponse().getStatusLine().getStatusCode() == 200) {
                    ElnorelAPI.Settings settings = new ElnorelAPI.Settings(context);
                    String serverUrl = settings.getServerUrl();
                    // A missing lastVisit becomes an empty string, which makes needsRefresh false
                    // for every element.
                    String lastModified = json.optString("lastVisit", "");
                    ask_status_friends_only = json.optBoolean("askSwitchToFriendsOnlyPrivacy", false);
                    JSONArray objects = json.getJSONArray("objects");
                    numInProcessing = json.getJSONArray("in_processing").length();
                    hiddenCount = json.getJSONArray("hiddenItemsDates").length();
                    // Positions are numbered from position for each response: position 40 with 25
                    // objects gives 40 to 64.
                    int photoCounter = position;
                    // The list is kept across loop passes so later responses are appended to
                    // earlier ones.
                    if (elements == null) {
                        elements = new ArrayList<>(objects.length());
                    } else {
                        elements.ensureCapacity(objects.length());
                    }
                    // an element of an unknown type reuses the previous one
                    ElementGallery newElement = null;
                    for (int i = 0; i < objects.length(); i++) {
                        // A malformed element, or a first element of unknown type while newElement
                        // is still null, is skipped without aborting the rest of the response.
                        try {
                            JSONObject element = objects.getJSONObject(i);
                            int type = element.getInt("type");
                            String modificated_date = "";
                            if (element.has("date_time")) {
                                modificated_date = element.getString("date_time");
                            }
                            if (type == ElementGallery.TypeElementGallery.PICTURE.getCode()) {
                                PictureGallery picture = new PictureGallery(context, element);
                                newElement = picture;
                                picture.setMediumImageUrl(serverUrl + element.getString("image_medium"));
                                picture.setFullImageUrl(serverUrl + element.getString("image_full"));
                                newElement.setThumbnailUri(serverUrl + element.getString("image_thumb"));
                            } else if (type == ElementGallery.TypeElementGallery.VIDEO.getCode()) {
                                newElement = new VideoGallery(context, element);
                                newElement.setThumbnailUri(serverUrl + element.getString("thumb"));
                            }
                            if (element.has("datetime_taken")) { // the date taken is used as the sort key
                                String dateTakenString = element.getString("datetime_taken");
                                newElement.setSortKey(DateUtils.parseTimestamp(dateTakenString));
                            }
                            newElement.setAlbumId(albumId);
                            newElement.setPosition(photoCounter);
                            newElement.setActive(needsRefresh(lastModified, modificated_date));
                            photoCounter++;
                            //check if we should continue
                            if (lastElement != null) {
                                // Only the last parsed element of a response decides whether
                                // another request is made.
                                differentNextCount = !lastElement.equals(newElement);
                            }
                            elements.add(newElement);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    next = json.optBoolean("next", false);
                    // Counts every object received, including ones skipped by the catch above.
                    loadedCount += objects.length();
                } else if (response.getResponse().getStatusLine().getStatusCode() == 304) {
                    // A 304 leaves elements untouched and reads next from the response header
                    // instead of the body.
                    if (response.getResponse().containsHeader("next")) {
                        next = response.getResponse().getFirstHeader("next").getValue().equalsIgnoreCase("true");
                    }
                }
                response.getRequest().releaseConnection();
                if (isCancelled()) return false;
                // query again while there are more pages and the last known element was not reached
                needNewQuery = next && differentNextCount;
            }
            // The handler receives what = 1, the element list in obj only if some 200 response was
            // parsed, and the counts in the bundle.
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            if (elements != null) {
                message.obj = elements;
            }
            bundle.putBoolean("next", next);
            bundle.putBoolean("hasToClearList", clearList);
            bundle.putInt("num_photos_in_processing", numInProcessing);
            bundle.putInt("num_hidden_photos",hiddenCount);
            message.what = 1;
            message.setData(bundle);
            handler.sendMessage(message);
            // The result is the askSwitchToFriendsOnlyPrivacy flag from the last parsed response,
            // passed on to onPostExecute.
            return ask_status_friends_only;
        } catch (Exception e) {
            // Any failure outside the per-element catch sends what = -1 instead, and the result is
            // false.
            handler.sendEmptyMessage(-1);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean ask_status_friends_only) {
        super.onPostExecute(ask_status_friends_only);
        // Saving runs in a separate background task so the database write stays off the thread
        // running onPostExecute; nothing is saved when no elements were collected.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                if (elements != null && elements.size() > 0) {
                    DBCommand.saveElementGalleries(context, elements, position, albumId);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Verifies if the element needs a refresh
     * @param lastModifiedString the last visit string
     * @param date the element date string
     * @return true if the last visit is before the element date plus the freshness window
     */
    public final boolean needsRefresh(String lastModifiedString, String date) {
        TypedValue value =new TypedValue();
        context.getResources().getValue(2131165564, value, true);
        // The resource float is truncated to whole minutes before conversion: 30.0 gives 1,800,000
        // ms, 1.5 gives 60,000 ms.
        freshnessMillis = ((long)value.getFloat()) * 60000; // multiply to milliseconds
        if (lastModifiedString != null && !lastModifiedString.trim().isEmpty()) {
            Long modifiedLong = DateUtils.parseTimestamp(lastModifiedString);
            Long dateLong = Long.valueOf(DateUtils.parseTimestamp(date));
            // Example: an element at 12:00 with a 30 minute window has a deadline of 12:30; a last
            // visit at 12:10 returns true, one at 12:45 returns false.
            long photoDeadline = dateLong + freshnessMillis;
            if (modifiedLong < photoDeadline)
                return true;
        }
        return false;
    }

}
