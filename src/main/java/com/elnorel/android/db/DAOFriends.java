/*
 * Stores the user's friends in the FRIENDS table. getFriends loads every row as a User marked as a
 * friend, and toContentValues builds the columns passed to insert.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.db.models.User;

import java.util.ArrayList;

/**
 * Data Access Object for friends tuples.
 */
public class DAOFriends implements DAO {
	public final SQLiteDatabase	db;

	public DAOFriends(final SQLiteDatabase db) {
		this.db = db;
	}

	public long insert(final ContentValues values) {
		return db.insertOrThrow("FRIENDS", null, values);
	}

	public int deleteWhere(final String whereClause, final String[] whereArgs) {
		/*
		 * Reset the sequence number when all rows are deleted.
		 */
		if (whereClause == null && whereArgs == null) {
			// Runs only when both arguments are null, so the FRIENDS AUTOINCREMENT count restarts
			// after a full wipe.
			db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'FRIENDS'");
		}

		return db.delete("FRIENDS", whereClause, whereArgs);
	}

	public void deleteFriendsByUser(final int idUser) {
		try {
			// Deletes every row with this user_id; failures are printed and swallowed.
			db.delete("FRIENDS", "user_id=" + idUser, null);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<User> getFriends() {
		final ArrayList<User> contacts = new ArrayList<User>();
		final Cursor cursor = db.rawQuery("SELECT * FROM FRIENDS", null);
		while (cursor.moveToNext()) {
			final User contact = new User();
			contact.loadFromCursor(cursor);
			// Every User loaded from this table is flagged as a friend, whatever loadFromCursor
			// read.
			contact.setFriend(true);
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}

	public ContentValues toContentValues(final User user) {
		final ContentValues values = new ContentValues(4);
		values.put("first_name", user.getFirstName());
		values.put("last_name", user.getLastName());
		values.put("thumb", user.getThumb());
		values.put("user_id", Integer.valueOf(user.getUserId()));
		values.put("album_created", Integer.valueOf(user.getAlbumsCreatedCount()));
		values.put("album_joined", Integer.valueOf(user.getAlbumsJoinedCount()));

		return values;
	}
}
