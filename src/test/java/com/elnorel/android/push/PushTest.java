package com.elnorel.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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
import com.elnorel.android.notification.GCMUtilities;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.receivers.ServiceReceiverGCM;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.NotificationService;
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
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        push.putExtra("content", content.toString());
        push.putExtra("msg", msg.toString());
        context.sendBroadcast(push);
        TestWait.until(() -> shadowOf((Application) context).peekNextStartedService() != null);
        Intent started = shadowOf((Application) context).getNextStartedService();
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
    public void theLikeInTheNotificationLikesThePhoto() throws Exception {
        TestServer.signIn(context, "push-like@example.com", "Lia");
        RestRequest rest = new RestRequest(context);
        long album = new JSONObject(rest.post(ElnorelAPI.ALBUMS_URL, new JSONObject().put("title", "Party"), 201).getBody()).getLong("id");
        long photo = new JSONObject(rest.postEntity(ElnorelAPI.PHOTOS_URL, MultipartEntityBuilder.create().addBinaryBody("media", new byte[] {1})
                .addTextBody("albumId", "" + album).build(), 201)).getJSONObject("photo").getLong("id");
        deliver(context, new JSONObject().put("albumId", album).put("itemId", photo),
                new JSONObject().put("type", 1).put("thumbUrl", "").put("albumTitle", "Party").put("userName", "Bob"));
        TestWait.until(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        // the expanded notification's first action button
        FrameLayout parent = new FrameLayout(context);
        LinearLayout actions = notification.bigContentView.apply(context, parent).findViewById(R.id.actions);
        assertEquals(2, actions.getChildCount());
        actions.getChildAt(0).performClick();
        Intent action = shadowOf(context).getNextStartedService();
        assertEquals(NotificationService.class.getName(), action.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, action).create().get().onHandleIntent(action);

        TestWait.until(() -> likes(rest, photo) == 1);
        assertEquals(0, shadowOf(notifications).size());
    }

    private static int likes(RestRequest rest, long photo) {
        try {
            return new JSONObject(rest.get(ElnorelAPI.URL_LIKES + "?objectId=" + photo + "&type=1", 200).getBody()).getJSONArray("likes").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aMessageOfAnUnknownTypeShowsNothingAndTheNextOneStillArrives() throws Exception {
        TestServer.signIn(context, "push-unknown@example.com", "Una");
        deliver(context, new JSONObject().put("albumId", 5), new JSONObject().put("type", 77).put("albumTitle", "Odd"));
        // one without its required fields
        deliver(context, new JSONObject(), new JSONObject().put("type", 12).put("thumbUrl", ""));
        deliver(context, new JSONObject().put("albumId", 5), new JSONObject().put("type", 3).put("albumTitle", "Trip").put("userName", "Ann"));
        TestWait.until(() -> shadowOf(notifications).size() == 1);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals("Ann joined your album Trip", shadowOf(shown.get(0)).getContentText().toString());
    }
}
