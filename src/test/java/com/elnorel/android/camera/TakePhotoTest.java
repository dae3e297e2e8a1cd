/*
 * Drives the photo camera screen from the album's camera entry through shutter, review, and save
 * or retake. It then checks the stored JPEG and its EXIF, the media store row, the upload queue
 * entry and the sync service, up to the item appearing on the server. Its static helpers are
 * reused by the error, rules and video tests, so a change to them reaches those tests too. shoot
 * hands a JPEG to the camera and waits for the preview thread, and saving waits for the store
 * thread, so files are read only after both threads have ended. The last test checks that picture
 * size, flash mode and camera choice survive a restart.
 */
package com.elnorel.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestWait;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.frags.camera.CameraActivity;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 1: take a photo with the in-app camera, from the album's camera entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TakePhotoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent of the camera entry (ImportGalleryActivity.launchCamera). */
    static Intent cameraIntent(Album album) {
        // Carries the album id and title as extras; the screen writes photos into a folder named
        // after the title.
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("album_id", album.getAlbumId())
                .putExtra("album_title", album.getTitle());
    }

    /** The camera screen with its preview running, the phone held upright. */
    static ActivityController<CameraActivity> openCamera(Intent intent) {
        // The order matters: setup, then the surface is reported ready and the looper idled so the
        // preview starts, then the phone is held at 0.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraDevice.surfaceReady(camera.get());
        shadowOf(Looper.getMainLooper()).idle();
        CameraDevice.hold(0);
        return camera;
    }

    /**
     * Finds views showing the resource's text and clicks the first; with no match views.get(0)
     * throws, failing the test.
     */
    static void click(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /** Shutter, then the camera hands over its JPEG: landscape pixels whose EXIF says to turn them by 90. */
    static void shoot(CameraActivity camera) throws Exception {
        camera.findViewById(R.id.shutter_button).performClick();
        // The camera's picture callback receives a 640x480 JPEG whose EXIF orientation code 6 asks
        // for a 90-degree turn.
        CameraDevice.capture(camera.camera, CameraDevice.jpeg(640, 480, "6"));
        // The review panel is filled by the preview thread, so assertions must wait until that
        // thread ends.
        TestWait.until(() -> !camera.previewPictureThread.isAlive());
    }

    @Test
    public void takesAPhotoIntoTheAlbum() throws Exception {
        CameraDevice.setUp(false);
        Album album = CameraDevice.album("photo-take@example.com", "Beach");
        CameraActivity camera = openCamera(cameraIntent(album)).get();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.mode_bar).getVisibility());
        Screen.write(camera, "camera");

        shoot(camera);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.review_panel).getVisibility());
        click(camera, R.string.save);
        // Saving writes the file on storeImageThread, so the file is read only after that thread
        // ends.
        TestWait.until(() -> !camera.storeImageThread.isAlive());

        // the JPEG in the album's folder, turned upright, with its EXIF
        File photo = new File(camera.photoPath);
        assertEquals("Beach", photo.getParentFile().getName());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        // The 640x480 capture is stored as a 240x320 portrait, each side half of the turned
        // 480x640.
        assertEquals(240, size.outWidth);
        assertEquals(320, size.outHeight);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The make tag holds the app's fixed value, and a date-time tag must also be written.
        assertEquals("Eversnap", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        // The media store's first row points at the same file path as the saved photo.
        assertEquals(photo.getPath(), CameraDevice.MediaStoreProvider.rows.get(0).getAsString(MediaStore.Images.Media.DATA));

        // queued, and sent by the sync service the camera starts
        List<ContentValues> queue = CameraDevice.media();
        assertEquals(1, queue.size());
        assertEquals(photo.getPath(), queue.get(0).getAsString("uri"));
        // The queued row ties the photo to the album and marks it as a picture taken with the
        // camera.
        assertEquals(album.getAlbumId(), (long) queue.get(0).getAsLong("album_id"));
        assertEquals(ElementGallery.TypeElementGallery.PICTURE.getCode(), (int) queue.get(0).getAsInteger("type"));
        assertEquals(Media.TypeOriginMedia.CAMERA.getCode(), (int) queue.get(0).getAsInteger("origin"));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals((long) queue.get(0).getAsLong("_id"), SyncIntent.getId(sync));
        // The sync service is created by hand from the intent the camera started and given start
        // id 1, as the system would.
        Robolectric.buildService(SyncService.class, sync).create().get().onStartCommand(sync, 0, 1);
        // Polls the server until the album lists exactly one item, the uploaded photo.
        TestWait.until(() -> itemsOnServer(album) == 1);
    }

    static int itemsOnServer(Album album) {
        try {
            // Fetches the album's items with a GET that must answer 200 and counts the entries in
            // its objects array.
            String body = new RestRequest(RuntimeEnvironment.getApplication()).get(ElnorelAPI.ALBUM_ITEMS_URL + album.getAlbumId() + "/", 200).getBody();
            return new JSONObject(body).getJSONArray("objects").length();
        } catch (Exception e) {
            // Any failure is rethrown unchecked as an AssertionError, so the helper can be called
            // from a lambda without declaring exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void retakeDiscardsThePhoto() throws Exception {
        CameraDevice.setUp(false);
        Album album = CameraDevice.album("photo-retake@example.com", "Hike");
        CameraActivity camera = openCamera(cameraIntent(album)).get();
        shoot(camera);
        String path = camera.photoPath;
        assertTrue(new File(path).exists());

        click(camera, R.string.retake);
        // Retake deletes the captured file, hides the review panel, re-enables the shutter and
        // queues or starts nothing.
        assertFalse(new File(path).exists());
        assertEquals(View.GONE, camera.findViewById(R.id.review_panel).getVisibility());
        assertTrue(camera.findViewById(R.id.shutter_button).isEnabled());
        assertTrue(CameraDevice.media().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void flashPictureSizeAndCameraAreKeptInThePreferences() throws Exception {
        // This test prepares the device with true, as the rules tests do, unlike the other photo
        // tests.
        CameraDevice.setUp(true);
        Album album = CameraDevice.album("photo-prefs@example.com", "Zoo");
        // a stored "WIDTHxHEIGHT", scaled by the server's picture size factor
        ElnorelPref.getPreferences(app).edit().putString("api_settings", "{\"pictureSizeFactor\":0.5}").commit();
        ComboPreferences prefs = new ComboPreferences(app);
        // Local id 0 matches camera 0, the one the first screen opens with.
        prefs.setLocalId(app, 0);
        prefs.edit().putString("pref_camera_picturesize_key", "1280x960").commit();

        ActivityController<CameraActivity> first = Robolectric.buildActivity(CameraActivity.class, cameraIntent(album)).setup();
        Camera.Size size = first.get().camera.getParameters().getPictureSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);

        // One click on the flash control sets the camera's flash mode to on.
        first.get().findViewById(R.id.flashmode).performClick();
        assertEquals("on", first.get().camera.getParameters().getFlashMode());

        // the switch keeps the other camera and starts the screen again for the same album
        first.get().findViewById(R.id.switch_camera_layout_image_button).performClick();
        // Switching starts a new CameraActivity intent that keeps the same album id.
        Intent again = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(album.getAlbumId(), again.getLongExtra("album_id", 0));
        first.pause().stop().destroy();
        CameraActivity front = Robolectric.buildActivity(CameraActivity.class, again).setup().get();
        // The restarted screen uses camera 1 and the shadow confirms camera 1 was the last opened.
        assertEquals(1, front.cameraId);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        front.findViewById(R.id.switch_camera_layout_image_button).performClick();
        CameraActivity back = Robolectric.buildActivity(CameraActivity.class, shadowOf(front).getNextStartedActivity()).setup().get();
        assertEquals(0, back.cameraId);
        // Back on camera 0, flashModeIndex is still 1, the state set by the earlier flash click.
        assertEquals(1, back.flashModeIndex);
    }
}
