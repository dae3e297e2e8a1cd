/*
 * Tests the notification center tab and the NOTIFICATION table that DBCommand reads and writes.
 * twoJoined leaves two notifications on the server for the signed-in user. refresh runs
 * RefreshNotificationCenterTask and returns what its callback received, and unread counts the
 * stored items not yet seen. The tests cover the badge and read marking from the screen, pulling
 * at most hourly unless forced, each notification stored once, a stored item replaced by a new one
 * with the same action, and marking items read by list or all at once.
 */
package com.elnorel.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.notification.NotificationEversnap;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.task.RefreshNotificationCenterTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The notification center tab and the NOTIFICATION table behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationCenterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs the user in with an album that two others join: two notifications on the server. */
    private Api twoJoined(String name) throws Exception {
        Api me = Api.signIn(app, name + "@example.com", "Ann");
        String code = me.createAlbum("Wedding").getString("code");
        // Two other accounts join the album with its code. Each join gives the owner one
        // notification.
        for (String guest : new String[] {"Cid", "Dan"}) {
            new Api(name + "-" + guest + "@example.com", guest).call("POST", "albums/join/", new JSONObject().put("code", code).toString());
        }
        return me;
    }

    private ArrayList<NotificationItem> refresh(boolean force) {
        // The callback's single value is collected in a list, and the wait is on the list being
        // non-empty. That way a null result, which an unforced refresh within the hour delivers,
        // still ends the wait.
        List<ArrayList<NotificationItem>> result = new ArrayList<>();
        new RefreshNotificationCenterTask(app, result::add, force).execute();
        TestWait.until(() -> !result.isEmpty());
        return result.get(0);
    }

    private int unread() {
        int unread = 0;
        for (NotificationItem item : DBCommand.getNotifications(app)) if (!item.isSeen()) unread++;
        return unread;
    }

    @Test
    public void anItemOpensItsAlbumAndIsMarkedReadAndTheBadgeCountsTheUnread() throws Exception {
        twoJoined("notif-open");
        EversnapDrawerActivity activity = MainScreenTest.start(app);
        // The screen's start pulls the notifications. The test waits until both are stored and the
        // badge count has caught up.
        TestWait.until(() -> DBCommand.getNotifications(app).size() == 2);
        TestWait.until(() -> NotificationEversnap.getBadgeCount() == 2);
        // Starting from the profile tab keeps the notification list closed, so the bubble on its
        // tab shows 2.
        activity.findViewById(R.id.home_tabs_profile_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView bubble = activity.findViewById(R.id.home_tabs_notifications_bubble);
        assertEquals("2", bubble.getText().toString());

        activity.findViewById(R.id.home_tabs_notifications_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.viewEsDrawerPager);
        assertEquals(1, pager.getCurrentItem());
        // The page view is taken as the pager's child at index 1, the notifications page.
        ListView list = ((PullToRefreshListView) pager.getChildAt(1).findViewById(R.id.listView)).getRefreshableView();
        TextView message = list.getChildAt(1).findViewById(R.id.item_message_view);
        assertEquals("Dan Other joined your album Wedding", message.getText().toString());
        // Opening one item marks only that item read, so the badge drops to 1 and one stored item
        // stays unread.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.elnorel.android.intent.action.openAlbum", opened.getAction());
        assertEquals(1, NotificationEversnap.getBadgeCount());
        TestWait.until(() -> unread() == 1);

        // leaving the tab marks everything read
        activity.findViewById(R.id.home_tabs_newsfeed_tab).performClick();
        TestWait.until(() -> unread() == 0);
        TestWait.until(() -> bubble.getVisibility() == View.GONE);
    }

    @Test
    public void aRefreshStoresEachNotificationOnceAndPullsAtMostHourlyUnlessForced() throws Exception {
        twoJoined("notif-dedup");
        // The first unforced refresh pulls both notifications.
        assertEquals(2, refresh(false).size());
        // within the hour nothing is pulled
        assertNull(refresh(false));
        assertEquals(2, refresh(true).size());
        // After a forced pull of the same two notifications, the table still holds two, not four.
        assertEquals(2, DBCommand.getNotifications(app).size());
    }

    @Test
    public void aStoredNotificationSharingAnActionWithANewOneIsReplaced() throws Exception {
        Api me = twoJoined("notif-group");
        JSONArray sent = me.call("GET", "notifications/", null).getJSONArray("notifications");
        // The action id of the first notification the server sent; the older local item is given a
        // headline that contains it.
        int action = sent.getJSONObject(0).getJSONArray("actionId").getInt(0);
        NotificationItem older = NotificationItem.createFromType(3);
        older.setHeadline(action + " 1 ");
        older.setOtherUsers("Dan Other");
        older.setAlbumTitle("Wedding");
        older.setCreatedTime(me.id());
        // Stores the built item on its own before any pull, so the table starts with one row.
        DBCommand.syncNotifications(app, new ArrayList<>(), new ArrayList<>(List.of(older)));
        assertEquals(1, DBCommand.getNotifications(app).size());

        ArrayList<NotificationItem> stored = refresh(true);
        // After the pull there are two items and none has the older headline, so the older item
        // was replaced rather than kept beside the new ones.
        assertEquals(2, stored.size());
        for (NotificationItem item : stored) assertFalse(item.getHeadline().equals(action + " 1 "));
    }

    @Test
    public void markingReadMarksTheItemsGivenOrAllOfThem() throws Exception {
        twoJoined("notif-read");
        ArrayList<NotificationItem> stored = refresh(true);
        // Only the second item is marked. The checks rely on getNotifications returning the items
        // in the same order as the refresh did.
        DBCommand.markNotificationsRead(app, new ArrayList<>(List.of(stored.get(1))));
        ArrayList<NotificationItem> after = DBCommand.getNotifications(app);
        assertFalse(after.get(0).isSeen());
        assertTrue(after.get(1).isSeen());
        // A null list marks every stored notification read.
        DBCommand.markNotificationsRead(app, null);
        assertEquals(0, unread());
    }
}
