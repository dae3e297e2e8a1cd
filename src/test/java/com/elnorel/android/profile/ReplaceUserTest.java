/*
 * Checks that a pending album link made for a guest account hands the guest's membership to the
 * signed-in user. The test builds an album with an owner and a guest on the TestServer, stores the
 * guest's credentials and the album id in preferences, and starts the album screen. It then polls
 * the album's member list until the guest's place has been taken over.
 */
package com.elnorel.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.prefs.ElnorelPref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Replace user: an album link made for a guest account, opened by the signed-in user, hands the guest's place over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReplaceUserTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists the album's members as the owner sees them, first names joined by single spaces in the
     * order the server returns them. A response of two users, say first names A and B, gives "A
     * B"; an empty list gives "".
     */
    private String members(String ownerKey, long albumId) throws Exception {
        JSONArray users = new JSONObject(Api.call("replace-owner@example.com", ownerKey, "GET", "albums/" + albumId + "/members/", null)).getJSONArray("users");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < users.length(); i++) names.append(users.getJSONObject(i).getString("firstName")).append(' ');
        return names.toString().trim();
    }

    @Test
    public void theGuestsPlaceInTheAlbumGoesToTheSignedInUser() throws Exception {
        String ownerKey = TestServer.get().createUser("replace-owner@example.com", "secret12", "Olga", "Owner");
        String guestKey = TestServer.get().createUser("replace-guest@example.com", "secret12", "Gus", "Guest");
        JSONObject album = new JSONObject(Api.call("replace-owner@example.com", ownerKey, "POST", "albums/", "{\"title\":\"Party\"}"));
        long albumId = album.getLong("id");
        // The guest joins through the album's share code, so the album has the owner and the guest
        // as members.
        Api.call("replace-guest@example.com", guestKey, "POST", "albums/join/", "{\"code\":\"" + album.getString("code") + "\"}");
        TestServer.signIn(app, "replace-ann@example.com", "Ann");
        // what the album link left for the album screen
        SharedPreferences prefs = ElnorelPref.getPreferences(app);
        // The token is the guest's email and key joined by a colon, stored together with the album
        // id; commit() writes them synchronously, so the activity started next can read them.
        prefs.edit().putString("pending_authentication_token", "replace-guest@example.com:" + guestKey).putLong("pending_album_id", albumId).commit();

        Robolectric.buildActivity(GalleryContainer.class, new Intent(app, GalleryContainer.class)).setup();
        // members throws checked exceptions, which the wait lambda cannot pass on, so they are
        // rethrown as AssertionError.
        TestWait.until(() -> {
            try {
                return members(ownerKey, albumId).equals("Olga Ann");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Once the hand-over is done, the pending token must be removed from preferences.
        assertFalse(prefs.contains("pending_authentication_token"));
        assertEquals("Olga Ann", members(ownerKey, albumId));
    }
}
