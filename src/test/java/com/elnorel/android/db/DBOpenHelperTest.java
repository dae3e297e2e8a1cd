/*
 * Checks that opening a DBOpenHelper yields a version 36 schema holding every expected table, both
 * when no database exists and over a hand-built older one. upgrade() writes the old file at the
 * path given by DB.getDatabaseName(), stamps its version and closes it, and only then lets the
 * helper open it, so the helper takes its upgrade path rather than creation. names() and count()
 * read sqlite_master and query results for the assertions.
 */
package com.elnorel.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schema built by DBOpenHelper from the res/raw scripts: fresh, and upgraded from versions 17 and 21. */
@RunWith(RobolectricTestRunner.class)
public class DBOpenHelperTest {

    /**
     * Tables both a fresh schema and an upgraded one must contain; containsAll lets extra tables
     * pass.
     */
    private static final String[] TABLES = {"ALBUM", "ALBUM_MEMBERSHIP", "COMMENT", "CONTACT", "FRIENDS", "GALLERY",
            "MEDIA", "MEMBER", "NOTIFICATION", "REFERRED_USERS", "SUGGESTEDALBUM", "UPLOADEDITEMS"};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createsEveryTableFromTheRawScripts() {
        // With no database file yet, getWritableDatabase builds the schema from the raw scripts.
        SQLiteDatabase db = new DBOpenHelper(context).getWritableDatabase();
        assertEquals(36, db.getVersion());
        assertTrue(names(db, "table").containsAll(java.util.Arrays.asList(TABLES)));
        // Exactly three indexes created by the scripts; SQLite's own automatic indexes are
        // filtered out by names().
        assertEquals(3, names(db, "index").size());
        db.close();
    }

    @Test
    public void upgradesAVersion21Database() {
        upgrade(21);
    }

    @Test
    public void upgradesAVersion17Database() {
        upgrade(17);
    }

    /**
     * The same old layout is stamped as 17 or 21, so every upgrade step from either version must
     * run cleanly against these tables.
     */
    private void upgrade(int version) {
        // the tables of a version 21 database, as far as the upgrade steps need them
        File file = context.getDatabasePath(DB.getDatabaseName());
        // The databases directory may not exist before any helper has opened a database there.
        file.getParentFile().mkdirs();
        // Opened directly rather than through the helper, so no create or upgrade step runs while
        // the old tables are built.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The two identical SUGGESTEDALBUM rows let the later count show that the upgrade
        // collapses duplicates into a single row.
        for (String sql : new String[] {
                "CREATE TABLE ALBUM (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, title TEXT)",
                "CREATE TABLE MEDIA (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, type INTEGER, status INTEGER)",
                "CREATE TABLE GALLERY (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, media_id INTEGER)",
                "CREATE TABLE COMMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_item INTEGER, text_comment TEXT)",
                "CREATE TABLE NOTIFICATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER)",
                "CREATE TABLE MEMBER (_id INTEGER PRIMARY KEY AUTOINCREMENT, member_id INTEGER)",
                "CREATE TABLE ALBUM_MEMBERSHIP (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, member_id INTEGER)",
                "CREATE TABLE UPLOADEDITEMS (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, unique_file_id TEXT)",
                "CREATE TABLE SUGGESTEDALBUM (_id INTEGER PRIMARY KEY AUTOINCREMENT, time_firstElem INTEGER, time_lastElem INTEGER)",
                "CREATE TABLE CONTACT (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, thumb_url TEXT, user_id INTEGER, json_details TEXT)",
                "INSERT INTO UPLOADEDITEMS (album_id, unique_file_id) VALUES (7, 'file-a')",
                "INSERT INTO SUGGESTEDALBUM (time_firstElem, time_lastElem) VALUES (100, 200)",
                "INSERT INTO SUGGESTEDALBUM (time_firstElem, time_lastElem) VALUES (100, 200)"}) {
            old.execSQL(sql);
        }
        // The version stamped here is what the helper compares with 36, and it is passed as the
        // old version to the upgrade.
        old.setVersion(version);
        // Closed so the helper opens the file itself and sees the stamped version.
        old.close();

        SQLiteDatabase db = new DBOpenHelper(context).getWritableDatabase();
        assertEquals(36, db.getVersion());
        assertTrue(names(db, "table").containsAll(java.util.Arrays.asList(TABLES)));
        // kept rows, and the columns that the DAOs read on rebuilt or altered tables
        assertEquals(1, count(db, "SELECT * FROM UPLOADEDITEMS WHERE unique_file_id = 'file-a'"));
        // One row remains, and the isDiscarded column added by the upgrade reads 0 on it.
        assertEquals(1, count(db, "SELECT * FROM SUGGESTEDALBUM WHERE isDiscarded = 0"));
        // A third copy of the same pair neither throws nor adds a row, so the rebuilt table drops
        // duplicate pairs silently.
        db.execSQL("INSERT INTO SUGGESTEDALBUM (time_firstElem, time_lastElem) VALUES (100, 200)");
        assertEquals(1, count(db, "SELECT * FROM SUGGESTEDALBUM")); // one row per suggestion, as the script keeps it
        // These queries expect no rows; they only fail to compile if a named column is missing, so
        // they prove the columns exist.
        assertEquals(0, count(db, "SELECT sort_type, album_popup_shown FROM ALBUM"));
        assertEquals(0, count(db, "SELECT numTags, like_id FROM GALLERY"));
        assertEquals(0, count(db, "SELECT origin, datarecoverupload_video FROM MEDIA"));
        assertEquals(0, count(db, "SELECT user_id, tagger_user_name FROM NOTIFICATION"));
        db.close();
    }

    /**
     * type is "table" or "index"; names beginning with sqlite_ belong to SQLite itself and are
     * skipped.
     */
    private static Set<String> names(SQLiteDatabase db, String type) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE 'sqlite_%'", new String[] {type});
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /**
     * Counts rows by stepping the cursor, and preparing the query checks table and column names
     * along the way.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
