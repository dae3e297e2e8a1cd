/*
 * Persists notifications and reads them back as the NotificationItem subclass chosen by their
 * stored type. toContentValues and readNotification map most properties to the same columns in
 * both directions, including columns whose names differ from the property. For example, the
 * headline goes in ACTION_ID and the created time in USER_ID. Tag notifications use one extra
 * column. getNotifications returns the newest matching rows and builds each one with
 * readNotification.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.notification.types.NotificationTag;

import java.util.ArrayList;

public class DAONotificationItem implements DAO {

    public final SQLiteDatabase db;

    public DAONotificationItem(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public long insert(ContentValues cv) {
        // Returns the new row id and throws an SQLException if the insert fails.
        return db.insertOrThrow(DB.TABLE_NOTIF, null, cv);
    }

    public void deleteByAlbumId(long album_id) {
        try {
            // If the delete throws, the error is printed and endTransaction rolls back, because
            // setTransactionSuccessful was never reached.
            db.beginTransaction();
            db.delete(DB.TABLE_NOTIF, DB.ALBUM_ID + "=" + album_id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteById(long id)
    {
        // Unlike deleteByAlbumId, this runs without a transaction and lets exceptions propagate.
        db.delete(DB.TABLE_NOTIF, DB.ID + "=" + id, null);
    }

    /**
     * @param where     WHERE clause
     * @param whereArgs Arguments of the WHERE clause
     *
     * @return           The number of deleted elements
     */
    @Override
    public int deleteWhere(String where, String[] whereArgs) {
        // Both arguments null means every row is deleted and the AUTOINCREMENT counter is reset
        // first.
        if (where == null && whereArgs == null)
            db.execSQL(DB.DELETE_SEQUENCE_RAW + DB.TABLE_NOTIF + "'");    //Reset counter (Autoincrement)
        return db.delete(DB.TABLE_NOTIF, where, whereArgs);
    }

    /**
     * @param because ID of the user whose notifications are read.
     *
     * @return At most 20 notifications, newest first.
     */
    public ArrayList<NotificationItem> getNotifications(int because) {
        ArrayList<NotificationItem> res = new ArrayList<NotificationItem>();
        // Rows are ordered by notification date, newest first, with the limit passed as the string
        // "20". With 25 matching rows, only the 20 newest are returned.
        Cursor c = db.query(DB.TABLE_NOTIF, null, DB.USER_ID + " = " + because, null, null, null, DB.NOTIFICATION_DATE + " DESC", "20");

        // A null cursor gives back the empty list without any close call.
        if (c != null) {
            while (c.moveToNext()) {
                NotificationItem notifItem = readNotification(c);
                res.add(notifItem);
            }
        } else
            return res;

        c.close();

        return res;
    }



    public ContentValues toContentValues(NotificationItem notif) {
        ContentValues cv = new ContentValues();

        cv.put(DB.ALBUM_ID, notif.getAlbumId());
        cv.put(DB.ALBUM_TITLE, notif.getAlbumTitle());
        // The boolean is stored by SQLite as 1 or 0, which readNotification turns back into a
        // boolean with == 1.
        cv.put(DB.IS_READ, notif.isSeen());
        cv.put(DB.ITEM_ID, notif.getItemId());
        cv.put(DB.ITEM_TYPE, notif.getItemType());
        cv.put(DB.NOTIFICATION_DATE, notif.getTimestamp());
        cv.put(DB.OTHER_USERS, notif.getOtherUsers());
        cv.put(DB.THUMB_URL, notif.getThumbUrl());
        cv.put(DB.TOTAL_USERS, notif.getCount());
        // Stores the plain message text built with null and false; readNotification reads it back
        // through setMessage.
        cv.put(DB.PLAIN_MESSAGE, notif.getPlainMessage(null, false));
        cv.put(DB.NOTIFICATION_TYPE, notif.getType());
        cv.put(DB.ACTION_ID, notif.getHeadline());
        // The created time is written to the USER_ID column, and readNotification reads it back
        // from there.
        cv.put(DB.USER_ID, notif.getCreatedTime());
        // Only tag notifications fill TAGGER_USER_NAME; other types leave it out of the values.
        if (notif instanceof NotificationTag)
            cv.put(DB.TAGGER_USER_NAME, ((NotificationTag) notif).getTagValue());

        return cv;

    }

    public final NotificationItem readNotification(Cursor c) {

        // The stored type decides the subclass through createFromType, so it is read before any
        // other field is set.
        NotificationItem item = NotificationItem.createFromType(c.getInt(c.getColumnIndex(DB.NOTIFICATION_TYPE)));
        item.setAlbumId(c.getLong(c.getColumnIndex(DB.ALBUM_ID)));
        item.setAlbumTitle(c.getString(c.getColumnIndex(DB.ALBUM_TITLE)));
        // The row id is placed in updatedTime.
        item.setUpdatedTime(c.getLong(c.getColumnIndex(DB.ID)));
        item.setItemId(c.getLong(c.getColumnIndex(DB.ITEM_ID)));
        item.setItemType(c.getInt(c.getColumnIndex(DB.ITEM_TYPE)));
        item.setTimestamp(c.getLong(c.getColumnIndex(DB.NOTIFICATION_DATE)));
        item.setOtherUsers(c.getString(c.getColumnIndex(DB.OTHER_USERS)));
        item.setThumbUrl(c.getString(c.getColumnIndex(DB.THUMB_URL)));
        item.setCount(c.getInt(c.getColumnIndex(DB.TOTAL_USERS)));
        // Any stored value other than 1 reads as not seen.
        item.setSeen(c.getInt(c.getColumnIndex(DB.IS_READ)) == 1);
        item.setMessage(c.getString(c.getColumnIndex(DB.PLAIN_MESSAGE)));
        item.setHeadline(c.getString(c.getColumnIndex(DB.ACTION_ID)));
        item.setCreatedTime(c.getLong(c.getColumnIndex(DB.USER_ID)));
        if (item instanceof NotificationTag)
            ((NotificationTag) item).setTagValue(c.getString(c.getColumnIndex(DB.TAGGER_USER_NAME)));

        return item;

    }
}
