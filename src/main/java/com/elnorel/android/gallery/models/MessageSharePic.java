/*
 * Holds the parts of a picture-share message and, on construction, builds the share link from the
 * base URL and share path in the API settings, followed by the given suffix.
 */
package com.elnorel.android.gallery.models;

import android.content.Context;

import com.elnorel.android.R;
import com.elnorel.android.util.ElnorelAPI;

public class MessageSharePic {
    public String suffix;
    public Context context;
    public String link;
    public String sender;
    public String recipient;

    public MessageSharePic(Context context, String recipient, String sender, String suffix) {
        this.context = context;
        this.suffix = suffix;
        this.sender = sender;
        this.recipient = recipient;

        // buildLink reads context and suffix, so both are assigned before this call.
        link = buildLink();

        context.getString(R.string.share_pic_msg, MessageSharePic.this.sender, link, MessageSharePic.this.recipient);
        context.getString(R.string.share_pic_msg, MessageSharePic.this.sender, link, "");
    }

    public final String buildLink() {
        ElnorelAPI.Settings prefs = new ElnorelAPI.Settings(context);

        return prefs.getBaseUrl() + prefs.getSharePath() + suffix;
    }
}
