package com.elnorel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.elnorel.android.prefs.ElnorelPref;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the screens, tasks and models.
 */
public class Utils {

    /** The screen's diagonal in inches. */
    public static double getScreenDiagonal(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double x = dm.widthPixels / (double) dm.xdpi, y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Moves the time stored under the key to now when it is older than the given minutes (a negative interval
     * always moves it), and returns the time stored after the call.
     */
    public static long checkAndUpdateTimestamp(Context context, String key, int minIntervalMinutes) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        long old = prefs.getLong(key, 0), now = System.currentTimeMillis();
        if (minIntervalMinutes >= 0 && now - old < minIntervalMinutes * 60000L) return old;
        prefs.edit().putLong(key, now).apply();
        return now;
    }

    public static String formatDate(long time, String pattern, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(time));
    }

    /** First and last name with a space between, leaving out an empty part. */
    public static String formatFullName(String firstName, String lastName) {
        if (TextUtils.isEmpty(lastName)) return firstName == null ? "" : firstName;
        if (TextUtils.isEmpty(firstName)) return lastName;
        return firstName + " " + lastName;
    }
}
