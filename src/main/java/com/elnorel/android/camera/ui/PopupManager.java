/*
 * Keeps one manager per Context and, through it, the one popup view currently shown. getInstance
 * creates or returns the manager for a Context. Each notifyShowPopup call sets the previously
 * shown popup GONE before remembering the new one.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Keeps at most one popup of a screen open: showing one hides the one shown before, and null hides it.
 */
public class PopupManager {

    /**
     * Keys are held weakly, so a manager goes away with its Context.
     */
    private static final WeakHashMap<Context, PopupManager> instances = new WeakHashMap<>();

    private WeakReference<View> shownPopupRef;

    private PopupManager() {
    }

    public static synchronized PopupManager getInstance(Context context) {
        PopupManager instance = instances.get(context);
        if (instance == null) {
            instance = new PopupManager();
            instances.put(context, instance);
        }
        return instance;
    }

    /**
     * @param popup The popup being shown, or null to hide the one shown
     */
    public void notifyShowPopup(View popup) {
        View shown = shownPopupRef != null ? shownPopupRef.get() : null;
        // Showing the same popup again leaves it visible; only a different view is hidden.
        if (shown != null && shown != popup) {
            shown.setVisibility(View.GONE);
        }
        shownPopupRef = popup != null ? new WeakReference<>(popup) : null;
    }
}
