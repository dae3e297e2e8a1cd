/*
 * Walks the owner through inviting people to an album, from a full setup against the test server.
 * The friend signs in first so its session can be saved before the owner's sign-in replaces it.
 * The owner creates the album, befriends the friend, stores the friends list and imports one
 * address-book contact that the server matches. On the invite screen, a friend's row sends a
 * chooser carrying the album code and a contact's row sends a mailto. The friend then joins under
 * its own session, the owner's is restored, and returning to the album screen reloads two members.
 */
package com.elnorel.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.activity.InviteActivity;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.task.GetAllFriendsTask;
import com.elnorel.android.util.ElnorelAPI;
import com.elnorel.android.util.EversnapContactUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job 4: the owner invites friends and matched contacts to an album; its members reload after. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InviteFriendsTest {

    /** Taps the row of the one named: the list's item click, as a tap on the row gives. */
    static Button tap(ListView list, String name) {
        // Only rows laid out as children are searched, and child 0 is skipped, so the person's row
        // must be child 1 or later.
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                // Passes the row's position and id, the same values a real tap on it gives the
                // list's item click listener.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                // Returns that row's invite button so the caller can check its state after the
                // tap.
                return (Button) row.findViewById(R.id.invite);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void theOwnerInvitesAFriendAndAContactAndSeesTheFriendJoin() throws Exception {
        long friend = TestServer.signIn(AlbumScreen.app(), "invite-friend@example.com", "Finn");
        String[] friendSession = AlbumScreen.session();
        long owner = TestServer.signIn(AlbumScreen.app(), "invite-owner@example.com", "Ivy");
        String[] ownerSession = AlbumScreen.session();
        JSONObject album = AlbumScreen.create("Graduation");
        // The owner's stored key adds the friend's user id as a friend on the server.
        new RestRequest(AlbumScreen.app()).postArray(ElnorelAPI.ADD_FRIENDS_URL, new JSONArray().put(friend), 201);
        AtomicBoolean friendsStored = new AtomicBoolean();
        // The owner id is passed in both user positions; the callback only flags that the friends
        // are stored.
        new GetAllFriendsTask(AlbumScreen.app(), (int) owner, (int) owner, result -> friendsStored.set(true)).execute();
        TestWait.until(friendsStored::get);
        // the contact import's sync: the address book goes to the server, which matches it to users
        JSONObject addressBook = new JSONObject().put("source", "addressbook").put("contacts", new JSONArray()
                .put(new JSONObject().put("name", "Gus Grant").put("phones", new JSONArray())
                        .put("emails", new JSONArray().put(new JSONObject().put("name", "home").put("value", "gus@example.org")))));
        // Only 200 is accepted here; the reply holds the contacts the server matched, which are
        // parsed and saved to the phone's database.
        JSONObject matched = new JSONObject(new RestRequest(AlbumScreen.app()).post(ElnorelAPI.CONTACTLIST_IMPORT_FACEBOOK, addressBook, 200).getBody());
        DBCommand.saveEversnapContacts(AlbumScreen.app(), EversnapContactUtil.parseContacts(matched.getJSONArray("contacts")), true);
        // Sets the preference that marks the contact list as imported, as a finished import leaves
        // it.
        ElnorelPref.getPreferences(AlbumScreen.app()).edit().putBoolean("contact_list_imported", true).commit();
        AlbumScreen.refresh(owner);
        GalleryContainer screen = AlbumScreen.open(album.getLong("id"));
        // Right after creation the owner is the album's only member.
        assertEquals(1, screen.thumbsFragment.members.size());

        screen.thumbsFragment.buttonShare.performClick();
        InviteActivity invite = AlbumScreen.next(screen, InviteActivity.class);
        // The invite list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) invite.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the friend's row and the contact's name and email are drawn.
        TestWait.until(() -> Screen.texts(invite).containsAll(Arrays.asList("Finn Tester", "Gus Grant", "gus@example.org")));
        Screen.write(invite, "invite");

        Button friendButton = tap(list, "Finn Tester");
        Intent sent = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        // The chooser wraps a share intent whose text must carry the album's code.
        assertTrue(sent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(album.getString("code")));
        // After the tap the friend's invite button is off, so the same friend cannot be sent a
        // second invite from this row.
        assertFalse(friendButton.isEnabled());
        tap(list, "Gus Grant");
        sent = shadowOf(invite).getNextStartedActivity();
        // A contact with only an email is invited through a mailto intent to that address.
        assertEquals("mailto:gus@example.org", sent.getDataString());

        // The join must run under the friend's key, and the owner's key must be back before the
        // screen reloads members as the owner.
        AlbumScreen.resume(friendSession);
        AlbumScreen.join(album.getString("code"));
        AlbumScreen.resume(ownerSession);
        // Pressing back finishes the invite screen; its result then goes to the album screen,
        // which reloads members.
        invite.onBackPressed();
        AlbumScreen.giveBack(screen, invite);
        TestWait.until(() -> screen.thumbsFragment.members.size() == 2);
    }
}
