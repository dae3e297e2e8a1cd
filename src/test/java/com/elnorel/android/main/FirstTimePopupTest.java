/*
 * Tests the popup the main screen shows when started with extra_open_first_time_popup set to true.
 * A valid album code joins the album, starts it and finishes the screen. A deleted album's code or
 * an unknown code only raises an error toast and leaves the screen open. popup starts the screen
 * and hands back the FirstTimeUserFragment's view, and join types a code, presses the button and
 * returns the toast text that followed.
 */
package com.elnorel.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.frags.start.FirstTimeUserFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The popup after sign-up: join an album by its code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstTimePopupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen as a sign-up opens it, with the popup; returns the popup's view. */
    private View popup(EversnapDrawerActivity[] activity) {
        // The activity goes back to the caller through the one-element array, since the return
        // value is the popup's view. start idles the main looper, so the fragment is already added
        // when the loop below runs.
        activity[0] = MainScreenTest.start(new Intent(app, EversnapDrawerActivity.class).putExtra("extra_open_first_time_popup", true));
        for (Fragment f : activity[0].getSupportFragmentManager().getFragments()) {
            if (f instanceof FirstTimeUserFragment) return f.getView();
        }
        throw new AssertionError("no popup");
    }

    /**
     * Types the code, clicks join and waits for a new toast. The toast is compared by identity
     * with the one shown before the click, so an earlier toast is never taken for this join's
     * answer. The text is read from the view with id text inside the toast's own layout.
     */
    private String join(View popup, String code) {
        View button = popup.findViewById(R.id.join_button);
        ((EditText) popup.findViewById(R.id.join_input_invite_code)).setText(code);
        // The button is enabled only once the field holds a code; the refusal test checks it is
        // disabled while the field is empty.
        assertTrue(button.isEnabled());
        Toast before = ShadowToast.getLatestToast();
        button.performClick();
        TestWait.until(() -> ShadowToast.getLatestToast() != before);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void aCodeJoinsTheAlbumAndOpensIt() throws Exception {
        Api me = Api.signIn(app, "popup-join@example.com", "Ann");
        JSONObject album = new Api("popup-join-owner@example.com", "Eve").createAlbum("Reunion");
        EversnapDrawerActivity[] activity = {null};
        View popup = popup(activity);
        ((EditText) popup.findViewById(R.id.join_input_invite_code)).setText(album.getString("code"));
        popup.findViewById(R.id.join_button).performClick();
        // The screen finishes only after a successful join, so that is the signal the album was
        // opened.
        TestWait.until(() -> activity[0].isFinishing());
        // the album, with the main screen below it
        Intent opened = shadowOf(activity[0]).getNextStartedActivity();
        Intent below = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(EversnapDrawerActivity.class.getName(), below.getComponent().getClassName());
        assertEquals(album.getLong("id"), opened.getLongExtra("album_id", 0));
        assertTrue(opened.getBooleanExtra("album_just_joined", false));
        assertEquals(1, me.call("GET", "albums/?user_id=" + me.id(), null).getJSONArray("objects").length());
    }

    @Test
    public void aDeletedAlbumsCodeAndAnUnknownCodeAreRefused() throws Exception {
        Api.signIn(app, "popup-refused@example.com", "Ann");
        Api owner = new Api("popup-refused-owner@example.com", "Eve");
        JSONObject album = owner.createAlbum("Gone");
        owner.call("DELETE", "albums/" + album.getLong("id") + "/", null);
        EversnapDrawerActivity[] activity = {null};
        View popup = popup(activity);
        // no code, no join
        assertFalse(popup.findViewById(R.id.join_button).isEnabled());
        // A deleted album's code gets the invalid-parameters message, while an unknown code gets
        // the connection error message.
        assertEquals(app.getString(R.string.msg_error_invalid_parameters), join(popup, album.getString("code")));
        assertEquals(app.getString(R.string.connection_error), join(popup, "nosuchcode"));
        // Neither refusal closes the screen.
        assertFalse(activity[0].isFinishing());
    }
}
