/*
 * The real Crashlytics records logged exceptions as non-fatal reports for upload. This stub's
 * logException only writes one Log.e line, where unset user fields print as null.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics, which is not served: it keeps the user and the keys that are set in
 * memory and writes logged exceptions to the device log with them. Nothing is sent anywhere.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userEmail;
    private static String userName;
    private static final Map<String, String> keys = new HashMap<>();

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "user " + userIdentifier + " (" + userEmail + ", " + userName + "), keys " + keys, throwable);
    }
}
