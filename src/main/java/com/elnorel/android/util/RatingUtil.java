/*
 * The counters live in the app's preferences and are only incremented here: incrementRatingCounter
 * just counts, while registerSignificantEvent counts and then decides whether to prompt. The
 * prompt needs the shown flag still false, at least 3 significant events, at least 10 counted
 * actions and an activity that is not finishing. The flag is saved before the dialog is built, so
 * the prompt appears at most once even if the user ignores it.
 */
package com.elnorel.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.elnorel.android.R;
import com.elnorel.android.prefs.ElnorelPref;

/**
 * Counts how much the user engages with the app (likes, shares, imports: the rating counter) and the
 * significant events (a comment sent). Once both reach their thresholds, a significant event asks the
 * user, one time only, to rate the app in the store.
 */
public class RatingUtil {

    private static final String KEY_RATING_COUNTER = "rating_counter";
    private static final String KEY_SIGNIFICANT_EVENTS = "rating_significant_events";
    private static final String KEY_PROMPT_SHOWN = "rating_prompt_shown";
    private static final int RATING_COUNTER_THRESHOLD = 10;
    private static final int SIGNIFICANT_EVENTS_THRESHOLD = 3;

    public static void incrementRatingCounter(Context context) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        prefs.edit().putInt(KEY_RATING_COUNTER, prefs.getInt(KEY_RATING_COUNTER, 0) + 1).apply();
    }

    public static void registerSignificantEvent(final Activity activity) {
        SharedPreferences prefs = ElnorelPref.getPreferences(activity);
        // The event is counted even when the prompt was already shown or will not appear yet.
        int events = prefs.getInt(KEY_SIGNIFICANT_EVENTS, 0) + 1;
        prefs.edit().putInt(KEY_SIGNIFICANT_EVENTS, events).apply();
        // With 10 counted actions, the 3rd significant event shows the prompt. With only 9, it
        // does not, and the first event after the 10th action does.
        if (prefs.getBoolean(KEY_PROMPT_SHOWN, false)
                || events < SIGNIFICANT_EVENTS_THRESHOLD
                || prefs.getInt(KEY_RATING_COUNTER, 0) < RATING_COUNTER_THRESHOLD
                || activity.isFinishing()) {
            return;
        }
        // Saved before the dialog shows, so dismissing or cancelling it never brings the prompt
        // back.
        prefs.edit().putBoolean(KEY_PROMPT_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.prompt_rate_message)
                .setPositiveButton(R.string.prompt_rate_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starting the store link throws ActivityNotFoundException when no app
                        // handles the market scheme; the error is only logged.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getString(R.string.google_play_package_name))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
