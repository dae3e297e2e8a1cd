/*
 * Tests the three ways to set a profile picture: a camera shot sent through a crop app, a gallery
 * image with no crop app, and the picture of a linked Facebook account. Each test signs a user in
 * on the TestServer, opens the picture dialog from the account settings, and feeds the activity
 * the results it would get back from other apps. It then saves through saveAndFetchThePicture.
 * That helper checks that the stored thumb URL changed, downloads the picture the server now
 * serves, and compares its centre colour with the colour that was put in.
 */
package com.elnorel.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.prefs.ElnorelPref;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The profile picture, from the camera with its crop, the gallery or Facebook, uploaded on save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfilePictureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test and clears the Facebook SDK's current token, so a session set up by
     * one test cannot make the Facebook button work in the next.
     */
    @After
    public void noFacebookSession() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * A 300x300 ARGB bitmap filled with one colour, so any pixel, including the centre sampled
     * after the server scales or crops it, carries that colour.
     */
    private static Bitmap plain(int color) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The same single-colour bitmap as JPEG bytes at quality 90, for writing into the gallery or
     * handing to the server; the lossy encoding is why colours are compared with a tolerance.
     */
    private static byte[] jpeg(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        plain(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * setup() drives the activity through create, start and resume before the button is clicked;
     * the dialog the click opens is then reached with ShadowDialog.getLatestDialog().
     */
    private AccountSettingsActivity openPictureDialog() {
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, new Intent(app, AccountSettingsActivity.class)).setup().get();
        settings.findViewById(R.id.edit_profile_picture_button).performClick();
        return settings;
    }

    /** Saves, and returns the colour in the middle of the picture that the server now shows for the user. */
    private int saveAndFetchThePicture(AccountSettingsActivity settings) throws Exception {
        // Keeps the thumb stored before the save, so the assertion below can show that the save
        // really replaced it.
        String before = ElnorelPref.getPreferences(app).getString("user_thumb", "");
        settings.findViewById(R.id.fbButtonProfileSetup).performClick();
        // The activity finishing with result code 3 is taken as the end of the save; the stored
        // thumb is only read after that.
        TestWait.until(settings::isFinishing);
        assertEquals(3, shadowOf(settings).getResultCode());
        String thumb = ElnorelPref.getPreferences(app).getString("user_thumb", "");
        // The new thumb must differ from the old one and lie under the test server's media/users/
        // path; on failure the message shows the thumb itself.
        assertTrue(thumb, !thumb.equals(before) && thumb.startsWith(TestServer.get().getBaseUrl() + "media/users/"));
        try (InputStream in = new URL(thumb).openStream()) {
            // Only the centre pixel is sampled, which stays inside the picture whatever scaling or
            // cropping the server applies.
            Bitmap shown = BitmapFactory.decodeStream(in);
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        }
    }

    /**
     * Passes when each of red, green and blue is within 15 of the expected value; alpha is
     * ignored. For example, expected 0x33 and actual 0x3a differ by 7 and pass. A failure prints
     * the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    @Test
    public void aCameraPictureIsCroppedAndUploaded() throws Exception {
        TestServer.signIn(app, "picture-camera@example.com", "Ann");
        // Only the camera permission is granted here, so the storage permission still has to be
        // requested and the test can answer that request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers a crop activity that accepts the CROP action with the DEFAULT category on
        // content URIs, so the package manager resolves a crop app and the app takes the crop path
        // after the camera.
        ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter cropFilter = new IntentFilter("com.android.camera.action.CROP");
        cropFilter.addCategory(Intent.CATEGORY_DEFAULT);
        cropFilter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(crop, cropFilter);

        AccountSettingsActivity settings = openPictureDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.open_camera_button).performClick();
        // the storage is asked for first; once allowed, the camera opens
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS; it is taken off the queue here, so the next started activity
        // is the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(settings).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent camera = shadowOf(settings).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // RESULT_OK with no data, as a real camera returns when it has written the photo to the
        // EXTRA_OUTPUT URI it was given.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The crop request is wrapped in a chooser; its data must be the URI the camera wrote to,
        // which proves the crop works on the photo just taken.
        Intent cropRequest = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropRequest.getData());
        // The crop app's answer carries the cropped bitmap under the "data" extra; its colour is
        // what the server should end up showing.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", plain(0xff3366cc)));
        assertColor(0xff3366cc, saveAndFetchThePicture(settings));
    }

    @Test
    public void aGalleryPictureWithoutACropAppAndTheFacebookPictureAreUploaded() throws Exception {
        TestServer.signIn(app, "picture-gallery@example.com", "Ann");
        AccountSettingsActivity settings = openPictureDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_profile_picture_button).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a picture in the phone's gallery
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "red.jpg");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            out.write(jpeg(0xffcc2222));
        }
        // No crop activity is registered in this test, so the picked URI's image has to be
        // uploaded as it is.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertColor(0xffcc2222, saveAndFetchThePicture(settings));

        // a user whose Facebook account is linked on the server takes its picture
        TestServer.get().addFacebookAccount("fb-token-picture", "fb2001", "picture-gallery@example.com", "Ann", "Tester", jpeg(0xff22aa44));
        // The login call carries the Facebook token, which links the account on the server.
        Api.call("", "", "POST", "login/", "{\"user\":{\"email\":\"picture-gallery@example.com\",\"password\":\"secret12\",\"fbToken\":\"fb-token-picture\"}}");
        // The SDK's current token uses the same token string and Facebook user id as the
        // server-side account, so the app sees an active Facebook session that matches it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-picture", FacebookSdk.getApplicationId(), "fb2001",
                Collections.singletonList("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null));
        // A fresh settings activity is built, because the previous one finished when it saved.
        settings = openPictureDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_profile_picture_facebook_button).performClick();
        assertColor(0xff22aa44, saveAndFetchThePicture(settings));
    }
}
