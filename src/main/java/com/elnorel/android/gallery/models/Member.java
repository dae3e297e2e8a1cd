/*
 * Represents a member and converts it between four forms: a database cursor row, a JSON object
 * from the server, an Android Parcel, and ContentValues for writing to the database. The column
 * names read by the cursor constructor match the keys written by toContentValues, except that _id
 * is only read. equals and hashCode use the names, member id and thumb, while compareTo orders by
 * member id alone.
 */
package com.elnorel.android.gallery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnorel.android.util.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Member implements Parcelable, Serializable, Comparable<Member> {
    /**
     * Database row id; it is set only by the cursor and parcel constructors and stays 0 otherwise.
     */
    public long rowId;

    public String firstName;
    public String lastName;
    public String thumb;

    public long memberId;

    public boolean friend;

    public Member() {
    }

    /**
     * Every listed column must be in the cursor's projection, and the cursor must already be
     * positioned on the row to read. member_is_friend counts as true only when it holds exactly 1.
     */
    public Member(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));

        firstName = cursor.getString(cursor.getColumnIndex("member_first_name"));
        lastName = cursor.getString(cursor.getColumnIndex("member_last_name"));
        memberId = cursor.getLong(cursor.getColumnIndex("member_id"));
        thumb = cursor.getString(cursor.getColumnIndex("member_thumb"));
        friend = (cursor.getInt(cursor.getColumnIndex("member_is_friend")) == 1);
    }

    public Member(JSONObject obj) {
        firstName = obj.optString("firstName");
        lastName = obj.optString("lastName");
        thumb = obj.optString("thumb");
        // Missing text keys become empty strings through optString, and a missing isFriend means
        // not a friend.
        friend = obj.optBoolean("isFriend", false);

        // Some responses carry the id as "userId", others as "id"
        if(obj.has("userId")) {
            memberId = obj.optLong("userId");
        } else {
            memberId = obj.optLong("id");
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later field.
     */
    public Member(Parcel source) {
        rowId = source.readLong();
        firstName = source.readString();
        lastName = source.readString();
        thumb = source.readString();
        memberId = source.readLong();
        friend = source.readInt() == 1 ? true : false;
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    public void setFriend(boolean isFriend) {
        this.friend = isFriend;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return Utils.formatFullName(firstName, lastName);
    }

    public long getMemberId() {
        return memberId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Member)) {
            return false;
        }

        Member m = (Member) o;

        // friend and rowId are not compared, so a member loaded from the database equals one
        // parsed from JSON when names, id and thumb agree.
        return getFirstName().equals(m.getFirstName()) && getLastName().equals(m.getLastName()) && getMemberId() == m.getMemberId() && getThumb().equals(m.getThumb());
    }

    @Override
    public int hashCode() {
        int result = firstName != null ? firstName.hashCode() : 0;
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        // Folds the 64-bit id into an int by XOR of its two halves; for example, memberId
        // 4294967298 gives 4294967298 ^ 1, whose low 32 bits are 3.
        result = 31 * result + (int) (memberId ^ (memberId >>> 32));
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        return result;
    }

    public String getThumb() {
        return thumb;
    }

    /**
     * rowId is not written, so _id is left to the database; friend is stored as 1 or 0 to match
     * the cursor constructor's check.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues(4);

        cv.put("member_first_name", firstName);
        cv.put("member_last_name", lastName);
        cv.put("member_id", memberId);
        cv.put("member_thumb", thumb);
        cv.put("member_is_friend", friend ? 1 : 0);
        return cv;
    }

    public boolean getFriend() {
        return friend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(thumb);
        dest.writeLong(memberId);
        dest.writeInt(friend ? 1 : 0);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    /**
     * <p>Compares this object to the specified object to determine their relative
     * order.</p>
     *
     * @param another the object to compare to this instance.
     * @return a negative integer if this instance is less than {@code another};
     * a positive integer if this instance is greater than
     * {@code another}; 0 if this instance has the same order as
     * {@code another}.
     */
    @Override
    public int compareTo(Member another) {
        if(memberId > another.memberId) {
            return 1;
        } else if(memberId < another.memberId) {
            return -1;
        }

        return 0;
    }
}
