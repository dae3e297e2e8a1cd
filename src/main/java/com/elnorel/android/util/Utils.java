/*
 * Stateless static helpers, except for one cached notification flag. Several read or write the
 * preferences from ElnorelPref, under the same keys used elsewhere. Others start activities and
 * log an ActivityNotFoundException instead of throwing, so a missing mail app, browser, store or
 * player does nothing. The two duration formatters share the same "m:ss"/"h:mm:ss" layout.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elnorel.android.prefs.ElnorelPref;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.frags.importgallery.ImportCameraElement;
import android.media.MediaMetadataRetriever;
import java.io.FileOutputStream;
import java.io.IOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small helpers shared by the screens, tasks and models.
 */
public class Utils {

    /** The screen's diagonal in inches. */
    public static double getScreenDiagonal(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give inches on each axis; the diagonal follows by
        // Pythagoras. For example, 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29 + 23.04) ≈
        // 5.51.
        double x = dm.widthPixels / (double) dm.xdpi, y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Moves the time stored under the key to now when it is older than the given minutes (a negative interval
     * always moves it), and returns the time stored after the call.
     */
    public static long checkAndUpdateTimestamp(Context context, String key, int minIntervalMinutes) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        // A key never stored reads 0, so the first call always stores now and returns it.
        long old = prefs.getLong(key, 0), now = System.currentTimeMillis();
        // The long literal keeps the product from overflowing int for large intervals. With 30
        // minutes and a time stored 10 minutes ago, the old value comes back unchanged, so callers
        // can tell "not yet" by comparing the result with the current time.
        if (minIntervalMinutes >= 0 && now - old < minIntervalMinutes * 60000L) return old;
        prefs.edit().putLong(key, now).apply();
        return now;
    }

    public static String formatDate(long time, String pattern, String timeZone) {
        // Locale.US keeps month names and digits the same whatever the device language; an unknown
        // zone id falls back to GMT in TimeZone.getTimeZone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(time));
    }

    /** First and last name with a space between, leaving out an empty part. */
    public static String formatFullName(String firstName, String lastName) {
        // Null or empty parts are dropped: ("Ann", null) gives "Ann", (null, "Lee") gives "Lee",
        // and two empty parts give "".
        if (TextUtils.isEmpty(lastName)) return firstName == null ? "" : firstName;
        if (TextUtils.isEmpty(firstName)) return lastName;
        return firstName + " " + lastName;
    }

    /** Whether suggested album notifications are on, as last read or set here. */
    public static boolean suggestedAlbumNotifications = true;

    /** Whether the user wants suggested album notifications (on unless turned off in the settings). */
    public static boolean isSuggestedAlbumNotificationsEnabled(Context context) {
        suggestedAlbumNotifications = ElnorelPref.getPreferences(context).getBoolean("suggested_album_notifications", true);
        return suggestedAlbumNotifications;
    }

    public static void setSuggestedAlbumNotificationsEnabled(Context context, boolean enabled) {
        suggestedAlbumNotifications = enabled;
        ElnorelPref.getPreferences(context).edit().putBoolean("suggested_album_notifications", enabled).apply();
    }

    /** Decodes the {@code \xNN} escapes of a text sent by the server, the bytes read as UTF-8; null stays null. */
    public static String unescapeHexString(String text) {
        if (text == null || !text.contains("\\x")) return text;
        Charset utf8 = Charset.forName("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length()) {
            // An escape needs two hex digits after "\x"; a short or non-hex one falls to the else
            // branch, and its backslash is copied as plain text.
            if (text.startsWith("\\x", i) && i + 4 <= text.length()
                    && Character.digit(text.charAt(i + 2), 16) >= 0 && Character.digit(text.charAt(i + 3), 16) >= 0) {
                bytes.write(Integer.parseInt(text.substring(i + 2, i + 4), 16));
                i += 4;
            } else {
                // Plain text is copied one code point at a time as UTF-8 bytes, which keeps
                // surrogate pairs whole and lets escaped bytes and plain characters join into one
                // byte stream.
                int end = text.offsetByCodePoints(i, 1);
                byte[] plain = text.substring(i, end).getBytes(utf8);
                bytes.write(plain, 0, plain.length);
                i = end;
            }
        }
        // Byte sequences that are not valid UTF-8 become replacement characters rather than
        // throwing.
        return new String(bytes.toByteArray(), utf8);
    }

