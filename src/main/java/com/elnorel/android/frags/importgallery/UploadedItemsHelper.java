/*
 * Works out in the background whether a gallery element was already uploaded, and whether to the
 * current album or another, then updates the thumbnail's badge on the UI thread. A synchronized
 * map from thumb view id to the path last bound to that thumb lets a queued task notice that its
 * thumb was rebound to another element and stop. The task checks this both before computing the
 * file signature and after the database lookup. The result is written into the element's album
 * code.
 */
package com.elnorel.android.frags.importgallery;

import android.app.Activity;

import com.elnorel.android.db.DBCommand;
import com.elnorel.android.util.ExecutorUtil;
import com.elnorel.android.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * @Class purpose: System auxiliary class of managing uploaded items
 */
public class UploadedItemsHelper {

    public final Activity activity;
    public final ExecutorService executor;
    public final Map<Integer, String> pathByThumbId;

    public UploadedItemsHelper(Activity activity) {
        this.activity = activity;
        executor = ExecutorUtil.getExecutor();
        pathByThumbId = Collections.synchronizedMap(new HashMap<Integer, String>());
    }

    public void checkAlbumMembership(final AdapterImportItems.HolderThumb thumb, final ImportCameraElement element, final long albumId) {

        // Recorded before queuing so the task has a path to compare against; a later call for the
        // same view id replaces it.
        pathByThumbId.put(thumb.getViewId(), element.getPath());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String path = element.getPath();

                // the thumb may have been recycled for another element meanwhile
                if (!pathByThumbId.get(thumb.getViewId()).equals(path)) {
                    return;
                }

                File file = new File(path);
                // Upload records are looked up by this file signature, not by path.
                String signature = FileUtil.getFileSignature(file);

                final ArrayList<Long> uploadedIds = DBCommand.getUploadedIds(activity, signature);
                if (!pathByThumbId.get(thumb.getViewId()).equals(path)) {
                    return;
                }

                if (uploadedIds != null && uploadedIds.size() > 0) {
                    // Any upload record makes it OTHER_ALBUM, and a match on albumId upgrades it.
                    // Example: ids [4, 9] with albumId 9 give CURRENT_ALBUM, while [4] gives
                    // OTHER_ALBUM.
                    element.setAlbumType(ImportCameraElement.BelongsAlbumType.OTHER_ALBUM);

                    for (Long uploadedId: uploadedIds) {
                        // uploadedId is unboxed for the comparison with the long albumId, so
                        // values are compared.
                        if (uploadedId == albumId) {
                            element.setAlbumType(ImportCameraElement.BelongsAlbumType.CURRENT_ALBUM);
                            break;
                        }
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thumb.updateAlbumBadge(element.getAlbumType());
                        }
                    });

                } else {
                    // NO_ALBUM is recorded on the element only, and no UI update is posted for
                    // this case.
                    element.setAlbumType(ImportCameraElement.BelongsAlbumType.NO_ALBUM);
                }
            }
        });
    }

}
