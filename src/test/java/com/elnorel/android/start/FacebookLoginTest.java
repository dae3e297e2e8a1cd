/*
 * Robolectric tests of the Facebook login in FirstActivityContainer that never reach Facebook. The
 * SDK's executor is swapped for a list that only collects its work. The login activity's result is
 * fed back with a token built through the SDK's non-public LoginClient$Result.createTokenResult.
 * The app's profile request is then found among the collected work and its callback is answered
 * directly. Each test first registers the token with TestServer, so that the app's exchange with
 * the server succeeds. The tests then check the email confirmation, linking an existing account by
 * its password, and the preferences and activity that result.
 */
package com.elnorel.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.ConfirmEmailActiyity;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.prefs.ElnorelPref;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 5: the Facebook login. Facebook can't be reached: the test hands the app what the served SDK would, the
 * login activity's result and the answer to the app's profile request; the server knows the token
 * (LocalServer.addFacebookAccount).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /**
     * Every Runnable that the SDK hands its executor during a test; none of them is run, they are
     * only searched for the profile request and then cleared.
     */
    private final List<Runnable> facebookWork = new ArrayList<>();
    private Executor sdkExecutor;
    /**
     * Replaced whenever a test starts a second login on a fresh start screen.
     */
    private FirstActivityContainer activity;

    @Before
    public void openIntroduction() {
        TestServer.get();
        // Clears any token left by an earlier test, which would otherwise count as already logged
        // in.
        AccessToken.setCurrentAccessToken(null);
        // the SDK's ad id lookup finds no Google Play services
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // the SDK's requests to Facebook wait here
        sdkExecutor = FacebookSdk.getExecutor();
        // From here on, the SDK's network work lands in facebookWork instead of running.
        FacebookSdk.setExecutor(facebookWork::add);
        // Setting first_time_open_app to false skips the tutorial, so the introduction with the
        // Facebook button opens.
        ElnorelPref.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_time_open_app", false).commit();
        activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
    }

    @After
    public void restoreExecutor() {
        FacebookSdk.setExecutor(sdkExecutor);
    }

    /** Taps the Facebook button; "Facebook" signs the user in and answers the app's profile request. */
    private void logInOnFacebook(String token, String fbId, String email) throws Exception {
        // The tap starts the SDK's login activity for a result; the intent's bundle holds the
        // login request that the result has to refer to.
        activity.findViewById(R.id.facebookSignUpButton).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token granting only the email permission; the other constructor arguments are left
        // null.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), fbId, Collections.singletonList("email"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null);
        // createTokenResult is not public, so it is found by reflection, using the request's
        // runtime class as a parameter type, and is invoked with a null receiver because it is
        // static.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // Delivers RESULT_OK as if the login activity had returned the token.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken)));
        // Running the main looper lets the app handle the result and issue its profile request,
        // which ends up in facebookWork.
        shadowOf(Looper.getMainLooper()).idle();

        // The email is added only when one is given, which is how the tests model Facebook
        // accounts without an email.
        JSONObject profile = new JSONObject().put("id", fbId).put("first_name", "Fay").put("last_name", "Book").put("name", "Fay Book");
        if (email != null) profile.put("email", email);
        GraphRequest me = profileRequest();
        // Clears the list once the request is found, so a later login in the same test finds its
        // own request and not this stale one.
        facebookWork.clear();
        // The GraphResponse constructor is not public; the connection argument is null because no
        // HTTP call took place.
        Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
        response.setAccessible(true);
        // Calls the app's callback directly on the test thread, as the SDK would after the network
        // answered.
        me.getCallback().onCompleted(response.newInstance(me, null, profile.toString(), profile));
        // Runs whatever the callback posted, such as the app's request to the server.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's request for the Facebook profile, among the SDK's work. */
    private GraphRequest profileRequest() throws Exception {
        // getRequests is not public, so it is reached by reflection.
        Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
        requests.setAccessible(true);
        for (Runnable work : facebookWork) {
            // The task is held in a field of the queued Runnable, so every declared field is read
            // and only GraphRequestAsyncTask values are searched.
            for (Field field : work.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (!(field.get(work) instanceof GraphRequestAsyncTask)) continue;
                for (GraphRequest request : (List<GraphRequest>) requests.invoke(field.get(work))) {
                    // Matched on the exact fields string; the same fields in a different order
                    // would not match.
                    if ("id,name,last_name,email,first_name".equals(request.getParameters().getString("fields"))) return request;
                }
            }
        }
        // Reached when none of the collected work carries the profile request.
        throw new AssertionError("no profile request");
    }

    /**
     * Only sets the text; nothing is submitted and the looper is not run.
     */
    private void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Runs the looper after the click, so whatever the click posted has been handled when this
     * returns.
     */
    private void tap(Activity screen, int view) {
        screen.findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes the next entry in the activity's queue of started activities.
     */
    private static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aNewAccountConfirmsItsEmailAndOpensTheMainScreen() throws Exception {
        // A new account whose Facebook profile has an email, registered on the server under this
        // token.
        TestServer.get().addFacebookAccount("fb-token-new", "fb1001", "fb.new@example.com", "Fay", "Book", null);
        logInOnFacebook("fb-token-new", "fb1001", "fb.new@example.com");
        // Polled because the app's exchange with the server finishes after the looper is idle.
        TestWait.until(() -> activity.findViewById(R.id.button_mail_confirm) != null);
        SharedPreferences preferences = ElnorelPref.getPreferences(activity);
        // Set while the confirmation is pending; it is cleared after confirming, as checked below.
        assertTrue(preferences.getBoolean("confirm_email_facebook_login", false));
        // The email field is filled in from the Facebook profile.
        assertEquals("fb.new@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());

        tap(activity, R.id.button_mail_confirm);
        assertEquals(EversnapDrawerActivity.class.getName(), started(activity));
        assertFalse(preferences.getBoolean("confirm_email_facebook_login", true));
        // userid_temp must be the id that the server gave this email.
        assertEquals(TestServer.get().getUserId("fb.new@example.com"), preferences.getInt("userid_temp", 0));
        // fb_userid holds the Facebook id, not the email.
        assertEquals("fb1001", preferences.getString("fb_userid", null));
    }

    @Test
    public void aChangedEmailIsSavedOrLinksTheAccountThatHasIt() throws Exception {
        // a Facebook account without an email: the one typed is saved on the server
        TestServer.get().addFacebookAccount("fb-token-noemail", "fb1002", null, "Fay", "Book", null);
        // No email in the profile, so the user has to type one.
        logInOnFacebook("fb-token-noemail", "fb1002", null);
        TestWait.until(() -> activity.findViewById(R.id.button_mail_confirm) != null);
        type(activity, R.id.email, "fb.typed@example.com");
        tap(activity, R.id.button_mail_confirm);
        TestWait.until(activity::isFinishing);
        assertEquals(EversnapDrawerActivity.class.getName(), started(activity));
        // The typed email is what gets stored.
        assertEquals("fb.typed@example.com", ElnorelPref.getPreferences(activity).getString("user_email", null));
        assertEquals(TestServer.get().getUserId("fb.typed@example.com"), ElnorelPref.getPreferences(activity).getInt("userid_temp", 0));

        // an email that an account has already: its password links that account with Facebook
        TestServer.get().createUser("fb.owner@example.com", "secret12", "Own", "Er");
        TestServer.get().addFacebookAccount("fb-token-link", "fb1003", null, "Fay", "Book", null);
        // Clearing the preferences signs the first account out while still skipping the tutorial,
        // and the rebuilt activity starts a fresh login.
        ElnorelPref.getPreferences(activity).edit().clear().putBoolean("first_time_open_app", false).commit();
        activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        logInOnFacebook("fb-token-link", "fb1003", null);
        TestWait.until(() -> activity.findViewById(R.id.button_mail_confirm) != null);
        type(activity, R.id.email, "fb.owner@example.com");
        tap(activity, R.id.button_mail_confirm);
        // The email belongs to an existing account, so the screen shows the sign-in button and
        // locks the email field.
        TestWait.until(() -> activity.findViewById(R.id.button_mail_signin).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(R.id.email).isEnabled());
        type(activity, R.id.password, "secret12");
        // The account's password signs in and links the account with Facebook.
        tap(activity, R.id.button_mail_signin);
        TestWait.until(activity::isFinishing);
        assertEquals(EversnapDrawerActivity.class.getName(), started(activity));

        // the next Facebook login finds the linked account
        ElnorelPref.getPreferences(activity).edit().clear().putBoolean("first_time_open_app", false).commit();
        // A fresh start with the same token goes straight to the main screen, without confirming,
        // as the linked owner account.
        activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        logInOnFacebook("fb-token-link", "fb1003", null);
        TestWait.until(activity::isFinishing);
        assertEquals(EversnapDrawerActivity.class.getName(), started(activity));
        assertEquals(TestServer.get().getUserId("fb.owner@example.com"), ElnorelPref.getPreferences(activity).getInt("userid_temp", 0));
    }

    @Test
    public void aKnownAccountWithoutAValidEmailConfirmsOneOnTheMainScreen() throws Exception {
        // No email on this account, either on Facebook or from the user.
        TestServer.get().addFacebookAccount("fb-token-later", "fb1004", null, "Fay", "Book", null);
        logInOnFacebook("fb-token-later", "fb1004", null);
        // The first login shows a screen with navigate_back; tapping it leaves without confirming
        // an email.
        TestWait.until(() -> activity.findViewById(R.id.navigate_back) != null);
        tap(activity, R.id.navigate_back);
        // the next login finds the account and goes on to the main screen, which (as every screen but the
        // start's) opens the email confirmation while the stored email is the Facebook id
        activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        // This time the server knows the account, so the login finishes without confirming.
        logInOnFacebook("fb-token-later", "fb1004", null);
        TestWait.until(activity::isFinishing);
        assertEquals(EversnapDrawerActivity.class.getName(), started(activity));
        // Without an email, user_email holds the Facebook id.
        assertEquals("fb1004", ElnorelPref.getPreferences(activity).getString("user_email", null));

        // Built directly; the test expects its email field to be filled with the stored value,
        // which is the Facebook id.
        Activity confirm = Robolectric.buildActivity(ConfirmEmailActiyity.class).setup().get();
        assertEquals("fb1004", ((EditText) confirm.findViewById(R.id.email)).getText().toString());
        type(confirm, R.id.email, "fb.later@example.com");
        tap(confirm, R.id.button_mail_confirm);
        TestWait.until(confirm::isFinishing);
        // Once confirmed, the confirmation screen finishes into the main screen.
        assertEquals(EversnapDrawerActivity.class.getName(), started(confirm));
        assertEquals("fb.later@example.com", ElnorelPref.getPreferences(activity).getString("user_email", null));
        // The user id stored before equals the server's id for the new email, so the same account
        // now has that email.
        assertEquals(ElnorelPref.getPreferences(activity).getInt("userid_temp", 0), TestServer.get().getUserId("fb.later@example.com"));
    }
}
