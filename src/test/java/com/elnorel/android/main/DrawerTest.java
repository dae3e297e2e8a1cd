/*
 * Robolectric tests that sign a user in, open the main screen, slide the right drawer open through
 * the More tab, and check what each drawer entry starts or shows. The three helpers form the usual
 * path: openDrawer starts the activity and runs the drawer's slide to its end, click presses a
 * view, drains the main looper and pops the next started-activity intent, and shown finds the
 * fragment a click added. Work that runs in the background, such as server round trips, is polled
 * with TestWait.until rather than assumed done after one idle.
 */
package com.elnorel.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.frags.dialogfragments.DialogFragmentFreePhotoshoot;
import com.elnorel.android.frags.dialogfragments.DialogFragmentShowPrivacyPolicy;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.FacebookConnectAfterLogin;
import com.elnorel.android.ui.dialog.AlbumJoinDialog;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The right drawer, opened with the More tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerTest {

    /**
     * The Robolectric application, used as the context for signing in, preferences, string
     * resources and the database helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reuses MainScreenTest.start, which opens the screen without the first-time popup. Because
     * nothing draws the screen, settle has to step the drawer's slide by hand, or isDrawerOpen
     * would still report it closed.
     */
    private EversnapDrawerActivity openDrawer() {
        EversnapDrawerActivity activity = MainScreenTest.start(app);
        activity.findViewById(R.id.home_tabs_more_tab).performClick();
        MainScreenTest.settle(activity.findViewById(R.id.drawer_layout));
        return activity;
    }

    /**
     * Idling the main looper lets anything the click posted run before the started-activity queue
     * is read. getNextStartedActivity removes the intent from that queue, so each call sees only
     * the next one, and it returns null when the click started no activity.
     */
    private Intent click(EversnapDrawerActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Takes the first added fragment of the given class. It throws AssertionError when there is
     * none, so a test fails at the lookup instead of on a null view later.
     */
    private <T extends Fragment> T shown(EversnapDrawerActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    @Test
    public void theEntriesOpenSupportHirePhotographersFeedbackAccountSettingsPrivacyAndTheUpdate() {
        TestServer.signIn(app, "drawer-entries@example.com", "Ann");
        // settings the server sent earlier name a newer version
        ElnorelPref.getPreferences(app).edit().putString("api_settings", "{\"latestVersionCode\": 99}").commit();
        // The api_settings value must be stored before the drawer is built, since the update
        // entry's visibility is asserted right after opening.
        EversnapDrawerActivity activity = openDrawer();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.right_drawer)));

        assertEquals("https://support.example", click(activity, R.id.tv_support).getDataString());
        assertEquals("https://www.pro-photos.example", click(activity, R.id.btn_hire).getDataString());
        // getSchemeSpecificPart drops the scheme and its colon, so only the address part of the
        // feedback URI is compared.
        assertEquals("feedback@photoapp.example", click(activity, R.id.btn_feedback).getData().getSchemeSpecificPart());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_app_update).getVisibility());
        // The expected store URI is built from the app_package string resource rather than written
        // out, so it follows that resource.
        assertEquals("market://details?id=" + app.getString(R.string.app_package), click(activity, R.id.tv_app_update).getDataString());
        // Account settings is started for a result, so its intent and request code are read from
        // the for-result queue; the drawer uses request code 2.
        activity.findViewById(R.id.btn_account_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(2, settings.requestCode);

        // This entry starts no activity, so the returned intent is ignored and the dialog fragment
        // is looked up instead.
        click(activity, R.id.tv_privacy_policy);
        DialogFragmentShowPrivacyPolicy privacy = shown(activity, DialogFragmentShowPrivacyPolicy.class);
        // The check only requires the title view of the dialog to hold some text.
        assertTrue(((TextView) privacy.getView().findViewById(R.id.textView_dialog_fragment_select_pictures_title)).getText().length() > 0);
    }

    @Test
    public void theFreePhotoshootShowsTheCouponAndTheUsersReferredAsTheStartStoredThem() throws Exception {
        Api me = Api.signIn(app, "drawer-referral@example.com", "Ann");
        String coupon = me.call("GET", "users/me/", null).getJSONObject("user").getString("couponCode");
        // A second account is created with the first user's coupon. The test then expects exactly
        // one referred user to be stored locally.
        me.call("POST", "users/", new JSONObject().put("user", new JSONObject().put("email", "drawer-referred@example.com")
                .put("firstName", "Fay").put("lastName", "Lee").put("password", "secret12").put("couponCode", coupon)).toString());
        // the start of a signed-in user fetches the coupon and the referred users
        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        // The getString default of "" keeps the wait polling until the start has written this
        // user's coupon.
        TestWait.until(() -> coupon.equals(ElnorelPref.getPreferences(app).getString("user_coupon_code", "")));
        EversnapDrawerActivity activity = openDrawer();
        // The referred users reach the local database through background work, so the drawer may
        // open before they are stored.
        TestWait.until(() -> DBCommand.getReferredUsers(app).size() == 1);

        click(activity, R.id.tv_photoshoot);
        DialogFragmentFreePhotoshoot photoshoot = shown(activity, DialogFragmentFreePhotoshoot.class);
        View view = photoshoot.getView();
        assertEquals(coupon, ((TextView) view.findViewById(R.id.txtReferralCode)).getText().toString());
        RecyclerView referred = view.findViewById(R.id.recycler_view);
        // RecyclerView rows exist only after the adapter is filled and laid out, so their count is
        // polled.
        TestWait.until(() -> referred.getChildCount() == 1);
        // The row shows the first name followed by the initial of the last name, so a last name of
        // "Lee" gives "L".
        assertEquals("Fay L", ((TextView) referred.getChildAt(0).findViewById(R.id.referred_user_name)).getText().toString());
    }

    @Test
    public void joinAlbumOpensTheAlbumJoined() throws Exception {
        Api me = Api.signIn(app, "drawer-join@example.com", "Ann");
        // A second account owns the album, so joining it adds a membership for the signed-in user
        // rather than finding one that already exists.
        JSONObject album = new Api("drawer-join-owner@example.com", "Eve").createAlbum("Picnic");
        EversnapDrawerActivity activity = openDrawer();
        click(activity, R.id.btn_join);
        // The latest dialog is the one the join entry just showed. The instanceof check makes sure
        // it is the join dialog before its fields are used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlbumJoinDialog);
        ((EditText) dialog.findViewById(R.id.albumcode)).setText(album.getString("code"));
        dialog.findViewById(R.id.ok).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so the following
        // getNextStartedActivity still returns it.
        TestWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(album.getLong("id"), opened.getLongExtra("album_id", 0));
        // The server confirms the join: the user's album list holds exactly this one album.
        assertEquals(1, me.call("GET", "albums/?user_id=" + me.id(), null).getJSONArray("objects").length());
    }

    @Test
    public void mergeLogsInWithFacebookThenMergesTheAccountThatHadIt() throws Exception {
        Api me = Api.signIn(app, "drawer-merge@example.com", "Ann");
        TestServer.get().addFacebookAccount("token-merge", "fb-merge", "drawer-merge-fb@example.com", "Ann", "Fb", null);
        // the Facebook account already has a user of its own
        me.call("POST", "facebook_login/", new JSONObject().put("fbToken", "token-merge").put("platform", "android").toString());
        // Robolectric would hand the Facebook SDK's advertising-id lookup a null service
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        EversnapDrawerActivity activity = openDrawer();
        Intent login = click(activity, R.id.btn_facebook_merge);
        // The merge entry starts the Facebook SDK's login activity; the test goes no further with
        // that screen.
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // Facebook's login and profile answer can't be had here: from the token on, the app's own code runs
        AccessToken token = new AccessToken("token-merge", FacebookSdk.getApplicationId(), "fb-merge", Collections.singleton("email"),
                null, null, null, null);
        // Making the token current, as the SDK does after a login, lets the code below read it as
        // the signed-in Facebook session.
        AccessToken.setCurrentAccessToken(token);
        List<Integer> results = new ArrayList<>();
        // The callback appends each result code to the list, so the test can wait until one
        // arrives.
        new FacebookConnectAfterLogin(token.getToken(), activity, false, (int) me.id(), results::add).execute();
        String question = app.getString(R.string.toast_connected_facebook_to_exist_user);
        // Both conditions are needed: some other alert could be the latest one, so the wait also
        // requires the merge question as its message.
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the question starts the merge. The callback then reports 1 and a success
        // toast is shown.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> !results.isEmpty());
        assertEquals(Integer.valueOf(1), results.get(0));
        assertEquals(app.getString(R.string.toast_connected_facebook_succes), ShadowToast.getTextOfLatestToast());
        // On the server, the user's own account now carries the Facebook id.
        assertEquals("fb-merge", me.call("GET", "users/me/", null).getJSONObject("user").getString("fbIdUser"));
    }
}
