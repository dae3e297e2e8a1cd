/*
 * Drives the album thumbnail screen under Robolectric against a test server. An owner account
 * fills albums through ServerSetup, then a second account signs in and opens them with
 * OpenAlbumTest.open. Each test checks the adapter's elements, the cached rows read back through
 * DBCommand, or the widgets on screen. The helpers shown and ids turn an opened activity into its
 * settled thumbnail fragment and its media ids in the order shown, so assertions compare plain
 * lists. Loading is awaited with TestWait, and the main looper is idled before views are read.
 */
package com.elnorel.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.frags.gallery.GalleryThumbs;
import com.elnorel.android.gallery.models.ElementGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 4: browse an album's thumbnails: refresh, items in processing, the local sorts, hidden items, the cache offline, the empty state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseAlbumTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start(app);
    }

    /**
     * Waits until the fragment and its adapter exist, the adapter holds exactly count elements,
     * and the activity's item list is no longer running. It then idles the main looper so work
     * posted by that load is done. It returns the fragment itself, which the refresh tests keep
     * using after pulling.
     */
    private static GalleryThumbs shown(GalleryContainer activity, int count) {
        TestWait.until(() -> activity.thumbsFragment != null && activity.thumbsFragment.getThumbAdapter() != null
                && activity.thumbsFragment.getThumbAdapter().getElements().size() == count && !activity.isItemListRunning());
        shadowOf(Looper.getMainLooper()).idle();
        return activity.thumbsFragment;
    }

    /**
     * Media ids in adapter order, so an assertion on this list checks the order as well as the
     * members.
     */
    private static List<Long> ids(GalleryThumbs thumbs) {
        List<Long> ids = new ArrayList<>();
        for (ElementGallery e : thumbs.getThumbAdapter().getElements()) ids.add(e.getMediaId());
        return ids;
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Forty moves, from y 120 to 900 in steps of 20, carry the finger 800 pixels below where
        // it went down, before ACTION_UP lets go at the last point.
        for (int y = 120; y <= 900; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    private void offline() {
        // A null active network makes the ConnectivityManager report no connection for screens
        // opened afterwards.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Two photos show first; the owner then adds a photo and a video, and the viewer pulls to
     * refresh. Four items are now on the server, yet the screen is awaited with three elements, an
     * adapter dataOffset of 1, and three rows in the local database.
     */
    @Test
    public void pullToRefreshBringsNewItemsAndAnnouncesOnesInProcessing() throws Exception {
        ServerSetup owner = new ServerSetup("browse-owner@example.com", "Bo");
        long albumId = owner.album("Garden", 0).getLong("id");
        owner.photo(albumId);
        owner.photo(albumId);
        TestServer.signIn(app, "browse-viewer@example.com", "Vin");
        GalleryContainer activity = OpenAlbumTest.open(albumId);
        GalleryThumbs thumbs = shown(activity, 2);

        owner.photo(albumId);
        owner.video(albumId);
        pullDown(thumbs.listPullToRefresh);
        shown(activity, 3);
        assertEquals(1, thumbs.getThumbAdapter().dataOffset);
        // The read asks for up to 200 rows from offset 0, which covers the whole album here.
        assertEquals(3, DBCommand.getElementGalleries(app, albumId, 0, 200, null).size());
    }

    /**
     * All three photos come in one answer, so the album reports no more elements. After one is
     * deleted on the server, a refresh must leave the cache holding exactly the ids on screen, in
     * the same order, with the kept photo among them.
     */
    @Test
    public void oneAnswerHoldsTheWholeAlbumAndARefreshReplacesTheCachedPage() throws Exception {
        ServerSetup owner = new ServerSetup("page-owner@example.com", "Pam");
        long albumId = owner.album("Paged", 0).getLong("id");
        long kept = owner.photo(albumId);
        long gone = owner.photo(albumId);
        owner.photo(albumId);
        TestServer.signIn(app, "page-viewer@example.com", "Pete");
        GalleryContainer activity = OpenAlbumTest.open(albumId);
        GalleryThumbs thumbs = shown(activity, 3);
        assertFalse(activity.albumGallery.isHasMoreElements());
        // Waiting here puts the first page in the cache before the delete, so the refresh has a
        // cached page to replace.
        TestWait.until(() -> cached(albumId).size() == 3);

        owner.call("DELETE", "photos/" + gone + "/", null, null);
        pullDown(thumbs.listPullToRefresh);
        shown(activity, 2);
        TestWait.until(() -> cached(albumId).equals(ids(thumbs)));
        assertTrue(cached(albumId).contains(kept));
    }

    /**
     * Reads the album's cached media ids in the database's order, up to 200 rows, for comparison
     * with ids(thumbs).
     */
    private List<Long> cached(long albumId) {
        List<Long> ids = new ArrayList<>();
        for (ElementGallery e : DBCommand.getElementGalleries(app, albumId, 0, 200, null)) ids.add(e.getMediaId());
        return ids;
    }

    /**
     * Photo one gets a like and photo two a comment. The server's order is upload order. Most
     * popular puts the commented photo before the liked one and the plain one last, and both time
     * sorts put the newest first. The chosen sort holds when the album is opened again, and
     * default brings back the server's order.
     */
    @Test
    public void theLocalSortsAreKeptPerAlbumAndDefaultIsTheServersOrder() throws Exception {
        ServerSetup owner = new ServerSetup("sort-owner@example.com", "Sue");
        long albumId = owner.album("Sorted", 0).getLong("id");
        long first = owner.photo(albumId);
        // Sleeping 1100 ms between uploads keeps the three upload times more than a second apart,
        // so the time sorts have one strict order.
        Thread.sleep(1100);
        long second = owner.photo(albumId);
        Thread.sleep(1100);
        long third = owner.photo(albumId);
        owner.like(first);
        owner.comment(second);
        TestServer.signIn(app, "sort-viewer@example.com", "Sam");

        GalleryThumbs thumbs = shown(OpenAlbumTest.open(albumId), 3);
        assertEquals(List.of(first, second, third), ids(thumbs));
        thumbs.headerView.findViewById(R.id.gallery_thumb_button_settings).performClick();
        thumbs.settingsPopupMenu.getMenu().performIdentifierAction(R.id.menu_album_sort, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A one-slot array lets the dismiss lambda store the alpha; -1 stays if the popup is never
        // dismissed.
        float[] alphaAtClose = {-1};
        thumbs.sortPopupWindow.setOnDismissListener(() -> alphaAtClose[0] = thumbs.sortPopupView.getAlpha());
        thumbs.sortPopupView.findViewById(R.id.sort_popup_most_popular).performClick();
        assertEquals(List.of(second, first, third), ids(thumbs));
        // One second of looper time lets the popup's fade-out finish and its dismissal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the popup closes once faded out", 0f, alphaAtClose[0], 0f);
        thumbs.sortPopupView.findViewById(R.id.sort_popup_time_uploaded).performClick();
        assertEquals(List.of(third, second, first), ids(thumbs));
        thumbs.sortPopupView.findViewById(R.id.sort_popup_time_taken).performClick();
        assertEquals(List.of(third, second, first), ids(thumbs));

        // The new fragment shares nothing with the first, so its newest-first order must come from
        // the sort kept for this album.
        GalleryThumbs again = shown(OpenAlbumTest.open(albumId), 3);
        assertEquals(List.of(third, second, first), ids(again));
        again.headerView.findViewById(R.id.gallery_thumb_button_settings).performClick();
        again.sortPopupView.findViewById(R.id.sort_popup_default).performClick();
        TestWait.until(() -> ids(again).equals(List.of(first, second, third)));
    }

    /**
     * One of the two photos is hidden, so one element shows until Show hidden is chosen from the
     * settings menu. That choice raises a toast and brings the count to two.
     */
    @Test
    public void hiddenItemsShowOnlyOnRequest() throws Exception {
        TestServer.signIn(app, "hidden-owner@example.com", "Hal");
        ServerSetup me = ServerSetup.signedIn(app);
        long albumId = me.album("Secrets", 2).getLong("id");
        me.photo(albumId);
        me.hide(me.photo(albumId));

        GalleryContainer activity = OpenAlbumTest.open(albumId);
        GalleryThumbs thumbs = shown(activity, 1);
        thumbs.headerView.findViewById(R.id.gallery_thumb_button_settings).performClick();
        thumbs.settingsPopupMenu.getMenu().performIdentifierAction(R.id.menu_album_show_hidden, 0);
        assertEquals(app.getString(R.string.toast_showing_hidden), Toasts.latest());
        shown(activity, 2);
    }

    /**
     * Opening the full album online leaves its two photos in the cache, and the empty album shows
     * the text asking for photos. With the network gone, reopening the full album still shows two
     * elements and no empty text.
     */
    @Test
    public void theCacheShowsOfflineAndAnEmptyAlbumAsksForPhotos() throws Exception {
        ServerSetup owner = new ServerSetup("cache-owner@example.com", "Cal");
        long albumId = owner.album("Cached", 0).getLong("id");
        long emptyId = owner.album("Nothing yet", 0).getLong("id");
        owner.photo(albumId);
        owner.photo(albumId);
        TestServer.signIn(app, "cache-viewer@example.com", "Cy");
        shown(OpenAlbumTest.open(albumId), 2);
        GalleryContainer emptyAlbum = OpenAlbumTest.open(emptyId);
        TestWait.until(() -> emptyAlbum.thumbsFragment != null && emptyAlbum.thumbsFragment.textEmptyGridFragment.isShown());
        GalleryThumbs empty = emptyAlbum.thumbsFragment;
        assertEquals(app.getString(R.string.album_empty_add_photos), empty.textEmptyGridFragment.getText().toString());

        offline();
        GalleryThumbs cached = shown(OpenAlbumTest.open(albumId), 2);
        assertFalse(cached.textEmptyGridFragment.isShown());
    }
}
