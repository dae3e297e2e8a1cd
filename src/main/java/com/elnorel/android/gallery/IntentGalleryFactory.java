/*
 * Builds intents that all use the same openAlbum action with the default category, and tells the
 * destinations apart by the integer "filter_action" extra (1, 2, 3 or 4 depending on the builder).
 * Album-based variants start from createAlbumIntent and add one flag each. Optional values such as
 * the analytics bundle and the start source are attached only when non-null.
 */
package com.elnorel.android.gallery;

import android.content.Intent;

import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.util.AnalyticsTracker;

import java.util.ArrayList;

public class IntentGalleryFactory {

    /**
     * Sets album_id, on_back 2 and filter_action 1. The just-joined, settings and new-album
     * intents are built on top of this, so they share these extras.
     */
    public static Intent createAlbumIntent(long albumId, AnalyticsTracker.AnalyticsBundle analyticsBundle) {
        Intent intent = new Intent("com.elnorel.android.intent.action.openAlbum");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("album_id", albumId);
        intent.putExtra("on_back", 2);
        intent.putExtra("filter_action", 1);
        if (analyticsBundle != null) {
            intent.putExtra("analytics_bundle", analyticsBundle);
        }

        return intent;
    }


    public static Intent createJustJoinedAlbumIntent(long albumId, AnalyticsTracker.AnalyticsBundle analyticsBundle) {
        Intent intent = createAlbumIntent(albumId, analyticsBundle);
        intent.putExtra("album_just_joined", true);
        return intent;
    }

    public static Intent createAlbumSettingsIntent(long albumId, AnalyticsTracker.AnalyticsBundle analyticsBundle) {
        Intent intent = createAlbumIntent(albumId, analyticsBundle);
        intent.putExtra("open_albumsettings", true);
        return intent;
    }

    /**
     * Carries the invitation code instead of an album id, uses filter_action 3, and is always
     * marked as just joined.
     */
    public static Intent createInvitationIntent(String invitationKey, AnalyticsTracker.AnalyticsBundle analyticsBundle) {
        Intent intent = new Intent("com.elnorel.android.intent.action.openAlbum");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pending_invitation_code", invitationKey);
        intent.putExtra("filter_action", 3);
        intent.putExtra("album_just_joined", true);
        if (analyticsBundle != null) {
            intent.putExtra("analytics_bundle", analyticsBundle);
        }

        return intent;
    }

    /**
     * album_id and gallery_load_album are added only for ids greater than 0. The element list is
     * always put, even when it is null.
     */
    public static Intent createGalleryIntent(int typeSelected, int typeOfArray, long currentAlbumId,
            ArrayList<ElementGallery> memoryPictures, int position, boolean gotoComments, boolean loadAlbumDetails, String startedFrom) {
        Intent intent = new Intent("com.elnorel.android.intent.action.openAlbum");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("on_back", typeSelected);
        intent.putExtra("type_array", typeOfArray);
        intent.putExtra("position_album", position);
        intent.putExtra("gallery_open_comments", gotoComments);

        if (currentAlbumId > 0) {
            intent.putExtra("album_id", currentAlbumId);
            intent.putExtra("gallery_load_album", loadAlbumDetails);
        }
        if (startedFrom != null) {
            intent.putExtra("started_from", startedFrom);
        }

        intent.putParcelableArrayListExtra("array_elems", memoryPictures);
        intent.putExtra("filter_action", 2);

        return intent;
    }

    public static Intent createCameraIntent(boolean isBackView) {
        Intent intent = new Intent("com.elnorel.android.intent.action.openAlbum");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("filter_action", 4);
        intent.putExtra("key_start_camera", isBackView);

        return intent;
    }

    /**
     * The analytics bundle is built from the directory string with two null values. The import
     * list and the just-created flag are then added to the album intent.
     */
    public static Intent createNewAlbumIntent(long albumId, ArrayList<String> list, String imageStoreDirectory) {
        Intent intent = IntentGalleryFactory.createAlbumIntent(albumId,
                AnalyticsTracker.AnalyticsBundle.of(imageStoreDirectory, null, null));
        IntentGalleryFactory.putImportItems(intent, list);
        intent.putExtra("album_just_created", true);
        return intent;
    }

    /**
     * Returns the same intent that was passed in, so calls can be chained.
     */
    public static Intent putImportItems(Intent intent, ArrayList<String> list) {
        return intent.putExtra("import_items_selected", list);
    }


}
