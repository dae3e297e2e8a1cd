/*
 * Records one member's membership in an album with a role, and converts it to database
 * ContentValues or to a Parcel. The ContentValues hold album, member, join date and role code but
 * not membershipId. The Parcel carries all five fields in a fixed order, which the Parcel
 * constructor reads back in the same order.
 */
package com.elnorel.android.gallery.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class AlbumMembership implements Parcelable{
	public long membershipId;
	public long albumId;
	public long memberId;
	public long joinedDate;
	public RoleAlbum role;

	public AlbumMembership() {
		super();
	}
	
	/**
	 * role must be set before this call: the default constructor leaves it null, and getCode would
	 * then throw NullPointerException. writeToParcel has the same requirement.
	 */
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues(4);
		cv.put("album_id", albumId);
		cv.put("member_id", memberId);
		cv.put("member_joined_date", joinedDate);
		cv.put("member_role", role.getCode());
		return cv;
	}
	
	public void setJoinedDate(long joinedDate) {
		this.joinedDate = joinedDate;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(membershipId);
        dest.writeLong(albumId);
        dest.writeLong(memberId);
        dest.writeLong(joinedDate);
        dest.writeInt(role.getCode());
    }
    
    public AlbumMembership(Parcel src){
        membershipId = src.readLong();
        albumId=src.readLong();
        memberId=src.readLong();
        joinedDate=src.readLong();
        role=RoleAlbum.fromCode(src.readInt());
    }
    
    
    
	public static final Parcelable.Creator<AlbumMembership> CREATOR = new Parcelable.Creator<AlbumMembership>() {
        public AlbumMembership createFromParcel(Parcel in) {
            return new AlbumMembership(in);
        }

        public AlbumMembership[] newArray(int size) {
            return new AlbumMembership[size];
        }
    };

	public enum RoleAlbum{
		OWNER(1),
		ADMIN(2),
		MEMBER(3);
	
		public final int code;	
		private RoleAlbum(int code){
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Unknown codes fall back to MEMBER, so a role read from a Parcel is never null.
		 */
		public static RoleAlbum fromCode(int code){
			switch (code) {
			case (1):
				return OWNER;
			case (2):
				return ADMIN;
			case (3):
				return MEMBER;
			default:
				return MEMBER;
			}
		}
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public void setRole(RoleAlbum role) {
		this.role=role;		
	}
}
