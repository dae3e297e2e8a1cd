package com.elnorel.android.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.notification.NotificationEversnap;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.notification.types.NotificationTag;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches notifications from the server, stores the new ones locally and returns the full stored
 * list. Null means the pull was skipped by the hourly limit or failed.
 */
public class RefreshNotificationCenterTask extends AsyncTask<Void, Void, ArrayList<NotificationItem>> {
    public final Context context;
    public final AsyncUtil.AsyncTaskCallback<ArrayList<NotificationItem>> callback;
    public final boolean forceRefresh;

    public RefreshNotificationCenterTask(Context _context, AsyncUtil.AsyncTaskCallback<ArrayList<NotificationItem>> callback, boolean forceRefresh){
        this.context = _context;
        this.callback = callback;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public ArrayList<NotificationItem> doInBackground(Void... params) {
        SharedPreferences settings = ElnorelPref.getPreferences(context);

        // With forceRefresh set, the hourly limit is bypassed. The 0 default for a missing pull
        // time makes the first run always fetch.
        if (!forceRefresh) {
            // pull from the server at most once every hour
            long lastPull = settings.getLong("notifcenter_lastpull", 0l);
            if (System.currentTimeMillis() - lastPull <= 3600000l) {    // millisecs in 1 hour
                return null;
            }
        }

        try {
            // get raw notifications from the server
            RestRequest request = new RestRequest(context);
            String jsonResponse = request.get(ElnorelAPI.NOTIFICATIONS_URL, new int[]{HttpsURLConnection.HTTP_OK}).getBody();
            JSONArray jArr_notifications = new JSONObject(jsonResponse).getJSONArray("notifications");

            // get existing notifications from local storage
            ArrayList<NotificationItem> existingNotifications = DBCommand.getNotifications(context);
            // Keyed by the item's updated time as text. Items sharing an updated time overwrite
            // each other, so the last one wins.
            HashMap<String, NotificationItem> existingNotifs_idxed_by_timestamp = indexItemsById(existingNotifications);
            // Maps each headline token to the updated time of the last stored item containing it,
            // so both indexes are built from the same list.
            HashMap<String, String> existingNotifs_idxed_by_individualParams = indexItemsByTag(existingNotifications);

            ArrayList<NotificationItem> additionalNotifsForUpdatingBecauseTheyAreGroupedTogether = new ArrayList<>();
            ArrayList<NotificationItem> notifItemsReceived = new ArrayList<>();

            int userId = ElnorelPref.getPreferences(context).getInt("userid_temp", 0);

            for (int a = 0; a < jArr_notifications.length(); a++) {
                JSONObject notifObj = jArr_notifications.getJSONObject(a);
                NotificationItem notifItem = NotificationItem.createFromType(parseNotificationType(notifObj.getString("type")));
                // Headline holds the action ids separated by spaces, e.g. [12, 7] -> "12 7 ". Its
                // tokens drive grouping in addRelatedItems.
                notifItem.setHeadline(joinIntIds(notifObj.getJSONArray("actionId")));
                notifItem.setItemId(notifObj.optInt("itemId"));
                notifItem.setItemType(notifObj.optInt("itemType"));
                notifItem.setOtherUsers(joinPath(notifObj.getJSONArray("name")));

                JSONArray taggers = notifObj.optJSONArray("taggerName");
                // The cast assumes createFromType returned a NotificationTag whenever taggerName
                // is non-empty. A ClassCastException here aborts the whole refresh with null.
                if (taggers != null && taggers.length() > 0)
                    ((NotificationTag) notifItem).setTagValue(joinPath(taggers));

                // album id & title
                notifItem.setAlbumId(notifObj.getLong("albumId"));
                notifItem.setAlbumTitle(notifObj.getString("albumTitle"));

                // profile thumbnail
                notifItem.setThumbUrl(notifObj.getString("profileThumbURL"));

                notifItem.setSeen(false);

                // Parsed to the minute in the device's default time zone. Text after the minutes
                // is ignored.
                SimpleDateFormat datetimeFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                Date dtCreatedTs = datetimeFmt.parse(notifObj.getString("dateTime"));
                notifItem.setTimestamp(dtCreatedTs.getTime());

                // DETEMINE EACH NOTIF WHETHER NEW OR OLD (SAME ITEM EXISTING IN EXISTING-LIST?)
                notifItem.setCreatedTime(userId);
                // Compared only against stored items, not against earlier items in this same
                // response.
                if (!isDuplicate(notifItem, existingNotifications)) {
                    notifItemsReceived.add(notifItem);
                    // Related stored items are gathered only for notifications that are new.
                    addRelatedItems(notifItem, existingNotifs_idxed_by_individualParams, existingNotifs_idxed_by_timestamp,
                            additionalNotifsForUpdatingBecauseTheyAreGroupedTogether);
                }
            }

            // New items and regrouped stored items are written before the list is reloaded, so the
            // returned list includes both.
            DBCommand.syncNotifications(context, additionalNotifsForUpdatingBecauseTheyAreGroupedTogether,
                    notifItemsReceived);

            // reload all notifications from local storage
            existingNotifications = DBCommand.getNotifications(context);

            // Written only after a successful sync, so a failed pull is retried on the next call
            // instead of waiting an hour.
            settings.edit().putLong("notifcenter_lastpull", System.currentTimeMillis()).apply();

            return existingNotifications;

        } catch (Exception e) {
            // Any network, JSON, date or database failure returns null and leaves the last pull
            // time unchanged.
            return null;
        }
    }

    @Override
    public void onPostExecute(ArrayList<NotificationItem> notifications) {
        // With a callback, the badge is left to the caller and the callback also gets null.
        // Without one, the badge changes only on a non-null result.
        if (callback != null) {
            callback.onResult(notifications);
        } else if (notifications != null) {
            // count unread notifications and update the badge

            int unreadNotifsCount = 0;
            for (NotificationItem item: notifications) {
                if (!item.isSeen()) unreadNotifsCount++;
            }

            NotificationEversnap.setBadgeCount(unreadNotifsCount);
            NotificationEversnap.sendNotificationReceivedBroadcast(context);
        }
    }

    public final HashMap<String, NotificationItem> indexItemsById(ArrayList<NotificationItem> existingNotifications) {
        HashMap<String, NotificationItem> result = new HashMap<>();
        for (NotificationItem item : existingNotifications) {
            result.put(Long.toString(item.getUpdatedTime()), item);
        }
        return result;
    }

    public static HashMap<String, String> indexItemsByTag(ArrayList<NotificationItem> existingNotifications) {
        HashMap<String, String> result = new HashMap<>();
        if (existingNotifications != null)
            for (NotificationItem item : existingNotifications) {
                // The space delimiter skips empty tokens, so the trailing space from joinIntIds
                // adds no empty key.
                StringTokenizer tokenizer = new StringTokenizer(item.getHeadline(), " ");
                while (tokenizer.hasMoreElements()) {
                    result.put(tokenizer.nextToken(), Long.toString(item.getUpdatedTime()));
                }
            }
        return result;
    }

    /**
     * Joins with a trailing space, e.g. [3, 15] -> "3 15 "; an empty array gives "". Throws if an
     * element is not an int.
     */
    public final String joinIntIds(JSONArray actionIds) throws JSONException {
        String result = "";
        for (int a = 0; a < actionIds.length(); a++) {
            int tmpId = actionIds.getInt(a);
            result += tmpId + " ";
        }
        return result;
    }

    /**
     * Joins with "/", e.g. ["Ann", "Bo"] -> "Ann/Bo". An empty array throws JSONException at index
     * -1, failing the whole refresh.
     */
    public final String joinPath(JSONArray friendNames) throws JSONException {
        StringBuilder buf = new StringBuilder();
        for (int a = 0; a < friendNames.length() - 1; a++) {
            buf.append(friendNames.getString(a));
            buf.append("/");
        }
        buf.append(friendNames.getString(friendNames.length() - 1));
        return buf.toString();
    }

    /**
     * Linear scan using isSameAs, so the cost is one pass over stored items per incoming item.
     */
    public final boolean isDuplicate(NotificationItem tmpItem, ArrayList<NotificationItem> originalIssuesList) {
        for (NotificationItem existingNotif : originalIssuesList) {
            if (existingNotif.isSameAs(tmpItem))
                return true;
        }
        return false;
    }

    /**
     * A stored item sharing several tokens with the new one is added once per shared token.
     */
    public final void addRelatedItems(NotificationItem notifItem, HashMap<String, String> existingNotifs_idxed_by_individualParams,
                                 HashMap<String, NotificationItem> existingNotifs_idxed_by_timestamp,
                                 ArrayList<NotificationItem> additionalNotifsForUpdatingBecauseTheyAreGroupedTogether) {
        ArrayList<String> individualTags = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(notifItem.getHeadline(), " ");
        while (tokenizer.hasMoreElements()) {
            individualTags.add(tokenizer.nextToken());
        }

        for (String tag : individualTags) {
            String relatedNotifTimestamp = existingNotifs_idxed_by_individualParams.get(tag);
            if (relatedNotifTimestamp != null) {
                // Never null here: every value in the tag index is an updated time that is also a
                // key in the timestamp index.
                NotificationItem relatedNotif = existingNotifs_idxed_by_timestamp.get(relatedNotifTimestamp);
                if (!relatedNotif.isSameAs(notifItem))
                    additionalNotifsForUpdatingBecauseTheyAreGroupedTogether.add(relatedNotif);
            }
        }
    }

    /**
     * Numeric strings are used as given, e.g. "12" -> 12. Names not listed give 0.
     */
    public static int parseNotificationType(String strType) {
        int notifType = 0;
        try {
            notifType = Integer.parseInt(strType);
        } catch (NumberFormatException ex) {
            if ("APNS_PHOTO".equals(strType)) notifType = 1;
            else if ("APNS_PHOTOS".equals(strType)) notifType = 2;
            else if ("APNS_USER".equals(strType)) notifType = 3;
            else if ("APNS_VIDEO".equals(strType)) notifType = 4;
            else if ("APNS_LIKE".equals(strType)) notifType = 5;

            else if ("APNS_PHOTOS_USER".equals(strType)) notifType = 8;
            else if ("APNS_PHOTOS_USER2".equals(strType)) notifType = 9;
            else if ("APNS_PHOTOS_USER3".equals(strType)) notifType = 10;
            else if ("APNS_PHOTOS_MULTIUSER".equals(strType)) notifType = 11;

            else if ("APNS_COMMENT_USER".equals(strType)) notifType = 12;
            else if ("APNS_COMMENT_USER2".equals(strType)) notifType = 13;
            else if ("APNS_COMMENT_USER3".equals(strType)) notifType = 14;
            else if ("APNS_COMMENT_MULTIUSER".equals(strType)) notifType = 15;

            else if ("APNS_USER2".equals(strType)) notifType = 16;
            else if ("APNS_USER3".equals(strType)) notifType = 17;
            else if ("APNS_MULTIUSER".equals(strType)) notifType = 18;

            else if ("APNS_LIKE_USER".equals(strType)) notifType = 19;
            else if ("APNS_LIKE_USER2".equals(strType)) notifType = 20;
            else if ("APNS_LIKE_USER3".equals(strType)) notifType = 21;
            else if ("APNS_LIKE_MULTIUSER".equals(strType)) notifType = 22;

            else if ("APNS_COMMENT_LIKE_USER".equals(strType)) notifType = 23;
            else if ("APNS_COMMENT_LIKE_USER2".equals(strType)) notifType = 24;
            else if ("APNS_COMMENT_LIKE_USER3".equals(strType)) notifType = 25;
            else if ("APNS_COMMENT_LIKE_MULTIUSER".equals(strType)) notifType = 26;

            else if ("APNS_TAG".equals(strType)) notifType = 27;
            else if ("APNS_TAG2".equals(strType)) notifType = 28;
            else if ("APNS_TAG3".equals(strType)) notifType = 29;
            else if ("APNS_TAG_MULTI".equals(strType)) notifType = 30;

            else if ("APNS_TAG_TAGGED".equals(strType)) notifType = 31;
            else if ("APNS_TAG_TAGGED2".equals(strType)) notifType = 32;
            else if ("APNS_TAG_TAGGED3".equals(strType)) notifType = 33;
            else if ("APNS_TAG_TAGGED_MULTI".equals(strType)) notifType = 34;

            else if ("APNS_INVITED".equals(strType)) notifType = 35;
            else if ("APNS_PHOTO_REQUEST".equals(strType)) notifType = 36;

            else if ("APNS_FRIEND_JOINED_OR_CREATED_ALBUM".equals(strType)) notifType = 38;
        }
        return notifType;
    }
}
