/*
 * Formats a notification naming other users and an album and, when tapped, opens a gallery item
 * through createGalleryIntent with true as the fourth argument. The constructor's type code is
 * also kept in its own field and chooses between two string resources: code 15 takes one and any
 * other code takes the other.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.notification.NotificationItem;

public class NotificationComment extends NotificationItem {
    public int type;

    public NotificationComment(int type) {
        super(type);
        this.type = type;
    }

    /**
     * Only records the notification id through setCancelId; no buttons are added.
     */
    @Override
    public void addActions(Context context, int id) {
        setCancelId(id);
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        return createGalleryIntent(albumId, itemId, itemType, true, startedFrom);
    }

    @Override
    public void populate(Context context) {
        if (type == 15) {
            message = context.getString(2131821137,
                    formatUsers(context, otherUsers), "<b>" + albumTitle + "</b>");
        } else {
            message = context.getString(2131821136,
                    formatUsers(context, otherUsers), "<b>" + albumTitle + "</b>");
        }
    }

    /**
     * Makes the same resource choice as populate, but strips <b> and </b> from the user list and
     * leaves the album title unbolded.
     */
    @Override
    public String getTicker(Context context) {
        if (type == 15) {
            return context.getString(2131821137,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        } else {
            return context.getString(2131821136,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        }
    }
}
