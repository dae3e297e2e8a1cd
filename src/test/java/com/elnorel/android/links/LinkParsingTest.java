/*
 * Sends links through the same handler path LinksTest uses and checks the first intent each one
 * starts, then tests DeepLinksUtil's path and query parsing directly. opens() clears any waiting
 * invitation before every link, because a pending one would be started ahead of the link's own
 * screen. The link test signs in first and reads preferences at the end, since some links leave an
 * auth token, album id or invitation code in preferences rather than in the started intent.
 */
package com.elnorel.android.links;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.elnorel.android.TestServer;
import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.activity.InviteActivity;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.DeepLinksUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.Predicate;

/** How a link is read: the screen each kind opens, and the parts of its path and query. */
@RunWith(RobolectricTestRunner.class)
public class LinkParsingTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Matches an intent naming the activity class whose album_id equals albumId; with albumId -1 a
     * missing extra also passes, because -1 is the default read.
     */
    private static Predicate<Intent> screen(Class<?> activity, long albumId) {
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())
                && i.getLongExtra("album_id", -1) == albumId;
    }

    /**
     * The check shared by both invitation link forms: album 5 with the just-joined flag set.
     */
    private static final Predicate<Intent> JOINED_5 = i -> i.getLongExtra("album_id", 0) == 5 && i.getBooleanExtra("album_just_joined", false);

    /**
     * Reads the first element of array_elems and checks its class; isInstance lets any gallery
     * subclass pass for ElementGallery, while the video case must be a VideoGallery.
     */
    private static long media(Intent i, Class<?> kind) {
        ArrayList<ElementGallery> medias = i.getParcelableArrayListExtra("array_elems");
        assertTrue(kind.isInstance(medias.get(0)));
        return medias.get(0).getMediaId();
    }

    /** Opens the link, with no invitation of an earlier link waiting (that one would go first). */
    private static void opens(String link, Predicate<Intent> top) {
        // commit rather than apply, so the removal is written before the handler reads the same
        // preferences.
        ElnorelPref.getPreferences(RuntimeEnvironment.getApplication()).edit().remove("pending_album_id").remove("pending_invitation_code").commit();
        // LinksTest.open also asserts that exactly one activity handles the link.
        Intent opened = LinksTest.open(LinksTest.view(link)).get(0);
        assertTrue(link + " opened " + opened + " " + opened.getExtras(), top.test(opened));
    }

    @Test
    public void eachLinkOpensItsScreen() {
        // Signed in, so links open their screens instead of the start screen.
        TestServer.signIn(context, "links-parse@example.com", "Par");
        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        opens("eversnap:///album/5/add_photo", screen(ImportGalleryActivity.class, 5));
        opens("eversnap:///album/5/invite_member", screen(InviteActivity.class, 5));
        // The settings link is recognised by its open_albumsettings flag and album id, not by an
        // activity class.
        opens("eversnap:///album/5/settings", i -> i.getLongExtra("album_id", 0) == 5 && i.getBooleanExtra("open_albumsettings", false));
        opens("eversnap:///profile/8", i -> i.getComponent().getClassName().equals(ProfileActivity.class.getName()) && i.getIntExtra("KEY_USER_ID", 0) == 8);
        opens("eversnap:///suggested_albums", i -> i.getComponent().getClassName().equals(EversnapDrawerActivity.class.getName())
                && i.getIntExtra("key_open_fragment", 0) == 5);
        // An invitation code given in the query is handed on as an intent extra.
        opens("eversnap://open?invitationcode=ABC", i -> "ABC".equals(i.getStringExtra("pending_invitation_code")));
        opens("https://photoshare.example/picture/9", i -> media(i, ElementGallery.class) == 9);
        opens("https://photoshare.example/video/9", i -> media(i, VideoGallery.class) == 9);
        // Links that name no album must start their screen without an album_id extra.
        opens("https://photoshare.example/account_settings", screen(AccountSettingsActivity.class, -1));
        opens("https://photoshare.example/new_album", screen(ImportGalleryActivity.class, -1));
        // The album link with token, invitation and code joins album 5 and stores the token in
        // preferences.
        opens("https://photoshare.example/album/5?authToken=tok&invitec=INV&code=trip", JOINED_5);
        assertEquals("tok", preferences.getString("pending_authentication_token", null));
        // an invitation's link to the album on the web site, its target encoded in the query
        opens("https://photoshare-studio.example/tempt/?target=" + Uri.encode("https://photoshare.example/album/5/") + "&authToken=tok2", JOINED_5);
        // A target holding only a path works the same as a full address.
        opens("https://photoshare.example/tempt/?target=" + Uri.encode("/picture/9/"), i -> media(i, ElementGallery.class) == 9);
        // the store's page, the referrer naming the album and an invitation code, or the album and its key in two halves
        opens("market://details?id=com.elnorel.android&referrer=" + Uri.encode("utm_term=5&utm_content=XYZ"),
                i -> "XYZ".equals(i.getStringExtra("pending_invitation_code")));
        // A content split by three underscores is the album key in two halves: "ab___cd" is joined
        // into the token "abcd", and utm_term 5 becomes the pending album id.
        opens("market://details?id=com.elnorel.android&referrer=" + Uri.encode("utm_term=5&utm_content=ab___cd"), i -> i.getLongExtra("album_id", 0) == 5);
        assertEquals("abcd", preferences.getString("pending_authentication_token", null));
        assertEquals(5, preferences.getLong("pending_album_id", 0));
    }

    @Test
    public void thePartsOfALinksPath() {
        // A plain album path yields its numeric id.
        assertEquals(12, DeepLinksUtil.getAlbumId(Uri.parse("/album/12")));
        // a link with a key is an invitation, and only with all four of its parts
        assertEquals(-1, DeepLinksUtil.getAlbumId(Uri.parse("/album/12?authToken=t")));
        // The parts come back in the order token, album id, invitec, code.
        assertArrayEquals(new String[] {"t", "12", "i", "c"}, DeepLinksUtil.parseAuthParams(Uri.parse("/album/12?authToken=t&invitec=i&code=c")));
        // Without code the link is not an invitation, so no parts are returned.
        assertNull(DeepLinksUtil.parseAuthParams(Uri.parse("/album/12?authToken=t&invitec=i")));
        // Zero, a non-numeric segment and an extra trailing segment all give -1.
        assertEquals(-1, DeepLinksUtil.getAlbumId(Uri.parse("/album/0")));
        assertEquals(-1, DeepLinksUtil.getAlbumId(Uri.parse("/album/trip")));
        assertEquals(-1, DeepLinksUtil.getAlbumId(Uri.parse("/album/12/photos")));
        assertEquals(3, DeepLinksUtil.getPhotoId(Uri.parse("/photo/3")));
        // Both photo and picture paths give a photo id, and a picture path never yields a video
        // id.
        assertEquals(3, DeepLinksUtil.getPhotoId(Uri.parse("/picture/3")));
        assertEquals(-1, DeepLinksUtil.getVideoId(Uri.parse("/picture/3")));
        // Each album sub-path getter matches only its own final segment, and a non-numeric album
        // gives -1.
        assertEquals(-1, DeepLinksUtil.getAddPhotoId(Uri.parse("/album/12/settings")));
        assertEquals(12, DeepLinksUtil.getSettingsId(Uri.parse("/album/12/settings")));
        assertEquals(-1, DeepLinksUtil.getInviteMemberId(Uri.parse("/album/x/invite_member")));
        // The port is removed from the host, leaving the name alone.
        assertEquals("photoshare.example", DeepLinksUtil.stripPortSuffix("photoshare.example:8080"));
    }
}
