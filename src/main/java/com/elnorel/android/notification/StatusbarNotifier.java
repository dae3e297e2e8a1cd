/*
 * Builds and posts Android status-bar notifications in two ways. A shared StatusbarNotifier
 * instance, reached through getInstance and set up with the chained setters, drives one progress
 * notification through showProgressNotification or showUpdateNotification, then updateProgress,
 * then showFinishedNotification. All of these keep their icon, counts and progress in instance
 * fields and reuse notificationId. Static helpers build one-off notifications:
 * showImageNotification fetches an optional large icon with Glide, and loadAndShowNotification
 * downloads two optional bitmaps on worker threads before posting showItemNotification on the main
 * looper. On API 26 and above every path registers the "General Notifications" channel before
 * posting.
 */
package com.elnorel.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.elnorel.android.prefs.ElnorelPref;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Instance state is shared by every caller of getInstance, and the instance methods are
 * synchronized so that progress, counts and the current bitmap change together.
 */
public class StatusbarNotifier {

    /**
     * Set only by getInstance on its first call and never cleared, so later calls get the same
     * notifier and its earlier state.
     */
    public static StatusbarNotifier instance;
    public final NotificationManager notificationManager;
    public final Context context;
    /**
     * Small-icon resource id, and the resource first decoded into bitmapRef; only the first
     * getInstance call sets it.
     */
    public int iconId;
    public int summaryTextId;
    public int contentTextId;
    public int titleId;
    public Intent contentIntent;
    /**
     * count and total are shown as "count/total" content info; updateProgress reads the values
     * stored by the last show call.
     */
    public int count;
    public int total;
    /**
     * Holds the bitmap last passed to a show method. Each show method recycles the previous
     * referent before storing the new one, so a bitmap handed in must not be drawn again after it
     * is replaced.
     */
    public WeakReference<Bitmap> bitmapRef;
    public int notificationId;
    /**
     * progressValue and progressMax are set only by updateProgress and read by the show methods to
     * compute a percentage.
     */
    public long progressValue;
    public long progressMax;
    /**
     * False once a notify call inside updateProgress has thrown on this device, because that
     * failure writes the preference read below.
     */
    public boolean updatesEnabled;

