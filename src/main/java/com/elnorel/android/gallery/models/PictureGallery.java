/*
 * A picture element of the gallery that adds medium and full image URLs, read either from the JSON
 * keys image_medium and image_full or from a parcel. Each constructor sets the type to PICTURE.
 * The parcel layout is the superclass fields first, then the medium URL, then the full URL, and
 * the parcel constructor reads them in that order. buildShareLink combines the share base URL, the
 * lowercased type and the media id with a query that carries the medium image URL.
 */
package com.elnorel.android.gallery.models;

import android.content.Context;
import android.os.Parcel;

import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

public final class PictureGallery extends ElementGallery {
    public String mediumImageUrl;
    public String fullImageUrl;

    /**
     * For mediaId 42 the result is base + "/" + type + "/42?source=" + medium URL + "&type=" +
     * type + "&itemid=42", where type is the lowercased type name.
     */
    public String buildShareLink() {
        String mediaUrl = ElnorelAPI.getShareBaseUrl() + "/" + this.getType().toString().toLowerCase() + "/" + this.getMediaId()+"";

        mediaUrl += "?source=" + this.getMediumImageUrl() + "&type=" + this.getType().toString().toLowerCase() + "&itemid=" + this.getMediaId();

        return mediaUrl;
    }

    public void setFullImageUrl(String fullImageUrl) {
        this.fullImageUrl = fullImageUrl;
    }

    public void setMediumImageUrl(String mediumImageUrl) {
        this.mediumImageUrl = mediumImageUrl;
    }

    public PictureGallery(Context context, JSONObject picGallery) {
        super(context, picGallery);
        // Assigned after super, so the type is PICTURE whatever the superclass constructor set;
        // optString turns missing URL keys into empty strings.
        this.type = TypeElementGallery.PICTURE;

        setMediumImageUrl(picGallery.optString("image_medium"));
        setFullImageUrl(picGallery.optString("image_full"));
    }

    public String getFullImageUrl() {
        return fullImageUrl;
    }

    public String getMediumImageUrl() {
        return mediumImageUrl;
    }

    /**
     * Reads the superclass fields first, then the medium and full URLs, mirroring writeToParcel.
     */
    public PictureGallery(Parcel source) {
        super(source);
        this.mediumImageUrl = source.readString();
        this.fullImageUrl = source.readString();

        this.type = TypeElementGallery.PICTURE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mediumImageUrl);
        dest.writeString(fullImageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PictureGallery> CREATOR = new Creator<PictureGallery>() {
        @Override
        public PictureGallery createFromParcel(Parcel source) {
            return new PictureGallery(source);
        }

        @Override
        public PictureGallery[] newArray(int size) {
            return new PictureGallery[size];
        }
    };

    public PictureGallery() {
        this.type = TypeElementGallery.PICTURE;
    }
}
