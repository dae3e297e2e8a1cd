/*
 * Extends a camera-roll element with its own selection flag, an album-membership code and a date
 * group, and carries all three through a Parcel after the superclass fields. The Parcel
 * constructor reads these values in the same order writeToParcel writes them: the flag as a 0/1
 * int, then the code, then the date parcelable. Any new field must be added at the same point in
 * both methods. Membership is stored as a raw int code and is turned into the enum only in
 * getAlbumType.
 */
package com.elnorel.android.frags.importgallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Class purpose: ImportCameraElement enrichment for importing photos from camera feature
 */
public class ImportCameraElement extends ElementCameraRoll {

    /**
     * Selection flag used by the import screens, kept apart from the selected value passed to the
     * superclass; only setSelected, toggleSelected and the Parcel constructor change it.
     */
    public boolean selected2;
    /**
     * Holds a BelongsAlbumType code, not the enum. Any int other than 1, 2 or 3 reads back as
     * UNKNOWN.
     */
    public int albumType;
    public DateElementCamera dateElement;

    public enum BelongsAlbumType {

        UNKNOWN(0),
        CURRENT_ALBUM(1),
        OTHER_ALBUM(2),
        NO_ALBUM(3);

        public int code;

        BelongsAlbumType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Example: fromCode(2) returns OTHER_ALBUM, while 0, 7 and -1 all fall through to UNKNOWN.
         */
        public static BelongsAlbumType fromCode(int code) {
            switch (code) {
                case 1:
                    return CURRENT_ALBUM;

                case 2:
                    return OTHER_ALBUM;

                case 3:
                    return NO_ALBUM;

                default:
                    return UNKNOWN;
            }
        }
    }

    public ImportCameraElement(long id, boolean selected, String path, long dateTaken) {
        super(id, selected, path, dateTaken);

        // dateElement is left null here until setDateElement is called.
        selected2 = false;
        albumType = BelongsAlbumType.UNKNOWN.getCode();

    }

    public ImportCameraElement(Parcel in) {
        super(in);

        selected2 = in.readInt() == 1;
        albumType = in.readInt();
        dateElement = in.readParcelable(DateElementCamera.class.getClassLoader());
    }

    public void setSelected(boolean selected) {
        this.selected2 = selected;
    }

    public BelongsAlbumType getAlbumType() {
        return BelongsAlbumType.fromCode(albumType);
    }

    public DateElementCamera getDateElement() {
        return dateElement;
    }

    public boolean isSelected2() {
        return selected2;
    }

    public boolean toggleSelected() {
        selected2 = !selected2;
        return selected2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(selected2 ? 1 : 0);
        dest.writeInt(albumType);
        dest.writeParcelable(dateElement, 0);
    }

    public static final Parcelable.Creator<ImportCameraElement> CREATOR = new Parcelable.Creator<ImportCameraElement>() {

        public ImportCameraElement createFromParcel(Parcel in) {
            return new ImportCameraElement(in);
        }

        public ImportCameraElement[] newArray(int size) {
            return new ImportCameraElement[size];
        }
    };

    public void setAlbumType(BelongsAlbumType albumType) {
        this.albumType = albumType.getCode();
    }

    public void setDateElement(DateElementCamera dateElementCamera) {
        this.dateElement = dateElementCamera;
    }
}
