/*
 * Robolectric tests that drive the email sign-up form of FirstActivityContainer against
 * TestServer. The setup shows the form, and submit fills the three fields and presses register.
 * The success test waits for the activity to finish, then checks the started intent and the saved
 * preferences. The error test reads the toasts for the codes the form can trigger, and runs
 * SignupTask directly for the cases the form never sends.
 */
package com.elnorel.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.SignupTask;
import com.elnorel.android.util.AsyncUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: sign up with a name, an email and a password; the server's error codes and what they show. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private FirstActivityContainer activity;

    /**
     * Runs before each test, so every test starts on an empty sign-up form of a fresh activity.
     */
    @Before
    public void openSignUp() {
        // The returned server is not kept here; the call only runs TestServer.get() before the
        // activity is built.
        TestServer.get();
        // Uses commit, not apply, so the flag is written synchronously before the activity that
        // reads it is built on the next line.
        ElnorelPref.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_time_open_app", false).commit();
        activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        activity.findViewById(R.id.emailSignUpButton).performClick();
        // Runs the main-thread work posted by the click, so the sign-up fields exist before submit
        // looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires openSignUp to have shown the form. The idle only runs main-thread work, and the
     * server's answer comes later, so callers wait with TestWait.
     */
    private void submit(String name, String email, String password) {
        ((EditText) activity.findViewById(R.id.signUpDisplayNameField)).setText(name);
        ((EditText) activity.findViewById(R.id.signUpEmailField)).setText(email);
        ((EditText) activity.findViewById(R.id.signUpPasswordField)).setText(password);
        activity.findViewById(R.id.registerCommitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsUpAndOpensTheMainScreenWithTheFirstTimePopup() {
        submit("Sue Ann Up", "sign.up@example.com", "secret12");
        // The sign-up result arrives asynchronously; the activity finishing itself marks that the
        // main screen was started.
        TestWait.until(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(EversnapDrawerActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("extra_open_first_time_popup", false));
        SharedPreferences preferences = ElnorelPref.getPreferences(activity);
        assertEquals(TestServer.get().getUserId("sign.up@example.com"), preferences.getInt("userid_temp", 0));
        // The display name is split at its first space: "Sue Ann Up" gives "Sue" and "Ann Up".
        assertEquals("Sue", preferences.getString("user_first_name", null));
        assertEquals("Ann Up", preferences.getString("user_last_name", null));
        assertEquals(32, preferences.getString("user_key", "").length());
    }

    @Test
    public void theServersErrorCodesMapToTheirMessages() {
        TestServer.get().createUser("sign.taken@example.com", "secret12", "Tak", "En");
        submit("Tak", "sign.taken@example.com", "secret12");
        // SignInTest.toast() reads the latest toast; each wait polls until the expected text
        // appears.
        TestWait.until(() -> "This email address is already taken.".equals(SignInTest.toast()));
        submit("Tak", "sign.short@example.com", "abc");
        TestWait.until(() -> SignInTest.toast().startsWith("The password does not match the requirements"));
        // what the form never sends: a missing first name (1000) and an email the server finds invalid (1001)
        assertEquals(-1, signUp("", "sign.nofirst@example.com"));
        assertEquals(-2, signUp("Tak", "sign.bad@example"));
    }

    /**
     * The callback may run off the test thread, so the code goes through an AtomicReference that
     * stays null until set. The wait guarantees that the unboxing on return never sees null. The
     * last name is always empty and the password always "secret12".
     */
    private int signUp(String firstName, String email) {
        AtomicReference<Integer> result = new AtomicReference<>();
        new SignupTask(firstName, "", email, "secret12", activity, new AsyncUtil.AsyncTaskCallback<Integer>() {
            @Override
            public void onResult(Integer code) {
                result.set(code);
            }
        }).execute();
        TestWait.until(() -> result.get() != null);
        return result.get();
    }
}
