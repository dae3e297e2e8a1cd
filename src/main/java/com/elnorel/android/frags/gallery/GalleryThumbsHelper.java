/*
 * Carries out bulk actions on the items selected in a gallery thumbnail grid: rotate, delete, hide
 * or unhide, copy to another album, and share. Each action reads the selected positions from the
 * thumbnail adapter and maps them to gallery elements. It then updates overlays and selection
 * state on any holder that is on screen, and starts a background task whose callback refreshes
 * thumbnails or the album. The container activity, its thumbs fragment and that fragment's adapter
 * are captured once at construction, and the allRotated flag is shared by all rotate callbacks of
 * one batch. Sharing downloads the selected pictures behind a progress dialog before a share
 * chooser opens.
 */
package com.elnorel.android.frags.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elnorel.android.R;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.CopyToAlbumFragmDialog;
import com.elnorel.android.gallery.adapters.GalleryThumbAdapter;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.MessageSharePic;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.ChangeHiddenFlagPhotoTask;
import com.elnorel.android.task.ChangeHiddenFlagVideoTask;
import com.elnorel.android.task.DeleteElement;
import com.elnorel.android.task.DownloaderPicturesTask;
import com.elnorel.android.task.RotatePhotoTask;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DialogSelectAppUtil;
import com.elnorel.android.util.RatingUtil;

import java.io.File;
import java.util.ArrayList;

public class GalleryThumbsHelper {
    /**
     * Captured once in the constructor; later calls such as isHiddenShown, refreshAlbumFromServer
     * and reloadAlbumView all go to this instance.
     */
    public GalleryThumbs thumbsFragment;
    public GalleryContainer container;
    public GalleryThumbAdapter adapter;
    /**
     * Shared by every rotate callback of one rotateSelected call and reset to false at its start,
     * so only the first failed rotation after the reset shows the error toast.
     */
    public boolean allRotated;

    /**
     * Requires container.getThumbsFragment() to be non-null here. A later replacement of the thumbs
     * fragment is not seen by this helper.
     */
    public GalleryThumbsHelper(GalleryContainer container){
        this.thumbsFragment=container.getThumbsFragment();
        this.container=container;
        this.adapter=container.getThumbsFragment().getThumbAdapter();
    }

    /**
     * Passes a null override, so applyHiddenFlag reads the adapter's current selection instead of
     * a prepared list, and re-enables no elements when it finishes.
     */
    public void toggleHiddenSelection(GalleryThumbAdapter adapter) {
        applyHiddenFlag(null, adapter);
    }

    /**
     * Toggles the selection of every selected element that is not a picture, updating its overlay
     * when a holder is on screen, so that the pictures are what remain selected.
     */
    public final void refreshVideoThumbs(){
        ArrayList<Integer> selectedPositions = adapter.getSelectedPositions();
        for (Integer selectedPosition : selectedPositions) {
            ElementGallery element = adapter.getItem(selectedPosition);
            if (!element.getType().equals(ElementGallery.TypeElementGallery.PICTURE)) {
                // When no holder is found, only the adapter's selection state is toggled and no
                // overlay is touched.
                if (adapter.findHolder(element) != null) {
                    boolean state = adapter.toggleSelection(selectedPosition);
                    adapter.findHolder(element).setSelectedOverlayVisible(state);
                } else {
                    adapter.toggleSelection(selectedPosition);
                }
            }
        }
    }

