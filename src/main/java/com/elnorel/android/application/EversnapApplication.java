/*
 * Starts the app-wide services once per process: database, Facebook SDK, crash reporting, Mixpanel
 * and the staging switch. It also keeps a set of static feature switches; they all start false
 * and, within this class, are flipped only together.
 */
package com.elnorel.android.application;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.ElnorelAPI;
import com.facebook.FacebookSdk;

import io.fabric.sdk.android.Fabric;

/**
 * The application: sets up the database manager, the Facebook SDK, crash reporting and Mixpanel
 * at start, and holds the feature flags that are switched on for internal users (staff and
 * photographers) by {@link #markInternalUser()} and off again by {@link #markRegularUser()}.
 */
public class EversnapApplication extends Application {

    /**
     * All six flags are false at process start. In this class they change only through
     * setFeaturesEnabled, so they hold the same value.
     */
    public static boolean proFeaturesEnabled;
    public static boolean extendedFeaturesEnabled;
    public static boolean includeHashtags;
    public static boolean autoUploadEnabled;
    public static boolean autouploadActive;
    public static boolean connectionCheckEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        DBManager.initializeInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        Fabric.with(this, new Crashlytics());
        EverSnapMixPanel.initialize(this);
        // The staging switch is read from saved preferences, so it survives a restart; it is false
        // when it was never set.
        ElnorelAPI.isStaging = ElnorelPref.getPreferences(this).getBoolean("isStaging", false);
    }

    public static void markInternalUser() {
        setFeaturesEnabled(true);
    }

    public static void markRegularUser() {
        setFeaturesEnabled(false);
    }

    private static void setFeaturesEnabled(boolean enabled) {
        proFeaturesEnabled = enabled;
        extendedFeaturesEnabled = enabled;
        includeHashtags = enabled;
        autoUploadEnabled = enabled;
        autouploadActive = enabled;
        connectionCheckEnabled = enabled;
    }
}
