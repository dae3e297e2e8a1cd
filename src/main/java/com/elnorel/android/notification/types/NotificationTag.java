/*
 * Formats a notification about a tag value, other users and an album, and opens either a gallery
 * item or the album. Three branches pick the resource: no tag value uses a title-only format, a
 * tag value with other users uses a three-argument one, and a tag value alone uses a two-argument
 * one. populate bolds the title, and getTicker strips the bold tags from both user lists.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.AnalyticsTracker;

public class NotificationTag extends NotificationItem {
    public int type;
    public String tagValue;

    public NotificationTag(int type) {
        super(type);
        this.type = type;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        // Codes 27 and 31 open the single item with false as the fourth argument. Any other code
        // opens the album with startedFrom as the analytics category.
        if (type == 27 || type == 31) {
            return createGalleryIntent(albumId, itemId, itemType, false, startedFrom);
        } else {
            AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel(startedFrom, null);
            return IntentGalleryFactory.createAlbumIntent(albumId, bundle);
        }
    }

    @Override
    public void addActions(Context context, int id) {
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }

    @Override
    public String getTicker(Context context) {
        if (tagValue == null) {
            return context.getString(2131821149,
                    albumTitle);
        } else {
            // otherUsers is checked only for null, so a non-null but empty value still takes the
            // three-argument format.
            if (otherUsers != null) {
                return context.getString(2131821148,
                        formatUsers(context, tagValue).replace("<b>", "").replace("</b>", ""),
                        formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                        albumTitle);
            }
            return context.getString(2131821146,
                    formatUsers(context, tagValue).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        }
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public String getTagValue() {
        return tagValue;
    }

    @Override
    public void populate(Context context) {
        if (tagValue == null) {
            message = context.getString(2131821149,
                    "<b>" + albumTitle + "</b>");
        } else {
            if (otherUsers != null) {
                message =  context.getString(2131821148,
                        formatUsers(context, tagValue),
                        formatUsers(context, otherUsers),
                        "<b>" + albumTitle + "</b>");
            } else {
                message = context.getString(2131821146,
                        formatUsers(context, tagValue),
                        "<b>" + albumTitle + "</b>");
            }

        }
    }
}
