package com.elnorel.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DAOAlbumMembership implements DAO {
	public final SQLiteDatabase	db;

	public DAOAlbumMembership(final SQLiteDatabase db) {
		this.db = db;
	}

	public long insert(final ContentValues values) {
		return db.insertOrThrow("ALBUM_MEMBERSHIP", null, values);
	}

	public int deleteWhere(final String whereClause, final String[] whereArgs) {
		if (whereClause == null && whereArgs == null) {
			// Only when both arguments are null, meaning delete everything, is the
			// ALBUM_MEMBERSHIP AUTOINCREMENT counter cleared, so new rows restart from 1.
			db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ALBUM_MEMBERSHIP'");
		}

		return db.delete("ALBUM_MEMBERSHIP", whereClause, whereArgs);
	}

	/**
	 * Verifies whether the member belongs to the given album.
	 * 
	 * @param context
	 *            the context
	 * @param album_id
	 *            the album id
	 * @param userID
	 *            the member id
	 * 
	 * @return True, if a membership row exists, False otherwise
	 */
	public boolean isMemberOfAlbum(Context context, long album_id, int userID) {

		String columns[] = new String[] { "_id" };
		String selection = "album_id = ? AND member_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(album_id), String.valueOf(userID) };

		Cursor cursor = db.query("ALBUM_MEMBERSHIP", columns, selection, selectionArgs, null, null, null);

		if (cursor == null) {
			return false;
		}

		// True when at least one membership row matches. Duplicate rows still give true.
		boolean isMember = cursor.moveToFirst();
		cursor.close();
		return isMember;
	}
}
