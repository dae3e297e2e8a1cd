// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which is not served.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client: registering makes a registration id on this
 * machine (one per app process until unregistered), as the push service would hand one out; no
 * push service is reached, and messages arrive as the receiver's broadcasts.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
        if (registrationId == null) registrationId = "local-" + UUID.randomUUID();
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        // Only the local id is forgotten, whereas Google Cloud Messaging's unregister contacts its
        // servers.
        registrationId = null;
    }
}
