/*
 * Moves from one camera screen to another by starting the target and finishing the current one.
 * The transition animation is turned off twice, by the intent flag and by
 * overridePendingTransition(0, 0), so the swap shows no animation. gotoMode passes on the current
 * intent's extras, while gotoModeWithExtras passes the given ones.
 */
package com.elnorel.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Switches between the camera screens: starts the other screen (or the same one anew, e.g. with another camera)
 * and closes the current one.
 */
public class MenuHelper {

    private MenuHelper() {
    }

    /**
     * Starts the given screen with the given extras and finishes the current one.
     *
     * @param activity Current screen
     * @param target   Screen to start
     * @param extras   Extras for it, may be null
     */
    public static void switchToActivity(Activity activity, Class<?> target, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        // The current screen is finished only after the target has been started.
        activity.finish();
    }

    public static void gotoMode(Activity activity, Class<?> target) {
        switchToActivity(activity, target, activity.getIntent().getExtras());
    }

    public static void gotoModeWithExtras(Activity activity, Class<?> target, Bundle extras) {
        switchToActivity(activity, target, extras);
    }
}
