/*
 * Keeps the COMMENT table for gallery items. It reads single comments by local _id, lists the
 * comments of one item, and replaces an item's whole comment set. Single-row update and delete run
 * in a transaction that commits only when at most one row changed. Otherwise they roll back and
 * throw DBException. replaceCommentsForItem and readComment use the same column-to-field mapping
 * in opposite directions, so a change to one must be mirrored in the other.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.gallery.models.ElementGallery;

import java.util.ArrayList;

/**
 * Reads and writes the COMMENT table. Rows carry two ids: _id, the local row id, and id_comment,
 * taken from CommentItem.getMediaId.
 */
public class DAOComment implements DAO {
	public final SQLiteDatabase	db;

	public DAOComment(final SQLiteDatabase db) {
		this.db = db;
	}

	public long insert(final ContentValues values) {
		return db.insertOrThrow("COMMENT", null, values);
	}

	public void deleteCommentById(long itemId) {
		// Matches on id_comment, not the local _id. It goes through deleteWhere with a non-null
		// clause, so the sequence is never reset here.
		final String whereClause = "id_comment" + " = " + itemId;
		deleteWhere(whereClause, null);
	}

	/**
	 * gets the current status of a comment.
	 * 
	 * @param commentId
	 *            the comment to retrieve the status.
	 * @return the status of the comment, null if there is no such comment.
	 */
	public CommentItem.StatusComment getCommentStatus(final long commentId) {
		final String[] columns = new String[] { "status" };
		final String whereClause = "_id=" + commentId;
		final Cursor cursor = db.query("COMMENT", columns, whereClause, null, null, null, null);

		// Stays null when no row has this _id.
		CommentItem.StatusComment statusComment = null;
		if (cursor != null && cursor.moveToFirst()) { // Check if we got any
														// comment
			final int statusCode = cursor.getInt(cursor.getColumnIndex("status"));
			statusComment = CommentItem.StatusComment.fromCode(statusCode);
			cursor.close();
		}

		return statusComment;
	}

	/**
	 * Gets a {@link CommentItem} representation from the database by a given
	 * comment id.
	 * 
	 * @param commentId
	 *            the {@link CommentItem} _ID
	 * @return the {@link CommentItem} read from the database.
	 */
	public CommentItem getComment(final long commentId) {
		final CommentItem item = new CommentItem();
		final String[] columns = new String[] { "id_item", "type_item", "text_comment", "status", "id_comment" };
		final String whereClause = "_id=" + commentId;
		final Cursor cursor = db.query("COMMENT", columns, whereClause, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) { // Check if we got any
														// comment
			item.setCommentId(commentId);
			item.setDate(cursor.getLong(cursor.getColumnIndex("id_item")));
			item.setElementType(ElementGallery.TypeElementGallery.fromCode(cursor.getInt(cursor.getColumnIndex("type_item"))));
			item.setText(cursor.getString(cursor.getColumnIndex("text_comment")));
			item.setStatus(CommentItem.StatusComment.fromCode(cursor.getInt(cursor.getColumnIndex("status"))));
			item.setMediaId(cursor.getLong(cursor.getColumnIndex("id_comment")));
			cursor.close();
		}
		return item;
	}

	public void updateComment(final ContentValues values, final long commentId) throws DBException {
		int affectedRows = 0;
		try {
			db.beginTransaction();
			final String whereClause = "_id=" + commentId;
			affectedRows = db.update("COMMENT", values, whereClause, null);
			// Commits only when zero or one row changed. With more, endTransaction rolls the
			// update back and the DBException below is thrown.
			if (affectedRows <= 1) {
				db.setTransactionSuccessful();
			}
		} catch (final Exception e) {
			// A database error is printed and swallowed. affectedRows stays 0, so no DBException
			// follows, and the unmarked transaction is rolled back.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		if (affectedRows > 1) {
			throw new DBException("Too much elements for only one identifier.");
		}
	}

