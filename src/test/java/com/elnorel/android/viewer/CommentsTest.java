/*
 * Exercises the comment panel of the item viewer and the sync path behind it. A test signs in,
 * builds an album with a photo and server-side comments through Fixture, opens the viewer at the
 * first item and opens comments. Rows are found by their text with row. Each action is checked on
 * screen, in the local comment rows read through DBCommand, and in the comments the server holds
 * for the photo. New comments reach the server only after Fixture.deliverStarts is called on the
 * SyncService made before each test, so a test can first look at a comment still marked SENDING.
 */
package com.elnorel.android.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnorel.android.R;
import com.elnorel.android.Screen;
import com.elnorel.android.TestServer;
import com.elnorel.android.TestWait;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.commands.Command;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.gallery.adapters.ListCommentsAdapter;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.util.ElnorelAPI;

import java.awt.Color;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Job 2: the comments of an item: read, written (sent by the sync service), deleted, liked; and the states a comment goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentsTest {

    /**
     * Made fresh before each test; tests pass it to Fixture.deliverStarts, and the state test
     * calls its service directly.
     */
    private ServiceController<SyncService> service;

    @Before
    public void setUp() {
        service = Fixture.syncService();
    }

    /** The comment row showing text, once it shows. */
    private static View row(View page, String text) {
        ListView list = page.findViewById(R.id.listview_comments);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Fixture.text(list.getChildAt(i), R.id.item_info_view).endsWith(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Clicks the comment button on the viewer's current page and returns that page, where the
     * comment list and input live.
     */
    private static View openComments(GalleryContainer activity) {
        View page = Fixture.page(activity);
        page.findViewById(R.id.comment_button).performClick();
        return page;
    }

    @Test
    public void aWrittenCommentIsShownAtOnceAndSentByTheSyncService() throws Exception {
        TestServer.signIn(Fixture.app(), "comments-write@example.com", "Walt");
        long album = Fixture.album("Picnic");
        long photo = Fixture.photo(album, Color.ORANGE);
        Fixture.comment(photo, 1, "Sunny");
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        View page = openComments(activity);
        // The wait also needs the one existing comment in the local database, so the count after
        // sending starts from a known one.
        TestWait.until(() -> row(page, "Sunny") != null
                && DBCommand.getComments(Fixture.app(), photo, ElementGallery.TypeElementGallery.PICTURE).size() == 1);

        ((EditText) page.findViewById(R.id.edit_text_comment)).setText("Lovely light");
        page.findViewById(R.id.imageview_send_comment).performClick();
        // The new row is expected on screen before the sync service has run.
        TestWait.until(() -> row(page, "Lovely light") != null);
        // The count text, with its leading space, already includes the unsent comment, while the
        // server still holds only the first.
        assertEquals(" 2 comments", Fixture.text(page, R.id.likes_and_comments));
        assertEquals(1, Fixture.comments(photo, 1).length());
        CommentItem stored = null;
        for (CommentItem c : DBCommand.getComments(Fixture.app(), photo, ElementGallery.TypeElementGallery.PICTURE)) {
            if (c.getText().equals("Lovely light")) stored = c;
        }
        // The stored row, found by its text, stays SENDING until the service runs.
        assertEquals(CommentItem.StatusComment.SENDING, stored.getStatus());

        Fixture.deliverStarts(service);
        TestWait.until(() -> Fixture.comments(photo, 1).length() == 2);
        // Index 1 is the new comment, after the one made before the screen opened.
        assertEquals("Lovely light", Fixture.comments(photo, 1).getJSONObject(1).getString("comment"));
        // The local id comes from the row read while sending; after the service runs, that row is
        // read again by id until its status is OK.
        long localId = stored.getCommentId();
        TestWait.until(() -> DBCommand.getComment(localId).getStatus() == CommentItem.StatusComment.OK);
        Screen.write(activity, "viewer-comments");

        // a second one, sent too; then the first is deleted at once, on the server as well
        ((EditText) page.findViewById(R.id.edit_text_comment)).setText("Golden hour");
        page.findViewById(R.id.imageview_send_comment).performClick();
        Fixture.deliverStarts(service);
        // The wait needs every local comment OK and three on the server, so the delete that
        // follows acts on a sent comment.
        TestWait.until(() -> DBCommand.getComments(Fixture.app(), photo, ElementGallery.TypeElementGallery.PICTURE).stream()
                .allMatch(c -> c.getStatus() == CommentItem.StatusComment.OK) && Fixture.comments(photo, 1).length() == 3);
        // On an own comment, reply_button is the delete control in these tests; it removes the row
        // and the server copy.
        row(page, "Lovely light").findViewById(R.id.reply_button).performClick();
        TestWait.until(() -> row(page, "Lovely light") == null && Fixture.comments(photo, 1).length() == 2);
        // the list, read again from the phone, shows the other one with its author and its Delete
        assertEquals("Walt Tester Golden hour", Fixture.text(row(page, "Golden hour"), R.id.item_info_view));
        assertEquals(View.VISIBLE, row(page, "Golden hour").findViewById(R.id.reply_button).getVisibility());

        // Back closes the sliding comments layer, but the medium fragment stays added.
        activity.getMediumFragment().getView().findViewById(R.id.btn_back).performClick();
        TestWait.until(() -> page.findViewById(R.id.sliding_layer).getVisibility() != View.VISIBLE);
        assertTrue(activity.getMediumFragment().isAdded());
    }

    /**
     * Shows two comments by the signed-in user. Tapping the first one's avatar starts an activity
     * with that user's KEY_USER_ID. Deleting it leaves one comment on the server and one in the
     * database, with the singular count text.
     */
    @Test
    public void ownCommentsAreDeletedOnTheServerAndHere() throws Exception {
        long user = TestServer.signIn(Fixture.app(), "comments-delete@example.com", "Dora");
        long album = Fixture.album("Hike");
        long photo = Fixture.photo(album, Color.GRAY);
        Fixture.comment(photo, 1, "Too steep");
        Fixture.comment(photo, 1, "Worth it");
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        View page = openComments(activity);
        TestWait.until(() -> row(page, "Too steep") != null);
        row(page, "Too steep").findViewById(R.id.item_avatar_view).performClick();
        assertEquals(user, shadowOf(activity).getNextStartedActivity().getIntExtra("KEY_USER_ID", 0));

        row(page, "Too steep").findViewById(R.id.reply_button).performClick();
        TestWait.until(() -> row(page, "Too steep") == null && Fixture.comments(photo, 1).length() == 1);
        assertEquals("Worth it", Fixture.comments(photo, 1).getJSONObject(0).getString("comment"));
        assertEquals(1, DBCommand.getComments(Fixture.app(), photo, ElementGallery.TypeElementGallery.PICTURE).size());
        assertEquals(" 1 comment", Fixture.text(page, R.id.likes_and_comments));
    }

    /**
     * A like shows "1 like" in the row at once and reaches the server's likesNum afterwards.
     */
    @Test
    public void aCommentIsLiked() throws Exception {
        TestServer.signIn(Fixture.app(), "comments-like@example.com", "Lia");
        long album = Fixture.album("Zoo");
        long photo = Fixture.photo(album, Color.PINK);
        Fixture.comment(photo, 1, "Look at the giraffe");
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        View page = openComments(activity);
        TestWait.until(() -> row(page, "Look at the giraffe") != null);

        row(page, "Look at the giraffe").findViewById(R.id.like_button).performClick();
        assertEquals("1 like", Fixture.text(row(page, "Look at the giraffe"), R.id.likes_count_view));
        TestWait.until(() -> Fixture.comments(photo, 1).optJSONObject(0).optInt("likesNum") == 1);
    }

    /**
     * The comment is deleted on the server straight through RestRequest, expecting 204, so the
     * like that follows finds no comment there. The holder shows liked right after the click and
     * returns to unliked once the server refuses.
     */
    @Test
    public void aCommentLikeTheServerRefusesShowsTheCommentUnlikedAgain() throws Exception {
        TestServer.signIn(Fixture.app(), "comments-like-refused@example.com", "Rex");
        long album = Fixture.album("Zoo");
        long photo = Fixture.photo(album, Color.PINK);
        long comment = Fixture.comment(photo, 1, "Look at the lion");
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        View page = openComments(activity);
        TestWait.until(() -> row(page, "Look at the lion") != null);
        new RestRequest(Fixture.app()).delete(ElnorelAPI.COMMENTS_URL + comment + "/", 204);

        View row = row(page, "Look at the lion");
        row.findViewById(R.id.like_button).performClick();
        // The row's tag holds its ListCommentsAdapter.CommentHolder, whose liked flag is read
        // without going through the views.
        ListCommentsAdapter.CommentHolder holder = (ListCommentsAdapter.CommentHolder) row.getTag();
        assertTrue(holder.liked);
        TestWait.until(() -> !holder.liked);
    }

    /**
     * With no active network, the delete shows the no-connection toast, and the comment stays both
     * on the server and in the list.
     */
    @Test
    public void offlineACommentIsNotDeleted() throws Exception {
        TestServer.signIn(Fixture.app(), "comments-offline@example.com", "Olga");
        long album = Fixture.album("Cave");
        long photo = Fixture.photo(album, Color.DARK_GRAY);
        Fixture.comment(photo, 1, "Dark in here");
        GalleryContainer activity = Fixture.openFromAlbum(album, 0);
        View page = openComments(activity);
        TestWait.until(() -> row(page, "Dark in here") != null);

        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        row(page, "Dark in here").findViewById(R.id.reply_button).performClick();
        assertEquals(activity.getString(R.string.no_internet_connection), Fixture.toast());
        // The pause gives any delete started in the background time to reach the server before the
        // server count is checked.
        Thread.sleep(300);
        TestWait.until(() -> true);
        assertEquals(1, Fixture.comments(photo, 1).length());
        assertTrue(row(page, "Dark in here") != null);
    }

    /**
     * A comment is stored as sending; the service sends it once and marks it sent, and sends no sent comment again.
     * One that was deleted here while it was being sent is taken back on the server.
     */
    @Test
    public void aCommentIsSentOnceAndTakenBackWhenDeletedWhileSending() throws Exception {
        TestServer.signIn(Fixture.app(), "comments-states@example.com", "Stan");
        long album = Fixture.album("States");
        long photo = Fixture.photo(album, Color.CYAN);
        CommentItem comment = new CommentItem();
        comment.setDate(photo);
        comment.setElementType(ElementGallery.TypeElementGallery.PICTURE);
        comment.setText("First");
        // insertComment returns the new local id, and a fresh comment is stored with status
        // SENDING.
        long first = DBCommand.insertComment(Fixture.app(), comment);
        assertEquals(CommentItem.StatusComment.SENDING, DBCommand.getComment(first).getStatus());

        SyncService sync = service.get();
        // Running the command twice for one id must send it once. The first run marks the row OK,
        // and after the second the server still holds one comment.
        sync.createCommentCommand(first).run();
        sync.createCommentCommand(first).run();
        assertEquals(CommentItem.StatusComment.OK, DBCommand.getComment(first).getStatus());
        JSONArray sent = Fixture.comments(photo, 1);
        assertEquals(1, sent.length());

        // The same CommentItem is reused with new text, and inserting it again gives a second
        // local id.
        comment.setText("Second");
        long second = DBCommand.insertComment(Fixture.app(), comment);
        // The command's steps are called one by one so the local delete can fall between sending
        // and finishing.
        Command command = sync.createCommentCommand(second);
        assertTrue(command.canExecute(second));
        // execute sends the comment and returns its id on the server, which onFinished needs to
        // take it back.
        long serverId = ((com.elnorel.android.commands.SendCommentCommand) command).execute(second);
        assertEquals(2, Fixture.comments(photo, 1).length());
        DBCommand.deleteComments(Fixture.app(), second);
        // onFinished is told the send succeeded; with the local row gone, the server copy is
        // removed, leaving only "First".
        command.onFinished(second, true, serverId);
        TestWait.until(() -> Fixture.comments(photo, 1).length() == 1);
        assertEquals("First", Fixture.comments(photo, 1).getJSONObject(0).getString("comment"));
    }
}
