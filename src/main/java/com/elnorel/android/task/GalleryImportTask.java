/*
 * Imports local image and video files into an album's media table, then starts a sync.
 * doInBackground builds its path list and runs importFile on each path: it uses the uris field,
 * converted through PhotoUtility.getPathFromUri, when that field is set, and the paths list
 * otherwise. onPostExecute shows a connectivity notice, then either starts the sync service or
 * shows a cancel notice, and finally calls the callback. startImport sets paths before execute,
 * and importMedia is a static variant of the per-file logic for callers that only have a Context.
 */
package com.elnorel.android.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.devspark.appmsg.AppMsg;
import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.PhotoUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Invokes getPathFromUri on background thread.
 */
public class GalleryImportTask extends AsyncTask<String, Void, Boolean>
{

    public final Activity activity;
    /**
     * When non-null, uris takes priority over paths in doInBackground.
     */
    public List<Uri> uris;
    public List<String> paths;
    /**
     * Album id written into every inserted media row.
     */
    public final long albumId;
    /**
     * Origin tag passed unchanged to each insertMedia call.
     */
    public final Media.TypeOriginMedia originMedia;
    public final AsyncUtil.AsyncTaskCallback<Boolean> callback;

    public GalleryImportTask(Activity activity, long albumid, final Media.TypeOriginMedia originMedia, final AsyncUtil.AsyncTaskCallback<Boolean> callback)
    {
        this.activity = activity;
        this.albumId = albumid;
        this.originMedia = originMedia;
        this.callback = callback;
    }

    public void setPaths(final List<String> paths)
    {
        this.paths = paths;
    }

    @Override
    public Boolean doInBackground(String... params)
    {
        // Defaults to paths and is replaced by the converted uris when present; the task returns
        // false at once only when both lists are null.
        List<String> importPaths = paths;
        if (null != uris)
        {
            List<String> uriList = new ArrayList<String>(uris.size());
            for (Uri uri : uris)
            {
                // A null or empty conversion result is not filtered here, so importFile later
                // returns false for that entry.
                uriList.add(PhotoUtility.getPathFromUri(activity, uri));
            }
            importPaths = uriList;
        }
        else if (null == paths)
        {
            return false;
        }

        // Every path is tried even after a failure, but the result is true only if all imports
        // succeeded. For example, with three paths and the second failing, the first and third are
        // inserted and false is returned. An empty list returns true.
        boolean importSuccess = true;
        for (final String path : importPaths)
        {
            boolean success = importFile(path);
            if (importSuccess && success)
            {
                importSuccess = true;
            }
            else
            {
                importSuccess = false;
            }
        }

        return importSuccess;
    }

