/*
 * Opens its album when tapped, passing null instead of an analytics bundle to the album intent. It
 * adds no actions, builds no text and gives a null ticker, so the message comes only from
 * setMessage.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.NotificationItem;

public class NotificationOpenAlbum extends NotificationItem {
    public NotificationOpenAlbum(int type) {
        super(type);
    }

    @Override
    public void addActions(Context context, int id) {
    }

    @Override
    public int getLayoutStyle() {
        return 2;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        return IntentGalleryFactory.createAlbumIntent(albumId, null);
    }

    @Override
    public void populate(Context context) {
    }

    @Override
    public String getTicker(Context context) {
        return null;
    }

    public void setMessage(String str) {
        message = str;
    }

    public void setExtra(String str) {

    }

}
