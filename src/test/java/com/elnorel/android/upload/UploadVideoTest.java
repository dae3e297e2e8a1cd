/*
 * Runs a video through the same path as the picture test. It is imported through the album screen,
 * and the item's VIDEO lock is held until the screen shows the queued row. Then the service
 * uploads it. The file is larger than one part, so it goes up in several. Afterwards the server's
 * stored bytes are compared with the local file, and the duration, the recorded signature and the
 * screen's switch to the server id are checked.
 */
package com.elnorel.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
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
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

/** A queued video goes up to S3 (here the local server) in parts, then is recorded on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UploadVideoTest {

    @Test
    public void uploadsAVideoInPartsThenRecordsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(context, "upload-video@example.com");
        File party = phone.video("party.mp4", 4500, 12 * 1024 * 1024);
        ServiceController<SyncService> sync = phone.syncService();
        GalleryContainer album = phone.openAlbum();
        album.importMedia(Media.TypeOriginMedia.GALLERY, Collections.singletonList(party.getPath()));
        TestWait.until(() -> DBCommand.getAllPendingMedia(context).size() == 1);

        long queued = DBCommand.getAllPendingMedia(context).get(0).getMediaId();
        // held here until the album screen shows the queued video (the upload may be quicker than the screen)
        sync.get().acquireLock(new SyncService.KeyAcquireLock(queued, SyncService.KeyAcquireLock.TypeAcquireLock.VIDEO));
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 1);
        TestWait.until(() -> album.albumGallery.getSize() == 1 && album.albumGallery.getElements().get(0).getMediaId() == queued);
        sync.get().releaseSynchronizer();
        // No progress listener is registered here, so the end is read only from the empty pending
        // table.
        TestWait.until(() -> DBCommand.getAllPendingMedia(context).isEmpty());

        JSONObject video = phone.items(phone.album.getAlbumId()).getJSONObject(0);
        assertEquals(ElementGallery.TypeElementGallery.VIDEO.getCode(), video.getInt("type"));
        assertEquals(5, video.getInt("duration"));
        // url is an absolute address and is opened directly, unlike a picture's relative
        // image_full.
        try (InputStream in = new URL(video.getString("url")).openStream()) {
            // Byte-for-byte equality shows the parts were joined in order, with nothing lost or
            // repeated.
            assertArrayEquals(Files.readAllBytes(party.toPath()), in.readAllBytes());
        }
        assertEquals(Collections.singletonList(phone.album.getAlbumId()), DBCommand.getUploadedIds(context, FileUtil.getFileSignature(party)));
        TestWait.until(() -> album.albumGallery.getSize() == 1 && album.albumGallery.getElements().get(0).getMediaId() == video.optLong("id"));
    }
}
