/*
 * Builds an album notification whose tap and ask-for-pics action both open the album. The intent
 * carries a nested bundle holding the plain message and the thumbnail URL. addActions adds a
 * dismiss action first and then that action. populate bolds the album title in the message, and
 * getTicker gives the same text with the bold tags removed.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.AnalyticsTracker;

public class NotificationAskForPics extends NotificationItem {
    public NotificationAskForPics(int type) {
        super(type);
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel(startedFrom, null);
        Intent intent = IntentGalleryFactory.createAlbumIntent(albumId, bundle);
        Bundle extras = new Bundle();
        extras.putString("NOTIFMESSAGE", getPlainMessage(context, true));
        extras.putString("THUMBURL", getThumbUrl());
        intent.putExtra("OPEN_ASK_FOR_PICS", extras);
        return intent;
    }

    @Override
    public String getTicker(Context context) {
        return context.getString(2131821214, albumTitle, formatUsers(context, otherUsers).replace("<b>", "").replace("</b>", ""));
    }

    @Override
    public void addActions(Context context, int id) {
        addDismissAction(context, id);
        addAskForPicsAction(context, id);
    }

    /**
     * Reuses createIntent with a fixed push-notification origin and adds the notification id under
     * the cancel key. The intent is wrapped with a back stack before it becomes the action.
     */
    public final void addAskForPicsAction(Context context, int id) {
        Intent intent = createIntent(context, "push-notification");
        intent.putExtra("NOTIFICATION_ID_TO_CANCEL", id);
        actions.add(new Action(2131231084, context.getString(2131821218), wrapWithBackStack(context, intent, id)));
    }

    @Override
    public void populate(Context context) {
        message = context.getString(2131821214, "<b>" + this.albumTitle + "</b>", formatUsers(context, otherUsers));
    }
}
