/*
 * Drives every supported push type through GCMHelper.handleGcmMessage and checks the text of the
 * resulting notification and the intent it opens. Each push builds one bundle with fixed content
 * (album 41, item 7), then idles the main looper until the handler's completion callback runs.
 * check reads the notification's text, takes the PendingIntent's saved intents, requires the main
 * screen at the bottom of the stack, and tests the intent on top against a predicate. A final case
 * shows that suggested-album pushes produce nothing when that setting is off.
 */
package com.elnorel.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.notification.GCMHelper;
import com.elnorel.android.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

/** The table of push types: each message's text, and the screen its notification opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTypeTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Matches an intent that opens the album: filter_action must be 1 and album_id must be 41, the
     * album id set in every pushed content.
     */
    private static final Predicate<Intent> ALBUM = i -> i.getIntExtra("filter_action", 0) == 1 && i.getLongExtra("album_id", 0) == 41;
    /**
     * Matches an intent that opens a single item of album 41: it has the array_elems extra.
     */
    private static final Predicate<Intent> ITEM = i -> i.hasExtra("array_elems") && i.getLongExtra("album_id", 0) == 41;
    /**
     * An item intent that also asks for the comments to be opened.
     */
    private static final Predicate<Intent> COMMENTS = i -> ITEM.test(i) && i.getBooleanExtra("gallery_open_comments", false);

    /** Hands the message to the app as its push service does; returns the notification shown, or null. */
    private Notification push(int type, JSONObject msg) throws Exception {
        return push(type, msg, 10000);
    }

    private Notification push(int type, JSONObject msg, long wait) throws Exception {
        // Clears earlier notifications, so get(0) below returns the one this message produced.
        notifications.cancelAll();
        Bundle bundle = new Bundle();
        bundle.putString("content", new JSONObject().put("albumId", 41).put("itemId", 7).put("itemType", 1).toString());
        // The type is written into the given msg object itself, which is why the team cases pass a
        // new copy each time.
        bundle.putString("msg", msg.put("type", type).toString());
        // The mp_message value is the text the team message types show; type 106 shows its message
        // field instead.
        bundle.putString("mp_message", "A word from us");
        boolean[] done = {false};
        GCMHelper.handleGcmMessage(bundle, context, () -> done[0] = true);
        // Idles the main looper every 20 ms until the completion callback has run or the deadline
        // passes.
        for (long end = System.currentTimeMillis() + wait; !done[0] && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null when the callback never ran within the wait.
        return done[0] ? shadowOf(notifications).getAllNotifications().get(0) : null;
    }

    /**
     * Base fields plus any name/value pairs; a pair with a base key overrides it. An odd number of
     * arguments makes fields[i + 1] run past the array and throw.
     */
    private static JSONObject from(String... fields) throws Exception {
        JSONObject msg = new JSONObject().put("thumbUrl", "").put("albumTitle", "Trip").put("userName", "Bob");
        for (int i = 0; i < fields.length; i += 2) msg.put(fields[i], fields[i + 1]);
        return msg;
    }

    /** The text a person reads: the notification's own layout where it has one, else its content text. */
    private String text(Notification n) {
        // Falls back to the content text when there is no custom layout.
        if (n.contentView == null) return shadowOf(n).getContentText().toString();
        // Inflates the custom layout into a throwaway FrameLayout and reads the TextView with id
        // text.
        View shown = n.contentView.apply(context, new FrameLayout(context));
        return ((TextView) shown.findViewById(R.id.text)).getText().toString();
    }

    private void check(int type, JSONObject msg, String text, Predicate<Intent> opens) throws Exception {
        Notification n = push(type, msg);
        assertEquals("type " + type, text, text(n));
        // The saved intents are the stack the notification starts: index 0 is below, index 1 is
        // the screen that opens.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(EversnapDrawerActivity.class.getName(), stack[0].getComponent().getClassName());
        assertTrue("type " + type + " opens " + stack[1], opens.test(stack[1]));
    }

    /**
     * An intent with no component never matches.
     */
    private static Predicate<Intent> screen(Class<?> activity) {
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName());
    }

    @Test
    public void eachTypeShowsItsTextAndOpensItsScreen() throws Exception {
        // The returned user id is what the profile-opening types must carry as KEY_USER_ID.
        long me = TestServer.signIn(context, "push-types@example.com", "Tia");
        check(1, from(), "Bob added a photo to Trip", ITEM);
        check(4, from(), "Bob added a video to Trip", ITEM);
        check(9, from(), "Bob added photos to Trip", ALBUM);
        check(3, from("userName2", "Cy"), "Bob and Cy joined your album Trip", ALBUM);
        check(12, from(), "Bob commented on your photo in Trip", COMMENTS);
        // Types 19 and 20 show the same text but open an item and the whole album respectively.
        check(19, from(), "Bob liked your Album in Trip", ITEM);
        check(20, from(), "Bob liked your Album in Trip", ALBUM);
        check(23, from(), "Bob liked your comment in Trip", COMMENTS);
        check(27, from("name", "Bob", "name2", "Cy"), "Bob and Cy tagged you in Trip", ITEM);
        check(29, from("name", "Bob", "targetName", "Di"), "Bob tagged Di in Trip", ALBUM);
        check(35, from("name", "Bob"), "Bob invited you to Trip", ALBUM);
        check(36, from(), "Bob asks for your pictures of Trip", i -> ALBUM.test(i) && i.hasExtra("OPEN_ASK_FOR_PICS"));
        check(38, from(), "Bob joined Trip", ALBUM);
        // the messages of the team: their text is the message sent with them
        JSONObject team = new JSONObject().put("message", "Look").put("title", "News");
        check(101, new JSONObject(team.toString()).put("albumID", 41), "A word from us", ALBUM);
        check(102, new JSONObject(team.toString()), "A word from us", screen(AccountSettingsActivity.class));
        check(103, new JSONObject(team.toString()), "A word from us", screen(ImportGalleryActivity.class));
        check(104, new JSONObject(team.toString()), "A word from us", i -> screen(ProfileActivity.class).test(i) && i.getIntExtra("KEY_USER_ID", 0) == me);
        check(100, new JSONObject(team.toString()).put("userID", me), "A word from us", i -> i.getIntExtra("KEY_USER_ID", 0) == me);
        check(105, new JSONObject(team.toString()), "A word from us", i -> screen(EversnapDrawerActivity.class).test(i) && i.getIntExtra("key_open_fragment", 0) == 5);
        check(106, new JSONObject(team.toString()).put("url", "https://help.example/new"), "Look",
                i -> Intent.ACTION_VIEW.equals(i.getAction()) && "https://help.example/new".equals(i.getDataString()));

        // suggested albums can be turned off in the settings
        Utils.setSuggestedAlbumNotificationsEnabled(context, false);
        // After the setting is turned off, a 500 ms wait passes without the completion callback,
        // so push returns null, and no notification is posted.
        assertEquals(null, push(105, new JSONObject(team.toString()), 500));
        assertEquals(0, shadowOf(notifications).size());
    }
}
