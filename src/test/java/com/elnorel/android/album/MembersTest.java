/*
 * Checks the album's member list against members created on the server. memberList waits until the
 * grid has loaded the expected member count and at least one item, then opens the list from the
 * header. names and row read the list's adapter, and serverMember gives the server's view of one
 * member. The first test acts as the phone's own user through ServerSetup.signedIn, so its server
 * changes are made by the owner that the screen shows.
 */
package com.elnorel.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.frags.gallery.AlbumMemberListFragment;
import com.elnorel.android.gallery.models.ElementGallery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 6: the member list (owner first), kick out by the owner, add a friend from a row, filter the grid by a member. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MembersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start(app);
    }

    /** Opens the album and its member list once the members have come from the server. */
    private static AlbumMemberListFragment memberList(GalleryContainer activity, int count) {
        // The album must hold at least one item, because the wait also needs albumGallery to be
        // non-empty; if the member count never matches, the wait runs out.
        TestWait.until(() -> activity.thumbsFragment != null && activity.thumbsFragment.members != null
                && activity.thumbsFragment.members.size() == count && activity.thumbsFragment.getThumbAdapter() != null
                && activity.thumbsFragment.albumGallery != null && activity.thumbsFragment.albumGallery.getSize() > 0);
        // Clicking the header's members layout is what creates memberListFragment, so it is null
        // before this.
        activity.thumbsFragment.headerView.findViewById(R.id.gallery_header_members_layout).performClick();
        TestWait.until(() -> activity.memberListFragment != null && activity.memberListFragment.adapter != null);
        return activity.memberListFragment;
    }

    private static List<String> names(AlbumMemberListFragment list) {
        List<String> names = new ArrayList<>();
        // Names are read in adapter order, so the assertions see the list's sort order.
        for (int i = 0; i < list.adapter.getCount(); i++) names.add(list.adapter.getItem(i).getFirstName());
        return names;
    }

    private static View row(AlbumMemberListFragment list, String firstName) {
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // getView with no view to reuse builds a new row for that item, so clicks on it reach
            // that row's own listeners.
            if (list.adapter.getItem(i).getFirstName().equals(firstName)) return list.adapter.getView(i, null, list.listView);
        }
        // Fails with the missing first name rather than returning null.
        throw new AssertionError(firstName);
    }

    private static JSONObject serverMember(ServerSetup who, long albumId, long userId) throws Exception {
        JSONArray users = new JSONObject(who.call("GET", "albums/" + albumId + "/members/", null, null)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getLong("id") == userId) return users.getJSONObject(i);
        // Null means the server does not list the user in the album, and the kick-out check relies
        // on that.
        return null;
    }

    @Test
    public void theOwnerKicksOutAMemberBefriendsAnotherAndFiltersByOne() throws Exception {
        TestServer.signIn(app, "members-owner@example.com", "Olive");
        // Wraps the user just signed in on the phone, so the album it makes is owned by the user
        // the screen shows.
        ServerSetup me = ServerSetup.signedIn(app);
        JSONObject album = me.album("Reunion", 2);
        long albumId = album.getLong("id");
        me.photo(albumId);
        ServerSetup kim = new ServerSetup("members-kim@example.com", "Kim");
        ServerSetup fred = new ServerSetup("members-fred@example.com", "Fred");
        kim.join(album.getString("code"));
        fred.join(album.getString("code"));
        fred.photo(albumId);
        // Fred adds two photos and the owner adds one, so filtering by Fred must leave exactly two
        // items.
        fred.photo(albumId);

        GalleryContainer activity = OpenAlbumTest.open(albumId);
        // Three members: the owner Olive, Kim and Fred.
        AlbumMemberListFragment list = memberList(activity, 3);
        assertEquals("Olive", names(list).get(0));

        row(list, "Fred").findViewById(R.id.album_member_item_addFriend).performClick();
        // isFriend is read from the member list as the owner sees it.
        TestWait.until(() -> {
            try {
                return serverMember(me, albumId, fred.id).getBoolean("isFriend");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        row(list, "Kim").findViewById(R.id.album_member_item_tag).performClick();
        // The tag button opens a dialog of options for that member, and the latest dialog is that
        // one.
        AlertDialog kimOptions = ShadowAlertDialog.getLatestAlertDialog();
        kimOptions.findViewById(R.id.tag_remove).performClick();
        TestWait.until(() -> !names(list).contains("Kim"));
        // It is not enough that the row has gone from the list; the server must no longer list Kim
        // either.
        assertEquals(null, serverMember(me, albumId, kim.id));

        row(list, "Fred").findViewById(R.id.album_member_item_tag).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tag_filter).performClick();
        // Runs the main looper's pending work so that the grid's adapter holds the filtered
        // elements before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<ElementGallery> shown = activity.thumbsFragment.getThumbAdapter().getElements();
        assertEquals(2, shown.size());
        for (ElementGallery element : shown) assertEquals(fred.id, element.getOwnerId());
        assertTrue(activity.thumbsFragment.layoutMemberCount.isShown());
    }

    @Test
    public void theListPutsTheOwnerFirstThenWhoAddedMostThenByName() throws Exception {
        ServerSetup owner = new ServerSetup("order-owner@example.com", "Zoe");
        JSONObject album = owner.album("Order", 0);
        long albumId = album.getLong("id");
        // Photo counts pair with names by index: Cal 1, Abe 0, Bea 2, Dan 0.
        String[] names = {"Cal", "Abe", "Bea", "Dan"};
        int[] photos = {1, 0, 2, 0};
        for (int i = 0; i < names.length; i++) {
            ServerSetup member = new ServerSetup("order-" + names[i].toLowerCase() + "@example.com", names[i]);
            member.join(album.getString("code"));
            for (int p = 0; p < photos[i]; p++) member.photo(albumId);
        }
        // The viewer signs in only after the setup and does not join, so the list holds the owner
        // and four members, five in all.
        TestServer.signIn(app, "order-viewer@example.com", "Vera");

        AlbumMemberListFragment list = memberList(OpenAlbumTest.open(albumId), 5);
        // Owner first, then by photos added (Bea 2, Cal 1), then Abe and Dan, who added none, by
        // name.
        assertEquals(List.of("Zoe", "Bea", "Cal", "Abe", "Dan"), names(list));
    }
}