    /**
     * The parameters of a query string (the part after '?' of a URL, or the whole text when it has no '?'), each
     * name with its decoded values in order.
     */
    public static Map<String, List<String>> parseQueryParams(String url) {
        // A LinkedHashMap keeps the names in the order they first appear.
        Map<String, List<String>> params = new LinkedHashMap<>();
        // For example, "x?a=1&b&a=2#top" gives a → [1, 2] and b → [""]. The fragment is cut off,
        // names without '=' get an empty value, and repeated names collect their values in order.
        String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : url;
        if (query.indexOf('#') >= 0) query = query.substring(0, query.indexOf('#'));
        for (String pair : query.split("&")) {
            // Empty pieces from "&&" or a trailing '&' are skipped, so no empty name is added.
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decodeQueryPart(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decodeQueryPart(pair.substring(eq + 1)) : "";
            if (!params.containsKey(name)) params.put(name, new ArrayList<String>());
            params.get(name).add(value);
        }
        return params;
    }

    private static String decodeQueryPart(String part) {
        try {
            // URLDecoder turns '+' into a space and %XX into bytes; a malformed escape throws, and
            // the raw part is kept instead.
            return URLDecoder.decode(part, "UTF-8");
        } catch (Exception e) {
            return part;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The value is rounded to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives
        // 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Opens the mail app on a feedback message to the app's team, its subject naming the app version,
     * the device and the Android version.
     */
    public static void openFeedback(Activity activity) {
        String version = "";
        try {
            // If the package lookup fails, the version stays "" and the mail still opens.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@photoapp.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Android " + version + " (" + android.os.Build.MODEL
                + ", Android " + android.os.Build.VERSION.RELEASE + ")");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Sends the intent to the app with the given package, or opens that app's store page when it isn't installed. */
    public static void shareWithApp(Context context, Intent intent, String packageName) {
        // This changes the caller's intent; the package stays set on it after the call.
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // The store page is opened only when the target app cannot take the intent; if no
                // store app exists either, the failure is only logged.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    /** Opens the web address (given with or without its scheme) in the browser. */
    public static void openUrl(String url, Context context) {
        // A text without "://" is given the http scheme so that the view intent has a scheme to
        // resolve.
        if (!url.contains("://")) url = "http://" + url;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The app's cache folder on the external storage, or the internal one when there is none. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when the shared storage is not available.
        return dir != null ? dir : context.getCacheDir();
    }

    /** The signed-in user's first and last name, from the preferences ("" when neither is stored). */
    public static String getUserFullName(Context context) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        return formatFullName(prefs.getString("user_first_name", ""), prefs.getString("user_last_name", ""));
    }

    public static boolean isCurrentUserId(SharedPreferences prefs, int userId) {
        // A missing key reads 0, so a userId of 0 counts as the current user when no id is stored.
        return prefs.getInt("userid_temp", 0) == userId;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed for the window that holds the view, so the view must be attached
        // to have a token.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The small picture of a Facebook user, by the user's Facebook id. */
    public static String getSmallFacebookPictureUrl(String facebookUserId) {
        return "https://graph.facebook.com/" + facebookUserId + "/picture?type=small";
    }

    /** A video's length in seconds as "m:ss", or "h:mm:ss" from one hour: 75 gives "1:15". */
    public static String formatVideoDuration(VideoGallery video) {
        // Negative durations show as "0:00". For 3725 seconds, hours is 1 and minutes is 2, which
        // gives "1:02:05".
        int seconds = Math.max(0, video.getDuration());
        int hours = seconds / 3600, minutes = seconds % 3600 / 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The length of a video of the phone, read from its file, as "m:ss" or "h:mm:ss"; "" when it cannot be read. */
    public static String getVideoDurationFromFile(ImportCameraElement video, Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(new File(video.getPath())));
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(millis)) return "";
            // Partial seconds round up: 61001 ms gives 62 seconds and "1:02", so a short clip
            // never shows "0:00".
            int seconds = (int) Math.ceil(Long.parseLong(millis) / 1000.0);
            int hours = seconds / 3600, minutes = seconds % 3600 / 60;
            return hours > 0
                    ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                    : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                // The retriever is released on every path, including the early "" return and
                // exceptions.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Plays the video (a URL, or a file path shared through the file provider) in the phone's video player. */
    public static void openVideoPlayer(Activity activity, String video) {
        if (TextUtils.isEmpty(video)) return;
        Uri uri = Uri.parse(video);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A bare path or a file URI becomes a content URI with a read grant so the player app can
        // open it; other schemes such as http are passed through.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            uri = FileProvider.getUriForFile(activity, "com.elnorel.android.provider", new File(uri.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "video/*");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The web link that opens the album with the given invite code. */
    public static String buildApiUrl(Context context, String inviteCode) {
        ElnorelAPI.Settings settings = new ElnorelAPI.Settings(context);
        // The parts are joined without separators, so the base URL and share path must carry their
        // own slashes.
        return settings.getBaseUrl() + settings.getSharePath() + inviteCode;
    }

    /** The drawable's bitmap, or the drawable drawn on a new bitmap of its intrinsic size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap instance is returned, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap refuses zero or negative
        // sizes, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Writes the bitmap into the file as a PNG, replacing what the file held. */
    public static void saveBitmapAsPng(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument has no effect; the stream is closed even
            // when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
