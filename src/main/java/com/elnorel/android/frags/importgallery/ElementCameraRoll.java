/*
 * Holds one camera-roll item: its id, file path, capture time, a selected flag and a thumbnail
 * path resolved on demand. Items order by dateTaken ascending and parcel in a fixed field order.
 * loadThumbnail resolves the thumbnail, caches it on the object and hands it to a callback.
 */
package com.elnorel.android.frags.importgallery;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.VideoThumbnailUtils;

public class ElementCameraRoll implements Parcelable, Comparable<ElementCameraRoll> {

    /**
     * The only final field, and the only one compareTo uses.
     */
    public final long dateTaken;
    public String path;
    public boolean selected;
    public long id;
    public String thumbnailPath;

    public ElementCameraRoll(long id,boolean selected, String path, long dateTaken) {
        this.id=id;
        this.selected = selected;
        this.path = path;
        this.dateTaken = dateTaken;
    }

    @Override
    public int compareTo(ElementCameraRoll another) {
        // Uses explicit comparisons instead of subtracting the longs, since the difference could
        // overflow an int result.
        if(dateTaken>another.dateTaken)
            return 1;
        else if(dateTaken<another.dateTaken)
            return -1;
        else return 0;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public static final Creator<ElementCameraRoll> CREATOR = new Creator<ElementCameraRoll>() {
        public ElementCameraRoll createFromParcel(Parcel in) {
            return new ElementCameraRoll(in);
        }

        public ElementCameraRoll[] newArray(int size) {
            return new ElementCameraRoll[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order selected, id, path, thumbnailPath, dateTaken must match the Parcel
        // constructor; the boolean is sent as 1 or 0.
        dest.writeInt(selected ? 1 : 0);
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(thumbnailPath);
        dest.writeLong(dateTaken);
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public ElementCameraRoll(Parcel in) {
        selected = in.readInt() == 1;
        id = in.readLong();
        path = in.readString();
        thumbnailPath = in.readString();
        dateTaken = in.readLong();
    }

    /**
     * A cached path is passed to the callback synchronously on the caller's thread. Otherwise it
     * is computed in doInBackground, stored through setThumbnailPath and delivered in
     * onPostExecute. A null result is stored too, so the next call computes it again.
     */
    public void loadThumbnail(final Context context, final AsyncUtil.AsyncTaskCallback<String> asyncTaskCallback) {
        if(thumbnailPath != null){
            asyncTaskCallback.onResult(thumbnailPath);
            return;
        }
        new AsyncTask<Void, Void, String>(){

            @Override
            public String doInBackground(Void... voids) {
                String path = VideoThumbnailUtils.getVideoThumbnailPath(getPath(), context);
                setThumbnailPath(path);
                return path;
            }

            @Override
            public void onPostExecute(String s) {
                asyncTaskCallback.onResult(s);
            }
        }.execute();
    }
}
