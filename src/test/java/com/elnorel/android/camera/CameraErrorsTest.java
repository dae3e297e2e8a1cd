/*
 * Drives the photo and video camera screens into failure states under Robolectric and checks the
 * message each shows and what the screen does next. Each test uses CameraDevice helpers to make an
 * album and a device, then sets up the failing condition. The conditions are a camera disabled by
 * device policy, or external storage that is removed, being checked, or nearly full. Results are
 * read from the latest shadowed alert dialog or toast, and from whether a picture or a recorder
 * was started. The storage tests loop over a table of state, free bytes and expected message,
 * tearing the screen down after every row so the next row starts from a new screen.
 */
package com.elnorel.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.elnorel.android.R;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.camera.CameraActivity;
import com.elnorel.android.frags.camera.VideoCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 3: the errors the camera screens check, each with its message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraErrorsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Runs before every test so each one starts from a freshly prepared CameraDevice; false is
        // the same argument the photo and video job tests pass.
        CameraDevice.setUp(false);
    }

    /**
     * Reads the message of the most recently shown dialog, so a dialog must have been shown first,
     * and ShadowAlertDialog must be reset between screens or the previous screen's dialog is read.
     */
    private static String message() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aCameraThatCannotBeOpenedIsToldAndLeft() throws Exception {
        Album album = CameraDevice.album("camera-disabled@example.com", "Locked");
        // An active device admin is registered so that setCameraDisabled takes effect and the
        // camera cannot be opened on either screen.
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "DeviceAdmin");
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);

        Intent entry = TakePhotoTest.cameraIntent(album);
        // setup() runs create, start and resume; the failed camera open inside them both shows the
        // dialog and starts another activity.
        CameraActivity photo = Robolectric.buildActivity(CameraActivity.class, entry).setup().get();
        assertEquals("Cannot connect to the camera.", message());
        // getIntExtra defaults to 0, so an intent without the filter_action extra fails this check
        // instead of passing it.
        assertEquals(4, shadowOf(photo).getNextStartedActivity().getIntExtra("filter_action", 0));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button's handler may post work, so the main looper is idled before the
        // finishing state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.isFinishing());

        // Without this reset, message() would still return the photo screen's dialog and the video
        // check would pass on stale data.
        ShadowAlertDialog.reset();
        VideoCamera video = Robolectric.buildActivity(VideoCamera.class, new Intent(app, VideoCamera.class)
                .putExtras(entry.getExtras())).setup().get();
        assertEquals("Cannot connect to the camera.", message());
        assertEquals(4, shadowOf(video).getNextStartedActivity().getIntExtra("filter_action", 0));
        // Unlike the photo screen, which finishes only after the neutral button, the video screen
        // is already finishing right after setup.
        assertTrue(video.isFinishing());
    }

    @Test
    public void photoStorageMissingPreparingOrFull() throws Exception {
        Album album = CameraDevice.album("photo-storage@example.com", "Storage");
        // Each row is storage state, free bytes, expected toast; 49999999 is just under 50,000,000
        // bytes and must warn, while 50003968 (exactly 12208 blocks of 4096) is just over it and
        // must show nothing.
        String[][] cases = {
                {Environment.MEDIA_REMOVED, "400000000", "No storage available. Insert an SD card to take photos."},
                {Environment.MEDIA_CHECKING, "400000000", "Preparing the SD card…"},
                {Environment.MEDIA_MOUNTED, "49999999", "The storage is almost full. Free some space to take photos."},
                {Environment.MEDIA_MOUNTED, "50003968", null}};
        for (String[] c : cases) {
            // Clears the previous row's toast so a null expectation is not satisfied or broken by
            // an earlier message.
            ShadowToast.reset();
            ActivityController<CameraActivity> screen = TakePhotoTest.openCamera(TakePhotoTest.cameraIntent(album));
            CameraActivity camera = screen.get();
            // For photos the storage state and free bytes are set after the screen is open, so the
            // check happens when the shutter is pressed.
            ShadowEnvironment.setExternalStorageState(c[0]);
            CameraDevice.freeBytes(Long.parseLong(c[1]));
            camera.findViewById(R.id.shutter_button).performClick();
            // The assert message names the row's state and bytes so a failure shows which case
            // broke; a null expectation means no toast at all.
            assertEquals(c[0] + " " + c[1], c[2], CameraDevice.toast());
            // A picture is requested exactly when the row expects no message, so every error row
            // must also block the capture.
            assertEquals(c[2] == null, CameraDevice.pictureRequested(camera.camera));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void videoStorageMissingPreparingOrFull() throws Exception {
        Album album = CameraDevice.album("video-storage@example.com", "Storage");
        String[][] cases = {
                {Environment.MEDIA_REMOVED, "400000000", "No storage available. Insert an SD card to record videos."},
                {Environment.MEDIA_CHECKING, "400000000", "Preparing the SD card…"},
                {Environment.MEDIA_MOUNTED, "49999999", "The storage is almost full. Free some space to record videos."},
                {Environment.MEDIA_MOUNTED, "50003968", null}};
        for (String[] c : cases) {
            ShadowToast.reset();
            // For video the state and free bytes are set before the screen is built, and the toast
            // is only read after the surface is ready, the phone is turned to 270 and 300 ms of
            // main-looper time have run.
            ShadowEnvironment.setExternalStorageState(c[0]);
            CameraDevice.freeBytes(Long.parseLong(c[1]));
            ActivityController<VideoCamera> screen = Robolectric.buildActivity(VideoCamera.class,
                    new Intent(app, VideoCamera.class).putExtras(TakePhotoTest.cameraIntent(album).getExtras())).setup();
            VideoCamera video = screen.get();
            CameraDevice.surfaceReady(video);
            CameraDevice.hold(270);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(c[0] + " " + c[1], c[2], CameraDevice.toast());

            video.findViewById(R.id.shutter_button).performClick();
            // The private recorder field becomes non-null only when recording starts, so only the
            // last row's shutter click may start one.
            assertEquals(c[2] == null, ReflectionHelpers.getField(video, "recorder") != null);
            // The screen is torn down at the end of each row so the next row builds a new
            // VideoCamera.
            screen.pause().stop().destroy();
        }
    }
}
