/*
 * Reads and writes rows of the media table through a SQLiteDatabase supplied by the caller; this
 * object keeps the handle but never opens or closes it. The single-column lookups select by row id
 * and return 0 or null when no row matches. getMedia and queryMediaRaw turn whole rows into Media
 * objects through readMedia. updateMedia runs inside a transaction and refuses to keep an update
 * that touches more than one row.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.db.models.Media;
import com.elnorel.android.db.models.SyncServiceStatus;
import com.elnorel.android.gallery.models.ElementGallery;

import java.util.ArrayList;
import java.util.List;

public class DAOMedia implements DAO {

    public final SQLiteDatabase db;

    /**
     * The caller owns the database, which must stay open for as long as these methods are used.
     */
    public DAOMedia(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public long insert(ContentValues cv) {
        // insertOrThrow returns the new row id and throws an SQLException on failure instead of
        // returning -1.
        return db.insertOrThrow(DB.TABLE_MEDIA, null, cv);
    }

    public long getAlbumId(long mediaId) {
        Cursor res;
        long val = 0;
        String[] columns = new String[]{DB.ALBUM_ID};

        // The numeric mediaId is concatenated into the selection, so no selection arguments are
        // passed.
        res = db.query(
                DB.TABLE_MEDIA,
                columns,
                DB.ID + "="
                        + mediaId, null, null, null, null);

        // With no matching row the method returns 0.
        if (res.moveToFirst()) {
            val = res.getLong(res.getColumnIndex(DB.ALBUM_ID));
        }

        res.close();

        return val;
    }

    public SyncServiceStatus getStatus(long mediaId) {
        Cursor res;
        SyncServiceStatus status = null;
        String[] columns = new String[]{DB.STATUS_MEDIA};

        res = db.query(
                DB.TABLE_MEDIA,
                columns,
                DB.ID + "="
                        + mediaId, null, null, null, null);


        // A missing row leaves status null; otherwise the stored integer code is mapped by
        // SyncServiceStatus.fromCode.
        if (res != null && res.moveToFirst()) {

            int status_val = res.getInt(res.getColumnIndex(DB.STATUS_MEDIA));
            status = SyncServiceStatus.fromCode(status_val);
        }

        res.close();
        return status;
    }


    public String getUri(long mediaId) {
        Cursor res;
        String uri = null;
        String[] columns = new String[]{DB.URI_MEDIA};

        // The literal "_id" is the same column as DB.ID, which is BaseColumns._ID.
        res = db.query(
                DB.TABLE_MEDIA,
                columns,
                "_id" + "="
                        + mediaId, null, null, null, null);

        if (res.moveToFirst()) {
            uri = res.getString(res.getColumnIndex(DB.URI_MEDIA));
        }

        res.close();
        return uri;

    }

    public Media getMedia(long mediaId) {
        Media media = null;
        // A null column list selects every column, which readMedia needs because it reads many of
        // them by name.
        Cursor res = db.query(
                DB.TABLE_MEDIA,
                null,
                DB.ID + "="
                        + mediaId, null, null, null, null);

        if (res.moveToFirst())
            media = readMedia(res);

        res.close();

        return media;
    }

    public void updateMedia(ContentValues cv, long id) throws DBException {
        int ret = 0;
        try {
            db.beginTransaction();

            ret = db.update(DB.TABLE_MEDIA, cv,
                    DB.ID + "=" + id, null);


            // With 0 or 1 changed rows the transaction commits. With 2 or more it is never marked
            // successful, so endTransaction rolls it back and the DBException below is thrown.
            if (ret <= 1)
                db.setTransactionSuccessful();

        } catch (Exception e) {
            // If update throws, ret is still 0, so the error is only printed, the transaction
            // rolls back and no DBException follows.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Verification of the number of modified elements
        if (ret > 1)
            throw new DBException("Too much elements for only one identifier.");

    }


    public void deleteMedia(long id) {
        try {
            // Deleting an id that has no row changes nothing, and any error is only printed.
            db.delete(DB.TABLE_MEDIA, "_id=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int deleteWhere(String where, String[] whereArgs) {
        // When both arguments are null, this table's AUTOINCREMENT entry in SQLITE_SEQUENCE is
        // removed before every row is deleted, so later ids start again from 1. A null where with
        // non-null args deletes all rows but keeps the counter.
        if (where == null && whereArgs == null)
            db.execSQL(DB.DELETE_SEQUENCE_RAW + DB.TABLE_MEDIA + "'");    //Reset counter (Autoincrement)
        return db.delete(DB.TABLE_MEDIA, where, whereArgs);
    }

    /**
     * The SQL runs as given, with no bound arguments. It must select every column that readMedia
     * looks up by name.
     */
    public List<Media> queryMediaRaw(String sql) {
        List<Media> medias = new ArrayList<Media>();

        Cursor c = db.rawQuery(sql, null);

        while (c.moveToNext()) {
            medias.add(readMedia(c));
        }

        c.close();
        return medias;
    }

    /**
     * Builds a Media from the cursor's current row without moving the cursor; several fields are
     * filled from columns with different names.
     */
    public Media readMedia(Cursor c) {
        Media media = new Media();
        media.setMediaId(c.getLong(c.getColumnIndex(DB.ID)));
        media.setFilePath(c.getString(c.getColumnIndex(DB.URI_MEDIA)));
        media.setGalleryType(ElementGallery.TypeElementGallery.fromCode(c.getInt(c.getColumnIndex(DB.TYPE_MEDIA))));
        media.setSyncStatus(SyncServiceStatus.fromCode(c.getInt(c.getColumnIndex(DB.STATUS_MEDIA))));

        // Position is set with uploadAttempt
        media.setPosition(c.getInt(c.getColumnIndex(DB.UPLOAD_ATTEMPT_MEDIA)));

        //Count is set with deleteAttempt
        media.setCount(c.getInt(c.getColumnIndex(DB.DELETE_ATTEMPT_MEDIA)));

        //Timestamp set with media_id
        media.setTimestamp(c.getLong(c.getColumnIndex(DB.MEDIA_ID_MEDIA)));

        // updatedAt is read from the album id column.
        media.setUpdatedAt(c.getLong(c.getColumnIndex(DB.ALBUM_ID)));

        // rotation is read from the video duration column.
        media.setRotation(c.getInt(c.getColumnIndex(DB.DURATION_VIDEO)));

        // status is read from the origin column and is separate from syncStatus above.
        media.setStatus(c.getInt(c.getColumnIndex(DB.ORIGIN_MEDIA)));

        // title is read as a string from the video upload recovery date column.
        media.setTitle(c.getString(c.getColumnIndex(DB.DATE_RECOVER_UPLOAD_VIDEOS)));

        return media;
    }
}
