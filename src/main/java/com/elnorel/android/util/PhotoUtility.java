/*
 * Stateless static helpers for pictures and videos. Decoding takes two passes: a bounds-only
 * decode feeds calculateInSampleSize, then the real decode uses its factor, and decodeThumbnail
 * builds on that with a video fallback before cropping. The MediaStore inserts describe files that
 * already exist on disk. getPathFromUri prefers a provider's DATA column and otherwise copies the
 * stream into the cache. saveDownloadedPicture runs download on the shared executor; download
 * checks for status 200 and hands both streams to copyStream, which closes them.
 */
package com.elnorel.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.task.DownloaderPicturesTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picture helpers: decoding files at a reduced size, scaling, GPS EXIF tags, adding pictures and videos
 * to the phone's MediaStore, resolving a content Uri to a file path, and downloading a gallery picture
 * to a local file.
 */
public class PhotoUtility {

    /**
     * The largest power of two that keeps the decoded image at least as large as the requested size.
     * Example: 4000x3000 for 1000x700 gives 4 (1000x750).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
        // The factor doubles while half the source divided by it still covers the request. For
        // 4000x3000 against 1000x700 the halves are 2000 and 1500: 1 fits, so 2; 1000 and 750 fit,
        // so 4; 500 fails, so 4 is returned.
        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2, halfHeight = options.outHeight / 2;
        // A zero or negative requested size skips the loop and keeps full resolution.
        while (reqWidth > 0 && reqHeight > 0
                && halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes the file subsampled to about the requested size; null when it is not a readable image.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels; decodeFile returns
        // null while the flag is set.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or non-image file leaves the dimensions non-positive, so the method stops
        // before the real decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared, or the second call would again return only the bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A thumbnail of exactly width x height (centre-cropped) of a picture or video file; null when the
     * file cannot be decoded.
     */
    public static Bitmap decodeThumbnail(String path, int width, int height) {
        Bitmap source = decodeSampledBitmap(path, width, height);
        if (source == null && path != null) {
            // Reached only when the image decode failed, so a video path is tried as a video; a
            // file that is neither leaves source null.
            source = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (source == null) return null;
        // The source is never handed out, so letting extractThumbnail recycle it frees its memory
        // as soon as the crop exists.
        return ThumbnailUtils.extractThumbnail(source, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Scales the bitmap so that its longer side is maxSize, keeping its proportions.
     */
    public static Bitmap scaleBitmap(int maxSize, Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // The scale can exceed 1, so small bitmaps are enlarged as well: 800x600 with maxSize 400
        // gives 0.5 and 400x300, and 200x100 with 400 gives 2 and 400x200.
        float scale = (float) maxSize / Math.max(width, height);
        // Each side stays at least 1 pixel, so an extreme aspect ratio cannot round a side down to
        // 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Writes the position as EXIF GPS tags (degrees/minutes/seconds rationals and their N/S, E/W refs).
     */
    public static void writeGpsExif(ExifInterface exif, double latitude, double longitude) {
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(latitude));
        // The rationals hold only magnitudes, so the sign lives in the ref tags; 0 counts as north
        // or east.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
    }

    /** Example: 45.5 gives "45/1,30/1,0/1000". */
    private static String toExifRational(double coordinate) {
        // -12.345 becomes 12.345: 12 degrees; 0.345 times 60 is 20.7, so 20 minutes; 0.7 times 60
        // times 1000 gives 42000, so "12/1,20/1,42000/1000".
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        // Seconds are kept in thousandths over the denominator 1000, so fractions of a second
        // survive the integer rational.
        int seconds = (int) Math.round((coordinate - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * Adds a JPEG file to the phone's pictures. A latitude or longitude of -1 means no position; a null
     * title takes the file name. Returns the new content Uri, or null when the insert fails.
     */
    public static Uri insertImageToMediaStore(ContentResolver resolver, String path, double latitude, double longitude, long dateTaken, String title) {
        File file = new File(path);
        ContentValues values = new ContentValues(8);
        values.put(MediaStore.Images.Media.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, path);
        // The size is read from the file at this moment, so the file must be fully written before
        // the insert.
        values.put(MediaStore.Images.Media.SIZE, file.length());
        // Both values must differ from -1 for either to be stored; a single -1 drops the whole
        // position.
        if (latitude != -1 && longitude != -1) {
            values.put(MediaStore.Images.Media.LATITUDE, latitude);
            values.put(MediaStore.Images.Media.LONGITUDE, longitude);
        }
        try {
            // Any exception from the provider is logged and reported as a null Uri.
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds an MP4 file (duration in milliseconds) to the phone's videos. Returns the new content Uri, or
     * null when the insert fails.
     */
    public static Uri insertVideoToMediaStore(ContentResolver resolver, String path, int duration, long dateTaken) {
        File file = new File(path);
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, duration);
        try {
            return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file path behind a file or content Uri. When the provider gives no path (a document or
     * another app's provider), its content is copied into the cache and that copy's path is returned.
     * Null when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        // file Uris already carry the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            // Only the DATA column is requested. A provider that lacks it may throw or return no
            // row, and both cases fall through to the copy.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // An empty or unreadable path also falls through to the copy.
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) return path;
            }
        } catch (Exception e) {
            // no DATA column: copied below
        } finally {
            if (cursor != null) cursor.close();
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            String type = context.getContentResolver().getType(uri);
            // Only the MIME type picks the extension: video types become .mp4, and every other
            // type, an unknown one included, becomes .jpg.
            String extension = type != null && type.startsWith("video/") ? ".mp4" : ".jpg";
            // The name comes from the Uri's hash, so the same Uri always reuses and overwrites the
            // same cache file.
            File copy = new File(context.getCacheDir(), "shared_" + Math.abs(uri.toString().hashCode()) + extension);
            // copyStream closes both streams; the finally below closes in a second time, which
            // closeQuietly tolerates.
            copyStream(in, new FileOutputStream(copy));
            return copy.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Downloads the picture (its full image, else its medium one) in the background and reports the
     * local file, or the failure, on that background thread. The file goes to the app's cache (for
     * sharing through the file provider), or with addToGallery to the phone's pictures, where it is
     * also scanned into the gallery.
     */
    public static void saveDownloadedPicture(final PictureGallery picture, final Context context,
                                             final DownloaderPicturesTask.CallbackOnPictureDownloaded callback,
                                             final boolean addToGallery) {
        ExecutorUtil.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String url = TextUtils.isEmpty(picture.getFullImageUrl()) ? picture.getMediumImageUrl() : picture.getFullImageUrl();
                File folder = addToGallery
                        ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Elnorel")
                        : new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "shared");
                // Only the URL's ending decides: anything but .png or .gif, a trailing query
                // string included, gives .jpg.
                String extension = url != null && url.toLowerCase().endsWith(".png") ? ".png"
                        : url != null && url.toLowerCase().endsWith(".gif") ? ".gif" : ".jpg";
                // Named by media id, so downloading the same picture again overwrites its earlier
                // file in that folder.
                File file = new File(folder, "picture_" + picture.getMediaId() + extension);
                try {
                    // Checked inside the try, so a missing URL reaches the failure callback like
                    // any other error.
                    if (TextUtils.isEmpty(url)) throw new IllegalArgumentException("no image url");
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("cannot create " + folder);
                    download(url, file);
                    if (addToGallery) {
                        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes a partial or empty file; when none was created, delete simply
                    // returns false.
                    file.delete();
                    callback.onPictureFailed(picture);
                    return;
                }
                // Sits outside the try, so an exception thrown by the success callback is not
                // turned into onPictureFailed.
                callback.onPictureDownloaded(file, picture);
            }
        });
    }

    private static void download(String url, File file) throws Exception {
        // openConnection does no network I/O; the connection is made by getResponseCode below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The output stream is opened only after this check, so a non-200 reply never creates
            // or truncates the target file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            copyStream(connection.getInputStream(), new FileOutputStream(file));
        } finally {
            // Runs after copyStream has closed the streams, or after the throw.
            connection.disconnect();
        }
    }

    /**
     * Closes both streams even on failure. An error while closing in is swallowed, but one while
     * closing out propagates to the caller.
     */
    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(in);
            out.close();
        }
    }

    /**
     * Accepts null and swallows close errors.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception e) {
            // ignored
        }
    }
}
