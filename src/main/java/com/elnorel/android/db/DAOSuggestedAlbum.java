/*
 * Inserts, updates and deletes suggested album rows using conditions supplied by the caller, and
 * reports the largest stored first-element time. The update and delete conditions are passed
 * straight to SQLite together with their arguments.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("all")
public class DAOSuggestedAlbum implements DAO {

    public final SQLiteDatabase db;

    public DAOSuggestedAlbum(SQLiteDatabase db) {
        this.db = db;
    }


    @Override
    public long insert(ContentValues cv) {
        return db.insertOrThrow(DB.TABLE_SUGGESTED_ALBUM, null, cv);
    }

    /**
     * Returns the number of rows changed; a null where updates every row.
     */
    public int updateWhere(ContentValues cv, String where, String[] whereArgs) {
        return db.update(DB.TABLE_SUGGESTED_ALBUM, cv, where, whereArgs);
    }


    /**
     * @param where     WHERE clause
     * @param whereArgs Arguments of the WHERE clause
     *
     * @return           The number of deleted elements.
     */
    @Override
    public int deleteWhere(String where, String[] whereArgs) {
        // Both arguments null means every row is deleted and the AUTOINCREMENT counter is reset
        // first.
        if (where == null && whereArgs == null)
            db.execSQL(DB.DELETE_SEQUENCE_RAW + DB.TABLE_SUGGESTED_ALBUM + "'");    //Reset counter (Autoincrement)
        return db.delete(DB.TABLE_SUGGESTED_ALBUM, where, whereArgs);
    }

    public long getMaxTimeFirstElem() {
        long val = -1;
        // MAX without GROUP BY always yields exactly one row, and on an empty table that row holds
        // NULL. The -1 default is kept only if that row cannot be reached.
        Cursor cursor = db.rawQuery("SELECT " + "MAX(" + DB.TIME_FIRST_ELEM_SUG_ALBUM + ")" + " FROM " + DB.TABLE_SUGGESTED_ALBUM, null);
        if (cursor.moveToFirst()) val = cursor.getLong(0);

        cursor.close();
        return val;
    }

}
