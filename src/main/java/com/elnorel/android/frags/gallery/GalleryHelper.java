/*
 * Static helpers for gallery media: they list files waiting in the auto-upload folder, import them
 * and start syncing, configure auto-upload from an album's setting, stamp watermarks on bitmaps
 * and open share dialogs. uploadingPaths is shared static state. importAndUpload adds each path it
 * imported to it, and listNotUploadedPaths leaves those paths out, so a file is offered for import
 * only until one import of it succeeds. Sharing downloads a picture before showing the chooser,
 * while a video is shared as a link right away.
 */
package com.elnorel.android.frags.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.EnumAlbum.AlbumSettings;
import com.elnorel.android.gallery.models.MessageSharePic;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.AutouploadIntentService;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.task.DownloaderPicturesTask;
import com.elnorel.android.task.GalleryImportTask;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DialogSelectAppUtil;
import com.elnorel.android.util.PhotoUtility;
import com.elnorel.android.util.RatingUtil;
import com.elnorel.android.util.WSFolderUtil;

import java.io.File;
import java.util.ArrayList;

public class GalleryHelper {
    public static int pendingCount = 0;

    /**
     * Process-wide record of imported paths; this class only adds to it.
     */
    public static ArrayList<String> uploadingPaths = new ArrayList<>();

    /**
     * Returns null when the folder cannot be listed (File.listFiles gives null), and an empty list
     * when nothing new is there. Directories, hidden files and paths already recorded as uploading
     * are skipped.
     */
    public static ArrayList<String> listNotUploadedPaths(Context context, long albumId){
        File file = new File(WSFolderUtil.mobiFolder);
        File[] directory = file.listFiles();
        ArrayList<String> files = new ArrayList<>();
        if (directory != null){
            for (int i = 0; i < directory.length; i++){
                String log = "isContained: " + uploadingPaths.contains(directory[i].getPath());
                if(directory[i] == null) continue;

                if (!directory[i].isDirectory() && !directory[i].isHidden() && !uploadingPaths.contains(directory[i].getPath())) {
                    files.add(directory[i].getPath());
                }
            }
        }else {
            return null;
        }

        return files;
    }

    /**
     * Imports each path into the album. If any import succeeded, it starts the sync service
     * and marks each successfully imported path as uploading.
     */
    public static void importAndUpload(Context context, long albumId, ArrayList<String> listNotUploadedPaths, int i, int j){
        // Adjusts connectivity and cancels the album's auto-upload alarm before importing, passing
        // i and j through to cancelAlarm.
        ConnectionUtil.fixWifi(context, ConnectionUtil.NETWORK_MOBILE);
        AutouploadIntentService.cancelAlarm(context,albumId,i,j);

        boolean imported = false;
        ArrayList<String> importedPaths = new ArrayList<>();
        for (String path : listNotUploadedPaths){
            // Catching ExceptionInInitializerError per path lets the remaining paths still import;
            // other exceptions still propagate.
            try {
                boolean pathImported = GalleryImportTask.importMedia(context,path,albumId, Media.TypeOriginMedia.GALLERY);
                if (pathImported){
                    imported = true;
                    importedPaths.add(path);
                }
            }catch (ExceptionInInitializerError eiie){
                Throwable cause = eiie.getCause();
                String log ="" + cause;
            }


        }
        // The sync service starts once for the whole batch, and only after at least one success;
        // failed paths are not recorded, so the next listing returns them again.
        if (imported){
            Intent syncIntent = SyncIntent.buildTypeThreeIntent(context);
            ContextCompat.startForegroundService(context, syncIntent);
            uploadingPaths.addAll(importedPaths);
        }

        String uploadingLog = "listUploading: " + uploadingPaths.toString();
    }

