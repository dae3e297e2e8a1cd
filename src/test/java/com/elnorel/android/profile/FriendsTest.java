/*
 * Checks adding and removing friends from a profile and from a profile's friend list, on both the
 * screen and the test server. The Api helper queries the server as a given user, so each change is
 * confirmed on the server as well as in the UI and the local friend table. Server users other than
 * the signed-in one are created with TestServer, whose createUser returns their API key.
 */
package com.elnorel.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.prefs.ElnorelPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Friends: add and remove on a profile, and the friend list with its count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FriendsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the raw JSON list of the user's friends, so callers check it by substring.
     */
    private String friendsOf(String email, String key, long id) throws Exception {
        return Api.call(email, key, "GET", "friends/?userId=" + id, null);
    }

    @Test
    public void aFriendIsAddedAndRemovedOnTheirProfile() throws Exception {
        TestServer.signIn(app, "friends-ann@example.com", "Ann");
        String bobKey = TestServer.get().createUser("friends-bob@example.com", "secret12", "Bob", "Stone");
        long bob = TestServer.get().getUserId("friends-bob@example.com");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, ProfileActivity.createIntent(app, bob)).setup().get();
        // The add and remove buttons swap visibility; add appears once the profile has loaded.
        View add = activity.findViewById(R.id.castle_addFriend), remove = activity.findViewById(R.id.castle_friendButton);
        TestWait.until(() -> add.getVisibility() == View.VISIBLE);

        add.performClick();
        TestWait.until(() -> remove.getVisibility() == View.VISIBLE);
        // Bob's own list now holds Ann, so the friendship is stored on the server, and the local
        // table holds Bob.
        assertTrue(friendsOf("friends-bob@example.com", bobKey, bob).contains("\"firstName\":\"Ann\""));
        assertEquals("Bob", DBCommand.getFriends(app).get(0).getFirstName());

        remove.performClick();
        // The confirmation is the support library dialog, hence the cast before pressing its
        // positive button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> add.getVisibility() == View.VISIBLE);
        // After the removal Ann is gone from Bob's server list and the local table is empty.
        assertFalse(friendsOf("friends-bob@example.com", bobKey, bob).contains("\"firstName\":\"Ann\""));
        assertTrue(DBCommand.getFriends(app).isEmpty());
    }

    @Test
    public void theFriendListShowsTheirFriendsAndAddsOneFromItsRow() throws Exception {
        // signIn returns Ann's user id, and her API key is read from the user_key preference.
        long ann = TestServer.signIn(app, "list-ann@example.com", "Ann");
        String annKey = ElnorelPref.getPreferences(app).getString("user_key", "");
        String bobKey = TestServer.get().createUser("list-bob@example.com", "secret12", "Bob", "Stone");
        long bob = TestServer.get().getUserId("list-bob@example.com");
        TestServer.get().createUser("list-carl@example.com", "secret12", "Carl", "Friend");
        // Bob befriends both Ann and Carl on the server, so Bob has two friends while Ann and Carl
        // are not friends.
        Api.call("list-bob@example.com", bobKey, "POST", "friends/add/", "[" + ann + "," + TestServer.get().getUserId("list-carl@example.com") + "]");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, ProfileActivity.createIntent(app, bob)).setup().get();
        TextView count = activity.findViewById(R.id.textViewProfileBigNumber2);
        // The count text is loaded asynchronously, so the test polls for the exact text.
        TestWait.until(() -> count.getText().toString().equals("2 friends"));

        count.performClick();
        // The dialog can exist before its rows are bound, so the poll also waits for a name view.
        TestWait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.friend_list_name) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals("Friends of Bob Stone", ((TextView) list.findViewById(R.id.tv_friendsof)).getText().toString());
        View carl = null;
        android.view.ViewGroup rows = list.findViewById(R.id.recyclerView);
        // Every row except Carl's must be Ann's own, which shows neither button.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.friend_list_name);
            if (name.getText().toString().equals("Carl Friend")) carl = rows.getChildAt(i);
            else {
                // the signed-in user's own row: neither add nor remove
                assertEquals("Ann Tester", name.getText().toString());
                assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.friend_list_add).getVisibility());
                assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.friend_list_remove).getVisibility());
            }
        }
        // Exactly two rows, Ann and Carl, so no other row slipped past the loop.
        assertEquals(2, rows.getChildCount());
        View addCarl = carl.findViewById(R.id.friend_list_add);
        assertEquals(View.VISIBLE, addCarl.getVisibility());
        addCarl.performClick();
        View removeCarl = carl.findViewById(R.id.friend_list_remove);
        TestWait.until(() -> removeCarl.getVisibility() == View.VISIBLE);
        // The row's add button made Carl Ann's friend on the server too.
        assertTrue(friendsOf("list-ann@example.com", annKey, ann).contains("\"firstName\":\"Carl\""));
    }
}
