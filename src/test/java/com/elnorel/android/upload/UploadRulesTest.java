/*
 * Checks the upload rules one at a time, each test with its own account so server state does not
 * carry over between them. Rows go straight into the media table through queue, and the sync
 * service is started by hand with a new start id each time. The test therefore decides when each
 * run happens and reads the result from the media row: either gone, or holding its attempt count
 * in position. It also reads the server's album counts. The last test drives the service's lock
 * directly from threads to show that the key is the item id together with its type.
 */
package com.elnorel.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import com.elnorel.android.TestWait;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.services.SyncService.KeyAcquireLock;
import com.elnorel.android.util.ElnorelAPI;
import com.elnorel.android.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules of the picture upload: which failures drop a row, the retry limit, duplicates, the watermark, the offline queue, the lock. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    /**
     * Robolectric's application, shared by the database helpers and the services in every test
     * here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Adds a pending gallery picture row for the file in the given album and returns the row id;
     * getMedia returns null for that id once the row's upload has ended for good.
     */
    private long queue(long albumId, File file) {
        return DBCommand.insertMedia(context, albumId, file.getPath(), null, ElementGallery.TypeElementGallery.PICTURE, Media.TypeOriginMedia.GALLERY);
    }

    @Test
    public void dropsARowOn404AndRetriesOtherFailuresThreeTimes() throws Exception {
        Phone phone = new Phone(context, "rules-retry@example.com");
        File beach = phone.picture("beach.jpg", 400);
        ServiceController<SyncService> sync = phone.syncService();
        Album gone = phone.album("Gone");
        // Deleting the album on the server before queuing makes the upload fail with 404, and that
        // row is dropped at once rather than retried.
        new RestRequest(context).delete(ElnorelAPI.ALBUMS_URL + gone.getAlbumId() + "/");
        long dropped = queue(gone.getAlbumId(), beach);
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 1);
        // A dropped row reads back as null, the same as one that uploaded, so the test relies on
        // the album being gone.
        TestWait.until(() -> DBCommand.getMedia(context, dropped) == null);

        // the server no longer takes the phone's key (401): each run counts an attempt and sets the retry 4 s later
        ElnorelPref.getPreferences(context).edit().putString("user_key", "expired").commit();
        long retried = queue(phone.album.getAlbumId(), beach);
        // The shadow lets the test see the retry alarm each failed run schedules and take the
        // intent it would fire.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent start = SyncIntent.buildTypeThreeIntent(context);
        // Each pass replays the intent of the previous alarm with start ids 2, 3 and 4, so the
        // runs go through the retry path, not a fresh start.
        for (int attempt = 1; attempt <= 3; attempt++) {
            sync.withIntent(start).startCommand(0, attempt + 1);
            // Copied into an effectively final local because the lambda below can't capture the
            // changing loop variable.
            int expected = attempt;
            // position holds the attempt count: after pass n it reads n.
            TestWait.until(() -> DBCommand.getMedia(context, retried).getPosition() == expected);
            TestWait.until(() -> alarms.peekNextScheduledAlarm() != null);
            // The alarm must be set about 4000 ms from now; the 1000 ms tolerance covers the time
            // the run took, so anything from 3000 to 5000 ms later passes.
            assertEquals(SystemClock.elapsedRealtime() + 4000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
            // getNextScheduledAlarm removes the alarm, unlike peek, so the next pass waits for a
            // newly scheduled one instead of seeing this one again.
            start = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        }
        // After three failed attempts the row is no longer among the ids the service picks up.
        assertFalse(DBCommand.getPendingPictureIds().contains(retried));
        // A fifth start with the last alarm's intent; the fixed sleep and idle give a run time to
        // act, since there is no change to poll for if it does nothing.
        sync.withIntent(start).startCommand(0, 5);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Still 3: no fourth attempt was counted, so three is the limit.
        assertEquals(3, DBCommand.getMedia(context, retried).getPosition());
    }

    @Test
    public void sendsAFileOnlyOnceToAnAlbumByItsSignature() throws Exception {
        Phone phone = new Phone(context, "rules-duplicate@example.com");
        File beach = phone.picture("beach.jpg", 400);
        long album = phone.album.getAlbumId(), other = phone.album("Other").getAlbumId();
        ServiceController<SyncService> sync = phone.syncService();
        // Recording the signature for album alone makes the file a duplicate there but not in
        // other.
        DBCommand.saveUploadedItem(context, album, FileUtil.getFileSignature(beach));
        // Both rows point at the same file and differ only in their target album.
        long again = queue(album, beach), elsewhere = queue(other, beach);
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 1);
        // Both rows leave the queue; the counts below show which one actually reached the server.
        TestWait.until(() -> DBCommand.getMedia(context, again) == null && DBCommand.getMedia(context, elsewhere) == null);
        assertEquals(0, phone.count(album));
        assertEquals(1, phone.count(other));

        // the file changed since: another signature, so it goes up
        assertTrue(beach.setLastModified(beach.lastModified() - 60_000));
        long edited = queue(album, beach);
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 2);
        TestWait.until(() -> DBCommand.getMedia(context, edited) == null);
        // One item now: the edited file went up to the album that had refused the unchanged one.
        assertEquals(1, phone.count(album));
    }

    @Test
    public void burnsTheAlbumsWatermarkIntoThePicture() throws Exception {
        Phone phone = new Phone(context, "rules-watermark@example.com");
        File beach = phone.picture("beach.jpg", 400);
        // The watermark text is set only on the phone's album row, so the upload itself must draw
        // it into the image.
        ContentValues settings = new ContentValues();
        settings.put("album_id", phone.album.getAlbumId());
        settings.put("album_watermark", "Eversnap");
        DBCommand.updateAlbumDetails(context, settings);
        long queued = queue(phone.album.getAlbumId(), beach);
        phone.syncService().withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 1);
        TestWait.until(() -> DBCommand.getMedia(context, queued) == null);

        // image_full is a path relative to the base URL, so it is joined to getBaseUrl below.
        String full = phone.items(phone.album.getAlbumId()).getJSONObject(0).getString("image_full");
        try (InputStream in = new URL(ElnorelAPI.getBaseUrl() + full).openStream()) {
            // Decoded from the server's copy, so the pixel checks are on what was actually sent.
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertTrue(Color.green(uploaded.getPixel(50, 50)) > 100); // the photo
            assertTrue(Color.green(uploaded.getPixel(316, 267)) < 90); // the mark, bottom right
        }
    }

    @Test
    public void offlineTheQueueWaitsForTheNetwork() throws Exception {
        Phone phone = new Phone(context, "rules-offline@example.com");
        File beach = phone.picture("beach.jpg", 400);
        ServiceController<SyncService> sync = phone.syncService();
        long waiting = queue(phone.album.getAlbumId(), beach);
        // With the network reported down, the run must leave the row untouched: no attempt counted
        // and position still 0.
        phone.online(false);
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 1);
        // Fixed sleep then idle, because a run that does nothing changes no state that could be
        // polled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DBCommand.getMedia(context, waiting).getPosition());
        assertEquals(0, phone.count(phone.album.getAlbumId()));

        // Back online, a new start id picks the same row up; no alarm or retry count is involved.
        phone.online(true);
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 2);
        TestWait.until(() -> DBCommand.getMedia(context, waiting) == null);
        assertEquals(1, phone.count(phone.album.getAlbumId()));
    }

    @Test
    public void aCommandWaitsForTheLockOfTheSameItem() throws Exception {
        // Only the service object is used; its lock is taken and released directly, with no
        // command started.
        SyncService service = new Phone(context, "rules-lock@example.com").syncService().get();
        // The test thread holds the picture key for item 7 before either thread starts.
        service.acquireLock(new KeyAcquireLock(7, KeyAcquireLock.TypeAcquireLock.PICTURE));
        AtomicBoolean sameItem = new AtomicBoolean(), otherType = new AtomicBoolean();
        Thread same = lockIn(service, new KeyAcquireLock(7, KeyAcquireLock.TypeAcquireLock.PICTURE), sameItem);
        Thread other = lockIn(service, new KeyAcquireLock(7, KeyAcquireLock.TypeAcquireLock.VIDEO), otherType);
        // The video key with the same id is not blocked, so that thread ends well within 2 s; the
        // same-key thread gets 500 ms and must still be waiting.
        other.join(2000);
        same.join(500);
        assertTrue(otherType.get());
        assertFalse(sameItem.get());
        // releaseSynchronizer takes no key; releasing here lets the waiting same-key thread take
        // the lock, which the join below waits for.
        service.releaseSynchronizer();
        same.join(2000);
        assertTrue(sameItem.get());
    }

    /**
     * Starts a thread that takes the key, sets the flag and releases the lock at once; the flag
     * stays false for as long as acquireLock blocks.
     */
    private static Thread lockIn(SyncService service, KeyAcquireLock key, AtomicBoolean locked) {
        Thread thread = new Thread(() -> {
            try {
                service.acquireLock(key);
                locked.set(true);
                service.releaseSynchronizer();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        return thread;
    }
}
