/*
 * Drives the like flow in the viewer against the local test server. Each test signs in, makes an
 * album with one item, opens it at position 0 and clicks the page's like button. The first test
 * then checks the likers list and unliking. The second deletes the item on the server beforehand
 * so the like request fails, and checks that the count returns to zero.
 */
package com.elnorel.android.viewer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;

import java.awt.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: liking and unliking a photo or video, the people who liked it, and the count put back when the call fails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LikesTest {

    @Before
    public void setUp() {
        Fixture.syncService();
    }

    @Test
    public void aPhotoIsLikedItsLikersShownAndUnliked() throws Exception {
        TestServer.signIn(Fixture.app(), "likes-photo@example.com", "Lou");
        long album = Fixture.album("Garden");
        long photo = Fixture.photo(album, Color.GREEN);
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        View page = Fixture.page(activity);

        page.findViewById(R.id.like_button).performClick();
        // This is checked straight after the click and before any wait, so the label must already
        // show the new count. The trailing space is part of the expected text.
        assertEquals("1 like ", Fixture.text(page, R.id.likes_and_comments));
        // Waits for two things: the server to hold one like, and the button to be enabled again.
        // Only then does the test click the likers label and the button a second time.
        TestWait.until(() -> Fixture.likes(photo, 1).length() == 1 && page.findViewById(R.id.like_button).isEnabled());

        page.findViewById(R.id.likes_and_comments).performClick();
        ListView likers = page.findViewById(R.id.listview_likers);
        TestWait.until(() -> likers.getVisibility() == View.VISIBLE && likers.getChildCount() == 1);
        assertEquals("Lou Tester", Fixture.text(likers.getChildAt(0), R.id.item_name_view));

        page.findViewById(R.id.like_button).performClick();
        TestWait.until(() -> Fixture.likes(photo, 1).length() == 0 && page.findViewById(R.id.like_button).isEnabled());
        // With no likes left the label is INVISIBLE, not GONE, so it still keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.likes_and_comments).getVisibility());
    }

    @Test
    public void aFailedLikePutsTheCountBack() throws Exception {
        TestServer.signIn(Fixture.app(), "likes-failed@example.com", "Flo");
        long album = Fixture.album("Gone");
        long video = Fixture.video(album);
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        View page = Fixture.page(activity);
        // The video is deleted on the server with type 2 after its page is open. The like request
        // that follows therefore targets an item the server no longer has.
        Fixture.deleteItem(video, 2);

        page.findViewById(R.id.like_button).performClick();
        assertEquals("1 like ", Fixture.text(page, R.id.likes_and_comments));
        TestWait.until(() -> page.findViewById(R.id.like_button).isEnabled());
        // The check reads the active page's media item, not only the label, so the model itself
        // must be back to zero likes.
        assertEquals(0, activity.getMediumFragment().getPagerAdapter().getActiveFragment(0).getMediaItem().getLikesNum());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.likes_and_comments).getVisibility());
    }
}
