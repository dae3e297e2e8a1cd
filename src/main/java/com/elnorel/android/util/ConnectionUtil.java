package com.elnorel.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class ConnectionUtil {

    public static String NETWORK_WIFI = "WIFI";
    public static String NETWORK_MOBILE = "mobile";
    public static String TAG = ConnectionUtil.class.getSimpleName();

    /**
     *
     * @param manager the connectivity manager, given as parameter
     * @return true if it is connected, false otherwise
     */
    public static boolean isConnected(ConnectivityManager manager)
    {
        // Network Check
        final NetworkInfo info = manager.getActiveNetworkInfo();

        // The manager must be non-null. With no active network the result is false.
        return info != null && info.isConnected();
    }

    /**
     * 
     * @param context used to get the wifi service
     * @param network {@link #NETWORK_MOBILE} turns wifi off, any other value turns it on and tries to reconnect
     *
     */
    public static void fixWifi(Context context, String network)
    {
        WifiManager wifi = (WifiManager) context.getSystemService(context.WIFI_SERVICE); //we get the wifi manager
        // network must be non-null. Any value other than NETWORK_MOBILE enables wifi.
        if(!network.equals(ConnectionUtil.NETWORK_MOBILE))
        { // turn wifi on
            wifi.setWifiEnabled(true);
            // Up to 3 reconnect attempts, back to back, stopping at the first that reports
            // success.
            Boolean reconnectworked = false;
            int i = 0;
            while (i < 3 && !reconnectworked) {
                reconnectworked = wifi.reconnect();
                i++;
            }
        }

        else {// turn wifi off
            wifi.setWifiEnabled(false);
        }
    }

    /**
     * Checks if the network is available AND connected
     * @param context required to get the systemservice {@link Context#getSystemService(String)}
     * @return true if the network is connected, false otherwise. The network might or might not be accessible
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager manager = getConnectivityManager(context);
        // A null context yields a null manager, which is reported as not available.
        if(manager==null) return false;

        // info of the active network
        final NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Using the given ConnectivityManager, gets the active network and returns its name
     * @param manager ConnectivityManager which will be used to get active network from
     * @return the name of the network, {@link NetworkInfo#getTypeName()}, or an empty string when there is none
     */
    public static String getNetworkTypeName(ConnectivityManager manager)
    {
        // Unlike isNetworkAvailable, this requires a non-null manager. It returns "" when there is
        // no active network, so comparisons against type names are false.
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info==null? "" : info.getTypeName();
    }

    public static ConnectivityManager getConnectivityManager(Context context)
    {
        // Returns null instead of throwing for a null context.
        if(context==null) return null;
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
