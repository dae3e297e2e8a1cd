/*
 * Test helpers for the viewer tests, all static and all acting on the Robolectric application. One
 * group creates data on the test server through RestRequest as whoever is currently signed in,
 * then reads it back by id, returning null or wrapping checked exceptions so the readers can be
 * used inside TestWait.until polls. Another group drives the UI: it opens the album screen, walks
 * the view tree to find shown thumbnails or ids, and reads the current viewer page and the latest
 * toast. A third group stands in for Android itself: it builds and binds the sync service,
 * delivers queued start intents, clears the file provider cache and snapshots and restores the
 * signed-in user's preferences.
 */
package com.elnorel.android.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;

import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.frags.gallery.GalleryMediaFragment;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.adapters.GalleryThumbAdapter;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SyncService;

import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.util.ElnorelAPI;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.ContentType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the viewer's tests stand on: data made on the local server as the signed-in user (albums, photos, videos,
 * comments), and the parts Android plays for the app: a fresh database, the sync service it binds to and starts.
 */
final class Fixture {

    /**
     * The single context every helper here uses for preferences, requests and the database.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Makes the file provider read its roots again: it keeps them in a static field, and each test has its own
     * folders.
     */
    static void freshFileProvider() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is absent, so a missing cache
        // fails setup instead of leaving stale roots.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Who is signed in now: running the result signs that user in again, as this phone had it. */
    static Runnable signedIn() {
        // The values are read now and captured by the returned lambda, so sign-ins that happen
        // later don't change what it restores.
        SharedPreferences prefs = ElnorelPref.getPreferences(app());
        String key = prefs.getString("user_key", null), email = prefs.getString("user_email", null);
        String first = prefs.getString("user_first_name", null), last = prefs.getString("user_last_name", null);
        // An absent id is read as -1 and written back as -1.
        int id = prefs.getInt("userid_temp", -1);
        // commit writes synchronously, so the restored user is in place before the caller's next
        // step.
        return () -> prefs.edit().putString("user_key", key).putString("user_email", email).putInt("userid_temp", id)
                .putString("user_first_name", first).putString("user_last_name", last).commit();
    }

    /** The sync service, created as Android does and bound to whoever binds it. */
    static ServiceController<SyncService> syncService() {
        // create runs onCreate only; no start command is delivered until deliverStarts or a test
        // calls startCommand.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        // Registers the service's binder for its component name, so a bindService from the app
        // connects to this same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SyncService.class), service.get().onBind(null));
        return service;
    }

