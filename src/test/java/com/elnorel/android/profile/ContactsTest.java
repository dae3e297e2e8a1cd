/*
 * Tests the contact import service with a fake contacts provider and the local test server. Each
 * test registers PhoneContacts under the contacts authority and grants READ_CONTACTS before adding
 * phone contacts and server users. Since Robolectric only records started services,
 * runTheStartedService takes the queued intent, runs the service with it and polls the preference
 * flag the service sets when done. Stored rows are rendered as strings, so each assert compares
 * the whole table in its stored order.
 */
package com.elnorel.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;

import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.InviteActivity;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.EversnapContact;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.ImportContactListIntentService;
import com.elnorel.android.util.ElnorelAPI;
import com.elnorel.android.util.EversnapContactUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The phone's contacts imported into the CONTACT table and matched to the server's users; the invite screen asks for them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /**
     * Registering the provider under ContactsContract.AUTHORITY makes the app's own resolver
     * queries reach PhoneContacts.
     */
    @Before
    public void phoneWithContacts() {
        prefs = ElnorelPref.getPreferences(app);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Runs the import service with the intent the app started, until it has told its clients. */
    private void runTheStartedService(String flag) {
        // The intent must target the import service, so a different queued service fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ImportContactListIntentService.class.getName(), intent.getComponent().getClassName());
        // The service is built and started by hand with start id 1; the work finishes
        // asynchronously, hence the poll.
        Robolectric.buildService(ImportContactListIntentService.class, intent).create().startCommand(0, 1);
        TestWait.until(() -> prefs.getBoolean(flag, false));
    }

    /**
     * Each row is the contact name, with a user id and thumbnail appended only when the contact is
     * matched to a user.
     */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        for (EversnapContact c : DBCommand.getEversnapContacts(app, 0, new ArrayList<Long>())) {
            rows.add(c.getName() + (c.getUserId() > 0 ? " #" + c.getUserId() + " " + c.getThumbUrl() : ""));
        }
        return rows;
    }

    @Test
    public void theFirstStartImportsThePhoneContactsAndMatchesThemToUsers() {
        PhoneContacts.add(app.getContentResolver(), "Zoe Field", new String[] {"zoe@example.org"}, new String[] {"+1 555 0100"});
        PhoneContacts.add(app.getContentResolver(), "Carl Friend", new String[] {"first-carl@example.com"}, new String[0]);
        // A contact with neither email nor phone is left out of the stored rows.
        PhoneContacts.add(app.getContentResolver(), "No Details", new String[0], new String[0]);
        TestServer.get().createUser("first-carl@example.com", "secret12", "Carl", "Friend");
        long carl = TestServer.get().getUserId("first-carl@example.com");
        TestServer.signIn(app, "first-ann@example.com", "Ann");

        // The first start of the main screen queues the import service itself.
        Robolectric.buildActivity(EversnapDrawerActivity.class).setup();
        runTheStartedService("contact_list_imported");

        // Carl's email matches a server user, so his row gets his id and the server's default
        // thumbnail; Zoe stays unmatched.
        assertEquals(List.of("Carl Friend #" + carl + " " + TestServer.get().getBaseUrl() + "img/anon.png", "Zoe Field"), stored());
        // The first import sets both done flags and clears the first-login flag.
        assertTrue(prefs.getBoolean("contact_list_imported_stored_database", false));
        assertFalse(prefs.getBoolean("first_time_login_contact_list", true));
    }

    @Test
    public void anImportOnlyStoresTheSortedAddressBookAndALaterSyncMatchesNewUsers() {
        PhoneContacts.add(app.getContentResolver(), "carl", new String[] {"sync-carl@example.com"}, new String[0]);
        PhoneContacts.add(app.getContentResolver(), "Bea", new String[0], new String[] {"+1 555 0101"});
        // A contact with a null name tests the email fallback below.
        PhoneContacts.add(app.getContentResolver(), null, new String[] {"nameless@example.org"}, new String[0]);
        PhoneContacts.add(app.getContentResolver(), "adam", new String[] {"sync-adam@example.com"}, new String[0]);
        TestServer.get().createUser("sync-carl@example.com", "secret12", "Carl", "Friend");
        TestServer.signIn(app, "sync-ann@example.com", "Ann");

        // import only: the address book, sorted by name whatever the case, a contact without a name
        // under its email; nothing matched yet
        EversnapContactUtil.startImportService(app, ImportContactListIntentService.ACTION_IMPORT_ADDRESSBOOK);
        // This action sets only the stored-database flag, so that is the one awaited.
        runTheStartedService("contact_list_imported_stored_database");
        // The order adam, Bea, carl ignores case, and the nameless contact is stored under its
        // email.
        assertEquals(List.of("adam", "Bea", "carl", "nameless@example.org"), stored());
        assertFalse(prefs.getBoolean("contact_list_imported", false));

        // Adam joins later; the sync sends the stored list and both users are matched by email
        TestServer.get().createUser("sync-adam@example.com", "secret12", "Adam", "Late");
        EversnapContactUtil.startImportService(app, 2);
        // The service sets contact_list_imported once its matching is done.
        runTheStartedService("contact_list_imported");
        String anon = " " + TestServer.get().getBaseUrl() + "img/anon.png";
        // Adam and Carl now match by email; Bea has only a phone and the nameless contact has no
        // user, so both stay unmatched.
        assertEquals(List.of("adam #" + TestServer.get().getUserId("sync-adam@example.com") + anon, "Bea",
                "carl #" + TestServer.get().getUserId("sync-carl@example.com") + anon, "nameless@example.org"), stored());
    }

    @Test
    public void theInviteScreenAsksForTheContactsAndListsThemOnceAllowed() throws Exception {
        // Denying first makes the invite screen request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.add(app.getContentResolver(), "Dora Match", new String[] {"invite-dora@example.com"}, new String[0]);
        TestServer.get().createUser("invite-dora@example.com", "secret12", "Dora", "Match");
        TestServer.signIn(app, "invite-ann@example.com", "Ann");
        // The album is created through the app's own request class, which expects status 201.
        Album album = new Album(new JSONObject(new RestRequest(app).post(ElnorelAPI.ALBUMS_URL,
                new JSONObject().put("title", "Picnic").put("privacy", 2), 201).getBody()));
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, InviteActivity.createIntent(app, album, "album")).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(invite).getLastRequestedPermission();
        // The screen must ask for READ_CONTACTS alone, and with it denied Dora is not listed.
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), List.of(asked.requestedPermissions));
        assertFalse(Screen.texts(invite).contains("Dora Match"));

        // allowed: the import service, which the screen binds, stores the contacts and tells it
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not bind real services; registering this instance's binder connects the
        // screen's bindService to it.
        ServiceController<ImportContactListIntentService> service = Robolectric.buildService(ImportContactListIntentService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImportContactListIntentService.class),
                service.get().onBind(null));
        // The grant is delivered by hand, since no permission dialog runs here.
        invite.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The grant queues the import service; running that intent on the bound instance lets the
        // screen hear when it is done.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        TestWait.until(() -> Screen.texts(invite).contains("Dora Match"));
    }
}
