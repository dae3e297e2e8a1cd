/*
 * A video element of the gallery that adds a video URL and a duration, read from JSON or from a
 * parcel. Each constructor sets the type to VIDEO. Parcel data holds the superclass fields, then
 * url, then duration. buildShareLink forms the share URL from the base URL, the lowercased type
 * and the media id, and passes the video URL as the source.
 */
package com.elnorel.android.gallery.models;

import android.content.Context;
import android.os.Parcel;

import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;

public class VideoGallery extends ElementGallery {
    public String url;
    /**
     * -1 marks an unknown duration. The no-arg constructor keeps it, while the JSON constructor's
     * optInt yields 0 for a missing key.
     */
    public int duration = -1;

    public VideoGallery() {
        this.type = TypeElementGallery.VIDEO;
    }

    public String getVideoUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeInt(duration);
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Same layout as the picture share link, with the video URL as the source parameter.
     */
    public String buildShareLink() {
        String mediaUrl = ElnorelAPI.getShareBaseUrl() + "/" +this.getType().toString().toLowerCase()+
                "/"+this.getMediaId()+"";

        mediaUrl += "?source="+this.getVideoUrl()+
                "&type="+this.getType().toString().toLowerCase()+
                "&itemid="+this.getMediaId();

        return mediaUrl;
    }

    public static final Creator<VideoGallery> CREATOR = new Creator<VideoGallery>() {
        @Override
        public VideoGallery createFromParcel(Parcel source) {
            return new VideoGallery(source);
        }

        @Override
        public VideoGallery[] newArray(int size) {
            return new VideoGallery[size];
        }
    };

    public VideoGallery(Context context, JSONObject videoGallery) {
        super(context, videoGallery);
        this.type = TypeElementGallery.VIDEO;

        setDuration(videoGallery.optInt("duration"));
        setUrl(videoGallery.optString("url"));
    }

    /**
     * Reads the superclass fields, then url, then duration, in the order writeToParcel writes
     * them.
     */
    public VideoGallery(Parcel source) {
        super(source);
        this.url = source.readString();
        this.duration = source.readInt();

        this.type = TypeElementGallery.VIDEO;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
