/*
 * Uploads a local video to an S3-compatible endpoint as a multipart upload, registers the result
 * with a REST API, and then removes the local media row. execute loads the Media row and stops
 * early for rows that are not SENDING, duplicates, offline runs or rows marked DELETING. It
 * resumes from upload state stored as JSON in the media title when that state is complete, sends
 * the file in 5 MB parts, completes the upload and posts a JSON body with a base64 thumbnail. The
 * fields bucket, title, uploadId and s3Client are written by execute and read by the inner
 * progress listener when it aborts. On failure the row is deleted, gets its attempt counter
 * raised, or keeps resume state, depending on the exception type.
 */
package com.elnorel.android.commands;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.elnorel.android.db.DAOMedia;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBException;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.db.models.SyncServiceStatus;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.FileUtil;
import com.elnorel.android.util.VideoThumbnailUtils;
import com.elnorel.android.util.ElnorelAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-upload state in public fields that execute overwrites, so two runs on one instance
 * would share bucket, title, uploadId and s3Client.
 */
public abstract class UploadVideoCommand extends Command {

    public long mediaId;
    public Context context;
    public String uri;
    public long duration;
    public long albumId;
    /**
     * Bucket, object key and multipart upload ID are either restored from saved resume JSON or
     * freshly built in execute.
     */
    public String title = null;
    public String bucket = null;
    public String uploadId = null;
    public AmazonS3 s3Client = null;
    public Media media = null;

    /**
     * When the URI lookup succeeds, uri ends up holding the thumbnail path from
     * VideoThumbnailUtils rather than the raw media URI. A null lookup returns early and leaves
     * uri null.
     */
    public UploadVideoCommand(Context context, long mediaId) {
        super(mediaId);
        this.mediaId = mediaId;
        this.context = context;

        uri = DBCommand.getMediaUri(context, mediaId);
        duration = DBCommand.getMediaCount(context, mediaId);
        if(uri == null) return;
        uri = VideoThumbnailUtils.getVideoThumbnailPath(uri, context);
    }

    /**
     * Optional. Every use checks for null first, so leaving it unset only skips overall progress
     * reporting.
     */
    public SynchronizedProgressListener progressListener;

