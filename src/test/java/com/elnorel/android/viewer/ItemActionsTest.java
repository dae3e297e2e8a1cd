/*
 * Runs each item action from the viewer or from moderation mode and checks the result both on the
 * test server and in the UI or local database. Fixture supplies server data, view navigation and
 * polling reads. The two moderation tests share moderating, which uploads a member's photo,
 * switches back to the staff moderator and enters moderation mode. The After method resets static
 * flags that the tests change, so later tests see default state.
 */
package com.elnorel.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;


import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.frags.CopyToAlbumFragmDialog;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.frags.gallery.GalleryThumbs;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.task.GetAlbumListTask;

import java.awt.Color;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 5: hide and unhide, rotate, copy to another album, album cover, approve. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemActionsTest {

    @Before
    public void setUp() {
        // Only the binding matters here; the controller is not kept, since these actions are not
        // driven through start intents.
        Fixture.syncService();
    }

    @After
    public void hiddenOnesNotShownAndARegularUser() {
        // showHiddenPictures is static and survives between tests, so it is reset after the hide
        // test turns it on.
        GalleryThumbs.showHiddenPictures = false;
        // Undoes the moderator's state left behind by the moderation tests.
        EversnapApplication.markRegularUser();
    }

    static void dump(View v, String path) {
        // Each entry is the parent path plus the class name, the resource entry name when the id
        // is positive, and the visibility value in brackets.
        String me = path + "/" + v.getClass().getSimpleName() + "#" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + "(" + v.getVisibility() + ")";
        if (v.getId() == R.id.bottom_moderation_bar_rotate_right) System.out.println("DUMP " + me);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), me);
    }

    private static void menu(GalleryContainer activity, int item) {
        GalleryMediumFragment medium = activity.getMediumFragment();
        // The overflow menu is opened before its item is performed, as a user would do.
        medium.menuButton.performClick();
        medium.moreMenu.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void aPhotoIsHiddenFromTheViewerAndUnhiddenWithHiddenOnesShown() throws Exception {
        TestServer.signIn(Fixture.app(), "actions-hide@example.com", "Hal");
        long album = Fixture.album("Secrets");
        long photo = Fixture.photo(album, Color.BLACK);
        long other = Fixture.photo(album, Color.WHITE);
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        // Opens the menu once just to read the hide item's title before acting.
        activity.getMediumFragment().menuButton.performClick();
        assertEquals("Hide from album", activity.getMediumFragment().hideItem.getTitle().toString());
        menu(activity, R.id.hide);
        // Without hidden items the server now lists only the other photo.
        TestWait.until(() -> Fixture.itemIds(album, false).equals(Arrays.asList(other)));
        TestWait.until(() -> !activity.getMediumFragment().isAdded());

        Fixture.click(activity.getWindow().getDecorView(), R.id.gallery_thumb_button_settings);
        // Turns on showing hidden items from the thumbnail settings popup, after which both photos
        // are listed again.
        activity.getThumbsFragment().settingsPopupMenu.getMenu().performIdentifierAction(R.id.menu_album_show_hidden, 0);
        TestWait.until(() -> activity.getThumbsFragment().getThumbAdapter().getElements().size() == 2);
        // The order of the two thumbnails is not fixed, so the index is chosen by comparing media
        // ids with the hidden photo.
        Fixture.tapThumb(activity, activity.getThumbsFragment().getThumbAdapter().getElements().get(0).getMediaId() == photo ? 0 : 1);
        TestWait.until(() -> Fixture.page(activity) != null);
        activity.getMediumFragment().menuButton.performClick();
        // The same menu item now reads as unhide, because the current photo is hidden.
        assertEquals("Unhide from album", activity.getMediumFragment().hideItem.getTitle().toString());
        menu(activity, R.id.hide);
        // Back to two items in the list that excludes hidden ones.
        TestWait.until(() -> Fixture.itemIds(album, false).size() == 2);
    }

    @Test
    public void theCurrentPhotoIsCopiedToAnotherAlbum() throws Exception {
        // signIn returns the user id, which the album task and DB query take as an int.
        long user = TestServer.signIn(Fixture.app(), "actions-copy@example.com", "Coco");
        long album = Fixture.album("From");
        long target = Fixture.album("To");
        Fixture.photo(album, Color.ORANGE);
        // Loads the user's albums into the local database, which the copy dialog reads.
        new GetAlbumListTask(Fixture.app(), (int) user, null).execute();
        TestWait.until(() -> DBCommand.getAlbumsByType(Fixture.app(), (int) user).size() == 2);
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);

        menu(activity, R.id.copy);
        TestWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag(CopyToAlbumFragmDialog.class.getName()) != null);
        CopyToAlbumFragmDialog dialog = (CopyToAlbumFragmDialog) activity.getSupportFragmentManager().findFragmentByTag(CopyToAlbumFragmDialog.class.getName());
        // The database holds two albums, but the grid shows one child, so the source album is not
        // offered.
        TestWait.until(() -> dialog.gridView != null && dialog.gridView.getChildCount() == 1);
        // That one entry is the target album.
        assertEquals("To", Fixture.text(dialog.gridView.getChildAt(0), R.id.title_view));
        dialog.gridView.performItemClick(dialog.gridView.getChildAt(0), 0, 0);
        // The copy shows up as the target's only item on the server.
        TestWait.until(() -> Fixture.itemIds(target, false).size() == 1);
        TestWait.until(() -> !dialog.isAdded());
    }

    @Test
    public void theCurrentPhotoBecomesTheAlbumCover() throws Exception {
        TestServer.signIn(Fixture.app(), "actions-cover@example.com", "Cleo");
        long album = Fixture.album("Covered");
        Fixture.photo(album, Color.RED);
        long photo = Fixture.photo(album, Color.GREEN);
        GalleryContainer activity = Fixture.openFromAlbum(album, 1);
        // Captures the local thumbnail URI of the opened photo (index 1, the green one) before the
        // action.
        String thumb = activity.getMediumFragment().elements.get(1).getThumbnailUri();

        menu(activity, R.id.album_cover);
        TestWait.until(() -> !activity.getMediumFragment().isAdded());
        assertEquals(activity.getString(R.string.cover_updated), Fixture.toast());
        // The server's cover path contains the chosen photo's id.
        assertTrue(Fixture.album(album).getString("cover_photo").contains("/media/photos/" + photo + "/"));
        // The local album row takes the thumbnail URI captured above as its cover.
        assertEquals(thumb, DBCommand.getAlbum(Fixture.app(), album).getCoverPhoto());
    }

    /** A member's photo in an album of a moderator (a staff user), shown in moderation mode with it selected. */
    private static GalleryContainer moderating(String name, long[] photo) throws Exception {
        // The staff domain makes this user a moderator for the rest of the setup.
        TestServer.signIn(Fixture.app(), name + "-moderator@staff.example", "Mod");
        // Snapshot taken before the member signs in, so the moderator can be restored afterwards.
        Runnable moderator = Fixture.signedIn();
        long album = Fixture.album(name);
        String code = Fixture.code(album);
        TestServer.signIn(Fixture.app(), name + "-member@example.com", "Mel");
        Fixture.join(code);
        // The photo id is passed back through the one-element array, since the method returns the
        // activity.
        photo[0] = Fixture.photo(album, Color.PINK);
        // Switches back to the moderator before any screen is built.
        moderator.run();
        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        GalleryContainer activity = Robolectric.buildActivity(GalleryContainer.class, IntentGalleryFactory.createAlbumIntent(album, null)).setup().get();
        // Waits until the thumbs fragment lists the member's single photo.
        TestWait.until(() -> activity.getThumbsFragment() != null && activity.getThumbsFragment().getThumbAdapter().getElements().size() == 1);
        Fixture.click(activity.getWindow().getDecorView(), R.id.gallery_thumb_button_settings);
        // The moderate entry must be visible for this user before it is used.
        assertTrue(activity.getThumbsFragment().settingsPopupMenu.getMenu().findItem(R.id.menu_album_moderate).isVisible());
        activity.getThumbsFragment().settingsPopupMenu.getMenu().performIdentifierAction(R.id.menu_album_moderate, 0);
        // Advances the main looper by one second so the switch to moderation mode finishes before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In moderation mode this tap selects the photo, which the moderation bar's actions then
        // use.
        Fixture.tapThumb(activity, 0);
        return activity;
    }

    @Test
    public void aModeratorApprovesAMembersPhoto() throws Exception {
        long[] photo = new long[1];
        GalleryContainer activity = moderating("approved", photo);
        // The server reports the flag as the string "false" before approval.
        assertEquals("false", Fixture.single(photo[0], 1).getString("moderatorApproved"));

        Fixture.click(activity.getWindow().getDecorView(), R.id.bottom_moderation_bar_approve);
        // The approval toast appears; the server is checked only after that.
        TestWait.until(() -> activity.getString(R.string.toast_items_approved).equals(Fixture.toast()));
        assertEquals("true", Fixture.single(photo[0], 1).getString("moderatorApproved"));
    }

    @Test
    public void aSelectedPhotoIsRotatedAndShowsItsNewThumbnail() throws Exception {
        long[] photo = new long[1];
        GalleryContainer activity = moderating("rotated", photo);
        ElementGallery shown = activity.getThumbsFragment().getThumbAdapter().getElements().get(0);

        Fixture.click(activity.getWindow().getDecorView(), R.id.bottom_moderation_bar_rotate_right);
        // The server thumb URL ends with the ?v=90 suffix once the rotation is done.
        TestWait.until(() -> Fixture.single(photo[0], 1).optString("thumb").endsWith("thumb.jpg?v=90"));
        // The element already shown in the thumb adapter picks up the same new URL, without
        // reopening the screen.
        TestWait.until(() -> shown.getThumbnailUri().endsWith("thumb.jpg?v=90"));
    }
}
