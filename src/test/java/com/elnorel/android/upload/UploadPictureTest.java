/*
 * Drives the whole picture upload path under Robolectric, from the album screen to the server and
 * the status bar. A Phone fixture supplies the account, a picture file, the sync service and an
 * open album screen. The picture is imported through the screen, and the test waits for one
 * pending row. It then holds the service's lock for that row so the screen can show it first,
 * starts the service and releases the lock. Finally it checks the server's copy, the recorded file
 * signature, the progress values sent to a registered messenger and the last notification.
 */
package com.elnorel.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.elnorel.android.Screen;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.ImportItem;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A queued photo goes up in the background; the album screen and the status bar follow it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UploadPictureTest {

    @Test
    public void uploadsAQueuedPictureInTheBackground() throws Exception {
        // Robolectric's application; the database helpers, the service and the notification lookup
        // all read through it.
        Context context = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(context, "upload-picture@example.com");
        File beach = phone.picture("beach.jpg", 400);
        ServiceController<SyncService> sync = phone.syncService();
        GalleryContainer album = phone.openAlbum();
        // Registered before the upload starts so no progress message is missed; listen idles the
        // main looper so the service has the registration by the time it returns.
        List<Integer> progress = listen(sync.get());
        album.importMedia(Media.TypeOriginMedia.GALLERY, Collections.singletonList(beach.getPath()));
        // importMedia queues the row in the background, so the test polls until exactly one
        // pending row exists instead of reading it at once.
        TestWait.until(() -> DBCommand.getAllPendingMedia(context).size() == 1);

        // This media id is the key for the lock below and the value the album screen's first
        // element must carry while the photo is still local.
        long queued = DBCommand.getAllPendingMedia(context).get(0).getMediaId();
        // held here until the album screen shows the queued photo (the upload may be quicker than the screen)
        sync.get().acquireLock(new SyncService.KeyAcquireLock(queued, SyncService.KeyAcquireLock.TypeAcquireLock.PICTURE));
        // Start id 1 delivers the sync intent; the upload thread for this item then blocks on the
        // lock the test holds.
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 1);
        TestWait.until(() -> album.albumGallery.getSize() == 1 && album.albumGallery.getElements().get(0).getMediaId() == queued);
        // the service lists it as pending for the screens that ask
        TestWait.until(() -> sync.get().pendingItems.size() == 1 && sync.get().pendingItems.get(0).getDateTaken() == queued);
        // Frees the blocked upload; from here the row leaves the pending table and the done marker
        // is sent to the listener.
        sync.get().releaseSynchronizer();
        // Both conditions are awaited because they arrive by different paths: the row through the
        // database, the marker through the main-looper handler.
        TestWait.until(() -> DBCommand.getAllPendingMedia(context).isEmpty() && progress.contains(Integer.MAX_VALUE));

        // items returns the server's listing for the album as a JSON array, and its only element
        // is the uploaded photo.
        JSONObject photo = phone.items(phone.album.getAlbumId()).getJSONObject(0);
        assertEquals(ElementGallery.TypeElementGallery.PICTURE.getCode(), photo.getInt("type"));
        // The signature now maps to exactly this album, the record that later stops the same file
        // going to it twice.
        assertEquals(Collections.singletonList(phone.album.getAlbumId()), DBCommand.getUploadedIds(context, FileUtil.getFileSignature(beach)));
        // The first value reported is 0, and 100 appears somewhere before the done marker arrived.
        assertEquals(0, (int) progress.get(0));
        assertTrue(progress.contains(100));
        // Once uploaded, the screen's element switches from the local media id to the id the
        // server gave the photo.
        TestWait.until(() -> album.albumGallery.getSize() == 1 && album.albumGallery.getElements().get(0).getMediaId() == photo.optLong("id"));
        Screen.write(album, "uploaded");

        // Read from the shadow NotificationManager after the upload ended, so this is the final
        // state posted under id 77.
        Notification end = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(77);
        assertEquals("Your photos and videos are uploaded", end.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("1/1", end.extras.getString(Notification.EXTRA_INFO_TEXT));
    }

    /** Registers with the service as the album screen does; returns the progress it is sent (Integer.MAX_VALUE: done). */
    static List<Integer> listen(SyncService service) throws Exception {
        // Synchronized because the handler adds on the main looper while the test thread reads the
        // list in its waits.
        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        Message register = Message.obtain(null, 1);
        // The handler runs on the main looper, so replies are handled only as that looper runs.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what 5 are kept; the ImportItem they carry holds the progress
                // number in its rotation field.
                if (msg.what == 5) progress.add(((ImportItem) msg.obj).getRotation());
            }
        });
        service.messenger.send(register);
        // Idling the main looper lets the service handle the registration before the caller goes
        // on to start the upload.
        shadowOf(Looper.getMainLooper()).idle();
        return progress;
    }
}
