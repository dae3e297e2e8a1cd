package com.pinterest.pinit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the Pinterest PinIt SDK's button, which is not served: a tap opens Pinterest's "create a
 * pin" page for the image, link and description set on the button, and tells the listener.
 */
public class PinItButton extends ImageView {

    /**
     * Nothing in this stub reads the partner id, which the PinIt SDK requires before it will pin.
     */
    private static String partnerId;
    private static boolean debugMode;

    private String imageUrl;
    private String url;
    private String description;
    private PinItListener listener;

    public PinItButton(Context context) {
        super(context);
        init();
    }

    public PinItButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public static void setPartnerId(String id) {
        partnerId = id;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setListener(PinItListener listener) {
        this.listener = listener;
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pin();
            }
        });
    }

    private void pin() {
        if (listener != null) listener.onStart();
        try {
            Uri uri = Uri.parse("https://www.pinterest.com/pin/create/button/").buildUpon()
                    .appendQueryParameter("url", url)
                    .appendQueryParameter("media", imageUrl)
                    .appendQueryParameter("description", description)
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(getContext() instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // Success is reported as soon as the page is opened, not once a pin is actually made.
            if (listener != null) listener.onComplete(true);
        } catch (Exception e) {
            if (debugMode) e.printStackTrace();
            if (listener != null) listener.onException(e);
        }
    }
}
