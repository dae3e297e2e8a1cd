/*
 * Covers the push path end to end. deliver sends the RECEIVE broadcast that the push service would
 * send, waits for the receiver to start a service, and runs that ServiceReceiverGCM by hand, since
 * Robolectric only records started services. The tests then check device registration and its
 * expiry, the notification built for a comment and its tap stack, that each like button in a
 * notification likes its own photo, that each tap opens the notified item in GalleryContainer, and
 * that a bad message does not block the next one. Photos and albums are created through
 * RestRequest with the signed-in user's credentials before pushing.
 */
package com.elnorel.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.frags.gallery.GalleryMediaFragment;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.notification.GCMUtilities;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.receivers.ServiceReceiverGCM;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.NotificationService;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.ui.gallery.SlidingLayer;
import com.elnorel.android.util.ElnorelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Push notifications: the device's registration, a message as the push service delivers it, the like in the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A message as the push service hands it to the app: the broadcast, then the service it starts; returns that service. */
    static ServiceController<ServiceReceiverGCM> deliver(Context context, JSONObject content, JSONObject msg) {
        // Setting the package keeps the broadcast inside the app, so only its own receiver gets
        // it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        push.putExtra("content", content.toString());
        push.putExtra("msg", msg.toString());
        context.sendBroadcast(push);
        TestWait.until(() -> shadowOf((Application) context).peekNextStartedService() != null);
        Intent started = shadowOf((Application) context).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1; the controller is returned so a test
        // can check later that the service stopped itself.
        return Robolectric.buildService(ServiceReceiverGCM.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theDeviceRegistersOnceWithTheServerForAWeek() {
        String email = "push-register@example.com";
        TestServer.signIn(context, email, "Reg");
        SharedPreferences preferences = ElnorelPref.getPreferences(context);
        // as the main screen does when no registration is kept
        GCMUtilities.registerInBackground(context, context.getString(R.string.google_project_sender_id));
        TestWait.until(() -> TestServer.get().getDevices(email).size() == 1);
        String id = GCMUtilities.getRegistrationId(preferences);
        assertTrue(id.startsWith("local-"));
        assertEquals(id, TestServer.get().getDevices(email).values().iterator().next());
        long expiry = preferences.getLong("gcm_expir_date", 0) - System.currentTimeMillis();
        // The stored expiry must fall between six days (518,400,000 ms) and seven days
        // (604,800,000 ms) from now.
        assertTrue(expiry > 6 * 24 * 3600 * 1000L && expiry <= 7 * 24 * 3600 * 1000L);

        // a week later it counts as gone (the main screen's start then registers anew)
        preferences.edit().putLong("gcm_expir_date", System.currentTimeMillis() - 1).commit();
        assertEquals("", GCMUtilities.getRegistrationId(preferences));
        // logging out gives the id back
        preferences.edit().putLong("gcm_expir_date", System.currentTimeMillis() + 1000000).commit();
        GCMUtilities.unregister(context);
        assertEquals("", GCMUtilities.getRegistrationId(preferences));
    }

    @Test
    public void aMessageBecomesItsNotificationWhichOpensTheCommentsOverTheMainScreen() throws Exception {
        TestServer.signIn(context, "push-comment@example.com", "Pia");
        // The thumb points at an image on the test server, so the large icon can actually be
        // downloaded.
        String thumb = TestServer.get().getBaseUrl() + "img/anon.png";
        ServiceController<ServiceReceiverGCM> service = deliver(context, new JSONObject().put("albumId", 41).put("itemId", 7).put("itemType", 1),
                new JSONObject().put("type", 12).put("thumbUrl", thumb).put("albumTitle", "Trip").put("userName", "Bob"));
        TestWait.until(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob commented on your photo in Trip", shadowOf(notification).getContentText().toString());
        assertEquals("Elnorel", shadowOf(notification).getContentTitle().toString());
        // the picture of the message, loaded
        assertTrue(notification.getLargeIcon() != null);
        // the service is done with the message, and the screens hear of it
        TestWait.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> "NOTIFICATION_RECEIVED".equals(i.getAction())));

        // tapped: the photo's comments, the main screen below them
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(EversnapDrawerActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("com.elnorel.android.intent.action.openAlbum", opened[1].getAction());
        assertEquals(41, opened[1].getLongExtra("album_id", 0));
        assertTrue(opened[1].getBooleanExtra("gallery_open_comments", false));
        assertEquals(12, opened[1].getIntExtra("OPEN_SCREEN_FROM_NOTIICATION_TYPE", 0));
    }

    @Test
    public void eachPhotoNotificationsLikeLikesItsOwnPhoto() throws Exception {
        TestServer.signIn(context, "push-like@example.com", "Lia");
        RestRequest rest = new RestRequest(context);
        long album = new JSONObject(rest.post(ElnorelAPI.ALBUMS_URL, new JSONObject().put("title", "Trip"), 201).getBody()).getLong("id");
        long first = photo(rest, album), second = photo(rest, album);
        // Two type 1 pushes, one per photo, so both notifications are shown at the same time.
        Notification[] shown = {push(album, first, 1), push(album, second, 1)};

        for (int i = 0; i < 2; i++) {
            // the expanded notification's first action button
            LinearLayout actions = shown[i].bigContentView.apply(context, new FrameLayout(context)).findViewById(R.id.actions);
            assertEquals(2, actions.getChildCount());
            actions.getChildAt(0).performClick();
            // The button's PendingIntent is only recorded as a started service, so the
            // NotificationService is built and its onHandleIntent called directly.
            Intent action = shadowOf(context).getNextStartedService();
            assertEquals(NotificationService.class.getName(), action.getComponent().getClassName());
            Robolectric.buildService(NotificationService.class, action).create().get().onHandleIntent(action);
            // Handling the action removes that notification.
            assertTrue(!shadowOf(notifications).getAllNotifications().contains(shown[i]));
        }
        // One like on each photo shows that the first notification's button did not like the
        // second photo.
        TestWait.until(() -> likes(rest, first) == 1 && likes(rest, second) == 1);
        assertTrue(shadowOf(notifications).getAllNotifications().stream().noneMatch(n -> n.bigContentView != null));
    }

    /**
     * Counts the likes on a photo, using type=1 in the query; checked exceptions are wrapped so
     * that this can run inside a wait lambda.
     */
    private static int likes(RestRequest rest, long photo) {
        try {
            return new JSONObject(rest.get(ElnorelAPI.URL_LIKES + "?objectId=" + photo + "&type=1", 200).getBody()).getJSONArray("likes").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void eachTapOpensTheNotifiedItemAndTheCommentPushItsComments() throws Exception {
        TestServer.signIn(context, "push-taps@example.com", "Tia");
        // the sync service that the viewer binds
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, SyncService.class),
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
        RestRequest rest = new RestRequest(context);
        long album = new JSONObject(rest.post(ElnorelAPI.ALBUMS_URL, new JSONObject().put("title", "Trip"), 201).getBody()).getLong("id");
        long[] photos = {photo(rest, album), photo(rest, album), photo(rest, album)};
        // The pushes are interleaved: a type 9 push with item 0 and a comment push sit between the
        // single-photo ones, so each notification must keep its own item.
        Notification second = push(album, photos[1], 1), several = push(album, 0, 9);
        Notification third = push(album, photos[2], 1), comment = push(album, photos[0], 12);

        // Each row pairs a notification with the photo it should open.
        for (Object[] tap : new Object[][] {{second, photos[1]}, {comment, photos[0]}, {third, photos[2]}}) {
            Intent[] opened = shadowOf(((Notification) tap[0]).contentIntent).getSavedIntents();
            // The top of the saved stack is the viewer intent, which is started on its own.
            GalleryContainer viewer = Robolectric.buildActivity(GalleryContainer.class, opened[opened.length - 1]).setup().get();
            // the album's items come in behind the notified one
            TestWait.until(() -> shown(viewer) != null && viewer.getMediumFragment().elements.size() == 3);
            assertEquals((long) tap[1], shown(viewer).getMediaItem().getMediaId());
            SlidingLayer comments = shown(viewer).getView().findViewById(R.id.sliding_layer);
            // The comments layer is open only for the comment push.
            assertEquals(tap[0] == comment, comments.isOpened());
        }
    }

    /**
     * Returns null while the medium fragment or its pager adapter is missing; otherwise the
     * fragment of the page now shown.
     */
    private GalleryMediaFragment shown(GalleryContainer viewer) {
        GalleryMediumFragment medium = viewer.getMediumFragment();
        if (medium == null || medium.getPagerAdapter() == null) return null;
        return medium.getPagerAdapter().getActiveFragment(medium.viewPager.getCurrentItem());
    }

    /**
     * Snapshots the notifications before delivering, waits for the count to grow, then returns the
     * first notification that was not there before.
     */
    private Notification push(long album, long item, int type) throws Exception {
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        deliver(context, new JSONObject().put("albumId", album).put("itemId", item).put("itemType", 1),
                new JSONObject().put("type", type).put("thumbUrl", "").put("albumTitle", "Trip").put("userName", "Marta"));
        TestWait.until(() -> shadowOf(notifications).size() > before.size());
        return shadowOf(notifications).getAllNotifications().stream().filter(n -> !before.contains(n)).findFirst().get();
    }

    /**
     * Uploads a one-byte multipart photo into the album, expecting 201, and returns the id from
     * the response's photo object.
     */
    private static long photo(RestRequest rest, long album) throws Exception {
        return new JSONObject(rest.postEntity(ElnorelAPI.PHOTOS_URL, MultipartEntityBuilder.create().addBinaryBody("media", new byte[] {1})
                .addTextBody("albumId", "" + album).build(), 201)).getJSONObject("photo").getLong("id");
    }

    @Test
    public void aMessageOfAnUnknownTypeShowsNothingAndTheNextOneStillArrives() throws Exception {
        TestServer.signIn(context, "push-unknown@example.com", "Una");
        // Type 77 is not handled, and the next message lacks the content fields it needs; neither
        // may block the valid message after them.
        deliver(context, new JSONObject().put("albumId", 5), new JSONObject().put("type", 77).put("albumTitle", "Odd"));
        // one without its required fields
        deliver(context, new JSONObject(), new JSONObject().put("type", 12).put("thumbUrl", ""));
        deliver(context, new JSONObject().put("albumId", 5), new JSONObject().put("type", 3).put("albumTitle", "Trip").put("userName", "Ann"));
        // Exactly one notification results, and it comes from the third, valid message.
        TestWait.until(() -> shadowOf(notifications).size() == 1);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals("Ann joined your album Trip", shadowOf(shown.get(0)).getContentText().toString());
    }
}
