/*
 * Imports the device address book as contacts on a worker thread, stores them in the database and
 * notifies bound clients through a Messenger. onHandleIntent picks an action from the intent and
 * calls buildContactListJson, which either reads the contacts already stored or imports and stores
 * the address book. For the non-default action it also posts that JSON to the server and saves the
 * contacts it returns. Completion is signalled by sending message 4 to the service's own
 * Messenger, whose IncomingHandler relays it to every registered client. Clients register and
 * unregister by sending messages 1 and 2, with a replyTo Messenger, through the binder from
 * onBind.
 */
package com.elnorel.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ContactListImporterUtility;
import com.elnorel.android.util.EversnapContactComparator;
import com.elnorel.android.util.EversnapContactUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportContactListIntentService extends IntentService {

    public static final String CANONICAL_NAME = ImportContactListIntentService.class.getCanonicalName();

    public static final String PARAM_ACTION_SELECTED = "PARAM_ACTION_SELECTED";
    public static final int ACTION_IMPORT_ADDRESSBOOK = 1;

    /**
     * Empty by default, in which case the fbToken field is left out of the built JSON.
     */
    public String facebookToken = "";

    /**
     * Reply messengers of bound clients; only IncomingHandler reads or changes this list.
     */
    public final ArrayList<Messenger> clients = new ArrayList<Messenger>();
    static final int SEND_IMPORT_CONTACT_LIST_MSG = 4;
    /**
     * The last arg1 seen in a broadcast message. The service's own completion messages come from
     * Message.obtain() and leave arg1 at 0.
     */
    public int lastActionArg = 0;
    /**
     * The handler is created during construction, so it runs on the Looper of the thread that
     * constructs the service, not on the IntentService worker thread.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler());
    public SharedPreferences prefs;

    public ImportContactListIntentService() {
        super("ImportContactListIntentService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the Messenger's binder and reach IncomingHandler through it.
        return messenger.getBinder();
    }

    @Override public void onCreate() {
        super.onCreate();
        // Loaded before any intent is handled, since both actions read the stored-database flag
        // from it.
        prefs = ElnorelPref.getPreferences(this);

        String sNotChannelId = "Import Contact List";

        Notification mNotification = new NotificationCompat.Builder(this, sNotChannelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.import_contact_list))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .build();
        // designate channel for notification (Android 8.0+)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(sNotChannelId, sNotChannelId, importance);
            NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.createNotificationChannel(mChannel);
        }
        // Uses notification id 1. The channel is created first because Android 8.0+ requires it to
        // exist.
        startForeground(1, mNotification);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final String contactListJson;
        Message msg;
        // A null intent and a missing extra both select the address-book import.
        int lastActionSelected = (intent == null
                        ? ACTION_IMPORT_ADDRESSBOOK
                        : intent.getIntExtra(PARAM_ACTION_SELECTED, ACTION_IMPORT_ADDRESSBOOK));

        switch (lastActionSelected) {
            default:
                // Any action value other than ACTION_IMPORT_ADDRESSBOOK lands here and uploads the
                // contact list. If buildContactListJson returned an empty string, the JSONObject
                // constructor throws and the outer catch ends the branch without notifying
                // clients.
                contactListJson = buildContactListJson();
                try {
                    RestRequest request = new RestRequest(this);
                    // Only HTTP 200 is listed as accepted. The response body must be an object
                    // holding a "contacts" array.
                    String fbContactsApiCallResult = request.post(ElnorelAPI.CONTACTLIST_IMPORT_FACEBOOK,
                            new JSONObject(contactListJson),
                            new int[]{HttpURLConnection.HTTP_OK}
                    ).getBody();

                    JSONObject contactsResult = new JSONObject(fbContactsApiCallResult);
                    JSONArray allContactsJson = contactsResult.getJSONArray("contacts");
                    ArrayList allContacts = EversnapContactUtil.parseContacts(allContactsJson);
                    Collections.sort(allContacts, new EversnapContactComparator());
                    // The server's contacts are sorted with the same comparator the address-book
                    // import uses before they are saved.
                    DBCommand.saveEversnapContacts(this, allContacts, true);

                    // commit writes synchronously on this worker thread, so the flag is stored
                    // before clients are told.
                    ElnorelPref.getPreferences(this)
                            .edit()
                            .putBoolean("contact_list_imported", true)
                            .commit();

                    // notify the registered clients through the handler
                    msg = Message.obtain();
                    msg.what = SEND_IMPORT_CONTACT_LIST_MSG;
                    try {
                        // Goes to this service's own handler, which fans it out to the registered
                        // clients; a failure here is dropped.
                        if (messenger != null) messenger.send(msg);
                    } catch (RemoteException ex) {
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case ACTION_IMPORT_ADDRESSBOOK:
                // 1) retrieve contact list
                // 2) store contact list in DB
                if (!prefs.getBoolean("contact_list_imported_stored_database", false)) {
                    contactListJson = buildContactListJson();
                }

                // 3) notify the registered clients through the handler
                msg = Message.obtain();
                try {
                    msg.what = ImportContactListIntentService.SEND_IMPORT_CONTACT_LIST_MSG;
                    if (messenger != null) messenger.send(msg);
                } catch (RemoteException e) {}
                break;
        }
    }

    /**
     * Returns the request body for the server, built from the database if contacts were already
     * stored, otherwise from a fresh address-book import.
     */
    public final String buildContactListJson() {
        String contactListJson;
        if (prefs.getBoolean("contact_list_imported_stored_database", false)) {
            // 2) retrieve contact list from DB
            StringBuilder jsonBuilder = new StringBuilder();
            String jsonContactList = DBCommand.getEversnapContactsJson(this);

            // The body is built by hand. With a token set it reads
            // {"source":"addressbook","fbToken":"<token>","contacts":<stored JSON>}. Without one,
            // the fbToken pair is omitted and source is followed directly by contacts.
            jsonBuilder.append("{");

            jsonBuilder.append("\"source\":\"addressbook\",");

            if (!TextUtils.isEmpty(facebookToken)) {
                jsonBuilder.append("\"fbToken\":\"");
                jsonBuilder.append(facebookToken);
                jsonBuilder.append("\",");
            }

            jsonBuilder.append("\"contacts\":").append(jsonContactList);

            jsonBuilder.append("}");

            contactListJson = jsonBuilder.toString();
        }
        else {
            // 1) retrieve users address book
            JSONObject result = null;
            try {
                // Reads the address book, then parses, sorts and saves its "contacts" array before
                // setting the stored flag, so the next call takes the database path.
                result = ContactListImporterUtility.importAddressBook(this, null);
                ArrayList allContacts = EversnapContactUtil.parseContacts(result.getJSONArray("contacts"));
                Collections.sort(allContacts, new EversnapContactComparator());
                DBCommand.saveEversnapContacts(this, allContacts, true);

                // apply writes asynchronously, unlike the commit used after the server import.
                prefs.edit().putBoolean("contact_list_imported_stored_database", true).apply();

                if (!TextUtils.isEmpty(facebookToken)) {
                    // The token is added to the imported object itself, so the returned string is
                    // that object plus fbToken.
                    result.put("fbToken", facebookToken);
                }
                contactListJson = result.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure yields an empty string, which the server branch then fails to
                // parse.
                contactListJson = "";
            }
        }
        return contactListJson;
    }

    public class IncomingHandler extends Handler {
        private IncomingHandler() { }
        @Override
        public void handleMessage(Message msg) {
            // Messages 1 and 2 carry the client's Messenger in replyTo. A duplicate registration
            // adds it twice, and each remove drops only one copy.
            switch (msg.what) {
                case 1: // register client
                    clients.add(msg.replyTo);
                    break;
                case 2: // unregister client
                    clients.remove(msg.replyTo);
                    break;
                case SEND_IMPORT_CONTACT_LIST_MSG:
                    lastActionArg = msg.arg1;
                    Message message;
                    for (int i = clients.size()-1; i >= 0; i--) {
                        try {
                            // A new message is obtained for each client, carrying what 4, the
                            // incoming arg1 and the same obj.
                            message = Message.obtain(null, SEND_IMPORT_CONTACT_LIST_MSG, lastActionArg, 0);
                            if (message != null) {
                                message.obj = msg.obj;
                                clients.get(i).send(message);
                            }
                        }
                        catch (RemoteException e) {
                            // The client is dead.  Remove it from the list; we are going
                            // through the list from back to front so this is safe to do
                            // inside the loop.
                            clients.remove(i);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
