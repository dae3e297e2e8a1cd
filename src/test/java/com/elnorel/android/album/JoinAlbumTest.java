/*
 * Drives the album screen through its invitation and album intents against the test server, and
 * checks the outcome both on the phone and on the server. Other users are made with ServerSetup
 * and the phone's user with TestServer.signIn. Each test then waits with TestWait until the screen
 * reaches the expected state. Membership is always read back from the server as the owner, because
 * only the server shows that a join took effect.
 */
package com.elnorel.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.gallery.IntentGalleryFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 5: join by an invitation link or the join button; a deleted album's code and a bad code end the screen with their message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JoinAlbumTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that the activity built in it can bind the sync service.
     */
    @Before
    public void start() {
        Host.start(app);
    }

    /**
     * Builds the screen from an invitation intent for the code and runs it through setup; the
     * second argument is passed as null.
     */
    private static GalleryContainer invitation(String code) {
        return Robolectric.buildActivity(GalleryContainer.class, IntentGalleryFactory.createInvitationIntent(code, null)).setup().get();
    }

    /**
     * Fetches the album's member list as the owner and scans its users for the id. Any failure
     * becomes an AssertionError, so the method can sit inside a wait condition without a checked
     * exception.
     */
    private static boolean isMember(ServerSetup owner, long albumId, long userId) {
        try {
            org.json.JSONArray users = new JSONObject(owner.call("GET", "albums/" + albumId + "/members/", null, null)).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getLong("id") == userId) return true;
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anInvitationLinkJoinsAndOpensTheAlbum() throws Exception {
        ServerSetup owner = new ServerSetup("join-owner@example.com", "Ola");
        JSONObject album = owner.album("Wedding", 2);
        long me = TestServer.signIn(app, "join-guest@example.com", "Gus");

        GalleryContainer activity = invitation(album.getString("code"));
        // The title view is null until the thumbs fragment has inflated its header, so both nulls
        // are checked before the text is read.
        TestWait.until(() -> activity.thumbsFragment != null && activity.thumbsFragment.textAlbumTitle != null
                && "Wedding".contentEquals(activity.thumbsFragment.textAlbumTitle.getText()));
        assertTrue(isMember(owner, album.getLong("id"), me));
    }

    @Test
    public void theJoinButtonJoinsAPublicAlbum() throws Exception {
        ServerSetup owner = new ServerSetup("join-public@example.com", "Pia");
        JSONObject album = owner.album("Open house", 0);
        // Read once outside the lambda, because getLong throws the checked JSONException and
        // cannot be called inside the condition.
        long id = album.getLong("id");
        long me = TestServer.signIn(app, "join-browser@example.com", "Bo");

        GalleryContainer activity = OpenAlbumTest.open(album.getLong("id"));
        TestWait.until(() -> activity.thumbsFragment != null && activity.thumbsFragment.headerView != null
                && activity.thumbsFragment.headerView.findViewById(R.id.gallery_header_join_button).isShown());
        activity.thumbsFragment.headerView.findViewById(R.id.gallery_header_join_button).performClick();
        // Both must hold: the server lists the user, and the header has hidden the join button.
        TestWait.until(() -> isMember(owner, id, me)
                && activity.thumbsFragment.headerView.findViewById(R.id.gallery_header_join_button).getVisibility() == View.GONE);
    }

    @Test
    public void aDeletedAlbumsCodeAndABadCodeEndTheScreen() throws Exception {
        ServerSetup owner = new ServerSetup("join-gone@example.com", "Gil");
        JSONObject album = owner.album("Farewell", 0);
        owner.delete(album.getLong("id"));
        TestServer.signIn(app, "join-late@example.com", "Lou");

        GalleryContainer deleted = invitation(album.getString("code"));
        TestWait.until(deleted::isFinishing);
        // Toasts.latest reads only the newest toast, so this check has to come before the second
        // screen shows its own.
        assertEquals(app.getString(R.string.label_album_deleted), Toasts.latest());

        // A code the server is expected not to know gives a different message from a deleted
        // album's code.
        GalleryContainer bad = invitation("nosuchcode");
        TestWait.until(bad::isFinishing);
        assertEquals(app.getString(R.string.alert_invitation_not_valid_token), Toasts.latest());
    }
}
