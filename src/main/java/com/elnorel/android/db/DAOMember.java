/*
 * Stores members and finds those belonging to an album through the membership table. Updates
 * select rows by the member id column rather than the row id. upsertMember combines the two
 * writes: it tries an update first and inserts only when no row changed.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.gallery.models.Member;

import java.util.ArrayList;

public class DAOMember implements DAO {

    public final SQLiteDatabase db;

    public DAOMember(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id; a failed insert throws through insertOrThrow.
     */
    public long insertMember(Member member) {

        return insert(member.toContentValues());

    }


    /**
     * Returns the number of rows changed. The id is passed as a bound argument rather than
     * concatenated into the clause.
     */
    public int updateMember(ContentValues cv, long idMember) {
        String whereClause = DB.MEMBER_ID + "= ?";
        String[] whereArgs = new String[]{String.valueOf(idMember)};

        return db.update(DB.TABLE_MEMBER, cv, whereClause, whereArgs);
    }

    @Override
    public long insert(ContentValues cv) {
        return db.insertOrThrow(DB.TABLE_MEMBER, null, cv);
    }

    public void upsertMember(ContentValues cv, long idMember) {
        int ret = updateMember(cv, idMember);
        // When 0 rows were updated, the same cv is inserted as is. idMember is not added to it, so
        // the new row has a member id only if cv already holds one.
        if (ret <= 0)
            insert(cv);

    }

    /**
     * @param where     WHERE clause
     * @param whereArgs Arguments of the WHERE clause
     *
     * @return           The number of deleted elements
     */
    @Override
    public int deleteWhere(String where, String[] whereArgs) {
        // Both arguments null means every row is deleted after the AUTOINCREMENT counter is reset;
        // otherwise only the matching rows are removed.
        if (where == null && whereArgs == null)
            db.execSQL(DB.DELETE_SEQUENCE_RAW + DB.TABLE_MEMBER + "'");    //Reset counter (Autoincrement)
        return db.delete(DB.TABLE_MEMBER, where, whereArgs);
    }

    public ArrayList<Member> getMembersOfAlbum(long albumId) {

        ArrayList<Member> list = new ArrayList<Member>();

        // Selects members whose id appears in the membership rows for this album. A member listed
        // twice for the album still comes back once, because IN matches each member row only once.
        String rawQuery = "SELECT * FROM " + DB.TABLE_MEMBER
                + " WHERE " + DB.MEMBER_ID + " IN ( "
                + "SELECT " + DB.MEMBER_ID
                + " FROM " + DB.TABLE_ALBUM_MEMBERSHIP
                + " WHERE " + DB.ALBUM_ID + " = ?"
                + " )";

        String[] selectionArgs = new String[]{String.valueOf(albumId)};

        Cursor c = db.rawQuery(rawQuery, selectionArgs);

        while (c.moveToNext()) {
            // Member fills itself from the current row.
            list.add(new Member(c));
        }

        c.close();

        return list;

    }
}
