/*
 * Drives the signed-in main screen through a lost and a regained connection under Robolectric and
 * checks the offline banner and the sync service the reconnect starts. The network helper swaps
 * the shadow ConnectivityManager's active network, broadcasts CONNECTIVITY_ACTION and idles the
 * main looper so receivers have run before any assert. The test drains the started-service queue
 * while offline, so the first service seen after reconnecting is the one the reconnect caused.
 */
package com.elnorel.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.TestServer;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The offline banner follows the connection, and the sync starts again when the network is back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineBannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; the connected case builds a Wi-Fi NetworkInfo in
        // the CONNECTED state.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so without idling the banner would still
        // show its old visibility.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBannerShowsWhileOfflineAndTheSyncStartsWhenTheNetworkIsBack() {
        TestServer.signIn(app, "offline@example.com", "Ann");
        EversnapDrawerActivity activity = MainScreenTest.start(app);
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        network(false);
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        // Each call removes the intent it returns, so this empties the queue; otherwise the check
        // below would pick up a service queued at launch.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the screen started itself
        }
        network(true);
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // The default of true makes this fail when the extra is missing, so the extra must be
        // present and false.
        assertFalse(sync.getBooleanExtra(SyncIntent.FORCE_REFRESH_PARAM, true));
    }
}
