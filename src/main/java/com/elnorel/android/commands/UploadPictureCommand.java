/*
 * Uploads a queued local picture to the server as a multipart POST and clears its local row
 * afterwards. execute loads the media row and proceeds only for a PICTURE with status SENDING. It
 * then skips files whose signature was already uploaded and checks the network and any pending
 * deletion. Next it may stamp the album watermark onto the file and posts it. During the post, a
 * TrackedProgressListener forwards byte counts to the optional SynchronizedProgressListener and
 * calls onFailure at 5% steps. Success deletes the row and remembers the upload. Failures either
 * delete the row or record an upload attempt.
 */
package com.elnorel.android.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;

import com.bumptech.glide.Glide;
import com.elnorel.android.db.DAOMedia;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.db.models.SyncServiceStatus;
import com.elnorel.android.frags.gallery.GalleryHelper;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.EnumAlbum.AlbumSettings;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.FileUtil;
import com.elnorel.android.util.MultipartWrappedEntity;
import com.elnorel.android.util.Utils;
import com.elnorel.android.util.ElnorelAPI;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * UploadPictureCommand
 */
public abstract class UploadPictureCommand extends Command {

    public final String TAG = UploadPictureCommand.class.getName();

    public Context context;
    /**
     * Optional; when null, progress reaches subclasses only through onFailure.
     */
    public SynchronizedProgressListener progressListener = null;
    public long mediaId;
    public long albumId;

    public String path;

    /**
     * Default Constructor
     */
    public UploadPictureCommand(Context context, long mediaId) {
        super(mediaId);
        this.context = context;
        // The path is read from the database when the command is built, not when it runs.
        this.path = DBCommand.getMediaUri(context, mediaId);
    }

    /**
     * Delete media
     */
    public final void removeMedia(long mediaId) {

        // Errors are printed and swallowed, so callers continue the same way whether the delete
        // worked or not.
        DBManager dbManager = DBManager.getInstance();
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        DAOMedia dao = new DAOMedia(sqLiteDatabase);

        try {
            dao.deleteMedia(mediaId);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbManager.closeDatabase();
        }
    }

    public String getPath() {
        return this.path;
    }

