/*
 * Builds every server URL once, when the class is initialised, from a single base address, so
 * changing the property later has no effect; several constants are aliases of the same string. The
 * nested Settings holds the client configuration the server supplies. load() reads the stored JSON
 * from preferences, and update() fetches it again on the shared executor, swaps it in and stores
 * it. The getters read whichever document is current and fall back to defaults for missing keys.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;

import org.json.JSONObject;

/**
 * The addresses of the app's REST server and the names of the fields it reads. Every URL is built
 * from one base address, the system property "elnorel.api.base" (default: the local server on this
 * machine, see the stubs module), read when this class is initialised.
 */
public class ElnorelAPI {

    public static boolean isStaging = false;

    /**
     * withSlash guarantees the trailing slash every concatenation below relies on, so API is
     * always the base followed by "api/" with exactly one slash between them.
     */
    private static final String BASE = withSlash(System.getProperty("elnorel.api.base", "http://127.0.0.1:8080/"));
    private static final String API = BASE + "api/";

    // users
    public static final String USERS_URL = API + "users/";
    public static final String LOGIN_URL = API + "login/";
    public static final String CURRENT_USER_URL = API + "users/me/";
    public static final String REPLACE_USER_URL = API + "users/replace/";
    public static final String FORGOT_PASSWORD_URL = API + "users/forgot_password/";
    public static final String URL_FACEBOOK_LOGIN = API + "facebook_login/";

    // albums
    public static final String ALBUMS_URL = API + "albums/";
    /**
     * Both are the same string as ALBUMS_URL.
     */
    public static final String ALBUMS_BASE_URL = ALBUMS_URL;
    public static final String ALBUM_URL = ALBUMS_URL;
    public static final String URL_JOIN_ALBUM = API + "albums/join/";
    public static final String LEAVE_ALBUM_URL = API + "albums/leave/";
    public static final String URL_ALBUM_KICK_OUT = API + "albums/kick_out/";
    public static final String NOTIFICATION_SETTINGS_URL = API + "album_notifications/";
    public static final String ALBUM_ITEMS_URL = API + "album_items/";

    // items
    public static final String PHOTOS_URL = API + "photos/";
    public static final String VIDEOS_URL = API + "videos/";
    public static final String VIDEOS = VIDEOS_URL;
    /**
     * Built on PHOTOS_URL, so these are the photos path followed by "hide/", "unhide/" or
     * "approve/".
     */
    public static final String HIDE_PHOTOS_URL = PHOTOS_URL + "hide/";
    public static final String UNHIDE_PHOTOS_URL = PHOTOS_URL + "unhide/";
    public static final String APPROVE_PHOTOS_URL = PHOTOS_URL + "approve/";
    public static final String HIDE_VIDEOS_URL = VIDEOS_URL + "hide/";
    public static final String UNHIDE_VIDEOS_URL = VIDEOS_URL + "unhide/";
    public static final String COPY_TO_ALBUM_URL = API + "copy_to_album/";
    public static final String UPLOADED_ITEMS_URL = API + "uploaded_items/";
    /** Where the video upload sends its S3 calls (path-style bucket addressing). */
    public static final String S3_ENDPOINT = BASE + "s3/";

    // comments and likes
    public static final String URL_COMMENTS = API + "comments/";
    /**
     * These aliases hold exactly the same strings as URL_COMMENTS and URL_LIKES.
     */
    public static final String COMMENTS_URL = URL_COMMENTS;
    public static final String URL_LIKES = API + "likes/";
    public static final String LIKES_URL = URL_LIKES;

    // friends, news, notifications, devices, contacts, settings
    public static final String FRIENDS_URL = API + "friends/";
    public static final String ADD_FRIENDS_URL = FRIENDS_URL + "add/";
    public static final String NEWSFEED_URL = API + "newsfeed/";
    public static final String NOTIFICATIONS_URL = API + "notifications/";
    public static final String REGISTER_DEVICE_URL = API + "devices/";
    public static final String CONTACTLIST_IMPORT_FACEBOOK = API + "contacts/import/";
    /**
     * Private, so only Settings.update requests it.
     */
    private static final String SETTINGS_URL = API + "settings/";

    // request and response fields
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_FACEBOOK_TOKEN = "fbToken";
    /**
     * The same field name as KEY_FACEBOOK_TOKEN, so either constant writes "fbToken".
     */
    public static final String KEY_AUTH_TOKEN = KEY_FACEBOOK_TOKEN;
    public static final String KEY_USER_ID = "fbIdUser";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String PARAM_PLATFORM = "platform";

