/*
 * Exercises the video recording screen from start to end. It reaches VideoCamera through the photo
 * camera's mode bar, records, stops, and answers the review dialog. It then checks the output
 * file, the media store row, the upload queue, the thumbnail and the sync service start. The
 * helpers are called in order: openRecorder builds the photo screen, taps its video button and
 * builds VideoCamera from the intent that tap started. record presses the shutter and fills the
 * recorder's output path with bytes and metadata the screen reads back when saving, and
 * answerReview taps a button of the latest dialog. The recorder is read from VideoCamera's private
 * recorder field, which is null whenever no recording runs.
 */
package com.elnorel.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.camera.CameraActivity;
import com.elnorel.android.frags.camera.VideoCamera;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.WSFolderUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Job 2: record a video with the in-app camera, reached from the photo camera's video button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordVideoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Runs before every test so each recording starts from a freshly prepared CameraDevice.
        CameraDevice.setUp(false);
    }

    /** Camera entry, then the video button; the recorder's preview runs once the phone is turned to landscape. */
    private VideoCamera openRecorder(String email) throws Exception {
        // The album title becomes the name of the folder the video is written to, checked later as
        // "Party".
        Album album = CameraDevice.album(email, "Party");
        ActivityController<CameraActivity> photo = Robolectric.buildActivity(CameraActivity.class,
                TakePhotoTest.cameraIntent(album)).setup();
        // The photo screen needs its surface ready and the looper idled before its mode bar
        // buttons are used.
        CameraDevice.surfaceReady(photo.get());
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) photo.get().findViewById(R.id.mode_bar)).getChildAt(2).performClick();
        // The video screen is built from the intent the photo screen started, so it carries
        // whatever album extras the photo screen passes on.
        Intent next = shadowOf(photo.get()).getNextStartedActivity();
        // The photo screen is paused and stopped, as when another activity comes to the front,
        // before VideoCamera is created.
        photo.pause().stop();
        VideoCamera video = Robolectric.buildActivity(VideoCamera.class, next).setup().get();
        CameraDevice.surfaceReady(video);
        CameraDevice.hold(270);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    private static MediaRecorder recorder(VideoCamera video) {
        // Private field read by reflection; its null or non-null value is how the tests tell
        // whether a recording is running.
        return ReflectionHelpers.getField(video, "recorder");
    }

    /** Shutter: the recording starts; the encoder writes a 2 s file, whose middle frame makes the thumbnail. */
    private static String record(VideoCamera video) throws Exception {
        video.findViewById(R.id.shutter_button).performClick();
        // The test writes the file itself at the path the screen gave the recorder, so later code
        // that reads or measures it finds content.
        String path = shadowOf(recorder(video)).getOutputPath();
        Files.write(new File(path).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // Metadata of 320x240 and 2000 ms; the frame at 1,000,000 microseconds is the 1 s middle
        // of the 2 s clip.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return path;
    }

    private static void answerReview(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsAVideoIntoTheAlbum() throws Exception {
        VideoCamera video = openRecorder("video-record@example.com");
        assertEquals(View.VISIBLE, video.findViewById(R.id.shutter_button).getVisibility());
        String path = record(video);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(video)).getState());
        assertEquals("Party", new File(path).getParentFile().getName());
        // The recorder is limited to 60000 ms, the 60 s maximum the countdown counts toward.
        assertEquals(60000, shadowOf(recorder(video)).getMaxDuration());

        // the countdown near the maximum length (60 s, warned at 50 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(View.VISIBLE, video.findViewById(R.id.countdown_layout).getVisibility());
        assertEquals("10 seconds left", ((TextView) video.findViewById(R.id.record_countdown)).getText().toString());
        assertEquals("00:50", ((TextView) video.findViewById(R.id.elapsed_time)).getText().toString());
        Screen.write(video, "video");

        // Three more seconds bring the clip to 53 s, so the shutter stops it before the 60 s
        // limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        video.findViewById(R.id.shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping clears the recorder field before the review dialog is answered.
        assertNull(recorder(video));
        // The positive button keeps the video, which triggers the queue, media store and sync
        // checks below.
        answerReview(DialogInterface.BUTTON_POSITIVE);

        List<ContentValues> queue = CameraDevice.media();
        assertEquals(1, queue.size());
        // The queue's uri and the media store's data column both hold the same file path the
        // recorder wrote.
        assertEquals(path, queue.get(0).getAsString("uri"));
        assertEquals(path, CameraDevice.MediaStoreProvider.rows.get(0).getAsString(MediaStore.Video.Media.DATA));
        assertEquals(ElementGallery.TypeElementGallery.VIDEO.getCode(), (int) queue.get(0).getAsInteger("type"));
        assertNotNull(queue.get(0).getAsInteger("duration_video"));
        // The thumbnail file is named from the video file's name and must be non-empty, built from
        // the frame added in record.
        assertTrue(new File(WSFolderUtil.getThumbnailPath(new File(path).getName(), app)).length() > 0);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // The sync intent carries the queued row's id and the video type, tying the service run to
        // this row.
        assertEquals((long) queue.get(0).getAsLong("_id"), SyncIntent.getId(sync));
        assertEquals(ElementGallery.TypeElementGallery.VIDEO.getCode(), SyncIntent.getElementType(sync));
    }

    @Test
    public void retakeQueuesNothing() throws Exception {
        VideoCamera video = openRecorder("video-retake@example.com");
        record(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        video.findViewById(R.id.shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button is the retake answer, which throws the clip away.
        answerReview(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(CameraDevice.media().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // After a retake the shutter is usable again and the retake button stays visible.
        assertTrue(video.findViewById(R.id.shutter_button).isEnabled());
        assertEquals(View.VISIBLE, video.findViewById(R.id.retake_button).getVisibility());
    }

    @Test
    public void stopsAtTheSizeLimitLeftByTheFreeSpace() throws Exception {
        // Free bytes are set before the screen opens, since the size limit is derived from them
        // when recording starts.
        CameraDevice.freeBytes(120_000_000L);
        VideoCamera video = openRecorder("video-limit@example.com");
        record(video);
        MediaRecorder recorder = recorder(video);
        // Free space counts whole 4096-byte blocks: 120000000 / 4096 = 29296 blocks, 119996416
        // bytes; minus the 50,000,000 reserve gives a 69996416-byte limit.
        long free = 120_000_000L / 4096 * 4096;
        assertEquals(free - 50_000_000L, shadowOf(recorder).getMaxFileSize());

        // the encoder reports the limit
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching the limit stops and clears the recorder, shows the size-limit toast and opens
        // the review dialog, as a shutter stop would.
        assertNull(recorder(video));
        assertEquals("The video reached the size limit.", CameraDevice.toast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
