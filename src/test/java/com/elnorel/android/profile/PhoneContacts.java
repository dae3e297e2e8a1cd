/*
 * Serves contacts and their emails and phones from an in-memory SQLite database. table routes a
 * URI to one of two tables, query passes the app's projection, selection and order straight to
 * SQLite, and add writes a contact row, then one data row per email and phone keyed by that
 * contact's id. Update and delete change nothing, so contacts added by tests are never removed for
 * the provider's lifetime.
 */
package com.elnorel.android.profile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone's address book, which Robolectric lacks: the contacts provider's Contacts and Data tables
 * (the columns the app reads), filled through the ContentResolver and queried with the app's own
 * projections and selections. Register it with Robolectric.setupContentProvider(PhoneContacts.class,
 * ContactsContract.AUTHORITY).
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Created in onCreate with a null path, so the database lives in memory only and is lost with
     * the provider.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The column names are the values of the ContactsContract constants, so queries built from
        // those constants work unchanged; is_user_profile defaults to 0, so no row reads as the
        // user's own profile.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, is_user_profile INTEGER DEFAULT 0)");
        // data1 holds the email address or phone number and data2 its type; mimetype tells the two
        // kinds apart.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // Any path under the Data URI, including the email and phone URIs below it, goes to data;
        // all others go to contacts.
        return uri.getPath().startsWith(ContactsContract.Data.CONTENT_URI.getPath()) ? "data" : "contacts";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The method is synchronized so calls from the service's thread and the test thread never
        // overlap on the one connection.
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI; a failed insert returns -1, which ends up
        // appended too.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    /** Adds a contact with its emails and phones (the email and phone kinds of the Data table); returns its id. */
    static long add(android.content.ContentResolver resolver, String name, String[] emails, String[] phones) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // parseId reads back the row id that insert appended.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String email : emails) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Email.DATA, email);
            // Every email is stored with the home type and every phone with the mobile type.
            row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            resolver.insert(ContactsContract.Data.CONTENT_URI, row);
        }
        for (String phone : phones) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, row);
        }
        return id;
    }
}