    /** Hands the service the intents the app started it with, as Android does; returns how many. */
    static int deliverStarts(ServiceController<SyncService> service) {
        int count = 0;
        // Drains the whole started-service queue. Intents for other components are consumed and
        // dropped, and sync intents get start ids 1, 2 and so on in order.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // For example, a queue of sync, other, sync delivers start ids 1 and 2 and the method
            // returns 2.
            if (intent.getComponent().getClassName().equals(SyncService.class.getName())) service.withIntent(intent).startCommand(0, ++count);
        }
        return count;
    }

    /** Opens the album screen as the app does and taps the thumbnail at position; returns once the viewer shows. */
    static GalleryContainer openFromAlbum(long albumId, int position) {
        // setup takes the activity through create, start and resume, so its views exist before the
        // thumbnails are searched.
        GalleryContainer activity = Robolectric.buildActivity(GalleryContainer.class, IntentGalleryFactory.createAlbumIntent(albumId, null)).setup().get();
        tapThumb(activity, position);
        TestWait.until(() -> page(activity) != null);
        return activity;
    }

    /** Taps the album screen's thumbnail at position once it shows. */
    static void tapThumb(GalleryContainer activity, int position) {
        List<View> thumbs = new ArrayList<>();
        // Thumbnails load asynchronously, so the tree is walked again on each poll. The list is
        // cleared first so that views from an earlier poll are not counted twice.
        TestWait.until(() -> {
            thumbs.clear();
            collect(activity.getWindow().getDecorView(), thumbs);
            // Needs one more thumb than the index: tapping position 1 waits for at least two shown
            // thumbnails.
            return thumbs.size() > position;
        });
        thumbs.get(position).performClick();
    }

    /** Taps the first shown view with the id. */
    static void click(View root, int id) {
        List<View> found = new ArrayList<>();
        shown(root, id, found);
        // Throws IndexOutOfBoundsException when no shown view has the id.
        found.get(0).performClick();
    }

    static void shown(View view, int id, List<View> found) {
        // A view that is not VISIBLE cuts off its whole subtree, so its children are never matched
        // even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    static void collect(View view, List<View> thumbs) {
        // A thumbnail is recognised by its adapter holder tag. Hidden thumbs are skipped, but
        // their children are still walked.
        if (view.getTag() instanceof GalleryThumbAdapter.HolderThumb && view.getVisibility() == View.VISIBLE) thumbs.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), thumbs);
        }
    }

    /** The view of the viewer's current page, once it shows. */
    static View page(GalleryContainer activity) {
        GalleryMediumFragment medium = activity.getMediumFragment();
        // null means the viewer is not ready yet; callers poll until it returns a view.
        if (medium == null || !medium.isAdded() || medium.getPagerAdapter() == null) return null;
        // The pager's active fragment at the current index; it can still be null or not added
        // while the pager settles.
        GalleryMediaFragment media = medium.getPagerAdapter().getActiveFragment(medium.viewPager.getCurrentItem());
        return media == null || !media.isAdded() ? null : media.getView();
    }

    /** The text of the latest toast: the app's own toasts carry it in their custom view. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A toast with a custom view has its text read from that view's R.id.text; any other toast
        // falls back to the shadow's text.
        return toast.getView() != null ? text(toast.getView(), R.id.text) : ShadowToast.getTextOfLatestToast();
    }

    static String text(View root, int id) {
        // Expects the id to be present and to be a TextView; otherwise it throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static long album(String title) throws Exception {
        // Created as the current user with privacy 2; the new id is read from the response body.
        String body = new RestRequest(app()).post(ElnorelAPI.ALBUMS_URL, new JSONObject().put("title", title).put("privacy", 2), 201).getBody();
        return new JSONObject(body).getLong("id");
    }

    /** The album as the server shows it to the signed-in user. */
    static JSONObject album(long albumId) throws Exception {
        // The same albums endpoint with the id appended.
        return new JSONObject(new RestRequest(app()).get(ElnorelAPI.ALBUMS_URL + albumId, 200).getBody());
    }

    static String code(long albumId) throws Exception {
        // The code that join needs so a second user can enter the album.
        return album(albumId).getString("code");
    }

    static void join(String code) throws Exception {
        // Joins as whoever is signed in when it runs.
        new RestRequest(app()).post(ElnorelAPI.URL_JOIN_ALBUM, new JSONObject().put("code", code), 201);
    }

    static byte[] jpeg(Color color, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        // Fills the picture with the given colour, then paints the top-left quarter white, for
        // example a 80x60 corner on a 320x240 image.
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width / 4, height / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Returns the image as JPEG bytes, which the callers upload.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static long photo(long albumId, Color color) throws Exception {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("media", jpeg(color, 320, 240), ContentType.create("image/jpeg"), "photo.jpg");
        builder.addTextBody("albumId", String.valueOf(albumId));
        builder.addTextBody("origin", "2");
        // nanoTime gives each upload its own fileId, so repeated photos in one test don't share
        // one.
        builder.addTextBody("fileId", "f" + System.nanoTime());
        String body = new RestRequest(app()).postEntity(ElnorelAPI.PHOTOS_URL, builder.build(), 201);
        // The id is nested under the response's photo object.
        return new JSONObject(body).getJSONObject("photo").getLong("id");
    }

    /** A video whose file is on the server's S3 endpoint. */
    static long video(long albumId) throws Exception {
        // No separator between album id and nanoTime: album 7 at 123 gives "videos/7123".
        String key = "videos/" + albumId + System.nanoTime();
        HttpURLConnection put = (HttpURLConnection) new URL(ElnorelAPI.S3_ENDPOINT + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Reading the response code makes the PUT go out; the code itself is not checked.
        put.getResponseCode();
        // Thumb is sent as an array of base64 JPEG, file name and MIME type.
        JSONArray thumb = new JSONArray().put(Base64.getEncoder().encodeToString(jpeg(Color.BLUE, 160, 120))).put("thumb.jpg").put("image/jpg");
        // The key is reused as both the video's fileId and the host part of its url.
        JSONObject json = new JSONObject().put("album", albumId).put("thumb", thumb).put("url", "http://" + key).put("duration", 12).put("fileId", key);
        return new JSONObject(new RestRequest(app()).post(ElnorelAPI.VIDEOS, json, 201).getBody()).getLong("id");
    }

    /** Deletes a photo (type 1) or video (2) on the server, as another phone of its owner would. */
    static void deleteItem(long id, int type) throws Exception {
        // Type 1 uses the photos URL and any other value the videos URL, with 204 as the expected
        // status.
        new RestRequest(app()).delete((type == 1 ? ElnorelAPI.PHOTOS_URL : ElnorelAPI.VIDEOS_URL) + id + "/", 204);
    }

    static long comment(long itemId, int type, String text) throws Exception {
        JSONObject json = new JSONObject().put("objectId", itemId).put("type", type).put("comment", text);
        return new JSONObject(new RestRequest(app()).post(ElnorelAPI.URL_COMMENTS, json, 201).getBody()).getLong("id");
    }

    /** The ids of the album's items the server lists to the signed-in user; hidden ones too with hidden. */
    static List<Long> itemIds(long albumId, boolean hidden) {
        // in_processing=1 is always sent; hidden picks 1 or 0 for the hidden flag.
        JSONArray objects = list(ElnorelAPI.ALBUM_ITEMS_URL + albumId + "/?in_processing=1&hidden=" + (hidden ? 1 : 0) + "&source=android", "objects");
        List<Long> ids = new ArrayList<>();
        // optLong yields 0 for an entry without an id.
        for (int i = 0; i < objects.length(); i++) ids.add(objects.optJSONObject(i).optLong("id"));
        return ids;
    }

    /** The comments on an item, as the server lists them to the signed-in user. */
    static JSONArray comments(long itemId, int type) {
        return list(ElnorelAPI.URL_COMMENTS + "?objectId=" + itemId + "&type=" + type, "comments");
    }

    /** The likes of an item (type 1 photo, 2 video, 3 comment), as the server lists them. */
    static JSONArray likes(long itemId, int type) {
        return list(ElnorelAPI.LIKES_URL + "?objectId=" + itemId + "&type=" + type, "likes");
    }

    static JSONArray list(String url, String key) {
        try {
            // Checked exceptions are wrapped in an unchecked one so the helpers that call this can
            // be used inside lambdas.
            return new JSONObject(new RestRequest(app()).get(url, 200).getBody()).getJSONArray(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item as the single endpoint shows it, or null when it is gone. */
    static JSONObject single(long id, int type) {
        try {
            // Type 1 queries the photos endpoint and reads "photo"; anything else queries videos
            // and reads "video".
            String body = new RestRequest(app()).get((type == 1 ? ElnorelAPI.PHOTOS_URL : ElnorelAPI.VIDEOS_URL) + id + "/?single=true", 200).getBody();
            return new JSONObject(body).getJSONObject(type == 1 ? "photo" : "video");
        } catch (com.elnorel.android.rest.RestRequestException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
