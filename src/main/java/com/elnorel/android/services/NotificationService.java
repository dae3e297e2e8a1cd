/*
 * Handles intents from notification actions on a worker thread. It can dismiss a notification by
 * id and toggle a like on an item, then reports the like outcome to analytics. Both steps are
 * driven only by extras, and either can happen without the other.
 */
package com.elnorel.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elnorel.android.task.ModifyLike;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;

public class NotificationService extends IntentService {

    public NotificationService() {
        super(NotificationService.class.getName());
    }


    @Override
    public void onHandleIntent(Intent intent) {

        // An intent without extras does nothing.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("NOTIFICATION_ID_TO_CANCEL")) {
                // Cancellation failures are swallowed so the like step below still runs.
                final int notificationId = extras.getInt("NOTIFICATION_ID_TO_CANCEL");
                try {
                    final NotificationManager mNotificationManager =
                            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(notificationId);
                }
                catch (Exception ex) {
                    // ignore
                }
            }

            // Both extras default to 0, and only a positive id and a positive type start the like
            // request.
            final long itemId = extras.getLong("KEY_ITEM_ID_ACTION", 0);
            final int itemType = extras.getInt("KEY_ITEM_TYPE", 0);

            if (itemId > 0 && itemType > 0) {
                // The callback tracks "send-like" for a positive result and "send-unlike" for zero
                // or a negative one. It ignores a null result or a missing base context.
                final ModifyLike modifyLike = new ModifyLike(this, itemId, itemType, 0L,
                        new AsyncUtil.AsyncTaskCallback<Long>() {
                            @Override
                            public void onResult(Long likeResult) {

                                if (likeResult != null && getBaseContext() != null) {

                                    if (likeResult > 0) {
                                        AnalyticsTracker.trackEvent(NotificationService.this, "push-notification", "send-like", null);
                                    } else {
                                        AnalyticsTracker.trackEvent(NotificationService.this, "push-notification", "send-unlike", null);
                                    }
                                }
                            }
                        });
                modifyLike.execute(new Void[0]);

            }
        }

    }

}
