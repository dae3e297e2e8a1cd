/*
 * Builds the fake phone for the camera tests and plays the hardware's side during a test. setUp
 * must run first in each test: it releases any camera held from before, then sets up storage, the
 * cameras, the video profile, the media store, the accelerometer and the permissions. The helpers
 * that follow stand in for events the app waits on (surfaceReady, hold, capture) or read back what
 * the app did (pictureRequested, media, toast). album gives the app a signed-in user and a stored
 * album to put captures in.
 */
package com.elnorel.android.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.camera.util.CameraHolder;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone of the camera tests, made of Robolectric's shadows: a back camera (and a front one when asked) with
 * a 480p video profile, mounted storage with free space, the media store, an orientation sensor, the permissions granted; and what
 * the hardware hands the app: the preview surface, the JPEG of a capture, the sensor's readings.
 */
final class CameraDevice {

    static void setUp(boolean frontCamera) {
        Application app = RuntimeEnvironment.getApplication();
        // Released first so that a camera opened through CameraHolder in an earlier test is not
        // carried over.
        CameraHolder.instance().release();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test starts with the same free space, and a test can call freeBytes again to
        // change it.
        freeBytes(400_000_000L);
        // Camera 0 faces back with a sensor orientation of 90 degrees; camera 1 faces front with
        // 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        if (frontCamera) addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Only camera 0 gets a profile, at 480p quality with frames of 720 by 480.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                3000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // The provider's rows are static, so they are cleared before the provider is registered
        // for this test.
        MediaStoreProvider.rows.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A single accelerometer, which hold later sends its readings to.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Free space of the external storage, in whole blocks of ShadowStatFs.BLOCK_SIZE bytes (rounded down). */
    static void freeBytes(long bytes) {
        // The integer division rounds down to whole blocks, so the free space reported is never
        // more than asked and is less by under one block. The block count must fit in an int.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        // The total is 1000 blocks more than the free count, and free and available are the same.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1000, blocks, blocks);
    }

    /** The window system made the preview surface: the screen's surfaceChanged, with a holder that has one. */
    static void surfaceReady(SurfaceHolder.Callback screen) {
        // The surface is made through Surface's constructor by reflection, and the size passed is
        // 720 wide by 1280 high with format 0.
        screen.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return ReflectionHelpers.callConstructor(Surface.class);
            }
        }, 0, 720, 1280);
    }

    /** The phone held upright (0), turned left (90) or right (270): what the accelerometer reads then. */
    static void hold(int degrees) {
        // A gravity of 9.8 lies on one axis: 90 gives x -9.8, 270 gives x 9.8 and 0 gives y 9.8.
        // Any other angle, such as 180, sends all zeros.
        float x = degrees == 90 ? -9.8f : degrees == 270 ? 9.8f : 0, y = degrees == 0 ? 9.8f : 0;
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The event goes to the listeners registered with the sensor manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 0}).build());
    }

    /** A JPEG as a camera makes it: the sensor's landscape pixels and, when given, the EXIF orientation tag. */
    static byte[] jpeg(int width, int height, String exifOrientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filled with one colour, so the file's content is the same for the same size.
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("capture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written at JPEG quality 90 to a temporary file, because ExifInterface edits a file
            // by its path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (exifOrientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            // saveAttributes rewrites the file with the tag, so the bytes read next include it.
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }

    /** The camera ends the capture the app asked for (takePicture) and hands it the JPEG. */
    static void capture(Camera camera, byte[] jpeg) {
        // Reads the JPEG callback that the camera object stored when the app called takePicture.
        // Call this only once pictureRequested is true; otherwise the callback is null and the
        // call throws.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
        callback.onPictureTaken(jpeg, camera);
    }

    /** True once the app has asked the camera for a picture. */
    static boolean pictureRequested(Camera camera) {
        return ReflectionHelpers.getField(camera, "mJpegCallback") != null;
    }

    /** An album of a new user on the server, signed in and stored on the phone as the album list does. */
    static Album album(String email, String title) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.signIn(app, email, "Cam");
        // Posted with the app's own RestRequest, so it is sent as the user just signed in, with
        // 201 passed as the status expected of the reply.
        String body = new RestRequest(app).post(ElnorelAPI.ALBUMS_URL, new JSONObject().put("title", title), 201).getBody();
        Album album = new Album(new JSONObject(body));
        // Stored through the app's own DBCommand, so the album is in the database as the app
        // writes it.
        DBCommand.updateAlbums(app, new ArrayList<>(Collections.singletonList(album)), 1);
        return album;
    }

    /** The rows of the upload queue (MEDIA). */
    static List<ContentValues> media() {
        List<ContentValues> rows = new ArrayList<>();
        DBManager manager = DBManager.getInstance();
        // The cursor closes at the end of the try block, before the finally's closeDatabase runs,
        // even when the query throws.
        try (Cursor c = manager.getDatabase().rawQuery("SELECT * FROM MEDIA", null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Each column of the row is copied by name into a new ContentValues, so the rows
                // outlive the closed cursor.
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        } finally {
            manager.closeDatabase();
        }
        return rows;
    }

    /** The text of the latest toast (the app's toasts have their own view). */
    static String toast() {
        // Null when no toast has been shown; otherwise the text comes from the toast's custom
        // view.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The phone's media store as an app that targets API 28 has it: files are added by their path (_data), which
     * Robolectric's own media store refuses since API 29.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Shared by every instance and across tests; setUp clears it.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy is stored, so later changes to the caller's values do not alter the row.
            rows.add(new ContentValues(values));
            // The id is the row count after the add: the first insert gets id 1, the second id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
