/*
 * Checks the rules the camera screens are built on. Util's orientation rounding, display
 * orientation and JPEG rotation parameter are tested directly, and so are Exif reading and
 * CameraActivity.writeExifData for orientation and location. Picture and preview size selection is
 * tested in CameraActivity and CameraSettings, and so is the shutter's focus-then-capture order.
 * The pure rules are called with chosen inputs and their outputs compared. The size and focus
 * checks open a real CameraActivity through TakePhotoTest.openCamera and inspect its shadowed
 * Camera. Every test starts from CameraDevice.setUp(true).
 */
package com.elnorel.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.camera.util.Util;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.camera.CameraActivity;
import com.elnorel.android.prefs.ElnorelPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The rules the camera jobs rest on: orientation, rotation and EXIF, picture size, the focus sequence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Runs before every test so each one starts from the same prepared device; true differs
        // from the false the photo and video job tests pass.
        CameraDevice.setUp(true);
    }

    @Test
    public void orientationRotationAndExif() throws Exception {
        // the device's angle, rounded with 5 degrees of hysteresis past the middle
        int unknown = OrientationEventListener.ORIENTATION_UNKNOWN;
        // With no previous orientation the angle goes to the nearest quarter turn: 359 rounds to 0
        // and 46 rounds to 90.
        assertEquals(0, Util.roundOrientation(359, unknown));
        assertEquals(90, Util.roundOrientation(46, unknown));
        // With 0 as the previous orientation the change point moves out from 45: 49 stays at 0 and
        // 50 becomes 90; on the other side, 315 stays at 0 and 310 becomes 270.
        assertEquals(0, Util.roundOrientation(49, 0));
        assertEquals(90, Util.roundOrientation(50, 0));
        assertEquals(0, Util.roundOrientation(315, 0));
        assertEquals(270, Util.roundOrientation(310, 0));

        // the preview turned for the display: back camera mounted at 90, front at 270 (mirrored)
        assertEquals(90, Util.getDisplayOrientation(0, 0));
        // Second argument is the camera id (0 back, 1 front); back: (90 - 0) = 90 and (90 - 90) =
        // 0; front: (270 + 0) = 270, mirrored to 90, and (270 + 90) mod 360 = 0, mirrored to 0.
        assertEquals(0, Util.getDisplayOrientation(90, 0));
        assertEquals(90, Util.getDisplayOrientation(0, 1));
        assertEquals(0, Util.getDisplayOrientation(90, 1));

        // the rotation asked of the JPEG: mounting angle plus (back) or minus (front) the device's angle
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // Back camera with the device at 90: 90 + 90 = 180.
        Util.setRotationParameter(parameters, 0, 90);
        assertEquals(180, shadowOf(parameters).getRotation());
        // Front camera subtracts the device angle: 270 - 0 = 270, and below 270 - 90 = 180.
        Util.setRotationParameter(parameters, 1, 0);
        assertEquals(270, shadowOf(parameters).getRotation());
        Util.setRotationParameter(parameters, 1, 90);
        assertEquals(180, shadowOf(parameters).getRotation());
        // An unknown device angle sets rotation 0 whatever the mounting angle.
        Util.setRotationParameter(parameters, 0, unknown);
        assertEquals(0, shadowOf(parameters).getRotation());

        // the EXIF orientation the camera wrote
        assertEquals(90, Exif.getOrientation(CameraDevice.jpeg(8, 6, "6")));
        assertEquals(180, Exif.getOrientation(CameraDevice.jpeg(8, 6, "3")));
        assertEquals(270, Exif.getOrientation(CameraDevice.jpeg(8, 6, "8")));
        assertEquals(-1, Exif.getOrientation(CameraDevice.jpeg(8, 6, null)));

        // the EXIF the camera writes into the saved photo: the position only when known (-1: none)
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), CameraDevice.jpeg(8, 6, null));
        // Latitude and longitude of -1 mean no position, so no GPS latitude tag may be written.
        CameraActivity.writeExifData(photo.getPath(), 0, -1, -1);
        assertNull(new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        // A real position must read back through ExifInterface within 0.001 degrees on both axes.
        CameraActivity.writeExifData(photo.getPath(), 0, 45.5, -73.25);
        float[] position = new float[2];
        assertTrue(new ExifInterface(photo.getPath()).getLatLong(position));
        assertEquals(45.5, position[0], 0.001);
        assertEquals(-73.25, position[1], 0.001);
    }

    @Test
    public void pictureSizeChoice() {
        // the camera screen: the largest picture, and a preview of its shape whose height is nearest the screen's
        // shorter side (720 px)
        Camera.Parameters parameters = Camera.open(0).getParameters(); // pictures 320x240, 640x480, 800x600
        // Adds a 16:9 preview of height 720 so the test shows the shape filter wins over the
        // height match.
        parameters.set("preview-size-values", "1280x720,640x480,320x240");
        // A bare intent with only album_id 7 is enough to open the screen.
        CameraActivity camera = TakePhotoTest.openCamera(new Intent(app, CameraActivity.class).putExtra("album_id", 7L)).get();
        // 800x600 is the largest offered picture; its 4:3 previews are 640x480 and 320x240, and
        // 480 is nearer 720 than 240, while 1280x720 is skipped for its shape.
        assertEquals(800, camera.camera.getParameters().getPictureSize().width);
        assertEquals(480, camera.camera.getParameters().getPreviewSize().height);

        // the largest, scaled by the server's factor
        ElnorelPref.getPreferences(app).edit().putString("api_settings", "{\"pictureSizeFactor\":0.5}").commit();
        // The settings factor 0.5 turns 800x600 into 400x300, which is not offered; the size that
        // results is 320x240.
        CameraSettings.setDefaultPictureSize(app, parameters);
        assertEquals(320, parameters.getPictureSize().width);

        // a size asked for: itself, or the nearest area, of the same shape first
        parameters.set("picture-size-values", "320x240,640x480,800x600,960x540");
        // An offered size is used as is and the call reports success.
        assertTrue(CameraSettings.setPictureSize(parameters.getSupportedPictureSizes(), 640, 480, parameters));
        assertEquals(640, parameters.getPictureSize().width);
        // 760x570 is 4:3 with area 433200; of the 4:3 sizes, 800x600 (480000) is 46800 away and
        // 640x480 (307200) is 126000 away, so 800 wins.
        CameraSettings.setPictureSize(parameters.getSupportedPictureSizes(), 760, 570, parameters);
        assertEquals(800, parameters.getPictureSize().width);
        // 800x450 is 16:9; 960x540 is its only match in shape, so it wins although 640x480 is
        // nearer in area.
        CameraSettings.setPictureSize(parameters.getSupportedPictureSizes(), 800, 450, parameters);
        assertEquals(960, parameters.getPictureSize().width);
    }

    /**
     * Sends a single-point event at (10, 10) with equal down and event times, then runs 200 ms of
     * main-looper time so any focus work the shutter posts has run before the next assert.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void focusSequenceFromShutterToCapture() throws Exception {
        Album album = CameraDevice.album("camera-focus@example.com", "Focus");
        ActivityController<CameraActivity> first = TakePhotoTest.openCamera(TakePhotoTest.cameraIntent(album));
        CameraActivity camera = first.get();
        View shutter = camera.findViewById(R.id.shutter_button);
        // The shadow records whether autofocus was requested and lets the test fire the focus
        // callback by hand.
        ShadowCamera device = shadowOf(camera.camera);

        // half-press focuses; letting go without a click cancels it
        touch(shutter, MotionEvent.ACTION_DOWN);
        assertTrue(device.hasRequestedAutoFocus());
        touch(shutter, MotionEvent.ACTION_CANCEL);
        // Cancelling the touch both clears the focus request and leaves the picture untaken.
        assertFalse(device.hasRequestedAutoFocus());
        assertFalse(CameraDevice.pictureRequested(camera.camera));

        // a click while focusing takes the picture once the camera is in focus
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        // The up event counts as a click, but the capture waits until focus is reported.
        assertFalse(CameraDevice.pictureRequested(camera.camera));
        device.invokeAutoFocusCallback(true, camera.camera);
        assertTrue(CameraDevice.pictureRequested(camera.camera));

        // a camera that focuses before capture: a plain click focuses first
        first.pause().stop().destroy();
        // With the autofocus feature reported, a click without a half-press must focus before the
        // picture is taken.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        CameraActivity second = TakePhotoTest.openCamera(TakePhotoTest.cameraIntent(album)).get();
        second.findViewById(R.id.shutter_button).performClick();
        assertTrue(shadowOf(second.camera).hasRequestedAutoFocus());
        assertFalse(CameraDevice.pictureRequested(second.camera));
        // The capture follows even when the focus callback reports failure.
        shadowOf(second.camera).invokeAutoFocusCallback(false, second.camera);
        assertTrue(CameraDevice.pictureRequested(second.camera));
    }
}
