/*
 * Formats a notification naming other users, the item's type title and an album, and opens either
 * a single gallery item or the whole album. The constructor's type code is kept in its own field
 * and drives two independent choices. Code 19 picks the gallery-item intent, and code 22 picks the
 * alternate string resource.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.AnalyticsTracker;

public class NotificationLike extends NotificationItem {
    public int type;

    public NotificationLike(int type) {
        super(type);
        this.type = type;
    }

    /**
     * Only registers the notification id through setCancelId; no buttons are added.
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
        // Only code 19 opens the item, with false as the fourth argument. Every other code,
        // including 22, opens the album with an analytics bundle built from startedFrom.
        if (type == 19) {
            return createGalleryIntent(albumId, itemId, itemType, false, startedFrom);
        } else {
            AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel(startedFrom, null);
            return IntentGalleryFactory.createAlbumIntent(albumId, bundle);
        }
    }

    @Override
    public void populate(Context context) {
        if (type == 22) {
            message = context.getString(2131821139,
                    formatUsers(context, otherUsers),
                    NotificationItem.getTypeTitle(itemType, context),
                    "<b>" + albumTitle + "</b>");
        } else {
            message = context.getString(2131821138,
                    formatUsers(context, otherUsers),
                    NotificationItem.getTypeTitle(itemType, context),
                    "<b>" + albumTitle + "</b>");
        }
    }

    @Override
    public String getTicker(Context context) {
        if (type == 22) {
            return context.getString(2131821139,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    NotificationItem.getTypeTitle(itemType, context),
                    albumTitle);
        } else {
            return context.getString(2131821138,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    NotificationItem.getTypeTitle(itemType, context),
                    albumTitle);
        }
    }
}
