/*
 * Downloads one gallery item per call on a new thread and reports to the listener in a fixed
 * order: onStart, one onProgress per buffer read, then either a closing onProgress with finished
 * true followed by onFileDownloaded, or onStopped. The item's kind picks the URL and the public
 * folder. The album title read from the database names the subfolder, and the item's type and
 * media id name the file. cancel() is the one cross-thread entry: it sets the volatile flag the
 * read loop checks and disconnects the connection that the download thread publishes in a field.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads gallery items to the phone, in the background, into a folder named after their album
 * under the phone's Pictures (photos) or Movies (videos). It reports the start, the bytes read, each
 * finished file, and a stop (cancelled, or the download failed). With scanIntoGallery the finished
 * files are also added to the phone's gallery.
 */
public class DownloadHelper {

    public final Context context;
    public final long albumId;
    public final boolean scanIntoGallery;
    public final DownloadHelperListener listener;
    /**
     * Every startDownload resets this to false, so a cancel made before startDownload is
     * forgotten. A cancel made after the thread starts still stops it.
     */
    public volatile boolean cancelled;
    /**
     * The download thread assigns this right after opening, so cancel can disconnect it mid-read.
     * It keeps referring to the last connection after the download ends.
     */
    public volatile HttpURLConnection connection;

    public DownloadHelper(Context context, long albumId, boolean scanIntoGallery, DownloadHelperListener listener) {
        // Keeps the application context rather than the caller's, so the background thread holds
        // no reference to a screen.
        this.context = context.getApplicationContext();
        this.albumId = albumId;
        this.scanIntoGallery = scanIntoGallery;
        this.listener = listener;
    }

    /**
     * Each call starts its own thread, but calls on one helper share cancelled and connection, so
     * one cancel stops them all and connection holds the latest.
     */
    public void startDownload(final ElementGallery element) {
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                File file = null;
                try {
                    String url;
                    File root;
                    if (element instanceof VideoGallery) {
                        url = ((VideoGallery) element).getVideoUrl();
                        root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    } else {
                        // Anything that is not a VideoGallery is cast here; any other subtype
                        // fails the cast and ends in onStopped.
                        PictureGallery picture = (PictureGallery) element;
                        url = TextUtils.isEmpty(picture.getFullImageUrl()) ? picture.getMediumImageUrl() : picture.getFullImageUrl();
                        root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    }
                    Album album = DBCommand.getAlbum(context, albumId);
                    // With no album row, the folder name comes from sanitizeFolderName(null).
                    File folder = new File(root, FolderNameGenerator.sanitizeFolderName(album != null ? album.getTitle() : null));
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("cannot create " + folder);
                    // Named by the item, not by the URL: the server's file names repeat ("full.jpg") from item to item.
                    String name = Uri.parse(url).getLastPathSegment();
                    // Keeps the dot and needs it after the first character: "full.jpg" gives
                    // ".jpg", while ".hidden" and "video" give no extension.
                    String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
                    // The name is the type in lower case, an underscore, the media id and the
                    // extension, so the same item downloaded again overwrites its earlier file.
                    file = new File(folder, element.getType().toString().toLowerCase() + "_" + element.getMediaId() + extension);

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    // -1 when the server sends no length; progress then stays 0 until the
                    // finishing call reports 1. With a length, 4096 of 16384 bytes reports 0.25.
                    long length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    long bytesRead = 0;
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        // The flag is read before each read, so a cancel takes effect at the next
                        // buffer. A disconnect from cancel may also make read throw, which lands
                        // in the catch.
                        while (!cancelled && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            bytesRead += read;
                            listener.onProgress(bytesRead, length > 0 ? (double) bytesRead / length : 0, false);
                        }
                    } finally {
                        // Runs on every path, so a cancel or a read error leaves no stream or
                        // connection open.
                        in.close();
                        out.close();
                        connection.disconnect();
                    }
                    // A cancelled loop leaves a partial file. Throwing sends it to the catch,
                    // which deletes the file and reports onStopped instead of success.
                    if (cancelled) throw new InterruptedException("cancelled");
                    listener.onProgress(bytesRead, 1, true);
                    if (scanIntoGallery) {
                        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                    }
                    // Always 1 of 1, since each call downloads a single file.
                    listener.onFileDownloaded(1, 1, file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    // file is still null when the failure came before the name was chosen, so
                    // nothing is deleted then.
                    if (file != null) file.delete();
                    listener.onStopped();
                }
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    /**
     * Told about the download's progress; the calls come from the download's background thread.
     */
    public interface DownloadHelperListener {
        void onStart();

        void onStopped();

        void onFileDownloaded(int current, int total, String path);

        void onProgress(long bytesRead, double progress, boolean finished);
    }
}
