/*
 * Tracks network connectivity and tells registered listeners when it changes, with all receivers
 * sharing the state held by the static instance. The system delivers connectivity broadcasts to
 * onReceive, which starts a forced sync when the device is connected and the user is logged in,
 * and otherwise stops the sync service. It then refreshes the connected flag and calls onConnected
 * or onDisconnected on each listener. addListener reports the current state at once, so a new
 * listener does not wait for the next broadcast.
 */
package com.elnorel.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;

import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.ConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {

    // every receiver works on the state of the first one created
    public static NetworkReceiver instance;

    public interface NetworkReceiverListener {
        public void onConnected();

        public void onDisconnected();
    }

    public Boolean connected;
    public List<NetworkReceiverListener> listeners;
    public ConnectivityManager connectivityManager;

    /**
     * The first receiver built with a context becomes the shared instance. A later one does not
     * replace it: it clears the shared listener list, so every listener registered before is
     * dropped, and it refreshes the manager and flag on the instance.
     */
    public NetworkReceiver(final Context context) {
        if (instance == null) {
            initialize(context);
        } else {
            instance.listeners.clear();
            instance.connectivityManager = ConnectionUtil.getConnectivityManager(context);
            instance.connected = isConnected();
        }

    }

    /**
     * instance must be assigned before isConnected runs, since isConnected reads the manager
     * through instance and would otherwise dereference null.
     */
    public final void initialize(Context context) {
        instance = this;
        instance.listeners = new ArrayList<>();
        instance.connectivityManager = ConnectionUtil.getConnectivityManager(context);
        instance.connected = isConnected();
    }

    /**
     * Re-reads connectivity once and then reports that same value to every listener, so all of
     * them see the same state.
     */
    public final void notifyListeners() {
        instance.connected = isConnected();

        for (final NetworkReceiverListener listener : instance.listeners) {
            notifyListener(listener);
        }
    }

    /**
     * A no-argument constructor lets the system create the receiver from the manifest; onReceive
     * then sets up the shared instance if none exists yet.
     */
    public NetworkReceiver() {
    }

    public synchronized void removeListener(final NetworkReceiverListener listener) {
        instance.listeners.remove(listener);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (instance == null) {
            initialize(context);
        }

        // Both conditions are required. A connected device with no logged-in user goes to the else
        // branch and stops the sync service rather than starting it.
        if (ConnectionUtil.isConnected(instance.connectivityManager) && ApplicationUtil.isLoggedIn(context)) {
            ContextCompat.startForegroundService(context, SyncIntent.buildForceRefreshIntent(false, null, context));
        } else {
            context.stopService(SyncIntent.buildDefaultSyncIntent(context));
        }

        notifyListeners();
    }

    public final boolean isConnected() {
        return ConnectionUtil.isConnected(instance.connectivityManager);
    }

    /**
     * Reads the cached flag rather than querying the manager, so callers refresh connected first,
     * as notifyListeners and addListener do.
     */
    public final void notifyListener(final NetworkReceiverListener listener) {
        if (instance.connected) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }

    /**
     * Removing the listener before adding it keeps a listener from being registered twice and
     * moves it to the end of the list. It is then told the current state right away.
     */
    public synchronized void addListener(final NetworkReceiverListener listener) {
        instance.listeners.remove(listener);
        instance.listeners.add(listener);
        instance.connected = isConnected();
        notifyListener(listener);
    }
}
