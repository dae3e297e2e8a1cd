/*
 * Checks what the launcher activity does on start, under Robolectric with a 360x640dp xhdpi
 * screen. With no stored sign-in, it shows the tutorial's first page with its "Next" text. With a
 * user key already in the preferences, it starts the drawer activity instead. Both tests reach the
 * app's network through TestServer, which must be running before the activity is set up.
 */
package com.elnorel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FirstActivityContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The program's start: Android launches FirstActivityContainer (the README's start command runs this). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {


    @Test
    public void theLauncherShowsTheFirstScreen() throws Exception {
        // Only starts the local server and stores no user, so the activity takes the first-run
        // path.
        TestServer.get();
        FirstActivityContainer activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        // a first run: the tutorial's first page, once its picture is loaded
        ImageView picture = activity.getTutorialPager().getChildAt(0).findViewById(R.id.imageView);
        // The picture loads in the background, so the test waits for it before taking the
        // screenshot and reading the texts.
        TestWait.until(() -> picture.getDrawable() != null);
        assertTrue(Screen.write(activity, "start").contains("Next"));
    }

    @Test
    public void aSignedInUserGoesStraightToTheMainScreen() throws Exception {
        // The key is stored before setup so that the activity finds a signed-in user as it starts;
        // signIn also starts the server if needed.
        TestServer.signIn(RuntimeEnvironment.getApplication(), "start@example.com", "Ann");
        FirstActivityContainer activity = Robolectric.buildActivity(FirstActivityContainer.class).setup().get();
        // Runs the work posted to the main thread, so that a start posted there has happened
        // before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EversnapDrawerActivity.class.getName(), next.getComponent().getClassName());
    }
}
