package com.elnorel.android.db;

import android.provider.BaseColumns;

/**
 * This class defines the database
 *
 */
public class DB {

    public static final String TABLE_MEMBER = "MEMBER";

    public static final String TABLE_NOTIF = "NOTIFICATION";

    public static final String TABLE_MEDIA = "MEDIA";

    public static final String TABLE_SUGGESTED_ALBUM = "SUGGESTEDALBUM";

    public static final String TABLE_REFERRED_USERS = "REFERRED_USERS";

    public static final String TABLE_UPLOADED_ITEMS = "UPLOADEDITEMS";

    public static final String TABLE_ALBUM_MEMBERSHIP = "ALBUM_MEMBERSHIP";

    /**
     * BaseColumns._ID is "_id". The literal "_id" used in DAOMedia names the same column.
     */
    public static final String ID = BaseColumns._ID;

    private static final String DB_PATH = "";

    /**
     * Leaves the quoted literal open. Callers append the table name and the closing quote:
     * DELETE_SEQUENCE_RAW + "MEDIA" + "'" gives ...WHERE NAME = 'MEDIA'.
     */
    public static final String DELETE_SEQUENCE_RAW = "DELETE FROM SQLITE_SEQUENCE WHERE NAME = '";

    private static final String DB_NAME = "eversnap_db";


    /**
     * Joins the path of the database and the name of the database.
     *
     * @return Returns the path of the database.
     */
    public static String getDatabaseName() {
        // The path and name are joined with no separator, so a directory in DB_PATH must end with
        // one.
        return DB.DB_PATH + DB.DB_NAME;
    }

    // Table UPLOADEDITEMS
    public static final String ALBUM_ID = "album_id";//Album ID
    public static final String UNIQUE_FILE_ID = "unique_file_id";//File ID

    // Table MEMBER
    public static final String MEMBER_ID = "member_id";// Member ID

    // Table NOTIFICATIONS
    public static final String ALBUM_TITLE = "album_title";
    /**
     * readNotification treats any value other than 1 as unseen.
     */
    public static final String IS_READ = "is_read"; // 0 : new , 1 : read
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_TYPE = "item_type";
    public static final String NOTIFICATION_DATE = "notification_date";
    public static final String OTHER_USERS = "other_users";
    public static final String THUMB_URL = "thumb_url";
    public static final String TOTAL_USERS = "total_users";
    public static final String PLAIN_MESSAGE = "notification_message";
    public static final String NOTIFICATION_TYPE = "notification_type";
    /**
     * DAONotificationItem stores the notification headline in this column.
     */
    public static final String ACTION_ID = "action_id";
    /**
     * DAONotificationItem stores getCreatedTime() here, and getNotifications filters on it.
     */
    public static final String USER_ID = "user_id";
    public static final String TAGGER_USER_NAME = "tagger_user_name";
    // Notification id = BaseColumn._ID

    // Table MEDIA
    public static final String URI_MEDIA = "uri";// Uri
    /**
     * Read back through SyncServiceStatus.fromCode.
     */
    public static final String STATUS_MEDIA = "status";// Media Status
    public static final String TYPE_MEDIA = "type";// Media Type
    public static final String UPLOAD_ATTEMPT_MEDIA = "upload_attempt";// Upload Attempt
    /**
     * readMedia reads this column into the media title.
     */
    public static final String DATE_RECOVER_UPLOAD_VIDEOS = "datarecoverupload_video";// Date Recovery Upload Video
    /**
     * readMedia reads this column into the rotation.
     */
    public static final String DURATION_VIDEO = "duration_video";
    /**
     * readMedia reads this column into the timestamp.
     */
    public static final String MEDIA_ID_MEDIA = "media_id";
    public static final String DELETE_ATTEMPT_MEDIA = "delete_attempt";
    /**
     * readMedia reads this column into the status.
     */
    public static final String ORIGIN_MEDIA = "origin";

    // Table CONTRIBUTORS
    public static final String THUMB = "thumb";

    // Table SUGGESTED ALBUM
    public static final String TIME_FIRST_ELEM_SUG_ALBUM = "time_firstElem";// Time of the first element of a SuggestedAlbum


    // Table REFERRED_USERS
    public static final String FIRST_NAME_PARAMS = "first_name";
    public static final String LAST_NAME_PARAMS = "last_name";
}
