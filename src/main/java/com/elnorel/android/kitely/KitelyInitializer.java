/*
 * Turns gallery elements into a list of addresses for a print order and keeps that list as the
 * latest order.
 */
package com.elnorel.android.kitely;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;

import java.util.ArrayList;

/**
 * Starts a print order of album pictures. The print service is not had here, so the order (the full-size
 * picture addresses) is only kept as the last order and logged; nothing is sent.
 */
public class KitelyInitializer {

    /**
     * Static, and each call replaces it with a new list, so it holds only the latest order.
     */
    public static ArrayList<String> lastOrder;

    public static void launchPrintOrder(FragmentActivity activity, ArrayList<ElementGallery> pictures) {
        ArrayList<String> urls = new ArrayList<>();
        for (ElementGallery picture : pictures) {
            // Pictures use their full-size URL; any other element falls back to getUrl().
            urls.add(picture instanceof PictureGallery ? ((PictureGallery) picture).getFullImageUrl() : picture.getUrl());
        }
        lastOrder = urls;
        Log.i("KitelyInitializer", "print order of " + urls.size() + " pictures: " + urls);
    }
}
