/*
 * Keeps the gallery thumbnails in step with pending import and upload items, and cleans up when an
 * item finishes. removeMissingImports adds items missing from the album to it and passes them to
 * updateImportItems. That calls updateThumbProgress for each one, which updates the thumbnail and,
 * once progress exceeds 100, calls finishImportItem. finishImportItem deletes or keeps the local
 * media, removes the item from the shared importItems list and, once the list is empty, re-arms
 * autoupload. Throughout, an item's getRotation value is read as its progress percentage, and its
 * getDateTaken value is matched against the media id of gallery elements.
 */
package com.elnorel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.ImportItem;
import com.elnorel.android.gallery.adapters.GalleryThumbAdapter;
import com.elnorel.android.gallery.models.AlbumGallery;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.EnumAlbum;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.prefs.ElnorelPref;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ImportUtil {

    public static void removeMissingImports(AlbumGallery album, long albumId,
            ArrayList<ImportItem> importItems, GalleryThumbAdapter adapter,
            Context context) {
        // A null or empty item list, or a null album, makes this a no-op.
        if(importItems == null || album == null || importItems.size() <= 0)
            return;

        ArrayList<ElementGallery> elementsToRemove = new ArrayList<ElementGallery>();
        ArrayList<ImportItem> importItemsToRemove = new ArrayList<ImportItem>();

        // The list is walked from the end, and only items whose getId equals albumId are
        // considered. Items for other albums are skipped.
        for(int i = importItems.size() - 1; i >= 0; i--) {
            ImportItem importItem = importItems.get(i);
            if(importItem == null || !ImportUtil.isSameId(albumId, importItem.getId())) continue;
            // For an item missing from the album, its file in Glide's photo cache is deleted. The
            // item is then turned into a gallery element and queued for a thumbnail update.
            if(!ImportUtil.isItemInGallery(importItem, album)) {
                File file = new File(Glide.getPhotoCacheDir(context).getAbsolutePath() + File.separator + importItem.getPath());
                file.delete();
                elementsToRemove.add(importItem.toElementGallery());
                importItemsToRemove.add(importItem);
            }

        }

        if(elementsToRemove.size() > 0) {
            // The missing elements are added together at position 0.
            album.addPageElements(0, elementsToRemove);
        }

        if(importItemsToRemove.size() > 0) {
            ImportUtil.updateImportItems(importItemsToRemove, adapter, importItems, context);
        }
    }

    public static void updateImportItems(ArrayList<ImportItem> importItems, GalleryThumbAdapter adapter,
            ArrayList<ImportItem> allImportItems, Context context) {
        // Only allImportItems is checked. The importItems argument is iterated as it is.
        if(allImportItems == null || allImportItems.size() <= 0)
            return;

        for(ImportItem item : importItems) {
            ImportUtil.updateThumbProgress(item, adapter, allImportItems, context);
        }
    }


    public static boolean addItemToGallery(Context context, AlbumGallery album,
            ArrayList<ImportItem> importItems, ImportItem import_item, long albumId, SharedPreferences sharedPreferences) {
        // The result is false for a null album, a null item or an item that belongs to another
        // album. Otherwise it is whatever album.importItem returns.
        if(album == null || import_item == null || !ImportUtil.isSameId(albumId, import_item.getId()))
            return false;

        return album.importItem(import_item, sharedPreferences);
    }

    public static boolean isItemInGallery(ImportItem importItem, AlbumGallery importGallery) {
        int size = importGallery.getSize();
        boolean isInGallery = false;
        // The scan is linear and stops at the first element whose media id equals either the
        // item's date taken or its timestamp.
        for (int i = 0; i < size && !isInGallery; i++) {
            ElementGallery element = importGallery.getElements().get(i);
            if (importItem.getDateTaken() == element.getMediaId()
                    || importItem.getTimestamp() == element.getMediaId())
                isInGallery = true;
        }

        return isInGallery;
    }

    public static boolean isSameId(long albumId , long itemAlbumId) {
        return albumId == itemAlbumId;
    }

    public static void updateThumbProgress(ImportItem importItem, GalleryThumbAdapter adapter, ArrayList<ImportItem> importItems,
            Context context) {
        if(importItem == null)
            return;

        int percentage = importItem.getRotation();

        //find the gallery element of the item
        ElementGallery element = findGalleryElement(importItem, adapter);
        if(element == null)
            return;

        // When the adapter has no holder for the element, nothing changes: neither the stored
        // index nor the views. The item is therefore finished only while its thumbnail has a
        // holder.
        GalleryThumbAdapter.HolderThumb viewHolder = adapter.findHolder(element);
        if(viewHolder != null) {
            // The progress is stored on the element through setIndex, whether or not the item has
            // finished.
            element.setIndex(percentage);
            // For example, a value of 42 shows a progress bar at 42 on a gray thumbnail. A value
            // of 101 hides the bar, restores colour, clears the selection and finishes the item.
            // Integer.MIN_VALUE also goes to the second branch but is not finished, because it is
            // not above 100, and since it is at most 100 the thumbnail stays gray.
            if(percentage <= 100 && percentage != Integer.MIN_VALUE) {
                setThumbProgress(viewHolder, View.VISIBLE, percentage);
                setThumbViewsVisibility(viewHolder, View.INVISIBLE);
            } else{
                setThumbProgress(viewHolder, View.INVISIBLE, percentage);
                setThumbViewsVisibility(viewHolder, View.INVISIBLE);

                element.setSelected(false);

                //show the thumbnail for an image, the duration and icon for a video
                if(element.getType() == ElementGallery.TypeElementGallery.PICTURE) {
                    ((PictureGallery) element).setMediumImageUrl(element.getThumbnailUri());
                } else if(element.getType() == ElementGallery.TypeElementGallery.VIDEO) {
                    TextView videoDuration = viewHolder.getVideoDurationText();
                    videoDuration.setVisibility(View.VISIBLE);
                    ImageView imageView = viewHolder.getVideoIcon();
                    imageView.setVisibility(View.VISIBLE);
                }

                // Exactly 100 takes the second branch but does not finish here. removeImportItem
                // can still finish such an item, because finishImportItem accepts 100.
                if(percentage > 100)
                    ImportUtil.finishImportItem(context, importItems, importItem);
            }
        }
    }

    public static void finishImportItem(Context context, ArrayList<ImportItem> importItems, ImportItem item) {
        if(importItems == null)
            return;

        SharedPreferences sharedPreferences = ElnorelPref.getPreferences(context);

        // A missing key reads as the empty string and is compared with the off value. Any value
        // other than the off value counts as enabled.
        boolean isNetworkAutouploadEnabled = !(sharedPreferences.getString(
                EnumAlbum.AlbumSettings.AUTOUPLOAD.getValue(), "").equals(
                        EnumAlbum.AlbumSettings.AUTOUPLOAD_OFF.getValue()));
        boolean isWifiAutouploadEnabled = !(sharedPreferences.getString(
                EnumAlbum.AlbumSettings.UPLOAD_CONNECTION.getValue(), "").equals(
                EnumAlbum.AlbumSettings.UPLOAD_CONNECTION_OFF.getValue()));

        String autoUploadSetting = sharedPreferences.getString(
                EnumAlbum.AlbumSettings.AUTOUPLOAD.getValue(), "");

        // Items below 100 return before any media or list changes.
        if(item.getRotation() < 100)
            return;
        // When "delete_local_images" is set, the local media is removed at once. Otherwise
        // removeFromPendingList is called with the item's id and path, and it decides whether to
        // copy the file or delete it.
        if(sharedPreferences.getBoolean("delete_local_images",
                false)) {
            WSFolderUtil.deleteImageFromMediaStore(context, item.getPath());
        } else {
            removeFromPendingList(context, item.getId(), item.getPath());
        }

        // Every entry with the same date taken and the same type as the finished item is removed,
        // so duplicates go too. The Iterator allows removing entries during the loop.
        for(Iterator<ImportItem> iterator = importItems.iterator(); iterator.hasNext();){
            ImportItem importitem = iterator.next();
            if(ImportUtil.isSameId(importitem.getDateTaken(), item.getDateTaken())
                    && importitem.getType() == item.getType()) {
                iterator.remove();
                // The list empties only when its last matching entry is removed, so re-arming
                // autoupload happens at most once inside the loop.
                if(importItems.isEmpty() && EversnapApplication.autouploadActive
                        && (isNetworkAutouploadEnabled || isWifiAutouploadEnabled)){
                    ConnectionUtil.fixWifi(context, ConnectionUtil.NETWORK_WIFI);
                    AutouploadFolderObserver.firstUploadPending = true;
                }
            }
        }
        // This repeats the emptiness check after the loop, so an already empty list also re-arms
        // autoupload when no entry matched.
        if(importItems.isEmpty() && EversnapApplication.autouploadActive
                && (isNetworkAutouploadEnabled || isWifiAutouploadEnabled)){
            ConnectionUtil.fixWifi(context, ConnectionUtil.NETWORK_WIFI);
            AutouploadFolderObserver.firstUploadPending = true;
        }

    }

    public static void removeFromPendingList(Context context, long albumid, String path) {
        SharedPreferences sharedPreferences = ElnorelPref.getPreferences(context);
        boolean isNetworkAutouploadEnabled = !(sharedPreferences.getString(
                EnumAlbum.AlbumSettings.AUTOUPLOAD.getValue(), "").equals(
                EnumAlbum.AlbumSettings.AUTOUPLOAD_OFF.getValue()));
        boolean isWifiAutouploadEnabled = !(sharedPreferences.getString(
                EnumAlbum.AlbumSettings.UPLOAD_CONNECTION.getValue(), "").equals(
                EnumAlbum.AlbumSettings.UPLOAD_CONNECTION_OFF.getValue()));
        // Nothing happens unless autoupload is active and at least one upload setting is not off.
        // A missing album also stops the work here.
        if(EversnapApplication.autouploadActive && (isNetworkAutouploadEnabled || isWifiAutouploadEnabled)) {
            Album album = DBCommand.getAlbum(context, albumid);
            if(album == null) return;

                // The cached copy of the item in Glide's photo cache is removed before the media
                // is kept or deleted.
                File file = new File(Glide.getPhotoCacheDir(context).getAbsolutePath() + File.separator + path);
                file.delete();
                String message = "Actually the value of the delete_photo_after_upload inside the removefrompendinglist method is: "
                                + album.isDeleteMediaAfterUpload();
                // When the album keeps media after upload, files under mobiFolder are moved into
                // eyefiFolder. mkdir creates only the last path level, so the parent must already
                // exist.
                if (!album.isDeleteMediaAfterUpload()) {
                    File destinationDir = new File(WSFolderUtil.eyefiFolder);
                    if (!destinationDir.exists()) {
                        destinationDir.mkdir();
                    }
                    // For example, mobiFolder + "x.jpg" is copied to eyefiFolder + "x.jpg". The
                    // original is removed from the media store only after the copy succeeds,
                    // because an IOException skips that step and leaves the original.
                    if (path.contains(WSFolderUtil.mobiFolder)){
                        String file_name = path.replace(WSFolderUtil.mobiFolder, "");
                        try {
                            WSFolderUtil.copyFile(context,  path, WSFolderUtil.eyefiFolder + file_name);
                            WSFolderUtil.deleteImageFromMediaStore(context, path);
                        } catch (IOException e) {
                        }
                    }
                } else {
                    WSFolderUtil.deleteImageFromMediaStore(context, path);
                }
        }
    }

    /**
     * Tells the phone's media store that the file of an upload may have changed (the upload burns
     * an album's watermark into the picture).
     */
    public static void notifyMediaChanged(Context context, long albumid, String path) {
        // A null path is ignored. Both the mime types and the completion callback are passed as
        // null.
        if (path != null) MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static ElementGallery findGalleryElement(ImportItem item, GalleryThumbAdapter adapter) {
        // Only the first element whose media id equals the item's date taken is returned, and null
        // slots in the adapter are skipped.
        for(int j = 0; j < adapter.getElementCount(); j++){
            ElementGallery element_gallery = (ElementGallery)adapter.getItem(j);
            if (element_gallery != null){
                if (element_gallery.getMediaId() == item.getDateTaken()){
                    return element_gallery;
                }
            }
        }
        return null;
    }

    public static void removeImportItem(Context context, ImportItem import_item, ArrayList<ImportItem> importItems, GalleryThumbAdapter adapter) {
        if(import_item != null) {
            // The thumbnail is removed first, and finishImportItem then cleans up the list and
            // media, but only when progress is at least 100 and the list is not null.
            adapter.removeImportedItem(import_item);

            finishImportItem(context, importItems, import_item);

        }
    }

    public static void setThumbProgress(GalleryThumbAdapter.HolderThumb holderThumb, int visibility, int progress) {
        holderThumb.getUploadProgress().setVisibility(visibility);
        holderThumb.getUploadProgress().setProgress(progress);

        setThumbOverlayVisible(holderThumb.getThumbImage(), progress);
    }

    public static void setThumbOverlayVisible(ImageView imageView, int percentage) {
        // Progress at or below 100 means the item is still in flight, so the thumbnail is shown in
        // grayscale.
        if(percentage <= 100)
            UiUtils.setGrayscale(imageView, true);
        else
            UiUtils.setGrayscale(imageView, false);
    }

    public static void setThumbViewsVisibility(GalleryThumbAdapter.HolderThumb holderThumb, int visibility) {
        // A visible upload bar always hides the process bar. Otherwise the process bar takes the
        // given visibility.
        if(holderThumb.getUploadProgress().getVisibility() == View.VISIBLE)
            holderThumb.getProcessProgress().setVisibility(View.INVISIBLE);
        else
            holderThumb.getProcessProgress().setVisibility(visibility);
    }
}
