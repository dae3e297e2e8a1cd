/*
 * Drives the suggested-albums tab of EversnapDrawerActivity and the daily
 * SuggestedAlbumCheckService. The setup fills CameraRoll with one two-hour run of seven photos,
 * which makes exactly one suggestion, and keeps their MediaStore ids. The first test covers the
 * storage permission request, the card and its count, and repeated openings that do not duplicate
 * it. It then checks that the create button opens ImportGalleryActivity with the run preselected,
 * and that hiding the card persists. The second test reads the scheduled alarm, runs the service
 * it starts, and inspects the notification it posts.
 */
package com.elnorel.android.suggested;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SuggestedAlbumCheckService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Calendar;

/** Suggested albums: the tab that lists them, hiding one, creating an album of one, and the daily check's notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SuggestedAlbumsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The MediaStore ids of the day's seven photos, oldest first.
     */
    private final long[] ids = new long[7];

    @Before
    public void aDayOutOnThePhone() throws Exception {
        CameraRoll.install();
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Seven photos three days back, 20 minutes apart, spanning two hours: one run of at least
        // six, so one suggestion.
        long start = System.currentTimeMillis() - 3 * 24 * GroupingTest.HOUR;
        for (int i = 0; i < ids.length; i++) ids[i] = CameraRoll.id(CameraRoll.photo(context, start + i * 20 * GroupingTest.MINUTE));
    }

    /**
     * The extra value 2 is the one these tests use to reach the tab holding
     * listViewSuggestedAlbum. The idle lets the tab's posted work run before the activity is
     * returned.
     */
    private EversnapDrawerActivity openTab() {
        Intent intent = new Intent(context, EversnapDrawerActivity.class).putExtra("key_open_fragment", 2);
        EversnapDrawerActivity activity = Robolectric.buildActivity(EversnapDrawerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theTabSuggestsTheDayCreatesAnAlbumOfItAndHidesIt() throws Exception {
        TestServer.signIn(context, "suggested-tab@example.com", "Sue");
        // without the storage the tab asks for it, and lists the day once it is allowed
        shadowOf(context).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EversnapDrawerActivity activity = openTab();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(context).grantPermissions(asked.requestedPermissions);
        // The new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ListView list = activity.findViewById(R.id.listViewSuggestedAlbum);
        TestWait.until(() -> list.getAdapter().getCount() == 3);  // the card, between the list's two margins
        TestWait.until(() -> activity.findViewById(R.id.loadingProgressBarProfileSuggested).getVisibility() == View.GONE);
        // Runs main-looper tasks delayed by up to a second before the count text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Suggested albums (1)", ((TextView) activity.findViewById(R.id.suggestedAlbumTextCount)).getText().toString());
        assertEquals(1, ElnorelPref.getPreferences(context).getInt("suggested_album_count", 0));
        // Screen.write is given the activity and a name; its returned text must include the card's
        // button label.
        assertTrue(Screen.write(activity, "suggested-albums").contains("Create album"));
        // each opening saves what it shows; the day is still suggested once
        for (int opening = 2; opening <= 3; opening++) {
            EversnapDrawerActivity again = openTab();
            TestWait.until(() -> again.findViewById(R.id.loadingProgressBarProfileSuggested).getVisibility() == View.GONE);
            assertEquals(3, ((ListView) again.findViewById(R.id.listViewSuggestedAlbum)).getAdapter().getCount());
        }

        // create: the import screen, the day's photos chosen
        View card = list.getChildAt(1);
        // on screen, below the list's top margin
        assertEquals(list.getChildAt(0).getBottom(), card.getTop());
        card.findViewById(R.id.suggest_create).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportGalleryActivity.class.getName(), create.getComponent().getClassName());
        long[] newestFirst = new long[ids.length];
        // Reverses the ids so the expected extra runs ids[6] down to ids[0], newest first.
        for (int i = 0; i < ids.length; i++) newestFirst[i] = ids[ids.length - 1 - i];
        assertArrayEquals(newestFirst, create.getLongArrayExtra("preselected_id_items"));

        // hide: the card slides away, and stays away
        card.findViewById(R.id.suggest_discard).performClick();
        // Lets the card's slide-away run on the main looper before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The default of -1 keeps a missing key from passing as a zero count.
        TestWait.until(() -> ElnorelPref.getPreferences(context).getInt("suggested_album_count", -1) == 0);
        // Only the two margins remain.
        assertEquals(2, list.getAdapter().getCount());
        EversnapDrawerActivity later = openTab();
        TestWait.until(() -> later.findViewById(R.id.loadingProgressBarProfileSuggested).getVisibility() == View.GONE);
        assertEquals(2, ((ListView) later.findViewById(R.id.listViewSuggestedAlbum)).getAdapter().getCount());
    }

    @Test
    public void theDailyCheckPostsTheSuggestionWhichOpensTheTab() throws Exception {
        TestServer.signIn(context, "suggested-check@example.com", "Che");
        // The alarm may be set off the test thread, hence the wait before reading it.
        SuggestedAlbumCheckService.scheduleCheck(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        TestWait.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // on a weekday, in the half hour after one
        Calendar at = Calendar.getInstance();
        // Read in the default time zone; the assertions below require hour 13, minute 30 or less,
        // and a weekday.
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.get(Calendar.MINUTE) <= 30);
        assertTrue(at.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && at.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

        // the alarm goes off
        Intent check = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        SuggestedAlbumCheckService service = Robolectric.buildService(SuggestedAlbumCheckService.class, check).create().startCommand(0, 1).get();
        // the check runs off the main thread
        TestWait.until(() -> shadowOf(service).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The expanded RemoteViews are inflated into a throwaway FrameLayout so their text can be
        // read.
        View shown = notification.bigContentView.apply(context, new FrameLayout(context));
        assertEquals("You have a new suggested album", ((TextView) shown.findViewById(R.id.text)).getText().toString());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EversnapDrawerActivity.class.getName(), tapped.getComponent().getClassName());
        // The notification opens the drawer with 5, a different value from the 2 openTab uses.
        assertEquals(5, tapped.getIntExtra("key_open_fragment", 0));
        // its button creates the album
        LinearLayout actions = shown.findViewById(R.id.actions);
        assertEquals("Create album", ((TextView) actions.getChildAt(0)).getText().toString());
        // The action's click starts the import screen through the application context, which is
        // where the next started activity is read.
        actions.getChildAt(0).performClick();
        assertEquals(ImportGalleryActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
