/*
 * Opens album creation through CreateAlbumActivity's import intent when tapped, passing the album
 * title and the albumIds array. It adds no actions and builds no text, so its message is set only
 * through setMessage.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.activity.CreateAlbumActivity;
import com.elnorel.android.notification.NotificationItem;

public class NotificationGenericCreateAlbum extends NotificationItem {
    /**
     * Nothing in this class assigns this array; only createIntent reads it.
     */
    public long albumIds[];

    public NotificationGenericCreateAlbum(int type) {
        super(type);
    }

    @Override
    public void addActions(Context context, int id) {
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        return CreateAlbumActivity.createImportIntent(context, albumTitle, albumIds, startedFrom);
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
