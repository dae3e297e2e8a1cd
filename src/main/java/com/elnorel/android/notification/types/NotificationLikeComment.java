/*
 * Formats a notification naming other users and an album and opens the gallery item through
 * createGalleryIntent with true as the fourth argument. Its type field holds the constructor's
 * code. In both populate and getTicker, code 22 selects one string resource and any other code
 * selects another.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.notification.NotificationItem;

public class NotificationLikeComment extends NotificationItem {
    public int type;

    public NotificationLikeComment(int type) {
        super(type);
        this.type = type;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        return createGalleryIntent(albumId, itemId, itemType, true, startedFrom);
    }

    /**
     * Uses the same resources as populate, but removes <b> and </b> from the user list and passes
     * the album title without markup.
     */
    @Override
    public String getTicker(Context context) {
        if (type == 22) {
            return context.getString(2131821133,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        } else {
            return context.getString(2131821132,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        }
    }

    @Override
    public void addActions(Context context, int id) {
        setCancelId(id);
    }

    @Override
    public void populate(Context context) {
        if (type == 22) {
            message = context.getString(2131821133,
                    formatUsers(context, otherUsers), "<b>" + albumTitle + "</b>");
        } else {
            message = context.getString(2131821132,
                    formatUsers(context, otherUsers), "<b>" + albumTitle + "</b>");
        }
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }
}
