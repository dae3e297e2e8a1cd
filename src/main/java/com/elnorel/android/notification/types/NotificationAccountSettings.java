/*
 * Opens the account settings screen when tapped. It adds no actions, populate builds no text, and
 * getTicker yields null, so the message comes only from setMessage.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;

import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.notification.NotificationItem;

public class NotificationAccountSettings extends NotificationItem {
    public NotificationAccountSettings(int type) {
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
        return new Intent(context, AccountSettingsActivity.class);
    }

    @Override
    public void populate(Context context) {

    }

    @Override
    public String getTicker(Context context) {
        return null;
    }

    /**
     * Stores the text directly as the message, because populate never overwrites it for this type.
     */
    public void setMessage(String str) {
        message = str;
    }

    public void setExtra(String str) {

    }

}
