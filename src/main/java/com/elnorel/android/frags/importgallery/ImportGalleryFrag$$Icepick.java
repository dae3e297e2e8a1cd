/*
 * Saves and restores the fragment's position field in a Bundle through the Icepick helper, under a
 * key prefixed with this class name. restore returns early on a null Bundle, which leaves position
 * unchanged and skips the superclass restore. save writes after the superclass, so both sets of
 * keys share one Bundle.
 */
package com.elnorel.android.frags.importgallery;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

/**
 * @Class purpose: ImportGalleryFrag Icepick for state to activity lifecycle
 */
public class ImportGalleryFrag$$Icepick<T extends ImportGalleryFrag> extends Injector.Object<T> {
    public static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
    public static final Injector.Helper H = new Injector.Helper("com.elnorel.android.frags.importgallery.ImportGalleryFrag$$Icepick.", BUNDLERS);

    @Override public void restore(T target, Bundle data) {
        if (data == null) {
            return;
        }
        target.position = H.getInt(data, "position");
        super.restore(target, data);
    }

    @Override public void save(T target, Bundle data) {
        super.save(target, data);
        H.putInt(data, "position", target.position);
    }
}
