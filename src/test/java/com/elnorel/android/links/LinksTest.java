/*
 * Drives links through the package manager's intent filters and FilterHandleActivity as the system
 * would, collecting every activity the handler starts; open() and view() are shared with
 * LinkParsingTest. The tests cover which links match the filters, an invitation opened while
 * signed out that waits in preferences through the login and is then opened once, and an install
 * referrer broadcast that stores the invitation code it carries.
 */
package com.elnorel.android.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.FilterHandleActivity;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.prefs.ElnorelPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Links into the app: which links reach it, and an invitation that waits for the login. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Opens the link as the phone does; returns the screens started, the one on top first. */
    static List<Intent> open(Intent link) {
        // Resolves the link against the manifest's filters; exactly one match,
        // FilterHandleActivity, means no chooser could appear.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertEquals(link.toString(), 1, handlers.size());
        assertEquals(FilterHandleActivity.class.getName(), handlers.get(0).activityInfo.name);
        // setup runs the handler through create, start and resume; it dispatches the link and
        // finishes itself, as the next assertion requires.
        Activity handler = Robolectric.buildActivity(FilterHandleActivity.class, link).setup().get();
        assertTrue(handler.isFinishing());
        List<Intent> started = new ArrayList<>();
        // Drains the started intents in the order Robolectric records them, until none remain.
        for (Intent next; (next = shadowOf(handler).getNextStartedActivity()) != null; ) started.add(next);
        return started;
    }

    static Intent view(String link) {
        // Adds BROWSABLE as links followed from a browser carry it, so only filters that accept
        // browser links can match.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void theAppsOwnAndWebLinksReachItOthersDoNot() {
        TestServer.signIn(context, "links-filter@example.com", "Lin");
        // A web album link starts the album screen first and the drawer activity second.
        List<Intent> album = open(view("https://photoshare.example/album/12"));
        assertEquals(12, album.get(0).getLongExtra("album_id", 0));
        assertEquals(EversnapDrawerActivity.class.getName(), album.get(1).getComponent().getClassName());
        assertEquals(12, open(view("eversnap:///album/12")).get(0).getLongExtra("album_id", 0));
        // A wrong path, a foreign host and a non-web scheme must each match no activity at all.
        for (String other : new String[] {"https://photoshare.example/about", "https://elsewhere.example/album/12", "ftp://photoshare.example/album/12"}) {
            assertTrue(other, context.getPackageManager().queryIntentActivities(view(other), 0).isEmpty());
        }
    }

    @Test
    public void anInvitationOpenedSignedOutWaitsForTheLogin() {
        // The user exists on the server but the app is not signed in.
        TestServer.get().createUser("links-invited@example.com", "secret12", "Ina", "Vite");
        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        // Marks the app as opened before, so the link lands on the start screen that offers sign
        // in.
        preferences.edit().putBoolean("first_time_open_app", false).commit();
        // Signed out, the invitation code is saved in preferences and the start screen is opened
        // instead.
        List<Intent> started = open(view("http://www.photoshare.example/i/SUMMER24"));
        assertEquals(FirstActivityContainer.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("SUMMER24", preferences.getString("pending_invitation_code", null));

        // the start screen the link led to: sign in
        FirstActivityContainer first = Robolectric.buildActivity(FirstActivityContainer.class, started.get(0)).setup().get();
        // The sign-in button shows the login form; idling the main looper lets it appear before
        // its fields are looked up.
        first.findViewById(R.id.signInButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) first.findViewById(R.id.loginEmailField)).setText("links-invited@example.com");
        ((EditText) first.findViewById(R.id.loginPasswordField)).setText("secret12");
        first.findViewById(R.id.loginCommitButton).performClick();
        // Login finishes asynchronously against the test server, so the test waits until the start
        // screen closes itself.
        TestWait.until(first::isFinishing);
        Intent next = shadowOf(first).getNextStartedActivity();
        // After login the app goes back to the handler to resume the waiting invitation.
        assertEquals(FilterHandleActivity.class.getName(), next.getComponent().getClassName());

        // which opens the invitation over the main screen, once
        Activity handler = Robolectric.buildActivity(FilterHandleActivity.class, next).setup().get();
        Intent invitation = shadowOf(handler).getNextStartedActivity();
        assertEquals("SUMMER24", invitation.getStringExtra("pending_invitation_code"));
        assertEquals(3, invitation.getIntExtra("filter_action", 0));
        // The invitation is started first and the main drawer screen after it.
        assertEquals(EversnapDrawerActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        // The code is removed once used, so a later launch does not open the invitation again.
        assertFalse(preferences.contains("pending_invitation_code"));
    }

    @Test
    public void theStoresReferrerKeepsTheInvitationOfTheInstall() {
        // Sent only to the app's own package, like the store's install referrer broadcast.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        // The referrer is a query-style string; only the invitationcode value is expected in
        // preferences.
        install.putExtra("referrer", "utm_source=invite&invitationcode=FALL7");
        context.sendBroadcast(install);
        // Idling the main looper delivers the broadcast before preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        assertEquals("FALL7", preferences.getString("pending_invitation_code", null));
        // hasPendingInvitation reads the same key the receiver wrote.
        assertTrue(FilterHandleActivity.hasPendingInvitation(preferences));
    }
}
