/*
 * A media item in an album, built from server JSON, a database Cursor or a Parcel, and written
 * back out as ContentValues or a Parcel. isValid and toContentValues cast this to PictureGallery
 * or VideoGallery according to type, so type must agree with the runtime class or a
 * ClassCastException follows. fromCursor picks the subclass from the stored type code. equals and
 * hashCode use only mediaId and type, which is what list lookups such as
 * AlbumGallery.removeElement match on.
 */
package com.elnorel.android.gallery.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnorel.android.util.DateUtils;
import com.elnorel.android.util.ElnorelAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElementGallery implements Parcelable {

	public static final String CANONICAL_NAME = ElementGallery.class
			.getCanonicalName();
	/**
	 * Stays -1 until set from JSON, a Cursor, a Parcel or setMediaId.
	 */
	public long mediaId = -1;
	public long sortKey = 0;
	public TypeElementGallery type;
	public long creationDate = 0;
	public long lastModified = 0;
	/**
	 * A value of -1 in commentsNum, likesNum or tagsNum means no value was supplied; isValid
	 * rejects any negative counter.
	 */
	public int commentsNum = -1;
	public int likesNum = -1;
	public int tagsNum = -1;
	public String thumbnailUri = null;
	public Member owner;
	public long albumId = -1;
	public int position;
	public long likeId = -1;
	public ArrayList<Member> likers = null;
	public boolean selected;
	public boolean active;
	public boolean enabled;
	public int index=0;
	public boolean moderatorApproved=false;

	public ElementGallery() {
		super();
		position = -1;
		selected = false;
		active = false;
		enabled=true;
		moderatorApproved = false;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public boolean isActive() {
		return active;
	}

	public long getMediaId() {
		return mediaId;
	}

	public static final Parcelable.Creator<ElementGallery> CREATOR = new Parcelable.Creator<ElementGallery>() {
		public ElementGallery createFromParcel(Parcel in) {
			return new ElementGallery(in);
		}

		public ElementGallery[] newArray(int size) {
			return new ElementGallery[size];
		}
	};

	public void setSortKey(long sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getLikesNum() {
		return likesNum;
	}

	public boolean isModeratorApproved() {
		return moderatorApproved;
	}

	/**
	 * toContentValues and writeToParcel store codes 1 to 3; fromCode turns any unknown code into
	 * PICTURE.
	 */
	public enum TypeElementGallery {
		PICTURE(1), VIDEO(2), PICTURES(3);

		public int code;

		private TypeElementGallery(int code) {
			this.code = code;
		}

		public final int getCode() {
			return this.code;
		}

		public static TypeElementGallery fromCode(int type) {
			switch (type) {
			case (1):
				return PICTURE;
			case (2):
				return VIDEO;
			case (3):
				return PICTURES;
			default:
				return PICTURE;
			}
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by xor-ing its high and low halves. This keeps hashCode
		// consistent with equals, which compares the same two fields.
		result = prime * result + (int) (mediaId ^ (mediaId >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public ElementGallery(Context context, JSONObject json) {
		super();
		position = -1;
		selected = false;
		active = false;
		enabled=true;
		moderatorApproved = false;
		// Any JSONException, including one for a missing "id", ends parsing silently and leaves
		// the remaining fields at their defaults. type is not set here.
		try {
			this.mediaId = json.getLong("id");
			// "creationDate" wins over "date_time" when both are present.
			if (json.has("creationDate")) {
				creationDate = DateUtils.parseTimestamp(json
						.getString("creationDate"));
			} else if (json.has("date_time")) {
				creationDate = DateUtils.parseTimestamp(json
						.getString("date_time"));
			}
			if (json.has("lastModified")) {
				lastModified = DateUtils.parseTimestamp(json
						.getString("lastModified"));
			}
			// optLong gives 0 when "albumId" is absent. A nested "album" object's "id" then
			// overrides it, and the earlier value stays if that object has no id.
			this.albumId = json.optLong("albumId");
			this.commentsNum = json.optInt("commentsNum", -1);
			this.tagsNum = json.optInt("tagsNum", -1);
			this.likesNum = json.optInt("likesNum", -1);
			this.likeId = json.optInt("likeId", -1);
			this.thumbnailUri = json.optString("thumb", null);
			// True only when the value's string form is exactly "true"; an absent key gives "" and
			// so false.
			this.moderatorApproved = json.optString("moderatorApproved", "").equals("true");
			if (json.has("album")) {
				this.albumId = json.getJSONObject("album").optLong("id", albumId);
			}
			if(json.has("likers")){
				JSONArray likersJson = json.getJSONArray("likers");
				likers = new ArrayList<Member>(likersJson.length());
				for(int i=0;i<likersJson.length();i++){
					likers.add(new Member(likersJson.getJSONObject(i)));
				}
			}
			if (json.has("userOwner")) {
				this.owner = new Member(json.getJSONObject("userOwner"));
			}

		} catch (JSONException e) {
		}
	}

	public String getFileName() {
		// Keeps the leading slash, so "a/b/c.jpg" gives "/c.jpg". A null or empty thumbnail gives
		// the fixed name "filename".
		return (android.text.TextUtils.isEmpty(thumbnailUri)) ? "filename"
				: thumbnailUri.substring(thumbnailUri.lastIndexOf("/"));

	}
	
	public String getUrl() {
		// Example: a PICTURE with id 42 gives the base URL followed by "/picture/42". type must be
		// set.
		return ElnorelAPI.getBaseUrl() + "/" + this.getType().toString().toLowerCase() +"/"+ this.getMediaId();
	}
	
	public String getOwnerFirstName() {
		return owner != null ? owner.getFirstName() : "";
	}

	public long getOwnerId() {
		return owner != null ? owner.getMemberId() : -1;
	}

	public String getOwnerLastName() {
		return owner != null ? owner.getLastName() : "";
	}

	public String getOwnerThumb() {
		return owner != null ? owner.getThumb() : "";
	}

	public int getPosition() {
		return position;
	}

	public int getIndex() {
		return index;
	}	
	
	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public long getSortKey() {
		return sortKey;
	}

	public TypeElementGallery getType() {
		return type;
	}

	public Member getOwner() {
		return owner;
	}

	public String toString() {
		return "id: " + mediaId + " type:" + type;
	}

	/**
	 * Example: an element with a creation date, a thumbnail, a positive album id, an owner and
	 * counters of 0 passes the common checks. It is still valid only as a PICTURE with a non-empty
	 * medium image URL, or as a VIDEO with duration at least 0 and a non-empty video URL. PICTURES
	 * and a null type always fail.
	 */
	public boolean isValid() {
		boolean common = creationDate > 0
				&& !TextUtils.isEmpty(thumbnailUri) && albumId > 0
				&& owner != null;
		boolean counters = commentsNum >= 0 && likesNum >= 0 && tagsNum >= 0;
		if (!common || !counters)
			return false;
		if (type == TypeElementGallery.PICTURE) {
			return !TextUtils.isEmpty(((PictureGallery) this)
					.getMediumImageUrl());
		}
		if (type == TypeElementGallery.VIDEO) {
			VideoGallery video = (VideoGallery) this;
			return (video.getDuration() >= 0)
					&& !TextUtils.isEmpty(video.getVideoUrl());
		}
		return false;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ElementGallery other = (ElementGallery) obj;
		if (mediaId != other.mediaId)
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(albumId);
		dest.writeString(thumbnailUri);
		dest.writeInt(likesNum);
		dest.writeInt(commentsNum);
		dest.writeInt(tagsNum);
		dest.writeLong(mediaId);
		// A null type is written as 0, which fromCode turns into PICTURE when read back.
		dest.writeInt(type != null ? type.getCode() : 0);
		dest.writeLong(creationDate);
		dest.writeLong(lastModified);
		dest.writeInt(position);
		dest.writeLong(likeId);
		dest.writeInt(index);
		dest.writeParcelable(owner, flags);
		dest.writeInt(selected ? 1:0);
		dest.writeTypedList(likers);
		dest.writeInt(enabled ? 1:0);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. active and moderatorApproved
	 * are not written, so they come back false.
	 */
	public ElementGallery(Parcel src) {
		albumId = src.readLong();
		thumbnailUri = src.readString();
		likesNum = src.readInt();
		commentsNum = src.readInt();
		tagsNum = src.readInt();
		mediaId = src.readLong();
		type = TypeElementGallery.fromCode(src.readInt());
		creationDate = src.readLong();
		lastModified = src.readLong();
		position = src.readInt();
		likeId = src.readLong();
		index = src.readInt();
		owner = src.readParcelable(Member.class.getClassLoader());		
		selected = src.readInt()==1;
		likers=new ArrayList<Member>();
		src.readTypedList(likers, Member.CREATOR);
		enabled = src.readInt()==1;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues(16);
		cv.put("album_id", albumId);
		cv.put("numComments", commentsNum);
		cv.put("numTags", tagsNum);
		cv.put("createDate", creationDate);
		cv.put("numLikes", likesNum);
		cv.put("media_id", mediaId);
		cv.put("thumbnail_uri", thumbnailUri);
		// type must be non-null here. owner_id becomes -1 when there is no owner.
		cv.put("type", type.getCode());
		cv.put("owner_id", getOwnerId());
		cv.put("position", position);
		cv.put("like_id", likeId);
		if (this.type == TypeElementGallery.PICTURE) {
			PictureGallery picture = (PictureGallery) this;
			cv.put("fullsize_uri", picture.getMediumImageUrl());
			cv.put("image_fullsize_uri", picture.getFullImageUrl());
		} else if (this.type == TypeElementGallery.VIDEO) {
			VideoGallery video = (VideoGallery) this;
			cv.put("fullsize_uri", video.getVideoUrl());
			cv.put("duration_video", video.getDuration());
		}
		return cv;
	}

	/**
	 * Reads one row. Every type code other than 1, including PICTURES, produces a VideoGallery.
	 * lastModified is not read. With loadOwner true, the owner is built from the same row.
	 */
	public static ElementGallery fromCursor(Cursor c, boolean loadOwner) {
		ElementGallery element;
		long album_id = c
				.getLong(c.getColumnIndex("album_id"));
		int likesNum = c.getInt(c.getColumnIndex("numLikes"));
		int commentsNum = c.getInt(c.getColumnIndex("numComments"));
		int tagsNum = c.getInt(c.getColumnIndex("numTags"));

		long mediaId = c.getLong(c.getColumnIndex("media_id"));
		TypeElementGallery type = TypeElementGallery.fromCode(c
				.getInt(c.getColumnIndex("type")));
		long createDate = c.getLong(c.getColumnIndex("createDate"));
		String thumbnailUrl = c.getString(c
				.getColumnIndex("thumbnail_uri"));
		String fullSizeUrl = c.getString(c
				.getColumnIndex("fullsize_uri"));
		int position = c.getInt(c.getColumnIndex("position"));
        long likeId = c.getLong(c.getColumnIndex("like_id"));
		if (type == TypeElementGallery.PICTURE) {
			PictureGallery pic = new PictureGallery();
			element = pic;
			pic.setMediumImageUrl(fullSizeUrl);
			String image_fullsize_uri = c.getString(c
					.getColumnIndex("image_fullsize_uri"));
			pic.setFullImageUrl(image_fullsize_uri);
		} else {
			VideoGallery pic = new VideoGallery();
			element = pic;
			int duration = c.getInt(c
					.getColumnIndex("duration_video"));
			pic.setUrl(fullSizeUrl);
			pic.setDuration(duration);
		}
		element.position = position;
		element.albumId = album_id;
		element.likesNum = likesNum;
		element.commentsNum = commentsNum;
		element.tagsNum = tagsNum;
		element.mediaId = mediaId;
		element.creationDate = createDate;
		element.thumbnailUri = thumbnailUrl;
		element.likeId = likeId;
		if (loadOwner) {
			element.owner = new Member(c);
		}
		return element;
	}

	public int getCommentsNum() {
		return commentsNum;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}
	
	public void setLikeId(long likeId) {
		this.likeId = likeId;
	}
	
	public long getLikeId() {
		return likeId;
	}
	
	public void setLikesNum(int likesNum) {
		this.likesNum = likesNum;
	}

	public void setModeratorApproved(boolean moderatorApproved) {
		this.moderatorApproved = moderatorApproved;
	}
	
	
	public void setIndex(int index) {
		this.index=index;
	}

	public void setTagsNum(int tagsNum) {
		this.tagsNum = tagsNum;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	public void setType(TypeElementGallery type) {
		this.type = type;
	}

	/**
	 * With no owner, getOwnerId returns -1, so isOwnedBy(-1) is true for ownerless elements.
	 */
	public boolean isOwnedBy(long memberId) {
		return this.getOwnerId()==memberId;
	}

	public void setCommentsNum(int commentsNum) {
		this.commentsNum = commentsNum;
	}

	public void setOwner(Member owner) {
		this.owner = owner;
	}

}
