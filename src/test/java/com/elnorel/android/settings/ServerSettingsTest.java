/*
 * Checks the owner's album settings that are saved on the server: title, code, privacy and
 * notifications. openSettings and type are shared with the other settings tests, and saving goes
 * through LocalSettingsTest.save. After saving, each test compares the album screen, the phone's
 * database and a fresh server fetch. The code rules are checked one entry at a time through toasts
 * and the field's text.
 */
package com.elnorel.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.activity.AlbumSettingsActivity;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the owner's settings that go to the server (title, code, privacy, notifications). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerSettingsTest {

    static AlbumSettingsActivity openSettings(GalleryContainer screen) {
        // The settings button opens a popup menu; its settings item starts AlbumSettingsActivity
        // for a result, which next checks and builds.
        screen.thumbsFragment.buttonSettings.performClick();
        screen.thumbsFragment.settingsPopupMenu.getMenu().performIdentifierAction(R.id.menu_album_settings, 0);
        return AlbumScreen.next(screen, AlbumSettingsActivity.class);
    }

    static void type(String text) {
        // The edit field is the first child of the latest dialog's custom view; the positive
        // button applies it, and idling runs its posted work.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOwnerRenamesRecodesOpensAndMutesTheAlbum() throws Exception {
        long owner = TestServer.signIn(AlbumScreen.app(), "settings-owner@example.com", "Olga");
        long albumId = AlbumScreen.create("Wedding").getLong("id");
        // the owner had turned the album's emails off on the web
        new RestRequest(AlbumScreen.app()).put(ElnorelAPI.NOTIFICATION_SETTINGS_URL + albumId + "/",
                new JSONObject("{\"notifications\":{\"email\":false}}"), 202);
        AlbumScreen.refresh(owner);
        GalleryContainer screen = AlbumScreen.open(albumId);

        AlbumSettingsActivity settings = openSettings(screen);
        Screen.write(settings, "album-settings");
        settings.findViewById(R.id.layoutAlbumTitle).performClick();
        type("Our wedding");
        settings.findViewById(R.id.layoutAlbumCode).performClick();
        type("ourwedding2026");
        // Public is privacy 0 on the server, as checked below.
        settings.findViewById(R.id.btn_public).performClick();
        // This click switches mobile notifications off.
        settings.findViewById(R.id.layoutAlbumNotify).performClick();
        LocalSettingsTest.save(settings);
        AlbumScreen.giveBack(screen, settings);

        assertEquals("Our wedding", screen.album_item.getTitle());
        // Both the screen's album and its thumbnails fragment's copy take the new title.
        assertEquals("Our wedding", screen.thumbsFragment.album_item.getTitle());
        Album stored = DBCommand.getAlbum(AlbumScreen.app(), albumId);
        assertEquals("ourwedding2026", stored.getCode());
        assertEquals(Album.PrivacyAlbum.Public, stored.getPrivacy());
        assertFalse(stored.isNotifMobile());
        JSONObject onServer = new JSONObject(new RestRequest(AlbumScreen.app()).get(ElnorelAPI.ALBUMS_URL + albumId, 200).getBody());
        assertEquals("ourwedding2026", onServer.getString("code"));
        assertEquals(0, onServer.getInt("privacy"));
        assertFalse(onServer.getJSONObject("notifications").getBoolean("mobile"));
        // The email setting changed on the server stays off; saving mobile notifications does not
        // reset it.
        assertFalse(onServer.getJSONObject("notifications").getBoolean("email"));
    }

    @Test
    public void aTakenCodeBringsTheErrorToTheAlbumScreen() throws Exception {
        long owner = TestServer.signIn(AlbumScreen.app(), "settings-taken@example.com", "Tara");
        // The first album's code is already in use when the second album is given it.
        String taken = AlbumScreen.create("Somebody else's party").getString("code");
        long albumId = AlbumScreen.create("Picnic").getLong("id");
        AlbumScreen.refresh(owner);
        GalleryContainer screen = AlbumScreen.open(albumId);

        AlbumSettingsActivity settings = openSettings(screen);
        settings.findViewById(R.id.layoutAlbumCode).performClick();
        type(taken);
        LocalSettingsTest.save(settings);
        AlbumScreen.giveBack(screen, settings);

        // The save fails on the server, the album screen shows the request error, and the stored
        // code stays the one the server gave, "picnic" here.
        assertTrue(Screen.texts(screen).contains(screen.getString(R.string.error_in_request)));
        assertEquals("picnic", DBCommand.getAlbum(AlbumScreen.app(), albumId).getCode());
    }

    @Test
    public void theCodeEditTakesTenToEighteenLettersAndDigits() throws Exception {
        long owner = TestServer.signIn(AlbumScreen.app(), "settings-code@example.com", "Cole");
        long albumId = AlbumScreen.create("Concert").getLong("id");
        AlbumScreen.refresh(owner);
        AlbumSettingsActivity settings = openSettings(AlbumScreen.open(albumId));

        settings.findViewById(R.id.layoutAlbumCode).performClick();
        // Hyphens are refused with the letters-and-digits message, and the field keeps its old
        // code.
        type("rock-n-roll-2026");
        assertEquals(settings.getString(R.string.msg_alphanumeric_event_code), LocalSettingsTest.toast());
        assertEquals("concert", settings.editAlbumCode.getText().toString());

        settings.findViewById(R.id.layoutAlbumCode).performClick();
        // Eight characters is below ten, so it is refused.
        type("rock2026");
        assertEquals(settings.getString(R.string.msg_ten_digit), LocalSettingsTest.toast());
        assertEquals("concert", settings.editAlbumCode.getText().toString());

        settings.findViewById(R.id.layoutAlbumCode).performClick();
        // "rockconcert2026live" has 19 characters; the message names the limit 18, and the field
        // keeps the first 18, "rockconcert2026liv".
        type("rockconcert2026live");
        assertEquals(settings.getString(R.string.msg_eighteen_length, 18), LocalSettingsTest.toast());
        assertEquals("rockconcert2026liv", settings.editAlbumCode.getText().toString());

        settings.findViewById(R.id.layoutAlbumCode).performClick();
        // Thirteen letters and digits fall inside 10 to 18 and are taken as typed.
        type("rockconcert26");
        assertEquals("rockconcert26", settings.editAlbumCode.getText().toString());
    }
}
