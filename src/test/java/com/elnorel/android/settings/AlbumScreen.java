/*
 * Drives the album screen the way a signed-in user reaches it. All state is shared through the
 * app's preferences and database: the stored sign-in decides which user every RestRequest and task
 * acts as, and session/resume save and restore it to switch users. Albums are made or joined on
 * the server, and refresh loads the list into the phone's store. open then shows GalleryContainer
 * bound to a real SyncService. Activities the screen starts for a result must be built with next
 * and handed back with giveBack, in that order.
 */
package com.elnorel.android.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;

import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.task.GetAlbumListTask;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The album screen of the signed-in user, as the app opens it, and the screens it starts for a result. */
final class AlbumScreen {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The signed-in user's stored sign-in (to come back to after acting as another user). */
    static String[] session() {
        // The array order is email, key, user id as text and first name; resume reads the same
        // positions.
        SharedPreferences prefs = ElnorelPref.getPreferences(app());
        return new String[] {prefs.getString("user_email", null), prefs.getString("user_key", null),
                String.valueOf(prefs.getInt("userid_temp", 0)), prefs.getString("user_first_name", null)};
    }

    /**
     * Takes an array from session(); index 2 must parse as an int. commit writes synchronously, so
     * the next request already runs as this user.
     */
    static void resume(String[] session) {
        ElnorelPref.getPreferences(app()).edit().putString("user_email", session[0]).putString("user_key", session[1])
                .putInt("userid_temp", Integer.parseInt(session[2])).putString("user_first_name", session[3]).commit();
    }

    /** The signed-in user creates an album on the server (privacy 2, secret); returns its JSON. */
    static JSONObject create(String title) throws Exception {
        JSONObject body = new JSONObject().put("title", title).put("privacy", 2).put("askSwitchToFriendsOnlyPrivacy", false);
        // The one-argument RestRequest sends the stored user's key; any status other than 201 or
        // 200 throws RestRequestException.
        return new JSONObject(new RestRequest(app()).post(ElnorelAPI.ALBUMS_URL, body, 201).getBody());
    }

    /** The signed-in user joins the album with this code on the server. */
    static void join(String code) throws Exception {
        new RestRequest(app()).post(ElnorelAPI.URL_JOIN_ALBUM, new JSONObject().put("code", code), 201);
    }

    /** The signed-in user's albums, fetched and stored on the phone as the app's album list does. */
    static ArrayList<Album> refresh(long userId) {
        AtomicReference<ArrayList<Album>> albums = new AtomicReference<>();
        // The task's callback stores the list into the reference. The user id is narrowed to int,
        // as the task takes.
        new GetAlbumListTask(app(), (int) userId, albums::set).execute();
        // Blocks until the callback has run, so the albums are in the phone's database before the
        // screen is opened.
        TestWait.until(() -> albums.get() != null);
        return albums.get();
    }

    /** Opens the album screen with the intent the app builds; Android binds it to the sync service. */
    static GalleryContainer open(long albumId) {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // Registers the real service's binder, so the activity's bindService gets a working
        // SyncService instead of nothing.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SyncService.class), service.onBind(null));
        GalleryContainer screen = Robolectric.buildActivity(GalleryContainer.class,
                IntentGalleryFactory.createAlbumIntent(albumId, null).setClass(app(), GalleryContainer.class)).setup().get();
        // The screen loads the album and its members asynchronously; tests read both fields right
        // after open returns.
        TestWait.until(() -> screen.thumbsFragment != null && screen.thumbsFragment.album_item != null
                && screen.thumbsFragment.members != null);
        return screen;
    }

    /** Starts the activity that the album screen asked for, with its intent. */
    static <T extends Activity> T next(GalleryContainer screen, Class<T> type) {
        // Takes the oldest start-for-result intent not yet consumed. If another screen was
        // started, the check below fails with that intent in the message.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        if (!started.intent.getComponent().getClassName().equals(type.getName())) throw new AssertionError(started.intent);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Android hands the finished activity's result back to the album screen. */
    static void giveBack(GalleryContainer screen, Activity finished) {
        // Waits until the activity has called finish, so its result code and data are final.
        TestWait.until(finished::isFinishing);
        ShadowActivity done = shadowOf(finished);
        // Delivers the original intent, result code and data as onActivityResult would receive
        // them.
        shadowOf(screen).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
        // Runs whatever the screen posted to the main thread while handling the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
