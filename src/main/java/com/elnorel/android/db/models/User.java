/*
 * Models a user profile that can be filled from a server JSON object, copied from a gallery
 * Member, or loaded from a database cursor row. Each source sets a different subset of fields.
 * Equality and hashing depend on userId alone.
 */
package com.elnorel.android.db.models;

import android.database.Cursor;

import com.elnorel.android.gallery.models.Member;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable{

	public String firstName;
	public String lastName;
	public String thumb;
	public int userId;
	public int albumsJoinedCount;
	public int albumsCreatedCount;
	public boolean isFriend;
	public String couponCode;
	/**
	 * Only the JSON constructor creates this list; the no-arg constructor leaves it null, and
	 * copyFromMember and loadFromCursor never touch it.
	 */
	public ArrayList<ReferredUser> referrals;
	
	public User() {}

	//CONSTRUCTOR
	public User(JSONObject source) {
		super();
		// Missing keys fall back to defaults: "" for strings, -1 for the id, 0 for the counts and
		// false for isFriend.
		setKey(source.optString("key", ""));
		setThumb(source.optString("thumb", ""));
		setEmail(source.optString("email", ""));
		setUserId(source.optInt("id", -1));
		setFirstName(source.optString("firstName", ""));
		setLastName(source.optString("lastName", ""));
		setFriend(source.optBoolean("isFriend", false));
		setAlbumsJoinedCount(source.optInt("albumsJoinedCount", 0));
		setAlbumsCreatedCount(source.optInt("albumsCreatedCount", 0));
		
		couponCode = source.optString("couponCode", "");
		referrals = new ArrayList<ReferredUser>();
		// A malformed entry ends the loop, keeping only the referrals parsed before it. For
		// example, with three entries where the second lacks "thumb", the list holds just the
		// first.
		try {
			JSONArray array = source.optJSONArray("couponReferrals");
			if (array != null) {
				for (int idx = 0; idx < array.length(); idx++) {
					referrals.add(new ReferredUser(array.getJSONObject(idx)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void copyFromMember(Member member) {
		setFirstName(member.getFirstName());
		setLastName(member.getLastName());
		setUserId((int)member.getMemberId());
		setThumb(member.getThumb());
	}
	
	/**
	 * The cursor must sit on a row that has these six columns; couponCode, isFriend and referrals
	 * keep whatever values they already had.
	 */
	public void loadFromCursor(Cursor cursor) {
		setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
		setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
		setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
		setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
		setAlbumsCreatedCount(cursor.getInt(cursor.getColumnIndex("album_created")));
		setAlbumsJoinedCount(cursor.getInt(cursor.getColumnIndex("album_joined")));
	}
	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAlbumsJoinedCount() {
		return albumsJoinedCount;
	}

	public void setAlbumsJoinedCount(int albumsJoinedCount) {
		this.albumsJoinedCount = albumsJoinedCount;
	}

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean friend) {
		this.isFriend = friend;
	}

	public int getAlbumsCreatedCount() {
		return albumsCreatedCount;
	}

	public void setAlbumsCreatedCount(int albumsCreatedCount) {
		this.albumsCreatedCount = albumsCreatedCount;
	}
	
	/**
	 * These accept key and email but store nothing, so those JSON values are dropped.
	 */
	public void setKey(String key) {}
	public void setEmail(String email) {}

	/**
	 * The id itself is the hash, which is consistent with equals. A User built with the no-arg
	 * constructor has id 0, and one built from JSON without "id" has id -1.
	 */
	@Override
	public int hashCode() {
		return userId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact class is compared, so a subclass instance never equals a User, even with the
		// same id.
		if ((o == null) || (o.getClass() != User.class)) {
			return false;
		}
		User user = (User) o;
		return userId == user.userId;
	}

	public String getCouponCode() {
		return couponCode;
	}

	/**
	 * Returns the internal list itself, so a caller's changes affect this user; the result is null
	 * unless the user was built from JSON.
	 */
	public ArrayList<ReferredUser> getReferrals() {
		return referrals;
	}	
}