    public void rotateSelected(final boolean clockwise) {
        // Must run before the positions are read on the next line, so non-picture items are out of
        // the selection before each element is cast to PictureGallery.
        refreshVideoThumbs();
        ArrayList<Integer> selectedPositions = adapter.getSelectedPositions();
        allRotated = false;

        for (Integer selectedPosition : selectedPositions) {
            final ElementGallery element = adapter.getItem(selectedPosition);
            final AsyncTask<Void, Void, PictureGallery> rotateTask = new RotatePhotoTask(container, (PictureGallery) element, clockwise, new AsyncUtil.AsyncTaskCallback<PictureGallery>() {
                @Override
                public void onResult(PictureGallery elementGallery) {
                    // A non-null result means the rotation succeeded. Before reloading, the old
                    // Glide request, the cached thumbnail file and Glide's memory cache are all
                    // cleared, so the previous image is not shown again.
                    if (elementGallery != null) {
                        if (adapter.findHolder(element) != null) {
                            Glide.clear(adapter.findHolder(element).getThumbImage());
                            // The cached file path is the thumbnail URI string appended to Glide's
                            // photo cache directory; a false return from delete() is ignored.
                            String filePath = Glide.getPhotoCacheDir(container).getAbsolutePath() + File.separator + element.getThumbnailUri();
                            File file = new File(filePath);
                            file.delete();
                            Glide.get(container).clearMemory();
                            // Disk caching is off for this load so the rotated image is fetched
                            // fresh, and thumbnail(0.1f) shows a tenth-size preview while the full
                            // image loads.
                            DrawableRequestBuilder<String> thumbnailOfRotated = Glide
                                    .with(thumbsFragment)
                                    .load(element.getThumbnailUri())
                                    .placeholder(R.drawable.ffffff_shape)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .thumbnail(0.1f)
                                    .listener(new RequestListener<String, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                                            element.setEnabled(true);
                                            if (adapter.findHolder(element) != null) {
                                                adapter.findHolder(element).selectedOverlay.setVisibility(View.GONE);
                                                DrawableRequestBuilder<String> thumbnailOfRotated1 = Glide
                                                        .with(thumbsFragment)
                                                        .load(element.getThumbnailUri())
                                                        .thumbnail(0.1f);
                                                thumbnailOfRotated1.into(adapter.findHolder(element).getThumbImage());
                                            }
                                            // Runs whether or not a holder was found for the
                                            // element.
                                            adapter.notifyDataSetChanged();
                                            return false;
                                        }
                                    });

                            thumbnailOfRotated.into(adapter.findHolder(element).getThumbImage());
                        }

                    } else {
                        // A null result counts as a failure: the element is unlocked and its
                        // overlay hidden, but the thumbnail is not reloaded.
                        if (adapter.findHolder(element)!= null) {
                            adapter.findHolder(element).selectedOverlay.setVisibility(View.GONE);
                        }
                        element.setEnabled(true);

                        // The thumbsFragment check means no toast is shown when no fragment was
                        // captured.
                        if (!allRotated && thumbsFragment!= null) {
                            CustomToastUtil.showToastResource(container, R.string.toast_common_error, Toast.LENGTH_SHORT);
                        }
                        allRotated = true;
                    }
                }
            });
            // The overlay is shown and the element disabled before execute, and both stay that way
            // until the callback hides the overlay and calls setEnabled(true).
            if (adapter.findHolder(element) != null) {
                adapter.findHolder(element).selectedOverlay.setVisibility(View.VISIBLE);
                boolean state = adapter.toggleSelection(selectedPosition);
                adapter.findHolder(element).setSelectedOverlayVisible(state);
            } else {
                adapter.toggleSelection(selectedPosition);
            }
            element.setEnabled(false);
            rotateTask.execute(new Void[0]);

        }
    }

    /**
     * Returns at once when nothing is selected; otherwise it asks for confirmation and deletes
     * only on the positive button.
     */
    public void confirmDeleteSelected() {
        final ArrayList<Integer> selected = adapter.getSelectedPositions();

        if(selected.size()==0)
            return;

        new AlertDialog.Builder(container)
                .setMessage(R.string.dialog_delete_selected)
                .setPositiveButton(R.string.title_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteItems();
                    }

                    public final void deleteItems() {
                        try {
                            // Positions captured when the dialog opened are mapped to elements at
                            // click time, against the adapter's items as they are then.
                            ArrayList<ElementGallery> list2del = new ArrayList<>();
                            for (Integer integer : selected) {
                                ElementGallery item = adapter.getItem(integer);
                                list2del.add(item);
                            }

                            new DeleteElement(list2del, container, new AsyncUtil.AsyncTaskCallback<Void>() {
                                @Override
                                public void onResult(Void elementGallery) {
                                    // Skips the list update and album refresh when container is
                                    // null.
                                    if (container == null) {
                                        return;
                                    }
                                    ArrayList<ElementGallery> elements = adapter.getElements();
                                    for (int i = selected.size() - 1; i >= 0; i--) {
                                        elements.remove(selected.get(i));
                                    }
                                    container.refreshAlbumList(false, thumbsFragment.isHiddenShown());
                                }
                            }).execute(new Void[0]);
                        } catch (Exception e) {
                            // Failures while building or starting the delete are only logged; no
                            // message reaches the user.
                            e.printStackTrace();
                        }
                    }

                })
                .setNegativeButton(R.string.title_btn_cancel,null)
                .show();
    }

    /**
     * Returns the selected elements in the adapter's selection order after disabling each one and
     * toggling its selection, updating the overlay when a holder is visible. Callers must
     * re-enable the elements; applyHiddenFlag does so in its finally blocks when given this list
     * as its override.
     */
    public ArrayList<ElementGallery> collectAndClearSelection(GalleryThumbAdapter adapter) {
        ArrayList<ElementGallery> list = new ArrayList<>();
        ArrayList<Integer> selectedPositions = adapter.getSelectedPositions();
        for (Integer selectedPosition : selectedPositions) {
            ElementGallery element = adapter.getItem(selectedPosition);
            list.add(element);
            element.setEnabled(false);
            if (adapter.findHolder(element) != null) {
                boolean state = adapter.toggleSelection(selectedPosition);
                adapter.findHolder(element).setSelectedOverlayVisible(state);
            } else {
                adapter.toggleSelection(selectedPosition);
            }
        }
        return list;
    }

    /**
     * Maps the adapter's selected positions to elements without changing their selection or
     * enabled state.
     */
    public ArrayList<ElementGallery> getSelectedItems() {
        ArrayList<Integer> selectedPositions = adapter.getSelectedPositions();
        ArrayList<ElementGallery> items = new ArrayList<>();
        for (Integer selectedPosition : selectedPositions) {
            items.add(adapter.getItem(selectedPosition));
        }
        return items;
    }

    /**
     * Collects and clears the selection first, then passes that list as the override so
     * applyHiddenFlag re-enables those elements when it finishes.
     */
    public void toggleHiddenItems(GalleryThumbAdapter mAdapter) {
        applyHiddenFlag(collectAndClearSelection(mAdapter), mAdapter);
    }

    /**
     * The new hidden flag is the inverse of isHiddenShown: items are unhidden while hidden items
     * are shown and hidden otherwise. With an override, positions come from each element's
     * getPosition; without one, the adapter's selection is used. For example, two pictures and one
     * video selected while hidden items are not shown start both the photo and the video task with
     * true.
     */
    public void applyHiddenFlag(ArrayList<ElementGallery> selectedOverride, final GalleryThumbAdapter mAdapter) {
        ArrayList<Integer> selectedPositions;
        if (selectedOverride != null) {
            selectedPositions = new ArrayList<>();

            for (ElementGallery elementGallery : selectedOverride) {
                selectedPositions.add(elementGallery.getPosition());
            }
        } else {
            selectedPositions = mAdapter.getSelectedPositions();
        }
        final ArrayList<Long> selectedPictures = new ArrayList<>();
        final ArrayList<Long> selectedVideos = new ArrayList<>();
        final ArrayList<ElementGallery> elementsPicturesInProgress = new ArrayList<>();
        final ArrayList<ElementGallery> elementsVideosInProgress = new ArrayList<>();

        boolean flag = thumbsFragment.isHiddenShown();
        ArrayList<ElementGallery> elements;

        if (selectedOverride != null) {
            elements = selectedOverride;
        } else {
            elements = new ArrayList<>();
            for (Integer selectedPosition : selectedPositions) {
                ElementGallery element = mAdapter.getItem(selectedPosition);
                elements.add(element);
            }
        }

        for (final ElementGallery elementGallery : elements) {
            // Elements whose isSelected() returns true are skipped entirely: no overlay and no
            // task entry.
            if (!elementGallery.isSelected()) {
                if (mAdapter.findHolder(elementGallery) != null) {
                    final View view = mAdapter.findHolder(elementGallery).selectedOverlay;
                    // The overlay change is posted to the UI thread, so it is applied there
                    // whichever thread calls this method.
                    container.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                        }
                    });

                }
                if (elementGallery.getType().equals(ElementGallery.TypeElementGallery.PICTURE)) {
                    selectedPictures.add(elementGallery.getMediaId());
                    // Only elements with a visible holder are remembered for overlay cleanup; the
                    // media id is sent either way.
                    if (mAdapter.findHolder(elementGallery) != null) {
                        elementsPicturesInProgress.add(elementGallery);
                    }
                } else if (elementGallery.getType().equals(ElementGallery.TypeElementGallery.VIDEO)) {
                    selectedVideos.add(elementGallery.getMediaId());
                    if (mAdapter.findHolder(elementGallery) != null) {
                        elementsVideosInProgress.add(elementGallery);
                    }
                }
            }
        }
        // Stays null when no pictures were queued; execute on it below then throws
        // NullPointerException, which is caught and ignored.
        AsyncTask<Void, Void, Boolean> changePhotoFlag = null;
        if (selectedPictures.size() > 0) {
            changePhotoFlag = new ChangeHiddenFlagPhotoTask(container, selectedPictures, !flag, new AsyncUtil.AsyncTaskCallback<Boolean>() {
                @Override
                public void onResult(Boolean state) {
                    for (ElementGallery element : elementsPicturesInProgress) {
                        if (mAdapter.findHolder(element) != null) {
                            mAdapter.findHolder(element).selectedOverlay.setVisibility(View.GONE);
                        }
                    }
                    // Both task callbacks refresh and reload, so when pictures and videos are both
                    // changed the album is refreshed twice.
                    thumbsFragment.refreshAlbumFromServer();
                    thumbsFragment.reloadAlbumView();
                    state.booleanValue();
                }
            });
        }

        AsyncTask<Void, Void, Boolean> changeVideoFlag = null;
        if (selectedVideos.size() > 0) {
            changeVideoFlag = new ChangeHiddenFlagVideoTask(container, selectedVideos, !flag, new AsyncUtil.AsyncTaskCallback<Boolean>() {
                @Override
                public void onResult(Boolean state) {
                    for (ElementGallery element : elementsVideosInProgress) {
                        if (mAdapter.findHolder(element) != null) {
                            mAdapter.findHolder(element).selectedOverlay.setVisibility(View.GONE);
                        }
                    }
                    thumbsFragment.refreshAlbumFromServer();
                    thumbsFragment.reloadAlbumView();
                    state.booleanValue();
                }
            });
        }
        // The toast is shown before either task starts, so it reports the requested change, not
        // its outcome.
        if (flag) {
            CustomToastUtil.showToastMessage(container, container.getString(R.string.item_un_hide_photos), Toast.LENGTH_SHORT);
        } else {
            CustomToastUtil.showToastMessage(container, container.getString(R.string.toast_msg_gallery_hide_photo), Toast.LENGTH_SHORT);
        }

        // The event always uses the PICTURES type, whatever mix of pictures and videos was
        // changed.
        EverSnapMixPanel.trackHidePhoto( container, !flag,  ElementGallery.TypeElementGallery.PICTURES);

        // a missing task (null) is skipped silently; only real failures show the error toast, once
        boolean photoSkipped = false;
        try {
            changePhotoFlag.execute(new Void[0]);
        } catch (NullPointerException e) {

        } catch (Exception e) {
            e.printStackTrace();
            photoSkipped = true;
            CustomToastUtil.showToastMessage(container, container.getString(R.string.toast_common_error), Toast.LENGTH_SHORT);
        } finally {
            // Runs in finally so elements disabled by collectAndClearSelection are enabled again
            // whether the task started, was absent or failed to start. It runs again after the
            // video task with the same effect.
            if (selectedOverride != null) {
                for (ElementGallery element : selectedOverride) {
                    element.setEnabled(true);
                }
            }
        }

        try {
            changeVideoFlag.execute(new Void[0]);
        } catch (NullPointerException e) {

        } catch (Exception e) {
            e.printStackTrace();
            if (!photoSkipped) {
                CustomToastUtil.showToastMessage(container, container.getString(R.string.toast_common_error), Toast.LENGTH_SHORT);
            }
        } finally {
            if (selectedOverride != null) {
                for (ElementGallery element : selectedOverride) {
                    element.setEnabled(true);
                }
            }
        }
    }

    /**
     * The dialog is built with the current album id before the empty check, so with no selection
     * it is created but never shown.
     */
    public void showCopyToAlbumDialog(FragmentManager manager, int typeDialog) {
        CopyToAlbumFragmDialog dialog = CopyToAlbumFragmDialog.newInstance(typeDialog, container.getAlbumItem().getAlbumId());
        ArrayList<Integer> selected = adapter.getSelectedPositions();
        if(selected.size()==0)return;
        ArrayList<ElementGallery> list = new ArrayList<>();
        for (Integer item : selected) {
            ElementGallery elementGallery = adapter.getItem(item);
            list.add(elementGallery);
        }
        dialog.setGalleries(list);
        dialog.show(manager, CopyToAlbumFragmDialog.class.getName());
    }

    /**
     * Shares the selected items as text links plus downloaded picture files. Each item adds a
     * blank line, its link and a newline to the message. Public albums link the item URL directly;
     * other albums, or a missing album or privacy, use the item's share link. For example, one
     * picture in a public album gives the share title, two newlines, the picture URL and a final
     * newline.
     */
    public void shareSelected(Album Data) {
        // The rating counter is incremented before the empty check, so a share attempt with
        // nothing selected still counts.
        RatingUtil.incrementRatingCounter(container);

        ArrayList<Integer> selectedPositions = adapter.getSelectedPositions();
        if (selectedPositions.size() <= 0)
            return;

        ArrayList<VideoGallery> videos = new ArrayList<>();
        ArrayList<PictureGallery> pictures = new ArrayList<>();
        String shortMessage = container.getString(R.string.menu_share_photos) + "\n";
        Album.PrivacyAlbum privacy = Data != null && Data.getPrivacy() != null? Data.getPrivacy() : Album.PrivacyAlbum.Secret;
        for (Integer selectedPosition : selectedPositions) {
            ElementGallery element = adapter.getItem(selectedPosition);
            if (element.getType() == ElementGallery.TypeElementGallery.VIDEO) {
                VideoGallery video = (VideoGallery) element;
                videos.add(video);
                shortMessage += "\n";
                shortMessage += (privacy.equals(Album.PrivacyAlbum.Public) ? element.getUrl() : video.buildShareLink());
                shortMessage += "\n";
            } else if (element.getType() == ElementGallery.TypeElementGallery.PICTURE) {
                PictureGallery picture = (PictureGallery) element;
                pictures.add(picture);
                shortMessage += "\n";
                shortMessage += (privacy.equals(Album.PrivacyAlbum.Public) ? element.getUrl() : picture.buildShareLink());
                shortMessage += "\n";
            }
        }

        String hashtags = "";
        // Hashtags are read only when the app-wide switch is on and an album was given; otherwise
        // the empty string is passed.
        if (EversnapApplication.includeHashtags && Data != null) {
            hashtags = Data.getHashtags();
        }

        // Without an album there is no title or invite code, so no album message is added.
        final MessageSharePic shareMessage = Data == null ? null
                : new MessageSharePic(container, hashtags, Data.getTitle(), Data.getInviteCode());

        ProgressDialog progressDialog = new ProgressDialog(container);
        // Not cancelable, so it stays up until onComplete dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // The maximum is the picture count only; videos are shared as links and are not passed to
        // the downloader.
        progressDialog.setMax(pictures.size());
        progressDialog.setProgress(0);
        progressDialog.setMessage(container.getString(R.string.title_preparing_photos_send));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        DownloaderPicturesTask downloader = new DownloaderPicturesTask(container,
                pictures,
                new ShareImageDownloadResponder(progressDialog, shareMessage, shortMessage));
        downloader.start();
    }

    /**
     * Receives the downloader's progress and final file URIs. Each callback posts its UI work
     * through runOnUiThread, so it may be called from a background thread.
     */
    public class ShareImageDownloadResponder implements DownloaderPicturesTask.CallbackDownloadPhotos {

        public final ProgressDialog progressDialog;
        public final MessageSharePic shareMessage;
        public final String shareText;

        public ShareImageDownloadResponder(ProgressDialog progressDialog, MessageSharePic shareMessage, String shareText) {
            this.progressDialog = progressDialog;
            this.shareMessage = shareMessage;
            this.shareText = shareText;
        }

        @Override
        public void onProgress(final int progress, int max) {
            container.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setProgress(progress);
                }
            });
        }

        @Override
        public void onComplete(ArrayList<Uri> result) {
            final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            // The text goes in both EXTRA_TEXT and the sms_body extra, so messaging apps that read
            // either key get the links.
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra("sms_body", shareText);

            if (result != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, result);
            }

            container.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed before the chooser opens; shareMessage is null
                    // when no album was passed.
                    progressDialog.dismiss();
                    DialogSelectAppUtil.showShareDialog(intent, container,
                            container.getString(R.string.my_task_dialog_title_send_media), shareMessage, "album", null);
                }
            });
        }
    }
}
