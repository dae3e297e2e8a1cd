/*
 * Describes one media item chosen for import, with its id, capture date, file path, rotation and
 * picture or video type, and turns it into a gallery element with toElementGallery. It can cross
 * component boundaries as a Parcel, and equality is defined by timestamp, id, path and type only.
 */
package com.elnorel.android.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;

public class ImportItem implements Parcelable{
    public long id;
    public long dateTaken;
    public String path;
    public int rotation;
    public ElementGallery.TypeElementGallery type;
    /**
     * Not set by the constructor, so it stays 0 until setTimestamp is called; it takes part in
     * equals and hashCode.
     */
    public long timestamp;

    public ImportItem(long id, long date, String path, int rotation, ElementGallery.TypeElementGallery type) {
        this.id = id;
        this.dateTaken = date;
        this.path = path;
        this.rotation = rotation;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    /**
     * Maps the fields onto the gallery element as they stand: dateTaken becomes the media id, id
     * becomes the album id, and rotation becomes the index. The element comes back already
     * selected.
     */
    public ElementGallery toElementGallery() {
        long mediaId = dateTaken;
        String imageUrl = path;

        ElementGallery elementGallery;
        // Every type other than PICTURE yields a VideoGallery.
        if (type == ElementGallery.TypeElementGallery.PICTURE) {
            elementGallery = new PictureGallery();
        } else {
            elementGallery = new VideoGallery();
        }
        elementGallery.setMediaId(mediaId);
        elementGallery.setAlbumId(id);
        elementGallery.setThumbnailUri(imageUrl == null ? null : "file:///" + imageUrl);
        elementGallery.setIndex(rotation);
        elementGallery.setSelected(true);

        return elementGallery;
    }

    public ElementGallery.TypeElementGallery getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    /**
     * dateTaken and rotation are left out, so items that differ only in those compare equal;
     * hashCode uses the same four fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ImportItem.class != o.getClass()) return false;

        ImportItem that = (ImportItem) o;

        if (timestamp != that.timestamp) return false;
        if (id != that.id) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return type == that.type;
    }

    public String getPath() {
        return path;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public int hashCode() {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(dateTaken);
        dest.writeLong(timestamp);
        dest.writeString(path);
        dest.writeInt(rotation);
        // type must be non-null here. It travels as its code and is mapped back through fromCode,
        // after id, dateTaken, timestamp, path and rotation, in the order the Parcel constructor
        // reads them.
        dest.writeInt(type.getCode());
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRotation(final int rotation) {
        this.rotation = rotation;
    }

    public ImportItem(Parcel in) {
        id = in.readLong();
        dateTaken = in.readLong();
        timestamp = in.readLong();
        path = in.readString();
        rotation = in.readInt();
        type = ElementGallery.TypeElementGallery.fromCode(in.readInt());
    }

    public static final Creator<ImportItem> CREATOR = new Creator<ImportItem>() {
        @Override
        public ImportItem createFromParcel(Parcel source) {
            return new ImportItem(source);
        }

        @Override
        public ImportItem[] newArray(int size) {
            return new ImportItem[size];
        }
    };
}
