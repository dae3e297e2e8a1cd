/*
 * Checks the full-screen viewer against the local test server. One test opens an album of photo,
 * video, photo at position 0 and reads the counter and the uploader's name. It calls Screen.write,
 * then pages to the video. The other test builds the gallery from a comment notification's intent
 * and waits until the page shows the fetched item with its comment.
 */
package com.elnorel.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.notification.types.NotificationComment;

import java.awt.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: a photo or video full screen, swiping through the album; an item a notification opens, its details fetched. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerTest {

    @Before
    public void setUp() {
        Fixture.syncService();
    }

    @Test
    public void showsTheTappedPhotoAndSwipesThroughTheAlbum() throws Exception {
        TestServer.signIn(Fixture.app(), "viewer-swipe@example.com", "Vera");
        long album = Fixture.album("Beach");
        Fixture.photo(album, Color.RED);
        Fixture.video(album);
        Fixture.photo(album, Color.BLUE);

        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        GalleryMediumFragment medium = activity.getMediumFragment();
        // The counter reads position plus one over the item count, so position 0 of 3 items shows
        // 1/3.
        assertEquals("1/3", Fixture.text(medium.getView(), R.id.counterText));
        // The first page is kept so the wait below can tell when paging has put a different page
        // in its place.
        View first = Fixture.page(activity);
        assertEquals("Vera Tester", Fixture.text(first, R.id.name));
        Screen.write(activity, "viewer");

        medium.viewPager.setCurrentItem(1);
        // The wait passes only once Fixture.page gives a view other than the first page. The
        // checks below therefore read the second item's page.
        TestWait.until(() -> Fixture.page(activity) != null && Fixture.page(activity) != first);
        assertEquals("2/3", Fixture.text(medium.getView(), R.id.counterText));
        // Position 1 is the video, so the play container must be visible on its page.
        assertEquals(View.VISIBLE, Fixture.page(activity).findViewById(R.id.play_video_container).getVisibility());
    }

    @Test
    public void aCommentNotificationOpensTheItemWithItsDetailsAndComments() throws Exception {
        TestServer.signIn(Fixture.app(), "viewer-notified@example.com", "Nina");
        long album = Fixture.album("Party");
        long photo = Fixture.photo(album, Color.GREEN);
        Fixture.comment(photo, 1, "What a view");

        NotificationComment notification = new NotificationComment(15);
        notification.setAlbumId(album);
        notification.setItemId(photo);
        // Item type 1 is the photo type, matching the photo made above.
        notification.setItemType(1);
        GalleryContainer activity = Robolectric.buildActivity(GalleryContainer.class,
                notification.createIntent(Fixture.app(), "push-notification")).setup().get();

        // The item and its comment are not in the intent, so the test waits until the screen text
        // shows the uploader's name followed by the comment text.
        TestWait.until(() -> Fixture.page(activity) != null && Screen.texts(activity).contains("Nina Tester What a view"));
        View page = Fixture.page(activity);
        assertEquals("Nina Tester", Fixture.text(page, R.id.name));
        // Checked with contains, since the same label may also carry a likes count.
        assertTrue(Fixture.text(page, R.id.likes_and_comments).contains("1 comment"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.comment_view).getVisibility());
        assertNotSame("", Fixture.text(page, R.id.date));
    }
}
