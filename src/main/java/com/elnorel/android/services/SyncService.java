/*
 * Runs queued sync work as a foreground Android service. Each start intent goes to a background
 * handler thread, which reads pending pictures, videos, deletions and comments from the local
 * database and turns each one into a Command run on one of two single-thread executors. Each
 * command's canExecute takes a per-item lock through acquireLock and re-checks the item's stored
 * status, and its onFinished and onSkipped callbacks call releaseSynchronizer. completedCount and
 * totalCount drive the status-bar progress, pendingItems holds the per-item progress shown to
 * bound clients, and updates reach those clients through the service's own Messenger. A failed
 * item sets an alarm that starts the sync again, and the service stops itself once both executor
 * counters are zero.
 */
package com.elnorel.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.commands.Command;
import com.elnorel.android.commands.DeleteMediaCommand;
import com.elnorel.android.commands.SendCommentCommand;
import com.elnorel.android.commands.SynchronizedProgressListener;
import com.elnorel.android.commands.UploadPictureCommand;
import com.elnorel.android.commands.UploadVideoCommand;
import com.elnorel.android.db.DAOComment;
import com.elnorel.android.db.DAOMedia;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.db.models.ImportItem;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.db.models.SyncServiceStatus;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.gallery.models.ElementGallery.TypeElementGallery;
import com.elnorel.android.notification.StatusbarNotifier;
import com.elnorel.android.task.DeleteComment;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.ImportUtil;
import com.elnorel.android.util.PhotoUtility;
import com.elnorel.android.util.VideoThumbnailUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work from several threads meets here: the handler thread queues commands, the executor threads
 * run them and call back, and the main thread posts notifications and relays client messages.
 */
