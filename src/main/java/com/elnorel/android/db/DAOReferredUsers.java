/*
 * Saves referred users as rows of first name, last name and thumbnail, and loads all of them back.
 * save converts a ReferredUser with toContentValues and inserts the result. getAll reads every row
 * and lets each ReferredUser fill itself from the cursor.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.db.models.ReferredUser;

import java.util.ArrayList;

public class DAOReferredUsers implements DAO {

    public final SQLiteDatabase db;

    public DAOReferredUsers(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public long insert(ContentValues cv) {
        return db.insertOrThrow(DB.TABLE_REFERRED_USERS, null, cv);
    }

    /**
     * No existing row is checked, so saving the same user twice adds a second row; any constraint
     * failure surfaces as an exception from insertOrThrow.
     */
    public void save(ReferredUser user) {

        insert(toContentValues(user));
    }

    /**
     * @param where        WHERE clause
     * @param whereArgs    Arguments of the WHERE clause
     *
     * @return            The number of deleted elements
     */
    @Override
    public int deleteWhere(String where, String[] whereArgs) {
        // Both arguments null means every row is deleted and the AUTOINCREMENT counter is reset
        // first.
        if (where == null && whereArgs == null)
            db.execSQL(DB.DELETE_SEQUENCE_RAW + DB.TABLE_REFERRED_USERS + "'");    //Reset counter (Autoincrement)

        return db.delete(DB.TABLE_REFERRED_USERS, where, whereArgs);
    }

    public ArrayList<ReferredUser> getAll() {
        ArrayList<ReferredUser> list = new ArrayList<ReferredUser>();
        // With no ORDER BY, rows come back in whatever order SQLite returns them.
        Cursor c = db.rawQuery("SELECT * FROM " + DB.TABLE_REFERRED_USERS, null);

        while (c.moveToNext()) {
            ReferredUser user = new ReferredUser();
            user.loadFromCursor(c);
            list.add(user);
        }

        c.close();
        return list;
    }

    public ContentValues toContentValues(ReferredUser user) {
        // The capacity of 3 matches the three columns put below; no id column is set here.
        ContentValues cv = new ContentValues(3);

        cv.put(DB.FIRST_NAME_PARAMS, user.getFirstName());
        cv.put(DB.LAST_NAME_PARAMS, user.getLastName());
        cv.put(DB.THUMB, user.getThumb());

        return cv;
    }
}
