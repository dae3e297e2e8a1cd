/*
 * Checks that deleting a photo is recorded in the local MEDIA table first and then carried out on
 * the server by the sync service. It also checks how that queue handles rows that have already
 * been tried too many times and rows the server refuses. Each test builds and binds a fresh
 * service in setUp and drives it by hand, either by draining the app's start intents or by
 * starting it with a forced-refresh intent. Server state is then polled through Fixture.single
 * until it matches.
 */
package com.elnorel.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.elnorel.android.R;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.db.DAOMedia;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.services.SyncService;

import java.awt.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: deleting a photo or video: queued here, sent by the sync service; the queue's retry limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeleteTest {

    /**
     * Controller for the service built in setUp; the tests start it themselves, so it runs only
     * when they call startCommand.
     */
    private ServiceController<SyncService> service;

    @Before
    public void setUp() {
        // A new service per test, created and registered for bindService so the app's binds reach
        // this instance.
        service = Fixture.syncService();
    }

    @Test
    public void aPhotoDeletedInTheViewerIsDeletedOnTheServerBySync() throws Exception {
        TestServer.signIn(Fixture.app(), "delete-viewer@example.com", "Dan");
        long album = Fixture.album("Clutter");
        long photo = Fixture.photo(album, Color.RED);
        Fixture.photo(album, Color.BLUE);
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        GalleryMediumFragment medium = activity.getMediumFragment();

        // The delete action lives in the overflow menu, so the menu button is clicked before the
        // item is performed.
        medium.menuButton.performClick();
        medium.moreMenu.getMenu().performIdentifierAction(R.id.delete, 0);
        // Confirms the deletion dialog; the viewer fragment leaving the screen is taken as the
        // sign that the local step is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> !medium.isAdded());

        // Nothing reaches the server until the start intents the app queued are handed to the
        // service here.
        Fixture.deliverStarts(service);
        // Type 1 asks the photos endpoint; null means the server no longer returns the photo.
        TestWait.until(() -> Fixture.single(photo, 1) == null);
        // Both the pending-media list and the status-2 rows must drain, so the test ends only once
        // the local queue is empty too.
        TestWait.until(() -> DBCommand.getAllPendingMedia(Fixture.app()).isEmpty() && pendingDeletes() == 0);
    }

    /**
     * Counts MEDIA rows whose status is 2, read straight from the database rather than through
     * DBCommand.
     */
    private static int pendingDeletes() {
        DBManager manager = DBManager.getInstance();
        try {
            return manager.getDatabase().rawQuery("SELECT _id FROM MEDIA WHERE status = 2", null).getCount();
        } finally {
            // Runs even when the query throws, so every getDatabase here is matched by a
            // closeDatabase.
            manager.closeDatabase();
        }
    }

    /** A deletion that failed three times is not sent again; one the server refuses is dropped. */
    @Test
    public void theQueueSendsDeletionsBelowTheRetryLimitAndDropsRefusedOnes() throws Exception {
        // The owner makes the album and the first photo, so that photo belongs to someone other
        // than the member who queues its deletion later.
        TestServer.signIn(Fixture.app(), "delete-owner@example.com", "Olly");
        long album = Fixture.album("Shared");
        long others = Fixture.photo(album, Color.YELLOW);
        String code = Fixture.code(album);
        // Signing in again switches the phone to the member; everything after this is done as that
        // user.
        TestServer.signIn(Fixture.app(), "delete-member@example.com", "Mo");
        Fixture.join(code);
        long mine = Fixture.photo(album, Color.GREEN);
        long stuck = Fixture.photo(album, Color.MAGENTA);

        // Each queue call returns the local row id, which the asserts below use to check whether
        // the row survived.
        long mineRow = DBCommand.queueMediaDeletion(Fixture.app(), mine, ElementGallery.TypeElementGallery.PICTURE, null);
        long stuckRow = DBCommand.queueMediaDeletion(Fixture.app(), stuck, ElementGallery.TypeElementGallery.PICTURE, null);
        long othersRow = DBCommand.queueMediaDeletion(Fixture.app(), others, ElementGallery.TypeElementGallery.PICTURE, null);
        ContentValues attempts = new ContentValues();
        // Puts the stuck row's attempt counter at 3 directly in the table, as if three earlier
        // sends had failed.
        attempts.put("delete_attempt", 3);
        DBManager manager = DBManager.getInstance();
        new DAOMedia(manager.getDatabase()).updateMedia(attempts, stuckRow);
        manager.closeDatabase();

        // Starts the service directly with a forced-refresh intent instead of waiting for the app
        // to start it.
        service.withIntent(SyncIntent.buildForceRefreshIntent(true, 2, Fixture.app())).startCommand(0, 1);
        // Waits for the member's own photo to disappear from the server and for the refused row to
        // leave the local table.
        TestWait.until(() -> Fixture.single(mine, 1) == null && DBCommand.getMedia(Fixture.app(), othersRow) == null);
        assertNull(DBCommand.getMedia(Fixture.app(), mineRow));
        // The refused deletion removes only the local row; the owner's photo is still on the
        // server.
        assertNotNull(Fixture.single(others, 1));
        // Gives the service extra time, so that a send of the stuck row would have shown up on the
        // server before it is checked.
        Thread.sleep(500);
        assertNotNull(Fixture.single(stuck, 1));
        // The stuck row is still in the table after the sync, and its count is still 3.
        assertEquals(3, DBCommand.getMedia(Fixture.app(), stuckRow).getCount());
        // The service's own pending-delete query leaves out the row at the limit.
        assertFalse(service.get().getPendingDeleteIds(DBManager.getInstance().getDatabase()).contains(stuckRow));
        DBManager.getInstance().closeDatabase();
    }
}