public class SyncService extends Service {
    public static final String TAG = SyncService.class.getName();
    /**
     * Static monitor that guards lookups and insertions in lockTags, so two threads asking for the
     * same key always get the same tag object.
     */
    public static final Object tagLock = new Object();
    public volatile Looper looper;
    /**
     * Static, so it is visible beyond this instance; onCreate sets it and onDestroy clears it, and
     * isServiceRunning also clears it when the counters are gone.
     */
    public static boolean running = false;
    /**
     * Handles start intents one at a time on the background HandlerThread created in onCreate, so
     * database reads and command queuing stay off the main thread.
     */
    public volatile ServiceHandler serviceHandler;
    /**
     * Both pools have one thread each, which runCounted relies on so that its counting marker runs
     * after the command queued just before it.
     */
    public ExecutorService uploadExecutor;
    public ExecutorService deleteExecutor;
    public ConnectivityManager connectivityManager;
    public Synchronizer synchronizer;
    public Handler mainHandler;
    public StatusbarNotifier notifier;
    public AlarmManager alarmManager;
    public PendingIntent pendingIntent;
    /**
     * completedCount and totalCount are set to null in onDestroy; isServiceRunning and several
     * callbacks treat null as meaning the service is stopped.
     */
    public AtomicInteger completedCount;
    public AtomicInteger totalCount;
    public SynchronizedProgressListener progressListener;
    /**
     * Maps each (id, type) key to one monitor object handed to the synchronizer; entries are added
     * in acquireLock and removed only by the clear in onDestroy.
     */
    public HashMap<KeyAcquireLock,Object> lockTags;
    /**
     * The IncomingHandler is built with the no-argument Handler constructor while the service
     * object is created, so it runs on the main thread and every access to clients happens on that
     * thread.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Reply messengers of registered clients; a client is dropped when a send to it throws
     * RemoteException.
     */
    public final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Per-item progress shared with clients; each change to it is made while holding pendingLock.
     */
    public final ArrayList<ImportItem> pendingItems = new ArrayList<>();
    public final Object pendingLock = new Object();
    /**
     * Number of commands queued or running on each executor; stopIfIdle stops the service only
     * when both are zero.
     */
    public AtomicInteger uploadCount = new AtomicInteger(0);
    public AtomicInteger deleteCount = new AtomicInteger(0);
    /**
     * Key for the per-item lock map, so an upload and a delete of the same id get different tags.
     */
    public static class KeyAcquireLock implements Comparable<KeyAcquireLock>{
        public enum TypeAcquireLock{
            PICTURE,VIDEO,DELETE,COMMENT,EVENT
        }
        public final long id;
        public final TypeAcquireLock type;
        public KeyAcquireLock(long _id,TypeAcquireLock _t){
            id=_id;
            type=_t;
        }
        @Override
        public int compareTo(KeyAcquireLock keyAcquireLock) {
            // Only tells equal from unequal: it returns 0 when both id and type match and 1 for
            // any other pair, so it gives no ordering.
            int result=id==keyAcquireLock.id&&type==keyAcquireLock.type?0:1;
            return result;
        }
        @Override
        public boolean equals(Object o) {
            return o instanceof KeyAcquireLock && compareTo((KeyAcquireLock) o) == 0;
        }
        @Override
        public int hashCode() {
            // Equal keys hash alike because both terms come from the compared fields; the id is
            // cut to its low 32 bits first, so ids 1 and 4294967297 share that term while equals
            // still tells them apart.
            return (int) id * 31 + type.hashCode();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to exchange messages with the IncomingHandler rather than to call methods
        // on the service.
        return messenger.getBinder();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        connectivityManager = ConnectionUtil.getConnectivityManager(this);
        alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
        // Alarm target that restarts this service with a force-refresh intent; FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent with request code 1, so scheduleRetry and cancelAlarm
        // act on this one.
        pendingIntent = PendingIntent.getService(this,1,SyncIntent.buildForceRefreshIntent(false,null,SyncService.this), PendingIntent.FLAG_CANCEL_CURRENT);
        mainHandler = new Handler();
        // Background-priority thread whose looper serves serviceHandler, so start intents are
        // processed in the order they arrive.
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        uploadExecutor = Executors.newFixedThreadPool(1);
        deleteExecutor = Executors.newSingleThreadExecutor();
        // The notifier shows upload progress under notification id 77, apart from the foreground
        // notification posted with id 2 below.
        notifier = StatusbarNotifier.getInstance(getApplicationContext(), 2131231288, true);
        notifier.setNotificationId(77);
        notifier.setTitleId(2131821157);
        notifier.setContentTextId(2131821457);
        notifier.setSummaryTextId(2131820873);

        // Tapping the progress notification opens GalleryContainer with the filter_action extra
        // set to 1.
        Intent resultIntent = new Intent(this, GalleryContainer.class);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("filter_action", 1);
        notifier.setContentIntent(resultIntent);
        completedCount = new AtomicInteger();
        totalCount = new AtomicInteger();
        lockTags = new HashMap<>();
        synchronizer = new Synchronizer();
        // Forwards byte progress of the running upload to the status bar; picture and video
        // commands get it through setProgressListener.
        progressListener = new SynchronizedProgressListener() {
            @Override
            public void onProgress(long soFar, long total) {
                notifier.updateProgress(soFar, total);
            }
        };

        // 26+ requires notification to be sent
        Notification notification=new NotificationCompat.Builder(this,"Sync Service")
                .setSmallIcon(2131231165)
                .setContentTitle(getString(2131820752))
                .setContentText(getString(2131821232))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .build();
        // We need to create a Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one given to the builder above; it must exist before
            // startForeground on Android 8.0 and later, and IMPORTANCE_NONE keeps the notification
            // from alerting.
            NotificationChannel channel = new NotificationChannel("Sync Service", "Sync Service", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        // Puts the service in the foreground right after creation so the system keeps it alive
        // while uploads run.
        startForeground(2, notification);
    }
    @Override
    public void onDestroy() {
        // Cleared first so callbacks still arriving from the executors see the service as stopped.
        running = false;
        cancelAlarm();
        lockTags.clear();
        looper.quit();
        // shutdownNow interrupts the running command and drops queued ones; their database rows
        // keep their status, so a later sync picks them up.
        uploadExecutor.shutdownNow();
        deleteExecutor.shutdownNow();
        // Clearing the counters makes isServiceRunning return false and makes the null checks in
        // posted runnables and onSkipped bail out.
        totalCount = null;
        completedCount = null;
        notifier = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a START_STICKY service after killing it;
        // nothing is queued in that case.
        if (intent == null) {
            String s="Empty intent falgs=" + flags + " startId=" + startId;
        } else {
            // The whole intent travels in the message bundle under KEY_DATA and the start id in
            // arg1, and ServiceHandler reads the intent back out.
            Message msg=serviceHandler.obtainMessage();
            msg.arg1=startId;
            Bundle b=new Bundle();
            b.putParcelable("KEY_DATA", intent);
            msg.setData(b);
            serviceHandler.sendMessage(msg);
        }
        // Asks the system to recreate the service if it is killed while work is pending.
        return Service.START_STICKY;
    }
    public final void cancelAlarm() {
        // Cancels the retry alarm set by scheduleRetry, using the same PendingIntent built in
        // onCreate.
        alarmManager.cancel(pendingIntent);
    }
/**
 * Turns each start intent into commands on the background thread; each message is processed fully
 * before the next.
 */
public final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) { super(looper); }
    @Override public void handleMessage(Message msg) {
        Intent intent=msg.getData().getParcelable("KEY_DATA");
        int typeService=SyncIntent.getType(intent);
        // Offline: pending media are still published to clients and counted in totalCount, but
        // nothing is queued and the service is not stopped.
        if (!ConnectionUtil.isConnected(connectivityManager)) {
            try {
                ArrayList<Media> failedMedia=DBCommand.getAllPendingMedia(getApplicationContext());
                buildImportItems(failedMedia);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Only type 3 intents carry sync work; for any other type the handler does nothing and
        // does not call stopIfIdle.
        if (typeService == 3) {
            int action=SyncIntent.getAction(intent);
            long id=SyncIntent.getId(intent);
            Command command;
            switch (action) {
                case 1: // send a single media
                    // Element type of the single item, compared with the PICTURE and VIDEO codes
                    // below; any other code queues nothing.
                    int eventType=SyncIntent.getElementType(intent);
                    Media  media=DBCommand.getMedia(getApplicationContext(), id);
                    // The requested media is added to every other pending media so the list
                    // published to clients covers both; buildImportItems skips a null entry.
                    ArrayList<Media> l=DBCommand.getAllPendingMedia(getApplicationContext());
                    l.add(media);
                    buildImportItems(l);
                    // Pictures go to uploadExecutor and videos to deleteExecutor, so one picture
                    // and one video can upload at the same time.
                    if (eventType == TypeElementGallery.PICTURE.getCode()) {
                        command=createPictureCommand(id);
                        runOnUploadExecutor(command);
                    } else if (eventType == TypeElementGallery.VIDEO.getCode()) {
                        command=createVideoCommand(id);
                        runOnDeleteExecutor(command);
                    }
                    break;
                case 3: // send a comment
                    command=createCommentCommand(id);
                    runOnUploadExecutor(command);
                    break;
                // The deletion goes to uploadExecutor and so waits behind any queued picture
                // uploads.
                case 2: // delete a media
                    command=createDeleteCommand(id);
                    runOnUploadExecutor(command);
                    break;
                case 0: // all pending work, limited by the sync scope
                    // Sync scope: 0 takes all pending work, 1 only pictures and videos, 2 only
                    // deletions and 3 only comments; a list left null is skipped further down.
                    int uploadType=SyncIntent.getTypeAllParam(intent);
                    DBManager dbManager = DBManager.getInstance();
                    SQLiteDatabase db = dbManager.getDatabase();
                    List<Long> pictureIds=null;
                    List<Long> videoIds=null;
                    if (uploadType == 0
                            || uploadType == 1) {
                        pictureIds=DBCommand.getPendingPictureIds();
                        videoIds=DBCommand.getPendingVideoIds();
                    }
                    List<Long> deleteIds=null;
                    if (uploadType == 0
                            || uploadType == 2) {
                        // Deletions are read while the database is open, and each item is removed
                        // from clients' lists before its delete command is queued; videos are
                        // identified by their thumbnail path and pictures by their file path.
                        deleteIds = getPendingDeleteIds(db);
                        for (Long mId : deleteIds) {
                            media = DBCommand.getMedia(getApplicationContext(), mId);
                            if (media != null && media.getGalleryType() != null) {
                                notifyItemRemoved(media.getUpdatedAt(), media.getMediaId(),
                                  media.getGalleryType() == TypeElementGallery.PICTURE ?
                                  media.getFilePath() : VideoThumbnailUtils.getVideoThumbnailPath(media.getFilePath(), getApplicationContext()), 0,
                                  media.getGalleryType());
                            }
                        }
                    }
                    List<Long> commentIds=null;
                    if (uploadType == 0
                            || uploadType == 3) {
                        commentIds=getPendingCommentIds(db);
                    }
                    // Closed once all id queries are done; getPendingDeleteIds and
                    // getPendingCommentIds leave closing to this caller.
                    dbManager.closeDatabase();
                    ArrayList<Media> completeList=new ArrayList<>();
                    completeList.addAll(DBCommand.getMediaByIds(getApplicationContext(), pictureIds));
                    completeList.addAll(DBCommand.getMediaByIds(getApplicationContext(), videoIds));
                    // Publishes the picture and video uploads and sets totalCount to their count,
                    // before any of those commands is queued.
                    buildImportItems(completeList);
                    // Queue order per executor follows this code: uploadExecutor gets pictures
                    // then deletions, deleteExecutor gets videos then comments.
                    if (pictureIds != null) {
                        for (Long pId : pictureIds) {
                            command = createPictureCommand(pId);
                            runOnUploadExecutor(command);
                        }
                    }
                    if (videoIds != null) {
                        for (Long vId : videoIds) {
                            command = createVideoCommand(vId);
                            runOnDeleteExecutor(command);
                        }
                    }
                    if (deleteIds != null) {
                        for (Long dId : deleteIds) {
                            command=createDeleteCommand(dId);
                            runOnUploadExecutor(command);
                        }
                    }
                    if (commentIds != null) {
                        for (Long cId : commentIds) {
                            command=createCommentCommand(cId);
                            runOnDeleteExecutor(command);
                        }
                    }
                    break;
            }
            // Stops the service when nothing was queued, for example when case 0 finds no pending
            // rows; queued work stops it later through runCounted.
            stopIfIdle();
        }
    }
}
    /**
     * Builds a comment send whose callbacks check the service state, look up the comment again and
     * release the synchronizer.
     */
    public final Command createCommentCommand(long id) {
        final Command command=new SendCommentCommand(SyncService.this, id) {
            @Override
            public void onFinished(long mediaId, boolean status, long commentId) {
                // Returns without releasing the synchronizer when the service is already stopped.
                if (!isServiceRunning()) {
                    return;
                }
                // The comment is looked up again by mediaId; if it is missing or has no id while
                // the send produced a positive commentId, a DeleteComment task is run for that
                // commentId.
                CommentItem comment=DBCommand.getComment(mediaId);
                if ((comment == null || comment.getCommentId() == 0) && commentId > 0) {
                    DeleteComment del=new DeleteComment(getApplicationContext(), commentId, null);
                    del.executeTask(new Void[0]);
                }
                // A failed send sets the retry alarm, which restarts the whole sync four seconds
                // later.
                if (!status) {
                    scheduleRetry();
                }
                releaseSynchronizer();
            }
            @Override
            public boolean canExecute(long id) {
                if (!isServiceRunning()) {
                    return false;
                }
                boolean result=false;
                // The lock is held per comment id; an interrupt while waiting makes the command
                // not run.
                try {
                    SyncService.this.acquireLock(new KeyAcquireLock(id, KeyAcquireLock.TypeAcquireLock.COMMENT));
                } catch (InterruptedException e) {
                    return false;
                }
                CommentItem.StatusComment status=null;
                DBManager dbManager=DBManager.getInstance();
                SQLiteDatabase db=dbManager.getDatabase();
                DAOComment daoComment=new DAOComment(db);
                try {
                    status=daoComment.getCommentStatus(id);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dbManager.closeDatabase();
                }
                // Only a comment still in SENDING status is sent, so one deleted or sent meanwhile
                // is passed over.
                if (status != null && status == CommentItem.StatusComment.SENDING) {
                    result=true;
                }
                return result;
            }
            @Override
            public void onSkipped() {
                releaseSynchronizer();
            }
        };
        return command;
    }
    /**
     * Builds a media deletion that runs only while the row is still DELETING and retries the sync
     * on failure.
     */
    public final Command createDeleteCommand(long id) {
        final Command command=new DeleteMediaCommand(SyncService.this, id) {
            @Override
            public void onFinished(long mediaId, boolean status, long albumId) {
                if (!isServiceRunning()) {
                    return;
                }
                // A failed delete sets the retry alarm; getPendingDeleteIds stops returning the
                // row once delete_attempt reaches 3.
                if (!status) {
                    scheduleRetry();
                }
                releaseSynchronizer();
            }
            @Override
            public boolean canExecute(long id) {
                if (!isServiceRunning()) {
                    return false;
                }
                boolean result=false;
                try {
                    SyncService.this.acquireLock(new KeyAcquireLock(id, KeyAcquireLock.TypeAcquireLock.DELETE));
                } catch (InterruptedException e) {
                    return false;
                }
                SyncServiceStatus status=null;
                DBManager dbManager=DBManager.getInstance();
                SQLiteDatabase db=dbManager.getDatabase();
                DAOMedia dao=new DAOMedia(db);
                try {
                    status=dao.getStatus(id);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dbManager.closeDatabase();
                }
                // Status is read again under the lock, so a row whose status changed after it was
                // queued is not deleted.
                if (status != null && status == SyncServiceStatus.DELETING) {
                    result=true;
                }
                return result;
            }
            @Override
            public void onSkipped() {
                releaseSynchronizer();
            }
        };
        return command;
    }
    /**
     * Builds a picture upload that updates the status-bar counters, the client progress list and
     * the media store as it starts, fails, skips or ends.
     */
    public final Command createPictureCommand(final long id) {
        final UploadPictureCommand command=new UploadPictureCommand(SyncService.this, id) {
            @Override
            public void onFinished(long mediaId, boolean status, long aId) {
                if (!isServiceRunning()) {
                    return;
                }
                // Success adds to completedCount; failure lowers totalCount instead so the
                // finished check can still be met. Example: total 3 with one failure becomes total
                // 2, and after two successes completed 2 ≥ total 2 shows the finished
                // notification.
                if (status) {
                    completedCount.incrementAndGet();
                    // Progress Integer.MAX_VALUE marks the item done and Integer.MIN_VALUE marks
                    // it dropped; both go to clients through the messenger.
                    notifyItemProgress(getAlbumId(), mediaId, getPath(), Integer.MAX_VALUE, TypeElementGallery.PICTURE);
                    notifyItemUploaded(getAlbumId(), mediaId, getPath(), Integer.MAX_VALUE, TypeElementGallery.PICTURE, aId);
                } else {
                    if (totalCount.get() > 0) {
                        totalCount.decrementAndGet();
                    }
                    notifyItemRemoved(getAlbumId(), mediaId, getPath(), Integer.MIN_VALUE, TypeElementGallery.PICTURE);
                    notifyItemProgress(getAlbumId(), mediaId, getPath(), Integer.MIN_VALUE, TypeElementGallery.PICTURE);
                    scheduleRetry();
                }
                // Posted to the main thread because the notifier and thumbnail decoding are used
                // there; the state check is repeated since onDestroy may run before the post.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isServiceRunning()) {
                            return;
                        }
                        int completed = completedCount.get();
                        int total = totalCount.get();
                        String path = getPath();
                        Bitmap b = PhotoUtility.decodeThumbnail(path, 256, 256);
                        // When the batch is done, both counters go back to 0 so the next batch
                        // starts counting from scratch.
                        if (completed >= total) {
                            notifier.showFinishedNotification(b, completed, total, getAlbumId());
                            totalCount.set(0);
                            completedCount.set(0);
                        } else {
                            notifier.showProgressNotification(b, completed, total, getAlbumId());
                        }
                    }
                });
                // Runs for success and failure alike, then releases the synchronizer taken in
                // canExecute.
                ImportUtil.notifyMediaChanged(getApplicationContext(), getAlbumId(), getPath());
                releaseSynchronizer();
            }
            @Override
            public boolean canExecute(long id) {
                if (!isServiceRunning()) {
                    return false;
                }
                try {
                    // Waits for this picture's own tag, so a picture already in progress makes
                    // this call wait.
                    SyncService.this.acquireLock(new KeyAcquireLock(id, KeyAcquireLock.TypeAcquireLock.PICTURE));
                } catch (InterruptedException e) {
                    return false;
                }
                boolean result=false;
                // The row is read again under the lock; only SENDING passes, and then the album id
                // is set from the row's getUpdatedAt value and clients get progress 0.
                Media fresh = DBCommand.getMedia(getApplicationContext(), id);
                SyncServiceStatus status=null;
                if (fresh != null) {
                    status = fresh.getSyncStatus();
                }
                if (status != null && status == SyncServiceStatus.SENDING) {
                    result=true;
                    setAlbumId(fresh.getUpdatedAt());
                    notifyItemProgress(getAlbumId(), id, getPath(), 0, TypeElementGallery.PICTURE);
                    // The runnable reads completedCount and totalCount only after checking them
                    // for null, as onDestroy may clear them before it runs.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String path = getPath();
                            Bitmap b = PhotoUtility.decodeThumbnail(path, 256, 256);
                            if (completedCount != null && totalCount != null) {
                                notifier.setContentTextId(2131821458);
                                notifier.setSummaryTextId(2131820920);
                                notifier.setTitleId(2131821157);
                                notifier.showUpdateNotification(b, completedCount.get(), totalCount.get());
                            }
                        }
                    });
                }
                return result;
            }
            @Override
            public void onFailure(long id, int errorCode) {
                notifier.putAlbumId(getAlbumId());
                notifyItemProgress(getAlbumId(), id, getPath(), errorCode, TypeElementGallery.PICTURE);
            }
            @Override
            public void onSkipped() {
                notifyItemRemoved(getAlbumId(), id, getPath(), Integer.MIN_VALUE, TypeElementGallery.PICTURE);
                notifyItemProgress(getAlbumId(), id, getPath(), Integer.MIN_VALUE, TypeElementGallery.PICTURE);
                // Counters already cleared by onDestroy end the callback here.
                if (totalCount == null || completedCount == null) {
                    return;
                }
                final int completed=completedCount.get();
                final int total=totalCount.get();
                String path=getPath();
                Bitmap b=PhotoUtility.decodeThumbnail(path, 256, 256);
                if (completed >= total) {
                    notifier.showFinishedNotification(b, completed, total, getAlbumId());
                    totalCount.set(0);
                    completedCount.set(0);
                } else {
                    notifier.showProgressNotification(b, completed, total, getAlbumId());
                }
                releaseSynchronizer();
            }
        };
        // Only picture and video uploads report byte progress to the status bar.
        command.setProgressListener(progressListener);
        return command;
    }
    /**
     * Same flow as createPictureCommand, but items are identified by getUri and the lock key type
     * is VIDEO.
     */
    public final Command createVideoCommand(final long id) {
        final UploadVideoCommand command;
        command = new UploadVideoCommand(
                SyncService.this, id) {
            @Override
            public void onFinished(long mediaId, boolean status, long aId) {
                if (!isServiceRunning()) {
                    return;
                }
                // As for pictures, success adds to completedCount and failure lowers totalCount,
                // never below zero.
                if (status) {
                    completedCount.incrementAndGet();
                    notifyItemProgress(getAlbumId(), mediaId, getUri(), Integer.MAX_VALUE, TypeElementGallery.VIDEO);
                    notifyItemUploaded(getAlbumId(), mediaId, getUri(), Integer.MAX_VALUE, TypeElementGallery.VIDEO,
                            aId);
                } else {
                    notifyItemRemoved(getAlbumId(), mediaId, getUri(), Integer.MIN_VALUE, TypeElementGallery.VIDEO);
                    if (totalCount.get() > 0)
                        totalCount.decrementAndGet();
                    notifyItemProgress(getAlbumId(), mediaId, getUri(), Integer.MIN_VALUE, TypeElementGallery.VIDEO);
                    scheduleRetry();
                }
                // The thumbnail comes from the video's uri, decoded at most 256 by 256 like the
                // pictures.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isServiceRunning()) {
                            return;
                        }
                        int completed = completedCount.get();
                        int total = totalCount.get();
                        String path = getUri();
                        Bitmap b = PhotoUtility.decodeThumbnail(path, 256, 256);
                        if (completed >= total) {
                            notifier.showFinishedNotification(b, completed, total, getAlbumId());
                            totalCount.set(0);
                            completedCount.set(0);
                        } else {
                            notifier.showProgressNotification(b, completed, total, getAlbumId());
                        }
                    }
                });
                ImportUtil.notifyMediaChanged(getApplicationContext(), getAlbumId(), getUri());
                releaseSynchronizer();
            }
            @Override
            public boolean canExecute(long id) {
                if (!isServiceRunning()) {
                    return false;
                }
                try {
                    SyncService.this.acquireLock(new KeyAcquireLock(id, KeyAcquireLock.TypeAcquireLock.VIDEO));
                } catch (InterruptedException e) {
                    return false;
                }
                boolean result = false;
                Media fresh = DBCommand.getMedia(getApplicationContext(), id);
                SyncServiceStatus status = null;
                if (fresh != null) {
                    status = fresh.getSyncStatus();
                }
                if (status != null && status == SyncServiceStatus.SENDING) {
                    result = true;
                    setAlbumId(fresh.getUpdatedAt());
                    notifyItemProgress(getAlbumId(), id, getUri(), 0, TypeElementGallery.VIDEO);
                    // Unlike the picture version, this runnable also checks isServiceRunning
                    // before touching the notifier.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isServiceRunning()) {
                                return;
                            }
                            String path = getUri();
                            Bitmap b = PhotoUtility.decodeThumbnail(path, 256, 256);
                            if (completedCount != null && totalCount != null) {
                                notifier.setContentTextId(2131821458);
                                notifier.setSummaryTextId(2131820920);
                                notifier.setTitleId(2131821157);
                                notifier.showUpdateNotification(b, completedCount.get(), totalCount.get());
                            }
                        }
                    });
                }
                return result;
            }
            @Override
            public void onFailure(long id, int errorCode) {
                notifier.putAlbumId(getAlbumId());
                notifyItemProgress(getAlbumId(), id, getUri(), errorCode, TypeElementGallery.VIDEO);
            }
            @Override
            public void onSkipped() {
                notifyItemRemoved(getAlbumId(), id, getUri(), Integer.MIN_VALUE, TypeElementGallery.VIDEO);
                notifyItemProgress(getAlbumId(), id, getUri(), Integer.MIN_VALUE, TypeElementGallery.VIDEO);
                if (totalCount == null || completedCount == null) {
                    return;
                }
                final int completed=completedCount.get();
                final int total=totalCount.get();
                String path=getUri();
                Bitmap b=PhotoUtility.decodeThumbnail(path, 256, 256);
                if (completed >= total) {
                    notifier.showFinishedNotification(b, completed, total, getAlbumId());
                    totalCount.set(0);
                    completedCount.set(0);
                } else {
                    notifier.showProgressNotification(b, completed, total, getAlbumId());
                }
                releaseSynchronizer();
            }
        };
        command.setProgressListener(progressListener);
        return command;
    }
    // each queue counts its pending work so the service can stop once both are idle
    public final void runOnUploadExecutor(final Runnable command) {
        // Picture uploads, deletions and single requests use this queue; videos and comments in
        // case 0 use the other one.
        runCounted(uploadExecutor, uploadCount, command);
    }
    public final void runOnDeleteExecutor(final Runnable command) {
        runCounted(deleteExecutor, deleteCount, command);
    }
    /**
     * The count goes up before queuing and comes down in a second task queued right after the
     * command; with one thread per executor that task runs only once the command has returned.
     * Example: two pictures give uploadCount 2, then 1, then 0, and only then does stopIfIdle stop
     * the service if deleteCount is also 0.
     */
    private void runCounted(final ExecutorService executor, final AtomicInteger count, final Runnable command) {
        count.incrementAndGet();
        try {
            executor.execute(command);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    count.decrementAndGet();
                    stopIfIdle();
                }
            });
        } catch (RejectedExecutionException e) {
            // onDestroy has shut the queue meanwhile; the item stays in the DB for the next sync
        }
    }
    // starts the sync again four seconds from now
    public final void scheduleRetry() {
        // ELAPSED_REALTIME does not wake the device, and a later call replaces the pending alarm
        // because the same PendingIntent is used.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 4000L, pendingIntent);
    }
    /**
     * Called from the handler thread and the executor threads; stopSelf runs as soon as both
     * counters are zero.
     */
    public final void stopIfIdle() {
        if (uploadCount.get() == 0 && deleteCount.get() == 0) {
            stopSelf();
        }
    }
    /**
     * Paired with acquireLock in each command's canExecute; the command callbacks call it when
     * they finish or skip.
     */
    public final void releaseSynchronizer() {
         synchronizer.unlock();
    }
    /**
     * Besides answering, it marks the service stopped and calls stopSelf when running is false or
     * the counters were cleared, so callers can just return.
     */
    public final boolean isServiceRunning() {
        boolean result = true;
        if (!running || totalCount == null || completedCount == null) {
            result = false;
            running = false;
            try {
                stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Builds the client list for a batch: videos get their thumbnail path, pictures their file
     * path and other types a null path.
     */
    public final ArrayList<ImportItem> buildImportItems(ArrayList<Media> list) {
        ArrayList<ImportItem> result = new ArrayList<>();
        for (Media me : list) {
            if (me != null) {
                String res = null;
                if(me.getGalleryType() == TypeElementGallery.VIDEO) {
                    res = VideoThumbnailUtils.getVideoThumbnailPath(me.getFilePath(), getApplicationContext());
                }
                res = me.getGalleryType() == TypeElementGallery.PICTURE ? me.getFilePath() : res;
                ImportItem item = new ImportItem(me.getUpdatedAt(), me.getMediaId(), res, 0, me.getGalleryType());
                // Duplicates are dropped through ImportItem's equals, so totalCount counts each
                // item once; every non-null item still goes through addPendingItem.
                if (!result.contains(item)) {
                    result.add(item);
                }
                addPendingItem(item);
            }
        }
        // Replaces the total rather than adding to it, so each batch resets the count to its own
        // size.
        if (totalCount != null) {
            totalCount.set(result.size());
        }
        // Sent to the service's own messenger with what 4; IncomingHandler then forwards the list
        // to every registered client.
        Message msg = Message.obtain();
        try {
            msg.obj = result;
            msg.what = 4;
            if (messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Adds or updates the pending item with the same getDateTaken value, returning on the first
     * match.
     */
    public final synchronized void addPendingItem(ImportItem item) {
        if(pendingItems == null) {
            return;
        }
        boolean exist = false;
        synchronized (pendingLock) {
            for (Iterator<ImportItem> iterator = pendingItems.iterator(); iterator.hasNext(); ) {
                ImportItem me = iterator.next();
                // A getRotation value of 100 or less only ever raises the stored one: stored 40
                // with incoming 70 gives 70, incoming 20 leaves 40. A value above 100 removes the
                // stored entry, and the incoming item is not added.
                if (me.getDateTaken() == item.getDateTaken()) {
                    exist = true;
                    if (item.getRotation() <= 100) {
                        if (item.getRotation() > me.getRotation()) {
                            me.setRotation(item.getRotation());
                        }
                    } else {
                        iterator.remove();
                    }
                    break;
                }
            }
            // An item with no match is added whatever its value.
            if (!exist) {
                pendingItems.add(item);
            }
            // Stops only once both queues are idle too, as items still queued are not in the list yet.
            if(pendingItems.size() == 0) {
                stopIfIdle();
            }
        }
    }
    /**
     * Removes the first entry with the same getDateTaken value; when there is none, the list is
     * unchanged.
     */
    public final void removePendingItem(ImportItem item) {
        if(pendingItems == null) {
            return;
        }
        synchronized (pendingLock) {
            for (Iterator<ImportItem> iterator = pendingItems.iterator(); iterator.hasNext(); ) {
                ImportItem me = iterator.next();
                if (me.getDateTaken() == item.getDateTaken()) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
    /**
     * Records the item's progress in pendingItems and forwards it to clients with what 5.
     */
    public final void notifyItemProgress(long albumId, long mediaId, String path, int progress, TypeElementGallery image) {
        Message msg = Message.obtain();
        try {
            ImportItem item = new ImportItem(albumId, mediaId, path, progress, image);
            addPendingItem(item);
            msg.obj = item;
            msg.what = 5;
            if (messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Drops the item from pendingItems and forwards it with what 10, which IncomingHandler sends
     * together with the remaining list.
     */
    public final void notifyItemRemoved(long albumId, long mediaId, String path, int progress, TypeElementGallery image) {
        Message msg = Message.obtain();
        try {
            ImportItem item = new ImportItem(albumId, mediaId, path, progress, image);
            removePendingItem(item);
            msg.obj = item;
            msg.what = 10;
            if (messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sent with what 7 and the eventId stored as the item's timestamp; pendingItems is left as it
     * is.
     */
    public final void notifyItemUploaded(long albumId, long mediaId, String path, int progress, TypeElementGallery img, long eventId) {
        Message msg = Message.obtain();
        try {
            ImportItem item = new ImportItem(albumId, mediaId, path, progress, img);
            item.setTimestamp(eventId);
            msg.obj = item;
            msg.what = 7;
            if (messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Ids of comments still in SENDING status; the caller opens and closes db.
     */
    public final List<Long> getPendingCommentIds(SQLiteDatabase db) {
        ArrayList<Long> result = new ArrayList<>();
        Cursor cursor = db
                .query("COMMENT",
                        new String[]{"_id"},
                        "status=" +
                                CommentItem.StatusComment.SENDING.getCode(),
                        null, null, null,
                        null);
        while (cursor.moveToNext()) {
            result.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return result;
    }
    /**
     * Ids of media rows in DELETING status with fewer than three delete attempts: a row with
     * delete_attempt 2 is returned, one with 3 is not.
     */
    public final List<Long> getPendingDeleteIds(SQLiteDatabase db) {
        ArrayList<Long> result = new ArrayList<>();
        Cursor cursor = db
                .query("MEDIA",
                        new String[]{"_id"},
                        "status=" +
                                SyncServiceStatus.DELETING.getValue() + " AND delete_attempt < 3",
                        null, null, null,
                        null);
        while (cursor.moveToNext()) {
            result.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return result;
    }
    /**
     * Blocks until the synchronizer grants the tag for this key, and throws InterruptedException
     * if interrupted while waiting.
     */
    public final void acquireLock(KeyAcquireLock keyLock) throws InterruptedException {
        String s = "Getting tag for id=" + keyLock.id;
        Object tag;
        // Only the map lookup and insert happen under tagLock, so waiting on one item's tag does
        // not hold up lookups for other keys.
        synchronized (tagLock) {
            tag = lockTags.get(keyLock);
            if (tag == null) {
                String s2 = "Creating new tag per id=" + keyLock.id;
                tag = new Object();
                lockTags.put(keyLock, tag);
            }
        }
        String s2 = "Trying to lock tag id=" + keyLock.id;
        // One tag object per (id, type) pair, so the same item in the same role always maps to the
        // same monitor.
        synchronizer.lock(tag);
        String s3 = "Tag locked for id=" + keyLock.id;
    }
    /**
     * Runs on the main thread, both for client register and unregister messages and for updates
     * the service sends to itself.
     */
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 1 registers a client, 2 unregisters it; the other codes are forwarded to every client
            switch (msg.what) {
                case 1:
                    clients.add(msg.replyTo);
                    break;
                case 2:
                    clients.remove(msg.replyTo);
                    break;
                // Each forward builds a new Message, as a message already handed to send cannot be
                // sent again; the loop walks backwards so removing a dead client does not skip the
                // next one.
                case 5: {
                    int value = msg.arg1;
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        try {
                            Message _msg = Message.obtain(null,
                                    5, value, 0);
                            if (_msg != null) {
                                _msg.obj = msg.obj;
                                clients.get(i).send(_msg);
                            }
                        } catch (RemoteException e) {
                            clients.remove(i);
                        }
                    }
                } break;
                case 4: {
                    int value = msg.arg1;
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        try {
                            Message _msg = Message.obtain(null,
                                    4, value, 0);
                            if (_msg != null) {
                                _msg.obj = msg.obj;
                                clients.get(i).send(_msg);
                            }
                        } catch (RemoteException e) {
                            clients.remove(i);
                        }
                    }
                } break;
                case 7: {
                    int value = msg.arg1;
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        try {
                            Message _msg = Message.obtain(null,
                                    7, value, 0);
                            if (_msg != null) {
                                _msg.obj = msg.obj;
                                clients.get(i).send(_msg);
                            }
                        } catch (RemoteException e) {
                            clients.remove(i);
                        }
                    }
                } break;
                // Answers with the current pendingItems list itself, so a client can get the full
                // progress state after registering.
                case 9: {
                    int value = msg.arg1;
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        try {
                            Message _msg = Message.obtain(null, 9, value, 0);
                            if (_msg != null) {
                                _msg.obj = pendingItems;
                                clients.get(i).send(_msg);
                            }
                        } catch (RemoteException e) {
                            clients.remove(i);
                        }
                    }
                } break;
                // The removed item and the remaining pending list travel in a Bundle set as the
                // forwarded message's obj.
                case 10: {
                    int value = msg.arg1;
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        try {
                            Bundle b = new Bundle();
                            b.putParcelable("import_item", (ImportItem) msg.obj);
                            b.putParcelableArrayList("pending_list", pendingItems);
                            Message _msg = Message.obtain(null, 10, value, 0, b);
                            if (_msg != null) {
                                msg.setData(b);
                                clients.get(i).send(_msg);
                            }
                        } catch (RemoteException e) {
                            clients.remove(i);
                        }
                    }
                } break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
