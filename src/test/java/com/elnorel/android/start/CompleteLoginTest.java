/*
 * Robolectric tests of what FirstActivityContainer does on start when TestServer.signIn has
 * already set up a signed-in user: which activity it starts, what it stores from the server in
 * preferences and through DBCommand, and how it sets EversnapApplication.proFeaturesEnabled. Each
 * test first puts data on the server through RestRequest, or into the preferences, and then builds
 * the activity. TestWait.until covers the work that the start leaves running in the background
 * after setup has returned. The last test calls the static updateLastVersionCheck directly with a
 * faked versionCode, then checks that a login after an upgrade starts the contact import service.
 */
package com.elnorel.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;

import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FilterHandleActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.ImportContactListIntentService;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: completeLogin, for a user who is signed in already; its routing and the version check it starts with. */
@RunWith(RobolectricTestRunner.class)
public class CompleteLoginTest {

    /**
     * The Robolectric application, shared by signIn, RestRequest, ElnorelPref and DBCommand, so
     * all of them see the same preferences and database.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Runs before each test, so the TestServer instance exists before any signIn or request
        // reaches it.
        TestServer.get();
    }

    /**
     * Reads the next entry from the shadow's queue of started activities, so a second call returns
     * the activity after that one; with none queued, getNextStartedActivity gives null and this
     * throws a NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void storesWhatTheServerKnowsAndOpensTheMainScreen() throws Exception {
        // The returned id is used below: the test expects this user's coupon code to be "CAL"
        // followed by it.
        long id = TestServer.signIn(context, "complete@example.com", "Cal");
        // an upload of this user, and a friend who signed up with the user's coupon code
        RestRequest rest = new RestRequest(context);
        // The album id is read from the 201 response body, because the photo upload below must
        // name the album.
        long album = new JSONObject(rest.post(ElnorelAPI.ALBUMS_URL, new JSONObject().put("title", "Trip"), 201).getBody()).getLong("id");
        // The fileId "sig-1" is what the wait for getUploadedItems looks for later, to show that
        // the login stored the server's uploads.
        rest.postEntity(ElnorelAPI.PHOTOS_URL, MultipartEntityBuilder.create().addBinaryBody("media", new byte[] {1})
                .addTextBody("albumId", "" + album).addTextBody("fileId", "sig-1").build(), 201);
        // Signs up a second user with this user's coupon code, so the referred-user list that is
        // checked later has exactly one entry, Fran.
        new RestRequest(context, false).post(ElnorelAPI.USERS_URL, new JSONObject().put("user", new JSONObject().put("email", "complete.friend@example.com")
                .put("firstName", "Fran").put("password", "secret12").put("couponCode", "CAL" + id)), 201);

        // setup() creates, starts and resumes the activity; with a user already signed in, it
        // finishes at once and hands over to the main screen.
        FirstActivityContainer activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(EversnapDrawerActivity.class.getName(), main.getComponent().getClassName());
        // With true as the default, the assertion passes only if the extra is present and false.
        assertFalse(main.getBooleanExtra("extra_open_first_time_popup", true));

        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        // Polled rather than asserted, because these values come from requests that the login
        // starts and that end after setup has returned.
        TestWait.until(() -> ("CAL" + id).equals(preferences.getString("user_coupon_code", null)));
        TestWait.until(() -> DBCommand.getReferredUsers(context).size() == 1);
        assertEquals("Fran", DBCommand.getReferredUsers(context).get(0).getFirstName());
        TestWait.until(() -> DBCommand.getUploadedItems(context).containsKey("sig-1"));
        TestWait.until(() -> preferences.contains("api_settings"));
        // This user is neither internal nor a photographer, so pro features stay off.
        assertFalse(EversnapApplication.proFeaturesEnabled);
    }

    @Test
    public void routesToTheLinkHandlerOrTheMainScreenAndMarksInternalUsers() {
        TestServer.signIn(context, "route@staff.example", "Sta");
        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        // opened from a link
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://photoapp.example/album/trip42"));
        // A VIEW intent that carries a link sends the start to FilterHandleActivity instead of the
        // main screen.
        assertEquals(FilterHandleActivity.class.getName(),
                started(Robolectric.buildActivity(FirstActivityContainer.class, link).setup().get()));
        assertTrue(EversnapApplication.proFeaturesEnabled);
        // an invitation waits from before the sign-in
        preferences.edit().putString("pending_invitation_code", "trip42").commit();
        // Even without a link, a stored pending_invitation_code routes the start to
        // FilterHandleActivity.
        assertEquals(FilterHandleActivity.class.getName(), started(Robolectric.buildActivity(FirstActivityContainer.class).setup().get()));

        TestServer.signIn(context, "route@example.com", "Reg");
        // Removing the code matters: otherwise this start would route to FilterHandleActivity
        // again, as the one above did.
        preferences.edit().remove("pending_invitation_code").commit();
        assertEquals(EversnapDrawerActivity.class.getName(), started(Robolectric.buildActivity(FirstActivityContainer.class).setup().get()));
        assertFalse(EversnapApplication.proFeaturesEnabled);
        // a photographer, once the user info that the last login fetched is stored
        TestWait.until(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // The flag is set only after the wait above, so the user info stored by the previous
        // login's fetch is already in place and cannot replace it.
        preferences.edit().putBoolean("user_is_photographer", true).commit();
        // The new start reads the flag and turns pro features on for a photographer.
        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        assertTrue(EversnapApplication.proFeaturesEnabled);
    }

    @Test
    public void theVersionCheckReportsTheVersionAnUpgradeCameFrom() {
        // The installed versionCode that the check compares against becomes 105.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 105;
        // The activity is built but not set up, because updateLastVersionCheck is static and only
        // takes it as an argument.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        // With nothing stored, the check returns 0 and stores the current code, 105.
        assertEquals(0, FirstActivityContainer.updateLastVersionCheck(preferences, activity));
        assertEquals(105, preferences.getInt("last_vers_check", 0));
        // Once the stored and current codes are both 105, the check returns -1.
        assertEquals(-1, FirstActivityContainer.updateLastVersionCheck(preferences, activity));
        // Null preferences also give -1.
        assertEquals(-1, FirstActivityContainer.updateLastVersionCheck(null, activity));
        preferences.edit().putInt("last_vers_check", 101).commit();
        // A stored 101 that is lower than 105 comes back as the result: the version the upgrade
        // came from.
        assertEquals(101, FirstActivityContainer.updateLastVersionCheck(preferences, activity));

        // after an upgrade from 100 to 102 the login imports the phone's contacts
        preferences.edit().putInt("last_vers_check", 101).commit();
        TestServer.signIn(context, "version@example.com", "Ver");
        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        // During the login, the version check finds 101 stored and starts the contact import,
        // which the shadow records instead of running.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(ImportContactListIntentService.class.getName(), service.getComponent().getClassName());
        // PARAM_ACTION_SELECTED must be 1; the default of 0 makes a missing extra fail.
        assertEquals(1, service.getIntExtra("PARAM_ACTION_SELECTED", 0));
    }
}
