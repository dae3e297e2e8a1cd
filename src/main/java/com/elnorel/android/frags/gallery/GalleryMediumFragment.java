/*
 * Shows a swipeable full-screen pager of gallery photos and videos, with a page counter, an
 * active-album overlay and a popup menu to delete, copy, hide, download or set an album cover. The
 * fragment arguments supply the element list, start position and back behaviour; readArguments
 * then either shows the list directly or first saves it to the database and fills in incomplete
 * elements in the background. The host activity is cast to GalleryContainer in onViewCreated and
 * shared, and most actions run async tasks whose callbacks refresh the container and then call
 * handleBack. positionPager is the shared cursor: page changes, menu actions and refreshes all
 * read the element at that index.
 */
package com.elnorel.android.frags.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.camera.util.Util;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.CopyToAlbumFragmDialog;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.gallery.adapters.GalleryMediumPagerAdapter;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.ChangeHiddenFlagPhotoTask;
import com.elnorel.android.task.ChangeHiddenFlagVideoTask;
import com.elnorel.android.task.DeleteElement;
import com.elnorel.android.task.GetInfoElement;
import com.elnorel.android.task.UpdateAlbumCoverTask;
import com.elnorel.android.ui.ImageViewTouchViewPager;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DownloadHelper;
import com.elnorel.android.util.EnumUtils;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.Utils;

import icepick.State;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment for View Photos or videos in gallery view
 */
public class GalleryMediumFragment extends EversnapBaseFragment implements ViewPager.OnPageChangeListener, GalleryMediaFragment.GalleryMediaInteractionListener {

    /**
     * When true, loadElementsFromDb ends by asking the container to load the album, and
     * refreshAlbumView does any work at all.
     */
    @State
    public boolean loadAlbumEnabled;

    /**
     * Fallback used by handleBack: 2 finishes the container activity, 1 pops the fragment back
     * stack, and any other value leaves back unhandled. readArguments defaults it to 1.
     */
    @State
    public int onBackType;

    /**
     * Set true on first creation and false by onMediaUnavailable; while false, setElementsGallery
     * ignores new lists.
     */
    @State
    public boolean allowRefreshGallery;

    public PopupMenu moreMenu;

    /**
     * May hold null entries, which loadElementsFromDb leaves where an element could not be
     * fetched, so reads at positionPager check for null in several places.
     */
    public ArrayList<ElementGallery> elements;

    /**
     * Index into elements of the page being shown; set from the arguments, from page changes and
     * from setElementsGallery.
     */
    @State
    public int positionPager = 0;

    // View
    public TextView overlayText, counterText;
    public View bottomBar;
    public String albumTitle, albumHashtags, albumCode;
    public ImageViewTouchViewPager viewPager;
    public GalleryMediumPagerAdapter pagerAdapter;
    public SharedPreferences prefs;
    /**
     * Read from preferences in onActivityCreated, -1 when absent; used for the ownership checks on
     * elements and the album.
     */
    public int userId;

    /**
     * Stays null until isInAlbum first finds an album, then holds the cached answer.
     */
    public Boolean cachedInAlbum;
    public Boolean albumOwner;
    /**
     * 1 shows elements as given, 2 loads them through the database first; defaults to 1.
     */
    public int arrayType;
    public GalleryContainer container;
    /**
     * True between hideControls and showControls; while set, onPageSelected leaves the overlay
     * alone.
     */
    public boolean loading;
    /**
     * Per-element bundles passed to the pager adapter; the only entry put here asks the page to
     * open its comments.
     */
    public HashMap<ElementGallery, Bundle> extras;
    /**
     * Recomputed on every page selection; lets the delete menu item show.
     */
    public boolean isOwner;
    public View menuButton;
    public MenuItem hideItem, coverItem, downloadItem, deleteItem;

    /**
     * The latest video-url lookup, cancelled in onStop so its callback does not run after the
     * fragment stops.
     */
    public GetInfoElement infoTask;

    public GalleryMediumFragment() {

    }

