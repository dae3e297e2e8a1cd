/*
 * Formats a notification naming other users and an album from a single string resource and opens
 * that album when tapped, with startedFrom as the analytics category. populate stores the message
 * with the album title in bold. getTicker builds the same text with the bold tags removed from the
 * user list and the title left plain. No actions are added.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.AnalyticsTracker;

public class NotificationInvitationAlbum extends NotificationItem {
    public NotificationInvitationAlbum(int type) {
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
        AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel(startedFrom, null);
        return IntentGalleryFactory.createAlbumIntent(albumId, bundle);
    }

    @Override
    public void populate(Context context) {
        message = context.getString(2131821227,
                formatUsers(context, otherUsers), "<b>" + albumTitle + "</b>");
    }

    @Override
    public String getTicker(Context context) {
        return context.getString(2131821227, formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""), albumTitle);
    }
}
