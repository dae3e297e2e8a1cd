/*
 * Formats a notification naming other users and an album and opens either a gallery item or the
 * album. The constructor's type code, kept in the type field, selects both the intent and one of
 * four string resources; for code 1 the item type also matters. It adds two actions: a service
 * action followed by a cancel action.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.AnalyticsTracker;

public class NotificationPhoto extends NotificationItem {
    public int type;

    public NotificationPhoto(int type) {
        super(type);
        this.type = type;
    }

    /**
     * The service action is added before the cancel action, so it comes first in the actions list.
     */
    @Override
    public void addActions(Context context, int id) {
        addServiceAction(context, id);
        addCancelAction(context, id);
    }

    @Override
    public int getLayoutStyle() {
        return 2;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        // Codes 1 and 4 open the single item with false as the fourth argument. Any other code,
        // e.g. 11, falls through to the album intent with an analytics bundle built from
        // startedFrom.
        if (type == 1 || type == 4) {
            return createGalleryIntent(albumId, itemId, itemType, false, startedFrom);
        }
        AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel(startedFrom, null);
        return IntentGalleryFactory.createAlbumIntent(albumId, bundle);
    }

    @Override
    public void populate(Context context) {
        // For code 1, a video item, matched against the gallery's VIDEO element code, uses the
        // same resource as code 4. Every other item type uses the other resource.
        if (type == 1) {
            if (itemType == ElementGallery.TypeElementGallery.VIDEO.getCode()) {
                message = context.getString(2131821145,
                        formatUsers(context, otherUsers),
                        "<b>" + albumTitle + "</b>");
            } else {
                if (itemType == ElementGallery.TypeElementGallery.VIDEO.getCode()) {
                    message = context.getString(2131821140,
                            formatUsers(context, otherUsers),
                            "<b>" + albumTitle + "</b>");
                } else {
                    message = context.getString(2131821140,
                            formatUsers(context, otherUsers),
                            "<b>" + albumTitle + "</b>");
                }
            }
        } else if (type == 4) {
            message = context.getString(2131821145,
                    formatUsers(context, otherUsers),
                    "<b>" + albumTitle + "</b>");
        } else if (type == 11) {
            message = context.getString(2131821142,
                    formatUsers(context, otherUsers),
                    "<b>" + albumTitle + "</b>");
        } else {
            // Any code other than 1, 4 or 11 lands here, so an unlisted code still gets a message
            // instead of leaving it unset.
            message =
                    context.getString(2131821141,
                            formatUsers(context, otherUsers),
                            "<b>" + albumTitle + "</b>");
        }
    }

    /**
     * Picks the resource exactly as populate does, but strips <b> and </b> from the user list and
     * passes the album title plain, giving text without bold tags.
     */
    @Override
    public String getTicker(Context context) {
        if (type == 1) {
            if (itemType == ElementGallery.TypeElementGallery.VIDEO.getCode()) {
                return context.getString(2131821145,
                        formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                        albumTitle);
            } else {
                if (itemType == ElementGallery.TypeElementGallery.VIDEO.getCode()) {
                    return context.getString(2131821140,
                            formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                            albumTitle);
                } else {
                    return context.getString(2131821140,
                            formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                            albumTitle);
                }
            }
        } else if (type == 4) {
            return context.getString(2131821145,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        } else if (type == 11) {
            return context.getString(2131821142,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        } else {
            return context.getString(2131821141,
                    formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""),
                    albumTitle);
        }
    }
}