	/**
	 * 
	 * @param _id
	 *            the comment row id.
	 * @throws DBException
	 *             if more than one row matches.
	 */
	public void deleteComment(final long _id) throws DBException {
		int affectedRows = 0;
		try {
			db.beginTransaction();
			final String whereClause = "_id=" + _id;
			affectedRows = db.delete("COMMENT", whereClause, null);
			// Same guard as updateComment: if two rows matched, both deletions are undone and
			// DBException is thrown.
			if (affectedRows <= 1) {
				db.setTransactionSuccessful();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		if (affectedRows > 1) {
			throw new DBException("Too much elements for only one identifier.");
		}
	}

	public int deleteWhere(final String whereClause, final String[] whereArgs) {
		/*
		 * Reset the sequence number when all rows are deleted.
		 */
		if (whereClause == null && whereArgs == null) {
			db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'COMMENT'");
		}

		return db.delete("COMMENT", whereClause, whereArgs);
	}

	public ArrayList<CommentItem> getCommentsForItem(long itemId, ElementGallery.TypeElementGallery type) {
		final String[] selectionArgs = new String[] { String.valueOf(itemId), String.valueOf(type.getCode()) };
		final String selection = "id_item = ?" + " AND " + "type_item = ?";
		// Oldest first, by the submitDate column.
		final String sortOrder = "submitDate ASC";
		final Cursor c = this.db.query("COMMENT", null, selection, selectionArgs, null, null, sortOrder);
		final ArrayList<CommentItem> comments = new ArrayList<CommentItem>();

		// An empty list, never null, is returned when the query gives no cursor.
		if (c == null) {
			return comments;
		}

		while (c.moveToNext()) {
			comments.add(readComment(c));
		}
		c.close();
		return comments;
	}

	public void replaceCommentsForItem(final long mediaId, final int elementGalleryTypeInt, final ArrayList<CommentItem> comments) {
		/*
		 * Delete all comments of this object.
		 */
		final StringBuilder whereClause = new StringBuilder();
		whereClause.append("id_item").append("=").append(mediaId).append(" AND ").append("type_item").append("=")
				.append(elementGalleryTypeInt);
		// The delete runs before and outside the insert transaction. It stays committed even if an
		// insert later fails and the inserts are rolled back.
		deleteWhere(whereClause.toString(), null);

		/*
		 * Insert the comments for this object.
		 */
		db.beginTransaction();
		try {
		final ContentValues values = new ContentValues(12);
		for (final CommentItem comment : comments) {
			// The values object is reused, so clearing it keeps a column set for one comment from
			// leaking into the next.
			values.clear();
			values.put("firstName", comment.getClientId());
			values.put("lastName", comment.getAuthorName());
			values.put("id_user", Integer.valueOf(comment.getFlags()));
			values.put("thumb_url", comment.getAvatarUrl());
			values.put("id_comment", Long.valueOf(comment.getMediaId()));
			values.put("id_item", Long.valueOf(mediaId));
			// Every stored comment gets OK status, whatever status the incoming item had.
			values.put("status", Integer.valueOf(CommentItem.StatusComment.OK.getCode()));
			values.put("submitDate", Long.valueOf(comment.getUserId()));
			values.put("text_comment", comment.getText());
			// This int must equal TypeElementGallery.getCode for the matching type, or
			// getCommentsForItem will not find these rows.
			values.put("type_item", Integer.valueOf(elementGalleryTypeInt));
			values.put("id_comment_like", Long.valueOf(comment.getLocalId()));
			values.put("num_likes", Integer.valueOf(comment.getSequence()));
			// insertOrThrow throws on failure. That skips setTransactionSuccessful, so every
			// insert made by this call is rolled back.
			insert(values);
		}
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Expects a full-row cursor, like the one from getCommentsForItem. A column left out of the
	 * query cannot be read here.
	 */
	public final CommentItem readComment(final Cursor c) {
		final CommentItem comment = new CommentItem();
		comment.setCommentId(c.getLong(c.getColumnIndex("_id")));
		comment.setMediaId(c.getLong(c.getColumnIndex("id_comment")));
		comment.setLocalId(c.getLong(c.getColumnIndex("id_comment_like")));
		comment.setText(c.getString(c.getColumnIndex("text_comment")));
		comment.setDate(c.getLong(c.getColumnIndex("id_item")));
		comment.setElementType(ElementGallery.TypeElementGallery.fromCode(c.getInt(c.getColumnIndex("type_item"))));
		comment.setUserId(c.getLong(c.getColumnIndex("submitDate")));
		comment.setStatus(CommentItem.StatusComment.fromCode(c.getInt(c.getColumnIndex("status"))));
		comment.setFlags(c.getInt(c.getColumnIndex("id_user")));
		comment.setClientId(c.getString(c.getColumnIndex("firstName")));
		comment.setAuthorName(c.getString(c.getColumnIndex("lastName")));
		comment.setAvatarUrl(c.getString(c.getColumnIndex("thumb_url")));
		comment.setSequence(c.getInt(c.getColumnIndex("num_likes")));
		return comment;
	}
}
