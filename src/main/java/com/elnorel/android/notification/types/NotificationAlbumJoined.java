/*
 * Formats a notification naming other users and an album, with or without a count, and opens that
 * album when tapped. populate stores the message with the album title in bold. getTicker builds
 * the same resource text as plain text. Both pick the resource by whether count is zero.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.AnalyticsTracker;

public class NotificationAlbumJoined extends NotificationItem {
    public NotificationAlbumJoined(int type) {
        super(type);
    }

    @Override
    public void addActions(Context context, int id) {
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }

    /**
     * Wraps startedFrom as the analytics category, with a null label, and hands the bundle to the
     * album intent.
     */
    @Override
    public Intent createIntent(Context context, String startedFrom) {
        AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel(startedFrom, null);
        return IntentGalleryFactory.createAlbumIntent(albumId, bundle);
    }

    @Override
    public String getTicker(Context context) {
        // A count of 0 uses the two-argument format. Any other count, e.g. 3, adds "3" as the
        // middle argument.
        if (count == 0) {
            return context.getResources().getString(2131821229, formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""), albumTitle);
        } else {
            return context.getResources().getString(2131821230, formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""), String.valueOf(count), albumTitle);
        }
    }

    @Override
    public void populate(Context context) {
        if (count == 0) {
            message = context.getResources().getString(2131821229, formatUsers(context, otherUsers), "<b>" + albumTitle + "</b>");
        } else {
            message = context.getResources().getString(2131821230, formatUsers(context, otherUsers), String.valueOf(count), "<b>" + albumTitle + "</b>");
        }
    }
}
