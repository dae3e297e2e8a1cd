/*
 * Reads every contact's display name and id from the Android contacts provider, then fills in
 * phone numbers and email addresses on a fixed pool of three worker threads. The calling thread
 * walks the contacts cursor, packs rows into batches of 100 ContactToParse entries and hands each
 * batch to a RunnableContactParse. Each worker queries the Data table per contact and appends a
 * JSON object to one synchronized list that all workers share. Once the cursor is done, the pool
 * is shut down and awaited, and the list becomes the "contacts" array of the returned object. The
 * call blocks while this happens, and the result order follows worker completion, not cursor
 * order.
 */
package com.elnorel.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListImporterUtility {

    private static final int PARSE_BATCH_COUNT = 100;  // number of contacts to parse and serialize in one task
    private static final int WORKER_NUM_THREADS = 3;   // number of threads
    private static final int WORKER_AWAIT_TIME_SEC = 120;  // give threads two minutes to finish their jobs

    /**
     * Both callbacks run on the thread calling importAddressBook: onCountReady once with the
     * cursor's row count, and onProgress with the number of contacts that workers have finished
     * and kept so far.
     */
    public interface ContactListProgressListener {
        void onCountReady(int count);
        void onProgress(int progress);
    }

	/**
	 * Imports Contact List from Android AddressBook
	 *
	 * @param context Current context
     * @return JSONObject with all Contact List entries or null if the contacts permission is not granted
	 * @throws JSONException if the response cannot be built
	 */
	public static JSONObject importAddressBook(Context context, ContactListProgressListener progressUpdateListener) throws JSONException {
        // Without READ_CONTACTS the method returns null before it creates the thread pool or
        // touches the provider.
        if (!hasContactsPermission(context)) {
            return null;
        }
        long startTime = System.currentTimeMillis();

        JSONObject response = new JSONObject();
        ExecutorService workersExecutor = Executors.newFixedThreadPool(WORKER_NUM_THREADS);

        // select only fields relevant to importing contacts
        String projection[];
        // Only columns 0 and 1 are read below, so DISPLAY_NAME and _ID must keep those positions;
        // IS_USER_PROFILE on API 14 and later is fetched but not read.
        if (Build.VERSION.SDK_INT >= 14) {
            projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.IS_USER_PROFILE};
        } else {
            projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts._ID};
        }
		Cursor contactCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,projection,null,null,null);
        if (progressUpdateListener != null) {
            // notify listener that we have count of contacts and exact progress
            progressUpdateListener.onCountReady(contactCursor.getCount());
        }
        // Batches are filled on this thread; a batch is owned by a worker once it has been passed
        // to execute.
        ArrayList<ContactToParse> batchList = new ArrayList<>(PARSE_BATCH_COUNT);
        // Workers on several pool threads add to this list at the same time, so it is wrapped as
        // synchronized; the size hint is the contact count.
        final List<JSONObject> contactList = Collections.synchronizedList(new ArrayList<JSONObject>(contactCursor.getCount()));

        while (contactCursor.moveToNext()) {
            // The value counts finished contacts, so it lags the cursor position: after 150 rows
            // have been read, with the first batch of 100 still running, it can still report 0.
            if (progressUpdateListener != null) {
                progressUpdateListener.onProgress(contactList.size());
            }
            String name = contactCursor.getString(0);
            String contactId = contactCursor.getString(1);
            batchList.add(new ContactToParse(name, contactId));

            // A new list is created instead of clearing the old one, because the worker still
            // iterates the list it was given. With 250 contacts this submits batches of 100 and
            // 100 here and 50 after the loop; with exactly 200, the final task gets an empty list
            // and adds nothing.
            if (batchList.size() >= PARSE_BATCH_COUNT) {
                // pass current batch to worker thread
                workersExecutor.execute(new RunnableContactParse(context, batchList, contactList));
                // create new batch
                batchList = new ArrayList<>();
            }
        }
        // parse LAST batch
        workersExecutor.execute(new RunnableContactParse(context, batchList, contactList));
        // The contacts cursor is closed once every row has been batched; workers open their own
        // Data cursors.
        contactCursor.close();
        if (progressUpdateListener != null) {
            // notify listeners that we completed contacts parsing
            progressUpdateListener.onProgress(contactList.size());
        }
        // wait workers to finish their job
        try {
            // shutdown still lets queued batches run but accepts no new ones; awaitTermination
            // then blocks until all finish or 120 seconds pass, and the array below is built from
            // whatever the list holds when it returns.
            workersExecutor.shutdown();
            workersExecutor.awaitTermination(WORKER_AWAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each entry is a JSON object with "name", "phones" and "emails"; contacts with neither
        // phones nor emails are absent.
        JSONArray allContacts = new JSONArray(contactList);
        response.put("source", "addressbook");
        response.put("contacts", allContacts);

        long endTime = System.currentTimeMillis();
        int contactCount = allContacts.length();
        String report = "Imported " + contactCount + " contacts in " + Double.toString((double) (endTime-startTime)/1000D) + " seconds";
        return response;

	}

    /**
     * Asks the package manager about READ_CONTACTS for the package name given as a literal in the
     * call.
     */
    public static boolean hasContactsPermission(Context context) {
        return context.getPackageManager().checkPermission("android.permission.READ_CONTACTS", "com.elnorel.android") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Holds one contacts-cursor row (display name and contact id) until a worker looks up its Data
     * rows; the static getters just return the fields.
     */
    public static class ContactToParse {
        public final String name, id;

        public ContactToParse(String name, String id) {
            this.name = name;
            this.id = id;
        }
        public static String getId (ContactToParse c) {return c.id;}
        public static String getName (ContactToParse c) {return c.name;}
    }

    /**
     * Worker thread: parse batch of contacts and add all parsed contacts to final contact list
     */
    public static class RunnableContactParse implements Runnable {

        /**
         * Email.DATA and Email.TYPE name the same underlying data1 and data2 columns as
         * Phone.NUMBER and Phone.TYPE, so this projection serves both the phone and the email rows
         * read by getColumnIndex below.
         */
        public static final String[] projection = {
                // common fields to search
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,  // Item values
                ContactsContract.CommonDataKinds.Phone.TYPE,    // Item name
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        public final ArrayList<ContactToParse> contacts;
        /**
         * This is the list shared by all workers, so adding to it must be thread-safe;
         * importAddressBook ensures that by passing a synchronized list.
         */
        public final List<JSONObject> results;
        public final ContentResolver contentResolver;
        public final Resources resources;

        public RunnableContactParse(Context context, ArrayList<ContactToParse> contacts, List<JSONObject> contactList) {
            this.contacts = contacts;
            this.results = contactList;
            resources = context.getResources();
            contentResolver = context.getContentResolver();
            // This lowers the priority of the thread calling the constructor, which is the one
            // running importAddressBook, not a pool thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void run() {

            String selection, selectionArgs[];
            // Each contact gets its own Data query; a JSONException drops only that contact, and
            // the loop goes on.
            for (ContactToParse contactToParse : contacts) {
                JSONObject contact = new JSONObject();
                // Restricts rows to this contact and to the phone or email MIME types; the MIME
                // strings are inlined as quoted literals, while the contact id goes through the ?
                // argument.
                selection = ContactsContract.Data.CONTACT_ID + " = ? AND "+
                        "("+ContactsContract.Data.MIMETYPE+"= '"+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"' OR "+
                        ContactsContract.Data.MIMETYPE+"= '"+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE+"')";
                selectionArgs = new String[] {ContactToParse.getId(contactToParse)};

                try {
                    String name = ContactToParse.getName(contactToParse);
                    contact.put("name", name);

                    Cursor dataCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
                    // A null cursor skips the contact entirely, so it is never added to results.
                    if (dataCursor == null) {
                        continue;
                    }
                    JSONArray phones = new JSONArray();
                    JSONArray emails = new JSONArray();

                    while (dataCursor.moveToNext()) {

                        String nameLine = "name: "+ ContactToParse.getName(contactToParse);
                        // The selection limits rows to phone or email; any other MIME type would
                        // fall through both branches and be ignored.
                        String MIMEType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE));

                        if (MIMEType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            String value = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Rows with a null or empty number are skipped without adding an
                            // entry.
                            if (TextUtils.isEmpty(value)) {
                                continue;
                            }
                            // TYPE holds an integer code as text, which getTypeLabelResource maps
                            // to the platform's built-in label string; if the code is null or
                            // parsing fails, the label stays "phone".
                            String type = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String typeLabel="phone";
                            if (type != null) {
                                try {
                                    typeLabel = resources.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(
                                            Integer.parseInt(type)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            JSONObject phone = new JSONObject();
                            phone.put("name", typeLabel);
                            phone.put("value", value);
                            phones.put(phone);
                        }

                        else if (MIMEType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            // This reads the same data1 column as Phone.NUMBER above; empty
                            // addresses are skipped, and the label falls back to "email" as it
                            // does for phones.
                            String value = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            if (TextUtils.isEmpty(value)) {
                                continue;
                            }
                            String type = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                            String typeLabel="email";
                            if (type != null) {
                                try {
                                    typeLabel = resources.getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(
                                            Integer.parseInt(type)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            JSONObject email = new JSONObject();
                            email.put("name", typeLabel);
                            email.put("value", value);
                            emails.put(email);
                        }
                    }
                    dataCursor.close();
                    // A contact is kept only if it has at least one phone or email; both arrays
                    // are then written, so one of them may be empty.
                    if (emails.length() != 0 || phones.length() != 0) {
                        contact.put("phones", phones);
                        contact.put("emails", emails);
                        results.add(contact);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
