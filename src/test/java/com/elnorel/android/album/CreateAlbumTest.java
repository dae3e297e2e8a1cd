/*
 * Drives the album creation screen against the local server. createScreen starts the screen as if
 * from the drawer menu. done types a title and a code and presses the done menu item. nextScreen
 * waits for the activity that the screen starts and takes its intent. The tests check the album on
 * the server and in the DB, the extras carried to the next screen, and the toast for each refused
 * input. They also check the limit dialog shown to a user with three albums, until the server
 * marks that user as a photographer.
 */
package com.elnorel.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.CreateAlbumActivity;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.frags.importgallery.ImportCameraElement;
import com.elnorel.android.task.GetAlbumListTask;
import com.elnorel.android.task.RetrieveUserInfoTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job 2: create an album (title, privacy, code), the code rules, a taken code, the three-album limit; the new album opens, with the photos chosen for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateAlbumTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start(app);
    }

    private CreateAlbumActivity createScreen() {
        Intent intent = new Intent(app, CreateAlbumActivity.class);
        intent.putExtra("screen_from", "Drawer menu");
        return Robolectric.buildActivity(CreateAlbumActivity.class, intent).setup().get();
    }

    private static void done(CreateAlbumActivity activity, String title, String code) {
        ((EditText) activity.findViewById(R.id.text_album_title)).setText(title);
        ((EditText) activity.findViewById(R.id.edit_album_code)).setText(code);
        // Clicking the menu item runs the screen's own checks and creation, the same as a tap
        // would.
        shadowOf(activity).clickMenuItem(R.id.action_done);
    }

    private static Intent nextScreen(CreateAlbumActivity activity) {
        // peek leaves the intent in place while waiting; the get on the next line removes it.
        TestWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void createsAFriendsOnlyAlbumWithItsCodeAndOpensIt() throws Exception {
        TestServer.signIn(app, "create-ann@example.com", "Ann");
        CreateAlbumActivity activity = createScreen();
        // Choosing friends only is expected to give privacy 4 on the server, checked below.
        activity.findViewById(R.id.rl_album_friend_only).performClick();
        done(activity, "Ski week", "SkiWeek2031");

        Intent opened = nextScreen(activity);
        // The creation screen finishes itself after starting the album.
        assertTrue(activity.isFinishing());
        assertTrue(opened.getBooleanExtra("album_just_created", false));
        long id = opened.getLongExtra("album_id", 0);
        // Reads the album back from the server with the signed-in user's key.
        JSONObject onServer = new JSONObject(ServerSetup.signedIn(app).call("GET", "albums/" + id, null, null));
        assertEquals("SkiWeek2031", onServer.getString("code"));
        assertEquals(4, onServer.getInt("privacy"));
        assertEquals("Ski week", DBCommand.getAlbum(app, id).getTitle()); // stored with its owner

        // The same intent opens the gallery; a new album shows the empty text under its title.
        GalleryContainer album = Robolectric.buildActivity(GalleryContainer.class, opened).setup().get();
        TestWait.until(() -> album.thumbsFragment != null && album.thumbsFragment.getThumbAdapter() != null
                && album.thumbsFragment.textEmptyGridFragment.isShown());
        assertEquals("Ski week", album.thumbsFragment.textAlbumTitle.getText().toString());
    }

    @Test
    public void thePhotosChosenBeforeTheScreenTurnsGoWithTheNewAlbum() throws Exception {
        TestServer.signIn(app, "create-turn@example.com", "Tom");
        ArrayList<ImportCameraElement> chosen = new ArrayList<>(Collections.singletonList(new ImportCameraElement(1, false, "/sdcard/DCIM/a.jpg", 0)));
        Intent intent = new Intent(app, CreateAlbumActivity.class).putExtra("screen_from", "Drawer menu")
                .putParcelableArrayListExtra("list_selecteditems", chosen);
        ActivityController<CreateAlbumActivity> controller = Robolectric.buildActivity(CreateAlbumActivity.class, intent).setup();
        // recreate destroys and rebuilds the activity, as a rotation does, so the chosen path must
        // survive it to reach import_items_selected.
        controller.recreate();
        // An empty code is accepted, and the album is still created.
        done(controller.get(), "Beach", "");
        assertEquals(Collections.singletonList("/sdcard/DCIM/a.jpg"), nextScreen(controller.get()).getStringArrayListExtra("import_items_selected"));
    }

    @Test
    public void refusesABlankTitleAndBadCodes() {
        TestServer.signIn(app, "create-bad@example.com", "Bea");
        CreateAlbumActivity activity = createScreen();
        // A title of only spaces counts as blank and is refused.
        done(activity, "  ", "");
        assertEquals(app.getString(R.string.title_null_empty), Toasts.latest());
        // With a valid title, each code gets its own refusal: one containing a space, then one
        // with a character that is neither a letter nor a digit.
        done(activity, "Trip", "my trip");
        assertEquals(app.getString(R.string.album_code_no_space), Toasts.latest());
        done(activity, "Trip", "trip#1");
        assertEquals(app.getString(R.string.album_code_plain_text), Toasts.latest());
        // Nineteen letters is one more than the maximum of 18 that the message names.
        done(activity, "Trip", "abcdefghijklmnopqrs");
        assertEquals(app.getString(R.string.album_code_max_length, 18), Toasts.latest());
        shadowOf(Looper.getMainLooper()).idle();
        // After all four refusals, no screen has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTakenCodeGoesWithTheNewAlbum() throws Exception {
        // Another user's album comes first; the code "lake" is then expected to come back as
        // already used, while the new album is still created and opened.
        new ServerSetup("create-first@example.com", "Fay").album("Lake", 0);
        TestServer.signIn(app, "create-second@example.com", "Sid");
        CreateAlbumActivity activity = createScreen();
        done(activity, "Lake too", "lake");

        Intent opened = nextScreen(activity);
        assertEquals("lake", opened.getStringExtra("albumcode_already_used"));
    }

    @Test
    public void theThreeAlbumLimitHoldsForUsersWhoAreNotCustomers() throws Exception {
        long me = TestServer.signIn(app, "create-limit@example.com", "Lia");
        ServerSetup mine = ServerSetup.signedIn(app);
        for (int i = 0; i < 3; i++) mine.album("Mine " + i, 2);
        AtomicBoolean listed = new AtomicBoolean();
        // The list task brings the three albums into the app before the screen opens; it reports
        // true only for a result of exactly three.
        new GetAlbumListTask(app, (int) me, result -> listed.set(result != null && result.size() == 3)).execute();
        TestWait.until(listed::get);

        CreateAlbumActivity limited = createScreen();
        // The limit dialog appears while the screen is being set up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.album_limit), shadowOf(dialog).getMessage().toString());
        // It cannot be cancelled, so its button is the only way to leave it.
        assertFalse(shadowOf(dialog).isCancelable());

        // Setting the photographer flag on the server and then refreshing the user's info lifts
        // the limit; after that, the positive button finishes the screen.
        TestServer.get().setFlag(mine.email, "isPhotographer", true);
        AtomicBoolean refreshed = new AtomicBoolean();
        new RetrieveUserInfoTask(limited, 0, user -> refreshed.set(true)).execute();
        TestWait.until(refreshed::get);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(limited.isFinishing());

        // reset clears the recorded dialogs, so the null check below sees only dialogs from the
        // new screen.
        ShadowAlertDialog.reset();
        createScreen();
        // With the flag now stored for the user, a new screen shows no limit dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
