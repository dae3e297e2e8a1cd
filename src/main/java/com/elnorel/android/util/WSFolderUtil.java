/*
 * Static helpers for the app's folders and media files. Album folders and thumbnail paths are
 * created on demand, and mkdirs is called whenever a folder is missing. copyFile and
 * deleteImageFromMediaStore keep the MediaStore in step with the files they change.
 * startAutoUpload hands the album, timer and batch size to AutouploadIntentService as a foreground
 * service, and stops it with the same values.
 */
package com.elnorel.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.services.AutouploadIntentService;

import java.io.File;
import java.io.IOException;

/**
 * The folders of the phone's storage the app works in: each album's folder for the camera, the
 * folder watched by the auto-upload and the one its uploaded files are moved to, and the video
 * thumbnails; starting and stopping the auto-upload of the watched folder.
 */
public class WSFolderUtil {

    /**
     * Both paths are computed once, when the class loads, from the external storage root.
     */
    public static final String mobiFolder = Environment.getExternalStorageDirectory().getPath() + File.separator + "EyefiMobi";
    public static final String eyefiFolder = Environment.getExternalStorageDirectory().getPath() + File.separator + "Eyefi";

    /**
     * The album's folder on the external storage, named by the album's stored folder name or else
     * by its title made safe; created when missing. Null when it cannot be created.
     */
    public static File getAlbumFolder(Context context, long albumId) {
        // A stored folder name wins over the title, so renaming the album does not move its
        // folder.
        String folderName = DBCommand.getAlbumFolder(context, albumId);
        if (TextUtils.isEmpty(folderName)) {
            folderName = FolderNameGenerator.sanitizeFolderName(DBCommand.getAlbumName(context, albumId));
        }
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        // isDirectory is tested first because mkdirs also returns false when the folder already
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        return folder;
    }

    public static File getChildFile(File folder, String fileName) {
        if (!folder.isDirectory()) {
            // The result of mkdirs is not checked, so the returned file may point into a folder
            // that could not be made.
            folder.mkdirs();
        }
        return new File(folder, fileName);
    }

    /**
     * Where the JPEG thumbnail of the video with this file name is kept: "VID_1.mp4" gives
     * "VID_1.jpg" in the app's thumbnails folder.
     */
    public static String getThumbnailPath(String fileName, Context context) {
        File folder = new File(context.getFilesDir(), "thumbnails");
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        int dot = fileName.lastIndexOf('.');
        // The dot must be after the first character: ".nomedia" keeps its whole name and gives
        // ".nomedia.jpg", and a name without a dot simply gets ".jpg".
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        return new File(folder, name + ".jpg").getPath();
    }

    /**
     * Copies the file and adds the copy to the MediaStore. Throws when the copy fails.
     */
    public static void copyFile(Context context, String sourcePath, String destinationPath) throws IOException {
        if (!FileUtil.copyFile(new File(sourcePath), new File(destinationPath))) {
            throw new IOException("cannot copy " + sourcePath + " to " + destinationPath);
        }
        // The scan runs only after a successful copy, so the MediaStore never lists a file that
        // was not written.
        MediaScannerConnection.scanFile(context, new String[]{destinationPath}, null, null);
    }

    /**
     * Deletes the file and its rows in the MediaStore's images and videos.
     */
    public static void deleteImageFromMediaStore(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] args = new String[]{path};
        try {
            // Rows are matched by their exact stored path in both the image and video tables,
            // because the file may be either kind.
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", args);
            resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", args);
        } catch (Exception e) {
            // Resolver errors are only logged, so the file below is still deleted.
            e.printStackTrace();
        }
        new File(path).delete();
    }

    /**
     * With start true, starts watching mobiFolder for the album: every photoPerUpload new files,
     * or timer minutes after the first one, are imported and uploaded. With start false, the
     * watching and its alarm stop.
     */
    public static void startAutoUpload(Context context, long albumId, boolean start, int timer, int photoPerUpload) {
        if (start) {
            new File(mobiFolder).mkdirs();
            Intent intent = new Intent(context, AutouploadIntentService.class);
            intent.putExtra("albumId", albumId);
            intent.putExtra("photoPerUpload", photoPerUpload);
            intent.putExtra("timer", timer);
            intent.putExtra("isActive", true);
            intent.putExtra("folderName", mobiFolder);
            // The service is started in the foreground and receives the watched folder and all
            // settings as extras.
            ContextCompat.startForegroundService(context, intent);
        } else {
            // The alarm is cancelled with the album id, count and timer passed in here, the same
            // kinds of values sent to the service when it started.
            AutouploadIntentService.cancelAlarm(context, albumId, photoPerUpload, timer);
            context.stopService(new Intent(context, AutouploadIntentService.class));
        }
    }
}
