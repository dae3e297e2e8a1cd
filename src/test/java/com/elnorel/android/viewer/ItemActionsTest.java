package com.elnorel.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.frags.gallery.GalleryThumbs;
import com.elnorel.android.task.GetAlbumListTask;

import java.awt.Color;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 5: hide and unhide, rotate, copy to another album, album cover, approve. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemActionsTest {

    @Before
    public void setUp() {
        Fixture.freshDatabase();
        Fixture.syncService();
    }

    @After
    public void hiddenOnesNotShown() {
        GalleryThumbs.showHiddenPictures = false;
    }

    private static void menu(GalleryContainer activity, int item) {
        GalleryMediumFragment medium = activity.getMediumFragment();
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
        activity.getMediumFragment().menuButton.performClick();
        assertEquals("Hide from album", activity.getMediumFragment().hideItem.getTitle().toString());
        menu(activity, R.id.hide);
        TestWait.until(() -> Fixture.itemIds(album, false).equals(Arrays.asList(other)));
        TestWait.until(() -> !activity.getMediumFragment().isAdded());

        Fixture.click(activity.getWindow().getDecorView(), R.id.gallery_thumb_button_settings);
        activity.getThumbsFragment().settingsPopupMenu.getMenu().performIdentifierAction(R.id.menu_album_show_hidden, 0);
        TestWait.until(() -> activity.getThumbsFragment().getThumbAdapter().getElements().size() == 2);
        Fixture.tapThumb(activity, activity.getThumbsFragment().getThumbAdapter().getElements().get(0).getMediaId() == photo ? 0 : 1);
        TestWait.until(() -> Fixture.page(activity) != null);
        activity.getMediumFragment().menuButton.performClick();
        assertEquals("Unhide from album", activity.getMediumFragment().hideItem.getTitle().toString());
        menu(activity, R.id.hide);
        TestWait.until(() -> Fixture.itemIds(album, false).size() == 2);
    }
}
