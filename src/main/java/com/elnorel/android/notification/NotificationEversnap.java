/*
 * Final step of the notification pipeline and holder of two process-wide counters.
 * showNotification asks the NotificationItem for its own launch Intent, tags it with the item's
 * type, adds a root Intent for EversnapDrawerActivity, and hands everything to StatusbarNotifier.
 * sendNotificationReceivedBroadcast announces a received notification to any registered receiver.
 */
package com.elnorel.android.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elnorel.android.R;
import com.elnorel.android.activity.EversnapDrawerActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationEversnap {

    /**
     * Static AtomicIntegers shared by every caller in the process, so updates from background
     * tasks and the UI thread do not race.
     */
    public static AtomicInteger pendingCount = new AtomicInteger(0);
    public static AtomicInteger badgeCount = new AtomicInteger(0);

    public static void setBadgeCount(int badgeCount) {
        NotificationEversnap.badgeCount.set(badgeCount);
    }

    public static void resetPendingCount() {
        pendingCount.set(0);
    }

    public static int getBadgeCount() {
        return badgeCount.get();
    }

    /**
     * Creates a notification bar alert for this notification.
     *
     * @param context          context to be used
     * @param notificationItem notification to be shown
     */
    public static void showNotification(Context context, NotificationItem notificationItem, GCMHelper.OnNotificationLoaded callBackWhenCompleted) {
        // Every item gets the same "push-notification" message type for createIntent. The extra
        // carries getType() so the opened screen can tell which notification launched it.
        String messageType = "push-notification";
        Intent intent = notificationItem.createIntent(context, messageType);
        intent.putExtra("OPEN_SCREEN_FROM_NOTIICATION_TYPE", notificationItem.getType());
        Intent rootIntent = new Intent(context, EversnapDrawerActivity.class);

        // On API 16 and later the whole item goes to StatusbarNotifier. Older releases instead
        // receive the thumbnail, title, plain message and ticker already computed by the item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            StatusbarNotifier.loadAndShowNotification(
                    context
                    , -1
                    , R.drawable.notification_icon
                    , notificationItem
                    , intent
                    , callBackWhenCompleted
                    , rootIntent
            );
        } else {
            StatusbarNotifier.showImageNotification(
                    context
                    , -1
                    , R.drawable.notification_icon
                    , notificationItem.getThumbUrl()
                    , notificationItem.getDefaultTitle(context)
                    , notificationItem.getPlainMessage(context, false)
                    , notificationItem.getTicker(context)
                    , intent
                    , callBackWhenCompleted
                    , rootIntent
            );
        }
    }

    /**
     * Sends NOTIFICATION_RECEIVED intent to broadcaster
     */
    public static void sendNotificationReceivedBroadcast(Context context) {
        // Sends an implicit broadcast with action "NOTIFICATION_RECEIVED" and the boolean extra
        // NOTIFICATION_DONE=true; only receivers registered for that action get it.
        Intent intent = new Intent();
        intent.setAction("NOTIFICATION_RECEIVED");
        intent.putExtra("NOTIFICATION_DONE", true);
        context.sendBroadcast(intent);
    }
}
