/*
 * Checks profile screens against the test server. Accounts, friendships, albums and a referral are
 * made through TestServer and Api calls before any screen opens. The screen is then started with
 * Robolectric, and its visible texts are awaited and compared. The own profile is reached through
 * the main activity's profile tab, and another user's through ProfileActivity's intent for that
 * user id.
 */
package com.elnorel.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.prefs.ElnorelPref;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A profile: the signed-in user's own (the main screen's profile tab) or another user's (ProfileActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theOwnProfileTabShowsTheAccountItsFriendsAndAlbums() throws Exception {
        long ann = TestServer.signIn(app, "own-ann@example.com", "Ann");
        // The signed-in user's key is read from the app's preferences so Api calls can act as Ann.
        String annKey = ElnorelPref.getPreferences(app).getString("user_key", "");
        String bobKey = TestServer.get().createUser("own-bob@example.com", "secret12", "Bob", "Stone");
        // Bob adds Ann as a friend and Ann makes one album, the sources of the "1 friends" and
        // "Garden" texts checked below.
        Api.call("own-bob@example.com", bobKey, "POST", "friends/add/", "[" + ann + "]");
        Api.call("own-ann@example.com", annKey, "POST", "albums/", "{\"title\":\"Garden\"}");

        EversnapDrawerActivity activity = Robolectric.buildActivity(EversnapDrawerActivity.class).setup().get();
        activity.findViewById(R.id.home_tabs_profile_tab).performClick();
        View friendPictures = activity.findViewById(R.id.castle_friendPictures);
        // Waits for the album title and for exactly one child in the friend pictures view, since
        // Ann has one friend.
        TestWait.until(() -> Screen.texts(activity).contains("Garden") && ((android.view.ViewGroup) friendPictures).getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager's scroll to the tab
        List<String> texts = Screen.write(activity, "own-profile");
        // The whole text list is the failure message, so a mismatch shows everything the screen
        // held.
        assertTrue(texts.toString(), texts.containsAll(List.of("Ann Tester", "1", "0", "1 friends", "Garden")));
        // On the user's own profile the add-friend button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.castle_addFriend).getVisibility());
    }

    /**
     * Bob gets one friend, Carl, and two albums with privacy 0 and 2, and Dee signs up with Bob's
     * coupon code. Only Beach may appear on Bob's profile, and both add-friend and back are
     * visible there.
     */
    @Test
    public void anotherUsersProfileShowsTheirNameAlbumsAndFriends() throws Exception {
        TestServer.signIn(app, "profile-ann@example.com", "Ann");
        String bobKey = TestServer.get().createUser("profile-bob@example.com", "secret12", "Bob", "Stone");
        long bob = TestServer.get().getUserId("profile-bob@example.com");
        TestServer.get().createUser("profile-carl@example.com", "secret12", "Carl", "Friend");
        Api.call("profile-bob@example.com", bobKey, "POST", "friends/add/", "[" + TestServer.get().getUserId("profile-carl@example.com") + "]");
        Api.call("profile-bob@example.com", bobKey, "POST", "albums/", "{\"title\":\"Beach\",\"privacy\":0}");
        Api.call("profile-bob@example.com", bobKey, "POST", "albums/", "{\"title\":\"Secret plans\",\"privacy\":2}");
        // Bob's coupon code is read from his own account data at users/me.
        String coupon = new JSONObject(Api.call("profile-bob@example.com", bobKey, "GET", "users/me/", null)).getJSONObject("user").getString("couponCode");
        Api.call("", "", "POST", "users/", "{\"user\":{\"email\":\"profile-dee@example.com\",\"firstName\":\"Dee\",\"password\":\"secret12\",\"couponCode\":\"" + coupon + "\"}}");

        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, ProfileActivity.createIntent(app, bob)).setup();
        ProfileActivity activity = screen.get();
        TestWait.until(() -> Screen.texts(activity).containsAll(List.of("Bob Stone", "1 friends", "Beach")));
        List<String> texts = Screen.write(activity, "profile");
        assertTrue(texts.toString(), !texts.contains("Secret plans"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.castle_addFriend).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_profile_back).getVisibility());

        // The system parcels the saved state when the screen goes to the background; Bob has referred Dee.
        Bundle state = new Bundle();
        // Nothing is asserted after this: the test passes only if the saved state can be written
        // to a Parcel without throwing.
        screen.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }
}
