/*
 * One end-to-end import test. Phone sets up the user and album, two pictures and a video in DCIM,
 * and the MediaStore rows for each query, and marks dinner as already uploaded. The album's import
 * button starts ImportGalleryActivity for a result. The test builds that activity from the same
 * intent, checks the grid's day headers, order and album badge, selects beach and party, and
 * presses done. It then delivers the result back to the album screen, which queues both items and
 * starts the sync. The helpers find the importer's adapter and walk the view tree for a file's
 * cell.
 */
package com.elnorel.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.frags.importgallery.AdapterImportItems;
import com.elnorel.android.frags.importgallery.ImportCameraElement;
import com.elnorel.android.frags.importgallery.ImportItemsFrag;
import com.elnorel.android.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** From the album screen, the phone's photos and videos are picked by day and queued for upload with their durations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImportGalleryTest {

    @Test
    public void importsPicturesAndVideosFromTheGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The import screen reads the phone's storage, so both permissions are granted up front.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Phone phone = new Phone(context, "import@example.com");
        long now = System.currentTimeMillis();
        File beach = phone.picture("beach.jpg", 400), dinner = phone.picture("dinner.jpg", 300);
        // Beach is taken now and dinner three days ago; the video is also three days ago. That
        // gives two day headers, with only beach under the first.
        phone.mediaStore(false, new Object[]{1L, beach.getPath(), now}, new Object[]{2L, dinner.getPath(), now - 3 * Phone.DAY});
        // 4,500 ms long and 1,000 bytes in size.
        File party = phone.video("party.mp4", 4500, 1000);
        phone.mediaStore(true, new Object[]{3L, party.getPath(), now - 3 * Phone.DAY});
        phone.syncService();
        // The saved signature ties dinner to this album, which produces the badge checked below.
        DBCommand.saveUploadedItem(context, phone.album.getAlbumId(), FileUtil.getFileSignature(dinner));

        GalleryContainer album = phone.openAlbum();
        album.findViewById(R.id.empty_album_view_import_pictures).performClick();
        // The importer is built from the exact intent the album requested, so the result can be
        // routed back with it.
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        ImportGalleryActivity importer = Robolectric.buildActivity(ImportGalleryActivity.class, pick).setup().get();
        // The importer loads its items asynchronously; the map is null or empty until then.
        TestWait.until(() -> importer.getItemsByDateMap() != null && !importer.getItemsByDateMap().isEmpty());
        Screen.write(importer, "import");
        AdapterImportItems grid = adapter(importer);
        assertEquals(2, grid.getNumHeaders());
        assertEquals(Arrays.asList(beach.getPath(), dinner.getPath(), party.getPath()), paths(grid));
        assertEquals(1, grid.getCountForHeader(0));
        // the dinner went up to this album before
        TestWait.until(() -> cell(importer, dinner).albumBadge.getVisibility() == View.VISIBLE);
        assertEquals("In this album", cell(importer, dinner).albumBadge.getText().toString());
        cell(importer, beach).checkView.performClick();
        cell(importer, party).checkView.performClick();
        // Pressing done sets RESULT_OK and the result intent that is handed back to the album.
        shadowOf(importer).clickMenuItem(R.id.menu_done);
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());

        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, shadowOf(importer).getResultIntent());
        TestWait.until(() -> DBCommand.getAllPendingMedia(context).size() == 2);
        // Pending media come back in order: the picture, then the video.
        Media picture = DBCommand.getAllPendingMedia(context).get(0), video = DBCommand.getAllPendingMedia(context).get(1);
        assertEquals(beach.getPath(), picture.getFilePath());
        assertEquals(party.getPath(), video.getFilePath());
        assertEquals(ElementGallery.TypeElementGallery.VIDEO, video.getGalleryType());
        assertEquals(5, video.getRotation()); // 4.5 s, in whole seconds
        // The pending video carries the target album's id, read back through getUpdatedAt.
        assertEquals(phone.album.getAlbumId(), video.getUpdatedAt());
        assertTrue(startedSync(context));
    }

    /** Whether the sync of all pending items was started (and takes it off the started services). */
    static boolean startedSync(Context context) {
        for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SyncService.class.getName()) && SyncIntent.getType(started) == 3) return true;
        }
        return false;
    }

    /**
     * Finds the importer's ImportItemsFrag by its class-name tag; the casts fail if the activity
     * is not an ImportGalleryActivity.
     */
    static AdapterImportItems adapter(Activity activity) {
        return (AdapterImportItems) ((ImportItemsFrag) ((ImportGalleryActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(ImportItemsFrag.class.getName())).adapter;
    }

    /**
     * Every item's path in the adapter's order, across all day headers.
     */
    static List<String> paths(AdapterImportItems grid) {
        List<String> paths = new ArrayList<>();
        for (ImportCameraElement element : grid.getAllItems()) paths.add(element.getPath());
        return paths;
    }

    /** The grid cell that shows the file. */
    static AdapterImportItems.HolderThumb cell(Activity activity, File file) {
        List<View> views = new ArrayList<>(Collections.singletonList(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getTag() instanceof AdapterImportItems.HolderThumb) {
                AdapterImportItems.HolderThumb holder = (AdapterImportItems.HolderThumb) view.getTag();
                if (adapter(activity).getItem(holder.position).getPath().equals(file.getPath())) return holder;
            }
            if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
        }
        throw new AssertionError("no cell shows " + file);
    }
}
