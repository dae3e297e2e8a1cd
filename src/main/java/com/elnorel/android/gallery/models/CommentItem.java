/*
 * Holds one comment on a media element: its text, author, date, the media and element type it
 * belongs to, a sequence number, local and client ids, a send status and an int of flags. It is a
 * plain field holder with getters and setters, with no parsing or persistence of its own.
 */
package com.elnorel.android.gallery.models;

public class CommentItem {
	public long commentId;
	public String text;
	public String authorName;
	public long date;
	public long userId;
	public String avatarUrl;
	public long mediaId;
	public String clientId;
	public ElementGallery.TypeElementGallery elementType;
	public int sequence;
	/**
	 * Stays -1 until setLocalId assigns a value.
	 */
	public long localId=-1;
	public StatusComment status;
	public int flags;

	public CommentItem() {
		super();
	}
	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public long getMediaId() {
		return mediaId;
	}

	public long getDate() {
		return date;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public int getSequence() {
		return sequence;
	}

	public StatusComment getStatus() {
		return status;
	}

	public long getUserId() {
		return userId;
	}

	public String getText() {
		return text;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public ElementGallery.TypeElementGallery getElementType() {
		return elementType;
	}

	public long getCommentId() {
		return commentId;
	}

	public void setElementType(ElementGallery.TypeElementGallery type) {
		this.elementType=type;
	}

	public long getLocalId() {
		return localId;
	}

	public void setText(String text) {
		this.text=text;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getFlags() {
		return flags;
	}

	public void setStatus(StatusComment status) {
		this.status = status;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	public void setFlags(int flags) {
		this.flags=flags;
	}
	public void setAuthorName(String authoreName) {
		this.authorName=authoreName;		
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * The codes are 0 for OK and 1 for SENDING, and fromCode maps them back.
	 */
	public static enum StatusComment{
		OK(0),
		SENDING(1);
		
		public final int code;
		
		StatusComment(int id){
			code=id;
		}

		public final int getCode() {
			return code;
		}
		
		/**
		 * Only code 1 gives SENDING; every other code, including unknown ones, gives OK.
		 */
		public static final StatusComment fromCode(int code) {
			switch (code) {
			case (1): return SENDING;
			default: return OK;
			}
		}
		
	}
}
