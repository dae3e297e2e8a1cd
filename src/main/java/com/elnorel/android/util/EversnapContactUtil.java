/*
 * Reads and loads the user's imported address-book contacts, and turns typed text into a one-off
 * contact. Two preference flags gate the loaders: unless either one says an import finished,
 * getContacts and getContactsBySearch return null instead of querying the database. The loaders
 * refuse to run on the main thread and sort every result before returning it. The import itself
 * runs in ImportContactListIntentService, started as a foreground service, and
 * isImportServiceRunning checks for it by class name.
 */
package com.elnorel.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.EversnapContact;
import com.elnorel.android.db.models.EversnapContactDetail;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.ImportContactListIntentService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class EversnapContactUtil {

    /**
     * A null context reads as not imported, and so does a missing preference key, because false is
     * the default.
     */
    public static boolean isContactListImported(Context context) {
        if(context != null) {
            SharedPreferences preferences = ElnorelPref.getPreferences(context);
            return preferences.getBoolean("contact_list_imported", false);
        }

        return false;
    }

    /**
     * This is the second flag the loaders accept. Either flag on its own is enough to allow the
     * database query.
     */
    public static boolean isContactListImportedToDatabase(Context context) {
        if(context != null) {
            SharedPreferences preferences = ElnorelPref.getPreferences(context);
            return preferences.getBoolean("contact_list_imported_stored_database", false);
        }

        return false;
    }

    /**
     * Loads the contacts from the database, sorted, or returns null if no contact list was imported.
     * Must not be called on the UI thread.
     *
     * */
    public static ArrayList<EversnapContact> getContacts(Context context, long eversnapId, ArrayList<Long> groupIds) {
        // Looper.myLooper() is null on a worker thread that has no looper, which still differs
        // from the main looper, so plain background threads pass this check. Only the main thread
        // gets the IllegalStateException.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // When neither flag is set, no query runs and control falls through to the final
            // return null, so callers must tell null (nothing imported) apart from an empty list.
            if(isContactListImported(context) || isContactListImportedToDatabase(context)) {
                ArrayList<EversnapContact> contacts = DBCommand.getEversnapContacts(context,
                            eversnapId, groupIds);
                Collections.sort(contacts, new EversnapContactComparator());
                return contacts;
            }
        } else {
            throw new IllegalStateException("Cannot run on UI thread");
        }

        return null;
    }

    /**
     * Same as getContacts, filtered by the search text.
     *
     * */
    public static ArrayList<EversnapContact> getContactsBySearch(Context context, long eversnapId, String search, ArrayList<Long> groupIds) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            if(isContactListImported(context) || isContactListImportedToDatabase(context)) {
                ArrayList<EversnapContact> contacts = DBCommand.getEversnapContactsFiltered(context, search,
                        eversnapId, groupIds);
                Collections.sort(contacts, new EversnapContactComparator());
                return contacts;
            }
        } else {
            throw new IllegalStateException("Cannot run on UI thread");
        }

        return null;
    }

    /**
     * Entries whose fromJson returns null are dropped, so the result can be shorter than the
     * array, or empty. getJSONObject throws JSONException when an entry is not an object, and that
     * aborts the whole parse.
     */
    public static ArrayList<EversnapContact> parseContacts(JSONArray jsonArray) throws JSONException {
        ArrayList<EversnapContact> contacts = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            EversnapContact contact = EversnapContact.fromJson(jsonArray.getJSONObject(i));
            if (contact != null){
                contacts.add(contact);
            }else {
                String message = "skipped contact " + jsonArray.getJSONObject(i).toString();

            }
        }
        return contacts;
    }

    public static EversnapContact createContact(String text, boolean enforceEmail, boolean enforcePhoneNumber) {
        EversnapContact contact = new EversnapContact();
        ArrayList<EversnapContactDetail> details = new ArrayList<>();
        contact.setName(text);
        contact.setId(-1L);

        // A true enforceEmail skips this branch, and a true enforcePhoneNumber skips the next one.
        // When no branch applies, null is returned and no contact is built.
        if(TextValidator.isValidEmail(text) && !enforceEmail) {
            EversnapContactDetail detail = new EversnapContactDetail();
            detail.setName("Email");
            detail.setValue(text);
            detail.setType(1);

            details.add(detail);
        } else if(TextValidator.isValidPhoneNumber(text) && !enforcePhoneNumber) {
            EversnapContactDetail detail = new EversnapContactDetail();
            detail.setName("Phone");
            detail.setValue(text);
            detail.setType(2);

            details.add(detail);
        } else {
            return null;
        }
        contact.setDetails(details);

        return contact;
    }

    /**
     * The chosen import action travels in the "PARAM_ACTION_SELECTED" extra. ContextCompat uses
     * startForegroundService where the platform requires it and startService otherwise.
     */
    public static void startImportService(Context context, int selectedImportAction){
        Intent intent = new Intent(context, ImportContactListIntentService.class);
        intent.putExtra("PARAM_ACTION_SELECTED",
                selectedImportAction);
        ContextCompat.startForegroundService(context, intent);
    }

    public static boolean isImportServiceRunning(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE asks for every running service. A match compares the fully
        // qualified class name of the import service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ImportContactListIntentService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
