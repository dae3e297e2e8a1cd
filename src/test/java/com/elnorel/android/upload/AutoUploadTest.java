/*
 * Tests that AutouploadIntentService uploads files written into WSFolderUtil.mobiFolder for an
 * album set to upload two photos per batch with a one-minute timer. The first file schedules an
 * alarm; firing it and restarting the service uploads the file. A second file reaches the batch
 * size and uploads without any timer left behind. Phone supplies the user, album and bound
 * SyncService, and the sync starts the app queues are handed to that service while the test polls
 * the server's item count.
 */
package com.elnorel.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.elnorel.android.TestWait;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.services.AutouploadIntentService;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.WSFolderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

/** Photos that appear in the watched folder go up by themselves: every so many, or when the timer fires. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoUploadTest {

    @Test
    public void uploadsTheFolderEverySoManyFilesAndWhenTheTimerFires() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(context, "auto@staff.example"); // staff may use auto-upload
        long albumId = phone.album.getAlbumId();
        ContentValues settings = new ContentValues();
        settings.put("album_id", albumId);
        // The mode value is used as the app stores it. Two photos per upload, and a timer of "1",
        // which shows up as an alarm 60,000 ms ahead.
        settings.put("album_autoupload", "Manual Upload");
        settings.put("album_autouploadPhotoPerUpload", "2");
        settings.put("album_autouploadTimer", "1");
        DBCommand.updateAlbumDetails(context, settings);
        // Only the activity's setup is needed; the controller is not kept.
        Robolectric.buildActivity(FirstActivityContainer.class).setup();
        ServiceController<SyncService> sync = phone.syncService();
        // opening the album starts the watching of the folder; the user then leaves it
        phone.albumScreen().pause().stop().destroy();
        // The service is started with the start intent the app queued for it, as Android would
        // deliver it.
        ServiceController<AutouploadIntentService> auto = Robolectric.buildService(AutouploadIntentService.class, started(context))
                .create().startCommand(0, 1);

        // the first new file sets the timer; when it fires, what the folder holds goes up
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        Phone.write(photo, new File(WSFolderUtil.mobiFolder, "a.jpg"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        TestWait.until(() -> alarms.peekNextScheduledAlarm() != null);
        // The 2,000 ms tolerance covers the time spent between writing the file and this check.
        assertEquals(System.currentTimeMillis() + 60_000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 2000);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing the alarm queues another start of the auto-upload service; started() fetches it,
        // and it is delivered as start id 2.
        auto.withIntent(started(context)).startCommand(0, 2);
        // The | operator evaluates both sides on every poll, so queued sync starts are always
        // delivered before the server count is read.
        TestWait.until(() -> phone.deliverSyncStarts(sync) | phone.count(albumId) == 1);

        // the second new file makes two: the count is reached before the timer (a, already up, is not sent again)
        Phone.write(photo, new File(WSFolderUtil.mobiFolder, "b.jpg"));
        TestWait.until(() -> phone.deliverSyncStarts(sync) | phone.count(albumId) == 2 && DBCommand.getAllPendingMedia(context).isEmpty());
        // No scheduled alarm may still target the auto-upload service once the batch has gone up.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertNotEquals(AutouploadIntentService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    /** The next start command the app sent to the auto-upload service. */
    static Intent started(Context context) {
        for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AutouploadIntentService.class.getName())) return started;
        }
        throw new AssertionError("the auto-upload service was not started");
    }
}
