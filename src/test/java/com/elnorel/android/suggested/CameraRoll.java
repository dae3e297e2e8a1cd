/*
 * A ContentProvider, backed by an in-memory SQLite database, that answers the app's MediaStore
 * queries for images and videos. install closes any previous database, creates an "images" and a
 * "video" table, and registers a new provider under MediaStore.AUTHORITY. photo and video write a
 * file under the app's external DCIM directory and insert one row for it. query picks the table
 * from the URI and hands the caller's projection, selection and order to SQLite unchanged. The
 * database and the file counter are static and shared by every caller, so install must run before
 * photo, video, id or any query.
 */
package com.elnorel.android.suggested;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The phone's camera roll as the MediaStore answers the app's queries of images and videos: files in the phone's
 * camera folder, each with the time it was taken (the rows answer the queries' own selection and order).
 */
public final class CameraRoll extends ContentProvider {

    /**
     * Static so that the static helpers and the provider instance Robolectric creates share one
     * database; it is null until the first install.
     */
    private static SQLiteDatabase rows;
    /**
     * Counts every photo and video and also serves as their _id. install does not reset it.
     */
    private static int files;

    /** An empty camera roll, now the phone's MediaStore. */
    static void install() {
        if (rows != null) rows.close();
        // create(null) opens a database that lives only in memory.
        rows = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video"}) {
            // The column names _id, _data and datetaken are the MediaStore names the app's queries
            // select and sort on.
            rows.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER)");
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Creating the provider with this authority makes the content resolver send MediaStore
        // URIs to a CameraRoll instance.
        Robolectric.buildContentProvider(CameraRoll.class).create(info);
    }

    /** A photo (a small JPEG) taken at the time given; returns its file. */
    static File photo(Context context, long taken) throws Exception {
        // The counter is incremented before naming, so the first file is IMG_1.jpg and add gives
        // it _id 1.
        File file = new File(context.getExternalFilesDir("DCIM"), "IMG_" + (++files) + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The red channel changes with the counter, so consecutive files differ in content: file 9
        // gives 270 % 255 = 15.
        bitmap.eraseColor(Color.rgb(30 * files % 255, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        add("images", file, taken);
        return file;
    }

    /** A video taken at the time given. */
    static File video(Context context, long taken) throws Exception {
        File file = new File(context.getExternalFilesDir("DCIM"), "VID_" + (++files) + ".mp4");
        // An empty file; only its path and row matter.
        new FileOutputStream(file).close();
        add("video", file, taken);
        return file;
    }

    /** The id the MediaStore gives the file. */
    static long id(File file) {
        // Both tables share the one counter for _id, so the UNION yields at most one row. For a
        // file that was never added, moveToFirst fails and getLong throws.
        try (Cursor c = rows.rawQuery("SELECT _id FROM images WHERE _data = ? UNION SELECT _id FROM video WHERE _data = ?",
                new String[] {file.getPath(), file.getPath()})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static void add(String table, File file, long taken) {
        ContentValues values = new ContentValues();
        // The counter was just incremented by the caller, so the id always equals the number in
        // the file name.
        values.put("_id", files);
        values.put("_data", file.getPath());
        values.put("datetaken", taken);
        rows.insert(table, null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI whose path lacks a "video" segment is answered from the images table.
        String table = uri.getPathSegments().contains("video") ? "video" : "images";
        return rows.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; all writes go through photo and video.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
