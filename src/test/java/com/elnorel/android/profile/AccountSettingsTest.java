/*
 * Exercises the account settings screen against the local test server: edits saved to the server
 * and to preferences, the checks that cancel a save, and log out. Screens are built with
 * Robolectric; server and background work is awaited with TestWait, and messages are read from the
 * latest toast. The first test reaches the settings through the main screen's profile tab and
 * hands the result back to it, so the profile's refresh is checked too. Log out is checked by
 * seeding every kind of account data first and verifying each is gone afterwards.
 */
package com.elnorel.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.EversnapContact;
import com.elnorel.android.db.models.ReferredUser;
import com.elnorel.android.db.models.User;
import com.elnorel.android.notification.GCMUtilities;
import com.elnorel.android.prefs.ElnorelPref;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account settings: names, password and the local switches saved; the field checks; log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The log out test installs a static Facebook token; clearing it after each test keeps it from
     * leaking into the next.
     */
    @After
    public void noFacebookSession() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * setup runs create, start and resume, so the returned screen is ready for clicks.
     */
    private AccountSettingsActivity open() {
        return Robolectric.buildActivity(AccountSettingsActivity.class, new Intent(app, AccountSettingsActivity.class)).setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Reads the text view inside the latest toast's custom view; it fails with a null pointer if
     * no toast has been shown yet.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void namePasswordAndSwitchesAreSavedAndTheProfileShowsTheName() throws Exception {
        TestServer.signIn(app, "settings-ann@example.com", "Ann");
        // Opening the profile tab and tapping its app bar must start the settings screen; that
        // intent is kept so the result can be routed back.
        EversnapDrawerActivity main = Robolectric.buildActivity(EversnapDrawerActivity.class).setup().get();
        main.findViewById(R.id.home_tabs_profile_tab).performClick();
        TestWait.until(() -> Screen.texts(main).contains("Ann Tester"));
        main.findViewById(R.id.appBarJustForProfile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Building the settings from the captured intent lets receiveResult below match the main
        // screen's request.
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        Screen.write(settings, "account-settings");
        type(settings, R.id.edit_first_name, "Anna");
        type(settings, R.id.edit_password, "newpass1");
        // Each click flips one switch; the asserts below read with the opposite defaults, so a
        // missing key fails too.
        settings.findViewById(R.id.storeImagesLocallyLayout).performClick();
        settings.findViewById(R.id.deletePhotosFromPhoneLayout).performClick();
        // The save is asynchronous, so the test waits for the screen to finish rather than
        // asserting straight away.
        settings.findViewById(R.id.fbButtonProfileSetup).performClick();
        TestWait.until(settings::isFinishing);
        // The screen finishes with result code 3 after a saved change, and the same code is handed
        // to the main screen below.
        assertEquals(3, shadowOf(settings).getResultCode());
        assertEquals(app.getString(R.string.message_profile_update_succes), toast());
        SharedPreferences prefs = ElnorelPref.getPreferences(app);
        assertFalse(prefs.getBoolean("save_images_locally", true));
        assertTrue(prefs.getBoolean("delete_local_images", false));
        // the server took the name and the password: signing in with it answers the new name
        JSONObject user = new JSONObject(Api.call("settings-ann@example.com", "", "POST", "login/",
                "{\"user\":{\"email\":\"settings-ann@example.com\",\"password\":\"newpass1\"}}")).getJSONObject("user");
        assertEquals("Anna", user.getString("firstName"));

        // Delivers the settings result to the main screen, which shows the new name without any
        // wait.
        shadowOf(main).receiveResult(intent, 3, null);
        assertTrue(Screen.texts(main).contains("Anna Tester"));
    }

    @Test
    public void aBlankPasswordIsNoChangeAndAShortOneIsRefusedByTheServer() throws Exception {
        TestServer.signIn(app, "checks-ann@example.com", "Ann");
        AccountSettingsActivity settings = open();
        type(settings, R.id.edit_password, "   ");
        settings.findViewById(R.id.fbButtonProfileSetup).performClick();
        // A whitespace-only password with no other edit finishes at once, cancelled, with no
        // server call to wait for.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        settings = open();
        type(settings, R.id.edit_first_name, "Anna");
        // A three-letter password goes to the server together with the new name and is refused
        // there.
        type(settings, R.id.edit_password, "abc");
        settings.findViewById(R.id.fbButtonProfileSetup).performClick();
        TestWait.until(settings::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertEquals(app.getString(R.string.generic_server_error), toast());
        // The refused save leaves the stored first name at Ann, so nothing is written locally
        // before the server accepts.
        assertEquals("Ann", ElnorelPref.getPreferences(app).getString("user_first_name", ""));

        // leaving with an unsaved name asks first; "No" leaves without saving
        settings = open();
        type(settings, R.id.edit_last_name, "Lee");
        // An unsaved edit makes back show a confirmation dialog instead of finishing.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal and finish run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertEquals("Tester", ElnorelPref.getPreferences(app).getString("user_last_name", ""));
    }

    @Test
    public void logOutClearsTheAccountTheDataFacebookAndPushAndReturnsToTheLauncher() throws Exception {
        // Each kind of account data is seeded first: a contact, a friend, a referred user, a push
        // registration and a Facebook token, so each clearing step can be observed.
        TestServer.signIn(app, "logout-ann@example.com", "Ann");
        EversnapContact contact = new EversnapContact();
        contact.setName("Zoe");
        contact.setJson("{\"name\":\"Zoe\"}");
        DBCommand.saveEversnapContacts(app, new ArrayList<>(Collections.singletonList(contact)), true);
        User friend = new User();
        friend.setUserId(77);
        DBCommand.saveFriend(app, friend);
        DBCommand.replaceReferredUsers(app, new ArrayList<>(Collections.singletonList(new ReferredUser(new JSONObject().put("firstName", "Rae").put("lastName", "Roe").put("thumb", "")))));
        // The registration id is kept to show below that log out dropped it.
        String registration = GoogleCloudMessaging.getInstance(app).register("sender");
        GCMUtilities.storeRegistration(app, registration);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-logout", FacebookSdk.getApplicationId(), "fb3001",
                Collections.singletonList("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null));

        AccountSettingsActivity settings = open();
        settings.findViewById(R.id.logout_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button of the confirmation starts the log out.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(settings::isFinishing);

        Map<String, ?> prefs = ElnorelPref.getPreferences(app).getAll();
        // The preferences must hold exactly one entry after log out, with first_time_open_app set
        // to false.
        assertEquals(Collections.singletonMap("first_time_open_app", false), prefs);
        assertEquals("[]", DBCommand.getEversnapContactsJson(app));
        assertTrue(DBCommand.getFriends(app).isEmpty() && DBCommand.getReferredUsers(app).isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
        // the push service no longer holds the registration: a new one gets a new id
        assertNotEquals(registration, GoogleCloudMessaging.getInstance(app).register("sender"));
        Intent launcher = shadowOf(settings).getNextStartedActivity();
        assertEquals(FirstActivityContainer.class.getName(), launcher.getComponent().getClassName());
        // Masking allows other flags, but both NEW_TASK and CLEAR_TASK must be set so the launcher
        // starts on an emptied task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                launcher.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
