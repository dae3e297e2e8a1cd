/*
 * Runs UploadVideoCommand directly, without the sync service, to test how a multipart video upload
 * resumes. In the first run the file disappears once a full part has been sent. The command then
 * stores its resume state as JSON in the media row's title: the next part number and the tags of
 * the parts already sent. The second run, with the file back, must send only the remaining bytes
 * and end with the server's copy equal to the original. A second test revokes the key and checks
 * that the row is kept.
 */
package com.elnorel.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazonaws.event.ProgressListenerCallbackExecutor;
import com.elnorel.android.commands.SynchronizedProgressListener;
import com.elnorel.android.commands.UploadVideoCommand;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.google.common.util.concurrent.MoreExecutors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

/** A video upload that failed after its first 5 MiB part goes on from the second part; one that the server refuses stays queued. */
@RunWith(RobolectricTestRunner.class)
public class VideoResumeTest {

    /**
     * One part, 5,242,880 bytes; the 12 MiB video thus needs three parts of 5, 5 and 2 MiB.
     */
    static final long PART = 5 * 1024 * 1024;

    @Test
    public void resumesAfterAFailedPart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(context, "video-resume@example.com");
        // away is where the file is moved to make it unreadable during the first run.
        File party = phone.video("party.mp4", 4500, 12 * 1024 * 1024), away = new File(party.getPath() + ".away");
        byte[] content = Files.readAllBytes(party.toPath());
        long id = DBCommand.insertMedia(context, phone.album.getAlbumId(), party.getPath(), 5, ElementGallery.TypeElementGallery.VIDEO,
                Media.TypeOriginMedia.GALLERY);

        // the file can't be read any more once the first part is sent (the card went away); the SDK reports
        // progress on a thread of its own, so it reports on this one here, and the file is gone before part 2 opens
        ExecutorService sdkExecutor = ReflectionHelpers.getStaticField(ProgressListenerCallbackExecutor.class, "executor");
        ReflectionHelpers.setStaticField(ProgressListenerCallbackExecutor.class, "executor", MoreExecutors.newDirectExecutorService());
        try {
            upload(context, id, new SynchronizedProgressListener() {
                @Override
                public void onProgress(long transferred, long total) {
                    // The first callback at or past one part moves the file; later calls find no
                    // source, and renameTo just returns false.
                    if (transferred >= PART) party.renameTo(away);
                }
            });
        } finally {
            // Restored in finally because the field is static and would otherwise carry the direct
            // executor into every later test in the same JVM.
            ReflectionHelpers.setStaticField(ProgressListenerCallbackExecutor.class, "executor", sdkExecutor);
        }
        // After a failed run the title column holds the resume state as JSON.
        JSONObject resume = new JSONObject(DBCommand.getMedia(context, id).getTitle());
        // Part 2 is next, and listetag holds one entry, the tag of part 1.
        assertEquals(2, resume.getInt("partToSend"));
        assertEquals(1, resume.getJSONArray("listetag").length());
        // Nothing appears on the server until every part is sent and the upload is recorded.
        assertEquals(0, phone.count(phone.album.getAlbumId()));

        assertTrue(away.renameTo(party));
        SynchronizedProgressListener sent = new SynchronizedProgressListener() {
            @Override
            public void onProgress(long transferred, long total) {
            }
        };
        // upload returns what onFinished received, which is above zero for this finished run.
        assertTrue(upload(context, id, sent) > 0);
        // Only bytes after the first part are counted, content.length minus 5,242,880; for a
        // 12,582,912-byte file that is 7,340,032.
        assertEquals(content.length - PART, sent.transferred);
        // The row is deleted once the upload has finished.
        assertNull(DBCommand.getMedia(context, id));
        try (InputStream in = new URL(phone.items(phone.album.getAlbumId()).getJSONObject(0).getString("url")).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void aVideoTheServerRefusesStaysQueued() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(context, "video-refused@example.com");
        File party = phone.video("party.mp4", 4500, 1024 * 1024);
        long id = DBCommand.insertMedia(context, phone.album.getAlbumId(), party.getPath(), 5, ElementGallery.TypeElementGallery.VIDEO,
                Media.TypeOriginMedia.GALLERY);
        // the server no longer takes the phone's key
        ElnorelPref.getPreferences(context).edit().putString("user_key", "revoked").commit();
        upload(context, id, new SynchronizedProgressListener() {
            @Override
            public void onProgress(long transferred, long total) {
            }
        });
        // The refused upload keeps its row, unlike a picture whose album is gone.
        assertNotNull(DBCommand.getMedia(context, id));
    }

    /** One run of the video upload, as the sync service runs it; its result. */
    static long upload(Context context, long id, SynchronizedProgressListener progress) {
        // A one-element array so the anonymous subclass can hand the result back out.
        long[] result = new long[1];
        UploadVideoCommand command = new UploadVideoCommand(context, id) {
            @Override
            public void onFinished(long mediaId, boolean successful, long results) {
                result[0] = results;
            }

            @Override
            public boolean canExecute(long mediaId) {
                // Always true, so the command runs without the checks it would otherwise make
                // before executing.
                return true;
            }

            @Override
            public void onSkipped() {
            }
        };
        command.setProgressListener(progress);
        // run works on the calling thread, so result[0] has been set by the time it returns.
        command.run();
        return result[0];
    }
}
