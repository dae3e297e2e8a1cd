/*
 * Builds notifications for the campaign-style push types 100–106 that GCMHelper forwards.
 * dispatchMixPanelEvent derives an importance flag from the "message" field and routes each type
 * to a handler. Most handlers build their item synchronously from a fixed createFromType code and
 * pass it to NotificationEversnap.showNotification. Types 100 and 101 instead start a background
 * task (user info or album lookup) and show the notification from the task's result callback, so
 * they finish asynchronously. Each item's message is mixPanelMsg, and its extra is the payload's
 * "title" value.
 */
package com.elnorel.android.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.User;
import com.elnorel.android.notification.types.NotificationAccountSettings;
import com.elnorel.android.notification.types.NotificationGenericCreateAlbum;
import com.elnorel.android.notification.types.NotificationGenericOpenProfile;
import com.elnorel.android.notification.types.NotificationOpenAlbum;
import com.elnorel.android.notification.types.NotificationOpenExternalUrl;
import com.elnorel.android.notification.types.NotificationSuggestedAlbum;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.GetAlbumTask;
import com.elnorel.android.task.RetrieveUserInfoForNotificationTask;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelNotification {

    /**
     * Constant tag string returned by getTag.
     */
    public static final String TAG = "MixPanelNotification";

    public static String getTag() {
        return TAG;
    }

    //100
    public static void handleUserEvent(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject, int type,
                                       Context context, GCMHelper.OnNotificationLoaded callBackWhenCompleted, boolean mixpanelEventImportant) throws JSONException {
        // getLong throws JSONException when "userID" is absent. The payload's "title" value
        // becomes the name and its "message" value the title, and both are passed on to
        // loadUserProfile.
        long userID = messageJsonObject.getLong("userID");
        final String title = messageJsonObject.getString("message");
        final String name = messageJsonObject.getString("title");
        loadUserProfile(userID, name, mixPanelMsg, title, context, callBackWhenCompleted, mixpanelEventImportant);
    }

    //101
    public static void handleAlbumEvent(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject,
                                        Context context, GCMHelper.OnNotificationLoaded callBackWhenCompleted, boolean mixpanelEventImportant) throws JSONException {
        // Requires "albumID" as a long in the message object. The album lookup and the display
        // happen later, in openAlbum's task callback.
        final String title = messageJsonObject.getString("message");
        long albumID = messageJsonObject.getLong("albumID");
        final String name = messageJsonObject.getString("title");
        openAlbum(albumID, name, mixPanelMsg, title, context, callBackWhenCompleted, mixpanelEventImportant);
    }

    //104
    public static void handleProfileEvent(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject,
                                          Context context, GCMHelper.OnNotificationLoaded callBackWhenCompleted, boolean mixpanelEventImportant) throws JSONException {
        // Shows a notification about the current user's own profile using locally stored values
        // only, with no network lookup.
        final String title = messageJsonObject.getString("message");
        final String name = messageJsonObject.getString("title");

        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        // With nothing stored, userid_temp falls back to 0 and user_thumb to "". The id is carried
        // in the item's createdTime field.
        int userIdTemp = prefs.getInt("userid_temp", 0);
        String thumbnailUrl = prefs.getString("user_thumb", "");

        NotificationGenericOpenProfile notificationNotificationOpenProfile =
                (NotificationGenericOpenProfile) NotificationItem.createFromType(43);
        notificationNotificationOpenProfile.setCreatedTime((long) userIdTemp);
        notificationNotificationOpenProfile.setMessage(mixPanelMsg);
        notificationNotificationOpenProfile.setExtra(name);
        notificationNotificationOpenProfile.setThumbUrl(thumbnailUrl);
        NotificationEversnap.showNotification(context, notificationNotificationOpenProfile, callBackWhenCompleted);
    }

    //105
    public static void handleSuggestedAlbum(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject,
                                            Context context, GCMHelper.OnNotificationLoaded callBackWhenCompleted, boolean mixpanelEventImportant) throws JSONException {
        // Both fields are read before the settings check, so a payload missing them throws even
        // when suggested-album notifications are turned off.
        final String title = messageJsonObject.getString("message");
        final String name = messageJsonObject.getString("title");


        if (!Utils.isSuggestedAlbumNotificationsEnabled(context)) return;

        // The cast requires createFromType(-1) to yield a NotificationSuggestedAlbum; it is shown
        // in single mode with mixPanelMsg as its message.
        NotificationSuggestedAlbum notificationSuggestedAlbum =
                (NotificationSuggestedAlbum) NotificationItem.createFromType(-1);
        notificationSuggestedAlbum.setMessage(mixPanelMsg);
        notificationSuggestedAlbum.setExtra(name);
        notificationSuggestedAlbum.setMode(NotificationSuggestedAlbum.MODE_SINGLE);
        NotificationEversnap.showNotification(context, notificationSuggestedAlbum, callBackWhenCompleted);
    }

    /**
     * Called from GCMHelper only with types 100–106. There is no default branch, so any other type
     * returns without doing anything.
     */
    public static void dispatchMixPanelEvent(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject,
                                             int type, Context context, GCMHelper.OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        // getString throws JSONException when "message" is missing, so every type needs that key
        // even if its handler ignores it. The flag is true only for a non-empty message.
        boolean mixpanelEventImportant = !messageJsonObject.getString("message").isEmpty();

        switch (type) {
            case 100:
                handleUserEvent(contentJsonObject, mixPanelMsg, messageJsonObject, type, context, callBackWhenCompleted, mixpanelEventImportant);
                break;

            case 101:
                handleAlbumEvent(contentJsonObject, mixPanelMsg, messageJsonObject, context, callBackWhenCompleted, mixpanelEventImportant);
                break;

            case 102: //message, title
                handleAccountSettings(contentJsonObject, mixPanelMsg, messageJsonObject, context, callBackWhenCompleted, mixpanelEventImportant);
                break;

            case 103: //message, title
                handleCreateAlbum(contentJsonObject, mixPanelMsg, messageJsonObject, context, callBackWhenCompleted, mixpanelEventImportant);
                break;

            case 104:
                handleProfileEvent(contentJsonObject, mixPanelMsg, messageJsonObject, context, callBackWhenCompleted, mixpanelEventImportant);
                break;

            case 105:
                handleSuggestedAlbum(contentJsonObject, mixPanelMsg, messageJsonObject, context, callBackWhenCompleted, mixpanelEventImportant);
                break;

            case 106:
                handleOpenUrl(contentJsonObject, mixPanelMsg, messageJsonObject, type, context, callBackWhenCompleted, mixpanelEventImportant);
                break;
        }
    }

    //103
    public static void handleCreateAlbum(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject, Context context,
                                         GCMHelper.OnNotificationLoaded callBackWhenCompleted, boolean mixpanelEventImportant) throws JSONException {

        // Builds the item from createFromType(39), cast to NotificationGenericCreateAlbum, with
        // mixPanelMsg as message and the payload "title" as extra.
        final String title = messageJsonObject.getString("message");
        final String name = messageJsonObject.getString("title");

        NotificationGenericCreateAlbum notificationGenericCreateAlbum =
                (NotificationGenericCreateAlbum) NotificationItem.createFromType(39);
        notificationGenericCreateAlbum.setMessage(mixPanelMsg);
        notificationGenericCreateAlbum.setExtra(name);
        NotificationEversnap.showNotification(context, notificationGenericCreateAlbum, callBackWhenCompleted);
    }

    //106
    public static void handleOpenUrl(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject, int type,
                                     Context context, GCMHelper.OnNotificationLoaded callBackWhenCompleted, boolean mixpanelEventImportant) throws JSONException {

        // All three keys are required; a missing "url" throws before any item is built.
        final String message = messageJsonObject.getString("message");
        final String title = messageJsonObject.getString("title");
        final String url = messageJsonObject.getString("url");

        NotificationOpenExternalUrl notificationOpenExternalUrl =
                (NotificationOpenExternalUrl) NotificationItem.createFromType(46);
        notificationOpenExternalUrl.setMessage(mixPanelMsg);
        notificationOpenExternalUrl.setExtra(title);
        notificationOpenExternalUrl.setUrl(url);

        // The message set from mixPanelMsg above stays only when "message" is empty; otherwise the
        // payload message replaces it.
        if (message.isEmpty()) {
            notificationOpenExternalUrl.setMessage(mixPanelMsg);
        } else {
            notificationOpenExternalUrl.setMessage(message);
        }
        NotificationEversnap.showNotification(context, notificationOpenExternalUrl, callBackWhenCompleted);
    }

    // 100: open profile
    public static void loadUserProfile(long userId, final String name, final String mixPanelMsg, final String title,
                                       final Context context, final GCMHelper.OnNotificationLoaded callBackWhenCompleted, final boolean mixpanelEventImportant) {
        // The item from createFromType(42) keeps the user id in createdTime, because the
        // notification needs it later to open the profile.
        final NotificationGenericOpenProfile notificationItem =
                (NotificationGenericOpenProfile) NotificationItem.createFromType(42);
        notificationItem.setCreatedTime(userId);
        notificationItem.setMessage(mixPanelMsg);
        notificationItem.setExtra(name);

        AsyncUtil.AsyncTaskCallback<User> taskCallback = new AsyncUtil.AsyncTaskCallback<User>() {
            @Override
            public void onResult(final User user) {
                // When the lookup yields null, nothing is shown and the callback is never passed
                // to showNotification.
                if (user != null) {
                    notificationItem.setThumbUrl(user.getThumb());
                    MixPanelNotification.getTag();
                    NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
                }
            }
        };

        // The long id is narrowed with an int cast for the task, so ids above Integer.MAX_VALUE
        // would wrap.
        new RetrieveUserInfoForNotificationTask(context, (int) userId, taskCallback).execute();
    }

    //102
    public static void handleAccountSettings(JSONObject contentJsonObject, String mixPanelMsg, JSONObject messageJsonObject,
                                             Context context, GCMHelper.OnNotificationLoaded callBackWhenCompleted, boolean mixpanelEventImportant) throws JSONException {
        // Same shape as handleCreateAlbum, using createFromType(44) cast to
        // NotificationAccountSettings.
        final String title = messageJsonObject.getString("message");
        final String name = messageJsonObject.getString("title");
        NotificationAccountSettings notificationAccountSettings = (NotificationAccountSettings) NotificationItem.createFromType(44);
        notificationAccountSettings.setMessage(mixPanelMsg);
        notificationAccountSettings.setExtra(name);
        NotificationEversnap.showNotification(context, notificationAccountSettings, callBackWhenCompleted);
    }

    // 101: open Album
    public static void openAlbum(long albumId, final String name, final String mixPanelMsg, final String title,
                                 final Context context, final GCMHelper.OnNotificationLoaded callBackWhenCompleted, final boolean mixpanelEventImportant) {
        // The item from createFromType(45) already holds the album id, message and extra before
        // the lookup, so the callback only has to add the thumbnail.
        final NotificationOpenAlbum notificationItem =
                (NotificationOpenAlbum) NotificationItem.createFromType(45);
        notificationItem.setMessage(mixPanelMsg);
        notificationItem.setAlbumId(albumId);
        notificationItem.setExtra(name);

        AsyncUtil.AsyncTaskCallback<Album> taskCallback = new AsyncUtil.AsyncTaskCallback<Album>() {
            @Override
            public void onResult(final Album album) {
                if (album != null) {
                    notificationItem.setThumbUrl(album.getCoverPhoto());
                }
                // Unlike loadUserProfile, the notification is shown even when the album lookup
                // returns null; only the cover thumbnail is missing then.
                NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
            }
        };

        new GetAlbumTask(context, albumId, false, taskCallback).execute();
    }
}
