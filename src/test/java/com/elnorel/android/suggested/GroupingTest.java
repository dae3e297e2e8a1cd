/*
 * Tests how SuggestedAlbumUtil.getSuggestedAlbums turns camera-roll items into suggestions. Every
 * test starts from an empty CameraRoll and places items at times counted from a start twenty days
 * back. The rules asserted are these: a run of six or more items, each under four hours after the
 * one before, is an album. Albums under six hours apart join one suggestion while they hold
 * fifteen items at most. Uploaded items do not count. Saved suggestions are not suggested again,
 * and hiding removes a saved one.
 */
package com.elnorel.android.suggested;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.GroupedAlbumCameraRoll;
import com.elnorel.android.suggestalbum.SuggestedAlbumUtil;
import com.elnorel.android.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** How the phone's photos become suggested albums. */
@RunWith(RobolectricTestRunner.class)
public class GroupingTest {

    /**
     * Milliseconds, shared with SuggestedAlbumsTest.
     */
    static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Twenty days back, so each test's runs stay in the past.
     */
    private final long start = System.currentTimeMillis() - 20 * 24 * HOUR;

    @Before
    public void emptyCameraRoll() {
        CameraRoll.install();
    }

    /** count photos from the time given, each the minutes given after the one before. */
    private long photos(long from, int count, long every) throws Exception {
        for (int i = 0; i < count; i++) CameraRoll.photo(context, from + i * every);
        return from + (count - 1) * every;
    }

    @Test
    public void sixOrMorePhotosLessThanFourHoursApartMakeAnAlbum() throws Exception {
        long end = photos(start, 5, 50 * MINUTE);
        // 3 h 59 min after the fifth photo, just under four hours, so the video joins the run as
        // its sixth item.
        CameraRoll.video(context, end + 3 * HOUR + 59 * MINUTE);
        // four hours later: a new run, too short
        long other = photos(end + 8 * HOUR, 5, MINUTE);
        ArrayList<GroupedAlbumCameraRoll> groups = SuggestedAlbumUtil.getSuggestedAlbums(context);
        assertEquals(1, groups.size());
        assertEquals(1, groups.get(0).getAlbums().size());
        assertEquals(6, groups.get(0).getAlbums().get(0).getElements().size());
        // newest first: the album runs from its last photo back to its first
        assertEquals(end + 3 * HOUR + 59 * MINUTE, groups.get(0).getStartTime());
        assertEquals(start, groups.get(0).getEndTime());

        // one more photo makes the second run an album; an uploaded one does not count
        File uploaded = CameraRoll.photo(context, other + MINUTE);
        // The 6th photo of the second run is recorded as uploaded under album id 1, so the run
        // still counts only five.
        DBCommand.saveUploadedItem(context, 1, FileUtil.getFileSignature(uploaded));
        assertEquals(1, SuggestedAlbumUtil.getSuggestedAlbums(context).size());
        // This makes six counting items. The runs are 4 h 01 min apart, under six hours, and 6 + 6
        // = 12 is at most fifteen, so they join.
        CameraRoll.photo(context, other + 2 * MINUTE);
        // less than six hours apart and twelve items together: one suggestion of both albums
        assertEquals(2, SuggestedAlbumUtil.getSuggestedAlbums(context).get(0).getAlbums().size());
    }

    @Test
    public void albumsLessThanSixHoursApartGoTogetherWhileTheyHoldFifteenAtMost() throws Exception {
        // 8 and 8 photos, five hours apart: sixteen, two suggestions
        long first = photos(start, 8, MINUTE);
        long second = photos(first + 5 * HOUR, 8, MINUTE);
        // 6 and 6, as far apart: one suggestion of two albums
        long thirdStart = second + 2 * 24 * HOUR;
        long third = photos(thirdStart, 6, MINUTE);
        long fourth = photos(third + 5 * HOUR, 6, MINUTE);
        ArrayList<GroupedAlbumCameraRoll> groups = SuggestedAlbumUtil.getSuggestedAlbums(context);
        // Suggestions come newest first: the 6 + 6 pair, then the second run of eight, then the
        // first.
        assertEquals(3, groups.size());
        assertEquals(2, groups.get(0).getAlbums().size());
        assertEquals(1, groups.get(1).getAlbums().size());
        assertEquals(1, groups.get(2).getAlbums().size());
        assertEquals(fourth, groups.get(0).getStartTime());
        assertEquals(thirdStart, groups.get(0).getEndTime());

        // the suggestions kept are scanned again from the newest one on: nothing new, the kept ones come back
        SuggestedAlbumUtil.saveAlbums(context, groups);
        assertEquals(0, SuggestedAlbumUtil.getSuggestedAlbums(context).size());
        assertEquals(3, SuggestedAlbumUtil.loadSavedAlbums(context).size());
        // hiding the suggestion of two albums hides both
        SuggestedAlbumUtil.hideAlbum(Robolectric.buildActivity(Activity.class).get(), fourth, thirdStart, "suggested-tab", true);
        assertEquals(2, SuggestedAlbumUtil.loadSavedAlbums(context).size());
    }
}
