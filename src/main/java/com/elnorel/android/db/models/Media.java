/*
 * Holds one media item's state (title, ids, timestamps, rotation, position, count, status, file
 * path, sync status and gallery type) as a mutable bean whose fields are public and also reachable
 * through getters and setters. It also provides a static helper that turns the parts of a
 * multipart S3 upload into a JSON object. The helper does not read or change any Media instance.
 * TypeOriginMedia tags where an item came from with a fixed integer code.
 */
package com.elnorel.android.db.models;

import com.amazonaws.services.s3.model.PartETag;
import com.elnorel.android.gallery.models.ElementGallery;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    /**
     * Each origin carries a fixed integer code (camera 1, gallery 2, share 3); the code is public
     * and final, so it can be read directly or through getCode.
     */
    public enum TypeOriginMedia {
        CAMERA(1),
        GALLERY(2),
        SHARE(3);

        public final int mCode;

        TypeOriginMedia(int code) {
            this.mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Setters store values as given with no checks, so title, filePath, syncStatus and galleryType
     * may be null, and their getters return them unchanged.
     */
    public String title;
    public long mediaId;
    public long timestamp;
    public long updatedAt;
    public int rotation;
    public int position;
    public int count;
    public int status;
    public String filePath;
    public SyncServiceStatus syncStatus;
    public ElementGallery.TypeElementGallery galleryType;


    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getMediaId() {
        return mediaId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStatus() {
        return status;
    }

    public SyncServiceStatus getSyncStatus() {
        return syncStatus;
    }

    public ElementGallery.TypeElementGallery getGalleryType() {
        return galleryType;
    }

    public int getPosition() {
        return position;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The listetag array holds one {partNumber, eTag} object per PartETag, in the list's iteration
     * order. For example, parts (1,"a") and (2,"b") give
     * [{"partNumber":1,"eTag":"a"},{"partNumber":2,"eTag":"b"}]. An empty list gives an empty
     * array. A null list throws NullPointerException, which the JSONException handler does not
     * catch.
     */
    public static JSONObject toUploadJson(List<PartETag> partETags, String uploadId, int partToSend, String bucketVideo, String titleVideo) {
        JSONObject result = new JSONObject();
        JSONArray listEtag = new JSONArray();

        try {
            for (PartETag partETag : partETags) {
                JSONObject jsonObjTmp = new JSONObject();
                jsonObjTmp.put("partNumber", partETag.getPartNumber());
                jsonObjTmp.put("eTag", partETag.getETag());
                listEtag.put(jsonObjTmp);
            }

            result.put("listetag", listEtag);
            result.put("uploadId", uploadId);
            result.put("partToSend", partToSend);
            result.put("bucketVideo", bucketVideo);
            result.put("titleVideo", titleVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public int getCount() {
        return count;
    }

    public int getRotation() {
        return rotation;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setGalleryType(ElementGallery.TypeElementGallery galleryType) {
        this.galleryType = galleryType;
    }

    public void setSyncStatus(SyncServiceStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