    /**
     * Appends only when the slash is missing, so a base already ending in "/" is not doubled.
     */
    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /** The web base without its trailing slash: callers append "/img/anon.png", "/photo/12"... */
    public static String getBaseUrl() {
        // Relies on BASE always ending in exactly one slash, which withSlash ensures, so dropping
        // the last character removes just that slash.
        return BASE.substring(0, BASE.length() - 1);
    }

    /**
     * Returns exactly what getBaseUrl returns.
     */
    public static String getShareBaseUrl() {
        return getBaseUrl();
    }

    /**
     * The client settings the server hands out, kept as one JSON document in the app's preferences.
     * update() fetches them again in the background; every getter falls back to a default.
     */
    public static class Settings {

        public final Context context;
        /**
         * load and update replace this object rather than editing it, and update assigns it from
         * the executor thread.
         */
        public JSONObject values;

        public Settings(Context context) {
            this.context = context;
            // Loaded at construction, so the getters answer from stored values before any update
            // finishes.
            load();
        }

        public void load() {
            try {
                // An absent preference gives "{}", an empty document. Stored text that does not
                // parse also ends as an empty object, so every getter then returns its default.
                values = new JSONObject(ElnorelPref.getPreferences(context).getString("api_settings", "{}"));
            } catch (Exception ex) {
                values = new JSONObject();
            }
        }

        public void update() {
            ExecutorUtil.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String body = new RestRequest(context, false).get(SETTINGS_URL, 200).getBody();
                        // The body is parsed before it is stored, so text that is not JSON throws
                        // here and leaves both values and the preference unchanged.
                        values = new JSONObject(body);
                        ElnorelPref.getPreferences(context).edit().putString("api_settings", body).apply();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        public String getServerUrl() {
            // The unqualified call resolves to Settings.getBaseUrl, so a missing "serverUrl" falls
            // back to the server's "baseUrl" first, then to the static base.
            return values.optString("serverUrl", getBaseUrl());
        }

        public String getBaseUrl() {
            // Qualified with ElnorelAPI to reach the static base; unqualified, the name would
            // resolve to this method itself.
            return values.optString("baseUrl", ElnorelAPI.getBaseUrl());
        }

        public String getSharePath() {
            return values.optString("sharePath", "/share/");
        }

        public boolean isAutoRefreshEnabled() {
            return values.optBoolean("autoRefresh", true);
        }

        public boolean isOptionButtonEnabled() {
            return values.optBoolean("optionButton", true);
        }

        /** Between 0 and 1; the camera multiplies it by 100. */
        public float getJpegQuality() {
            return (float) values.optDouble("jpegQuality", 0.9);
        }

        public float getPictureSizeFactor() {
            return (float) values.optDouble("pictureSizeFactor", 1);
        }

        /** Kilobits per second. */
        public int getVideoBitRate() {
            return values.optInt("videoBitRate", 3000);
        }

        /** Seconds. */
        public int getMaxVideoDuration() {
            return values.optInt("maxVideoDuration", 60);
        }

        /** Seconds after the start of a recording at which the camera shows its countdown. */
        public int getVideoWarningDelay() {
            // With the defaults, a 60-second recording shows its countdown at 50 seconds, leaving
            // 10.
            return values.optInt("videoWarningDelay", 50);
        }

        /** True when the server names a newer version code than the running one. */
        public boolean isUpdateAvailable(Context context) {
            try {
                // A missing package or any other failure reads as no update.
                int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                // A missing key gives 0, so no update is reported for any positive version code.
                return values.optInt("latestVersionCode", 0) > current;
            } catch (Exception ex) {
                return false;
            }
        }

        /** True once, at the start whose count reaches the server's "ratePromptAfterStarts" (0: never). */
        public boolean shouldShowRatePrompt(Context context) {
            // Every call counts one start, so it should run once per start. The counter keeps
            // growing past the threshold, which is why the prompt fires only on the exact match:
            // with 5, starts 1 to 4 and 6 onward return false and start 5 returns true.
            int after = values.optInt("ratePromptAfterStarts", 0);
            SharedPreferences prefs = ElnorelPref.getPreferences(context);
            int starts = prefs.getInt("rate_prompt_starts", 0) + 1;
            prefs.edit().putInt("rate_prompt_starts", starts).apply();
            return after > 0 && starts == after;
        }
    }
}
