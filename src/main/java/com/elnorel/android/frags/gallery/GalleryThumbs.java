/*
 * Shows one album as a pull-to-refresh list of thumbnails below a header with cover, title, date,
 * code, members and an action bar, plus a matching bottom bar. The host GalleryContainer, stored
 * in onAttach, supplies the album and runs item loads. Their results reach onElementsLoaded, which
 * fills GalleryThumbAdapter, the empty state and the related-albums footer. onCreateView builds
 * the views and onActivityCreated builds the adapter and helper, so later code relies on that
 * order. Edit, print and moderation action modes share SimpleModeCallback; print and moderation
 * swap in a filtered element list until exit. Members load from the database, then the server.
 */
package com.elnorel.android.frags.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.view.ViewHelper;
import com.elnorel.android.activity.AlbumSettingsActivity;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.activity.InviteActivity;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.GalleryCustomThumbs;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.adapters.GalleryThumbAdapter;
import com.elnorel.android.gallery.adapters.LinearLayoutPictureAdapter;
import com.elnorel.android.gallery.models.AlbumGallery;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.EnumAlbum;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.task.ApproveTask;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.GetAlbumListTask;
import com.elnorel.android.task.RetrieveAlbumMembersTask;
import com.elnorel.android.ui.ExpandableHeightGridView;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.ui.gallery.CustomPopupWindow;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AnimationUtil;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DateUtils;
import com.elnorel.android.util.EnumUtils;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.UiUtils;
import com.elnorel.android.util.Utils;
import com.elnorel.android.util.ElnorelAPI;

import de.hdodenhof.circleimageview.CircleImageView;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Shows gallery as thumbnails in a list view
 */
public class GalleryThumbs extends GalleryCustomThumbs {

    /**
     * Static, so one value is shared by every instance of this fragment. onCreate resets it to
     * false only when there is no saved state, and it is passed to each item load and refresh, so
     * the host fetches hidden or visible items.
     */
    public static boolean showHiddenPictures;
    /**
     * Lower bound used by buildRelatedAlbums. When fewer columns fit the screen, the count is
     * doubled if there are enough albums to fill the doubled width.
     */
    public int minColumns = 4;
    public GalleryThumbAdapter thumbAdapter;
    /**
     * Album being shown, saved and restored through the state helper. onStart, onResume and
     * several other methods read it without a null check, so it must be set before they run.
     */
    @State
    public Album album_item;
    /**
     * Lets sendMixpanelRoleEvent send the viewed-album role event at most once, and keeps that
     * across recreation because it is saved state.
     */
    @State
    public boolean alreadySentMixpanelEvent;

    public CoordinatorLayout colFragmentContainer;

    public Button emptyAlbumImportPictures;

    public Button emptyAlbumInviteFriends;
    public PullToRefreshListView listPullToRefresh;
    public ImageView galleryThumbCoverHeader;
    public LinearLayout layoutEditBar;
    public LinearLayout layoutModerationBar;
    public ImageView imgBack;
    public LinearLayout layoutPrintButtons;

    public View buttonShareMultiSelectionBar;

    public View buttonCopyMultiSelectionBar;

    public View buttonDeleteMultiSelectionBar;

    public View contextHideMultiSelection;

    public TextView textEmptyGridFragment;

    public View bottomModerationBarApprove;

    public View bottomModerationBarHide;

    public View bottomModerationBarRotateLeft;

    public View bottomModerationBarRotateRight;

    /**
     * True when currentUserId appears in the last loaded member list. It is read by the role
     * event, setAlbumShared and startModerationMode.
     */
    public boolean isMember;

    /**
     * Read from preferences in onActivityCreated, and -1 when nothing was stored there.
     */
    public int currentUserId;

    /**
     * Last member list accepted from the database or the server. It stays null until one of those
     * loads delivers a result.
     */
    public ArrayList<Member> members;

    /**
     * Server member request that is currently running. loadMembers cancels it before starting
     * another, and onStop cancels it.
     */
    public RetrieveAlbumMembersTask membersTask;

    public LinearLayoutPictureAdapter pictureAdapter;

    /**
     * Created lazily by onElementsLoaded and reused afterwards. Together with reloadRunnable it
     * schedules a delayed refresh while items are still processing, and onPause removes the
     * pending run.
     */
    public Handler reloadHandler;
    public Runnable reloadRunnable;
    /**
     * Set by setAlbumShared from the membership check. While it is false, each server member load
     * checks membership again.
     */
    public boolean isAlbumShared;

    public String inviteCode;
    public String albumTitle;
    public String albumHashtags;

    /**
     * Receives the hiddenCount argument of onElementsLoaded. When it is above zero,
     * showAlbumSettingsMenu puts this count into the hidden-items menu title.
     */
    public int elementCount = 0;

    public SharedPreferences prefs;
    public CustomPopupWindow sortPopupWindow;
    public View sortPopupView;

    public GalleryContainer container;
    /**
     * Action mode that is currently active. SimpleModeCallback sets it on create and clears it on
     * destroy, so null means no mode; click handlers check it before finishing or retitling the
     * mode.
     */
    public ActionMode actionModeRef;
    public ConnectivityManager connectivityManager;
    public AlbumGallery albumGallery;

    /**
     * Set before the scroll listener asks the host for more items, and cleared whenever
     * onElementsLoaded delivers a batch. Without it, every scroll event near the end would start
     * another load.
     */
    public boolean isLoadingMore = false;

    /**
     * Cache of the owner's albums. Once it has been fetched, refreshRelatedAlbumsFooter rebuilds
     * the footer from it instead of requesting the list again.
     */
    public ArrayList<Album> relatedAlbums;

    public View buttonAddPhotos;

    public ProgressBar progressBar;
    public TextView textEmptyHiddenGridFragment;
    public RelativeLayout rlBottomBars;
    public View buttonSettings;
    public View buttonShare;
    public LinearLayout layoutTopBar;
    public LinearLayout layoutHiddenBar;
    public LinearLayout layoutPrintBar;

    public LinearLayout headerView;
    public TextView textAlbumTitle;
    public TextView textAlbumDate;
    public TextView textAlbumWebsite;
    public LinearLayout layoutMemberCount;
    public RelativeLayout layoutFloatingBar;
    public TextView textSelectAll;

    public PopupMenu settingsPopupMenu;

    public GalleryThumbs() {
        // Scroll listener that is created but never attached to the list
        new AbsListView.OnScrollListener() {
            public boolean isScrolling = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (container == null) {
                    return;
                }

                float y = ViewHelper.getTranslationY(headerView);

                // Parallax step: while the header is moving up but still partly visible, the cover
                // moves at half the header's offset. For example, a header translated to -100 px
                // puts the cover at -50 px.
                if (y <= 0 && headerView.getHeight() + y > 0) {
                    ViewHelper.setTranslationY(galleryThumbCoverHeader, y / 2);
                }

                // Load some more items before the end
                if (isScrolling && !isLoadingMore && totalItemCount - (firstVisibleItem + visibleItemCount) < 10 && albumGallery != null && albumGallery.isHasMoreElements() && !container.isItemListRunning() && ConnectionUtil.isConnected(connectivityManager)) {
                    // Stop loading more until this request completes
                    isLoadingMore = true;
                    // Triggered when fewer than 10 rows remain below the visible window. For
                    // example, total 50, first 35 and visible 6 leave 9 rows. It uses the same
                    // arguments loadAlbum passes for the first page.
                    container.loadItemsBasic(true, true, false, showHiddenPictures);
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Both touch scrolling and flinging count as scrolling, so extra items are only
                // requested while the list is actually moving.
                this.isScrolling = (scrollState != SCROLL_STATE_IDLE);
            }
        };
    }