    /**
     * Returns this so the call can be chained after construction.
     */
    public Command setProgressListener(SynchronizedProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Receives byte counts from every part request of one upload and reports the share of the
     * whole file sent so far. It calls onFailure with that percent each time a new multiple of 5
     * is reached.
     */
    public class ProgressListenerUploadS3 implements ProgressListener {

        public final long mediaId;
        public final long totalLength;
        public long bytesTransferred;
        /**
         * Starting at the smallest int lets the first qualifying percent always pass the
         * greater-than test.
         */
        public int lastPercent = Integer.MIN_VALUE;
        /**
         * bytesTransferred is seeded with the resume offset, so a resumed upload reports progress
         * against the whole file, not just the remaining parts.
         */
        public ProgressListenerUploadS3(final long mediaId, long totalLength, long bytesTransferred) {
            this.mediaId = mediaId;
            this.totalLength = totalLength;
            this.bytesTransferred = bytesTransferred;
        }

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
            if (progressListener != null)
            {
                progressListener.advance(progressEvent.getBytesTransferred());
            }
            bytesTransferred += progressEvent.getBytesTransferred();
            // Example: totalLength 20,000,000 and 1,000,000 bytes sent gives 5.0, rounded to 5,
            // which is reported. Later events that still round to 5 are skipped because 5 is not
            // above lastPercent. A totalLength of 0 yields -1, which fails the greater-than-zero
            // test.
            int percentLoaded = totalLength == 0 ? -1 : Math.round((((float)bytesTransferred)/(float)totalLength) * 100);
            if((percentLoaded % 5)==0 && percentLoaded > 0 && percentLoaded > lastPercent) {
                // If the row was switched to DELETING meanwhile, discardIfDeleting deletes it
                // locally and the multipart upload is aborted using the shared bucket, key and
                // upload ID.
                if(discardIfDeleting())
                    s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(bucket,title,uploadId));
                lastPercent = percentLoaded;
                onFailure(this.mediaId,percentLoaded);
            }

        }
    }

    /**
     * Stores uploadAttempt plus one in upload_attempt. execute passes media.getPosition() here.
     * Database errors are only printed, and the database is closed in finally either way.
     */
    public final void recordUploadFailure(final long mediaId, int uploadAttempt) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("upload_attempt", uploadAttempt + 1);
        DBManager dbManager = DBManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        DAOMedia daoMedia = new DAOMedia(db);
        try{
            daoMedia.updateMedia(contentValues, mediaId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            dbManager.closeDatabase();
        }
    }

    /**
     * Deletes the row outright. execute calls this for duplicates, rows being deleted, 400 or 404
     * replies from the API, and after a successful upload.
     */
    public final void resetMediaState(final long mediaId){
        DBManager dbManager = DBManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        DAOMedia daoMedia = new DAOMedia(db);
        try{
            daoMedia.deleteMedia(mediaId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            dbManager.closeDatabase();
        }
    }

    public String getUri() {
        return uri;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getAlbumId() {
        return albumId;
    }

    @Override
    public long execute(final long mediaId){
        DBManager dbManager = DBManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        DAOMedia daoMedia = new DAOMedia(db);
        try{
            media = daoMedia.getMedia(mediaId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            dbManager.closeDatabase();
        }
        // Only rows in SENDING state proceed. Any other state returns -1 without touching the
        // database.
        if(media == null || media.getSyncStatus() == null || media.getSyncStatus() != SyncServiceStatus.SENDING) return -1;

        String uri = media.getFilePath();

        //Check if this video has ever been uploaded before.
        //If so, no need to re-upload.

        final File file = new File(uri);
        // The signature of the file plus the getUpdatedAt value form the duplicate key.
        // saveUploadedItem records the same pair after success, so a later run for the same file
        // and album deletes its row here.
        final String fileSig = FileUtil.getFileSignature(file);
        ArrayList<Long> uploadedPhotoIdArray = DBCommand.getUploadedIds(context,fileSig);
        long id = media.getUpdatedAt();
        if(uploadedPhotoIdArray != null && uploadedPhotoIdArray.contains(id)){
            //Delete this duplicate media.
            resetMediaState(media.getMediaId());
            return -1;
        }

        // Going offline keeps the row and raises its attempt count, so it can be retried.
        if(!ConnectionUtil.isNetworkAvailable(context)){
            recordUploadFailure(media.getMediaId(),media.getPosition());
            return -1;
        }

        if(discardIfDeleting()){
            return -1;
        }

        // real path of video
        String videoFilePath = media.getFilePath();
        // local ID of album
        long idAlbum = media.getUpdatedAt();

        // path of  video thumbnail
        String thumbPath = VideoThumbnailUtils.getVideoThumbnailPath(videoFilePath, context);

        File videoFile = new File(videoFilePath);
        long videoSize = videoFile.length();
        int videoDuration = media.getRotation();
        int part = 1;
        ArrayList<PartETag> partETagArrayList = null;
        // Resume state is read from the title as JSON with the keys listetag, uploadId,
        // partToSend, bucketVideo and titleVideo. A parse error leaves whatever was read before
        // it. Missing string keys come back from optString as empty.
        String sParts = media.getTitle();

        if(!TextUtils.isEmpty(sParts))
        {
            try {
                JSONObject jo = new JSONObject(sParts);
                JSONArray jPartETags;
                partETagArrayList = new ArrayList<PartETag>();
                jPartETags = jo.optJSONArray("listetag");
                if (jPartETags != null)
                {
                    for (int k = 0; k < jPartETags.length(); k ++) {
                        JSONObject pairPatETag = jPartETags.getJSONObject(k);
                        int partNumber = pairPatETag.getInt("partNumber");
                        String eTag = pairPatETag.getString("eTag");
                        partETagArrayList.add( new PartETag(partNumber, eTag) );
                    }
                }
                uploadId = jo.optString("uploadId");
                part = jo.optInt("partToSend", 1);
                bucket = jo.optString("bucketVideo");
                title = jo.optString("titleVideo");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // If any of upload ID, bucket or key is empty, the upload starts over with an empty ETag
        // list. The key is idAlbum and the current millis concatenated, for example 42 and 1234
        // give "421234". Because Calendar.MONTH counts from zero, 1 is added, and nothing is
        // zero-padded, so March 5 becomes "3/5".
        if(TextUtils.isEmpty(uploadId) || TextUtils.isEmpty(bucket) || TextUtils.isEmpty(title)){
            partETagArrayList = new ArrayList<PartETag>();
            title = "" + idAlbum + System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            String s = "";
            s += c.get(Calendar.YEAR);
            s += "/";
            s += c.get(Calendar.MONTH) + 1;
            s += "/";
            s += c.get(Calendar.DATE);

            bucket = "media.photos.example/videos/" + s;
            uploadId = null;
        }

        long videoId = -1;
        try {
            try {

                // S3 is the local server here: no Cognito sign-in, any key, path-style buckets
                s3Client = new AmazonS3Client(new BasicAWSCredentials("local", "local"));
                s3Client.setEndpoint(ElnorelAPI.S3_ENDPOINT);
                // If building the client throws, the error is only printed. The createBucket call
                // below then fails into the generic catch, which saves resume state.
                s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
            } catch(Exception e) {
                e.printStackTrace();
            }

            // createBucket is called on every run, including resumed ones.
            s3Client.createBucket(bucket);

            if (progressListener != null)
                progressListener.start(videoSize);


            // A new multipart upload is started only when no upload ID was restored. It is set up
            // as video/mp4 with the full file length and a public-read ACL.
            if (this.uploadId == null) {
                InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(bucket, title);

                ObjectMetadata objectMetadata = new ObjectMetadata();
                objectMetadata.setContentType("video/mp4");
                objectMetadata.setContentLength(videoSize);
                initiateMultipartUploadRequest.setObjectMetadata(objectMetadata);


                initiateMultipartUploadRequest.setCannedACL(CannedAccessControlList.PublicRead);
                uploadId = s3Client.initiateMultipartUpload(initiateMultipartUploadRequest).getUploadId();
            }

            long filePosition = 0;
            // Resuming skips the parts already sent, for example part 3 starts at offset 10 MB. A
            // file of 5 MB or less restarts from offset 0 even with a stored part number, and an
            // offset past the end returns -1 without saving anything.
            if (videoSize > 5*1024*1024 && part > 1) {
                filePosition = (part - 1) * 5L*1024*1024;
                if (filePosition > videoSize) {
                    return  -1;
                }
            }

            final ProgressListenerUploadS3 progressListenerS3 = new ProgressListenerUploadS3(mediaId, videoSize, filePosition);
            // Each part is 5 MB except the last. A 12 MB file is sent as 5, 5 and 2 MB with
            // consecutive part numbers.
            for (; filePosition < videoSize; ) {
                long partSize = Math.min(
                        5 * 1024 * 1024,  // Set part size to 5 MB.
                        (videoSize - filePosition));


                UploadPartRequest uploadPartRequest = new UploadPartRequest();
                uploadPartRequest.setBucketName(bucket);
                uploadPartRequest.setKey(title);
                uploadPartRequest.setUploadId(uploadId);
                uploadPartRequest.setPartNumber(part);
                uploadPartRequest.setFileOffset(filePosition);
                uploadPartRequest.setFile(videoFile);
                uploadPartRequest.setPartSize(partSize);
                // The offset is advanced before sending, so isLastPart is true exactly for the
                // chunk that reaches the end of the file.
                filePosition += partSize;
                boolean isLastPart = filePosition >= videoSize;
                uploadPartRequest.setLastPart(isLastPart);
                uploadPartRequest.setGeneralProgressListener(progressListenerS3);

                UploadPartResult uploadPartResult = s3Client.uploadPart(uploadPartRequest);
                // New ETags are appended after any restored ones. Since part is only incremented
                // after a successful upload, a failure leaves it at the part to resend, which the
                // generic catch saves.
                partETagArrayList.add(uploadPartResult.getPartETag());
                part ++;
            }
            CompleteMultipartUploadRequest completeMultipartUploadRequest =

                    new CompleteMultipartUploadRequest(bucket, title, uploadId,
                            partETagArrayList);
            s3Client.completeMultipartUpload(completeMultipartUploadRequest);
            // The URL sent to the API is built only from the bucket path and the key.
            String url = "http://" + bucket + "/" + title;


            String vidFileId = FileUtil.getFileSignature(videoFile);




            // The thumb array holds the base64 file content, the file name and a MIME type, in
            // that order. encodeFileBase64 returns an empty string if the file cannot be read.
            JSONObject jObj = new JSONObject();
            JSONArray thumb = new JSONArray();
            thumb.put(encodeFileBase64(thumbPath));
            thumb.put((new File(thumbPath)).getName());
            thumb.put("image/jpg");

            jObj.put("album", media.getUpdatedAt());
            jObj.put("thumb", thumb);
            jObj.put("url", url);
            jObj.put("duration", videoDuration);
            jObj.put("fileId", vidFileId);

            final Context ctx = this.context;
            // Only 201 is listed as the accepted status for this POST.
            String result = new RestRequest(ctx).post(ElnorelAPI.VIDEOS, jObj, new int[]{201}).getBody();

            videoId = -1;

            String idString = new JSONObject(result).getString("id");
            // An empty id or the literal "null" leaves videoId at -1.
            if(!idString.isEmpty() && !idString.equals("null"))
                videoId = Long.valueOf(idString);

            // Records the album and file signature pair that the duplicate check near the top of
            // execute looks up.
            DBCommand.saveUploadedItem(context,idAlbum,vidFileId);
            AnalyticsTracker.trackEvent(this.context, "videocamera", "video-uploaded", null);
        } catch (RestRequestException rse) {
            rse.printStackTrace();
            // API replies of 404 or 400 drop the row. Any other status keeps it and raises the
            // attempt count.
            if (rse.getStatusCode() == 404 || rse.getStatusCode() == 400) {
                resetMediaState(media.getMediaId());
            } else {
                recordUploadFailure(media.getMediaId(),media.getPosition());
            }
            videoId = -1;
            return -1;
        }
        catch(AmazonS3Exception ase){
            ase.printStackTrace();
            recordUploadFailure(media.getMediaId(),media.getPosition());
            // After an S3 404, the resume field is cleared so the next run builds a new key and
            // upload instead of reusing the saved ones.
            if (ase.getStatusCode()==404) {
                SQLiteDatabase db1 = dbManager.getDatabase();
                DAOMedia daoMedia1 = new DAOMedia(db1);
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("datarecoverupload_video", "");
                try {
                    daoMedia1.updateMedia(contentValues, mediaId);
                } catch (DBException e) {
                    e.printStackTrace();
                } finally {
                    dbManager.closeDatabase();
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();

            // For any other error, the ETags, upload ID, next part number, bucket and key are
            // saved so the next run can resume the multipart upload.
            String sUploadVideo = Media.toUploadJson(partETagArrayList, uploadId, part, bucket, title).toString();

            SQLiteDatabase db1 = dbManager.getDatabase();
            DAOMedia daoMedia1 = new DAOMedia(db1);
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("datarecoverupload_video", sUploadVideo);
            try {
                daoMedia1.updateMedia(contentValues, mediaId);
            } catch (DBException e1) {
                e1.printStackTrace();
            } finally {
                dbManager.closeDatabase();
            }

            return -1;
        }
        // After a successful registration the local row is removed and the server ID is returned.
        resetMediaState(mediaId);
        return videoId;
    }

    public void setDuration(long duration){
        this.duration = duration;
    }

    public long getDuration(){
        return duration;
    }

    /**
     * Re-reads the row from the database rather than using the media field, so a DELETING state
     * set by another component is seen. That row is deleted and true is returned.
     */
    public final boolean discardIfDeleting(){
        Media media = DBCommand.getMedia(context,this.mediaId);

        if(media != null && media.getSyncStatus() == (SyncServiceStatus.DELETING)){
            resetMediaState(media.getMediaId());
            return true;
        }
        return false;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and encodes it as one base64 line with no
     * wrapping. Any exception returns an empty string.
     */
    public String encodeFileBase64(String filePath)
    {
        try
        {
            InputStream inputStream = new FileInputStream(filePath);//You can get an inputStream using any IO API

            byte[] bytes;
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            bytes = output.toByteArray();
            String encodedString = Base64.encodeToString(bytes, Base64.NO_WRAP);

            return encodedString;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return  "";
    }

}
