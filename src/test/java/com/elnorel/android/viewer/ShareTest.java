/*
 * Checks getting an item out of the app: saving photos to the public Pictures folder, handing a
 * photo or the album collage to another app through a share intent, and answering a push
 * notification that asks for photos. Share targets are fake activities that install registers with
 * Robolectric's package manager. Every file check compares bytes with what the test server serves
 * at the item's image_full address, read by served. Before each test the file provider is renewed,
 * the sync service is made and storage permissions are granted. After each test the application is
 * marked a regular user again.
 */
package com.elnorel.android.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.gallery.ShareCollageDialogFragment;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.notification.types.NotificationAskForPics;
import com.elnorel.android.task.GetAlbumListTask;
import com.elnorel.android.util.DialogSelectAppUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: saving the current item to the phone; sharing it, and the album's collage; answering an ask for photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {

    @Before
    public void setUp() throws Exception {
        Fixture.freshFileProvider();
        Fixture.syncService();
        // Saving to Pictures and writing the shared copy both use storage, so read and write
        // permission are granted before each test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs after every test, whatever happened in it, so the next test starts with the application
     * marked as a regular user.
     */
    @After
    public void aRegularUser() {
        EversnapApplication.markRegularUser();
    }

    /** An app on the phone that takes what is shared to it. */
    private static void install(String packageName) {
        ComponentName activity = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(Fixture.app().getPackageManager()).addActivityIfNotPresent(activity);
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                // addDataType declares a checked exception; any failure is rethrown unchecked, so
                // install needs no throws clause.
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Fixture.app().getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
    }

    /**
     * Reads the whole body at the URL, closing the stream even on failure, for a byte-by-byte
     * comparison with files on the phone.
     */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Saves two photos in turn, the second after the pager moves to it. Each must land in
     * Pictures/Keepers as picture_<id>.jpg with the same bytes the server serves.
     */
    @Test
    public void theCurrentPhotoIsSavedToThePhone() throws Exception {
        TestServer.signIn(Fixture.app(), "share-download@example.com", "Sid");
        long album = Fixture.album("Keepers");
        long first = Fixture.photo(album, Color.RED);
        long second = Fixture.photo(album, Color.BLUE);
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        activity.getMediumFragment().menuButton.performClick();
        activity.getMediumFragment().moreMenu.getMenu().performIdentifierAction(R.id.download, 0);
        // The first save is awaited through its toast before the pager moves, so the two downloads
        // do not overlap.
        TestWait.until(() -> activity.getString(R.string.photo_saved).equals(Fixture.toast()));
        activity.getMediumFragment().viewPager.setCurrentItem(1);
        activity.getMediumFragment().menuButton.performClick();
        activity.getMediumFragment().moreMenu.getMenu().performIdentifierAction(R.id.download, 0);

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Keepers");
        File firstFile = new File(folder, "picture_" + first + ".jpg"), secondFile = new File(folder, "picture_" + second + ".jpg");
        // Only the second file is awaited, since the toast already marked the first one saved.
        TestWait.until(() -> secondFile.length() > 0);
        assertArrayEquals(served(Fixture.single(first, 1).getString("image_full")), Files.readAllBytes(firstFile.toPath()));
        assertArrayEquals(served(Fixture.single(second, 1).getString("image_full")), Files.readAllBytes(secondFile.toPath()));
    }

    /**
     * Installs a mail app, opens the share dialog and chooses the mail entry from it.
     */
    @Test
    public void theCurrentPhotoIsHandedToTheChosenAppWithItsLink() throws Exception {
        install("com.example.mail");
        TestServer.signIn(Fixture.app(), "share-photo@example.com", "Shay");
        long album = Fixture.album("Shared");
        long photo = Fixture.photo(album, Color.ORANGE);
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);

        Fixture.page(activity).findViewById(R.id.share_button).performClick();
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Walks the dialog's entries until the mail package appears; that index is the position to
        // click, since other entries may come first.
        int mail = 0;
        while (!((DialogSelectAppUtil.ShareOptions) apps.getAdapter().getItem(mail)).getPackageName().equals("com.example.mail")) mail++;
        apps.performItemClick(null, mail, mail);

        // The started intent names mail's ShareActivity and carries the photo's share link in its
        // text. Its stream is a content URI from the app's provider, whose path points at the copy
        // in external_cache/shared.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail.ShareActivity", sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(ElnorelAPI.getShareBaseUrl() + "/picture/" + photo));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elnorel.android.provider", stream.getAuthority());
        File shared = new File(new File(activity.getExternalCacheDir(), "shared"), "picture_" + photo + ".jpg");
        assertEquals("/external_cache/shared/" + shared.getName(), stream.getPath());
        // The shared copy must hold the server's full image bytes.
        assertArrayEquals(served(Fixture.single(photo, 1).getString("image_full")), Files.readAllBytes(shared.toPath()));
    }

    /** The collage goes to apps that use hashtags with the album's hashtags, and to mail without them. */
    @Test
    public void theCollageSharesWithHashtagsWhereTheyAreUsed() throws Exception {
        // Two share targets are installed: com.twitter.android, which gets the hashtags, and the
        // mail package, which does not.
        install("com.twitter.android");
        install("com.google.android.gm");
        long user = TestServer.signIn(Fixture.app(), "share-collage@staff.example", "Col");
        long albumId = Fixture.album("Picnic");
        // The eighteen photos differ in red value, 0, 14, 28 up to 238, so no two have the same
        // color; the collage waits until all 18 are in the list.
        for (int i = 0; i < 18; i++) Fixture.photo(albumId, new Color(i * 14, 90, 200));
        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        // The album list task fills the local database, and the wait for the album row lets
        // hashtags be set on it; the user id is cast to int for the task.
        new GetAlbumListTask(Fixture.app(), (int) user, null).execute();
        TestWait.until(() -> DBCommand.getAlbum(Fixture.app(), albumId) != null);
        Album album = DBCommand.getAlbum(Fixture.app(), albumId);
        // The hashtag is set and saved only in the local album row, before the gallery opens.
        album.setHashtags("#picnic");
        DBCommand.saveAlbum(Fixture.app(), album);
        ActivityController<GalleryContainer> screen = Robolectric.buildActivity(GalleryContainer.class, IntentGalleryFactory.createAlbumIntent(albumId, null)).setup();
        GalleryContainer activity = screen.get();
        TestWait.until(() -> activity.getThumbsFragment() != null && activity.getThumbsFragment().getThumbAdapter().getElements().size() == 18);

        ListView grid = activity.findViewById(android.R.id.list);
        // Scrolling the grid to its last item is what brings up the ShareCollage dialog in the
        // thumbs fragment's child fragment manager.
        grid.setSelection(grid.getCount() - 1);
        TestWait.until(() -> activity.getThumbsFragment().getChildFragmentManager().findFragmentByTag("ShareCollage") != null);
        ShareCollageDialogFragment collage = (ShareCollageDialogFragment) activity.getThumbsFragment().getChildFragmentManager().findFragmentByTag("ShareCollage");
        // The buttons are used only once the collage file exists and is not empty.
        TestWait.until(() -> collage.collageFile != null && collage.collageFile.length() > 0);

        collage.twitterButton.performClick();
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        String link = ElnorelAPI.getBaseUrl() + "/share/" + Fixture.code(albumId);
        // The text is the invitation with the album title, the share link built from the album's
        // code, then the hashtags after a space.
        assertEquals("Join my album \"Picnic\": " + link + " #picnic", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.elnorel.android.provider", ((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // Stopping the screen must leave the collage file in place; the screen is then started
        // again for the second share.
        screen.pause().stop();
        assertTrue("the app shared to still reads the collage", collage.collageFile.length() > 0);
        screen.start().resume();

        collage.gmailButton.performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        // Mail gets the same text ending in the space that came before the hashtags, with nothing
        // after it.
        assertEquals("Join my album \"Picnic\": " + link + " ", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the ask twice from its push intent. The first time, the positive button starts
     * ImportGalleryActivity, and the server has no "no more" answer from this user. The second
     * time, the negative button makes the server record that answer, and nothing is started.
     */
    @Test
    public void anAskForPhotosIsAnsweredWithPhotosOrWithNoMore() throws Exception {
        TestServer.signIn(Fixture.app(), "share-asked@example.com", "Ada");
        long albumId = Fixture.album("Reunion");
        NotificationAskForPics ask = new NotificationAskForPics(20);
        ask.setAlbumId(albumId);
        ask.setAlbumTitle("Reunion");
        ask.setOtherUsers("Bea");

        GalleryContainer activity = Robolectric.buildActivity(GalleryContainer.class, ask.createIntent(Fixture.app(), "push-notification")).setup().get();
        // One second of looper time runs delayed work before the dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Reunion"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ImportGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestServer.get().saidNoMore(albumId, "share-asked@example.com"));

        GalleryContainer again = Robolectric.buildActivity(GalleryContainer.class, ask.createIntent(Fixture.app(), "push-notification")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The new dialog must be a different object from the first, so the wait cannot be met by
        // the dialog already answered.
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Reunion"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestWait.until(() -> TestServer.get().saidNoMore(albumId, "share-asked@example.com"));
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
