/*
 * A test fixture that builds a phone with a signed-in user and one album for the upload tests. The
 * constructor clears the app's static database and status-bar instances, mounts external storage,
 * connects to Wi-Fi, signs in through TestServer and creates the album "Trip". The other methods
 * then add media and open the app's parts. picture and video write files into public DCIM, and
 * video also registers its duration and a frame with ShadowMediaMetadataRetriever. mediaStore sets
 * the rows the resolver answers, and albumScreen and syncService build the activity and service.
 * Queued sync starts reach the service only through deliverSyncStarts, and count reads the album
 * back from the server.
 */
package com.elnorel.android.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.StatusbarNotifier;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The phone of a test: a signed-in user with an album, pictures and videos in its storage and MediaStore, the album
 * screen and the sync service.
 */
final class Phone {

    /**
     * Milliseconds in one day.
     */
    static final long DAY = 24L * 3600 * 1000;

    final Context context;
    /**
     * The id returned by the sign-in; album() narrows it to int for updateAlbums.
     */
    final long user;
    final Album album;

    Phone(Context context, String email) throws Exception {
        this.context = context;
        // each test's application has its own database and status bar (the app keeps both in static fields)
        DBManager.instance = null;
        DBManager.initializeInstance(context);
        StatusbarNotifier.instance = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Wi-Fi connection is set before the sign-in and the album request below.
        online(true);
        user = TestServer.signIn(context, email, "Ann");
        album = album("Trip");
    }

    /** Connects the phone to a Wi-Fi network, or takes it offline. */
    void online(boolean online) {
        NetworkInfo wifi = null;
        if (online) {
            // The arguments are detailed state, type, subtype, available flag and state: a
            // connected Wi-Fi network.
            wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.CONNECTED);
            // Set by reflection so that getTypeName on this network returns "WIFI".
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        }
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** A new album of the user on the server, listed on the phone as the main screen lists it. */
    Album album(String title) throws Exception {
        Album album = new Album(new JSONObject(new RestRequest(context).post(ElnorelAPI.ALBUMS_URL,
                new JSONObject().put("title", title).put("privacy", 2), 201).getBody()));
        DBCommand.updateAlbums(context, new ArrayList<>(Collections.singletonList(album)), (int) user);
        return album;
    }

    /** The items of the album on the server. */
    JSONArray items(long albumId) throws Exception {
        return new JSONObject(new RestRequest(context).get(ElnorelAPI.ALBUM_ITEMS_URL + albumId + "/?in_processing=1&hidden=0&source=android",
                200).getBody()).getJSONArray("objects");
    }

    /** How many items the album has on the server. */
    int count(long albumId) {
        try {
            return items(albumId).length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the sync service the start commands the app sent it, as Android does; true when there were some. */
    boolean deliverSyncStarts(ServiceController<SyncService> sync) {
        boolean any = false;
        for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SyncService.class.getName())) {
                sync.withIntent(started).startCommand(0, 1);
                any = true;
            }
        }
        return any;
    }

    /** A JPEG of the given width in the phone's camera folder. */
    File picture(String name, int width) throws Exception {
        // Height is three quarters of the width: 400 gives 300, and 300 gives 225 after integer
        // division.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        // This is the public DCIM directory, not the app's own external files directory that
        // CameraRoll uses.
        return write(bitmap, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name));
    }

    static File write(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A video of the given length and size in the phone's camera folder, with the duration and frame the phone reads from it. */
    File video(String name, int millis, int size) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i / 1024);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The metadata is registered under both the file's path and its file Uri, so a retriever
        // finds it whichever way its data source is set.
        for (DataSource source : Arrays.asList(DataSource.toDataSource(file.getPath()), DataSource.toDataSource(context, Uri.fromFile(file)))) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        }
        // 64 by 48, matching the width and height registered above.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 80, 40));
        // The frame time is in microseconds at half the length: 4,500 ms gives 2,250,000.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), millis * 1000L / 2, frame);
        return file;
    }

    /**
     * The rows the MediaStore answers to the import screen's queries of the phone's images or videos: {id, file, date
     * taken}. (Robolectric's own MediaStore answers both queries with all of its files, so the rows are set per query.)
     */
    void mediaStore(boolean videos, Object[]... rows) {
        // Clears any provider registered for the MediaStore authority, such as CameraRoll, so
        // queries are answered by the cursors set below.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN));
        // Each row follows the column order above: id, path, date taken.
        cursor.setResults(rows);
        // One cursor per content URI; calling again for the same kind replaces the earlier rows.
        shadowOf(context.getContentResolver()).setCursor(videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor);
    }

    /** The album screen as the app opens it, once it shows the album's items. */
    GalleryContainer openAlbum() {
        return albumScreen().get();
    }

    ActivityController<GalleryContainer> albumScreen() {
        // The intent the app builds for the album, pinned to GalleryContainer.
        Intent open = IntentGalleryFactory.createAlbumIntent(album.getAlbumId(), null).setClass(context, GalleryContainer.class);
        ActivityController<GalleryContainer> screen = Robolectric.buildActivity(GalleryContainer.class, open).setup();
        // The screen counts as opened only once its gallery has loaded the album's elements.
        TestWait.until(() -> screen.get().albumGallery != null && screen.get().albumGallery.getElements() != null);
        return screen;
    }

    /** The sync service as Android creates it; whoever binds it gets its messenger. */
    ServiceController<SyncService> syncService() {
        // The service is created but not started. Registering its onBind binder makes every
        // bindService for SyncService receive it.
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, SyncService.class),
                controller.get().onBind(null));
        return controller;
    }
}
