/*
 * Keeps one process-wide SharedPreferences handle named "EverSnap", which is opened on the first
 * call that passes a non-null context and reused by every later call.
 */
package com.elnorel.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class ElnorelPref {

    public static SharedPreferences preferences;

    public static final SharedPreferences getPreferences(final Context context) {
        // A null context returns null even after the handle has been cached.
        if (context == null) return null;
        if (preferences == null) {
            preferences = context.getSharedPreferences("EverSnap", Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
