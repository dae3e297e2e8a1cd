/*
 * Runs DBCommand against the Robolectric application's database in three tests: albums saved and
 * read back with their membership, pictures saved for an album and then paged, liked and deleted,
 * and the media queue holding two uploads and one deletion. Each test writes through DBCommand and
 * checks what DBCommand reads back, so both halves of every round trip are pinned. The gallery
 * test saves the album before its pictures because each picture's JSON carries only the owner id,
 * yet the owner read back has the first name given in the album's owner info.
 */
package com.elnorel.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.db.models.SyncServiceStatus;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.PictureGallery;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Save and read back through DBCommand: albums, gallery items and the upload/delete queue. */
@RunWith(RobolectricTestRunner.class)
public class DBCommandTest {

    /**
     * USER equals the id in album()'s ownerInfo, so isOwnedBy(USER) holds, and ALBUM equals the
     * album id and every picture's albumId.
     */
    private static final int USER = 5;
    private static final long ALBUM = 42;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds album 42 with notifications set to mobile on and email off, and an owner whose id is
     * USER; each call parses a new instance, so each list gets its own object.
     */
    private Album album() throws Exception {
        return new Album(new JSONObject("{\"id\":42,\"title\":\"Trip\",\"code\":\"trip42\",\"privacy\":0,"
                + "\"notifications\":{\"mobile\":true,\"email\":false},"
                + "\"ownerInfo\":{\"id\":5,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"thumb\":\"t.jpg\"}}"));
    }

    @Test
    public void savesAndReadsAlbums() throws Exception {
        // updateAlbums takes a mutable list and the user id, and returns true when the whole list
        // is written.
        assertTrue(DBCommand.updateAlbums(context, new ArrayList<>(Collections.singletonList(album())), USER));

        // Listing by user returns only the one album saved so far.
        ArrayList<Album> albums = DBCommand.getAlbumsByType(context, USER);
        assertEquals(1, albums.size());
        assertEquals("trip42", albums.get(0).getCode());
        // getAlbum looks the album up by album id 42, not by user.
        Album read = DBCommand.getAlbum(context, ALBUM);
        assertEquals("Trip", read.getTitle());
        assertTrue(read.isOwnedBy(USER));
        assertTrue(read.isNotifMobile());
        assertFalse(read.isNotifEmail());
        assertEquals("Trip", DBCommand.getAlbumName(context, ALBUM));
        // updateMembership links album 42 to USER and reports success as a boolean.
        assertTrue(DBCommand.updateMembership(context, ALBUM, USER));

        // an album without its owner fails the update as a whole: the albums stay as they were, and the database usable
        ArrayList<Album> withOwnerless = new ArrayList<>(Collections.singletonList(album()));
        // Album 43 has no ownerInfo key at all, so it has no owner to save.
        withOwnerless.add(new Album(new JSONObject("{\"id\":43,\"title\":\"Lost\",\"code\":\"lost43\",\"privacy\":0}")));
        // The result is not asserted; the count below is the check, and it stays 1, so album 43 is
        // not added and album 42 is not duplicated.
        DBCommand.updateAlbums(context, withOwnerless, USER);
        assertEquals(1, DBCommand.getAlbumsByType(context, USER).size());
        // A full update that succeeds right after shows the failed one left nothing that blocks
        // later writes.
        assertTrue(DBCommand.updateAlbums(context, new ArrayList<>(Collections.singletonList(album())), USER));
    }

    @Test
    public void savesAndReadsGalleryItems() throws Exception {
        DBCommand.updateAlbums(context, new ArrayList<>(Collections.singletonList(album())), USER);
        ArrayList<ElementGallery> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Picture 100+i gets i likes and medium image "m"+i; its owner is given only by id 5.
            PictureGallery picture = new PictureGallery(context, new JSONObject("{\"id\":" + (100 + i)
                    + ",\"albumId\":42,\"likesNum\":" + i + ",\"thumb\":\"th" + i + "\",\"image_medium\":\"m" + i
                    + "\",\"userOwner\":{\"id\":5}}"));
            // The position sets the read order: index 1 of the page read below is picture 101.
            picture.setPosition(i);
            items.add(picture);
        }
        DBCommand.saveElementGalleryList(context, items);

