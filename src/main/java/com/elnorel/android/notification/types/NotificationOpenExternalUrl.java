/*
 * Opens the url field, when tapped, in whichever app handles a VIEW intent for it. It adds no
 * actions or text; the message and url come only through their setters.
 */
package com.elnorel.android.notification.types;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnorel.android.notification.NotificationItem;

public class NotificationOpenExternalUrl extends NotificationItem {
    public String url;

    public NotificationOpenExternalUrl(int type) {
        super(type);
    }

    @Override
    public Intent createIntent(Context context, String startedFrom) {
        // No component is set, so the system resolves the handler from the parsed URI, for example
        // a browser for an http address.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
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
    }

    @Override
    public String getTicker(Context context) {
        return null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMessage(String str) {
        message = str;
    }

    public void setExtra(String str) {

    }

}