    public StatusbarNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The preference flag is read only here, so an instance built before the flag was written
        // keeps sending progress updates.
        updatesEnabled = !ElnorelPref.getPreferences(this.context).getBoolean("upload_notification_update_bug", false);
    }

    /**
     * The context and iconId only matter on the first call; later calls ignore both. With refresh
     * true, counts and progress return to zero, so the next show call draws an empty,
     * indeterminate bar.
     */
    public static final synchronized StatusbarNotifier getInstance(Context context, int iconId, boolean refresh) {
        if (instance == null) {
            instance = new StatusbarNotifier(context);
            instance.iconId = iconId;
            instance.bitmapRef = new WeakReference<Bitmap>(BitmapFactory.decodeResource(context.getResources(), iconId));

        }
        if (refresh) {
            instance.count = 0;
            instance.total = 0;
            instance.progressValue = 0;
            instance.progressMax = 0;
        }
        return instance;

    }

    /**
     * The setters store resource ids or intents for later show calls and return this, so they can
     * be chained after getInstance.
     */
    public synchronized StatusbarNotifier setSummaryTextId(int text) {
        summaryTextId = text;
        return this;
    }

    public synchronized StatusbarNotifier setContentTextId(int text) {
        contentTextId = text;
        return this;
    }

    public synchronized StatusbarNotifier setTitleId(int text) {
        titleId = text;
        return this;
    }

    /**
     * Posts the in-progress notification. It can't be swiped away, and its progress comes from the
     * last updateProgress values.
     */
    public final synchronized void showProgressNotification(Bitmap bitmap, int photoLeft, int totalPhotos, long albumId) {
        // Recycles the bitmap from the previous call before replacing it, so the old bitmap is
        // freed at once rather than left to the collector.
        if (bitmapRef != null && bitmapRef.get() != null) {
            bitmapRef.get().recycle();
            bitmapRef = null;
        }
        total = totalPhotos;
        bitmapRef = new WeakReference<Bitmap>(bitmap);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(false);
        builder.setSmallIcon(iconId);
        builder.setLargeIcon(bitmap);
        builder.setContentTitle(context.getString(titleId));
        builder.setContentText(context.getString(contentTextId));
        // Integer percentage with a guard for a zero max: 37 of 80 gives 3700 / 80 = 46, and
        // before any updateProgress call the result is 0.
        long percent = progressMax == 0 ? 0 : (progressValue * 100 / progressMax);
        // A 0 percent bar is shown as indeterminate, so a fresh upload shows activity instead of
        // an empty bar.
        builder.setProgress(100, (int) percent, (percent == 0));
        // photoLeft is stored in neither field, so a later updateProgress shows the count from the
        // last showUpdateNotification or showFinishedNotification.
        builder.setContentInfo(String.format("%1$s/%2$s", photoLeft, totalPhotos));
        if (contentIntent != null) {
            // The extra is written into the shared contentIntent object itself, so it stays there
            // for later notifications too.
            contentIntent.putExtra("album_id", albumId);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this instance
            // share one PendingIntent, whose extras are replaced by the latest album id.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // A failed notify is reported to Crashlytics only when Fabric has been set up, and is
        // otherwise dropped.
        try {
            notificationManager.notify(notificationId, buildNotification(context, builder));
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }

    public synchronized StatusbarNotifier setContentIntent(Intent intent) {
        contentIntent = intent;
        return this;
    }

    public synchronized StatusbarNotifier setNotificationId(int id) {
        notificationId = id;
        return this;
    }

    public synchronized void putAlbumId(long id) {
        if (contentIntent != null)
            contentIntent.putExtra("album_id", id);
    }

    /**
     * On API 26 and above, registers the default-importance channel and assigns it to the builder
     * before building, since posts there need a channel. Older versions build directly.
     */
    public final Notification buildNotification(Context mContext, NotificationCompat.Builder builder) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel(
                    "General Notifications", "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("General Notifications");
        }

        return builder.build();
    }

    /**
     * Like showProgressNotification, but it stores photoLeft in count and returns the id, so the
     * caller can track the notification. It never sets album_id.
     */
    public final synchronized int showUpdateNotification(Bitmap bitmap, int photoLeft, int totalPhotos) {
        if (bitmapRef != null && bitmapRef.get() != null) {
            bitmapRef.get().recycle();
            bitmapRef = null;
        }
        count = photoLeft;
        total = totalPhotos;
        bitmapRef = new WeakReference<Bitmap>(bitmap);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(false);
        builder.setSmallIcon(iconId);
        builder.setLargeIcon(bitmap);
        builder.setContentInfo(String.format("%1$s/%2$s", count, totalPhotos));
        builder.setContentTitle(context.getString(titleId));
        builder.setContentText(context.getString(contentTextId));
        long percent = progressMax == 0 ? 0 : (progressValue * 100 / progressMax);
        // Unlike the other progress paths, 0 percent here draws an empty determinate bar, not an
        // indeterminate one.
        builder.setProgress(100, (int) percent, false);
        if (contentIntent != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            notificationManager.notify(notificationId, buildNotification(context, builder));
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
        return notificationId;
    }

    /**
     * Posts the final state using summaryTextId as its text and no progress bar. It is
     * auto-cancelled, so a tap dismisses it.
     */
    public final synchronized void showFinishedNotification(Bitmap bitmap, int photoLeft, int totalPhotos, long albumId) {
        if (bitmapRef != null && bitmapRef.get() != null) {
            bitmapRef.get().recycle();
            bitmapRef = null;
        }
        bitmapRef = new WeakReference<Bitmap>(bitmap);
        count = photoLeft;
        total = totalPhotos;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(iconId);
        builder.setLargeIcon(bitmap);
        builder.setContentTitle(context.getString(titleId));
        builder.setContentInfo(String.format("%1$s/%2$s", photoLeft, totalPhotos));
        builder.setContentText(context.getString(summaryTextId));
        if (contentIntent != null) {

            contentIntent.putExtra("album_id", albumId);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        try {
            notificationManager.notify(notificationId, buildNotification(context, builder));
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Stores the new progress and re-posts the notification from stored fields. It does nothing
     * once updatesEnabled is false.
     */
    public final synchronized void updateProgress(long current, long max) {
        if (!updatesEnabled) {
            return;
        }
        progressValue = current;
        progressMax = max;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(iconId);
        // Needs bitmapRef to be set, as getInstance or a show call does. The weak referent may
        // already have been collected, giving a null large icon.
        builder.setLargeIcon(bitmapRef.get());
        builder.setContentTitle(context.getString(titleId));
        builder.setContentInfo(String.format("%1$s/%2$s", count, total));
        // Rounds down to a multiple of 10, so the bar changes in steps of 10 percent: 46 becomes
        // 40 and 9 becomes 0. Anything below 10 percent therefore shows as indeterminate.
        long percent = progressMax == 0 ? 0 : (progressValue * 100 / progressMax);
        // round down to a multiple of 10
        int r = (int) percent % 10;
        percent = percent - r;
        builder.setProgress(100, (int) percent, (percent == 0));

        builder.setContentText(context.getString(contentTextId));
        if (contentIntent != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            notificationManager.notify(notificationId, buildNotification(context, builder));
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
            // Persists the failure so that instances built later start with updatesEnabled false.
            // This instance keeps trying, since its own field is unchanged.
            ElnorelPref.getPreferences(context).edit().putBoolean("upload_notification_update_bug", true).apply();
        }
    }

    /**
     * @param smallIconId,   small notification drawable resource
     */
    public static void showImageNotification(final Context context, final int notificationId,
                                             final int smallIconId,
                                             final String largeIconUrl,
                                             final String title,
                                             final String content,
                                             final String ticker,
                                             final Intent intent,
                                             final GCMHelper.OnNotificationLoaded loaded,
                                             final Intent intentParent) {
        // Each of the three paths posts a notification and then calls loaded, so callers can rely
        // on one onLoaded per call.
        if (largeIconUrl != null) {
            // The application context keeps the Glide request from being tied to a shorter-lived
            // context.
            Glide.with(context.getApplicationContext()).load(largeIconUrl).asBitmap().into(new SimpleTarget<Bitmap>() {

                int id = notificationId;

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // On a failed download the notification is still posted, with no large icon.
                    StatusbarNotifier.showSimpleNotification(context, id, smallIconId, null, title, content, ticker, intent, intentParent);
                    if (loaded != null) {
                        loaded.onLoaded();
                    }
                }

                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    StatusbarNotifier.showSimpleNotification(context, id, smallIconId, bitmap, title, content, ticker, intent, intentParent);
                    if (loaded != null) {
                        loaded.onLoaded();
                    }
                }
            });
        } else {
            // With no URL the notification is posted straight away on the calling thread, with no
            // large icon.
            showSimpleNotification(context, notificationId, smallIconId, null, title, content, ticker, intent, intentParent);
            if (loaded != null) {
                loaded.onLoaded();
            }
        }
    }

    /**
     * @param id          id of notification
     * @param iconId      icon drawable resource id
     * @param bitmap      image to show, can be null
     * @param intent      intent to start activity on notification selected
     * @param intentArray previous intent to start back stack
     * @return id of notification
     */
    public static int showSimpleNotification(Context context, int id, int iconId, Bitmap bitmap, String title, String text, String ticker, Intent intent, Intent intentArray) {
        // Posts a one-off notification at low priority and returns the id used, which is a random
        // one when id is zero or negative.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same channel as buildNotification, registered again before each post on API 26 and
        // above.
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    "General Notifications", "General Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            mBuilder.setChannelId("General Notifications");
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(iconId);
        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }
        if (title != null) {
            mBuilder.setContentTitle(title);
        }
        if (text != null) {
            mBuilder.setContentText(text);
        }
        if (!TextUtils.isEmpty(ticker)) {
            mBuilder.setTicker(ticker);
        }
        // The random id may be any int except 22, negative values included, and it is used both as
        // the notification id and as the PendingIntent request code.
        if (id <= 0) {
            // random id, never 22
            while ((id = new Random().nextInt()) == 22) ;
        }
        // When intentArray is given, intent must be non-null too, since it gets the extra before
        // both are stacked. Pressing back from intent then returns to intentArray.
        if (intentArray != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The extra carries the id the target activity is handed, so it can cancel this
            // notification.
            intent.putExtra("NOTIFICATION_ID_TO_CANCEL", id);
            stackBuilder.addNextIntent(intentArray);
            stackBuilder.addNextIntent(intent);
            // Passing id as the request code gives each notification its own PendingIntent, so
            // FLAG_UPDATE_CURRENT doesn't overwrite the extras of others.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        } else if (intent != null) {
            intent.putExtra("NOTIFICATION_ID_TO_CANCEL", id);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }

        // BigTextStyle lets long text expand fully rather than cut to one line.
        Notification notification = new NotificationCompat.BigTextStyle(mBuilder).bigText(text).build();
        // Sets auto-cancel on the built flags as well as on the builder.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        try {
            mNotificationManager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * @param id          id of notification
     * @param iconId      icon drawable resource id
     * @param item        current gcm push item
     * @param intent      intent to start activity on notification selected
     * @param intentStack previous intent to start back stack
     */
    public static void loadAndShowNotification(final Context context, final int id, final int iconId,
                                               final NotificationItem item,
                                               final Intent intent,
                                               final GCMHelper.OnNotificationLoaded loaded,
                                               final Intent intentStack
    ) {
        // The main looper is fetched here so the final post runs on the UI thread after the worker
        // finishes.
        final Looper looper = context.getMainLooper();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                TaskLoadBitmapNotification taskThumb = null;
                TaskLoadBitmapNotification taskExtra = null;
                Bitmap thumb = null;
                Bitmap extra = null;
                // Both downloads start before either is awaited, so they run at the same time; an
                // empty URL skips its download and leaves that bitmap null.
                if (!TextUtils.isEmpty(item.getThumbUrl())) {
                    taskThumb = new TaskLoadBitmapNotification(item.getThumbUrl(), context);
                    taskThumb.start();
                }
                if (!TextUtils.isEmpty(item.getExtra())) {
                    taskExtra = new TaskLoadBitmapNotification(item.getExtra(), context);
                    taskExtra.start();
                }

                // Each await blocks this worker until its loader thread ends, whether the load
                // worked or failed.
                if (taskThumb != null) {
                    thumb = taskThumb.awaitBitmap();
                }
                if (taskExtra != null) {
                    extra = taskExtra.awaitBitmap();
                }
                final Bitmap f_thumb = thumb;
                final Bitmap f_extra = extra;

                // Shows the notification and calls loaded on the main thread, after both bitmaps
                // are ready or known to be missing.
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        StatusbarNotifier.showItemNotification(context, id, iconId, f_thumb, f_extra, item, intent, intentStack);
                        if (loaded != null) {
                            loaded.onLoaded();
                        }
                    }
                });
            }
        };
        thread.start();

    }

    /**
     * @param id          id of notification
     * @param iconId      icon drawable resouce id
     * @param thumb       image thumbnail, can be null
     * @param extra       image extra, can be null
     * @param item        current gcm push item
     * @param intent      intent to start activity on notification selected
     * @param intentArray previous intent to start back stack
     * @return id of notification
     */
    public static int showItemNotification(Context contextopen, int id, int iconId, Bitmap thumb, Bitmap extra, NotificationItem item, Intent intent, Intent intentArray) {
        // Posts the item's styled notification and returns the id used, which is random when id is
        // zero or negative.
        final NotificationManager mNotificationManager = (NotificationManager) contextopen.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = null;

        // On API 26 and above the builder is made with the channel id. This path registers the
        // channel at low importance, while the others use default importance.
        if (android.os.Build.VERSION.SDK_INT >= 26) {

            final NotificationChannel channel = new NotificationChannel(
                    "General Notifications", "General Notifications", NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager) contextopen.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            mNotificationManager.createNotificationChannel(channel);
            mBuilder = new NotificationCompat.Builder(contextopen, "General Notifications");
        } else {
            mBuilder = new NotificationCompat.Builder(contextopen);
        }

        if (id <= 0) {
            // random id, never 22
            while ((id = new Random().nextInt()) == 22) ;
        }
        if (intentArray != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(contextopen);
            intent.putExtra("NOTIFICATION_ID_TO_CANCEL", id);
            stackBuilder.addNextIntent(intentArray);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        } else if (intent != null) {
            intent.putExtra("NOTIFICATION_ID_TO_CANCEL", id);
            PendingIntent pendingIntent = PendingIntent.getActivity(contextopen, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }
        try {
            // The item builds the notification from the prepared builder, both bitmaps and the
            // final id.
            mNotificationManager.notify(id, item.buildStyledNotification(contextopen, mBuilder, iconId, thumb, extra, id));
        } catch (Exception e) {
            try {
                // The retry changes the item's type to 1 and leaves out the extra bitmap. Only a
                // failure of this second attempt is logged.
                item.setType(1);
                mNotificationManager.notify(id, item.buildStyledNotification(contextopen, mBuilder, iconId, thumb, null, id));
            } catch (Exception e2) {
                Crashlytics.logException(e2);
            }
        }
        return id;
    }


///////////////////////////////////////////// INNER CLASS

    public static class TaskLoadBitmapNotification extends Thread {

        /**
         * A thread that loads one bitmap through Glide. Glide is started on the main looper, while
         * this thread blocks until the load callback fires, so join in awaitBitmap returns only
         * after bitmap is set or left null.
         */
        public Context context;
        public Bitmap bitmap;
        public String url;
        /**
         * Set under this object's lock by notifyLoaded; the wait loop in run checks it, so a
         * callback that fires before the wait starts is not missed.
         */
        private boolean done;

        public TaskLoadBitmapNotification(String url, Context context) {
            this.context = context;
            this.url = url;

        }

        /**
         * The Glide request is posted to the main looper, and this thread then waits on its own
         * monitor until done becomes true.
         */
        @Override
        public void run() {
            super.run();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // A failed load leaves bitmap null, so awaitBitmap returns null.
                            notifyLoaded();
                            bitmap = null;
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            bitmap = resource;
                            notifyLoaded();
                        }
                    });
                }
            });
            // block until the load callback wakes this thread
            synchronized (this) {
                try {
                    while (!done) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called from the Glide callbacks on the main thread to release the wait in run.
         */
        public final void notifyLoaded() {
            // awaitBitmap's join waits on this same thread object: notifyAll, so that the wait in run wakes too
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }

        /**
         * Blocks the caller until run has returned, then gives the loaded bitmap or null. If the
         * caller is interrupted, the join is abandoned and bitmap may still be null.
         */
        public Bitmap awaitBitmap() {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

    }
}
