package com.elnorel.android.db;

import android.content.ContentValues;

/**
 * Data Access Object interface.
 */
public interface DAO {
	/*
	 * Marker interface for DAO objects.
	 */

	long insert(ContentValues cv);

	/**
	 * Null where and whereArgs delete every row and reset the table's AUTOINCREMENT counter.
	 */
	int deleteWhere(String where, String[] whereArgs);
}