    /**
     * Stores the analytics bundle under the key that checkMembership reads. checkMembership
     * removes that key after its first tracked open event.
     */
    public static GalleryThumbs newInstance(AnalyticsTracker.AnalyticsBundle analyticsBundle) {
        Bundle args = new Bundle(1);
        args.putParcelable("analytics_bundle", analyticsBundle);
        GalleryThumbs fragment = new GalleryThumbs();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(2131492965, container, false);

        listPullToRefresh = (PullToRefreshListView) v.findViewById(2131296803);
        // Needs listPullToRefresh from the line above, because the header is added to its inner
        // list. It also needs container, so onAttach must already have run. ButterKnife.bind then
        // fills the other view fields used below, such as rlBottomBars.
        setupHeaderView();
        ButterKnife.bind(this, v);

        // The bottom bars start hidden. The list's scroll listener fades them in or out once the
        // list is past its first two positions.
        rlBottomBars.setVisibility(View.GONE);
        layoutEditBar = (LinearLayout) rlBottomBars.findViewById(2131296726);
        layoutModerationBar = (LinearLayout) rlBottomBars.findViewById(2131296636);
        layoutPrintButtons = (LinearLayout) rlBottomBars.findViewById(2131296830);
        TextView textSelectAll = (TextView) rlBottomBars.findViewById(2131296464);

        // These eleven ids are also wired on the header in setupHeaderView, so each action works
        // from either bar and both copies end up in onBottomBarClicked.
        rlBottomBars.findViewById(2131297041).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296290).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131297029).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296473).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296460).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296457).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296463).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296469).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296471).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296465).setOnClickListener(bottomBarClickListener);
        rlBottomBars.findViewById(2131296467).setOnClickListener(bottomBarClickListener);

        emptyAlbumImportPictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryThumbs.this.container.openImportGallery("album-empty");
            }
        });

        emptyAlbumInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriends("album-empty");
            }
        });

        // #90000000 is black at alpha 0x90 (144 of 255), applied in DARKEN mode over the cover
        // photo.
        galleryThumbCoverHeader.setColorFilter(Color.parseColor("#90000000"), PorterDuff.Mode.DARKEN);

        layoutModerationBar.setVisibility(View.GONE);
        layoutHiddenBar.setVisibility(View.GONE);
        layoutPrintButtons.setVisibility(View.GONE);
        layoutPrintBar.setVisibility(View.GONE);

        // Must be set here, because onActivityCreated reads currentUserId from these preferences.
        prefs = ElnorelPref.getPreferences(getActivity());

        // Built once and anchored to the settings button. showAlbumSettingsMenu retitles and shows
        // its items each time it is opened.
        settingsPopupMenu = new PopupMenu(getActivity(), buttonSettings);
        settingsPopupMenu.getMenuInflater().inflate(2131558423, settingsPopupMenu.getMenu());
        showPopupItem(settingsPopupMenu, layoutEditBar, layoutTopBar);
        settingsPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                handleSettingsMenuItem(menuItem.getItemId());
                return true;
            }
        });

        textEmptyGridFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the text that updateEmptyState sets while online opens the import screen.
                // The offline text uses another string, so tapping it does nothing.
                if (((TextView) v).getText().equals(getString(2131821306))) {
                    GalleryThumbs.this.container.openImportGallery("album");
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        currentUserId = prefs.getInt("userid_temp", -1);
        connectivityManager = ConnectionUtil.getConnectivityManager(container);

        // On a fresh start the album and gallery come from the host and loading begins. On
        // recreation album_item has already been restored, so only the members and header are
        // rebuilt.
        if (savedInstanceState == null) {

            album_item = container.getAlbumItem();
            albumGallery = container.getAlbumGallery();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // Online, loadAlbum loads the items and the members. Offline, the host refreshes its
            // album list without the members or cover step.
            if (ConnectionUtil.isConnected(connectivityManager)) {
                loadAlbum(album_item, albumGallery, true);
            } else {
                container.refreshAlbumList(false, showHiddenPictures);
            }
            isMember = false;
            alreadySentMixpanelEvent = false;

        } else {

            isMember = false;

            // The database load hands its members over in its own callback, which also runs
            // checkMembership. The loop below only uses a list that is already held.
            if (members == null) {
                loadMembers(true, false);
            }

            if (members != null) {
                for (Member member : members) {
                    if (member.getMemberId() == currentUserId) {
                        isMember = true;
                        break;
                    }
                }
            }

            // The same header view that loadMembers reveals once members arrive.
            headerView.findViewById(2131296767).setVisibility(View.VISIBLE);

            pictureAdapter.setMembers(members);
            setAlbum(album_item);
        }

        // Created only here, so onResume, onElementsLoaded, the action-mode callbacks and most
        // click paths need onActivityCreated to have run first.
        thumbAdapter = new GalleryThumbAdapter(container, listPullToRefresh, thumbClickCallback, this);
        thumbAdapter.setForceDisabled(false);
        listPullToRefresh.setAdapter(thumbAdapter);
        listPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshAlbumFromServer();
            }
        });
        listPullToRefresh.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Runs when the list has left its top position and its last row is in view, for
            // example first 12 plus visible 8 equals total 20. If the stored status for the album
            // is also 0, it stores sort order 1 and opens the share collage dialog in automatic
            // mode.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // if user scrolled down and the last element is visible
                if (firstVisibleItem > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && DBCommand.getAlbumStatus(container, album_item.getAlbumId()) == 0) {
                    GalleryThumbAdapter.verboseLogging = true;
                    DBCommand.updateAlbumSortOrder(container, album_item.getAlbumId(), 1);
                    openShareCollageDialog(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // In idle state (0) past position 1, the bottom bars fade in, except during print
                // mode, whose exit sets the bars itself. Touch scrolling (1) past position 1 fades
                // them out, and positions 0 and 1 leave the bars unchanged.
                if (scrollState == 0 && view.getFirstVisiblePosition() > 1 && (actionModeRef == null || !actionModeRef.equals(printModeCallback.getPrintActionMode()))) {
                    AnimationUtil.fadeIn(rlBottomBars, 300L);
                }

                if (scrollState == 1 && view.getFirstVisiblePosition() > 1) {
                    AnimationUtil.fadeOut(rlBottomBars, 300L);
                }
            }
        });

        // Created last. Share, copy, delete, rotate and hide actions from the bars and the
        // permission callback all call into it.
        helper = new GalleryThumbsHelper(container);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a GalleryContainer, or this cast throws. This fragment is then
        // registered with the host.
        this.container = (GalleryContainer) activity;
        container.setThumbsFragment(this);

    }

    public void onBackButtonClicked() {
        dismissPopupOrFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // verboseLogging is a static adapter flag that the list's scroll listener can switch on.
        // It is reset to false on every creation.
        setHasOptionsMenu(true);
        GalleryThumbAdapter.verboseLogging = false;

        if (savedInstanceState == null) {
            // instanceCounter is static too. It starts at 0 on a fresh start and is read back from
            // the saved bundle on recreation, as are the per-instance count and the static hidden
            // flag.
            GalleryThumbAdapter.instanceCounter = 0;
            elementCount = 0;
            showHiddenPictures = false;
        } else {
            GalleryThumbAdapter.instanceCounter = savedInstanceState.getInt(GalleryThumbAdapter.numOpenedKey);
        }

        // hide the action bar of the activity
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The activity's action bar is hidden because this fragment draws its own header bar with
        // a back button.
        if (actionBar != null) {
            actionBar.hide();
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131558406, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the home/up item is handled here, and it acts like back: an open sort popup is closed,
     * otherwise the host finishes. Every other item goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() != android.support.design.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        dismissPopupOrFinish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending auto-refresh so it does not run while paused. onElementsLoaded
        // schedules it again when items are still processing.
        if (reloadHandler != null && reloadRunnable != null) {
            reloadHandler.removeCallbacks(reloadRunnable);
        }
    }

    // ------------------------------- onResume ---------------------------------------------------------------------------------------- //
    @Override
    public void onResume() {
        super.onResume();


        // Delay the "Ask for Pictures" alert by one second.
        Handler handler = new Handler();
        // Runs one second later on the main thread. showAskForPicsDialog returns on its own if
        // there is no activity or the intent no longer carries the extra.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAskForPicsDialog();
            }
        }, 1000L);

        // Reapplies the sort stored for this album, which the sort popup may have changed. This
        // needs album_item and thumbAdapter to be set.
        EnumAlbum.AlbumSorting sorting = getAlbumSorting(album_item.getAlbumId());
        getThumbAdapter().setSorting(sorting);
        getThumbAdapter().sortElements();
    }
    // ---------------------------------------------------------------------------------------------------------------------- onResume //

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen(getActivity(), "album");
        // The website link appears only for a non-empty event URL, and the title falls back to an
        // empty string.
        textAlbumWebsite.setVisibility(album_item != null && !TextUtils.isEmpty(album_item.getEventUrl()) ? View.VISIBLE : View.GONE);
        textAlbumTitle.setText(album_item != null && album_item.getTitle() != null ? album_item.getTitle() : "");


        // The date row appears only when the album has a date, which DateUtils formats for the
        // device's default locale.
        if (album_item != null && !TextUtils.isEmpty(album_item.getDate())) {
            textAlbumDate.setVisibility(View.VISIBLE);
            String albumDate = album_item.getDate();
            textAlbumDate.setText(DateUtils.formatDate(albumDate, Locale.getDefault()));
        } else {
            textAlbumDate.setVisibility(View.GONE);
        }

        View code = headerView.findViewById(2131296304);
        Album.PrivacyAlbum privacy = album_item.getPrivacy();
        // Public shows the code line with the album code and hides its second child. Secret shows
        // a fixed text and that child, and FriendsOnly hides the row. A null privacy or a detached
        // fragment, where getString would fail, leaves the row as it is.
        if (privacy != null && isAdded()) {
            switch (privacy) {
                case Public:
                    code.setVisibility(View.VISIBLE);
                    String codeText = getString(2131821013, album_item.getCode());
                    ((TextView) code.findViewById(2131296306)).setText(codeText);
                    code.findViewById(2131296305).setVisibility(View.GONE);
                    break;
                case Secret:
                    code.setVisibility(View.VISIBLE);
                    ((TextView) code.findViewById(2131296306)).setText(2131821014);
                    code.findViewById(2131296305).setVisibility(View.VISIBLE);
                    break;
                case FriendsOnly:
                    code.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any running server member request. reloadAlbumView then ends a running
        // pull-to-refresh and reapplies the member filter.
        AsyncUtil.cancelTask(membersTask);

        reloadAlbumView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage permission set for downloading elements is handled. When it is granted,
        // the selected items of the album are shared; a denial does nothing.
        PermissionUtil.handlePermissionResult(
                container,
                EnumUtils.EnumPermissions.writeAndReadStorageDownloadElement,
                requestCode, permissions, grantResults,
                new PermissionUtil.OnPermissionRequested() {

                    @Override
                    public void onGranted() {
                        if (album_item != null) {
                            helper.shareSelected(album_item);
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                });
    }

    /**
     * Forwards clicks on the header and bottom bar buttons to onBottomBarClicked.
     */
    public View.OnClickListener bottomBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBottomBarClicked(v);

        }
    };

    public void onBottomBarClicked(View v) {
        // Ids that break fall through to refresh the selection state and then end any action mode.
        // Rotate, hidden toggling and approve return early after refreshing, so the mode stays
        // open for more work on the same selection. Unknown ids do nothing.
        switch (v.getId()) {
            case 2131296290:
                container.openImportGallery("album");
                break;
            case 2131296457:
                AnalyticsTracker.trackEvent(getActivity(), "album", "multi-copy-items", null);
                helper.showCopyToAlbumDialog(getFragmentManager(), currentUserId);
                break;
            case 2131297029:
                showAlbumSettingsMenu();
                break;
            case 2131296473:
                AnalyticsTracker.trackEvent(getActivity(), "album", "multi-share-items", null);
                shareAlbum(album_item);
                break;
            case 2131296463:
                helper.toggleHiddenSelection(thumbAdapter);
                break;
            case 2131296460:
                AnalyticsTracker.trackEvent(getActivity(), "album", "multi-delete-items", null);
                helper.confirmDeleteSelected();
                break;
            case 2131296469:
                helper.rotateSelected(false);
                refreshMultiSelectState();
                return;
            case 2131296471:
                helper.rotateSelected(true);
                refreshMultiSelectState();
                return;
            case 2131296467:
                helper.toggleHiddenItems(thumbAdapter);
                refreshMultiSelectState();
                return;
            case 2131296465:
                approveSelectedItems();
                refreshMultiSelectState();
                return;
            case 2131297041:
                inviteFriends("album");
                break;
            default:
                return;
        }
        refreshMultiSelectState();

        if (actionModeRef != null) {
            actionModeRef.finish();
        }
    }

    public final void approveSelectedItems() {

        final ArrayList<Integer> selectedPositions = thumbAdapter.getSelectedPositions();
        // With nothing selected, no dialog is shown and no request is sent.
        if(selectedPositions.size() <= 0){
            return;
        }

        ArrayList<Long> mediaIds = new ArrayList<>();
        for(Integer index : selectedPositions){
            mediaIds.add(thumbAdapter.getItem(index.intValue()).getMediaId());
        }

        // Media ids are gathered first, because the task sends ids rather than adapter positions.
        final ProgressDialogStoppable progressDialog = ProgressDialogStoppable.showProgressRes(container,null,2131821570,false);
        ApproveTask approveTask = new ApproveTask(container,
                mediaIds,
                new AsyncUtil.AsyncTaskCallback<ArrayList<Long>>() {
                    @Override
                    public void onResult(ArrayList<Long> result) {

                        if(progressDialog != null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }

                        if(result != null){
                            // Uses the positions captured before the request, marking those
                            // adapter items approved locally. A null result counts as failure and
                            // changes nothing.
                            for(int i : selectedPositions){
                                thumbAdapter.getItem(i).setModeratorApproved(true);
                            }
                            CustomToastUtil.showToastResource(getActivity(),2131821303, Toast.LENGTH_SHORT);
                        }else {
                            CustomToastUtil.showToastResource(getActivity(),2131820933,Toast.LENGTH_SHORT);
                        }

                        // Runs after both success and failure. It recomputes the unapproved list
                        // from the adapter, which drops newly approved items or ends the mode when
                        // none remain.
                        moderationModeCallback.refreshUnmoderatedItems();

                    }
                });

        // If starting the task throws, the same failure toast as for a null result is shown.
        try {
            approveTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            CustomToastUtil.showToastResource(getActivity(), 2131820933, Toast.LENGTH_SHORT);
        }


    }


    public final void showAskForPicsDialog() {
        if (getActivity() == null || getActivity().getIntent() == null) {
            return;
        }

        // The prompt appears only when the host's intent carries this bundle. Its NOTIFMESSAGE
        // text is rendered as HTML.
        Bundle bundle = getActivity().getIntent().getBundleExtra("OPEN_ASK_FOR_PICS");
        if (bundle == null) {
            return;
        }

        // This will prevent future alerts.
        getActivity().getIntent().removeExtra("OPEN_ASK_FOR_PICS");

        String message = bundle.getString("NOTIFMESSAGE");

        AlertDialog.Builder dialog = new AlertDialog.Builder(container);
        dialog.setTitle(null);

        dialog.setMessage(Html.fromHtml(message));
        // Negative answer: when the network is available, a background GET to the album's no_more
        // path runs, expecting status 200. Any exception is only printed.
        dialog.setNegativeButton(2131821198, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // stop execution if the phone is not connected to internet
                if (!ConnectionUtil.isNetworkAvailable(container)) {
                    return;
                }

                AsyncTask<Void, Void, Void> removeFromAutoUploadTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... params) {
                        try {
                            RestRequest restRequest = new RestRequest(container);
                            restRequest.get(ElnorelAPI.ALBUMS_URL + album_item.getAlbumId() + "/no_more/",
                                    new int[]{200});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                removeFromAutoUploadTask.execute(new Void[0]);
            }
        });
        // Positive answer opens the import screen, tagged with the ask-for-photo source.
        dialog.setPositiveButton(2131821586, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                container.openImportGallery("ask-for-photo");
            }
        });

        AnalyticsTracker.trackScreen(container, "ask-for-photo");
        dialog.show();
    }

    public final void openAlbumSettings(boolean showAlbumCodeOption) {
        EverSnapMixPanel.trackClickedAlbumSettings(container);

        Intent intent = new Intent(container, AlbumSettingsActivity.class);
        // The whole album is passed along. Request code 100 goes through the host, so the host's
        // onActivityResult receives the result.
        intent.putExtra(EnumAlbum.AlbumSettings.ALBUM_ITEM.getValue(), album_item);

        intent.putExtra("show_album_code_album_settings", showAlbumCodeOption);

        container.startActivityForResult(intent, 100);
    }

    public void showAlbumCodeDialog(String memberName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(container);
        builder.setTitle(2131820793);
        // The message is formatted with the member name and the album code. The positive button
        // opens settings with the code option shown, and the dialog only appears while the
        // fragment is attached.
        builder.setMessage(getString(2131820667, memberName, album_item.getCode()));
        builder.setNegativeButton(2131821210, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(2131820798, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAlbumSettings(true);
            }
        });
        if (isAdded()) {
            builder.show();
        }
    }

    public void setAlbum(Album album) {
        album_item = album;
        // album must not be null. Hashtags are kept only when extended features are on, otherwise
        // they are an empty string. These three strings feed the medium viewer and the share
        // collage.
        if (EversnapApplication.extendedFeaturesEnabled) {
            albumHashtags = album_item.getHashtags();
        }else {
            albumHashtags = "";
        }
        inviteCode = album_item.getInviteCode();
        albumTitle = album_item.getTitle();
    }

    public void loadAlbum(Album album, AlbumGallery albumGallery, boolean loadItems) {
        if (album == null) {
            return;
        }
        setAlbum(album);
        this.albumGallery = albumGallery;
        loadCoverPhoto();
        // The cover loads in every case. Items and members, first from the database and then from
        // the server, load only when loadItems is true.
        if (loadItems) {
            container.loadItemsBasic(true, true, false, showHiddenPictures);
            loadMembers(true, true);
        }
    }

    public final void setHeaderVisibility(int visibility) {
        headerView.findViewById(2131296767).setVisibility(visibility);
    }

    public final void shareAlbum(Album album_item) {
        // Shares at once when the share permission set is granted. Otherwise it only requests the
        // permissions and does not retry the share here.
        if (PermissionUtil.areAllGranted(container, EnumUtils.EnumPermissions.writeAndReadStorageSharePhoto)) {
            helper.shareSelected(album_item);
        } else {
            PermissionUtil.requestPermissions(container, EnumUtils.EnumPermissions.writeAndReadStorageSharePhoto);
        }

    }

    public final void setupHeaderView() {

        // The inner ListView is passed only for layout params. The header is added at the end,
        // before onActivityCreated sets the adapter, which older ListView versions require.
        headerView = (LinearLayout) container.getLayoutInflater().inflate(2131492976, listPullToRefresh.getRefreshableView(), false);

        textAlbumTitle = (TextView) headerView.findViewById(2131296650);
        textAlbumWebsite = (TextView) headerView.findViewById(2131296364);
        textAlbumDate = (TextView) headerView.findViewById(2131296649);
        layoutMemberCount = (LinearLayout) headerView.findViewById(2131296765);

        layoutFloatingBar = (RelativeLayout) headerView.findViewById(2131296326);
        textSelectAll = (TextView) headerView.findViewById(2131296464);

        headerView.findViewById(2131297041).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296290).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131297029).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296473).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296460).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296457).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296463).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296469).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296471).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296465).setOnClickListener(bottomBarClickListener);
        headerView.findViewById(2131296467).setOnClickListener(bottomBarClickListener);


        // These ids match the bottom bar layouts found in onCreateView, so each mode callback
        // fades the header copy and the bottom copy of the same bar.
        layoutTopBar = (LinearLayout) headerView.findViewById(2131296726);
        layoutHiddenBar = (LinearLayout) headerView.findViewById(2131296636);
        layoutPrintBar = (LinearLayout) headerView.findViewById(2131296830);


        // Clears the member filter, refreshes from the server, reapplies the now empty filter and
        // hides the member count row.
        ImageView imgRemove = (ImageView) layoutMemberCount.findViewById(2131296651);
        imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thumbAdapter.filterByMember(null);
                refreshAlbumFromServer();
                reloadAlbumView();
            }
        });

        textAlbumWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(album_item.getEventUrl()));
                getContext().startActivity(myIntent);
            }
        });

        LinearLayout layoutMembers = (LinearLayout) headerView.findViewById(2131296447);
        pictureAdapter = new LinearLayoutPictureAdapter(container, layoutMembers, true);

        // The member list opens only once albumGallery has been set, and it gets the gallery's
        // elements along with the members.
        headerView.findViewById(2131296767).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(albumGallery != null){
                    container.showMemberList(pictureAdapter.getMembers(), albumGallery.getElements());
                }
            }
        });

        // On first creation thumbAdapter is still null, so the member count row starts hidden.
        updateMemberCountView();

        checkBoxSelectAll = (CheckBox) headerView.findViewById(2131296380);
        layoutSelectAll = (RelativeLayout) headerView.findViewById(2131296759);
        // When every element is selected, each one is toggled off; otherwise each one is set
        // selected. Rows on screen get their overlay updated through their holder, and rows
        // without a holder change only in the adapter.
        layoutSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int numberOfSelectedElements = thumbAdapter.getSelectedPositions().size();

                if (numberOfSelectedElements == thumbAdapter.getElements().size()) {
                    // Deselect all elements
                    for (int i = 0; i < thumbAdapter.getElements().size(); i++) {
                        if (!thumbAdapter.getItem(i).isEnabled()) {
                            return;
                        }
                        GalleryThumbAdapter.HolderThumb holder = thumbAdapter.findHolder(thumbAdapter.getElements().get(i));
                        if (holder != null) {
                            holder.setSelectedOverlayVisible(thumbAdapter.toggleSelection(i));
                        } else {
                            thumbAdapter.toggleSelection(i);
                        }
                    }

                } else {
                    // Select all elements
                    for (int i = 0; i < thumbAdapter.getElements().size(); i++) {

                        if (!thumbAdapter.getItem(i).isEnabled()) {
                            return;
                        }

                        GalleryThumbAdapter.HolderThumb holder = thumbAdapter.findHolder(thumbAdapter.getElements().get(i));
                        if (holder != null) {
                            thumbAdapter.setSelected(i, true);
                            holder.setSelectedOverlayVisible(true);
                        } else {
                            thumbAdapter.setSelected(i, true);
                        }
                    }
                }

                refreshMultiSelectState();
            }
        });


        listPullToRefresh.getRefreshableView().addHeaderView(headerView);
    }

    public void updateMemberCountView() {
        // The row shows only while the adapter filters by a member, and it names that member's
        // first name.
        if (getThumbAdapter() != null && getThumbAdapter().getMember() != null) {
            layoutMemberCount.setVisibility(View.VISIBLE);
            TextView txt = (TextView) layoutMemberCount.findViewById(2131296652);
            txt.setText(getString(2131821299, thumbAdapter.getMember().getFirstName()));
        } else {
            layoutMemberCount.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the selection count and the "Select all" checkbox. Can be called after hiding,
     * approving, deleting etc. items.
     */
    public final void refreshMultiSelectState() {
        if(checkBoxSelectAll == null && thumbAdapter == null){
            return;
        }

        // The checkbox is checked only when the selected count equals the element count, so 0 of 0
        // also counts as all selected.
        if (thumbAdapter.getSelectedPositions().size() != thumbAdapter.getElements().size()) {
            checkBoxSelectAll.setChecked(false);
        } else {
            checkBoxSelectAll.setChecked(true);
        }

        setActionModeTitle(thumbAdapter.getSelectedCount());

        // An empty element list, for example after deleting everything, ends the active mode.
        if (actionModeRef != null && thumbAdapter.getElements().size() == 0) {
            actionModeRef.finish();
        }
    }

    /**
     * This sets the callbacks for the grid items. When tapping an item when no action mode is
     * active, a fragment with the clicked item will be shown.
     */
    public final GalleryThumbAdapter.OnThumbClickCallBack thumbClickCallback = new GalleryThumbAdapter.OnThumbClickCallBack() {

        @Override
        public void onThumbClick(int position, View view) {
            String positionToStringTest = "multiSelectEnabled on click = " + isMultiSelectEnabled();

            // Positions of -2 or lower get the same snackbar that onElementsLoaded shows for
            // processing items, and nothing else happens.
            if (position <= -2) {
                Snackbar.make(colFragmentContainer, 2131821124, Snackbar.LENGTH_SHORT).show();
                return;
            }

            // if clicked position is for camera launch
            if (position == -1) {
                // if multi selecting, do nothing on click of + sign
                if (!isMultiSelectEnabled()) {
                    container.openImportGallery("album");
                }
            } else {

                if (isMultiSelectEnabled()) {
                    // item disabled; do nothing

                    if(!thumbAdapter.getItem(position).isEnabled()){
                        return;
                    }

                    // toggleSelection returns the new state, which drives the tapped row's
                    // overlay. When the selection drops to zero the mode ends; otherwise the mode
                    // title shows the count.
                    boolean setAs = thumbAdapter.toggleSelection(position);
                    GalleryThumbAdapter.HolderThumb holder = (GalleryThumbAdapter.HolderThumb) view.getTag();
                    holder.setSelectedOverlayVisible(setAs);
                    refreshMultiSelectState();

                    int selectionSize = thumbAdapter.getSelectedCount();
                    if (selectionSize == 0 && actionModeRef != null) {
                        actionModeRef.finish();
                    } else {
                        setActionModeTitle(selectionSize);
                    }

                } else {
                    // With a member filter set, the viewer gets the adapter's filtered list.
                    // Otherwise it gets all of the gallery's elements.
                    if (getThumbAdapter().getMember() != null) {
                        container.showMediumFragment(position, getThumbAdapter().getElements(),
                                1, 1, false, false, false, albumHashtags, albumTitle, inviteCode, EnumMixPanel.PhotoLocation.Album);
                    }
                    else {
                        container.showMediumFragment(position, albumGallery.getElements(),
                                1, 1, false, false, false, albumHashtags, albumTitle, inviteCode, EnumMixPanel.PhotoLocation.Album);
                    }
                }
            }
        }

        @Override
        public boolean onThumbLongClick(int position, View view) {
            if (position <= -2) {
                return true;
            }

            // Without an active mode, a long press first starts edit mode, which requires at least
            // one element. It is then handled like a tap.
            if (actionModeRef == null) {
                getCurrentUserIdStatic();
            }

            onThumbClick(position, view);
            return true;
        }

    };

    /**
     * Base for all three modes. On create it disables pull-to-refresh, removes the related-albums
     * footer, hides the header and back button, shows select-all and records actionModeRef. On
     * destroy it reverses those steps and rebuilds the footer.
     */
    public class SimpleModeCallback implements ActionMode.Callback {

        private SimpleModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            listPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
            if (listPullToRefresh.getRefreshableView() != null && listPullToRefresh.getRefreshableView().getFooterViewsCount() > 0) {
                listPullToRefresh.getRefreshableView().removeFooterView(((ListView) listPullToRefresh.getRefreshableView()).findViewById(2131296966));
            }
            thumbAdapter.setMultiSelectEnabled(false);
            setHeaderVisibility(View.GONE);

            layoutSelectAll.setVisibility(View.VISIBLE);
            imgBack.setVisibility(View.GONE);

            actionModeRef = mode;
            setupActionMenu(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells ActionMode that the menu was not changed.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Menu clicks are consumed here without action; the work happens through the bar
            // buttons.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            layoutSelectAll.setVisibility(View.GONE);
            imgBack.setVisibility(View.VISIBLE);
            thumbAdapter.setMultiSelectEnabled(false);

            setHeaderVisibility(View.VISIBLE);

            actionModeRef = null;

            refreshRelatedAlbumsFooter();

            // Posted so it runs after the list lays out again with the header shown. Near the top
            // (first visible position below 2), it scrolls that row to the top over 250 ms.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                listPullToRefresh.getRefreshableView().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listPullToRefresh.getRefreshableView().getFirstVisiblePosition() < 2){
                            listPullToRefresh.getRefreshableView().smoothScrollToPositionFromTop(listPullToRefresh.getRefreshableView().getFirstVisiblePosition(), 0, 250);
                        }
                    }
                });
            }
        }
    }

    public class EditModeCallback extends SimpleModeCallback {

        private EditModeCallback() {
            super();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {


            // The select-all label's icon and text follow showHiddenPictures. The same is done
            // again on destroy, because the flag may change in between.
            textSelectAll.setCompoundDrawablesWithIntrinsicBounds(
                    showHiddenPictures ? 2131231043 : 2131230992,
                    0, 0, 0);
            textSelectAll.setText(getString(showHiddenPictures ? 2131821115 : 2131821105));
            AnimationUtil.fadeOut(layoutEditBar,300L);
            AnimationUtil.fadeOut(layoutTopBar,300L);

            AnimationUtil.fadeIn(layoutModerationBar,300L);
            AnimationUtil.fadeIn(layoutHiddenBar,300L);

            super.onCreateActionMode(mode, menu);
            mode.setTitle(2131821398);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);

            textSelectAll.setCompoundDrawablesWithIntrinsicBounds(
                    showHiddenPictures ? 2131231043 : 2131230992,
                    0, 0, 0);
            textSelectAll.setText(getString(showHiddenPictures ? 2131821115 : 2131821105));

            // Puts back the bars that onCreateActionMode swapped out.
            AnimationUtil.fadeOut(layoutModerationBar,300L);
            AnimationUtil.fadeOut(layoutHiddenBar,300L);

            AnimationUtil.fadeIn(layoutEditBar,300L);
            AnimationUtil.fadeIn(layoutTopBar,300L);

        }
    }

    /**
     * A single instance of each callback is reused for every start, so the lists they cache stay
     * between starts.
     */
    public final EditModeCallback editModeCallback = new EditModeCallback();
    public final PrintModeCallback printModeCallback = new PrintModeCallback();

    public final ModerationModeCallback moderationModeCallback = new ModerationModeCallback();

    /**
     * Null until onActivityCreated runs.
     */
    public GalleryThumbsHelper helper;
    public RelativeLayout layoutSelectAll;
    public CheckBox checkBoxSelectAll;

    /**
     * While active, the adapter shows only pictures. The list in use before the mode starts is
     * backed up and put back on exit.
     */
    public class PrintModeCallback extends SimpleModeCallback {

        public ArrayList<ElementGallery> selectedElementsBackup;
        public ArrayList<ElementGallery> pictureElements;
        public ActionMode printActionMode;

        public PrintModeCallback() {
            super();
        }

        /**
         * Collects all picture elements in a field for later handling.
         * @return Whether there are pictures among the elements.
         */
        public boolean hasPictures() {
            // Rebuilt on every call, and counting only elements of type PICTURE.
            pictureElements = new ArrayList<>();

            for (ElementGallery element : thumbAdapter.getElements()) {
                if (element.getType().equals(ElementGallery.TypeElementGallery.PICTURE)) {
                    pictureElements.add(element);
                }
            }

            return pictureElements.size() != 0;
        }

        public ActionMode getPrintActionMode(){
            return printActionMode;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so the list's scroll listener can recognise print mode and leave the bottom
            // bars hidden.
            printActionMode = mode;
            selectedElementsBackup = thumbAdapter.getElements();
            // The picture list is computed only when none exists yet, so later starts reuse it
            // unless hasPictures is called again.
            if (pictureElements == null){
                hasPictures();
            }

            thumbAdapter.setElements(pictureElements);


            rlBottomBars.setVisibility(View.GONE);
            layoutFloatingBar.setVisibility(View.GONE);

            super.onCreateActionMode(mode, menu);
            mode.setTitle(2131820639);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset elements that were set in PrintModeCallback::onCreateActionMode
            thumbAdapter.setElements(selectedElementsBackup);

            layoutFloatingBar.setVisibility(View.VISIBLE);
            // The bottom bars come back only when the list is past position 1, matching the scroll
            // listener's rule.
            rlBottomBars.setVisibility(listPullToRefresh.getRefreshableView().getFirstVisiblePosition() <= 1 ? View.GONE : View.VISIBLE);

            super.onDestroyActionMode(mode);

        }
    }

    public class ModerationModeCallback extends SimpleModeCallback {

        public ArrayList<ElementGallery> originalElements;
        public ArrayList<ElementGallery> unmoderatedElements;
        public int originalMode;

        private ModerationModeCallback() {
            super();
        }

        /**
         * Filter all items for non-approved ones and save in a field for later handling.
         * @return Whether the filter items still have non-approved elements in it.
         */
        public boolean hasUnmoderatedItems() {
            // Snapshot of the adapter's list before filtering, which onDestroyActionMode puts
            // back. startModerationMode calls this method before starting the mode.
            unmoderatedElements = new ArrayList<>();
            originalElements = thumbAdapter.getElements();

            for (ElementGallery element : thumbAdapter.getElements()) {
                if (!element.isModeratorApproved()) {
                    unmoderatedElements.add(element);
                }
            }

            return unmoderatedElements.size() != 0;
        }

        public void refreshUnmoderatedItems(){

            unmoderatedElements = new ArrayList<>();

            for (ElementGallery element : thumbAdapter.getElements()) {
                if (!element.isModeratorApproved()) {
                    unmoderatedElements.add(element);
                }
            }

            // Works on the adapter's current list, which is already filtered during moderation. It
            // needs an active mode, because an empty result finishes actionModeRef.
            if(unmoderatedElements.size() == 0){
                actionModeRef.finish();
            }else {
                // Set all the unmoderated pictures
                thumbAdapter.setElements(unmoderatedElements);
            }

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (unmoderatedElements == null) {
                hasUnmoderatedItems();
            }
            // Set all the unmoderated pictures with view set to 2X
            thumbAdapter.setElements(unmoderatedElements);
            // The layout mode in use before the mode starts is saved, so it can be restored when
            // the mode ends.
            originalMode = thumbAdapter.getLayoutMode();
            thumbAdapter.updateLayout(2);

            AnimationUtil.fadeOut(layoutEditBar,300L);
            AnimationUtil.fadeOut(layoutTopBar,300L);

            // Shows the two bars found under the print ids while the edit and top bars fade out.
            AnimationUtil.fadeIn(layoutPrintButtons,300L);
            AnimationUtil.fadeIn(layoutPrintBar,300L);


            super.onCreateActionMode(mode, menu);
            mode.setTitle(2131821398);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset original elements and grid view mode
            thumbAdapter.setElements(originalElements);
            thumbAdapter.updateLayout(originalMode);

            super.onDestroyActionMode(mode);

            AnimationUtil.fadeOut(layoutPrintButtons,300L);
            AnimationUtil.fadeOut(layoutPrintBar,300L);

            AnimationUtil.fadeIn(layoutEditBar,300L);
            AnimationUtil.fadeIn(layoutTopBar,300L);

        }
    }

    public boolean isMultiSelectEnabled() {
        return thumbAdapter.isMultiSelectEnabled();
    }

    public boolean isHiddenShown(){
        return showHiddenPictures;
    }

    public final void refreshRelatedAlbumsFooter() {

        // Without an album, an owner first name, an adapter or its elements, the footer is removed
        // when one exists.
        if (album_item == null || album_item.getOwner() == null || TextUtils.isEmpty(album_item.getOwner().getFirstName()) || thumbAdapter == null || thumbAdapter.getElements() == null) {
            if (listPullToRefresh.getRefreshableView() != null && listPullToRefresh.getRefreshableView().getFooterViewsCount() > 0) {
                listPullToRefresh.getRefreshableView().removeFooterView(((ListView) listPullToRefresh.getRefreshableView()).findViewById(2131296966));
            }

            return;
        }

        // The footer is also removed when the viewer owns the album, the owner's name is the
        // literal text null, or fewer than 6 elements are loaded. For example, 5 elements means no
        // footer.
        if (album_item.getOwner().getMemberId() == currentUserId || album_item.getOwner().getFirstName().equals("null") || thumbAdapter.getElements().size() < 6) {

            if (listPullToRefresh.getRefreshableView() != null && listPullToRefresh.getRefreshableView().getFooterViewsCount() > 0) {
                listPullToRefresh.getRefreshableView().removeFooterView(((ListView) listPullToRefresh.getRefreshableView()).findViewById(2131296966));
            }
        } else {
            if (relatedAlbums == null) {
                // Fetched once by owner id and cached in relatedAlbums. The callback builds the
                // footer only while the fragment is still attached.
                GetAlbumListTask getAlbumsForOwnerTask = new GetAlbumListTask(container, (int) album_item.getOwner().getMemberId(), new AsyncUtil.AsyncTaskCallback<ArrayList<Album>>() {

                    @Override
                    public void onResult(ArrayList<Album> result) {
                        relatedAlbums = result;
                        if (isAdded())
                            buildRelatedAlbums(relatedAlbums);
                    }
                });
                getAlbumsForOwnerTask.execute(new Void[0]);

            } else if (isAdded()) {
                buildRelatedAlbums(relatedAlbums);
            }
        }


    }

    @Override
    public ActionMode getActionModeRef() {
        return actionModeRef;
    }

    public boolean dismissPopupOrFinish() {

        // Always returns true. A first back press closes an open sort popup, and a later one
        // finishes the host.
        if (sortPopupWindow != null && sortPopupView != null && sortPopupWindow.isShowing()) {
            sortPopupWindow.dismissWithAnimation();
            return true;
        }

        container.finish();
        return true;

    }

    public final void showSortPopup() {
        // A new popup and view are created on each call, replacing the previous ones that
        // handleSettingsMenuItem and dismissPopupOrFinish use.
        sortPopupView = getActivity().getLayoutInflater().inflate(2131492963, null);
        sortPopupWindow = new CustomPopupWindow(sortPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        PopupWindowListener listener = new PopupWindowListener();
        sortPopupWindow.setChildClickListener(2131297068, listener);
        sortPopupWindow.setChildClickListener(2131297069, listener);
        sortPopupWindow.setChildClickListener(2131297070, listener);
        sortPopupWindow.setChildClickListener(2131297067, listener);
        sortPopupWindow.setChildClickListener(2131297066, listener);

        EnumAlbum.AlbumSorting sorting = getAlbumSorting ( album_item.getAlbumId() );

        // The current sort option gets a left drawable as its mark. The default option is marked
        // for the default sort and for any unmatched value.
        switch ( sorting ) {
            case ALBUM_SORT_TIME_TAKEN:
                ( (TextView) sortPopupView.findViewById ( 2131297069 ) ).setCompoundDrawablesWithIntrinsicBounds ( 2131230999, 0, 0, 0 );
                break;
            case ALBUM_SORT_TIME_UPLOADED:
                ( (TextView) sortPopupView.findViewById ( 2131297070 ) ).setCompoundDrawablesWithIntrinsicBounds ( 2131230999, 0, 0, 0 );
                break;
            case ALBUM_SORT_MOST_POPULAR:
                ( (TextView) sortPopupView.findViewById ( 2131297067 ) ).setCompoundDrawablesWithIntrinsicBounds ( 2131230999, 0, 0, 0 );
                break;
            case ALBUM_SORT_TIME_DEFAULT:
                ( (TextView) sortPopupView.findViewById ( 2131297066 ) ).setCompoundDrawablesWithIntrinsicBounds ( 2131230999, 0, 0, 0 );
                break;
            default:
                ( (TextView) sortPopupView.findViewById ( 2131297066 ) ).setCompoundDrawablesWithIntrinsicBounds ( 2131230999, 0, 0, 0 );
                break;
        }

    }

    public final void showAlbumSettingsMenu() {
        showSortPopup();

        // showSortPopup runs first so that the sort entry of this menu has a window to show.
        MenuItem isCensored = settingsPopupMenu.getMenu().findItem(2131296633);
        MenuItem hiddenView = settingsPopupMenu.getMenu().findItem(2131296632);
        MenuItem editPhotosItem = settingsPopupMenu.getMenu().findItem(2131296628);
        editPhotosItem.setVisible(false);

        // With hidden items shown, the entry gets one fixed title. Otherwise it uses the
        // count-formatted title when elementCount is above 0, and the edit photos entry is offered
        // when extended features are on.
        if(showHiddenPictures){
            hiddenView.setTitle(2131821008);
        }else {
            if(elementCount > 0){
                hiddenView.setTitle(getString(2131821004, elementCount));
            }else {
                hiddenView.setTitle(2131821005);
            }
            if(EversnapApplication.extendedFeaturesEnabled) {
                editPhotosItem.setVisible(true);
            }
        }
        // Builds the title from two fixed strings around the owner's first name, or around a
        // fallback string when there is no owner.
        if(album_item != null && album_item.getOwner() != null) {
            isCensored.setTitle(getString(2131821006) + " " + album_item.getOwner().getFirstName() + getString(2131821007));
        }else{
            isCensored.setTitle(getString(2131821006) + " " + getString(2131821001) + getString(2131821007));
        }

        settingsPopupMenu.show();
    }

    @Override
    public View getLayoutEditBar() {
        return layoutEditBar;
    }

    @Override
    public View getLayoutModerationBar() {
        return layoutModerationBar;
    }

    /**
     * This class listens when the menu actions in the menu pop-up are clicked.
     */
    public class PopupWindowListener implements View.OnClickListener {

        private PopupWindowListener() {
        }

        @Override
        public void onClick(View v) {
            EnumAlbum.AlbumSorting sorting;

            // The default option also refreshes from the server. The option with id 2131297068
            // only closes the popup, and unknown ids do nothing.
            switch (v.getId()) {
                case 2131297066:
                    refreshAlbumFromServer();
                    sorting = EnumAlbum.AlbumSorting.ALBUM_SORT_TIME_DEFAULT;
                    break;
                case 2131297067:
                    sorting = EnumAlbum.AlbumSorting.ALBUM_SORT_MOST_POPULAR;
                    break;
                case 2131297068:
                    sortPopupWindow.dismissWithAnimation();
                    return;
                case 2131297069:
                    sorting = EnumAlbum.AlbumSorting.ALBUM_SORT_TIME_TAKEN;
                    break;
                case 2131297070:
                    sorting = EnumAlbum.AlbumSorting.ALBUM_SORT_TIME_UPLOADED;
                    break;
                default:
                    String warningMessage = "click in the CustomWindowPopup not handled. Id of view clicked = " + v.getId();
                    return;
            }

            // The choice is stored for this album, applied to the adapter, confirmed with a toast,
            // and the view is reloaded.
            saveAlbumSorting(sorting);

            getThumbAdapter().setSorting(sorting);
            getThumbAdapter().sortElements();
            sortPopupWindow.dismissWithAnimation();
            CustomToastUtil.showToastResource(getActivity(), 2131821448, Toast.LENGTH_SHORT);
            reloadAlbumView();
        }
    }

    public void reloadAlbumView() {
        if(listPullToRefresh != null) {
            // Ends any running pull-to-refresh. The lines below need thumbAdapter, so this must
            // not run before onActivityCreated.
            listPullToRefresh.onRefreshComplete();
        }
        thumbAdapter.filterByMember(thumbAdapter.getMember());
        updateMemberCountView();

    }

    public void refreshAlbumFromServer() {
        // Any action mode ends first, so its filtered list does not stay in the adapter during the
        // refresh.
        if(actionModeRef != null){
            actionModeRef.finish();
        }
        // Offline, only the pull-to-refresh spinner is stopped.
        if (ConnectionUtil.isConnected(connectivityManager)) {
            container.sendRefreshRequest();
            container.refreshAlbumList(true, showHiddenPictures);
        } else {
            if (listPullToRefresh != null) {
                listPullToRefresh.onRefreshComplete();
            }
        }
        // Reapplies the member filter, footer and member row to the data held now.
        thumbAdapter.filterByMember(thumbAdapter.getMember());
        refreshRelatedAlbumsFooter();
        updateMemberCountView();
    }

    public void showLoadingState() {
        // Each view is null-checked, so this is harmless before onCreateView.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (listPullToRefresh != null) {
            listPullToRefresh.setVisibility(View.GONE);
        }
        if (textEmptyGridFragment != null) {
            textEmptyGridFragment.setVisibility(View.GONE);
        }
        if (textEmptyHiddenGridFragment != null) {
            textEmptyHiddenGridFragment.setVisibility(View.GONE);
        }
    }

    public void onElementsLoaded(ArrayList<ElementGallery> elements, int processingCount, int hiddenCount) {
        // Returns before touching anything when there is no view, no list or no host.
        if (listPullToRefresh == null) {
            return;
        }
        if (elements == null) {
            return;
        }
        if (container == null) {
            return;
        }
        // Stores the hidden count for the settings menu title, not the size of elements.
        this.elementCount = hiddenCount;
        // While items are still processing, a snackbar appears and one refresh is scheduled 15000
        // ms later, after removing any pending one. That refresh runs only if auto refresh is
        // enabled in the settings.
        if (processingCount > 0) {
            Snackbar.make(colFragmentContainer, 2131821124, Snackbar.LENGTH_SHORT).show();
            if (reloadHandler != null && reloadRunnable != null) {
                reloadHandler.removeCallbacks(reloadRunnable);
            }
            if (reloadRunnable == null) {
                reloadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (new ElnorelAPI.Settings(container).isAutoRefreshEnabled()) {
                            refreshAlbumFromServer();
                        }
                    }
                };
            }
            if (reloadHandler == null) {
                reloadHandler = new Handler();
            }
            // Reload the album later while elements are still being processed
            reloadHandler.postDelayed(reloadRunnable, 15000L);
        }
        // Clears the flag so the scroll listener can request the next page.
        isLoadingMore = false;
        updateEmptyState(elements.size());
        // The processing count becomes the adapter's data offset; for example 3 processing items
        // give offset 3. Sorting is set before the elements and the member filter afterwards.
        thumbAdapter.setDataOffset(processingCount);
        thumbAdapter.setSorting(getAlbumSorting(album_item.getAlbumId()));
        thumbAdapter.setElements(elements);
        thumbAdapter.filterByMember(thumbAdapter.getMember());
        // The footer is decided on the elements just set, so it needs them in the adapter first.
        refreshRelatedAlbumsFooter();
    }

    public final void updateEmptyState(int count) {
        if (isDetached()) {
            return;
        }
        // Returns on detach because the views below may no longer be valid.
        progressBar.setVisibility(View.GONE);
        // Zero items with no gallery yet only hides the progress bar.
        if (count == 0) {
            if (albumGallery == null) {
                return;
            }
            // With hidden items shown, only the hidden-empty text appears.
            if (showHiddenPictures) {
                textEmptyHiddenGridFragment.setVisibility(View.VISIBLE);
                emptyAlbumImportPictures.setVisibility(View.GONE);
                emptyAlbumInviteFriends.setVisibility(View.GONE);
                textEmptyGridFragment.setVisibility(View.GONE);
            } else {
                // Online shows the text that opens the import screen on tap. Offline shows another
                // text and hides the list; both cases show the import and invite buttons.
                if (connectivityManager != null && ConnectionUtil.isConnected(connectivityManager)) {
                    textEmptyGridFragment.setText(2131821306);
                } else {
                    textEmptyGridFragment.setText(2131821203);
                    listPullToRefresh.setVisibility(View.GONE);
                }
                textEmptyHiddenGridFragment.setVisibility(View.GONE);
                emptyAlbumImportPictures.setVisibility(View.VISIBLE);
                emptyAlbumInviteFriends.setVisibility(View.VISIBLE);
                textEmptyGridFragment.setVisibility(View.VISIBLE);
            }
        } else {
            textEmptyHiddenGridFragment.setVisibility(View.GONE);
            textEmptyGridFragment.setVisibility(View.GONE);
            emptyAlbumImportPictures.setVisibility(View.GONE);
            emptyAlbumInviteFriends.setVisibility(View.GONE);
            // With items, all empty-state views hide and the list is made visible again, for
            // example after showLoadingState hid it.
            if (!listPullToRefresh.isShown()) {
                listPullToRefresh.setVisibility(View.VISIBLE);
            }
        }
    }

    public void inviteFriends(String location) {
        if (album_item == null) {
            return;
        }

        // The location string tells InviteActivity where the invite started. Request code 101 is
        // used.
        Intent intent = InviteActivity.createIntent(container, album_item, location);

        container.startActivityForResult(intent, 101);
    }

    public final void sendMixpanelRoleEvent() {
        // Role order is owner, then member, then other. The flag is set before tracking, so a
        // repeated call sends nothing.
        if (album_item != null && album_item.getOwner() != null && !alreadySentMixpanelEvent) {
            alreadySentMixpanelEvent = true;
            if (currentUserId == album_item.getOwner().getMemberId()) {
                EverSnapMixPanel.trackViewedAlbum(container, EnumMixPanel.UserRole.Owner);
            } else if (isMember) {
                EverSnapMixPanel.trackViewedAlbum(container, EnumMixPanel.UserRole.Member);
            } else {
                EverSnapMixPanel.trackViewedAlbum(container, EnumMixPanel.UserRole.Other);
            }
        }
    }

    public void loadCoverPhoto() {
        // Skips loading while the fragment is not visible; setAlbumShared tries again for members.
        if (!isVisible()) {
            return;
        }
        // Decoded as RGB_565 and center-cropped, with a 10 percent thumbnail shown first and a
        // placeholder until the image arrives.
        BitmapRequestBuilder builder = Glide.with(this).load(album_item.getCoverPhoto()).asBitmap();
        builder.format(DecodeFormat.PREFER_RGB_565);
        builder.centerCrop();
        builder.placeholder(2131231217);
        builder.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                try {
                    // Returning true means the listener has handled the bitmap, so Glide does not
                    // set the unblurred image itself. If blurring throws, the view keeps its
                    // previous image.
                    galleryThumbCoverHeader.setImageBitmap(UiUtils.blurBitmap(resource, 8));
                } catch (Exception e) {
                }
                return true;
            }

            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure as usual.
                return false;
            }
        });
        builder.thumbnail(0.1F);
        builder.into(galleryThumbCoverHeader);
        String coverMessage = "ROBIN Cover photo: " + album_item.getCoverPhoto();
    }

    /**
     * Shows the owner's other albums as a footer of the list when there are enough of them to
     * fill the grid.
     */
    public final void buildRelatedAlbums(ArrayList<Album> relatedAlbums) {
        if (relatedAlbums == null) {
            return;
        }

        // Keeps the owner's albums that have more than 5 items, are not this album and are not
        // Secret.
        ArrayList<Album> filteredAlbums = new ArrayList<>();
        for (Album album : relatedAlbums) {
            if (album.getNumItems().intValue() > 5 && album.getAlbumId() != album_item.getAlbumId() && album.getPrivacy() != Album.PrivacyAlbum.Secret) {
                filteredAlbums.add(album);
            }
        }

        // For example, a 900 px screen with 300 px cells gives 3 columns. Since 3 is below
        // minColumns, 6 or more albums raise it to 6, while 5 albums keep 3.
        int columns = (int) Math.ceil(Utils.getScreenWidth(container) / getResources().getDimensionPixelSize(2131165278));
        if (columns < minColumns) {
            int size = filteredAlbums.size();
            int doubleColumns = columns * 2;
            if (size >= doubleColumns) {
                columns = doubleColumns;
            }
        }
        // No footer is built unless there are at least as many albums as columns.
        if (filteredAlbums.size() < columns) {
            return;
        }

        LinearLayout relatedAlbumsView = (LinearLayout) getLayoutInflater(getArguments())
                .inflate(2131493078, listPullToRefresh.getRefreshableView(), false);
        ((TextView) relatedAlbumsView.findViewById(2131296968)).setText(album_item.getOwner().getFirstName());
        // The owner header in the footer opens the owner's profile.
        relatedAlbumsView.findViewById(2131296964).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMemberClicked(album_item.getOwner());
            }
        });

        final RelatedAlbumAdapter adapter = new RelatedAlbumAdapter(container, filteredAlbums, columns);
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) relatedAlbumsView.findViewById(2131296965);
        gridView.setExpanded(true);
        gridView.setAdapter(adapter);

        // Any earlier footer with this id is removed before the new one is added, so only one
        // stays.
        listPullToRefresh.getRefreshableView().removeFooterView(((ListView) listPullToRefresh.getRefreshableView()).findViewById(2131296966));
        listPullToRefresh.getRefreshableView().addFooterView(relatedAlbumsView);

        CircleImageView ownerPhoto = (CircleImageView) relatedAlbumsView.findViewById(2131296967);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Album item = adapter.getItem(position);
                EverSnapMixPanel.trackClickedRelatedAlbums(getContext());
                AnalyticsTracker.AnalyticsBundle bundle = AnalyticsTracker.AnalyticsBundle.ofCategoryLabel("album", null);
                Intent intent = IntentGalleryFactory.createAlbumIntent(item.getAlbumId(), bundle);
                startActivity(intent);
            }
        });

        // The owner's thumbnail loads into the circular view with the same placeholder as the
        // cover.
        BitmapRequestBuilder builder = Glide.with(this).load(album_item.getOwner().getThumb()).asBitmap();
        builder.format(DecodeFormat.PREFER_RGB_565);
        builder.placeholder(2131231217);
        builder.thumbnail(0.1F);
        builder.into(ownerPhoto);
    }


    /**
     * Sets the title of the action mode
     */
    public void setActionModeTitle(int numItems) {

        if (actionModeRef == null) {
            return;
        }

        // Zero shows the default title. Otherwise the count is prefixed to a suffix string, for
        // example 3 gives "3 " followed by that text.
        if (numItems == 0) {
            actionModeRef.setTitle(getActivity().getString(2131821398));
        } else {
            actionModeRef.setTitle(numItems + " " + getActivity().getString(2131821403));
        }

    }

    /**
     * Shows the share collage dialog for this album.
     */
    public void openShareCollageDialog(boolean takePhoto) {
        if (album_item == null) {
            return;
        }

        // The album fields go in as arguments. The dialog is shown through the child fragment
        // manager, so it belongs to this fragment.
        long albumId = album_item.getAlbumId();
        Bundle bundle = new Bundle();
        bundle.putLong("album_id", albumId);
        bundle.putString("album_title", albumTitle);
        bundle.putString("invite_code", inviteCode);
        bundle.putString("album_hashtags", albumHashtags);
        bundle.putString("screen_from", GalleryThumbs.class.getName());
        ShareCollageDialogFragment fragment = new ShareCollageDialogFragment();
        fragment.setArguments(bundle);
        fragment.setAutomatic(takePhoto);
        fragment.show(getChildFragmentManager(), "ShareCollage");
    }

    public void updateThumbProgress(ElementGallery element, int progress, int max) {

        ListView listView = (ListView) listPullToRefresh.getRefreshableView();
        View holder = GalleryThumbAdapter.findViewForGallery(element, listView);
        // Only a row currently on screen gets the progress counts; off-screen elements are
        // skipped.
        if (holder != null) {
            ((GalleryThumbAdapter.HolderThumb) holder.getTag()).setCounts(progress, max);
        }
    }

    @Override
    public GalleryThumbsHelper getHelper() {
        return helper;
    }

    public final EnumAlbum.AlbumSorting getAlbumSorting(long albumId) {
        // The stored value is mapped to a sorting value through fromValue.
        String del = DBCommand.getAlbumUploadState(getActivity(), albumId);
        return EnumAlbum.AlbumSorting.fromValue(del);
    }

    public final void saveAlbumSorting(EnumAlbum.AlbumSorting sorting) {
        // Needs album_item. The album id and the sort value are stored under sort_type.
        ContentValues values = new ContentValues();
        values.put("album_id", Long.valueOf(album_item.getAlbumId()));
        values.put("sort_type", sorting.getValue());

        DBCommand.updateAlbumVisibility(getActivity(), values);
    }

    public void loadMembers(final boolean fromDatabase, final boolean fromServer) {

        // The database path sorts the members and swaps the current user to index 0. For example,
        // [A, B, Me, C] becomes [Me, B, A, C].
        if (fromDatabase) {
            AsyncTask<Void, Void, ArrayList<Member>> task = new AsyncTask<Void, Void, ArrayList<Member>>() {

                @Override
                public ArrayList<Member> doInBackground(Void... params) {
                    ArrayList<Member> temp = DBCommand.getMembers(getActivity(), album_item.getAlbumId());

                    if (temp != null) {
                        Collections.sort(temp);
                        for (int i = 0; i < temp.size(); i++) {
                            Member member = temp.get(i);

                            // move the current user to the front of the list
                            if (member.getMemberId() == currentUserId) {
                                temp.set(i, temp.get(0));
                                temp.set(0, member);
                                break;
                            }
                        }
                    }

                    return temp;
                }

                @Override
                public void onPostExecute(ArrayList<Member> result) {
                    // Empty results or a detached fragment leave the members as they were.
                    // checkMembership runs in every case, without analytics.
                    if (result != null && result.size() > 0 && getActivity() != null) {

                        members = result;

                        headerView.findViewById(2131296767).setVisibility(View.VISIBLE);

                        pictureAdapter.setMembers(result);
                    }

                    checkMembership(false);

                }
            };

            task.execute(new Void[0]);
        }

        // Any running server request is cancelled even when fromServer is false.
        AsyncUtil.cancelTask(membersTask);

        if (fromServer) {

            // The server result replaces members, recomputes isMember, shows the header row and
            // sends the role event once. While the album is not marked shared, it also checks
            // membership with analytics.
            membersTask = new RetrieveAlbumMembersTask(album_item.getAlbumId(), container) {

                @Override
                public void onPostExecute(ArrayList<Member> result) {
                    super.onPostExecute(result);

                    if (container == null || result == null) {
                        return;
                    }
                    members = result;

                    isMember = false;
                    for (Member member : result) {
                        if (member.getMemberId() == currentUserId) {
                            isMember = true;
                            break;
                        }
                    }

                    headerView.findViewById(2131296767).setVisibility(View.VISIBLE);

                    pictureAdapter.setMembers(result);
                    sendMixpanelRoleEvent();

                    if (!isAlbumShared) {
                        checkMembership(true);
                    }
                }
            };

            membersTask.execute(new Void[0]);
        }

    }

    public final void checkMembership(final boolean sendAnalytic) {
        AsyncTask<Void, Void, Boolean> shareAlbumAuthorised = new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                // Runs in the background. Its result is negated into the shared flag, so true
                // gives setAlbumShared(false).
                return DBCommand.updateMembership(container, album_item.getAlbumId(), currentUserId);
            }

            @Override
            public void onPostExecute(Boolean result) {
                setAlbumShared(!result.booleanValue());

                // The open-album event is sent once per analytics bundle, because its argument key
                // is removed afterwards.
                if (sendAnalytic) {
                    Bundle args = getArguments();
                    AnalyticsTracker.AnalyticsBundle bundle = args.getParcelable("analytics_bundle");
                    if (bundle != null) {
                        AnalyticsTracker.trackEvent(getActivity(), bundle.getCategory(), "open-album", "is member? " + result + (bundle.getLabel() != null ? " " + bundle.getLabel() : ""));
                        // Make sure this tracking is only sent once
                        args.remove("analytics_bundle");
                    }
                }
            }
        };

        shareAlbumAuthorised.execute(new Void[0]);
    }

    /**
     * Handles clicks on the items of the album settings popup menu
     * @param item id of the clicked menu item
     */
    public void handleSettingsMenuItem(int item) {
        // One entry starts edit mode and one moderation mode. Another opens settings; the print
        // entry returns early; the sort entry shows the popup centered over the list.
        switch (item) {
            case 2131296627:
                getCurrentUserIdStatic();
                break;
            case 2131296628:
                startModerationMode();
                break;
            case 2131296629:
                openAlbumSettings(false);
                break;
            case 2131296630:
                EverSnapMixPanel.trackClickedOrderPrintProducts(getActivity(), EnumMixPanel.OrderPrintProductsLocation.PopupMenu);
                onSelectionButtonClicked();
                return;
            case 2131296631:
                sortPopupWindow.showWithAnimation(listPullToRefresh, Gravity.CENTER, 0, 0);
                break;
            case 2131296633:
                onMemberClicked(album_item.getOwner());
                break;
            case 2131296632:
                // Flips the static flag, re-sorts and refreshes using the new value. It then
                // closes the sort popup, shows a toast matching the new state and reloads the
                // view.
                showHiddenPictures = !showHiddenPictures;
                if(showHiddenPictures){
                    EverSnapMixPanel.trackViewedHiddenPhotos(getActivity());
                }
                getThumbAdapter().sortElements();
                refreshAlbumFromServer();
                sortPopupWindow.dismissWithAnimation();
                if(showHiddenPictures){
                    CustomToastUtil.showToastResource(getActivity(), 2131821016, Toast.LENGTH_SHORT);
                }else {
                    CustomToastUtil.showToastResource(getActivity(), 2131821568, Toast.LENGTH_SHORT);
                }

                reloadAlbumView();
                break;
            default:
                break;
        }

    }

    public void onMemberClicked(Member member) {
        String username;
        // Only a member with a positive id and a full name that is non-empty and not the literal
        // text null opens a profile. Anyone else gets a toast.
        if (member != null && member.getMemberId() > 0L) {
            username = member.getFullName();
        } else {
            username = null;
        }

        if (!TextUtils.isEmpty(username) && !username.equals("null")) {
            EverSnapMixPanel.trackClickedFriendProfile(getActivity(), EnumMixPanel.FriendLocation.MemberList);
            AnalyticsTracker.trackEvent(getActivity(), "members", "open-friend-profile", null);
            startActivity(ProfileActivity.createIntent(getActivity(), member.getMemberId()));
        } else {
            CustomToastUtil.showToastResource(getActivity(), 2131821555, Toast.LENGTH_SHORT);
        }

    }

    /**
     * Return the grid view's thumb adapter used to show the photos and handle clicks.
     */
    @Override
    public GalleryThumbAdapter getThumbAdapter() {
        return thumbAdapter;
    }

    public final void setAlbumShared(boolean albumShared) {
        isAlbumShared = albumShared;
        // Only members get the cover reloaded here.
        if (isMemberOfAlbum()) {
            loadCoverPhoto();
        }
        final View joinButton = headerView.findViewById(2131296370);
        // The join button shows only for a shared album when the user is not a member. Tapping it
        // joins with the album code, hides the button and reloads members from the server only.
        if (albumShared && !isMemberOfAlbum()) {
            joinButton.setVisibility(View.VISIBLE);
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (album_item != null && album_item.getCode() != null) {
                        container.joinAlbum(album_item.getCode(), false, EnumMixPanel.JoinMethod.Browsing);
                        joinButton.setVisibility(View.GONE);
                        loadMembers(false, true);
                    }
                }
            });
        } else {
            joinButton.setVisibility(View.GONE);
        }
    }

    public final void startModerationMode() {
        // hasUnmoderatedItems runs only when hidden items are not shown, refreshing both cached
        // lists before the mode starts.
        if (showHiddenPictures || !moderationModeCallback.hasUnmoderatedItems()) {
            // In this branch a non-member with an album code is joined and members reload from the
            // server. The toast appears for members and non-members alike.
            if(!isMember) {
                if(album_item != null && album_item.getCode() != null) {
                    container.joinAlbum(album_item.getCode(), false, EnumMixPanel.JoinMethod.ModerationClicked);
                    headerView.findViewById(2131296370).setVisibility(View.GONE);
                    loadMembers(false, true);
                }
            }

            CustomToastUtil.showToastResource(getActivity(), 2131821200, Toast.LENGTH_SHORT);

        } else {
            ((AppCompatActivity) getActivity()).startSupportActionMode(moderationModeCallback);
        }
    }

    public boolean isMemberOfAlbum() {
        return isMember;
    }

    @Override
    public PrintModeCallback getPrintModeCallback() {
        return printModeCallback;
    }

    public final void getCurrentUserIdStatic() {
        // Starts edit mode only when the adapter holds at least one element; otherwise it shows a
        // toast.
        if (thumbAdapter.getElements().size() > 0) {
            ((AppCompatActivity) getActivity()).startSupportActionMode(editModeCallback);
        } else {
            CustomToastUtil.showToastResource(getActivity(), 2131821199, Toast.LENGTH_SHORT);
        }
    }
}
