/*
 * Checks the related-albums footer shown under another user's album, and the albums stored locally
 * for that owner. The owner gets five albums of six photos each, one of them with privacy 2. A
 * second user then signs in and opens the first album. The test waits for the list's footer, then
 * checks the owner's name, the grid count and what DBCommand returns for the owner's id.
 */
package com.elnorel.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Job 1: a user's albums from the server, stored and read back through the DB, shown as the related albums footer on that owner's album. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start(app);
    }

    @Test
    public void anotherOwnersAlbumShowsTheirOtherAlbums() throws Exception {
        ServerSetup owner = new ServerSetup("list-owner@example.com", "Lena");
        long opened = 0;
        for (String title : new String[] {"Opened", "Spring", "Summer", "Autumn", "Private"}) {
            // Only "Private" gets privacy 2; the other four albums get 0.
            JSONObject album = owner.album(title, title.equals("Private") ? 2 : 0);
            for (int i = 0; i < 6; i++) owner.photo(album.getLong("id"));
            // Keeps the id of the album the viewer will open.
            if (title.equals("Opened")) opened = album.getLong("id");
        }
        // The viewer signs in after the owner's setup, so the viewer's key is the one stored in
        // the preferences.
        TestServer.signIn(app, "list-viewer@example.com", "Val");

        GalleryContainer activity = OpenAlbumTest.open(opened);
        // The footer is added to the list after the load, so the wait covers the fragment, its
        // list and the footer view together.
        TestWait.until(() -> activity.thumbsFragment != null && activity.thumbsFragment.listPullToRefresh != null
                && activity.thumbsFragment.listPullToRefresh.getRefreshableView().findViewById(R.id.related_albums_footer) != null);
        View footer = activity.thumbsFragment.listPullToRefresh.getRefreshableView().findViewById(R.id.related_albums_footer);
        assertEquals("Lena", ((TextView) footer.findViewById(R.id.related_albums_owner_name)).getText().toString());
        GridView grid = footer.findViewById(R.id.related_albums_grid);
        // Worked count: of the 5 albums, the opened one and the privacy-2 one are left out, so 5 -
        // 2 = 3 fill the grid.
        assertEquals(3, grid.getAdapter().getCount());

        ArrayList<Album> stored = DBCommand.getAlbumsByType(app, (int) owner.id);
        // Four albums are stored for the owner, one fewer than were created, and each of them must
        // belong to the owner.
        assertEquals(4, stored.size());
        for (Album album : stored) assertTrue(album.isOwnedBy(owner.id));
    }
}
