/*
 * Opens the album screen from an album intent and checks what it shows for a live album, an
 * unknown one and a deleted one. open is shared with the other album tests. Those tests all start
 * from a server album and a signed-in viewer, then wait on the screen's fragments.
 */
package com.elnorel.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.gallery.IntentGalleryFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 3: open an album from its link (filter_action=1): header and grid; an unknown and a deleted album end the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenAlbumTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start(app);
    }

    /**
     * Builds the screen from the album intent and runs it through setup; the second argument is
     * passed as null.
     */
    static GalleryContainer open(long albumId) {
        return Robolectric.buildActivity(GalleryContainer.class, IntentGalleryFactory.createAlbumIntent(albumId, null)).setup().get();
    }

    @Test
    public void showsTheHeaderAndTheGrid() throws Exception {
        ServerSetup owner = new ServerSetup("open-owner@example.com", "Olga");
        JSONObject album = owner.album("Beach day", 0);
        for (int i = 0; i < 3; i++) owner.photo(album.getLong("id"));
        TestServer.signIn(app, "open-viewer@example.com", "Vic");

        GalleryContainer activity = open(album.getLong("id"));
        // Waits until all three photos are in the grid's adapter before reading the screen.
        TestWait.until(() -> activity.thumbsFragment != null && activity.thumbsFragment.getThumbAdapter() != null
                && activity.thumbsFragment.getThumbAdapter().getElements().size() == 3);
        // Lets posted layout work run, so the header's texts are set when the screen is written
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        // Screen.write returns the texts it collects from the activity, and the assertion message
        // shows them all on failure.
        List<String> texts = Screen.write(activity, "album");
        assertTrue(texts.toString(), texts.contains("Beach day"));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.album_code_label, "beachday")));
    }

    @Test
    public void anUnknownAlbumIsNotFound() {
        TestServer.signIn(app, "open-unknown@example.com", "Uma");
        // An id the test server is expected not to have; this screen ends with a toast rather than
        // a dialog.
        GalleryContainer activity = open(987654);
        TestWait.until(activity::isFinishing);
        assertEquals(app.getString(R.string.alert_album_not_found), Toasts.latest());
    }

    @Test
    public void aDeletedAlbumSaysSoAndCloses() throws Exception {
        ServerSetup owner = new ServerSetup("open-deleter@example.com", "Dora");
        long id = owner.album("Gone", 0).getLong("id");
        owner.delete(id);
        TestServer.signIn(app, "open-late@example.com", "Lee");

        GalleryContainer activity = open(id);
        // The expected message is the string resource formatted with the word album.
        String deleted = String.format(app.getString(R.string.alert_album_deleted), "album");
        // The dialog appears only after the server replies, so the wait needs it to exist and to
        // carry that message.
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && deleted.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The screen ends only after the neutral button is clicked and the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
