/*
 * Checks two things: the signatures of files already on the server reach the phone when the first
 * activity starts, and a queued copy of such a file is then skipped. The file is first posted
 * straight to the server as a multipart request, with its signature as fileId, while the local
 * table still knows nothing of it. Setting up FirstActivityContainer fills that table. A later
 * sync run then removes the queued row without a second upload.
 */
package com.elnorel.android.upload;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elnorel.android.TestWait;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.ElnorelAPI;
import com.elnorel.android.util.FileUtil;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Collections;

/** The ids of the files the user already uploaded come down at login, and such a file is not sent again. */
@RunWith(RobolectricTestRunner.class)
public class UploadedItemsTest {

    @Test
    public void fetchesUploadedFileIdsAtLoginAndSkipsThoseFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(context, "uploaded-ids@example.com");
        long albumId = phone.album.getAlbumId();
        File beach = phone.picture("beach.jpg", 400);
        String signature = FileUtil.getFileSignature(beach);
        // the same file went up earlier, from another phone
        RestRequest other = new RestRequest(context);
        // The boundary in this header must match setBoundary below, or the body's parts can't be
        // told apart.
        other.addHeader("content-type", "multipart/form-data; boundary=b0");
        other.postEntity(ElnorelAPI.PHOTOS_URL, MultipartEntityBuilder.create().setBoundary("b0").addBinaryBody("media", beach)
                .addTextBody("albumId", String.valueOf(albumId)).addTextBody("fileId", signature).build(), 201);
        // Still empty: posting through RestRequest records nothing on the phone.
        assertEquals(Collections.emptyList(), DBCommand.getUploadedIds(context, signature));

        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        // The fetch runs in the background after the activity's setup, so the test polls until the
        // album id appears.
        TestWait.until(() -> Collections.singletonList(albumId).equals(DBCommand.getUploadedIds(context, signature)));

        ServiceController<SyncService> sync = phone.syncService();
        long queued = DBCommand.insertMedia(context, albumId, beach.getPath(), null, ElementGallery.TypeElementGallery.PICTURE,
                Media.TypeOriginMedia.GALLERY);
        sync.withIntent(SyncIntent.buildTypeThreeIntent(context)).startCommand(0, 1);
        TestWait.until(() -> DBCommand.getMedia(context, queued) == null);
        // Still one item, the copy from the direct post; the queued row left the queue without
        // sending another.
        assertEquals(1, phone.count(albumId));
    }
}
