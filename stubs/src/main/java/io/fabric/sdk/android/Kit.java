package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric's kit base (see {@link Fabric}), which is not served. */
public abstract class Kit {

    protected abstract void onStart(Context context);
}