    /**
     * Checks if the path matches expected formats, and then stores it in the Media DB table
     * @param path
     */
    @SuppressLint("NewApi")
    public final boolean importFile(String path)
    {
        int importFileResult;
        if (TextUtils.isEmpty(path))
        {
            // not a file, can't create it
            return false;
        }
        else if (path.startsWith("http"))
        {
            // Remote URLs are rejected because only local files can be inserted.
            return false;
        }
        // The extension is the text after the last dot: "/sdcard/a.JPG" gives "JPG", which is
        // matched case-insensitively. A path with no dot yields the whole path, which matches no
        // supported type.
        String ending = path.substring(path.lastIndexOf('.') + 1);
        if ("jpg".equalsIgnoreCase(ending) || "png".equalsIgnoreCase(ending) || "jpeg".equalsIgnoreCase(ending) || "gif".equalsIgnoreCase(ending))
        {
            // add picture row
            long insertId = DBCommand.insertMedia(activity, albumId, path, null, ElementGallery.TypeElementGallery.PICTURE, originMedia);
            // An id of -1 is treated as a failed insert, and any other id counts as success.
            importFileResult = insertId == -1 ? 0 : 1;
        }
        else if ("mp4".equalsIgnoreCase(ending) || "3gp".equalsIgnoreCase(ending))
        {
            // add video row
            long totalDuration = 0;
            try
            {
                // Reads the duration in milliseconds from the file's metadata. An empty or "null"
                // string, or any exception, leaves it at 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                {
                    try
                    {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(path);
                        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (TextUtils.isEmpty(duration) || duration.equals("null"))
                        {
                            totalDuration = 0;
                        }
                        else
                        {
                            totalDuration = Long.parseLong(duration);
                        }

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // fall back to the duration stored by the media store
                if (totalDuration == 0)
                {
                    try
                    {
                        // A zero duration means the metadata gave nothing. The MediaStore video
                        // row whose DATA column equals this path is then queried for DURATION
                        // instead; if no row is found, the duration stays 0.
                        String where = MediaStore.Video.Media.DATA + " = ?";
                        Cursor cursor = activity.getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Video.Media.DURATION},
                                where,
                                new String[]{path},
                                null);

                        if (cursor != null && cursor.moveToFirst())
                        {
                            totalDuration = Long.parseLong(cursor.getString(0));
                            cursor.close();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Milliseconds are rounded up to whole seconds, so 1500 becomes 2 and 1000 stays 1; an
            // unknown duration is stored as 0.
            int duration = (int) Math.ceil(totalDuration / 1000.0);

            long insertId = DBCommand.insertMedia(activity, albumId, path, duration, ElementGallery.TypeElementGallery.VIDEO, originMedia);
            importFileResult = insertId == -1 ? 0 : 1;
        }
        else
        {
            // not supported file type
            importFileResult = 0;
        }
        return importFileResult != 0;
    }

    /**
     * Uses the same type checks and duration lookup as importFile, but as a static method on a
     * Context. It has no empty-path or http checks, and it swallows exceptions from the video
     * insert. A null path throws at the substring call.
     */
    public static boolean importMedia(Context context, String path, long albumId, final Media.TypeOriginMedia originMedia)
    {
        long insertId = 0;
        boolean importFileResult;
        // The extension is lowercased before the comparisons below.
        String ending = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if ("jpg".equalsIgnoreCase(ending) || "png".equalsIgnoreCase(ending) || "jpeg".equalsIgnoreCase(ending) || "gif".equalsIgnoreCase(ending))
        {
            // add picture row
            insertId = DBCommand.insertMedia(context, albumId, path, null, ElementGallery.TypeElementGallery.PICTURE, originMedia);
            importFileResult = insertId == -1 ? false : true;
        }
        else if ("mp4".equalsIgnoreCase(ending) || "3gp".equalsIgnoreCase(ending))
        {
            // add video row
            long totalDuration = 0;
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                {
                    try
                    {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(path);
                        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (TextUtils.isEmpty(duration) || duration.equals("null"))
                        {
                            totalDuration = 0;
                        }
                        else
                        {
                            totalDuration = Long.parseLong(duration);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }


                // fall back to the duration stored by the media store
                if (totalDuration == 0)
                {
                    try
                    {
                        String where = MediaStore.Video.Media.DATA + " = ?";
                        Cursor cursor = context.getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Video.Media.DURATION},
                                where,
                                new String[]{path},
                                null);

                        if (cursor != null && cursor.moveToFirst())
                        {
                            totalDuration = Long.parseLong(cursor.getString(0));
                            cursor.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            int duration = (int) Math.ceil(totalDuration / 1000.0);

            try
            {
                insertId = DBCommand.insertMedia(context, albumId, path, duration, ElementGallery.TypeElementGallery.VIDEO, originMedia);
            }
            catch (Exception e)
            {
            }
            importFileResult = insertId == -1 ? false : true;
        }
        else
        {
            // not supported file type
            importFileResult = false;
        }
        return importFileResult;
    }

    @Override
    public void onPostExecute(final Boolean result)
    {
        // Without an activity there is nowhere to show messages, so this return also skips the
        // callback.
        if (activity == null)
        {
            return;
        }
        // This notice is shown whatever the import result, and tells the user whether upload
        // starts now or waits for a connection.
        if (ConnectionUtil.isConnected(ConnectionUtil.getConnectivityManager(activity)))
        {
            AppMsg.makeText(activity, R.string.upload_started, AppMsg.STYLE_INFO).show();
        }
        else
        {
            AppMsg.makeText(activity, R.string.upload_waiting, AppMsg.STYLE_CONFIRM).show();
        }
        if (result)
        {
            // Only an import where every file succeeded starts the sync service, launched as a
            // foreground service through ContextCompat.
            Intent syncImport = SyncIntent.buildTypeThreeIntent(activity);
            ContextCompat.startForegroundService(activity, syncImport);
        }
        else
        {
            AppMsg.makeText(activity, R.string.canceled_uploading, AppMsg.STYLE_ALERT).show();
        }
        // The callback runs last, after all messages and the service start.
        if (callback != null)
        {
            callback.onResult(result);
        }
    }

    /**
     * Runs an import only for a non-empty path list. Otherwise no task is created, and the
     * callback, if present, receives false immediately on the caller's thread.
     */
    public static void startImport(final Activity activity, final Long albumId, final Media.TypeOriginMedia originMedia, final List<String> paths, final AsyncUtil.AsyncTaskCallback<Boolean> callback)
    {
        if (paths != null && paths.size() > 0)
        {
            GalleryImportTask task = new GalleryImportTask(activity, albumId, originMedia, callback);
            // paths must be set before execute because doInBackground reads it.
            task.setPaths(paths);
            task.execute();
        }
        else if (null != callback)
        {
            callback.onResult(false);
        }
    }
}
