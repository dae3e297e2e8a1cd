/*
 * Tests the news feed tab, which lists the albums friends made or joined. feed unwraps the
 * ListView inside the pull-to-refresh widget, and card finds a laid-out row by its album title.
 * The tests cover where a card's body and its click_zone lead, unfriending from a card's menu, the
 * unseen count on the news tab, loading pages by scrolling (20 rows first, 25 after five flings,
 * kept when the activity is recreated), and the task's last page having no next URL.
 */
package com.elnorel.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.task.GetNewsFeedListTask;
import com.elnorel.android.task.PaginatedRequest;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** The news feed tab: the albums friends made or joined, page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsFeedTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static ListView feed(EversnapDrawerActivity activity) {
        // getRefreshableView returns the ListView that the pull-to-refresh widget wraps.
        return ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
    }

    /** The card on screen whose album title is the one given. */
    static View card(ListView list, String title) {
        // Only rows that are laid out are children, so null means either no such title or a row
        // off the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && text.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aCardOpensTheAlbumOrTheProfileAndUnfriendingRemovesTheFriendsCards() throws Exception {
        Api me = Api.signIn(app, "feed-cards@example.com", "Ann");
        Api friend = new Api("feed-cards-friend@example.com", "Bob");
        friend.befriend(me.id());
        JSONObject album = friend.createAlbum("Garden party");
        friend.createAlbum("Ski trip");
        EversnapDrawerActivity activity = MainScreenTest.start(app);
        ListView list = feed(activity);
        TestWait.until(() -> card(list, "Garden party") != null && card(list, "Ski trip") != null);
        // The friend's full name appears on the screen as the author of the cards.
        assertTrue(Screen.write(activity, "main-feed").contains("Bob Other"));

        // A click on the card body opens the album. The click_zone inside the card opens the
        // friend's profile instead.
        card(list, "Garden party").performClick();
        Intent album_ = shadowOf(activity).getNextStartedActivity();
        assertEquals(album.getLong("id"), album_.getLongExtra("album_id", 0));

        card(list, "Garden party").findViewById(R.id.click_zone).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend.id(), profile.getIntExtra("KEY_USER_ID", 0));

        // The card's menu button asks whether to unfriend, and confirming removes every card of
        // that friend, not only this one.
        card(list, "Ski trip").findViewById(R.id.menu_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Bob Other from your friends?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> card(list, "Garden party") == null && card(list, "Ski trip") == null);
        // The server also shows the friendship gone.
        assertEquals(0, me.call("GET", "friends/?userId=" + me.id(), null).getInt("count"));
    }

    @Test
    public void theUnseenCountShowsOnTheNewsTab() throws Exception {
        Api me = Api.signIn(app, "feed-unseen@example.com", "Ann");
        Api friend = new Api("feed-unseen-friend@example.com", "Bob");
        friend.befriend(me.id());
        friend.createAlbum("Seen before");
        EversnapDrawerActivity activity = MainScreenTest.start(app);
        TestWait.until(() -> card(feed(activity), "Seen before") != null);
        // These two albums are made after the feed has loaded, so the bubble shows 2 once the user
        // has moved to another tab.
        friend.createAlbum("New one");
        friend.createAlbum("Another one");
        activity.findViewById(R.id.home_tabs_notifications_tab).performClick();
        TextView bubble = activity.findViewById(R.id.home_tabs_newsfeed_bubble);
        TestWait.until(() -> bubble.getVisibility() == View.VISIBLE);
        assertEquals("2", bubble.getText().toString());
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheEnd() throws Exception {
        Api me = Api.signIn(app, "feed-pages@example.com", "Ann");
        Api friend = new Api("feed-pages-friend@example.com", "Bob");
        friend.befriend(me.id());
        // 25 albums make one full page of 20 and a second page of 5.
        for (int i = 0; i < 25; i++) friend.createAlbum("Party " + i);
        ActivityController<EversnapDrawerActivity> screen = Robolectric.buildActivity(EversnapDrawerActivity.class,
                new Intent(app, EversnapDrawerActivity.class).putExtra("extra_open_first_time_popup", false)).setup();
        ListView list = feed(screen.get());
        // Party 24, the last album made, is on the first page; Party 0 shows only after the second
        // page loads.
        TestWait.until(() -> card(list, "Party 24") != null);
        // getCount includes header and footer views, so they are taken off to count album rows.
        int headers = list.getHeaderViewsCount() + list.getFooterViewsCount();
        assertEquals(20, list.getCount() - headers);
        // Each fling is followed by 60 frames of 16 ms of simulated time, so the list scrolls to
        // its end and asks for the next page.
        for (int i = 0; i < 5; i++) {
            list.fling(20000);
            for (int frame = 0; frame < 60; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            TestWait.until(() -> true);
        }
        TestWait.until(() -> list.getCount() - headers == 25);
        assertNotNull(card(list, "Party 0"));

        // the screen turns: the feed keeps all its pages
        ListView turned = feed(screen.recreate().get());
        // The same header and footer count is taken off for the recreated list.
        TestWait.until(() -> turned.getCount() - headers == 25);
    }

    @Test
    public void theLastPageHasNoNextAddress() throws Exception {
        Api me = Api.signIn(app, "feed-end@example.com", "Ann");
        Api friend = new Api("feed-end-friend@example.com", "Bob");
        friend.befriend(me.id());
        for (int i = 0; i < 21; i++) friend.createAlbum("Party " + i);
        // 21 albums split into a first page of 20 and a last page of 1. The second request goes to
        // the URL the first page returned.
        PaginatedRequest first = page(null), last = page(first.getNextUrl());
        assertEquals(20, ((List<?>) first.getPayload()).size());
        assertEquals(1, ((List<?>) last.getPayload()).size());
        assertNull(last.getNextUrl());
    }

    /**
     * A null URL uses the constructor for the first page; any other URL asks for that page. The
     * callback stores the PaginatedRequest, which the wait polls for.
     */
    private PaginatedRequest page(String url) {
        PaginatedRequest[] result = {null};
        (url == null ? new GetNewsFeedListTask(app, r -> result[0] = r) : new GetNewsFeedListTask(app, url, r -> result[0] = r)).execute();
        TestWait.until(() -> result[0] != null);
        return result[0];
    }
}
