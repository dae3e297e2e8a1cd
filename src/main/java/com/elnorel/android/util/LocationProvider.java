package com.elnorel.android.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Provider for Location services 
 * NOTE: Requires Play Services library (Google Play Services package)
 */
public class LocationProvider implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /** Whether Play services are available */
    public static boolean playServicesAvailable = false;

    /** Instance of manager */
    public static LocationProvider instance = null;

    /**
     * Get the shared instance, creating it if needed
     *
     * @param context Context
     * @return Instance of provider
     */
    public static LocationProvider getInstance(Context context) {
        // Lazily created. The same object is returned until release() clears the static field.
        if (instance == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    /** Instance of api client */
    public GoogleApiClient apiClient;

    /** Application context */
    public final Context appContext;

    /** References to connection listeners */
    public HashMap<String, Listener> listeners;

    /**
     * Creates the api client and starts connecting if Play services are available
     *
     * @param context Context
     */
    public LocationProvider(Context context) {
        // The shared instance keeps this context for as long as it lives, so an application
        // context avoids holding on to an activity.
        appContext = context;

        playServicesAvailable = isPlayServicesAvailable();

        // Without Play services, the client and the listener map stay null. The other methods
        // check for null before using them.
        if (!playServicesAvailable) {
            return;
        }

        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
        }

        apiClient.connect();
        // Created only after the client is built, so listeners exists only when Play services are
        // available.
        listeners = new HashMap<>();
    }

    /**
     * Manually release all internal service and clear all associations
     * For next use, be sure to call {@link #getInstance(Context)} again
     */
    public void release() {

        if (apiClient != null) {
            // Disconnect before dropping the reference, because once the field is null the client
            // can no longer be reached.
            disconnect();
            apiClient = null;
        }

        if (instance != null) {
            // Clears the shared instance, so the next getInstance() builds a fresh provider and
            // client.
            instance.listeners = null;
            instance = null;
        }
    }

    /**
     * Manually disconnect all services for location provider
     */
    public void disconnect() {
        if (isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Try to get last location
     *
     * @return Location or null if not available
     */
    public Location getLastLocation() {
        Location loc = null;

        // Same test as isConnected(). Otherwise the result is null.
        if (apiClient != null && apiClient.isConnected()) {
            loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }

        return loc;
    }

    /**
     * Verify that apiClient exists and is connected
     * @return True if can use apiClient
     */
    public final boolean isConnected() {
        return (apiClient != null && apiClient.isConnected());
    }

    /**
     * Check for Play services (GooglePlayServicesLib)
     *
     * @return True if available
     */
    public final boolean isPlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        return api.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
    }

    /**
     * Notify all listeners about that smth changed
     */
    public final void notifyListeners() {
        if (listeners == null) {
            return;
        }

        Set<String> keys = listeners.keySet();
        Iterator<String> it = keys.iterator();

        // onUpdate() must not add or remove listeners, since changing the map during this loop
        // throws ConcurrentModificationException.
        while (it.hasNext()) {
            listeners.get(it.next()).onUpdate();
        }
    }

    /**
     * Connect again if the client is not connected
     */
    public final void reconnect() {
        if (apiClient == null || !apiClient.isConnected()) {

            if (apiClient != null) {
                apiClient.connect();
            }

        }
    }

    @Override
    public void onConnected(Bundle arg0) {

        // Runs reconnect() first, then notifies every listener.
        reconnect();

        notifyListeners();
    }

    /**
     * Connect to location providers
     */
    public void connect() {
        if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    /**
     * No action, and listeners are not notified.
     */
    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Use this interface for receive connection status
     */
    public interface Listener {
        void onUpdate();
    }
}
