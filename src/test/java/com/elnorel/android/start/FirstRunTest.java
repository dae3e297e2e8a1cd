/*
 * Robolectric test of the first start of FirstActivityContainer: a three-page tutorial pager
 * advanced by each page's next button, then the introduction, whose background pager moves on a
 * timer and which opens a privacy policy dialog. The @Config qualifiers fix the screen size, so
 * the pagers have a real width and page positions that currentPage can use to find the page on
 * screen.
 */
package com.elnorel.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.frags.dialogfragments.DialogFragmentShowPrivacyPolicy;
import com.elnorel.android.prefs.ElnorelPref;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: the first run's tutorial, then the introduction with its scrolling background and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstRunTest {

    @Before
    public void freshPreferences() {
        // Runs before each test, so the TestServer instance exists before the activity starts.
        TestServer.get();
    }

    @Test
    public void theTutorialLeadsToTheIntroduction() throws Exception {
        // No preference is set first, so first_time_open_app keeps its default and the tutorial is
        // shown.
        FirstActivityContainer activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        ViewPager tutorial = activity.getTutorialPager();
        assertEquals(3, tutorial.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            assertEquals(page, tutorial.getCurrentItem());
            // Every page, including the last, shows a "Next" text.
            assertTrue(Screen.texts(activity).contains("Next"));
            // The button is looked up within the current page, because the pager keeps
            // neighbouring pages attached, each with a button of the same id.
            currentPage(tutorial).findViewById(R.id.tutorial_next_button).performClick();
            // Lets the click and the page change run before the next page is checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the third tap, the tutorial is stored as seen.
        assertFalse(ElnorelPref.getPreferences(activity).getBoolean("first_time_open_app", true));
        assertTrue(Screen.texts(activity).containsAll(java.util.Arrays.asList("Sign up with email", "Privacy policy",
                "Share your photos and videos in albums with the people you choose")));

        // the background pages move by themselves, the first time after 5 s
        ViewPager background = activity.findViewById(R.id.fragment_container_pager);
        assertEquals(0, background.getCurrentItem());
        // Moves the main looper's clock 5000 ms ahead and runs the tasks due by then, which turn
        // the background to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, background.getCurrentItem());

        activity.findViewById(R.id.policyText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is taken to be the most recent fragment, the last one in the manager's list.
        DialogFragmentShowPrivacyPolicy policy = (DialogFragmentShowPrivacyPolicy) activity.getSupportFragmentManager()
                .getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        String text = ((TextView) policy.getView().findViewById(R.id.textView_dialog_fragment_select_pictures_title)).getText().toString();
        assertTrue(text, text.contains("go to the albums that you choose"));
    }

    /** The page the pager shows (its pages sit side by side, one pager width apart). */
    static View currentPage(ViewPager pager) {
        // Pages sit one pager width apart: for a pager 720 px wide, current item 2 is the child
        // whose left edge is 1440.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) return pager.getChildAt(i);
        }
        // Reached when no attached child sits at the current item's offset.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }
}