    /**
     * Runs after onViewCreated, so viewPager and prefs already exist here. The arguments are read
     * only when there is no saved state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pagerAdapter = new GalleryMediumPagerAdapter(getChildFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        userId = prefs.getInt("userid_temp", -1);
        if (savedInstanceState == null) {
            allowRefreshGallery = true;
            positionPager = 0;
            readArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_medium, container, false);
    }

    /**
     * Records the page and updates the counter; for an in-range index it shows the overlay for an
     * active element unless loading, and decides ownership from the element's owner, or from
     * isInAlbum when the entry is null. Last, the page fragment at that position updates its
     * controls. Example: position 3 of 5 elements gives the counter "4/5".
     */
    @Override
    public void onPageSelected(int position) {
        positionPager = position;
        updatePageCounter(positionPager);
        if (elements != null && elements.size() > 0 && position < elements.size() && position >= 0) {
            ElementGallery current = elements.get(position);
            // show active overlay
            if (current != null && !loading) setOverlayVisible(current.isActive());
            // check if user own current media
            isOwner = current != null ?
                    current.isOwnedBy(userId) : isInAlbum();
            if (current != null) {
                current.isSelected();
            }
        }
        pagerAdapter.getCount();
        GalleryMediaFragment current = pagerAdapter.getActiveFragment(position);
        if (current != null) current.updateControlsVisibility();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // Handle permission result, if needed
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request made for downloads is acted on: a grant starts downloadElement
        // on the current page, a denial does nothing.
        PermissionUtil.handlePermissionResult(getActivity(), EnumUtils.EnumPermissions.writeAndReadStorageDownloadElement, requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested() {
            @Override
            public void onGranted() {
                downloadElement();
            }

            @Override
            public void onDenied() {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        getBaseActivity().setImmersiveMode();
        getBaseActivity().getScreenController().start();
    }

    @Override
    public void onStop() {
        super.onStop();
        AsyncUtil.cancelTask(infoTask);
        getBaseActivity().clearImmersiveMode();
        getBaseActivity().getScreenController().stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.container = (GalleryContainer) getBaseActivity();
        this.container.setMediumFragment(this);

        // Views
        viewPager = (ImageViewTouchViewPager) view.findViewById(R.id.pager);
        counterText = (TextView) view.findViewById(R.id.counterText);
        bottomBar = view.findViewById(R.id.bottomBar);
        overlayText = (TextView) view.findViewById(R.id.album_overlay_text);
        prefs = ElnorelPref.getPreferences(getActivity());

        viewPager.addPageChangeListener(this);
        // Ten dp of space between pages, converted to pixels for the current screen.
        viewPager.setPageMargin(Utils.dpToPx(container, 10));

        // The overlay stays hidden until a page is selected and its element is known.
        setOverlayVisible(false);
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        menuButton = view.findViewById(R.id.btn_edit);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item visibility is recomputed from the current element on every open: delete
                // when the user owns it or it isSelected, download only when not isSelected, hide
                // only when not isSelected and the user is an album member, cover only for
                // pictures. With an empty list or a null entry the menu opens with its previous
                // visibility.
                if (elements != null && elements.size() > 0)
                    if (positionPager < elements.size() && elements.get(positionPager) != null) {
                        ElementGallery element = elements.get(positionPager);
                        albumOwner = container.getThumbsFragment() != null && container.getThumbsFragment().isMemberOfAlbum();
                        deleteItem.setVisible(isOwner || element.isSelected());
                        downloadItem.setVisible(!element.isSelected());
                        hideItem.setVisible(!element.isSelected() && albumOwner);
                        coverItem.setVisible(element.getType() == ElementGallery.TypeElementGallery.PICTURE);
                        // The hide item's title follows the global
                        // GalleryThumbs.showHiddenPictures flag, since toggleHiddenFlag unhides in
                        // the hidden view and hides otherwise.
                        hideItem.setTitle(GalleryThumbs.showHiddenPictures
                                ? R.string.Unhide_from_album
                                : R.string.Hide_from_album);
                    }

                moreMenu.show();
            }
        });
        moreMenu = new PopupMenu(container, menuButton);
        moreMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Showing the popup leaves immersive mode, so dismissing it turns it back on.
                getBaseActivity().setImmersiveMode();
            }
        });
        moreMenu.getMenuInflater().inflate(R.menu.menu_medium_optionsitem, moreMenu.getMenu());
        moreMenu.setOnMenuItemClickListener(menuItemListener);

        // The items are looked up once after inflation; the button listener above relies on these
        // fields.
        deleteItem = moreMenu.getMenu().findItem(R.id.delete);
        downloadItem = moreMenu.getMenu().findItem(R.id.download);
        coverItem = moreMenu.getMenu().findItem(R.id.album_cover);
        hideItem = moreMenu.getMenu().findItem(R.id.hide);
    }

    /**
     * Returns true when back was consumed. The overlay is refreshed for the current element first,
     * then the current page fragment gets the first chance to consume back, and only then does
     * onBackType decide.
     */
    public boolean handleBack() {
        if (elements != null && elements.size() > 0) {
            if (!(elements.get(positionPager) == null)) {
                setOverlayVisible(elements.get(positionPager).isActive());
            }
        }
        // Guards the index against the adapter's count before asking for the page fragment.
        if (positionPager < pagerAdapter.getCount()) {
            GalleryMediaFragment current = pagerAdapter.getActiveFragment(positionPager);
            if (current != null && current.handleBackPressed()) {
                return true;
            }
        }
        if (onBackType == 2) {
            container.finish();
            return true;
        } else if (onBackType == 1) {
            container.getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Delete asks for confirmation before deleteElement runs; the other items act at once. Unknown
     * ids return false so the menu's default handling applies.
     */
    public final PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();
            if (id == R.id.delete) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(container);
                dialog.setMessage(R.string.delete_photo).setPositiveButton(R.string.delete_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteElement();
                    }
                }).setNegativeButton(R.string.cancel_dialog, null).show();
                return true;
            }
            switch (menuItem.getItemId()) {
                case R.id.copy:
                    copyToAlbum();
                    return true;
                case R.id.album_cover:
                    changeAlbumCover();
                    return true;
                case R.id.download:
                    checkDownloadPermission();
                    return true;
                case R.id.hide:
                    toggleHiddenFlag();
                    return true;
                default:
                    return false;
            }
        }

    };

    /**
     * An isSelected element is refused with an error toast, a container refresh and back
     * navigation. Otherwise one task is built by type, picture or video, with the new flag set to
     * the opposite of GalleryThumbs.showHiddenPictures: in the hidden view it unhides, in the
     * normal view it hides.
     */
    public final void toggleHiddenFlag() {
        ElementGallery el = elements.get(positionPager);
        if (el.isSelected()) {
            CustomToastUtil.showToastMessage(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT);
            container.sendRefreshRequest();
            container.refreshAlbumList(true, GalleryThumbs.showHiddenPictures);
            handleBack();
            return;
        }

        // Stays true unless the photo task was started, so a failure starting the video task shows
        // a toast only when no photo task ran.
        boolean error = true;
        ChangeHiddenFlagPhotoTask changeHiddenFlagPhotoTask = el
                .getType()
                .equals(ElementGallery.TypeElementGallery.PICTURE)
                ? new ChangeHiddenFlagPhotoTask(
                container,
                el.getMediaId(),
                !GalleryThumbs.showHiddenPictures,
                new AsyncUtil.AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        container.sendRefreshRequest();
                        // Back navigation happens only if the fragment is still shown when the
                        // result arrives.
                        if (isVisible())
                            handleBack();
                        container.refreshAlbumList(
                                true,
                                GalleryThumbs.showHiddenPictures);
                        EverSnapMixPanel.trackHidePhoto(
                                getActivity(),
                                GalleryThumbs.showHiddenPictures,
                                ElementGallery.TypeElementGallery.PICTURE);
                        result.booleanValue();
                    }
                })
                : null;

        // Built only for videos; elements of any other type leave both tasks null and nothing
        // runs.
        AsyncTask<Void, Void, Boolean> hiddenFlagVideoTask = null;
        if (el
                .getType()
                .equals(ElementGallery.TypeElementGallery.VIDEO)) {
            hiddenFlagVideoTask = new ChangeHiddenFlagVideoTask(
                    container,
                    el.getMediaId(),
                    !GalleryThumbs.showHiddenPictures,
                    new AsyncUtil.AsyncTaskCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            container.sendRefreshRequest();
                            EverSnapMixPanel.trackHidePhoto(
                                    getActivity(),
                                    GalleryThumbs.showHiddenPictures,
                                    ElementGallery.TypeElementGallery.VIDEO);
                            container
                                    .refreshAlbumList(
                                            true,
                                            GalleryThumbs.showHiddenPictures);
                            if (isVisible())
                                handleBack();
                            result.booleanValue();
                        }
                    });
        }

        try {

            if (changeHiddenFlagPhotoTask == null) {

            } else {
                changeHiddenFlagPhotoTask.execute();
                error = false;
            }
        } catch (NullPointerException e) {
            // Ignore
        } catch (Exception e) {
            CustomToastUtil.showToastMessage(
                    getActivity(),
                    getString(R.string.error),
                    Toast.LENGTH_SHORT);

        }
        try {
            if (hiddenFlagVideoTask == null) {

            } else {
                hiddenFlagVideoTask.execute();
            }

        } catch (NullPointerException e) {
            // Ignore
        } catch (Exception e) {
            if (error)
                CustomToastUtil.showToastMessage(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Shows a progress dialog and runs UpdateAlbumCoverTask with the album id, media id and
     * thumbnail uri. On any result the callback dismisses it, tracks the change, shows the success
     * toast, sets the thumbnail uri as cover on the container's album item, refreshes the
     * thumbnails and goes back.
     */
    public final void changeAlbumCover() {
        try {
            final ElementGallery selected = elements.get(positionPager);
            final ProgressDialogStoppable dialog = ProgressDialogStoppable.showProgress(container,
                    null, container.getString(R.string.changing_album_cover), false);

            UpdateAlbumCoverTask task = new UpdateAlbumCoverTask(container, selected.getAlbumId(),
                    selected.getMediaId(), selected.getThumbnailUri(),
                    new AsyncUtil.AsyncTaskCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (dialog != null)
                                dialog.dismiss();

                            AnalyticsTracker.trackEvent(container, "photo", "change-cover-photo", null);
                            EverSnapMixPanel.trackSetCoverPhoto(container, selected.getMediaId());
                            CustomToastUtil.showToastResource(container, R.string.cover_updated, Toast.LENGTH_SHORT);
                            container.getAlbumItem().setCoverPhoto(selected.getThumbnailUri());
                            container.updateThumbs();
                            handleBack();
                        }
                    });
            task.execute();
        } catch (Exception e) {
            // Exceptions thrown while starting the task are printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of hideControls: clears loading, shows the bottom bar, and shows the overlay
     * only for an active current element.
     */
    public void showControls() {
        loading = false;
        Util.showView(bottomBar);
        if (elements.get(positionPager) != null && elements.get(positionPager).isActive()) Util.showView(overlayText);
    }

    @Override
    public void onRetry() {
        handleBack();
    }

    /**
     * Does nothing while the fragment is not added. It pushes elements and extras into the
     * adapter, moves to positionPager and calls onPageSelected itself, so the counter, ownership
     * and controls update even when the page index does not change.
     */
    public final void refreshPager() {
        if (isAdded()) {
            pagerAdapter.setGalleries(elements, extras);
            viewPager.setCurrentItem(positionPager);
            if (elements != null && elements.size() > 0) {
                if (positionPager < elements.size() && elements.get(positionPager) != null) {
                    setOverlayVisible(elements.get(positionPager).isActive());
                }
            }
            onPageSelected(positionPager);
        }
    }

    public final void copyToAlbum() {
        // The dialog gets the user id and the current element's album id, then the element itself
        // to copy.
        CopyToAlbumFragmDialog dialogfrag = CopyToAlbumFragmDialog.newInstance(userId, elements.get(positionPager).getAlbumId());
        dialogfrag.addGallery(elements.get(positionPager));
        dialogfrag.show(getFragmentManager(), CopyToAlbumFragmDialog.class.getName());
    }

    /**
     * Runs DeleteElement for the current element; on completion the entry at positionPager is
     * removed if still in range, the adapter and container lists are refreshed, and the fragment
     * goes back.
     */
    public void deleteElement() {
        // Delete the item
        try {
            new DeleteElement(elements.get(positionPager), container, new AsyncUtil.AsyncTaskCallback<Void>() {
                @Override
                public void onResult(Void result) {
                    if (positionPager < elements.size()) {
                        elements.remove(positionPager);
                        pagerAdapter.notifyDataSetChanged();
                        container.refreshGalleryLists();
                    }

                    AnalyticsTracker.trackEvent(container, "photo", "delete-item", null);
                    handleBack();
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable progress dialog and starts a DownloadHelper for the current element.
     * Listener callbacks touch the dialog only through runOnUiThread, while the analytics calls
     * run on the calling thread.
     */
    public final void downloadElement() {
        // Formats percentages with at least two integer digits: progress 0.4567 becomes "45.67"
        // and 0.05 becomes "05.00".
        final DecimalFormat df = new DecimalFormat("#00.00");
        final ProgressDialogStoppable stoppable = ProgressDialogStoppable.showProgressRes(container, null,
                R.string.loading, true);

        final ElementGallery gallery = elements.get(positionPager);

        final DownloadHelper helper = new DownloadHelper(getContext(), gallery.getAlbumId(), true,
                new DownloadHelper.DownloadHelperListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onStopped() {
                        container.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(container, R.string.abort_downloads_msg, Toast.LENGTH_SHORT).show();
                                stoppable.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFileDownloaded(int current, int total, String path) {
                        container.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stoppable.dismiss();
                                Toast.makeText(container, container.getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();
                            }
                        });

                        AnalyticsTracker.trackEvent(container, "photo", "download-item-to-device", null);
                        EverSnapMixPanel.trackSavedToPhone(container, gallery.getMediaId());
                    }

                    @Override
                    public void onProgress(long bytesRead, final double progress, final boolean finished) {
                        container.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (stoppable.isShowing())
                                    stoppable.setMessage(getString(R.string.download_progress_msg, df.format(progress * 100.0)));
                            }
                        });
                    }
                });

        // Cancelling the dialog cancels the helper; its onStopped callback shows the abort toast
        // and dismisses the dialog.
        stoppable.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                helper.cancel();
            }
        });

        helper.startDownload(gallery);

    }

    /**
     * Downloads at once when storage access is granted; otherwise it requests access, and
     * onRequestPermissionsResult starts the download on a grant.
     */
    public final void checkDownloadPermission() {
        if (PermissionUtil.areAllGranted(container, EnumUtils.EnumPermissions.writeAndReadStorageDownloadElement)) {
            downloadElement();
        } else {
            PermissionUtil.requestPermissions(container, EnumUtils.EnumPermissions.writeAndReadStorageDownloadElement);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public GalleryMediumPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Sets loading so that onPageSelected does not show the overlay again until showControls runs.
     */
    public void hideControls() {
        loading = true;
        Util.hideView(bottomBar);
        Util.hideView(overlayText);
    }

    // 1: show the given elements, 2: load them from the database first
    public final void routeByArrayType() {
        // Any value other than 1 or 2 leaves the pager empty.
        switch (arrayType) {
            case 1:
                refreshPager();
                break;

            case 2:
                loadElementsFromDb();
                break;
        }
    }

    /**
     * Missing keys fall back to defaults: position 0, array type 1, back type 1, album loading
     * off, and empty strings for title, hashtags and code. elements is null when no list was
     * passed.
     */
    public final void readArguments() {
        Bundle b = getArguments();
        if (b == null) {
            return;
        }

        // Read parameters from the fragment arguments
        positionPager = b.getInt("KEY_POSITION");
        elements = b.getParcelableArrayList("KEY_ARRAYITEMS");
        arrayType = b.getInt("KEY_TYPEARRAY", 1);
        onBackType = b.getInt("KEY_ONBACK", 1);
        loadAlbumEnabled = b.getBoolean("KEY_ENABLELOADALBUM", false);
        // When set, the element at the start position gets an extras bundle telling its page to
        // open comments.
        boolean openComments = getArguments().getBoolean("KEY_GALLERY_OPEN_COMMENTS", false);
        albumHashtags = b.getString("KEY_ALBUM_HASHTAGS");
        albumTitle = b.getString("KEY_ALBUM_TITLE");
        albumCode = b.getString("KEY_ALBUM_CODE");
        if (albumHashtags == null) albumHashtags = "";
        if (albumTitle == null) albumTitle = "";
        if (albumCode == null) albumCode = "";

        extras = new HashMap<>();

        if (openComments) {
            ElementGallery item = elements.get(positionPager);
            Bundle itemBundle = new Bundle(2);
            itemBundle.putBoolean("KEY_COMMENT_SLAYER_OPEN", true);
            extras.put(item, itemBundle);
        }

        routeByArrayType();
    }

    /**
     * Caches the answer only once the container has an album; while it has none this returns false
     * without caching, so a later call checks again.
     */
    public final boolean isInAlbum() {
        if (cachedInAlbum == null) {
            Album album = container.getAlbumItem();
            if (album != null)
                cachedInAlbum = album.isOwnedBy(userId);
            else
                return false;
        }
        return cachedInAlbum;
    }

    /**
     * onPreExecute shows a cancelable progress dialog whose cancel calls handleBack.
     * doInBackground saves the list through DBCommand and keeps the returned list, then fetches
     * each invalid element with GetInfoElement, blocking on get() one at a time. onPostExecute
     * refreshes the pager and loads the album when enabled.
     */
    public final void loadElementsFromDb() {
        new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("deprecation")
            public ProgressDialog progressDialog;

            @SuppressWarnings("deprecation")
            @Override
            public void onPreExecute() {
                progressDialog =
                        ProgressDialog.show(container, null, container.getString(R.string.loading), true, true,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        handleBack();
                                    }
                                });
            }

            @Override
            public Void doInBackground(Void... unused) {

                // elements is reassigned on the background thread here and read again in
                // onPostExecute.
                elements = DBCommand.saveElementGalleryList(container, elements);

                if (elements != null) {
                    for (int i = 0; i < elements.size(); i++) {
                        ElementGallery e = elements.get(i);
                        if (!e.isValid()) {
                            AsyncTask<Void, Void, ElementGallery> infoelement = new GetInfoElement(container, e.getMediaId(), e.getType().getCode(), null);
                            infoelement.executeTask();
                            try {
                                final ElementGallery elementGallery = infoelement.get();
                                if (elementGallery == null) {
                                    // An element that cannot be fetched becomes null, which the
                                    // page and menu code check for; an exception instead leaves
                                    // the invalid element in place.
                                    elements.set(i, null);
                                } else {
                                    elements.set(i, elementGallery);
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }

                return null;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onPostExecute(Void unused) {
                // A null activity means the fragment has detached, so no UI work is done.
                if (getActivity() == null) return;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                refreshPager();
                if (elements.get(positionPager) != null) {
                    if (loadAlbumEnabled) {
                        final long albumId = container.getAlbumItem().getAlbumId();
                        container.loadAlbum(albumId);
                    }
                }
            }
        }.execute();
    }

    // Refresh album view by calling container activity method loadItems
    public void refreshAlbumView() {
        // Passes the current page's item to loadItems, or null when no page fragment is active.
        if (!loadAlbumEnabled) return;
        GalleryMediaFragment active = pagerAdapter.getActiveFragment(positionPager);
        ElementGallery item = null;
        if (active != null) {
            item = active.getMediaItem();
            setOverlayVisible(item.isActive());
        }
        container.loadItems(true, true, true, item, false);
    }

    @Override
    public void onVideoUrlRequired(final long id, final int type) {
        // Kept in infoTask so onStop can cancel it. The result replaces the element of that id and
        // type, wherever the pager is when it arrives: the pages beside the current one ask too.
        infoTask = new GetInfoElement(getActivity(), id, type, new AsyncUtil.AsyncTaskCallback<ElementGallery>() {
            @Override
            public void onResult(ElementGallery result) {
                // A null result changes nothing; the loop stops at the first entry with the same
                // media id and type code. Example: a result for id 42 of the video type replaces
                // the matching entry even if it sits at position 5 while page 4 is shown.
                for (int position = 0; result != null && position < elements.size(); position++) {
                    ElementGallery element = elements.get(position);
                    if (element != null && element.getMediaId() == id && element.getType().getCode() == type) {
                        elements.set(position, result);
                        GalleryMediaFragment active = getPagerAdapter().getActiveFragment(position);
                        // Only a visible page fragment gets the new item.
                        if (active != null && active.isVisible()) {
                            active.setMediaItem(result);
                        }
                        break;
                    }
                }
            }
        });
        infoTask.execute();
    }

    public void setOverlayVisible(boolean isActive) {
        // INVISIBLE rather than GONE keeps the overlay's layout space in both states.
        if (isActive) overlayText.setVisibility(View.VISIBLE);
        else overlayText.setVisibility(View.INVISIBLE);
    }

    /**
     * Ignores null lists, and every list once allowRefreshGallery is false. It keeps the same item
     * on screen by finding the current page's item in the new list: an item at 4 that is now at 2
     * moves the pager to 2. A missing item falls back to 0, and with no active page positionPager
     * is kept.
     */
    public void setElementsGallery(ArrayList<ElementGallery> elementsGallery) {
        if (elementsGallery == null) return;
        if (!allowRefreshGallery) {
            return;
        }

        final GalleryMediaFragment fragment = pagerAdapter.getActiveFragment(positionPager);
        if (fragment != null) {
            final ElementGallery item = fragment.getMediaItem();
            int position = elementsGallery.indexOf(item);
            if (position == -1) position = 0;
            positionPager = position;
        }

        elements = elementsGallery;
        refreshPager();
    }

    /**
     * One-based counter, hidden when there are 0 or 1 elements; position 0 of 3 reads "1/3".
     */
    public final void updatePageCounter(int position) {
        if (elements != null && elements.size() > 1) {
            counterText.setVisibility(View.VISIBLE);
            counterText.setText((position + 1) + "/" + elements.size());
        } else {
            counterText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onMediaUnavailable() {
        allowRefreshGallery = false;
        menuButton.setVisibility(View.GONE);
    }
}