    public static void prepareFolder(Context context, long albumId, boolean isSelected,int timer, int photoPerUpload){
        WSFolderUtil.startAutoUpload(context,albumId,isSelected,timer,photoPerUpload);
    }
    /**
     * Returns a copy with the watermark in the lower right; the WATERMARK_OFF setting returns the
     * input bitmap itself.
     */
    public static Bitmap applyWatermark(Context context, Bitmap imagePrev, String setting) {
        int w = imagePrev.getWidth();
        int h = imagePrev.getHeight();

        // The original is drawn onto the copy first so that the watermark is composited over it.
        Bitmap result = Bitmap.createBitmap(w, h, imagePrev.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(imagePrev, 0, 0, null);

        //get watermark size for calculate the position of watermark display

        Bitmap watermark;
        int watermarkWidth, watermarkHeight;
        // Despite the names, these are subtracted as pixel offsets from the right and bottom
        // edges; a negative value pushes the watermark past the edge.
        int POSITION_RIGHT_PERCENT = 0;
        int POSITION_BOTTOM_PERCENT = 0;

        if (setting.equals(AlbumSettings.WATERMARK_OFF.getValue())) {
            return imagePrev;
        } else if (setting.equals(AlbumSettings.WATERMARK_EVERSNAP.getValue())) {
            watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark_big_rect_white);
            POSITION_RIGHT_PERCENT = 30;
            POSITION_BOTTOM_PERCENT = 15;

            if (w >= h) {
                // Sizes step in whole hundreds of pixels because of integer division. A 1920x1080
                // image gives 10*36 = 360 by 10*12 = 120. A side under 100 px gives a zero size,
                // and then no watermark is drawn.
                watermarkWidth = (h / 100) * 3 * 12;
                watermarkHeight = (h / 100) * 3 * 4;
            } else {
                // Portrait sizes take the width from the height and the height from the width. A
                // 1080x1920 image gives 19*24 = 456 by 10*10 = 100.
                watermarkWidth = (h / 100) * 3 * 8;
                watermarkHeight = (w / 100) * 2 * 5;
            }
        } else {
            watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark_big);
            POSITION_RIGHT_PERCENT = 5;
            POSITION_BOTTOM_PERCENT = -35;
            if (w >= h) {
                // A 1920x1080 image gives 360 by 240, placed at x = 1920-360-5 = 1555 and y =
                // 1080-240+35 = 875, so 35 px fall below the edge.
                watermarkWidth = (h / 100) * 3 * 12;
                watermarkHeight = (h / 100) * 2 * 12;
            } else {
                watermarkWidth = (h / 100) * 3 * 8;
                watermarkHeight = (w / 100) * 2 * 10;
            }
        }
        // Returns the plain copy instead of scaling to a zero size.
        if (watermarkWidth <= 0 || watermarkHeight <= 0) {
            return result;
        }
        // Scaled without filtering; the EverSnap variant at 1920x1080 sits at 1920-360-30 = 1530,
        // 1080-120-15 = 945.
        watermark = Bitmap.createScaledBitmap(watermark, watermarkWidth, watermarkHeight, false);

        int right = canvas.getWidth() - watermark.getWidth() - POSITION_RIGHT_PERCENT;
        int bottom = canvas.getHeight() - watermark.getHeight() - POSITION_BOTTOM_PERCENT;
        canvas.drawBitmap(watermark, right, bottom, null);