        // The arguments after the album id are offset and limit; offset 0 with limit 10 returns
        // all three pictures.
        ArrayList<ElementGallery> page = DBCommand.getElementGalleries(context, ALBUM, 0, 10, null);
        assertEquals(3, page.size());
        PictureGallery second = (PictureGallery) page.get(1);
        assertEquals(101, second.getMediaId());
        assertEquals(1, second.getLikesNum());
        assertEquals("m1", second.getMediumImageUrl());
        assertEquals("Ann", second.getOwner().getFirstName());

        // Sets like id 77 on the item whose media id is 101 and whose type code is PICTURE.
        DBCommand.updateLikeId(context, 77, 101, ElementGallery.TypeElementGallery.PICTURE.getCode());
        // Offset 1 with limit 1 returns exactly the second picture, 101, which now carries like id
        // 77.
        assertEquals(77, DBCommand.getElementGalleries(context, ALBUM, 1, 1, null).get(0).getLikeId());
        // deleteElementGallery takes the album id and removes every item of that album.
        DBCommand.deleteElementGallery(context, ALBUM);
        assertEquals(0, DBCommand.getElementGalleries(context, ALBUM, 0, 10, null).size());
    }

    @Test
    public void queuesMediaForUploadAndDeletion() {
        // Queues a video upload, passing 12 in the duration slot and the CAMERA origin; the return
        // value is the new row id used below.
        long video = DBCommand.insertMedia(context, ALBUM, "/sdcard/v.mp4", 12,
                ElementGallery.TypeElementGallery.VIDEO, Media.TypeOriginMedia.CAMERA);
        // The picture passes null in the duration slot.
        long picture = DBCommand.insertMedia(context, ALBUM, "/sdcard/p.jpg", null,
                ElementGallery.TypeElementGallery.PICTURE, Media.TypeOriginMedia.GALLERY);
        // Queues a deletion of media 900 rather than an upload.
        long deletion = DBCommand.queueMediaDeletion(context, 900, ElementGallery.TypeElementGallery.PICTURE, "/sdcard/old.jpg");

        // These two lookups take no context and split pending uploads by type; the deletion row
        // appears in neither list.
        assertEquals(Collections.singletonList(video), DBCommand.getPendingVideoIds());
        assertEquals(Collections.singletonList(picture), DBCommand.getPendingPictureIds());
        // The deletion is left out here as well, so only the two uploads count.
        ArrayList<Media> pending = DBCommand.getAllPendingMedia(context);
        assertEquals(2, pending.size());

        // DAOMedia.readMedia's pairing: album_id -> updatedAt, duration_video -> rotation, origin -> status
        Media read = DBCommand.getMedia(context, video);
        assertEquals("/sdcard/v.mp4", read.getFilePath());
        assertEquals(ElementGallery.TypeElementGallery.VIDEO, read.getGalleryType());
        // Rows added by insertMedia read back as SENDING, while queued deletions read back as
        // DELETING.
        assertEquals(SyncServiceStatus.SENDING, read.getSyncStatus());
        assertEquals(ALBUM, read.getUpdatedAt());
        assertEquals(12, read.getRotation());
        assertEquals(Media.TypeOriginMedia.CAMERA.getCode(), read.getStatus());

        Media queued = DBCommand.getMedia(context, deletion);
        assertEquals(SyncServiceStatus.DELETING, queued.getSyncStatus());
        // The 900 passed to queueMediaDeletion comes back as the timestamp.
        assertEquals(900, queued.getTimestamp());

        // Deleting by row id makes getMedia return null for that id instead of throwing.
        DBCommand.deleteMedia(context, video);
        assertEquals(null, DBCommand.getMedia(context, video));
    }
}
