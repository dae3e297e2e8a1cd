package com.elnorel.android.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.util.DeviceUuidFactory;
import com.elnorel.android.util.ElnorelAPI;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used for GCM registration with the server.
 */
public final class GCMUtilities {

    public static final Random random = new Random();

    public static final String TAG = GCMUtilities.class.getSimpleName();

    /**
     * Stores the registration ID in the application's {@code SharedPreferences}.
     */
    public static void storeRegistration(Context context, String regId) {
        writeRegistrationPrefs(context, regId);
    }

    public static void registerDevice(final Context context, String regId) {
        sendRegistrationToServer(context, regId);
    }

    /**
     * Register this account/device pair within the server.
     */
    public static void sendRegistrationToServer(final Context context, String regId) {
        // This call blocks, with network requests and Thread.sleep, so it must run off the main
        // thread.
        String serverUrl = ElnorelAPI.REGISTER_DEVICE_URL;
        String deviceId = new DeviceUuidFactory(context).getDeviceUuid().toString();

        JSONObject registrationParams = new JSONObject();
        try {
            registrationParams.put("registration_id", regId);
            registrationParams.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first delay is random, between 2000 and 2999 ms, and doubles after each failure. For
        // example, 2500 gives 2500, 5000, 10000 and 20000 ms of sleep, about 37.5 s before the
        // fifth and last try.
        long backoff = random.nextInt(1000) + 2000;
        for (int i = 1; i <= 5; i++) {
            try {
                RestRequest request = new RestRequest(context);
                // Only HTTP 201 counts as success. Any other status is expected to surface as
                // RestRequestException and trigger a retry.
                request.post(serverUrl, registrationParams, new int[]{201});
                return;  // server created a new device. done
            } catch (RestRequestException e) {
                // last attempt, no need to retry
                if (i == 5) {
                    return;
                }

                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // The interrupt flag is restored so the caller can see it, then registration
                    // is abandoned.
                    Thread.currentThread().interrupt();
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            }catch (Exception e){
                // Exceptions other than RestRequestException skip the sleep and the backoff
                // doubling and go straight to the next attempt.
                e.printStackTrace();
            }
        }
    }

    /**
     * Register in background
     */
    public static void registerInBackground(final Context context, final String regId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                String tempRegId;
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                // unregister runs first, which clears stored prefs only if a live registration
                // exists. The new token is then stored before the server call, so it stays saved
                // even if server registration fails. An IOException from register leaves the prefs
                // cleared.
                unregister(context);
                try {
                    tempRegId = gcm.register(new String[]{regId});
                    // Store the registration ID in the application's shared preferences.
                    storeRegistration(context, tempRegId);
                    registerDevice(context, tempRegId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public static void writeRegistrationPrefs(Context context, String regId) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("gcm_regid", regId);
        // 604800000 ms is 7 days. After that, getRegistrationId returns "".
        editor.putLong("gcm_expir_date", System.currentTimeMillis() + 604800000L);
        editor.apply();
    }

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not complete.
     */
    public static String getRegistrationId(final SharedPreferences prefs) {
        String registrationId = prefs.getString("gcm_regid", "");
        if (registrationId.length() == 0) {
            return "";
        }

        if (isRegistrationExpired(prefs)) {
            return "";
        }
        return registrationId;
    }

    /**
     * Checks if the registration has expired.
     */
    public static boolean isRegistrationExpired(SharedPreferences preferences) {
        // checks if the information is not stale
        long expirationTime = preferences.getLong("gcm_expir_date", -1L);
        // A missing expiry key reads as -1, so a regid without a date always counts as expired.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Check if the Google Services Framework is installed on the device.
     *
     * @return true if the Google Services Framework is installed on the device
     */
    public static boolean isGsfInstalled(final Context context) {
        // Always false below API 8 (FROYO).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return false;
        }

        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.gsf", 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void unregister(final Context context) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        String registrationId = prefs.getString("gcm_regid", "");

        // Nothing is unregistered unless a non-empty, unexpired regid is stored.
        if (registrationId.length() == 0) return;
        if (isRegistrationExpired(prefs)) return;

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        try {
            gcm.unregister();
            final SharedPreferences.Editor editor = ElnorelPref.getPreferences(context).edit();
            editor.putString("gcm_regid", "");
            // Setting the expiry to 0 makes isRegistrationExpired true, even if the regid were
            // rewritten without a date.
            editor.putLong("gcm_expir_date", 0L);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
