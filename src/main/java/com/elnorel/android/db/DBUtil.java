/*
 * Small SQLite helpers: an update that falls back to an insert, and two ways to join row ids into
 * one comma-separated string.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

public class DBUtil {

    /**
     * Updates the rows matching where; inserts the values when none matched.
     */
    public static void insertOrUpdate(SQLiteDatabase db, String table, ContentValues values, String where, String[] whereArgs) {
        // The insert runs only when no row matched. insertOrThrow raises an SQLException if it
        // fails, rather than returning -1.
        if (db.update(table, values, where, whereArgs) <= 0)
            db.insertOrThrow(table, null, values);
    }

    /**
     * Joins ids with commas: 1,2,3.
     */
    public static String joinIds(List<Long> ids) {
        return TextUtils.join(",", ids);
    }

    public static String joinIdArray(long[] ids) {
        StringBuilder sb = new StringBuilder();
        for (long id : ids) {
            // A comma goes before every id but the first, so {4, 7} gives "4,7". An empty array
            // gives an empty string.
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        return sb.toString();
    }
}
