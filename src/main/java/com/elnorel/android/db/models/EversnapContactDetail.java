/*
 * Holds one contact detail as a name, a value and a numeric type, and can be written to and
 * rebuilt from a Parcel.
 */
package com.elnorel.android.db.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EversnapContactDetail implements Parcelable {
    public String name;
    public String value;
    /**
     * EversnapContact sets this to 1 for emails, 2 for phones and 3 for an fbuid.
     */
    public int type;

    /**
     * Used by parseDetails, which fills the fields through setters.
     */
    public EversnapContactDetail() {

    }

    public EversnapContactDetail(final String name, final String value, final int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, then value, then type; the Parcel constructor reads them in that same order, so
     * both must change together.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeInt(type);
    }

    public EversnapContactDetail(final Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
        this.type = in.readInt();
    }

    public static final Parcelable.Creator<EversnapContactDetail> CREATOR = new Parcelable.Creator<EversnapContactDetail>() {
        @Override
        public EversnapContactDetail createFromParcel(final Parcel source) {
            return new EversnapContactDetail(source);
        }

        @Override
        public EversnapContactDetail[] newArray(final int size) {
            return new EversnapContactDetail[size];
        }
    };

}
