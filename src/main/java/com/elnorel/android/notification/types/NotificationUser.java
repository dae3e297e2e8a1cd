/*
 * Formats a notification naming other users and an album and always opens that album, passing
 * startedFrom as the analytics category of the bundle. The constructor's type code, kept in the
 * type field, only chooses the string resource. In both populate and getTicker, code 18 takes one
 * resource and any other code takes the other. No actions are added.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.AnalyticsTracker;

public class NotificationUser extends NotificationItem {
    public int type;

    public NotificationUser(int type) {
        super(type);
        this.type = type;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
         AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel(startedFrom, null);
            return IntentGalleryFactory.createAlbumIntent(albumId, bundle);
    }

    @Override
    public void addActions(Context context, int id) {
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }


    @Override
    public void populate(Context context) {
        if (type == 18) {
            message = context.getString(2131821144,
                    formatUsers(context, otherUsers),
                    "<b>" + albumTitle + "</b>");
        } else {
            message =
                    context.getString(2131821143,
                            formatUsers(context, otherUsers),
                            "<b>" + albumTitle + "</b>");
        }
    }

    /**
     * Makes the same resource choice as populate, but strips the bold tags from the formatted user
     * list and passes the album title plain, so the text has no markup.
     */
    @Override
    public String getTicker(Context context) {
        if (type == 18) {
            return context.getString(2131821144,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        } else {
            return context.getString(2131821143,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        }
    }
}
