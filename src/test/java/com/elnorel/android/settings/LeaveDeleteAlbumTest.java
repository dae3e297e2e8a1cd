/*
 * Checks leaving and deleting an album from its settings screen, for both roles. A member joins
 * someone else's album and leaves it. An owner whose album has a member deletes it. Each test
 * opens the settings through the album screen, confirms the dialog and hands the result back. It
 * then checks that the album screen finishes, the local rows are gone and the server no longer
 * gives the album. The stored session decides the role, so the user signed in last is the one
 * acting.
 */
package com.elnorel.android.settings;

import static com.elnorel.android.settings.ServerSettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.AlbumSettingsActivity;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.rest.RestRequestException;
import com.elnorel.android.task.RefreshNotificationCenterTask;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Job 3: a member leaves an album, the owner deletes one; the album screen closes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaveDeleteAlbumTest {

    /**
     * The button click must open its confirmation dialog synchronously, since the latest dialog is
     * pressed right after.
     */
    static void confirm(AlbumSettingsActivity settings, int button) {
        settings.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aMemberLeavesTheAlbum() throws Exception {
        // The owner signs in only to create the album; the member's later sign-in replaces the
        // stored session, so join, refresh and open all run as the member.
        TestServer.signIn(AlbumScreen.app(), "leave-owner@example.com", "Otto");
        JSONObject album = AlbumScreen.create("Reunion");
        long albumId = album.getLong("id");
        long member = TestServer.signIn(AlbumScreen.app(), "leave-member@example.com", "Mia");
        AlbumScreen.join(album.getString("code"));
        AlbumScreen.refresh(member);
        GalleryContainer screen = AlbumScreen.open(albumId);

        AlbumSettingsActivity settings = openSettings(screen);
        // A member sees neither delete nor privacy; only leave is offered.
        assertEquals(View.GONE, settings.findViewById(R.id.btnDeleteAlbum).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llAlbumPrivacy).getVisibility());
        confirm(settings, R.id.btnLeaveAlbum);
        AlbumScreen.giveBack(screen, settings);

        // The result tells the album screen to close itself.
        assertTrue(screen.isFinishing());
        assertNull(DBCommand.getAlbum(AlbumScreen.app(), albumId));
        // Any members still stored for this album must not include the one who left.
        for (Member m : DBCommand.getMembers(AlbumScreen.app(), albumId)) assertNotEquals(member, m.getMemberId());
        // A fresh fetch from the server returns no albums for the member.
        assertTrue(AlbumScreen.refresh(member).isEmpty());
    }

    @Test
    public void theOwnerDeletesTheAlbumAndItsNotifications() throws Exception {
        long owner = TestServer.signIn(AlbumScreen.app(), "delete-owner@example.com", "Dora");
        // Kept so the owner can act again after the member has signed in and joined.
        String[] ownerSession = AlbumScreen.session();
        JSONObject album = AlbumScreen.create("Old trip");
        long albumId = album.getLong("id");
        TestServer.signIn(AlbumScreen.app(), "delete-member@example.com", "Max");
        // The member's join gives the owner notifications, which are fetched and checked as
        // present below.
        AlbumScreen.join(album.getString("code"));
        AlbumScreen.resume(ownerSession);
        AlbumScreen.refresh(owner);
        AtomicReference<ArrayList<NotificationItem>> notifications = new AtomicReference<>();
        new RefreshNotificationCenterTask(AlbumScreen.app(), notifications::set, true).execute();
        TestWait.until(() -> notifications.get() != null);
        assertFalse(DBCommand.getNotifications(AlbumScreen.app()).isEmpty());
        GalleryContainer screen = AlbumScreen.open(albumId);

        AlbumSettingsActivity settings = openSettings(screen);
        // The owner is offered delete but not leave.
        assertEquals(View.GONE, settings.findViewById(R.id.btnLeaveAlbum).getVisibility());
        confirm(settings, R.id.btnDeleteAlbum);
        AlbumScreen.giveBack(screen, settings);

        assertTrue(screen.isFinishing());
        assertNull(DBCommand.getAlbum(AlbumScreen.app(), albumId));
        // Deleting the album empties the phone's stored notifications too.
        assertTrue(DBCommand.getNotifications(AlbumScreen.app()).isEmpty());
        try {
            // Only 200 is accepted, so any other answer for the deleted album throws.
            new RestRequest(AlbumScreen.app()).get(ElnorelAPI.ALBUMS_URL + albumId, 200);
            throw new AssertionError("the album is still on the server");
        } catch (RestRequestException e) {
            assertEquals(401, e.getStatusCode()); // the server answers a deleted album as one the caller may not see
        }
    }
}
