package com.elnorel.android.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elnorel.android.TestServer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The phone of a test: a signed-in user with an album, pictures and videos in its storage and MediaStore, the sync service. */
final class Phone {

    static final long DAY = 24L * 3600 * 1000;

    final Context context;
    final long user;
    final Album album;

    Phone(Context context, String email) throws Exception {
        this.context = context;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user = TestServer.signIn(context, email, "Ann");
        album = new Album(new JSONObject(new RestRequest(context).post(ElnorelAPI.ALBUMS_URL,
                new JSONObject("{\"title\":\"Trip\",\"privacy\":2}"), 201).getBody()));
        DBCommand.updateAlbums(context, new ArrayList<>(Collections.singletonList(album)), (int) user);
    }

    /** A JPEG (or PNG) of the given size in the phone's camera folder. */
    File picture(String name, int width) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A video of the given length in the phone's camera folder, with the frame and duration the phone reads from it. */
    File video(String name, int millis, int size) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 80, 40));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), millis * 1000L / 2, frame);
        return file;
    }

    /**
     * The rows the MediaStore answers to the import screen's queries of the phone's images or videos: {id, file, date
     * taken}. (Robolectric's MediaStore answers both queries with all of its files, so the rows are set per query.)
     */
    void mediaStore(boolean videos, Object[]... rows) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN));
        cursor.setResults(rows);
        shadowOf(context.getContentResolver()).setCursor(videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor);
    }

    /** The sync service as Android creates it, bound by whoever binds it. */
    ServiceController<SyncService> syncService() {
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, SyncService.class), controller.get().onBind(null));
        return controller;
    }
}
