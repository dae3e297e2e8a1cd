/*
 * Static helpers over the app's local SQLite store, one per operation, for albums, media waiting
 * to upload or be deleted, gallery elements, comments, members and memberships, notifications,
 * friends, contacts and uploaded-file records. Most methods follow one shape. They return a
 * fallback value when the Context is null, take the database from the DBManager singleton, and
 * pass it to a new DAO or run SQL on it directly. Then they call closeDatabase in a finally block,
 * so the release happens on failure too. Exceptions are mostly printed and swallowed, so callers
 * see null, -1, 0, an empty list or true instead of an error; saveAlbum, insertAlbum and
 * updateAlbumByName have no catch at all. Multi-row syncs of members, notifications, contacts and
 * uploaded items run inside one transaction, and getImportItems, getAllPendingMedia and
 * getAutoUploadAlbum are built by chaining other methods of this class.
 */
package com.elnorel.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.EversnapContact;
import com.elnorel.android.db.models.ImportItem;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.db.models.ReferredUser;
import com.elnorel.android.db.models.SyncServiceStatus;
import com.elnorel.android.db.models.User;
import com.elnorel.android.gallery.models.AlbumMembership;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.EnumAlbum;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.VideoThumbnailUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Class which contains all necessary queries for utils
 *
 */
public class DBCommand {

    public static String TAG = "com.elnorel.android.db.DBCommand";

