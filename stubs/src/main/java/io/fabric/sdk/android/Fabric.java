package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which is not served: {@link #with} starts the given kits once, and
 * {@link #isInitialized} tells whether that has happened. Nothing is sent anywhere.
 */
public class Fabric {

    private static Fabric singleton;

    private final Context context;

    private Fabric(Context context) {
        this.context = context;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            for (Kit kit : kits) {
                // Kits start here on the caller's thread, whereas Fabric initializes kits on a
                // background executor.
                kit.onStart(singleton.context);
            }
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }
}
