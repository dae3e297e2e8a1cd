/*
 * Works out the device UUID once, in the constructor: it reuses the stored string if there is one,
 * otherwise derives a new one and stores it, then parses the result.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The id of this device that the server keeps with its push registration: made once from the
 * device's ANDROID_ID (a random one where that is missing) and kept in its own preferences file, so
 * that logging out does not change it.
 */
public class DeviceUuidFactory {

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes gives an MD5-based UUID, so the same ANDROID_ID always produces
            // the same id even if the stored copy is lost. A random UUID stays stable only through
            // its stored copy.
            id = (androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8"))) : UUID.randomUUID()).toString();
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so a factory created right after this reads the same id.
            prefs.edit().putString("device_id", id).apply();
        }
        // fromString throws IllegalArgumentException if the stored string is not a UUID.
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
