/*
 * Makes and caches video thumbnails. getVideoThumbnailPath first checks the file named by
 * WSFolderUtil.getThumbnailPath. Only when that is missing or empty does it decode a frame through
 * createVideoThumbnail, write it as JPEG and recycle the bitmap. Callers get a path or null and
 * never the bitmap.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails of videos: a frame of the video as a bitmap, and a JPEG file of it kept where
 * WSFolderUtil.getThumbnailPath says, made once and reused.
 */
public class VideoThumbnailUtils {

    /**
     * A frame of the video, or null when the file cannot be read as a video.
     */
    public static Bitmap createVideoThumbnail(String videoPath) {
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * The path of the video's JPEG thumbnail, written first when it does not exist yet. Null when
     * no thumbnail can be made.
     */
    public static String getVideoThumbnailPath(String videoPath, Context context) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        // The thumbnail is keyed on the file name alone, so videos with the same name in different
        // folders share one thumbnail.
        File thumbnail = new File(WSFolderUtil.getThumbnailPath(new File(videoPath).getName(), context));
        // A zero-length file left by an earlier failed write is not reused but written again.
        if (thumbnail.isFile() && thumbnail.length() > 0) {
            return thumbnail.getPath();
        }
        Bitmap bitmap = createVideoThumbnail(videoPath);
        if (bitmap == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbnail);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The bitmap is recycled after the compress, and on the failure path as well, so it
            // must not be used after this method.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return thumbnail.getPath();
    }
}