    /**
     * Inserts one MEDIA row in SENDING status so the pending-id queries below can pick it up
     * later. Returns the row id reported by the DAO, or -1 when the context is null or the insert
     * throws.
     */
    public static long insertMedia(Context context, long albumId, String uri, Integer seconds, ElementGallery.TypeElementGallery type, Media.TypeOriginMedia origin){
        long mediaId = -1;
        if(context == null) return mediaId;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOMedia daoMedia = new DAOMedia(db);

        try{
            ContentValues mediaValues = new ContentValues();
            mediaValues.put("uri", uri);
            mediaValues.put("type", type.getCode());
            mediaValues.put("status", SyncServiceStatus.SENDING.getValue());
            mediaValues.put("album_id", albumId);
            mediaValues.put("origin", origin.getCode());

            // Only videos get a duration column; for a picture the seconds argument is ignored and
            // may be null.
            if(type == ElementGallery.TypeElementGallery.VIDEO)
                mediaValues.put("duration_video", seconds);

            mediaId = daoMedia.insert(mediaValues);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return mediaId;
    }

    /**
     * Replaces the referred-users table with the given list, saving users one at a time without a
     * transaction. A null list leaves the table empty. If a save throws midway, the users already
     * saved stay and the rest are skipped.
     */
    public static void replaceReferredUsers(Context context, ArrayList<ReferredUser> referredUsers){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOReferredUsers daoReferredUsers = new DAOReferredUsers(db);

        try{
            // delete all them first
            daoReferredUsers.deleteWhere(null, null);

            // insert this new list into db
            if(referredUsers != null){
                for(ReferredUser referredUser : referredUsers){
                    daoReferredUsers.save(referredUser);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns local ids of videos still waiting to upload: rows in SENDING status whose
     * upload_attempt is below 3, so a row at 2 attempts is returned and one at 3 is not. It takes
     * no context and so has no null-context fallback.
     */
    public static ArrayList<Long> getPendingVideoIds(){
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        ArrayList<Long> pendingIds = new ArrayList<>();
        // The filter is built by concatenating the enum values into the SQL text; no selection
        // arguments are bound.
        Cursor c = db.query("MEDIA", new String[]{BaseColumns._ID},
                "status="+SyncServiceStatus.SENDING.getValue()+
                        " AND upload_attempt < 3"+
                        " AND type = " + ElementGallery.TypeElementGallery.VIDEO.getCode(), null, null, null, null);
        while(c.moveToNext()){
            // Only _id is selected, so the column lookup always resolves to that one column.
            pendingIds.add(c.getLong(
                    c.getColumnIndex(BaseColumns._ID)));
        }
        c.close();
        return pendingIds;
    }

    /**
     * Writes values to the album rows whose album_id equals the album_id carried inside values.
     * values must contain album_id: otherwise getAsLong returns null and longValue throws a
     * NullPointerException. That exception escapes, because only DBException is caught, and that
     * one silently.
     */
    public static void updateAlbumByAlbumId(Context context, ContentValues values){
    if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            // The clause is plain text, e.g. an album_id of 42 gives "album_id = 42".
            daoAlbum.updateAlbumByClause(values, "album_id = " + values.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Deletes the media row by local id. Returns false only for a null context and true otherwise,
     * even when the delete threw.
     */
    public static boolean deleteMedia(Context context, long mediaId){
        if(context == null) return false;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOMedia daoMedia = new DAOMedia(db);
            daoMedia.deleteMedia(mediaId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return true;
    }

    /**
     * Same contract as updateAlbumByAlbumId, including the album_id requirement and the silently
     * caught DBException, but the write goes through DAOAlbum.updateAlbumByFilter.
     */
    public static void updateAlbumByAlbumIdFromValues(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumByFilter(values, "album_id = " + values.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns what DAOReferredUsers.getAll gives. A null context gives null, and a failed read
     * gives the empty list created here.
     */
    public static ArrayList<ReferredUser> getReferredUsers(Context context){
        if(context == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOReferredUsers daoReferredUsers = new DAOReferredUsers(db);

        ArrayList<ReferredUser> referredUserArrayList = new ArrayList<>();
        try{
            referredUserArrayList = daoReferredUsers.getAll();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return referredUserArrayList;
    }

    /**
     * Looks up the album's title; null for a null context or when the lookup throws.
     */
    public static String getAlbumName(Context context, long albumId){
        if(context == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String name = null;
        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            name = daoAlbum.getAlbumTitle(albumId);

        }catch (Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return name;
    }

    /**
     * Acquires and releases the database without running any query, so whatever getDatabase does
     * on opening happens at a moment the caller chooses.
     */
    public static void checkDatabase(Context c){
        if(c == null) return;
        DBManager manager = DBManager.getInstance();
        manager.getDatabase();
        manager.closeDatabase();
    }

    /**
     * Same contract as updateAlbumByAlbumId, with the write made by
     * DAOAlbum.updateAlbumByCondition.
     */
    public static void updateAlbumSettings(Context context, ContentValues alb){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumByCondition(alb, "album_id = " + alb.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Same contract as updateAlbumByAlbumId, with the write made by DAOAlbum.updateAlbumByQuery.
     */
    public static void updateAlbumState(Context context, ContentValues alb){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumByQuery(alb, "album_id = " + alb.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns the album's folder name. A null context or a failed lookup gives an empty string
     * instead of null, and the exception is not even printed. A null from the DAO itself is passed
     * through.
     */
    public static String getAlbumFolder(Context context, long albumId){
        if(context == null) return "";

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String folderName = "";

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            folderName = daoAlbum.getAlbumFolderName(albumId);
        }catch (Exception e){
        }finally{
            manager.closeDatabase();
        }
        return folderName;
    }

    /**
     * Returns what DAOAlbum.getAlbumSortType gives for this album; null on a null context or
     * failure.
     */
    public static String getAlbumUploadState(Context context, long albumId){
        if(context == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String uploadState = null;
        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            uploadState = daoAlbum.getAlbumSortType(albumId);

        }catch (Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return uploadState;
    }

    /**
     * Returns DAOElementGallery.getGalleryThumbnail for the media id, or null on a null context or
     * failure.
     */
    public static String getElementGalleryField(Context context, long mediaId){
        if(context == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        String typeItem = null;
        try{
            DAOElementGallery daoElementGallery = new DAOElementGallery(db);
            typeItem = daoElementGallery.getGalleryThumbnail(mediaId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return typeItem;
    }

    /**
     * Loads one Media by local id; null for a null context or when the DAO throws.
     */
    public static Media getMedia(Context context, long mediaId){
        if(context == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOMedia daoMedia = new DAOMedia(db);
        Media m = null;

        try{
            m = daoMedia.getMedia(mediaId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return m;
    }

    /**
     * Same pattern as getMedia but returns only the stored uri, read through DAOMedia.getUri.
     */
    public static String getMediaUri(Context context, long mediaId){
        if(context == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOMedia daoMedia = new DAOMedia(db);
        String uri = null;

        try{
            uri = daoMedia.getUri(mediaId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return uri;
    }

    /**
     * Same contract as updateAlbumByAlbumId, with the write made by DAOAlbum.updateAlbumByWhere.
     */
    public static void updateAlbumCover(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumByWhere(values, "album_id = " + values.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Same contract as updateAlbumByAlbumId, with the write made by
     * DAOAlbum.updateAlbumByExpression.
     */
    public static void updateAlbumName(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumByExpression(values, "album_id = " + values.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Same contract as updateAlbumByAlbumId, with the write made by
     * DAOAlbum.updateAlbumByPredicate.
     */
    public static void updateAlbumOrder(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumByPredicate(values, "album_id = " + values.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Deletes the comment with this id through DAOComment.deleteComment; failures are printed and
     * otherwise ignored.
     */
    public static void deleteComments(Context context, long commentId){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try {
            DAOComment daoComment = new DAOComment(db);
            daoComment.deleteComment(commentId);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns the notifications for the user id stored under the preference key "userid_temp".
     * When that key is absent the id 0 is passed to the DAO. Null on a null context or failure.
     */
    public static ArrayList<NotificationItem> getNotifications(Context context){
        if(context == null) return null;

        ArrayList<NotificationItem> notifications = null;

        // The preference is read before the database is acquired, so nothing needs releasing if
        // this read fails.
        int userId = ElnorelPref.getPreferences(context).getInt("userid_temp", 0);

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAONotificationItem daoNotificationItem = new DAONotificationItem(db);
            notifications = daoNotificationItem.getNotifications(userId);

        }catch (Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return notifications;
    }

    /**
     * Same as the other album updates but via updateAlbumByCriteria, and the Long is concatenated
     * without unboxing. Values without album_id therefore give the clause "album_id = null", which
     * matches no row in SQL, instead of throwing.
     */
    public static void updateAlbumVisibility(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumByCriteria(values, "album_id = " + values.getAsLong("album_id"));

        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns the album's members. A failed read gives the empty list created here; a null context
     * gives null.
     */
    public static ArrayList<Member> getMembers(Context context, long albumId){
        if(context == null) return null;
        ArrayList<Member> members = new ArrayList<Member>();

        DBManager m = DBManager.getInstance();
        SQLiteDatabase db = m.getDatabase();

        try{
            DAOMember dm = new DAOMember(db);
            members = dm.getMembersOfAlbum(albumId);
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            m.closeDatabase();
        }
        return members;
    }

    /**
     * Returns DAOAlbum.getAlbumPopupShown for the album; -1 stands for both a null context and a
     * failed read.
     */
    public static int getAlbumStatus(Context context, long albumId){
        if(context == null) return -1;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        int status = -1;

        DAOAlbum daoAlbum = new DAOAlbum(db);

        try{
            status = daoAlbum.getAlbumPopupShown(albumId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return status;
    }

    /**
     * Picture counterpart of getPendingVideoIds: same SENDING status and upload_attempt below 3
     * filter, restricted to type PICTURE, and likewise without a context.
     */
    public static ArrayList<Long> getPendingPictureIds(){
        ArrayList<Long> pendingIds = null;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        Cursor c = db.query("MEDIA", new String[]{BaseColumns._ID},
                "status = " + SyncServiceStatus.SENDING.getValue() +
                        " AND upload_attempt < 3"+
                        " AND type = " + ElementGallery.TypeElementGallery.PICTURE.getCode(), null, null, null, null);
        // The list is sized to the cursor's row count up front, so it never has to grow while it
        // fills.
        pendingIds = new ArrayList<>(c.getCount());

        while(c.moveToNext()){
            pendingIds.add(c.getLong(
                    c.getColumnIndex(BaseColumns._ID)));
        }
        c.close();

        return pendingIds;
    }

    /**
     * Returns the albums DAOAlbum.getAlbumsByMember gives for typeOfAlbum. Null on a null context
     * or a DBException; any other exception escapes after the release.
     */
    public static ArrayList<Album> getAlbumsByType(Context context, int typeOfAlbum){
        if(context == null) return null;
        ArrayList<Album> albumArrayList = null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOAlbum daoAlbum = new DAOAlbum(db);

        try{
            albumArrayList = daoAlbum.getAlbumsByMember(typeOfAlbum);
        }catch(DBException e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return albumArrayList;
    }

    /**
     * Loads the Media whose local id equals albumId and returns its getRotation value widened to
     * long. A null context gives 0, and so does any exception, including the NullPointerException
     * when the lookup yields null.
     */
    public static long getMediaCount(Context context, long albumId){
        if(context == null) return 0;
        long count = 0;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOMedia daoMedia = new DAOMedia(db);

        try{
            count = daoMedia.getMedia(albumId).getRotation();

        }catch (Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return count;
    }

    /**
     * Returns the stored friends; null for a null context, and the empty list created here if the
     * read throws.
     */
    public static ArrayList<User> getFriends(Context c){
        if(c == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        ArrayList<User> array = new ArrayList<>();
        try{
            DAOFriends dao = new DAOFriends(db);
            array = dao.getFriends();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return array;
    }

    /**
     * Returns DAOSuggestedAlbum.getMaxTimeFirstElem. The fallbacks differ: -1 for a null context
     * but 0 when the DAO throws.
     */
    public static long getSuggestedAlbumId(Context context){
        if(context == null) return -1;
        long suggestedId = 0;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOSuggestedAlbum daoSuggestedAlbum = new DAOSuggestedAlbum(db);

        try{
            suggestedId = daoSuggestedAlbum.getMaxTimeFirstElem();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }

        return suggestedId;
    }

    /**
     * Loads one album by local id, boxing the primitive with Long.valueOf for getAlbumById; null
     * on a null context or failure.
     */
    public static Album getAlbum(Context context, long albumId){
        if(context == null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOAlbum daoAlbum = new DAOAlbum(db);
        Album album = null;
        try{
            album = daoAlbum.getAlbumById(Long.valueOf(albumId));
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return album;
    }

    /**
     * Returns the map from DAOUploadedItems.getUniqueFileIds; on failure the empty map created
     * here is returned instead.
     */
    public static HashMap<String, Boolean> getUploadedItems(Context c){
        if(c == null) return null;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOUploadedItems daoUploadedItems = new DAOUploadedItems(db);
        HashMap<String, Boolean> uploadedItems = new HashMap<>();

        try {
            uploadedItems = daoUploadedItems.getUniqueFileIds();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return uploadedItems;
    }

    /***
     *
     * @param type	type of media to be queued for deletion
     */
    public static long queueMediaDeletion(Context c, long mediaId, ElementGallery.TypeElementGallery type, String uri){
        // Queues a deletion by inserting a new MEDIA row in DELETING status that points at the
        // original through media_id; the original row is not touched here. A mediaId of -1 is
        // returned as is, before the context check. Otherwise the new row id is returned, or -1 on
        // a null context or a failed insert.
        if(mediaId == -1) return mediaId;
        if(c == null) return -1;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOMedia daoMedia = new DAOMedia(db);

        try{
            ContentValues mediaValues = new ContentValues();
            mediaValues.put("status", SyncServiceStatus.DELETING.getValue());
            mediaValues.put("media_id", mediaId);
            mediaValues.put("type", type.getCode());
            mediaValues.put("uri", uri);

            long rowId = daoMedia.insert(mediaValues);

            // Returning from inside try still runs the finally block, so the database is released
            // before the row id reaches the caller.
            return rowId;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return -1;
    }

    /**
     * Deletes notifications through DAONotificationItem.deleteByAlbumId with the given id. Unlike
     * its neighbours it neither checks nor uses the context.
     */
    public static void deleteNotification(Context context, long id){
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAONotificationItem daoNotificationItem = new DAONotificationItem(db);
            daoNotificationItem.deleteByAlbumId(id);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Same contract as updateAlbumByAlbumId, with the write made by
     * DAOAlbum.updateAlbumBySelection.
     */
    public static void updateAlbumLayout(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumBySelection(values, "album_id = " + values.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Pending pictures come first in the result, then pending videos. Each group is first found as
     * ids and then loaded as full rows through getMediaByIds, with every step acquiring the
     * database on its own.
     */
    public static ArrayList<Media> getAllPendingMedia(Context context) {
        ArrayList<Media> mediaList = new ArrayList<>();

        mediaList.addAll(getMediaByIds(context, getPendingPictureIds()));
        mediaList.addAll(getMediaByIds(context, getPendingVideoIds()));

        return mediaList;
    }

    /**
     * Updates the album with this local id through ContentValues that carry only folder_name.
     */
    public static void updateAlbumFolderName(Context c, long albumId, String folderName){
        if(c == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            ContentValues values = new ContentValues(1);
            values.put("folder_name", folderName);

            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbumById(values, albumId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Passes sortOrder to DAOAlbum.setAlbumPopupShown for this album; failures are printed and
     * ignored.
     */
    public static void updateAlbumSortOrder(Context c, long albumId, int sortOrder){
        if(c == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum dba = new DAOAlbum(db);
            dba.setAlbumPopupShown(albumId, sortOrder);

        }catch (Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns the MEDIA rows whose _id is in ids. A null or empty id list returns a new empty list
     * without touching the database, and a failed query also yields an empty list; only a null
     * context returns null.
     */
    public static ArrayList<Media> getMediaByIds(Context context, List<Long> ids) {
        if(context == null) return null;
        if(ids == null || ids.size() == 0) return new ArrayList<>(0);
        ArrayList<Media> media = null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try {
            DAOMedia daoMedia = new DAOMedia(db);
            // DBUtil.joinIds writes the ids into the SQL text rather than binding them as
            // arguments. The DAO's result is cast to ArrayList, so it must be one.
            media = (ArrayList<Media>) daoMedia.queryMediaRaw("SELECT * FROM MEDIA WHERE " + BaseColumns._ID + " IN ( " + DBUtil.joinIds(ids) + ")");

        }catch(Exception e){
            e.printStackTrace();
            media = new ArrayList<>(0);
        }finally{
            manager.closeDatabase();
        }
        return media;
    }

    /**
     * Saves the album through the DAO with no catch: any exception reaches the caller, after the
     * database is released.
     */
    public static void saveAlbum(Context c, Album album) {
        if(c == null) return;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try {
            DAOAlbum dal = new DAOAlbum(db);
            dal.saveAlbum(album);
        }finally{
            manager.closeDatabase();
        }
    }


    /**
     * Sets is_read to 1 inside one transaction. A null list marks every notification read;
     * otherwise each item's getUpdatedTime value is used as the _id to match.
     */
    public static void markNotificationsRead(Context context, ArrayList<NotificationItem> items){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try {
            db.beginTransaction();
            String notificationIds = null;
            if (items != null) {
                StringBuilder sb = new StringBuilder();

                // Values are joined with commas and no trailing comma, e.g. times 10, 20 and 30
                // give "10,20,30". An empty but non-null list gives an empty string, so the
                // statement becomes "_id IN ()" instead of taking the update-all branch.
                for(int i = 0; i < items.size(); ++i) {
                    sb.append(String.valueOf(items.get(i).getUpdatedTime()));
                    if (i < items.size() - 1)
                        sb.append(",");
                }
                notificationIds = sb.toString();
            }
            db.execSQL(notificationIds != null ? "UPDATE NOTIFICATION SET is_read = 1 WHERE _id IN (" + notificationIds + ")"
                    :
                    "UPDATE NOTIFICATION SET is_read = 1");
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Same contract as updateAlbumByAlbumId, with the write made by DAOAlbum.updateAlbum.
     * getAutoUploadAlbum calls it to switch albums off one by one.
     */
    public static void updateAlbumDetails(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.updateAlbum(values, "album_id = " + values.getAsLong("album_id").longValue());
        }catch(DBException e){
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Turns every pending media row into an ImportItem. A video gets a thumbnail path from
     * VideoThumbnailUtils, a picture gets its own file path, and any other type gets a null uri.
     * The fourth constructor argument is always 0.
     */
    public static ArrayList<ImportItem> getImportItems(Context context){
        ArrayList<ImportItem> importItems = new ArrayList<>();

        ArrayList<Media> media = getAllPendingMedia(context);
        for (Media entry : media) {
            if (entry != null) {
                String uri = null;

                if (entry.getGalleryType() == ElementGallery.TypeElementGallery.VIDEO) {
                    uri = VideoThumbnailUtils.getVideoThumbnailPath(entry.getFilePath(), context);
                }
                // Sets the final uri: a picture overrides whatever was set, and a video keeps its
                // thumbnail path.
                uri = (entry.getGalleryType() == ElementGallery.TypeElementGallery.PICTURE) ? entry.getFilePath() : uri;

                ImportItem importItem = new ImportItem(entry.getUpdatedAt(), entry.getMediaId(), uri, 0, entry.getGalleryType());

                // Duplicates are skipped with contains, which depends on ImportItem.equals and
                // scans the whole list once per entry.
                if (!importItems.contains(importItem)) {
                    importItems.add(importItem);
                }
            }
        }

        return importItems;
    }

    /**
     * Among the albums DAOAlbum.getAlbumsByMember returns for albumType, finds the one whose
     * autoupload setting is non-empty and not AUTOUPLOAD_OFF. Exactly one match is returned; no
     * match returns null.
     */
    public static Album getAutoUploadAlbum(Context context, int albumType){
        Album album = null;
        if(context == null) return album;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOAlbum daoAlbum = new DAOAlbum(db);
        int count = 0;

        ArrayList<Album> albumsAutoUploadOn = null;

        try{
            albumsAutoUploadOn = daoAlbum.getAlbumsByMember(albumType);
            // The last match is kept and every match is counted; the count decides below whether
            // that match is returned at all.
            for(Album al : albumsAutoUploadOn){
                String msg = "checking" + al.getTitle();
                if(!TextUtils.isEmpty(al.getAutoupload()) && !al.getAutoupload().equals(EnumAlbum.AlbumSettings.AUTOUPLOAD_OFF.getValue())){
                    msg = "found"+al.getTitle();
                    album = al;
                    count++;
                }
            }
        }catch(DBException e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        // more than one album with auto upload on: switch it off for all of them
        if(count > 1){
            // This runs after the release above because updateAlbumDetails acquires and releases
            // the database itself. Every album in the list is set to AUTOUPLOAD_OFF, including
            // ones already off. For example, with three albums of which two are on, count is 2,
            // all three are updated and null is returned. If the read failed, the list is null but
            // count is 0, so this block is skipped.
            String msg = "found "+count+" albums with autoUpload enabled";
            ContentValues cv = new ContentValues();
            for(Album al : albumsAutoUploadOn){
                msg = "disabling"+al.getTitle();
                // One ContentValues is reused; clear drops the previous album's keys before the
                // next one is filled.
                cv.clear();
                cv.put("album_id", al.getAlbumId());
                cv.put("album_autoupload", EnumAlbum.AlbumSettings.AUTOUPLOAD_OFF.getValue());
                updateAlbumDetails(context, cv);
            }
            album = null;
        }

        return album;
    }



    /**
     * Calls DAOComment.deleteCommentById, a different DAO call from the one deleteComments makes.
     */
    public static void deleteCommentLikes(Context context, long commentId) {
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try {
            DAOComment daoComment = new DAOComment(db);
            daoComment.deleteCommentById(commentId);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Deletes the album through the DAO. The -1 check comes first, so it returns false for that id
     * even without a context; past the checks it returns true even when the delete threw.
     */
    public static boolean deleteAlbum(Context context, long albumId){
        if(albumId == -1) return false;
        if(context == null) return false;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.deleteAlbum(albumId);
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }

        return true;
    }

    /**
     * Returns the DAO's contacts JSON text. A null context gives "[]", but a failed read leaves
     * json null, and null is returned.
     */
    public static String getEversnapContactsJson(Context context) {
        if(context == null) return "[]";
        String json = null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOEversnapContact daoEversnapContact = new DAOEversnapContact(db);

        try {
            json = daoEversnapContact.getContactsJson();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return json;
    }

    /**
     * The album is turned into ContentValues before the database is acquired, so a null album
     * throws before it is touched. Returns the DAO's insert result; exceptions are not caught.
     */
    public static long insertAlbum(Context context, Album alb){
        if(context == null) return -1;

        ContentValues values = alb.toContentValues();

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try {

            DAOAlbum daoAlbum = new DAOAlbum(db);
            return daoAlbum.insert(values);

        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Like the other album updates but binds album_id as a selection argument. A missing album_id
     * becomes the string "null" through String.valueOf, which matches no row; exceptions are not
     * caught.
     */
    public static void updateAlbumByName(Context context, ContentValues values){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum da = new DAOAlbum(db);
            da.updateAlbumWithArgs(values, "album_id = ?", new String[]{String.valueOf(values.getAsString("album_id"))});
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Calls DAOElementGallery.deleteGalleriesByAlbum with the given id; returns true unless the
     * context is null.
     */
    public static boolean deleteElementGallery(Context context, long elementGalleryId){
        if(context == null) return false;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try {
            DAOElementGallery dal = new DAOElementGallery(db);
            dal.deleteGalleriesByAlbum(elementGalleryId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return true;
    }

    /**
     * Hands the list and type to DAOAlbum.saveAlbumMemberships; returns true whenever the context
     * is non-null, even on failure.
     */
    public static boolean updateAlbums(Context context, ArrayList<Album> albums, int typeOfAlbum){
        if(context == null) return false;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.saveAlbumMemberships(albums, typeOfAlbum);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }

        return true;
    }

    /**
     * Stores the comment's local id in the id_comment_like column of the comment row keyed by
     * getCommentId. The comment must be non-null, because its getter runs before the database is
     * acquired.
     */
    public static void updateCommentLike(Context context, CommentItem comment){
        if(context == null) return;

        ContentValues values = new ContentValues();
        values.put("id_comment_like", comment.getLocalId());

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try{
            DAOComment daoComment = new DAOComment(db);
            daoComment.updateComment(values, comment.getCommentId());
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }

    }

    /**
     * Passes the old and new names to DAOAlbum.setAlbumCoverPhoto; failures are printed and
     * ignored.
     */
    public static void updateAlbumFolderByName(Context c, String oldFolderName, String folderName){
        if(c == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOAlbum daoAlbum = new DAOAlbum(db);
            daoAlbum.setAlbumCoverPhoto(oldFolderName,folderName);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * The delete and inserts are not wrapped in a transaction. A null list throws after the
     * delete, leaving the table empty, and a failing insert keeps the friends already written.
     */
    public static void replaceFriends(Context c, List<User> friends){
        if(c == null) return;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try {
            DAOFriends friendsDao = new DAOFriends(db);
            // delete all them first
            friendsDao.deleteWhere(null, null);
            // insert this new list into db
            for(User friend : friends){
                // Each friend is turned into ContentValues by the DAO's own toContentValues before
                // insertion.
                friendsDao.insert(friendsDao.toContentValues(friend));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * replaceGalleryPage receives the foreign key before the entity type, the reverse of this
     * method's parameter order. Returns true unless the context is null.
     */
    public static boolean saveElementGalleries(Context context, ArrayList<ElementGallery> listElements, int typeEntity, long fkItemId){
        if(context == null) return false;
        DBManager m = DBManager.getInstance();
        SQLiteDatabase db = m.getDatabase();

        try{
            DAOElementGallery dal = new DAOElementGallery(db);
            dal.replaceGalleryPage(listElements, fkItemId, typeEntity);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            m.closeDatabase();
        }
        return true;
    }

    /**
     * Writes nothing: it returns DAOAlbumMembership.isMemberOfAlbum for this album and user,
     * passing the context along. Returns false for a null context or failure.
     */
    public static boolean updateMembership(Context context, long albumId, int userId){
        if(context == null) return false;
        boolean isMember = false;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOAlbumMembership dam = new DAOAlbumMembership(db);

        try{
            isMember = dam.isMemberOfAlbum(context, albumId, userId);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return isMember;
    }

    /**
     * Passes mediaId and status to DAOElementGallery.deleteGalleryByMedia; returns true unless the
     * context is null.
     */
    public static boolean updateElementGalleryStatus(Context context, long mediaId, int status){
        if(context == null) return false;

        DBManager m = DBManager.getInstance();
        SQLiteDatabase db = m.getDatabase();

        try{
            DAOElementGallery dal = new DAOElementGallery(db);
            dal.deleteGalleryByMedia(mediaId, status);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            m.closeDatabase();
        }
        return true;
    }

    /**
     * Reads gallery elements for the parent album, entity type and status; eg is handed to
     * getGalleryPage as given. Null on a null context or failure.
     */
    public static ArrayList<ElementGallery> getElementGalleries(Context context, long parentAlbumId, int typeEntity, int status, ElementGallery eg){
        if(context == null) return null;

        ArrayList<ElementGallery> gallery = null;
        DBManager m = DBManager.getInstance();
        SQLiteDatabase db = m.getDatabase();
        try{
            DAOElementGallery dal = new DAOElementGallery(db);
            gallery = dal.getGalleryPage(parentAlbumId, typeEntity, status, eg);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            m.closeDatabase();
        }
        return gallery;
    }

    /**
     * Saves every element and returns the same list object on success; null for a null context or
     * a failure.
     */
    public static ArrayList<ElementGallery> saveElementGalleryList(Context c, ArrayList<ElementGallery> galleries) {
        if(c == null) return null;
        DBManager m = DBManager.getInstance();

        SQLiteDatabase db = m.getDatabase();
        try{
            DAOElementGallery daoel = new DAOElementGallery(db);
            daoel.saveGalleries(galleries);
            // The finally block runs before this return completes, so the database is released
            // before the caller gets the list.
            return galleries;
        }catch(Exception e){
            e.printStackTrace();

        }finally{
            m.closeDatabase();
        }
        return null;
    }

    /**
     * Updates or inserts one gallery element and updates its owner, all in a single transaction.
     * Both ContentValues are built before the database is acquired, so an element without an owner
     * throws an uncaught NullPointerException.
     */
    public static void saveElementGallery(Context c, ElementGallery galleryElement) {
        if(c == null) return;
        ContentValues cvGallery;
        ContentValues cvOwner;
        cvGallery = galleryElement.toContentValues();
        cvOwner = galleryElement.getOwner().toContentValues();

        DBManager m = DBManager.getInstance();
        SQLiteDatabase db = m.getDatabase();

        try{

            DAOElementGallery dael = new DAOElementGallery(db);
            DAOMember dam = new DAOMember(db);

            db.beginTransaction();

            // A single fetched element has no place in its album (-1): the stored positions stay.
            cvGallery.remove("position");
            // i is the row count the DAO reports for the update matched on media id and type code.
            int i = dael.updateGalleryByMedia(cvGallery, galleryElement.getMediaId(), galleryElement.getType().getCode());

            // nothing updated: the element is new
            if(i <= 0){
                // Only a newly inserted row gets a position, taken from the element itself.
                cvGallery.put("position", galleryElement.getPosition());
                dael.insert(cvGallery);
            }
            // The owner is updated whether the element was just updated or just inserted.
            dam.updateMember(cvOwner, galleryElement.getOwnerId());

            db.setTransactionSuccessful();
            db.endTransaction();

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            m.closeDatabase();
        }
    }

    /**
     * Needs no context. It empties the twelve tables listed, referred users and friends among them.
     */
    public static void clearAllTables(){
        DBManager m = DBManager.getInstance();
        SQLiteDatabase db = m.getDatabase();
        try {

            DAOAlbum da = new DAOAlbum(db);
            DAOAlbumMembership dam = new DAOAlbumMembership(db);
            DAOComment dc = new DAOComment(db);
            DAOElementGallery del = new DAOElementGallery(db);
            DAOEversnapContact dace = new DAOEversnapContact(db);
            DAOMedia dme = new DAOMedia(db);
            DAOMember dm = new DAOMember(db);
            DAONotificationItem dan = new DAONotificationItem(db);
            DAOUploadedItems dui = new DAOUploadedItems(db);
            DAOSuggestedAlbum dasa = new DAOSuggestedAlbum(db);
            DAOFriends daf = new DAOFriends(db);
            DAOReferredUsers dar = new DAOReferredUsers(db);

            // Tables are emptied one after another without a transaction; if one delete throws,
            // the later ones are skipped and the earlier deletions stay.
            da.deleteWhere(null, null);
            dam.deleteWhere(null, null);
            dc.deleteWhere(null, null);
            del.deleteWhere(null, null);
            dace.deleteWhere(null, null);
            dme.deleteWhere(null, null);
            dm.deleteWhere(null, null);
            dan.deleteWhere(null, null);
            dui.deleteWhere(null, null);
            dasa.deleteWhere(null, null);
            daf.deleteWhere(null, null);
            dar.deleteWhere(null, null);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            m.closeDatabase();
        }
    }

    /**
     * Applies a notification sync in one transaction: it first deletes the stale items, keyed by
     * each one's getUpdatedTime, then inserts the new ones. Both lists must be non-null; a null
     * list throws inside the try, is printed, and the transaction is never marked successful.
     */
    public static void syncNotifications(Context context, ArrayList<NotificationItem> notificationsDelete, ArrayList<NotificationItem> notificationsInsert) {
        if (context == null) return;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try {
            db.beginTransaction();

            DAONotificationItem daow = new DAONotificationItem(db);

            for (NotificationItem nots : notificationsDelete) {
                daow.deleteById(nots.getUpdatedTime());
            }
            for (NotificationItem notsIn : notificationsInsert) {
                ContentValues cv = daow.toContentValues(notsIn);
                daow.insert(cv);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.closeDatabase();
        }
    }

    /**
     * Inserts a comment in SENDING status and returns its new row id, or -1 on a null context or
     * failure. Each column takes the getter paired with it here, e.g. id_item from getDate and
     * firstName from getClientId.
     */
    public static long insertComment(Context context, CommentItem commentItem){
        if(context == null) return -1;
        long id = -1;

        ContentValues cv = new ContentValues();
        cv.put("id_item", commentItem.getDate());
        cv.put("type_item", commentItem.getElementType().getCode());
        cv.put("text_comment", commentItem.getText());
        cv.put("status", CommentItem.StatusComment.SENDING.getCode());
        cv.put("id_user", commentItem.getFlags());
        cv.put("firstName", commentItem.getClientId());
        cv.put("lastName", commentItem.getAuthorName());
        cv.put("thumb_url", commentItem.getAvatarUrl());

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try{

            DAOComment dac = new DAOComment(db);
            id = dac.insert(cv);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return id;
    }

    /**
     * Loads one comment by local id and needs no context; null on failure. The finally block
     * releases the database before the returned comment reaches the caller.
     */
    public static CommentItem getComment(long id){
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOComment dwc = new DAOComment(db);

        try{
            return dwc.getComment(id);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return null;
    }

    /**
     * Hands the list to DAOComment.replaceCommentsForItem for the given item id and type; failures
     * are printed and ignored.
     */
    public static void saveComments(Context context, long itemId, int itemType, ArrayList<CommentItem> comments){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try{
            DAOComment dac = new DAOComment(db);
            dac.replaceCommentsForItem(itemId, itemType, comments);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns the comments for one gallery element, keyed by its id and type; null on a null
     * context or failure.
     */
    public static ArrayList<CommentItem> getComments(Context context, long idElementGallery, ElementGallery.TypeElementGallery typeItem){
        if(context == null) return null;
        ArrayList<CommentItem> commentsList = null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try{

            DAOComment dai = new DAOComment(db);
            commentsList = dai.getCommentsForItem(idElementGallery, typeItem);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return commentsList;
    }

    /**
     * Writes like_id through the same updateGalleryByMedia lookup that saveElementGallery uses, so
     * itemId and itemType fill the media id and type code roles there.
     */
    public static void updateLikeId(Context context, long idLike, long itemId, int itemType){
        if(context == null) return;

        ContentValues cv = new ContentValues(1);
        cv.put("like_id", idLike);

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try{
            DAOElementGallery daoEgal = new DAOElementGallery(db);
            daoEgal.updateGalleryByMedia(cv, itemId, itemType);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Replaces an album's memberships and upserts its members in one transaction. If either list
     * is empty the method returns before touching the database, so the stored memberships stay.
     * Null lists throw at the size check, before the database is acquired.
     */
    public static void saveMembers(Context c, ArrayList<Member> members, ArrayList<AlbumMembership> memberships, long albumId) {
        if (c == null) return;
        if (members.size() == 0 || memberships.size() == 0) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try {
            DAOMember dam = new DAOMember(db);
            DAOAlbumMembership daom = new DAOAlbumMembership(db);


            db.beginTransaction();

            // Deleting by album first drops memberships missing from the new list: stored members
            // 1, 2 and 3 with a new list of 1 and 3 leave member 2 removed.
            daom.deleteWhere("album_id = ?", new String[]{String.valueOf(albumId)});

            for (AlbumMembership am : memberships) {
                daom.insert(am.toContentValues());
            }
            for (Member m : members) {
                // Members are upserted and never deleted here, so member rows belonging to other
                // albums are kept.
                dam.upsertMember(m.toContentValues(), m.getMemberId());
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }
    /**
     * Removes memberships of the given members from one album inside a transaction, with no
     * context needed. DBUtil.joinIdArray turns the array into one string, which is bound as the
     * single value inside "member_id IN (?)".
     */
    public static void deleteMembershipsByIds(long[] ids, long albumId) {

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            String strIds = DBUtil.joinIdArray(ids);
            DAOAlbumMembership dam = new DAOAlbumMembership(db);

            db.beginTransaction();
            dam.deleteWhere("member_id IN (?) AND album_id = ?", new String[]{strIds, String.valueOf(albumId)});

            db.setTransactionSuccessful();
            db.endTransaction();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }

    }

    /**
     * Deletes the membership row pairing idMember with idAlbum; both are bound as string
     * arguments.
     */
    public static void deleteMembership(Context context, int idMember, long idAlbum) {
        if (context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try {
            DAOAlbumMembership aMembership = new DAOAlbumMembership(db);
            aMembership.deleteWhere("album_id =? AND member_id=?", new String[]{Long.toString(idAlbum), Integer.toString(idMember)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.closeDatabase();
        }

    }

    /**
     * Stores a member, as a new row or over the row it already has.
     */
    public static void saveMember(Context context, Member member){
        if(context == null) return;
        ContentValues cv;
        cv = member.toContentValues();

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOMember dam = new DAOMember(db);

        try{
            // The member id is passed next to the values as the key upsertMember works with.
            dam.upsertMember(cv, member.getMemberId());
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * With isAutoDownload the table is cleared first, outside the transaction, so a failure during
     * the inserts still leaves it cleared. The inserts themselves run in one transaction.
     */
    public static void saveEversnapContacts(Context context, ArrayList<EversnapContact> contacts, boolean isAutoDownload){
        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOEversnapContact daoEversnapContact = new DAOEversnapContact(db);
            if(isAutoDownload){
                daoEversnapContact.deleteWhere(null, null);
            }

            db.beginTransaction();

            for(EversnapContact contact : contacts){
                daoEversnapContact.insertContact(contact);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns the contacts DAOEversnapContact.getContactsAfter gives for the timestamp and
     * selected ids. A null context gives null, and a failed read gives the empty list created
     * here.
     */
    public static ArrayList<EversnapContact> getEversnapContacts(Context c, long timestamp, ArrayList<Long> selected) {
        if(c == null) return null;

        ArrayList<EversnapContact> contacts = new ArrayList<>();

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        try{
            DAOEversnapContact daoEversnapContact = new DAOEversnapContact(db);
            contacts = daoEversnapContact.getContactsAfter(timestamp, selected);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return contacts;
    }

    /**
     * Searches contacts by passing limit, like and the selected indexes to searchContacts in that
     * order; null on a null context or failure.
     */
    public static ArrayList<EversnapContact> getEversnapContactsFiltered(Context context, String like, long limit, ArrayList<Long> selectedIndexes){
        if(context ==null) return null;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        ArrayList<EversnapContact> folist = null;
        try{
            DAOEversnapContact daoEversnapContact = new DAOEversnapContact(db);
            folist = daoEversnapContact.searchContacts(limit, like, selectedIndexes);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return folist;
    }

    /**
     * Inserts one friend using the DAO's toContentValues, without deleting any existing rows
     * first.
     */
    public static void saveFriend(Context c, User user) {
        if(c == null) return;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try{
            DAOFriends daoFriends = new DAOFriends(db);
            daoFriends.insert(daoFriends.toContentValues(user));

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Deletes by uid through DAOFriends.deleteFriendsByUser; failures are printed and ignored.
     */
    public static void deleteFriend(Context c, int uid){
        if(c == null) return;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        try {
            DAOFriends daoFriends = new DAOFriends(db);
            daoFriends.deleteFriendsByUser(uid);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Replaces the uploaded-items table with one row per album id and unique file id. deleteAll
     * runs before the transaction begins, so a later failure, including a null map, still leaves
     * the table empty.
     */
    public static void saveUploadedItems(Context context, HashMap<Long, JSONArray> uploadedItems){

        if(context == null) return;

        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOUploadedItems daoUploadedItems = new DAOUploadedItems(db);

        try{

            daoUploadedItems.deleteAll();

            // One two-entry ContentValues is cleared and refilled for each row: a map of {5:
            // ["a","b"], 7: ["c"]} inserts (5,"a"), (5,"b") and (7,"c").
            ContentValues contentValues = new ContentValues(2);
            db.beginTransaction();

            for(Map.Entry<Long, JSONArray> entry : uploadedItems.entrySet()){
                long albumId = entry.getKey();

                JSONArray uniqueIds = entry.getValue();

                for(int i = 0; i < uniqueIds.length(); ++i){
                    contentValues.clear();
                    contentValues.put("album_id", albumId);
                    // A JSONException from getString is caught below, and the transaction is then
                    // never marked successful.
                    contentValues.put("unique_file_id", uniqueIds.getString(i));
                    daoUploadedItems.insert(contentValues);
                }

            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }

    /**
     * Returns the album ids recorded for this unique file id; null on a null context or failure.
     */
    public static ArrayList<Long> getUploadedIds(Context context, String uniqueFileId){
        if(context == null) return null;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();

        DAOUploadedItems daoUploadedItems = new DAOUploadedItems(db);
        ArrayList<Long> ids = null;

        try {
            ids = daoUploadedItems.getAlbumIds(uniqueFileId);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
        return ids;
    }

    /**
     * Adds one album and unique-id record without removing any others; failures are printed and
     * ignored.
     */
    public static void saveUploadedItem(Context context, long albumId, String uniqueId){
        if(context == null) return;
        DBManager manager = DBManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        DAOUploadedItems daoUploadedItems = new DAOUploadedItems(db);

        try{
            ContentValues cv = new ContentValues(2);
            cv.put("album_id", albumId);
            cv.put("unique_file_id", uniqueId);

            daoUploadedItems.insert(cv);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            manager.closeDatabase();
        }
    }
}
