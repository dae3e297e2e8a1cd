/*
 * Holds one album's settings and metadata, and moves it between four forms: a server JSON object,
 * a local database row read through a Cursor, a Parcel, and ContentValues for writing a row. Each
 * constructor fills the same public fields from its own source, and writeToParcel, toContentValues
 * and toString read them back out. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The Cursor constructor reads mostly the column names that
 * toContentValues writes, plus _id. equals and hashCode rest on albumId alone, so two copies of
 * one album compare equal whatever their other fields hold.
 */
package com.elnorel.android.db.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnorel.android.gallery.models.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Parcelable {

    /**
     * Local row id read from the _id column; the JSON constructor leaves it 0, and toContentValues
     * does not write it.
     */
    public long dbId;
    public long albumId;
    public String code;
    public String hashtags;
    public String watermark;
    public String autoupload;
    public String autouploadPhotoPerUpload;
    public String autouploadTimer;
    public String uploadConnection;
    public String  uploadConnectionSSID;
    public String  uploadConnectionPWD;
    public boolean deleteMediaAfterUpload;
    public String title;
    public String date;
    public String coverPhoto;
    /**
     * Set only from a cursor or a parcel; the JSON constructor leaves it null, as it does
     * folderName.
     */
    public String lastModified;
    public String inviteCode;
    public int numItems;
    public boolean notifMobile;
    public boolean notifEmail;
    /**
     * Filled from the JSON key myPermissions and from the column mypermiss.
     */
    public int myPermission;

    public boolean clone = false;

    public String eventUrl;

    /**
     * Privacy is stored by its numeric code in JSON, the database and parcels. The codes are 0, 2
     * and 4, not ordinals, so a new constant also needs its own case in fromCode.
     */
    public enum PrivacyAlbum {
        Public(0),
        Secret(2),
        FriendsOnly(4);

        public int code;

        PrivacyAlbum(int code) {
            this.code = code;
        }

        public static int codeOf(PrivacyAlbum privacy) {
            return privacy.code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code other than 2 or 4 falls to Public, so an unknown value such as 3 reads back as
         * Public instead of failing.
         */
        public static PrivacyAlbum fromCode (int code) {
            switch (code) {
                case 2:
                    return Secret;
                case 4:
                    return FriendsOnly;
                case 0:
                default:
                    return Public;
            }
        }
    }
    /**
     * Defaults to Secret for albums built with the empty constructor; the JSON constructor also
     * falls back to Secret when privacy is absent.
     */
    public PrivacyAlbum privacy = PrivacyAlbum.Secret;
    public String creationDate;
    public String folderName;

    /**
     * Stays null when the album is built empty or the JSON has no ownerInfo; toContentValues and
     * isOwnedBy check for that.
     */
    public Member owner;

    public Album() {

    }

    /**
     * A key absent from the JSON gets optString's empty string, optInt's 0 or optBoolean's false,
     * so missing plain fields never throw here.
     */
    public Album(final JSONObject jsonObject) {
        try {
            this.albumId = jsonObject.optLong("id");
            this.code = jsonObject.optString("code");
            this.hashtags = jsonObject.optString("album_hashtags");
            this.watermark = jsonObject.optString("album_watermark");
            this.autoupload = jsonObject.optString("album_autoupload");
            this.autouploadPhotoPerUpload = jsonObject.optString("album_autouploadPhotoPerUpload");
            this.autouploadTimer = jsonObject.optString("album_autouploadTimer");
            this.uploadConnection = jsonObject.optString("album_uploadConnection");
            this.uploadConnectionSSID = jsonObject.optString("album_uploadConnectionSSID");
            this.uploadConnectionPWD = jsonObject.optString("album_uploadConnectionPWD");
            this.deleteMediaAfterUpload = jsonObject.optBoolean("album_deleteMediaAfterUpload");
            this.title = jsonObject.optString("title");
            this.date = jsonObject.optString("date_event");
            this.coverPhoto = jsonObject.optString("cover_photo");
            // optString yields an empty string for a missing key, so when cover_photo is absent or
            // only whitespace the alternate key coverPhoto is tried instead.
            if (coverPhoto.trim().isEmpty())
                coverPhoto = jsonObject.optString("coverPhoto");
            this.numItems = jsonObject.optInt("num_items");
            this.inviteCode = jsonObject.optString("inviteCode");
            this.myPermission = jsonObject.optInt("myPermissions");
            // A missing privacy key falls back to code 2, which fromCode turns into Secret; a
            // present code other than 2 or 4 becomes Public.
            this.privacy = PrivacyAlbum.fromCode(jsonObject.optInt("privacy", PrivacyAlbum.codeOf(PrivacyAlbum.Secret)));
            this.creationDate = jsonObject.optString("creation_date");

            this.clone = jsonObject.optBoolean("clone", false);

            this.eventUrl = jsonObject.optString("eventUrl");

            // getJSONObject throws when notifications is missing. The catch below then leaves
            // notifMobile and notifEmail false and owner null, while the fields set above keep
            // their values.
            final JSONObject notifications = jsonObject.getJSONObject("notifications");
            this.notifMobile = notifications.optBoolean("mobile");
            this.notifEmail = notifications.optBoolean("email");
            if (jsonObject.has("ownerInfo")) {
                this.owner = new Member(jsonObject.getJSONObject("ownerInfo"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cursor must already be positioned on a row. Member builds the owner from this same row,
     * so the row must also carry the columns Member reads.
     */
    public Album(final Cursor cursor) {
        this.dbId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        this.code = cursor.getString(cursor.getColumnIndex("album_code"));
        this.hashtags = cursor.getString(cursor.getColumnIndex("album_hashtags"));
        this.watermark = cursor.getString(cursor.getColumnIndex("album_watermark"));
        this.autoupload = cursor.getString(cursor.getColumnIndex("album_autoupload"));
        this.autouploadPhotoPerUpload = cursor.getString(cursor.getColumnIndex("album_autouploadPhotoPerUpload"));
        this.autouploadTimer = cursor.getString(cursor.getColumnIndex(("album_autouploadTimer")));
        this.uploadConnection = cursor.getString(cursor.getColumnIndex(("album_uploadConnection")));
        this.uploadConnectionSSID = cursor.getString(cursor.getColumnIndex(("album_uploadConnectionSSID")));
        this.uploadConnectionPWD = cursor.getString(cursor.getColumnIndex(("album_uploadConnectionPWD")));
        // Booleans are stored as integers and only 1 counts as true, matching the 1 or 0 SQLite
        // keeps for the Boolean values that toContentValues puts.
        this.deleteMediaAfterUpload = cursor.getShort(cursor.getColumnIndex("album_deleteMediaAfterUpload")) == 1;
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.date = cursor.getString(cursor.getColumnIndex("date_event"));
        this.numItems = cursor.getInt(cursor.getColumnIndex("num_items"));
        this.coverPhoto = cursor.getString(cursor.getColumnIndex("cover_photo"));
        this.lastModified = cursor.getString(cursor.getColumnIndex("last_modified"));
        this.inviteCode = cursor.getString(cursor.getColumnIndex("invite_code"));
        this.notifEmail = cursor.getShort(cursor.getColumnIndex("notif_email")) == 1;
        this.notifMobile = cursor.getShort(cursor.getColumnIndex("notif_mobile")) ==1;
        this.myPermission = cursor.getInt(cursor.getColumnIndex("mypermiss"));
        this.privacy = PrivacyAlbum.fromCode(cursor.getInt(cursor.getColumnIndex("privacy")));
        this.creationDate = cursor.getString(cursor.getColumnIndex("creation_date"));
        this.folderName = cursor.getString(cursor.getColumnIndex("folder_name"));

        this.clone = cursor.getShort(cursor.getColumnIndex("album_clone")) == 1;

        this.eventUrl = cursor.getString(cursor.getColumnIndex("album_event_url"));
        this.owner = new Member(cursor);
    }

    public String getAutoupload() {
        return autoupload;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getAutouploadTimer() {
        return autouploadTimer;
    }

    /**
     *@return A code linked to that album
     */
    public String getCode() {
        return code;
    }

    public void setHashtags(String hashtags) {
        this.hashtags = hashtags;
    }

    /**
     * Only albumId is compared, and the classes must match exactly, so an instance of a subclass
     * never equals an Album.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || Album.class != o.getClass()) return false;

        final Album album = (Album) o;
        return albumId == album.albumId;

    }

    public String getHashtags() {
        return hashtags;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getUploadConnection() {
        return uploadConnection;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does. For albumId 4294967297
        // the high and low words are both 1, so the result is 1 ^ 1 = 0.
        return (int) (albumId ^ (albumId >>> 32));
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public String getUploadConnectionSSID() {
        return uploadConnectionSSID;
    }

    public String getWatermark() {
        return watermark;
    }

    public boolean isClone() {
        return clone;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getDate() {
        return date;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getLastModified() {
        return lastModified;
    }

    public Member getOwner() {
        return owner;
    }

    public boolean isNotifEmail() {
        return notifEmail;
    }

    public boolean isNotifMobile() {
        return notifMobile;
    }

    /**
     * Returns the int field boxed as an Integer.
     */
    public Integer getNumItems() {
        return numItems;
    }

    public PrivacyAlbum getPrivacy() {
        return privacy;
    }

    @Override
    public String toString() {
        return "Album{" +
                "id_db=" + dbId +
                ", album_id=" + albumId +
                ", album_code='" + code + '\'' +
                ", album_hashtags='" + hashtags + '\'' +
                ", album_watermark='" + watermark + '\'' +
                ", album_autoupload='" + autoupload + '\'' +
                ", album_autouploadPhotoPerUpload='" + autouploadPhotoPerUpload + '\'' +
                ", album_autouploadTimer='" + autouploadTimer + '\'' +
                ", album_uploadConnection='" + uploadConnection + '\'' +
                ", album_uploadConnectionSSID='" + uploadConnectionSSID + '\'' +
                ", album_uploadConnectionPWD='" + uploadConnectionPWD + '\'' +
                ", album_deleteMediaAfterUpload=" + deleteMediaAfterUpload +
                ", clone=" + clone +
                ", title='" + title + '\'' +
                ", date='" + date + '\'' +
                ", cover_photo='" + coverPhoto + '\'' +
                ", num_items=" + numItems +
                ", last_modified='" + lastModified + '\'' +
                ", invite_code='" + inviteCode + '\'' +
                ", notification_mobile=" + notifMobile +
                ", notification_email=" + notifEmail +
                ", mypermission=" + myPermission +
                ", privacy=" + privacy +
                ", creationDate='" + creationDate + '\'' +
                ", folder_name='" + folderName + '\'' +
                ", memberOwner=" + owner +
                ", eventUrl='" + eventUrl + '\'' +
                '}';
    }

    public boolean isDeleteMediaAfterUpload() {
        return deleteMediaAfterUpload;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order and widths here are a contract with Album(Parcel). deleteMediaAfterUpload and
     * clone go as bytes, notifMobile and notifEmail as ints, privacy as its code, and clone comes
     * after owner. Changing one side alone shifts every later read.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(dbId);
        dest.writeLong(albumId);
        dest.writeString(code);
        dest.writeString(hashtags);
        dest.writeString(watermark);
        dest.writeString(autoupload);
        dest.writeString(autouploadPhotoPerUpload);
        dest.writeString(autouploadTimer);
        dest.writeString(uploadConnection);
        dest.writeString(uploadConnectionSSID);
        dest.writeString(uploadConnectionPWD);
        dest.writeByte((byte) (deleteMediaAfterUpload ? 1 : 0));
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(coverPhoto);
        dest.writeInt(numItems);
        dest.writeString(lastModified);
        dest.writeString(inviteCode);
        dest.writeInt(notifMobile ? 1 : 0);
        dest.writeInt(notifEmail ? 1 : 0);
        dest.writeInt(myPermission);
        // privacy must be non-null here, or getCode throws; setPrivacy accepts any value,
        // including null.
        dest.writeInt(privacy.getCode());
        dest.writeString(creationDate);
        dest.writeString(folderName);
        // A null owner is written as a null marker, and readParcelable returns null for it on the
        // reading side.
        dest.writeParcelable(owner, flags);

        dest.writeByte((byte)(clone? 1 : 0 ));

        dest.writeString(eventUrl);
    }

    /**
     * Android uses this field to rebuild Albums from parcels; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(final Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(final int size) {
            return new Album[size];
        }
    };

    /**
     * Builds the values used to insert or update an album row. dbId is left out, and 16 is only an
     * initial capacity, since more keys than that are put.
     */
    public ContentValues toContentValues() {
        final ContentValues v = new ContentValues(16);

        v.put("album_id", albumId);
        v.put("album_code", code);
        v.put("album_hashtags", hashtags);
        v.put("album_watermark", watermark);
        v.put("album_autoupload", autoupload);
        v.put("album_autouploadPhotoPerUpload", autouploadPhotoPerUpload);
        v.put("album_autouploadTimer", autouploadTimer);
        v.put("album_uploadConnection", uploadConnection);
        v.put("album_uploadConnectionSSID", uploadConnectionSSID);
        v.put("album_uploadConnectionPWD", uploadConnectionPWD);
        // Booleans are put as Boolean objects; the Cursor constructor reads these columns back as
        // shorts and compares them with 1.
        v.put("album_deleteMediaAfterUpload", deleteMediaAfterUpload);
        v.put("title", title);
        v.put("date_event", date);
        v.put("cover_photo", coverPhoto);
        v.put("num_items", numItems);
        v.put("invite_code", inviteCode);
        v.put("mypermiss", myPermission);
        v.put("privacy", privacy.getCode());
        v.put("creation_date", creationDate);
        v.put("album_event_url", eventUrl);
        v.put("notif_email", notifEmail);
        v.put("notif_mobile", notifMobile);
        // owner_id is added only when an owner is known; otherwise the key is absent from the
        // values.
        if (owner != null) {
            v.put("owner_id", owner.getMemberId());
        }
        v.put("last_modified", lastModified);
        v.put("folder_name", folderName);

        v.put("album_clone", clone);

        return v;
    }


    public void setAutoupload(String autoupload) {
        this.autoupload = autoupload;
    }

    public String getAutouploadPhotoPerUpload() {
        return autouploadPhotoPerUpload;
    }

    public void setAutouploadTimer(String autouploadTimer) {
        this.autouploadTimer = autouploadTimer;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUploadConnection(String uploadConnection) {
        this.uploadConnection = uploadConnection;
    }

    public void setUploadConnectionPWD(String uploadConnectionPWD) {
        this.uploadConnectionPWD = uploadConnectionPWD;
    }

    public void setUploadConnectionSSID(String uploadConnectionSSID) {
        this.uploadConnectionSSID = uploadConnectionSSID;
    }

    public String getUploadConnectionPWD() {
        return uploadConnectionPWD;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDeleteMediaAfterUpload(boolean deleteMediaAfterUpload) {
        this.deleteMediaAfterUpload = deleteMediaAfterUpload;
    }

    public void setAutouploadPhotoPerUpload(String autouploadPhotoPerUpload) {
        this.autouploadPhotoPerUpload = autouploadPhotoPerUpload;
    }

    public void setNotifMobile(boolean notifMobile) {
        this.notifMobile = notifMobile;
    }

    /**
     * The Integer is unboxed into the int field, so passing null throws NullPointerException.
     */
    public void setNumItems(Integer numItems) {
        this.numItems = numItems;
    }

    public void setNotifEmail(boolean notifEmail) {
        this.notifEmail = notifEmail;
    }

    /**
     * False when owner is null, so an album with no owner info never counts as the given user's.
     */
    public boolean isOwnedBy(final long currentUserId) {
        return owner != null && owner.getMemberId() == currentUserId;
    }

    public void setPrivacy(PrivacyAlbum privacy) {
        this.privacy = privacy;
    }


    /**
     * Reads fields in the exact sequence writeToParcel writes them; owner uses Member's class
     * loader so that its Parcelable creator can be found.
     */
    public Album(final Parcel in) {
        this.dbId = in.readLong();
        this.albumId = in.readLong();
        this.code = in.readString();
        this.hashtags = in.readString();
        this.watermark = in.readString();
        this.autoupload = in.readString();
        this.autouploadPhotoPerUpload = in.readString();
        this.autouploadTimer = in.readString();
        this.uploadConnection = in.readString();
        this.uploadConnectionSSID = in.readString();
        this.uploadConnectionPWD = in.readString();
        this.deleteMediaAfterUpload = in.readByte() != 0;
        this.title = in.readString();
        this.date = in.readString();
        this.coverPhoto = in.readString();
        this.numItems = in.readInt();
        this.lastModified = in.readString();
        this.inviteCode = in.readString();
        this.notifMobile = in.readInt() == 1;
        this.notifEmail = in.readInt() == 1;
        this.myPermission = in.readInt();
        this.privacy = PrivacyAlbum.fromCode(in.readInt());
        this.creationDate = in.readString();
        this.folderName = in.readString();

        this.owner = in.readParcelable(Member.class.getClassLoader());

        this.clone = in.readByte() != 0;

        this.eventUrl = in.readString();
    }
}
