/*
 * Processes push messages handed over by GCMBroadcastReceiver, counting messages in progress so
 * the service stops only when none remain. Each intent with extras increments pendingCount, and
 * each finishIntent call releases that intent's wake lock and decrements the count. Messages
 * carrying "content" go to GCMHelper, whose callback finishes the intent and broadcasts that a
 * notification arrived. Messages without it are finished at once.
 */
package com.elnorel.android.receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elnorel.android.notification.GCMHelper;
import com.elnorel.android.notification.NotificationEversnap;

import java.util.concurrent.atomic.AtomicInteger;

public class ServiceReceiverGCM extends Service {

    public Intent currentIntent;

    /**
     * Finishes whatever intent was stored last in currentIntent, which each new message
     * overwrites. handleIntent passes its own callback that keeps the intent it was given.
     */
    public final GCMHelper.OnNotificationLoaded notificationLoadedListener = new GCMHelper.OnNotificationLoaded() {

        @Override
        public void onLoaded() {
            ServiceReceiverGCM.this.finishIntent(currentIntent);
            NotificationEversnap.sendNotificationReceivedBroadcast(ServiceReceiverGCM.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the default Service start mode, which is sticky. The system may then restart the
     * service with a null intent, and handleIntent handles that case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    // messages still being handled; the service stops when it drops to zero
    public final AtomicInteger pendingCount = new AtomicInteger(0);

    public void handleIntent(final Context context, final Intent intent) {
        if (intent == null) {
            // A null intent is finished without a matching acquireWork, so the count drops to zero
            // or below and the service stops.
            finishIntent(null);
            return;
        }

        currentIntent = intent;

        final Bundle extras;

        if (intent.getExtras() != null) {
            extras = intent.getExtras();
        } else {
            extras = null;
        }

        if (extras != null) {

            if (!extras.containsKey("content")) {
                // The count is raised before finishing so the decrement in finishIntent balances
                // it; for example, 0 goes to 1 and back to 0, and the service stops.
                acquireWork();
                finishIntent(intent);
                return;
            }

            acquireWork();

            try {
                GCMHelper.handleGcmMessage(extras, context, new GCMHelper.OnNotificationLoaded() {

                    @Override
                    public void onLoaded() {
                        ServiceReceiverGCM.this.finishIntent(intent);
                        NotificationEversnap.sendNotificationReceivedBroadcast(ServiceReceiverGCM.this);
                    }
                });
            } catch (Exception e) {
                // If the helper throws, the intent is finished here so its count and wake lock are
                // not held forever.
                e.printStackTrace();
                finishIntent(intent);
            }
        }
    }

    public int acquireWork() {
        return pendingCount.incrementAndGet();
    }

    /**
     * Each call releases the wake lock of its own intent. Only the call that brings the count to
     * zero or below stops the service. Earlier calls just decrement.
     */
    public void finishIntent(final Intent intent) {
        try {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pendingCount.decrementAndGet() <= 0) {
            stopSelf();
        }
    }
}
