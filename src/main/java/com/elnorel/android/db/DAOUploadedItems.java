/*
 * Records which albums each uploaded file went to, keyed by a unique file id. getUniqueFileIds
 * returns every recorded file id as a map key. getAlbumIds lists the albums for one file id.
 * deleteAll and deleteWhere clear the rows.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class DAOUploadedItems implements DAO {

	public final SQLiteDatabase db;
	
	public DAOUploadedItems(SQLiteDatabase db) {
		this.db = db;
	}
	
	@Override
	public long insert(ContentValues cv) {
		return db.insertOrThrow(DB.TABLE_UPLOADED_ITEMS, null, cv);
	}

    public HashMap<String, Boolean> getUniqueFileIds() {
        Cursor c;
        String[] columnsUniqueFileId = new String[]{DB.UNIQUE_FILE_ID};
        c = db.query(DB.TABLE_UPLOADED_ITEMS, columnsUniqueFileId, null, null, null, null, null);

        // The map is presized to the row count, and a file id stored in several rows collapses to
        // one key.
        HashMap<String, Boolean> uniqueFileIds = new HashMap<>(c.getCount());
        while (c.moveToNext()) {
            String uniqueFileId = c.getString(0);
            // Inside the loop the cursor holds at least one row, so every value is true and the
            // map works as a set of ids.
            uniqueFileIds.put(uniqueFileId, c.getCount() > 0);
        }

        c.close();
        return uniqueFileIds;
    }

    /**
	 * @param where  WHERE clause
	 * @return        The number of deleted elements
	 */
	@Override
	public int deleteWhere(String where, String[] whereArgs) {
		// Both arguments null means every row is deleted and the AUTOINCREMENT counter is reset
		// first.
		if (where == null && whereArgs == null)
			db.execSQL(DB.DELETE_SEQUENCE_RAW + DB.TABLE_UPLOADED_ITEMS + "'");	//Reset counter (Autoincrement)
		return db.delete(DB.TABLE_UPLOADED_ITEMS, where, whereArgs);
	}
	
	public void deleteAll() {
		// Removes every row but, unlike deleteWhere(null, null), leaves the AUTOINCREMENT counter
		// in place.
		db.delete(DB.TABLE_UPLOADED_ITEMS, null, null);
	}

	public ArrayList<Long> getAlbumIds(String uniqueId) {
		/*
		 * Get an array of album IDs from the UPLOADEDITEMS table for a
		 * given unique_file_id
		 */
		Cursor c;
		String whereClause = DB.UNIQUE_FILE_ID + " = ?";
		String[] whereArgs = new String[] { uniqueId };
		String[] fields = new String[] { DB.ALBUM_ID };

		// Each matching row adds one entry, so a file recorded twice for the same album yields
		// that album id twice.
		c = db.query(DB.TABLE_UPLOADED_ITEMS, fields, whereClause, whereArgs, null, null, null);
		// Null comes back only for a null cursor; an id with no rows gives an empty list.
		if(c == null)
			return null;

		ArrayList<Long> albumIds = new ArrayList<Long>(c.getCount());

		while (c.moveToNext()) {
			long albumId = c.getLong(0);

			albumIds.add(albumId);
		}

		c.close();

		return albumIds;

	}

}
