/*
 * Opens the profile screen when tapped. It adds no actions, builds no text and returns a null
 * ticker, so its message is set only through setMessage.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.notification.NotificationItem;

public class NotificationGenericOpenProfile extends NotificationItem {
    public NotificationGenericOpenProfile(int type) {
        super(type);
    }

    @Override
    public void addActions(Context context, int id) {
    }

    @Override
    public int getLayoutStyle() {
        return 2;
    }

    /**
     * Hands the inherited createdTime value to ProfileActivity.createIntent; no other field is
     * used.
     */
    @Override
    public Intent createIntent(Context context, String startedFrom) {
        return ProfileActivity.createIntent(context, createdTime);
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
