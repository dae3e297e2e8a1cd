package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's tracker, which is not served: it keeps the fields that are set and the
 * hits that are sent in memory, and sends nothing anywhere.
 */
public class EasyTracker {

    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    /** A screen of the given activity starts: its name is the screen of the hits that follow. */
    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getName());
        send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    /**
     * The merged hit is built and then dropped, whereas Google Analytics' tracker would queue it
     * for dispatch.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
    }
}
