/*
 * Robolectric tests of signing in from the introduction with an email or a phone number and a
 * password. submit() fills both fields and taps the commit button, and toast() reads the latest
 * toast's text; RecoverPasswordTest also uses it. A successful sign-in stores the user's data in
 * preferences and starts the main screen, while each faulty entry shows its message in a toast and
 * stores no user_key.
 */
package com.elnorel.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.prefs.ElnorelPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 2: sign in with an email (or a phone number) and a password, from the introduction. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private FirstActivityContainer activity;

    @Before
    public void openSignIn() {
        TestServer.get();
        // the tutorial was seen on an earlier start
        ElnorelPref.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_time_open_app", false).commit();
        // first_time_open_app is set before the activity is built, so no tutorial comes before the
        // introduction.
        activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        activity.findViewById(R.id.signInButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The looper is run after the tap, so local checks have shown their toast when this returns,
     * while server replies still need TestWait.
     */
    private void submit(String identifier, String password) {
        ((EditText) activity.findViewById(R.id.loginEmailField)).setText(identifier);
        ((EditText) activity.findViewById(R.id.loginPasswordField)).setText(password);
        activity.findViewById(R.id.loginCommitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // Gives null when no toast was shown; otherwise it reads the text from R.id.text in the
        // toast's own view.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void signsInAndOpensTheMainScreen() {
        TestServer.get().createUser("sign.in@example.com", "secret12", "Sig", "Nin");
        // The server's id is read first, to compare with what the sign-in stores as userid_temp.
        long id = TestServer.get().getUserId("sign.in@example.com");
        submit("sign.in@example.com", "secret12");
        TestWait.until(activity::isFinishing);
        assertEquals(EversnapDrawerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences preferences = ElnorelPref.getPreferences(activity);
        assertEquals(id, preferences.getInt("userid_temp", 0));
        assertEquals("sign.in@example.com", preferences.getString("user_email", null));
        assertEquals("Sig", preferences.getString("user_first_name", null));
        // A default of "" turns a missing key into a length of 0, so the assertion fails rather
        // than throwing.
        assertEquals(32, preferences.getString("user_key", "").length());
    }

    @Test
    public void theFormOpensWithTheEmailOfThePhonesAccount() throws Exception {
        // the phone grants what the manifest asks for
        String[] asked = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.GET_ACCOUNTS, Manifest.permission.FOREGROUND_SERVICE)));
        // Granting happens on the shadow application, before any new form reads the accounts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A Google-type account whose name is the email the form should offer.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("kai.phone@example.com", "com.google"));
        // Runs the setup again after the permission and account exist, because the activity from
        // @Before was built before they were there.
        openSignIn();
        assertEquals("kai.phone@example.com", ((EditText) activity.findViewById(R.id.loginEmailField)).getText().toString());
    }

    @Test
    public void eachFaultyEntryShowsItsMessage() {
        TestServer.get().createUser("sign.fault@example.com", "secret12", "Sig", "Fault");
        // A password of only spaces counts as an empty field.
        submit("sign.fault@example.com", "   ");
        assertEquals("Please fill in all the fields.", toast());
        // Neither a valid email nor a phone number.
        submit("sign.fault(at)example", "secret12");
        assertEquals("Please enter a valid email address or phone number.", toast());
        // the server turns down wrong credentials with its code 1004, a phone number that no account has alike
        submit("sign.fault@example.com", "wrong");
        TestWait.until(() -> "Sign in failed. Please try again.".equals(toast()));
        // Both failures show the same text, so the toast is reset; otherwise the second wait could
        // pass on the first toast.
        ShadowToast.reset();
        submit("+1 555 0100", "secret12");
        TestWait.until(() -> "Sign in failed. Please try again.".equals(toast()));
        // No user_key after any of the failures.
        assertNull(ElnorelPref.getPreferences(activity).getString("user_key", null));
    }
}