    /**
     * setProgressListener
     */
    public Command setProgressListener(SynchronizedProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * markUploadFailed
     */
    public final void markUploadFailed(long mediaId, int position) {

        // Stores the caller's position plus one rather than incrementing the column: position 2
        // writes 3 into upload_attempt.
        final int i = position + 1;
        final ContentValues values = new ContentValues();
        values.put("upload_attempt", i);

        DBManager dbManager = DBManager.getInstance();
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        DAOMedia dao = new DAOMedia(sqLiteDatabase);

        try {
            dao.updateMedia(values, mediaId);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbManager.closeDatabase();
        }
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    /* (non-Javadoc)
     * @see com.elnorel.android.commands.Command#execute(long)
     */
    @Override
    public long execute(long commandId) {

        // Kept in a field so isMediaDeleting and the progress listener refer to this command's
        // row.
        mediaId = commandId;

        Media media;
        DBManager dbManager = DBManager.getInstance();
        SQLiteDatabase sqLiteDatabase = dbManager.getDatabase();
        DAOMedia dao = new DAOMedia(sqLiteDatabase);

        try {
            media = dao.getMedia(commandId);
        } catch (Exception ex) {
            ex.printStackTrace();
            media = null;
        } finally {
            dbManager.closeDatabase();
        }

        if (media != null
                && media.getSyncStatus() == SyncServiceStatus.SENDING
                && media.getGalleryType() == ElementGallery.TypeElementGallery.PICTURE) {

            final File file = new File(media.getFilePath());
            final String fileId = FileUtil.getFileSignature(file);
            ArrayList<Long> uploadedItems = DBCommand.getUploadedIds(context, fileId);

            // The media's getUpdatedAt value is matched against the ids already recorded for this
            // file signature. On a match, the row is removed and -1 returned without any upload.
            if (uploadedItems != null && uploadedItems.contains(media.getUpdatedAt())) {
                // already uploaded to this album

                removeMedia(media.getMediaId());
                return -1L;
            }

            // Offline: the row is kept with a raised attempt count for a later run.
            if (!ConnectionUtil.isNetworkAvailable(context)) {
                markUploadFailed(media.getMediaId(), media.getPosition());
                return -1;
            }

            // isMediaDeleting has already removed the row when it returns true.
            if(isMediaDeleting()){
                return -1;
            }

            RestRequest request;

            long id = -1;
            final long now = System.currentTimeMillis();
            TrackedProgressListener cpl = new TrackedProgressListener() {
                private long bytesSent = 0;
                private int last_percent = Integer.MIN_VALUE;

                @Override
                public void onProgress(long bytes) {

                    if (progressListener != null) {
                        progressListener.advance(bytes);
                    }

                    bytesSent += bytes;
                    final long total = this.totalBytes;
                    // For example, 550 of 1000 bytes gives 55, which fires, while 512 gives 51,
                    // which does not. A total of 0 gives -1, which never fires.
                    final int percent = total == 0L ? -1
                            : Math.round((float) bytesSent / total * 100.0F);
                    // last_percent makes each 5% step fire once even when several chunks round to
                    // the same value. A DELETING row triggers onSkipped here while the upload
                    // itself continues.
                    if (percent % 5 == 0 && percent > 0
                            && percent > last_percent) {
                        // the photo is being deleted meanwhile
                        if (isMediaDeleting())
                            onSkipped();
                        last_percent = percent;
                        onFailure(mediaId, percent);
                    }
                }
            };
            cpl.mediaId = mediaId;

            // The boundary is built from the current milliseconds and repeated in the content-type
            // header so both sides split the parts the same way.
            final String boundary = "---------------------------" + now;
            final MultipartEntityBuilder builder_entity = MultipartEntityBuilder.create();
            builder_entity.setBoundary(boundary);
            builder_entity.setCharset(Charset.defaultCharset());
            // adding the picture
            if (!TextUtils.isEmpty(media.getFilePath())) {
                try {

                    final File picture = new File(media.getFilePath());
                    final String internalCacheDir = Glide.getPhotoCacheDir(context).getAbsolutePath();
                    // The copy under Glide's photo cache directory at this path is deleted before
                    // the file may be rewritten with a watermark.
                    File cachedPicture = new File(internalCacheDir + File.separator + media.getFilePath());
                    //clear cache glide
                    cachedPicture.delete();

                    // add the watermark
                    String watermarkText = DBCommand.getAlbum(context, albumId).getWatermark();
                    // No watermark is applied when the album text is empty or equals
                    // WATERMARK_OFF. Otherwise the file is decoded as ARGB_8888, stamped and saved
                    // back over the original as PNG.
                    if (!TextUtils.isEmpty(watermarkText) && !watermarkText.equals(AlbumSettings.WATERMARK_OFF.getValue())) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
                        bitmap = GalleryHelper.applyWatermark(context, bitmap, watermarkText);
                        Utils.saveBitmapAsPng(bitmap, picture);
                    }

                    final String name = picture.getName();
                    final int dot = name.lastIndexOf(".");
                    final String suffix = dot > 0 ? name.substring(dot + 1, name.length()) : "*";
                    // mime type from the file extension
                    final String mimeType = "image/" + suffix;

                    //Signature file:
                    final String fileSignature = FileUtil.getFileSignature(picture);
                    // This signature is taken after any watermarking, so it can differ from the
                    // one used for the duplicate check. It is the one sent as fileId and
                    // remembered.
                    builder_entity.addBinaryBody("media", picture, ContentType.create(mimeType), name);
                    builder_entity.addTextBody("albumId", String.valueOf(media.getUpdatedAt()));
                    builder_entity.addTextBody("origin", String.valueOf(media.getStatus()));
                    builder_entity.addTextBody("fileId", fileSignature);

                    HttpEntity entity = builder_entity.build();
                    final MultipartWrappedEntity lolentity = new MultipartWrappedEntity(
                            entity, cpl);

                    request = new RestRequest(context);
                    request.addHeader("Connection", "Keep-alive");
                    request.addHeader("content-type",
                            "multipart/form-data; boundary=" + boundary);

                    // The full multipart length seeds both listeners, so percentages include the
                    // form fields, not just the image.
                    final long total = lolentity.getContentLength();

                    if (progressListener != null) {
                        progressListener.start(total);
                    }
                    cpl.totalBytes = total;

                    final String re = request.postEntity(ElnorelAPI.PHOTOS_URL,
                            lolentity, new int[]{201});
                    final JSONObject obj = new JSONObject(re);
                    final String photoId = obj.getJSONObject("photo").getString("id");
                    // A missing or "null" photo id becomes -1, so run() reports failure although
                    // the row is then removed.
                    final long uploadedId = Long.valueOf(!TextUtils.isEmpty(photoId)
                            && !photoId.equals("null") ? photoId : "-1");

                    // remove the media row
                    removeMedia(media.getMediaId());
                    // remember the upload
                    DBCommand.saveUploadedItem(context, albumId, fileSignature);

                    AnalyticsTracker.trackEvent(context, "camera", "photo-uploaded", null);

                    id = uploadedId;

                } catch (RestRequestException ex) {

                    ex.printStackTrace();

                    // A 404 or 400 drops the row for good. Any other status keeps it with a raised
                    // attempt count.
                    if (ex.getStatusCode() == 404 || ex.getStatusCode() == 400) {
                        removeMedia(media.getMediaId());
                    } else {
                        markUploadFailed(media.getMediaId(), media.getPosition());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    markUploadFailed(media.getMediaId(), media.getPosition());
                }
            } else {
                String notFoundMessage = "Not found picture for: " + media.getFilePath();
                // A media row without a file path is removed, and id stays -1.
                removeMedia(media.getMediaId());
            }

            return id;
        } else {
            // Rows that are not a SENDING picture are removed as well, for example a VIDEO row.
            if (media != null) {
                removeMedia(media.getMediaId());
            }
        }
        return -1;
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * Re-reads the row from the database on each call. A DELETING status removes it and makes
     * callers stop or skip.
     */
    public final boolean isMediaDeleting(){
        Media media = DBCommand.getMedia(context, mediaId);
        if(media != null && media.getSyncStatus() == SyncServiceStatus.DELETING) {
            removeMedia(media.getMediaId());
            return true;
        }
        return false;
    }

    // a progress listener with more details
    public abstract class TrackedProgressListener implements MultipartWrappedEntity.ProgressListener {

        /**
         * Both fields start at -1. execute sets mediaId before the upload and totalBytes once the
         * content length is known.
         */
        public long mediaId = -1;
        public long totalBytes = -1;

        /**
         * The private constructor limits instances to subclasses declared inside this class, such
         * as the anonymous one in execute.
         */
        private TrackedProgressListener() {
        }
    }
}
