/*
 * Tests the main screen after login and provides the helpers the other tests in this package
 * reuse. start builds the activity through its whole lifecycle and drains the main looper, and
 * settle steps the drawer's slide frame by frame. The tests cover which page each bottom-bar tab
 * selects and when the drawer can be swiped, the create tab with no suggested album, the start-up
 * work (sync service, alarm, push registration), and an image shared in from another app being
 * imported into the album picked in a dialog.
 */
package com.elnorel.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.task.GetAlbumListTask;
import com.elnorel.android.ui.dialog.SharePictureIntentDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The main screen after login: tabs, bottom bar, the start-up work and images shared in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the main screen with the intent FirstActivityContainer.completeLogin builds. */
    static EversnapDrawerActivity start(Context context) {
        Intent intent = new Intent(context, EversnapDrawerActivity.class);
        // With the popup extra false the screen opens straight onto the tabs, which is what the
        // other tests expect.
        intent.putExtra("extra_open_first_time_popup", false);
        return start(intent);
    }

    static EversnapDrawerActivity start(Intent intent) {
        // setup() runs the activity through create, start, resume and becoming visible. Idling
        // afterwards runs whatever those steps posted to the main looper.
        EversnapDrawerActivity activity = Robolectric.buildActivity(EversnapDrawerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the drawer's slide to its end, frame by frame (nothing draws the screen here). */
    static void settle(DrawerLayout drawer) {
        // Sixty frames of 16 ms give about 960 ms of simulated time. computeScroll advances the
        // slide by the time that has passed, and without drawing nothing else calls it.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void theBottomBarSwitchesTheFourTabsAndMoreOpensTheDrawer() throws Exception {
        TestServer.signIn(app, "main-tabs@example.com", "Ann");
        EversnapDrawerActivity activity = start(app);
        ViewPager pager = activity.findViewById(R.id.viewEsDrawerPager);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(0, pager.getCurrentItem());
        // Tabs and expected pages pair up by index: notifications is page 1, create 2, profile 3
        // and news 0. News comes last, so the loop ends back on the first page.
        int[] tabs = {R.id.home_tabs_notifications_tab, R.id.home_tabs_create_tab, R.id.home_tabs_profile_tab, R.id.home_tabs_newsfeed_tab};
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], pager.getCurrentItem());
            // the drawer swipes open only on the profile tab
            assertEquals(pages[i] == 3 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.END));
        }
        // More toggles the drawer: the first press opens it and the second closes it.
        activity.findViewById(R.id.home_tabs_more_tab).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        activity.findViewById(R.id.home_tabs_more_tab).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        // Screen.write returns the texts on the screen. The five bottom-bar labels must all be
        // among them.
        List<String> texts = Screen.write(activity, "main");
        assertTrue(texts.containsAll(List.of("News", "Notifications", "Create", "Profile", "More")));
    }

    @Test
    public void withNoSuggestedAlbumTheCreateTabOffersAlbumCreation() throws Exception {
        TestServer.signIn(app, "main-create@example.com", "Ann");
        EversnapDrawerActivity activity = start(app);
        activity.findViewById(R.id.home_tabs_create_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The create-album prompt leads to the gallery import screen.
        activity.findViewById(R.id.textViewCreateAlbum).performClick();
        assertEquals(ImportGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStartUpWorkRegistersForPushSchedulesTheCheckAndStartsTheSync() throws Exception {
        TestServer.signIn(app, "main-startup@example.com", "Ann");
        // A package with this name is installed in the shadow package manager before the screen
        // starts, ahead of the push registration the test then waits for.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        EversnapDrawerActivity activity = start(app);
        // One simulated second lets delayed start-up work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm and the device registration come from background work, so both are polled.
        TestWait.until(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
        TestWait.until(() -> !TestServer.get().getDevices("main-startup@example.com").isEmpty());
        // The registration id stored in preferences must match the one the server holds for this
        // user; the first device found is taken.
        assertEquals(ElnorelPref.getPreferences(app).getString("gcm_regid", ""),
                TestServer.get().getDevices("main-startup@example.com").values().iterator().next());
    }

    @Test
    public void anImageSharedInIsImportedIntoTheAlbumPicked() throws Exception {
        Api me = Api.signIn(app, "main-share@example.com", "Ann");
        JSONObject album = me.createAlbum("Beach");
        boolean[] stored = {false};
        // The task stores the user's albums locally. The callback only flags that it finished, so
        // the share dialog has the album to list.
        new GetAlbumListTask(app, (int) me.id(), albums -> stored[0] = true).execute();
        TestWait.until(() -> stored[0]);
        File image = new File(app.getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real 40 by 30 JPEG at quality 90, so the shared file can be decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The storage permissions are granted before the screen starts reading the shared file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as another app's share reaches the main screen
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, EversnapDrawerActivity.class);
        send.setType("image/jpeg");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        EversnapDrawerActivity activity = start(send);
        SharePictureIntentDialog dialog = null;
        // Keeps the last SharePictureIntentDialog among the shown dialogs. If none was shown,
        // dialog stays null and the next line fails.
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof SharePictureIntentDialog) dialog = (SharePictureIntentDialog) shown;
        ListView albums = dialog.findViewById(R.id.share_album_list);
        // The list is polled until it has two rows. The row at position 1 is clicked, and the test
        // expects that to open the Beach album.
        TestWait.until(() -> albums.getAdapter().getCount() == 2);
        albums.performItemClick(null, 1, 0);
        TestWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(album.getLong("id"), opened.getLongExtra("album_id", 0));
        // There must be at least one MEDIA row for the album. The try-with-resources closes the
        // cursor.
        try (Cursor media = DBManager.getInstance().getDatabase().rawQuery("SELECT uri FROM MEDIA WHERE album_id = ?", new String[] {album.getString("id")})) {
            assertTrue(media.moveToFirst());
        }
    }
}
