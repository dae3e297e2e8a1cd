/*
 * Turns an incoming push message Bundle into a status-bar notification. handleGcmMessage drops the
 * message if it carries neither a "content" nor a "msg" key, or if no "user_key" is stored.
 * Otherwise it parses those two JSON strings and switches on the integer "type" inside "msg". Most
 * handlers read fields from both objects, fill a NotificationItem made by
 * NotificationItem.createFromType(type) and pass it, with the caller's callback, to
 * NotificationEversnap.showNotification. Types 100–106 go to MixPanelNotification instead. The
 * join helpers build the names shown as "other users", and any missing required field surfaces as
 * a JSONException to the caller.
 */
package com.elnorel.android.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.elnorel.android.R;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.notification.types.NotificationAskForPics;
import com.elnorel.android.notification.types.NotificationTag;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state: every member is a static entry point or helper, so handlers can be called
 * directly with already-parsed JSON objects.
 */
public class GCMHelper {

    /**
     * Parsing and routing happen synchronously on the caller's thread, and JSONException is not
     * caught here, so a malformed payload aborts before anything is shown. The callback is only
     * handed onward and is never invoked directly by this class; the unknown-type branch and the
     * early returns never pass it anywhere.
     */
    public static void handleGcmMessage(Bundle bundle, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {

        // If our mixpanel mp_message is missing just set it to blank
        String mixPanelMsg = bundle.containsKey("mp_message") ? bundle.getString("mp_message") : " ";

        // This is an event, not a notification so throw away
        if (!(bundle.containsKey("content") || bundle.containsKey("msg"))) return;

        // Ignore the message if the user is not logged in
        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        String userKey = preferences.getString("user_key", null);
        // The login check runs before any JSON parsing, so a malformed payload that arrives while
        // no user_key is stored is dropped silently instead of throwing.
        if (!ApplicationUtil.isNotEmpty(userKey)) return;

        // Build our two mandatory json objects, as all the messages needs these as container types
        JSONObject contentJsonObject = new JSONObject(bundle.getString("content"));
        JSONObject msgJsonObject = new JSONObject(bundle.getString("msg"));

        // getInt throws JSONException when "type" is absent or not numeric, and this happens
        // before any handler runs, so no notification is built in that case.
        final int type = msgJsonObject.getInt("type");

        // Handle each type
        switch (type) {
            // Types 1 and 4 share a handler that picks the picture or the video item type from
            // this same number. That handler takes type as its last argument, unlike the others.
            case 1:
            case 4:
                handlePicVideo(contentJsonObject, msgJsonObject, context, callBackWhenCompleted, type);

                break;

            case 38:
                handleUserAlbum(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            // Type 3 and types 16–18 reach the same handleAlbumUpdate, so the built item differs
            // only through createFromType(type).
            case 3:
                handleAlbumUpdate(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            case 8:
            case 9:
            case 10:
            case 11:
                handleAlbumMedia(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            case 12:
            case 13:
            case 14:
            case 15:
                handleAlbumItemAdded(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            case 16:
            case 17:
            case 18:
                handleAlbumUpdate(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            case 19:
            case 20:
            case 21:
            case 22:
                handleItemLiked(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            case 23:
            case 24:
            case 25:
            case 26:
                handleAlbumItemRemoved(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;


            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                handleTagged(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            case 35:
                handleAlbumRenamed(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;

            case 36:
                handleAskForPics(contentJsonObject, msgJsonObject, type, context, callBackWhenCompleted);
                break;


            // Types 100–106 carry their own payload layout and are handed to MixPanelNotification
            // together with mixPanelMsg. That value is a single space when "mp_message" is
            // missing.
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
                MixPanelNotification.dispatchMixPanelEvent(contentJsonObject, mixPanelMsg, msgJsonObject, type, context, callBackWhenCompleted);
                break;
            default:
                // unknown notification message. do nothing
                break;
        }
    }

    /**
     * Requires "userName", "albumTitle" and "thumbUrl" in msg and "albumId" in content. The asking
     * user's name is stored as the item's other users.
     */
    public static void handleAskForPics(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String askingUser = Utils.unescapeHexString(msgJsonObject.getString("userName"));
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        long albumId = contentJsonObject.getLong("albumId");

        // The cast relies on createFromType(36) producing a NotificationAskForPics; any other
        // subtype would throw ClassCastException here.
        NotificationItem notificationAskForPics = (NotificationAskForPics) NotificationItem.createFromType(type);
        notificationAskForPics.setAlbumId(albumId);
        notificationAskForPics.setAlbumTitle(albumTitle);
        notificationAskForPics.setOtherUsers(askingUser);
        notificationAskForPics.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationAskForPics, callBackWhenCompleted);
    }

    /**
     * Reads the album, the item id and the item type from content, and the display strings from
     * msg. The joined user names (see joinUserNames) become the other-users text. The body matches
     * handleAlbumItemRemoved and handleItemLiked; the type passed to createFromType is what sets
     * them apart.
     */
    public static void handleAlbumItemAdded(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String listUsers = joinUserNames(msgJsonObject, context);
        long albumId = contentJsonObject.getLong("albumId");
        long itemId = contentJsonObject.getLong("itemId");
        int itemType = contentJsonObject.getInt("itemType");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(listUsers);
        notificationItem.setItemId(itemId);
        notificationItem.setItemType(itemType);
        notificationItem.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * Same field set and order as handleAlbumItemAdded. The removal wording or behaviour can only
     * come from the subtype chosen by createFromType for types 23–26.
     */
    public static void handleAlbumItemRemoved(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String listUsers = joinUserNames(msgJsonObject, context);
        long albumId = contentJsonObject.getLong("albumId");
        long itemId = contentJsonObject.getLong("itemId");
        int itemType = contentJsonObject.getInt("itemType");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(listUsers);
        notificationItem.setItemId(itemId);
        notificationItem.setItemType(itemType);
        notificationItem.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * The renaming user comes from the single "name" field, not from the userName keys, so no
     * joining is done here.
     */
    public static void handleAlbumRenamed(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String byUsername = Utils.unescapeHexString(msgJsonObject.getString("name"));
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        long albumId = contentJsonObject.getLong("albumId");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(byUsername);
        notificationItem.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * Used for types 19–22. It requires "itemId" and "itemType" in content, and getLong/getInt
     * throw if either is missing.
     */
    public static void handleItemLiked(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String listUsers = joinUserNames(msgJsonObject, context);
        long albumId = contentJsonObject.getLong("albumId");
        long itemId = contentJsonObject.getLong("itemId");
        int itemType = contentJsonObject.getInt("itemType");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(listUsers);
        notificationItem.setItemId(itemId);
        notificationItem.setItemType(itemType);
        notificationItem.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * Album-level media notifications (types 8–11) read no itemId from content.
     */
    public static void handleAlbumMedia(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String listUsers = joinUserNames(msgJsonObject, context);
        long albumId = contentJsonObject.getLong("albumId");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(listUsers);
        notificationItem.setThumbUrl(thumbUrl);
        // The item type is fixed to the PICTURES code whatever the payload holds, because no item
        // type is read for these messages.
        notificationItem.setItemType(ElementGallery.TypeElementGallery.PICTURES.getCode());//picture
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * Two name lists are built: the taggers from name/name2/name3 via joinNames, and the tagged
     * person from "targetName".
     */
    public static void handleTagged(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        // Unlike the other handlers, the title is stored exactly as received, without passing
        // through unescapeHexString.
        String albumTitle = msgJsonObject.getString("albumTitle");
        String listTaggers = joinNames(msgJsonObject, context);
        // getTargetName returns null when "targetName" is absent, so otherUsers may be null for
        // tag notifications.
        String listUsers = getTargetName(msgJsonObject, context);
        long albumId = contentJsonObject.getLong("albumId");
        long itemId = contentJsonObject.getLong("itemId");
        int itemType = contentJsonObject.getInt("itemType");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(listUsers);
        ((NotificationTag) notificationItem).setTagValue(listTaggers);
        notificationItem.setItemId(itemId);
        notificationItem.setItemType(itemType);
        notificationItem.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * optString with a null fallback lets album updates arrive without a "thumbUrl" and leaves the
     * thumbnail null. Every other handler here uses getString and would throw instead.
     */
    public static void handleAlbumUpdate(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String thumbUrl = msgJsonObject.optString("thumbUrl", null);
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String userName = joinUserNames(msgJsonObject, context);
        long albumId = contentJsonObject.getLong("albumId");


        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(userName);
        notificationItem.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * Reads a single "userName" rather than joining several. It needs "itemId" in content in
     * addition to "albumId".
     */
    public static void handlePicVideo(JSONObject contentJsonObject, JSONObject msgJsonObject, Context context, OnNotificationLoaded callBackWhenCompleted, int type) throws JSONException {
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String userName = Utils.unescapeHexString(msgJsonObject.getString("userName"));
        long albumId = contentJsonObject.getLong("albumId");
        long itemId = contentJsonObject.getLong("itemId");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(userName);
        notificationItem.setThumbUrl(thumbUrl);
        notificationItem.setItemId(itemId);

        // Only 1 and 4 reach this handler, so type 1 maps to PICTURE and type 4 takes the else
        // branch and maps to VIDEO.
        if (type == 1) {
            notificationItem.setItemType(ElementGallery.TypeElementGallery.PICTURE.getCode());
        } else {
            notificationItem.setItemType(ElementGallery.TypeElementGallery.VIDEO.getCode());
        }

        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * Type 38 carries a single "userName", which is stored as is rather than passed through
     * joinUserNames.
     */
    public static void handleUserAlbum(JSONObject contentJsonObject, JSONObject msgJsonObject, int type, Context context, OnNotificationLoaded callBackWhenCompleted) throws JSONException {
        String thumbUrl = msgJsonObject.getString("thumbUrl");
        String albumTitle = Utils.unescapeHexString(msgJsonObject.getString("albumTitle"));
        String listUsers = Utils.unescapeHexString(msgJsonObject.getString("userName"));
        long albumId = contentJsonObject.getLong("albumId");

        NotificationItem notificationItem = NotificationItem.createFromType(type);
        notificationItem.setAlbumId(albumId);
        notificationItem.setAlbumTitle(albumTitle);
        notificationItem.setOtherUsers(listUsers);
        notificationItem.setThumbUrl(thumbUrl);
        // The item has one thumbnail, the album's.
        notificationItem.setThumbUrl(thumbUrl);
        NotificationEversnap.showNotification(context, notificationItem, callBackWhenCompleted);
    }

    /**
     * Builds a comma list with a final " and ". Example: name=A, name2=B, name3=C gives "A, B and
     * C"; name and name2 only gives "A and B"; name alone gives "A". The context parameter is not
     * read.
     */
    public static String joinNames(JSONObject msgJsonObject, Context context) throws JSONException {
        List<String> names = new ArrayList<>();

        if (msgJsonObject.has("name")) {
            names.add(Utils.unescapeHexString(msgJsonObject.getString("name")));
            // name2 and name3 are checked independently, so name plus name3 still gives "A and C".
            // Both are ignored when "name" is absent.
            if (msgJsonObject.has("name2")) {
                names.add(Utils.unescapeHexString(msgJsonObject.getString("name2")));
            }
            if (msgJsonObject.has("name3")) {
                names.add(Utils.unescapeHexString(msgJsonObject.getString("name3")));
            }

            if (names.size() == 1) {
                return names.get(0);
            }

            // The loop stops before the last name. Entries before the second-to-last get ", "
            // appended, and the second-to-last gets no separator because " and " follows it. Trace
            // for [A,B,C]: i=0 appends "A, ", i=1 appends "B", and i ends at 2.
            StringBuilder listTaggersBuilder = new StringBuilder();
            int i = 0;
            for (; i < names.size() - 1; i++) {
                if (i < names.size() - 2) {
                    listTaggersBuilder.append(names.get(i)).append(", ");
                } else {
                    listTaggersBuilder.append(names.get(i));
                }
            }
            // The connector is a literal English " and ", whereas joinUserNames takes its
            // connector from R.string.andString.
            String listTaggers = listTaggersBuilder.toString() + " and " + names.get(i);
            return listTaggers;
        }

        // Returns null, not an empty string, when no "name" key exists; handleTagged then stores
        // null as the tag value.
        return null;
    }

    //userName, userName2, userName3 and totalUsers
    public static String joinUserNames(JSONObject msgJsonObject, Context context) throws JSONException {
        List<String> users = new ArrayList<>();
        String usersWithAnd;

        if (msgJsonObject.has("userName")) {
            users.add(Utils.unescapeHexString(msgJsonObject.getString("userName")));
        }
        if (msgJsonObject.has("userName2")) {
            users.add(Utils.unescapeHexString(msgJsonObject.getString("userName2")));
        }
        if (msgJsonObject.has("userName3")) {
            users.add(Utils.unescapeHexString(msgJsonObject.getString("userName3")));
        }
        // totalUsers is read with getString and added as a plain list entry, so it is shown in the
        // last position as if it were a name.
        if (msgJsonObject.has("totalUsers")) {
            users.add(msgJsonObject.getString("totalUsers"));
        }

        // A single entry is returned as is, with no connector text.
        if (users.size() == 1) {
            return users.get(0);
        }

        // All entries except the last are written each followed by ","; for [A,B,5] this gives
        // "A,B,".
        StringBuilder userNameBuilder = new StringBuilder();
        for (int i = 0; i < users.size() - 1; i++) {
            userNameBuilder.append(users.get(i));
            userNameBuilder.append(",");
        }

        usersWithAnd = userNameBuilder.toString();
        // Removes the trailing comma left by the loop, so "A,B," becomes "A,B"; no space follows
        // the remaining commas.
        if (!TextUtils.isEmpty(usersWithAnd) && usersWithAnd.endsWith(",")) {
            usersWithAnd = usersWithAnd.substring(0, usersWithAnd.length() - 1);
        }
        // The guard only excludes an empty list. With one entry the method has already returned,
        // so here there are at least two entries and the last one is appended after the connector.
        if (users.size() > 0) {
            usersWithAnd = usersWithAnd.substring(0, usersWithAnd.length());
            usersWithAnd += " " + context.getString(R.string.andString) + " ";
            usersWithAnd += users.get(users.size() - 1);
        }
        return usersWithAnd;
    }

    /**
     * Returns the unescaped "targetName", or null when the key is absent.
     */
    public static String getTargetName(JSONObject msgJsonObject, Context context) throws JSONException {
        if (msgJsonObject.has("targetName")) {
            return Utils.unescapeHexString(msgJsonObject.getString("targetName"));
        }
        return null;
    }

    /**
     * Completion callback that handleGcmMessage threads through each handler down to
     * NotificationEversnap.showNotification and then StatusbarNotifier.
     */
    public interface OnNotificationLoaded {
        void onLoaded();
    }
}
