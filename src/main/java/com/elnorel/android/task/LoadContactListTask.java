/*
 * Loads one page of imported contacts in the background, optionally filtered by a search string
 * and the given contact ids, and hands the page to the callback as a Bundle. Paging is driven by
 * the caller: it passes back the last contact id from the previous result unless it asks for a new
 * page.
 */
package com.elnorel.android.task;

import android.content.Context;
import android.os.Bundle;

import com.elnorel.android.db.models.EversnapContact;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.EversnapContactUtil;

import java.util.ArrayList;

public class LoadContactListTask extends AsyncTask<Void, Void, ArrayList<EversnapContact>> {

    public final boolean isNewPage;
    public final String filter;
    public final Context context;
    public final long lastContactId;
    public final AsyncUtil.AsyncTaskCallback<Bundle> callback;
    public final ArrayList<Long> contactIds;
    @SuppressWarnings("FieldCanBeLocal")
    public final String tag=LoadContactListTask.class.getSimpleName();

    public LoadContactListTask(boolean isNewPage, String filter, ArrayList<Long> contactIds, long lastContactId, Context context, AsyncUtil.AsyncTaskCallback<Bundle> callback) {
        this.isNewPage = isNewPage;
        this.filter = filter;
        this.lastContactId = lastContactId;
        this.context = context;
        this.callback = callback;
        this.contactIds=contactIds;
    }

    @Override
    public ArrayList<EversnapContact> doInBackground(Void... voids) {

        // Without an import to either store there is nothing to load, and the null result makes
        // onPostExecute skip the callback.
        if (!EversnapContactUtil.isContactListImported(context) && !EversnapContactUtil.isContactListImportedToDatabase(context)) {
            return null;
        }

        // A new page starts from -1; a further page continues after lastContactId.
        long lastId = isNewPage ?  -1 : lastContactId;
        ArrayList<EversnapContact> contactList;

        // A null filter lists all contacts; any other value searches.
        if (filter == null) {
            contactList = EversnapContactUtil.getContacts(context, lastId,contactIds);
        } else {
            contactList = EversnapContactUtil.getContactsBySearch(context, lastId, filter,contactIds);
        }

        return contactList;
    }

    @Override
    public void onPostExecute(ArrayList<EversnapContact> contactList) {


        if(contactList==null)return;


        Bundle resultData = new Bundle(4);
        resultData.putBoolean("isNewPage", isNewPage);

        // For example, a new page with 0 contacts first gets true and is then set to false below,
        // while a later non-empty page leaves hasContactsToLoad unset.
        if (isNewPage) {
            resultData.putBoolean("hasContactsToLoad", true);
        }

        if (contactList.size() == 0) {
            resultData.putBoolean("hasContactsToLoad", false);
        } else {
            // The caller passes this id back as lastContactId to get the next page.
            resultData.putLong("last_id_contact_loaded", contactList.get(contactList.size() - 1).getId());
        }

        resultData.putParcelableArrayList("contactList", contactList);

        callback.onResult(resultData);
    }

    /**
     * Overridden empty, so a cancelled task delivers nothing to the callback.
     */
    @Override
    public void onCancelled(ArrayList<EversnapContact> eversnapContacts) {
    }
}
