/*
 * Sends analytics events and user profile properties to Mixpanel through static methods that share
 * static fields. initialize resets the user state and reads the device model and app version code.
 * register identifies the user and, when a role flag is set in app preferences, fills the people
 * profile and push registration, then marks the user registered. unregister clears that push
 * registration. Every track method builds a JSONObject of event properties and passes it to track,
 * which adds the platform and current user id before handing the event to the library.
 */
package com.elnorel.android.mixpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class EverSnapMixPanel
{
    /**
     * Every getInstance call in this class passes this token, so all methods work on the same
     * Mixpanel instance for the given context.
     */
    private static final String mixPanelProdToken = "YOUR_MIXPANEL_TOKEN";

    /**
     * Set by register and read by track and unregister. register and unregister pass it to
     * Long.parseLong, and act only when it parses to a value above zero.
     */
    public static String userId;
    /**
     * Becomes true only at the end of register's profile branch. unregister and initialize set it
     * back to false, so register sets up the profile and push handling at most once per
     * registration.
     */
    public static boolean registered;
    /**
     * Filled by initialize, and 0 when the package lookup fails. updateUserProperties sends it as
     * a profile property.
     */
    public static int appVersionCode;
    public static String deviceModel;
    /**
     * Holds the formatted timestamp that updateUserProperties last sent as "Last Used Android".
     */
    public static String lastUsed;

    /**
     * Call this before register: updateUserProperties reads deviceModel and appVersionCode, which
     * stay null and 0 until this runs.
     */
    public static void initialize(Context context){
        // Unregister the previous user before resetting the state.
        unregister(context);

        // The reset comes after unregister because unregister needs the old registered flag and
        // userId to find the profile whose push id it clears.
        registered = false;
        userId = null;

        deviceModel = android.os.Build.MODEL;
        PackageInfo pInfo = null;
        try {
            // Flags 0 are enough here because only versionCode is read from the result.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            // On a failed lookup the version falls back to 0 rather than keeping a value from an
            // earlier call.
            appVersionCode = 0;
        }
    }

    /**
     * Mixpanel queues events and sends them in batches, so this sends whatever is queued now.
     */
    public static void flush(Context context){
        MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);
        mixPanel.flush();
    }

    public static boolean isRegistered(){
        return registered;
    }

    /**
     * Returns the registered flag after the attempt. Example: id "42", one role flag set, not yet
     * registered, so the profile is identified, its properties and push id are set, and the call
     * returns true. With no role flag set it only identifies events and returns the current flag
     * without flushing. With id "0" it skips the profile branch, flushes and returns false.
     */
    public static boolean register(Context context, String gcmId, String id){
        userId = id;

        MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);
        // Events are identified whatever the role, so later track calls are attributed to this id
        // even when no profile is created.
        mixPanel.identify(userId);

        // This early return also skips the flush at the end of the method.
        if (!isAnyUserRole(context)) {
            return  isRegistered();
        }

        // The registered check makes a repeated register call skip the profile properties and push
        // setup; only the identify and the flush run again.
        if (!isRegistered() && Long.parseLong(id) > 0) {
            userId = id;
            mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);
            mixPanel.getPeople().identify(userId);

            updateUserProperties(context);

            // push notification registration
            if (gcmId != null && gcmId.length() > 0) {
                mixPanel.getPeople().setPushRegistrationId(gcmId);
                mixPanel.getPeople().initPushHandling("YOUR_GCM_SENDER_ID");
            }

            registered = true;
        }

        // Flushes on every path past the role check, so the identify and profile updates are sent
        // right away.
        mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);
        mixPanel.flush();

        return isRegistered();
    }

    /**
     * Acts only when registered with a positive numeric userId. Both event and people identity are
     * set to that id before the push id is cleared, so the clear applies to that user's profile.
     * Returns the remaining flag: false after a clear, true if registered but userId is empty.
     */
    public static boolean unregister(Context context){

        if (isRegistered() && !TextUtils.isEmpty(userId) && Long.parseLong(userId) > 0) {
            MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);
            mixPanel.identify(userId);
            mixPanel.getPeople().identify(userId);
            mixPanel.getPeople().clearPushRegistrationId();

            registered = false;
        }

        // Flushes on every call, including when nothing was cleared.
        MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);
        mixPanel.flush();

        return isRegistered();
    }

    /**
     * Every track method below ends here. The two keys put here overwrite any keys of the same
     * names already in props. Returns true once the event is handed to the library, and false on a
     * JSONException or when props is null, which raises the caught NullPointerException.
     */
    public static boolean track(Context context, JSONObject props, String event){
        try {
            props.put("Platform", "Android");
            props.put("User ID", userId);

            MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);
            mixPanel.track(event, props);
            return true;
        }
        catch (JSONException e){
            e.printStackTrace();
            return false;
        }
        catch (NullPointerException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called only from register's profile branch, after the people identify. The stored
     * "mixpanel_last_used_app" value returned by Utils.checkAndUpdateTimestamp is formatted with
     * the given pattern and zone, and sent with the version code and device model as three profile
     * properties.
     */
    public static void updateUserProperties(Context context)
    {

        lastUsed = Utils.formatDate(Utils.checkAndUpdateTimestamp(context, "mixpanel_last_used_app", -1), "MM/dd/yyyy HH:mm:ss", "GMT-1");

        MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);

        // user properties
        mixPanel.getPeople().set("App Version Android", appVersionCode);
        mixPanel.getPeople().set("Device Model Android", deviceModel);
        mixPanel.getPeople().set("Last Used Android", lastUsed);
    }

    /**
     * Each of the four role keys defaults to false when absent, so with none of them stored this
     * returns false. register then skips the profile setup and setPermissionProperty writes
     * nothing.
     */
    public static boolean isAnyUserRole(Context context) {

        SharedPreferences settings = ElnorelPref.getPreferences(context);

        boolean result =    settings.getBoolean("user_is_app_customer", false) ||
                            settings.getBoolean("user_is_photographer", false) ||
                            settings.getBoolean("user_is_photography_customer", false) ||
                            settings.getBoolean("user_is_photography_guest", false);

        return result;
    }

    /**
     * Writes "Permission " plus the permission name with the choice label onto the people profile.
     * It writes nothing when no role flag is set or the choice is Deny, so a Deny never overwrites
     * a value stored earlier.
     */
    public static void setPermissionProperty(Context context, String permission, EnumMixPanel.PermissionChoose choose){
        if (!isAnyUserRole(context)) {
            return;
        }

        if (choose.equals(EnumMixPanel.PermissionChoose.Deny)) {
            return;
        }

        MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, mixPanelProdToken);

        mixPanel.getPeople().set("Permission " + permission, choose.getLabel()) ;
    }

    //// start events
    public static boolean trackAddedFriend(Context context, EnumMixPanel.FriendLocation location){

        // Pattern used by the events that take parameters: build the properties, call track, and
        // return false if a put raises a JSONException.
        JSONObject props = new JSONObject();

        try {
            props.put("Location", location.getLabel());
            return track(context, props, "Added Friend");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackCreatedAlbum(Context context,
                                         EnumMixPanel.CreatedAlbumMethod method,
                                         boolean modified,
                                         Album.PrivacyAlbum privacy){

        JSONObject props = new JSONObject();

        try {
            props.put("Method", method.getLabel());

            // Public maps to "Visible", FriendsOnly to "Friends-only", and any other privacy value
            // to "Secret".
            switch (privacy) {
                case Public:
                    props.put("Privacy", "Visible");
                    break;
                case FriendsOnly:
                    props.put("Privacy", "Friends-only");
                    break;
                default:
                    props.put("Privacy", "Secret");
                    break;
            }

            // The "Modified" flag is sent only for albums made from suggestions; for other methods
            // the argument is ignored.
            if (method.equals(EnumMixPanel.CreatedAlbumMethod.Suggested_Albums)) {
                props.put("Modified", modified);
            }

            return track(context, props, "Created Album");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackCommentedPhoto(Context context,
                                           ElementGallery.TypeElementGallery typeElement){

        JSONObject props = new JSONObject();

        try {
            // Only a single picture or video is tracked, with "Video" telling which. Any other
            // element type returns false and sends no event.
            switch (typeElement) {
                case PICTURE:
                    props.put("Video", false);
                    break;
                case VIDEO:
                    props.put("Video", true);
                    break;
                default:
                    return false;
            }

            return track(context, props, "Commented Photo");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Events built from an empty JSONObject carry only the "Platform" and "User ID" keys added by
     * track.
     */
    public static boolean trackClickedAccountSettings(Context context){
        return track(context, new JSONObject(), "Clicked Account Settings");
    }

    public static boolean trackClickedAlbumSettings(Context context){
        return track(context, new JSONObject(), "Clicked Album Settings");
    }

    public static boolean trackClickedFreePhotoshoot(Context context){
        return track(context, new JSONObject(), "Clicked Free Photoshoot");
    }

    public static boolean trackClickedFriendProfile(Context context,
                                             EnumMixPanel.FriendLocation location){

        JSONObject props = new JSONObject();

        try {
            props.put("Location", location.getLabel());
            return track(context, props, "Clicked Friend Profile");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackClickedJoinAlbum(Context context, EnumMixPanel.JoinAlbumLocation location){

        JSONObject props = new JSONObject();

        try {
            props.put("Location", location.getLabel());
            return track(context, props, "Clicked Join Album");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackClickedNewsfeedCard(Context context){
        return track(context, new JSONObject(), "Clicked Newsfeed Card");
    }

    public static boolean trackClickedNotifications(Context context){
        return track(context, new JSONObject(), "Clicked Notifications");
    }

    public static boolean trackClickedOrderPrintProducts(Context context, EnumMixPanel.OrderPrintProductsLocation location){

        JSONObject props = new JSONObject();

        try {
            props.put("Location", location.getLabel());
            return track(context, props, "Clicked Order Print Products");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackClickedRelatedAlbums(Context context){
        return track(context, new JSONObject(), "Clicked Related Albums");
    }

    public static boolean trackClickedSuggested(Context context){
        return track(context, new JSONObject(), "Clicked Suggested");
    }

    public static boolean trackClickedViewAlbumOwnerProfile(Context context){
        return track(context, new JSONObject(), "Clicked View Album Owner Profile");
    }

    public static boolean trackDeleteAlbum(Context context){
        return track(context, new JSONObject(), "Delete Album");
    }

    /**
     * The boolean is sent as given under "Delete".
     */
    public static boolean trackDeletePhotosAfterUpload(Context context, boolean delete){

        JSONObject props = new JSONObject();

        try {
            props.put("Delete", delete);
            return track(context, props, "Delete Photos After Upload");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only one of the last two flags is sent: "Changed Email" for a new user, "Already FB
     * Connected" otherwise.
     */
    public static boolean trackFacebookLogin(Context context,
                                              boolean isNewUser,
                                              boolean changedEmail,
                                              boolean alreadyFBConnected){
        JSONObject props = new JSONObject();

        try {
            props.put("New User", isNewUser);
            if (isNewUser) {
                props.put("Changed Email", changedEmail);
            }
            else {
                props.put("Already FB Connected", alreadyFBConnected);
            }

            return track(context, props, "Facebook Login");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackHidePhoto(Context context,
                                      boolean hide,
                                      ElementGallery.TypeElementGallery typeElement){
        JSONObject props = new JSONObject();

        try {
            // A single picture or video sends "Video" and "Multiple Hide" false. PICTURES sends
            // "Multiple Hide" true with no "Video" key. Any other type returns false untracked.
            switch (typeElement) {
                case PICTURE:
                    props.put("Video", false);
                    props.put("Multiple Hide", false);
                    break;
                case VIDEO:
                    props.put("Video", true);
                    props.put("Multiple Hide", false);
                    break;
                case PICTURES:
                    props.put("Multiple Hide", true);
                    break;
                default:
                    return false;
            }

            // "Hide" is added after the switch, so it is present on every event this method sends.
            props.put("Hide", hide);
            return track(context, props, "Hide Photo");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackHidSuggestedAlbum(Context context){
        return track(context, new JSONObject(), "Hid Suggested Album");
    }

    public static boolean trackJoinedAlbum(Context context, EnumMixPanel.JoinMethod method){
        JSONObject props = new JSONObject();

        try {
            props.put("Method", method.getLabel());
            return track(context, props, "Joined Album");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The album id is sent as a long under "Album ID", as in trackSavedToPhone, trackSetCoverPhoto
     * and trackUnsubscribedFromAlbum.
     */
    public static boolean trackLeftAlbum(Context context, long id){
        JSONObject props = new JSONObject();

        try {
            props.put("Album ID", id);
            return track(context, props, "Left Album");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackLikedPhoto(Context context, ElementGallery.TypeElementGallery typeElement){

        JSONObject props = new JSONObject();

        try {
            switch (typeElement) {
                case PICTURE:
                    props.put("Video", false);
                    break;
                case VIDEO:
                    props.put("Video", true);
                    break;
                default:
                    return false;
            }

            return track(context, props, "Liked Photo");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The stored "mixpanel_opened_app" value is read before Utils.checkAndUpdateTimestamp is
     * called with the same key. The event is sent only when the returned value is positive and
     * differs from the stored one. Example: stored 100 and returned 100 means no event; stored 100
     * and returned 200 sends "Opened App".
     */
    public static boolean trackOpenedApp(Context context){
        JSONObject props = new JSONObject();
        SharedPreferences settings = ElnorelPref.getPreferences(context);
        long oldOpened = settings.getLong("mixpanel_opened_app", 0);
        long newOpened = Utils.checkAndUpdateTimestamp(context, "mixpanel_opened_app", -1);
        if (newOpened > 0 && oldOpened != newOpened) {
            return track(context, props, "Opened App");
        }
        return false;
    }

    public static boolean trackOpenedPushNotification(Context context, int type){
        JSONObject props = new JSONObject();

        try {
            // The integer push type is turned into its label by
            // EnumMixPanel.PushNotificationType.labelForType before being sent.
            String label = EnumMixPanel.PushNotificationType.labelForType(type);
            props.put("Notification Type", label);
            return track(context, props, "Opened Push Notification");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackPermission(Context context,
                                       EnumMixPanel.PermissionType permissionType,
                                       EnumMixPanel.PermissionLocation location,
                                       int numPopups,
                                       EnumMixPanel.PermissionChoose choose){
        JSONObject props = new JSONObject();

        try {
            // Four properties are sent: the permission type and location labels, the popup count
            // as given, and the label of the user's choice.
            props.put("Type", permissionType.getLabel());
            props.put("Location", location.getLabel());
            props.put("Eversnap Popups", numPopups);
            props.put("User Chose", choose.getLabel());
            return track(context, props, "Permission");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackRemovedMember(Context context, long userId){

        JSONObject props = new JSONObject();

        try {
            props.put("User ID", userId);
            return track(context, props, "Removed Member");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackSavedToPhone(Context context, long id){
        JSONObject props = new JSONObject();

        try {
            props.put("Album ID", id);
            return track(context, props, "Saved To Phone");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackChangedAlbumcode(Context context){
        return track(context, new JSONObject(), "Changed Albumcode");
    }

    public static boolean trackSetCoverPhoto(Context context, long id){
        JSONObject props = new JSONObject();

        try {
            props.put("Album ID", id);
            return track(context, props, "Set Cover Photo");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackSharedAlbum(Context context,
                                        EnumMixPanel.SharedAlbumMethod method,
                                        EnumMixPanel.SharedAlbumLocation location){
        JSONObject props = new JSONObject();

        try {
            props.put("Method", method.getLabel());
            props.put("Location", location.getLabel());
            return track(context, props, "Shared Album");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike most methods here, the method is a raw string sent as given under "Method".
     */
    public static boolean trackSharedPhoto(Context context,
                                        String method,
                                        ElementGallery.TypeElementGallery typeElement){

        JSONObject props = new JSONObject();

        try {
            props.put("Method", method);

            // Same split as trackHidePhoto: a single item sends "Video" and "Multiple Share"
            // false, PICTURES sends only "Multiple Share" true, and other types return false
            // untracked.
            switch (typeElement) {
                case PICTURE:
                    props.put("Video", false);
                    props.put("Multiple Share", false);
                    break;
                case VIDEO:
                    props.put("Video", true);
                    props.put("Multiple Share", false);
                    break;
                case PICTURES:
                    props.put("Multiple Share", true);
                    break;
                default:
                    return false;
            }

            return track(context, props, "Shared Photo");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackSharedReferralCode(Context context, EnumMixPanel.SharedReferralCodeMethod method){
        JSONObject props = new JSONObject();

        try {
            props.put("Method", method);
            return track(context, props, "Shared Referral Code");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackUnfriended(Context context, EnumMixPanel.FriendLocation location){
        JSONObject props = new JSONObject();

        try {
            props.put("Location", location.getLabel());
            return track(context, props, "Unfriended");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackUnsubscribedFromAlbum(Context context, long id){
        JSONObject props = new JSONObject();

        try {
            props.put("Album ID", id);
            return track(context, props, "Unsubscribed From Album");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackViewedAlbum(Context context, EnumMixPanel.UserRole role){
        JSONObject props = new JSONObject();

        try {
            props.put("Album Role", role.getLabel());
            return track(context, props, "Viewed Album");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    /** The picture is a web address when it comes from Facebook, else a file of the phone. */
    public static boolean trackUpdatedProfilePicture(Context context, String picture){
        JSONObject props = new JSONObject();

        try {
            // A null picture, or one not starting with "http", is reported as "Phone"; a value
            // starting with "http" gets the other label.
            props.put("Source", picture != null && picture.startsWith("http") ? "Facebook" : "Phone");
            return track(context, props, "Updated Profile Picture");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }

    public static boolean trackViewedHiddenPhotos(Context context){
        return track(context, new JSONObject(), "Viewed Hidden Photos");
    }

    public static boolean trackViewedMembers(Context context){
        return track(context, new JSONObject(), "Viewed Members");
    }

    public static boolean trackViewedNewsfeed(Context context){
        return track(context, new JSONObject(), "Viewed Newsfeed");
    }

    public static boolean trackViewedProfile(Context context, EnumMixPanel.UserRole role){
        JSONObject props = new JSONObject();

        try {
            // A Member role sends no event and returns false. The roles are compared by label, not
            // by enum identity.
            if (role.getLabel().equals(EnumMixPanel.UserRole.Member.getLabel())){
                return false;
            }

            // Any role other than Member is sent by its label under "Profile Role".
            props.put("Profile Role", role.getLabel());
            return track(context, props, "Viewed Profile");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return false;
    }


}
