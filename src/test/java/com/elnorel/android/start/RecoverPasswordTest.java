/*
 * Robolectric tests of the password recovery form. Before each test, the setup skips the tutorial,
 * opens sign-in and then the forgot-password form; recover() types an email and submits it. Both
 * the local check's message and the server's message are read with SignInTest.toast().
 */
package com.elnorel.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.prefs.ElnorelPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: password recovery from the sign-in screen; the server's message is shown. */
@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {

    private FirstActivityContainer activity;

    @Before
    public void openRecovery() {
        TestServer.get();
        // With the tutorial marked as seen, the introduction and its signInButton show at once.
        ElnorelPref.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_time_open_app", false).commit();
        activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        activity.findViewById(R.id.signInButton).performClick();
        // The looper runs after each tap, so each form is on screen before the next findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.forgotPasswordText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void recover(String email) {
        ((EditText) activity.findViewById(R.id.recoveryEmail)).setText(email);
        // The submit is followed by a looper run, so a local check's toast is already shown when
        // this returns.
        activity.findViewById(R.id.recoveryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheServersMessageAndGoesBack() {
        TestServer.get().createUser("recover@example.com", "secret12", "Rec", "Over");
        recover("recover@example.com");
        // Polled because the server's reply arrives later; the message it shows contains the
        // email.
        TestWait.until(() -> "We sent instructions to reset your password to recover@example.com.".equals(SignInTest.toast()));
        // Running the looper again lets the return to the sign-in screen happen after the toast.
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in screen's button being found again shows that the form went back.
        assertNotNull(activity.findViewById(R.id.signInButton));
    }

    @Test
    public void anInvalidOrUnknownEmailShowsWhy() {
        // An address without an @ is turned down before any request, so its toast can be checked
        // without waiting.
        recover("recover.example.com");
        assertEquals("Please enter the email address of your account.", SignInTest.toast());
        // the server's 400 carries the message as well
        recover("recover.nobody@example.com");
        TestWait.until(() -> "No account uses recover.nobody@example.com.".equals(SignInTest.toast()));
    }
}
