/*
 * Checks the album settings a pro user keeps on the phone: hashtags, watermark, auto upload and
 * its photo count and timer. Each test signs in a staff user and starts the first activity so pro
 * features turn on. It then edits settings through the dialogs that choose and type drive, and
 * saves by pressing back and confirming. Pro mode is a static flag, so it is reset after every
 * test. The tests also cover which fields the server receives, the single auto-upload album rule
 * and the number checks.
 */
package com.elnorel.android.settings;

import static com.elnorel.android.settings.ServerSettingsTest.openSettings;
import static com.elnorel.android.settings.ServerSettingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.activity.AlbumSettingsActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;

import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the settings kept on the phone (a pro user's), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalSettingsTest {

    /** A staff user, started as the app starts: the pro features are on for them. */
    static long signInPro(String name) {
        // Starting the first activity as a launch does is what turns pro features on; the
        // assertion stops the test early if that address does not.
        long id = TestServer.signIn(AlbumScreen.app(), name + "@staff.example", "Pat");
        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        assertTrue(EversnapApplication.proFeaturesEnabled);
        return id;
    }

    @After
    public void regularUserAgain() {
        // proFeaturesEnabled is static and would carry into later tests without this reset.
        EversnapApplication.markRegularUser();
    }

    static void choose(int item) {
        // Clicks the item at this index in the latest list dialog, then runs what the click posted
        // to the main thread.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the app's own toast (a custom view). */
    static String toast() {
        // The app's toast uses a custom view, so the text is read from its R.id.text child.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    static void save(AlbumSettingsActivity settings) {
        // Back on the settings screen asks whether to save; the positive button saves, and idling
        // runs the posted work.
        settings.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aProUserKeepsHashtagsWatermarkAndManualUploadOnThePhone() throws Exception {
        long user = signInPro("local-settings");
        long albumId = AlbumScreen.create("Beach").getLong("id");
        AlbumScreen.refresh(user);
        GalleryContainer screen = AlbumScreen.open(albumId);

        AlbumSettingsActivity settings = openSettings(screen);
        settings.findViewById(R.id.layout_album_hashtags).performClick();
        type("#beach");
        settings.findViewById(R.id.layout_album_watermark).performClick();
        // In this dialog, item 1 gives the watermark "Eversnap", as checked below.
        choose(1);
        settings.findViewById(R.id.layout_album_autoupload).performClick();
        // In the auto-upload dialog, item 2 gives "Manual Upload" and item 1 "Automatic Upload",
        // as the checks show.
        choose(2);
        settings.findViewById(R.id.layout_album_upload_connection_num_photos).performClick();
        type("5");
        settings.findViewById(R.id.layout_album_upload_connection_duration).performClick();
        type("10");
        Screen.write(settings, "album-settings-pro");
        save(settings);
        AlbumScreen.giveBack(screen, settings);

        Album stored = DBCommand.getAlbum(AlbumScreen.app(), albumId);
        assertEquals("#beach", stored.getHashtags());
        assertEquals("Eversnap", stored.getWatermark());
        assertEquals("Manual Upload", stored.getAutoupload());
        assertEquals("5", stored.getAutouploadPhotoPerUpload());
        assertEquals("10", stored.getAutouploadTimer());
        // The upload connection and delete-after-upload were never touched; these are their values
        // after the album was saved.
        assertEquals(settings.getString(R.string.auto_fix), stored.getUploadConnection());
        assertTrue(stored.isDeleteMediaAfterUpload());
        // The album screen's own copy also has the new value, through the returned result.
        assertEquals("Manual Upload", screen.album_item.getAutoupload());
    }

    @Test
    public void titleAndNotificationsGoToTheServerWhileHashtagsAndAutoUploadStayOnThePhone() throws Exception {
        long user = signInPro("server-or-phone");
        long albumId = AlbumScreen.create("Garden").getLong("id");
        AlbumScreen.refresh(user);
        GalleryContainer screen = AlbumScreen.open(albumId);

        AlbumSettingsActivity settings = openSettings(screen);
        settings.findViewById(R.id.layoutAlbumTitle).performClick();
        type("Garden party");
        // This click switches mobile notifications off, as the server check shows.
        settings.findViewById(R.id.layoutAlbumNotify).performClick();
        settings.findViewById(R.id.layout_album_hashtags).performClick();
        type("#garden");
        settings.findViewById(R.id.layout_album_autoupload).performClick();
        choose(1);
        save(settings);
        AlbumScreen.giveBack(screen, settings);

        // The server holds the title and notification change but no trace of the hashtags or the
        // auto-upload mode.
        JSONObject onServer = new JSONObject(new RestRequest(AlbumScreen.app()).get(ElnorelAPI.ALBUMS_URL + albumId, 200).getBody());
        assertEquals("Garden party", onServer.getString("title"));
        assertFalse(onServer.getJSONObject("notifications").getBoolean("mobile"));
        assertFalse(onServer.toString().contains("#garden"));
        assertFalse(onServer.toString().contains("Automatic Upload"));

        // A fresh fetch of the list keeps the phone-only fields instead of clearing them; get(0)
        // is this user's only album.
        Album refreshed = AlbumScreen.refresh(user).get(0);
        assertEquals("Garden party", refreshed.getTitle());
        assertEquals("#garden", refreshed.getHashtags());
        assertEquals("Automatic Upload", refreshed.getAutoupload());
        assertEquals(settings.getString(R.string.auto_fix), refreshed.getUploadConnection());
        assertTrue(refreshed.isDeleteMediaAfterUpload());
    }

    @Test
    public void onlyOneAlbumAutoUploadsAndTheUserIsAskedBeforeItMoves() throws Exception {
        long user = signInPro("one-auto-upload");
        long first = AlbumScreen.create("Skiing").getLong("id");
        long second = AlbumScreen.create("Hiking").getLong("id");
        AlbumScreen.refresh(user);

        GalleryContainer screen = AlbumScreen.open(first);
        AlbumSettingsActivity settings = openSettings(screen);
        settings.findViewById(R.id.layout_album_autoupload).performClick();
        choose(1);
        save(settings);
        AlbumScreen.giveBack(screen, settings);

        screen = AlbumScreen.open(second);
        settings = openSettings(screen);
        settings.findViewById(R.id.layout_album_autoupload).performClick();
        // The first album already uploads automatically, so choosing it here asks before moving
        // it, naming the other album's title.
        choose(1);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().contains("'Skiing'"));
        // Declining leaves this album Off and the first still on Automatic Upload.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Off", settings.editAlbumAutoupload.getText().toString());
        assertEquals("Automatic Upload", DBCommand.getAlbum(AlbumScreen.app(), first).getAutoupload());

        settings.findViewById(R.id.layout_album_autoupload).performClick();
        // Manual Upload also asks to move; confirming turns the first album Off right away, before
        // this one is saved.
        choose(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Off", DBCommand.getAlbum(AlbumScreen.app(), first).getAutoupload());
        save(settings);
        AlbumScreen.giveBack(screen, settings);
        assertEquals("Manual Upload", DBCommand.getAlbum(AlbumScreen.app(), second).getAutoupload());
        // After the save, the user's one auto-upload album is the second, even in manual mode.
        assertEquals(second, DBCommand.getAutoUploadAlbum(AlbumScreen.app(), (int) user).getAlbumId());
    }

    @Test
    public void photosPerUploadAndTimerRefuseZeroAndNonNumbers() throws Exception {
        long user = signInPro("numbers");
        long albumId = AlbumScreen.create("Numbers").getLong("id");
        AlbumScreen.refresh(user);
        AlbumSettingsActivity settings = openSettings(AlbumScreen.open(albumId));
        settings.findViewById(R.id.layout_album_autoupload).performClick();
        // Choosing manual upload gives the photo count and timer fields the value 1, which the
        // refused entries below leave unchanged.
        choose(2);

        settings.findViewById(R.id.layout_album_upload_connection_num_photos).performClick();
        // Zero gets its own message, and the field keeps 1.
        type("0");
        assertEquals(settings.getString(R.string.msg_invalid_value_zero), toast());
        assertEquals("1", settings.editAlbumAutouploadPhotoPerUpload.getText().toString());

        settings.findViewById(R.id.layout_album_upload_connection_duration).performClick();
        // Text that is not a number gets the general invalid-value message instead.
        type("ten");
        assertEquals(settings.getString(R.string.msg_invalid_value), toast());
        assertEquals("1", settings.editAlbumAutouploadTimer.getText().toString());
    }
}
