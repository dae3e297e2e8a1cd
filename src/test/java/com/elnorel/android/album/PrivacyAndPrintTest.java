/*
 * Covers two screen actions that reach beyond the grid. The first is the owner's answer to the
 * privacy prompt, checked on the server. The second is a print order from multi-select, checked in
 * KitelyInitializer.lastOrder. prompt finds the dialog fragment among the activity's fragments,
 * and the print test selects a picture through the grid's row views before using the action mode
 * that the selection opens.
 */
package com.elnorel.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.widget.LinearLayout;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.frags.dialogfragments.DialogFragmentChangeAlbumPrivacy;
import com.elnorel.android.frags.gallery.GalleryThumbs;
import com.elnorel.android.kitely.KitelyInitializer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 7: the friends-only prompt for the album's owner; job 8: a print order from the grid's popup menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrivacyAndPrintTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start(app);
    }

    /**
     * Returns the first fragment of that dialog's type, or null while the dialog has not been
     * shown.
     */
    private static DialogFragmentChangeAlbumPrivacy prompt(GalleryContainer activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragmentChangeAlbumPrivacy) return (DialogFragmentChangeAlbumPrivacy) f;
        }
        return null;
    }

    @Test
    public void theOwnerIsAskedToSwitchToFriendsOnlyAndSaysYes() throws Exception {
        TestServer.signIn(app, "privacy-owner@example.com", "Pam");
        // The album must belong to the phone's user, because the test expects the prompt that the
        // owner sees.
        ServerSetup me = ServerSetup.signedIn(app);
        long albumId = me.albumAskingFriendsOnly("Party").getLong("id");

        GalleryContainer activity = OpenAlbumTest.open(albumId);
        // The fragment exists before its view does, so the wait covers both before the button is
        // looked up.
        TestWait.until(() -> prompt(activity) != null && prompt(activity).getView() != null);
        prompt(activity).getView().findViewById(R.id.btnYes).performClick();
        // The answer is saved by a request to the server, so the album's privacy is polled until
        // it reads 4.
        TestWait.until(() -> {
            try {
                return new JSONObject(me.call("GET", "albums/" + albumId, null, null)).getInt("privacy") == 4;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // This is a plain text search, so it depends on the server writing the flag with no spaces
        // around the colon.
        assertTrue(me.call("GET", "album_items/" + albumId + "/", null, null).contains("\"askSwitchToFriendsOnlyPrivacy\":false"));
    }

    @Test
    public void thePopupsPrintEntryOrdersTheSelectedPicture() throws Exception {
        ServerSetup owner = new ServerSetup("print-owner@example.com", "Pat");
        long albumId = owner.album("Prints", 0).getLong("id");
        owner.photo(albumId);
        // Keeps the second photo's id, because the order must be for that picture and not the
        // first.
        long second = owner.photo(albumId);
        TestServer.signIn(app, "print-viewer@example.com", "Vi");

        GalleryContainer activity = OpenAlbumTest.open(albumId);
        TestWait.until(() -> activity.thumbsFragment != null && activity.thumbsFragment.getThumbAdapter() != null
                && activity.thumbsFragment.getThumbAdapter().getElements().size() == 2);
        GalleryThumbs thumbs = activity.thumbsFragment;
        thumbs.headerView.findViewById(R.id.gallery_thumb_button_settings).performClick();
        // Runs the popup's add_to_photobook item directly; once the looper has run, the grid is in
        // multi-select.
        thumbs.settingsPopupMenu.getMenu().performIdentifierAction(R.id.add_to_photobook, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(thumbs.getThumbAdapter().isMultiSelectEnabled());

        // Both pictures sit side by side in grid row 0, and the adapter's item order decides which
        // child is the second photo: if item 0 is that photo, child 0, otherwise child 1.
        int index = thumbs.getThumbAdapter().getItem(0).getMediaId() == second ? 0 : 1;
        LinearLayout row = (LinearLayout) thumbs.getThumbAdapter().getView(0, null, thumbs.listPullToRefresh.getRefreshableView());
        row.getChildAt(index).performClick();
        // The print item in the selection's action mode has an action view, and the click goes to
        // that view.
        MenuItemCompat.getActionView(thumbs.printModeCallback.getPrintActionMode().getMenu().findItem(R.id.menu_print)).performClick();

        assertEquals(1, KitelyInitializer.lastOrder.size());
        // The single order line must name the full-size JPEG path of the second photo.
        assertTrue(KitelyInitializer.lastOrder.get(0), KitelyInitializer.lastOrder.get(0).contains("/media/photos/" + second + "/full.jpg"));
    }
}