        return result;
    }

    /**
     * Shows a stoppable progress dialog, resolves album privacy (Secret when the album or its
     * privacy is missing), then builds an ACTION_SEND intent and passes it to DialogSelectAppUtil,
     * which shows the share options.
     */
    public static void shareGallery(final Activity activity, final ElementGallery gallery, final String origin, final String sender, final String suffix, final String range) {

        ElnorelPref.getPreferences(activity);
        // The rating counter goes up on every share attempt, whether or not it succeeds.
        RatingUtil.incrementRatingCounter(activity);
        final ProgressDialogStoppable stoppable;
        stoppable = ProgressDialogStoppable.showProgressRes(activity, null, R.string.share_photo_progress, true);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        final Album album = DBCommand.getAlbum(activity, gallery.getAlbumId());
        // Public albums share the item's own URL; any other privacy shares the link built by the
        // gallery object.
        final Album.PrivacyAlbum privacy = (album != null && album.getPrivacy() != null) ? album.getPrivacy() : Album.PrivacyAlbum.Secret;
        if (gallery.getType() == ElementGallery.TypeElementGallery.PICTURE && gallery instanceof PictureGallery) {
            PictureGallery picture = (PictureGallery) gallery;

            // The callback may arrive off the main thread, which is why the success path posts the
            // dialog work to the UI thread.
            PhotoUtility.saveDownloadedPicture(picture, activity, new DownloaderPicturesTask.CallbackOnPictureDownloaded() {
                @Override
                public void onPictureDownloaded(File file, PictureGallery picture) {
                    // Make sure activity is not null
                    if (activity == null)
                        return;

                    final MessageSharePic pic = new MessageSharePic(activity, sender, suffix, range);

                    String url = null;
                    intent.setType("image/*");

                    if (privacy.equals(Album.PrivacyAlbum.Public))
                        url = gallery.getUrl();
                    else
                        url = ((PictureGallery) gallery).buildShareLink();

                    final String text = activity.getString(R.string.email_share_photo_intro) + "\n\n" + url;
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // The authority must match a FileProvider declared in the manifest, or
                    // getUriForFile throws IllegalArgumentException.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.elnorel.android.provider", file));
                    // The bare link also rides along under "share_url", separate from the intro
                    // text.
                    intent.putExtra("share_url", url);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String title = activity.getString(R.string.share_via);
                            DialogSelectAppUtil.showShareDialog(intent, activity, title, pic, origin, gallery);
                            stoppable.dismiss();
                        }
                    });

                }

                @Override
                public void onPictureFailed(PictureGallery pic) {
                    // Toast needs a Looper on the calling thread; prepare is called only when none
                    // exists, because a second call throws.
                    if (Looper.myLooper() == null)
                    {
                        Looper.prepare();
                    }
                    CustomToastUtil.showToastResource(activity, R.string.download_failed, Toast.LENGTH_SHORT);
                    stoppable.dismiss();
                }
            }, false);
        } else if (gallery.getType() == ElementGallery.TypeElementGallery.VIDEO) {

            // Videos follow the same privacy rule but are shared as plain text with no stream, so
            // the dialog opens without a download.
            String url = null;
            if (privacy.equals(Album.PrivacyAlbum.Public))
                url = gallery.getUrl();
            else
                url = ((VideoGallery) gallery).buildShareLink();

            final MessageSharePic pic = new MessageSharePic(activity, sender, suffix, range);
            intent.setType("text/plain");
            final String text = activity.getString(R.string.email_share_photo_intro) + "\n\n" + url;
            intent.putExtra(Intent.EXTRA_TEXT, text);

            intent.putExtra("share_url", url);

            final String title = "Share with friends";
            DialogSelectAppUtil.showShareDialog(intent, activity, title, pic, origin, gallery);
            stoppable.dismiss();
        }

    }
    /**
     * The custom setting first disables auto-upload when isOn is set, then re-enables it with the
     * parsed timer and count, e.g. "15" and "5" give prepareFolder(..., true, 15, 5). A
     * non-numeric value is caught, which can leave auto-upload turned off.
     */
    public static void prepareAlbumFolder(Context context, Album album,boolean isOn){
        if (album.getAutoupload().equals(context.getString(R.string.autoupload_custom))){
            try {
                if (isOn){
                    prepareFolder(context, album.getAlbumId(), false, 0, 0);
                }
                prepareFolder(context, album.getAlbumId(), true, Integer.parseInt(album.getAutouploadTimer()), Integer.parseInt(album.getAutouploadPhotoPerUpload()));
            }catch (Exception e){
                e.printStackTrace();
            }

        }else if (album.getAutoupload().equals(context.getString(R.string.autoupload_off))){

            prepareFolder(context,album.getAlbumId(),false,0,0);

        }else {

            // Any setting other than custom or off is handled exactly like off.
            prepareFolder(context, album.getAlbumId(),false, 0,0);

        }
    }
}
