/*
 * Checks which ViewPager page the main screen shows for the three ways a tab can be chosen. The
 * openedPage helper starts the screen with a key_open_fragment extra and reads the pager's current
 * item. The static pendingOpenFragment is read on resume and reset to -1 afterwards, so tests that
 * set it must reset it. The bottom bar listener's choice for the create tab depends on the
 * suggested_album_count preference, which the bar reads only when updateSuggestedAlbumCount is
 * called.
 */
package com.elnorel.android.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.prefs.ElnorelPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Which tab the main screen opens: asked by the intent, by pendingOpenFragment, or from the bottom bar of other screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TabChoiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call starts a new screen from a fresh intent, so one test can ask for several pages in
     * a row.
     */
    private int openedPage(int asked) {
        Intent intent = new Intent(app, EversnapDrawerActivity.class).putExtra("key_open_fragment", asked);
        EversnapDrawerActivity activity = MainScreenTest.start(intent);
        return ((ViewPager) activity.findViewById(R.id.viewEsDrawerPager)).getCurrentItem();
    }

    @Test
    public void theIntentOpensTheTabAskedForFiveTheSuggestedAlbumsAndAnUnknownOneTheNews() {
        TestServer.signIn(app, "tabs-intent@example.com", "Ann");
        // Pages 3 and 1 open as asked, 5 maps to page 2 and 7, which has no page, falls back to
        // page 0.
        assertEquals(3, openedPage(3));
        assertEquals(1, openedPage(1));
        assertEquals(2, openedPage(5));
        assertEquals(0, openedPage(7));
    }

    @Test
    public void aPendingTabOpensOnResumeOnce() {
        TestServer.signIn(app, "tabs-pending@example.com", "Ann");
        ActivityController<EversnapDrawerActivity> controller = Robolectric.buildActivity(EversnapDrawerActivity.class,
                new Intent(app, EversnapDrawerActivity.class)).setup();
        ViewPager pager = controller.get().findViewById(R.id.viewEsDrawerPager);
        // The field is set after setup, so only the following resume can act on it.
        EversnapDrawerActivity.pendingOpenFragment = 1;
        // The full stop and restart cycle is what reaches onResume again on the same instance.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // The field is back to -1, so a later resume does not switch tabs again.
        assertEquals(-1, EversnapDrawerActivity.pendingOpenFragment);
    }

    @Test
    public void fromAnotherScreenTheCreateTabOpensAlbumCreationWhenNoAlbumIsSuggested() {
        TestServer.signIn(app, "tabs-other@example.com", "Ann");
        EversnapDrawerActivity activity = MainScreenTest.start(app);
        // With no suggested_album_count stored, the create tab starts ImportGalleryActivity
        // instead of switching pages.
        activity.createBottomBarListener().onTabSelected(2);
        assertEquals(ImportGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, and the next call makes the bar read the new count of 2.
        ElnorelPref.getPreferences(app).edit().putInt("suggested_album_count", 2).commit();
        activity.getBottomBarManager().updateSuggestedAlbumCount();
        activity.createBottomBarListener().onTabSelected(2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EversnapDrawerActivity.class.getName(), next.getComponent().getClassName());
        // With suggested albums, the listener restarts the main screen asking for page 2 and also
        // leaves 2 in pendingOpenFragment.
        assertEquals(2, next.getIntExtra("key_open_fragment", -1));
        assertEquals(2, EversnapDrawerActivity.pendingOpenFragment);
        // The field is static, so it is reset to keep a pending tab out of later tests.
        EversnapDrawerActivity.pendingOpenFragment = -1;
    }
}
