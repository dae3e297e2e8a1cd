/*
 * Shows a swipeable list of suggested albums grouped from the camera roll, where tapping a row
 * starts album creation and swiping or discarding hides the suggestion. Once storage permissions
 * are granted, loadAlbums computes fresh suggestions in the background, appends saved ones, feeds
 * them to the adapter and saves the combined list. One touch listener drives the shared swiping
 * and touching flags for every row. A completed swipe or discard hands the row to
 * animateItemRemoval, which removes the item, hides it through acceptSuggestedAlbum and slides the
 * remaining rows into place before resetSwipeState re-enables the list. updateAlbumCount keeps the
 * label, the stored count and the bottom bar in step with the adapter.
 */
package com.elnorel.android.frags.drawertabs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elnorel.android.R;
import com.elnorel.android.activity.CreateAlbumActivity;
import com.elnorel.android.db.models.AlbumCameraRoll;
import com.elnorel.android.db.models.GroupedAlbumCameraRoll;
import com.elnorel.android.frags.importgallery.DateElementCamera;
import com.elnorel.android.frags.importgallery.ElementCameraRoll;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.suggestalbum.SuggestedAlbumListAdapter;
import com.elnorel.android.suggestalbum.SuggestedAlbumUtil;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.util.EnumUtils.EnumPermissions;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.UiUtils;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SuggestedAlbumFragment extends HomeTabFragment {

    /**
     * All four views are assigned when ButterKnife.bind runs in onCreateView, so onActivityCreated
     * and the later callbacks depend on that order.
     */
    @BindView(R.id.suggestedAlbumTextCount)
    TextView suggestedAlbumTextCount;
    @BindView(R.id.suggestedAlbumTextOr)
    TextView suggestedAlbumTextOr;
    @BindView(R.id.loadingProgressBarProfileSuggested)
    ProgressBar loadingProgressBarProfileSuggested;
    @BindView(R.id.listViewSuggestedAlbum)
    ListView listViewSuggestedAlbum;


    /**
     * Origin tag from the "started_from" argument, or null without arguments; it is forwarded to
     * hideAlbum and to the create-album intent.
     */
    private String startedFrom;
    /**
     * Set once in onActivityCreated and shared by the touch listener, the removal animation and
     * the load task, which all address rows by adapter position.
     */
    private SuggestedAlbumListAdapter adapter;
    /**
     * Pixel top of each visible row, keyed by adapter item id. It is filled just before a removal
     * and read in the next pre-draw pass to compute each row's slide distance, then cleared so the
     * next removal starts from an empty map.
     */
    private final LongSparseArray<Integer> childTops = new LongSparseArray<>();


    /**
     * Row button callbacks passed to the adapter. Discard hides the suggestion with the same
     * slide-out and collapse as a swipe, and create opens the album flow for that group.
     */
    private final SuggestedAlbumListAdapter.OnClickListenerSuggestedAlbum clickListener =
            new SuggestedAlbumListAdapter.OnClickListenerSuggestedAlbum() {
                @Override
                public void onDiscardClick(final View view, GroupedAlbumCameraRoll groupedAlbumCameraRoll) {
                    // Slides the row one full width to the left while fading it out over 250 ms,
                    // matching a swipe that passed the threshold.
                    ViewPropertyAnimator.animate(view)
                            .setDuration(250)
                            .alpha(0.0f)
                            .translationX(-view.getWidth())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Alpha and offset are restored before removal because the
                                    // list reuses this row view for other items; a transparent
                                    // recycled row would show up blank.
                                    ViewHelper.setAlpha(view, 1.0f);
                                    ViewHelper.setTranslationX(view, 0.0f);
                                    animateItemRemoval(listViewSuggestedAlbum, view);
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                    // The suggestion is hidden through acceptSuggestedAlbum as soon as the click
                    // arrives, without waiting for the animation.
                    acceptSuggestedAlbum(groupedAlbumCameraRoll);
                }

                @Override
                public void onCreateClick(final View view, GroupedAlbumCameraRoll groupedAlbumCameraRoll) {
                    openAlbum(groupedAlbumCameraRoll);
                }
            };

    @Override
    public void refresh() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One touch listener instance serves every row; its state lives in the fragment's swiping
        // and touching flags, which keeps one row active at a time.
        SuggestedAlbumTouchListener onTouchListener =
                new SuggestedAlbumTouchListener(getActivity());
        adapter = new SuggestedAlbumListAdapter(getActivity(), onTouchListener, clickListener);
        listViewSuggestedAlbum.setAdapter(adapter);


        // Loading waits for the storage permissions named by this enum entry. If they are missing,
        // the request result arrives in onRequestPermissionsResult, which loads on grant.
        if (PermissionUtil.areAllGranted(getActivity(),
                EnumPermissions.writeAndReadStorageStartSuggestedAlbumFragment)) {
            loadAlbums();
        } else {
            PermissionUtil.requestPermissions(getActivity(),
                    EnumPermissions.writeAndReadStorageStartSuggestedAlbumFragment);
        }
    }

    @OnClick(R.id.textViewCreateAlbum)
    public void onCreateAlbumClicked() {
        // Opens the plain import-gallery flow, tagged "suggested-albums" as its origin, rather
        // than a specific suggested group.
        startActivity(CreateAlbumActivity.createImportGalleryIntent(getActivity(), "suggested-albums"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, then binds the annotated fields and the create-album click
        // handler to this layout.
        View inflate = inflater.inflate(R.layout.fragment_suggested_album, container, false);
        ButterKnife.bind(this, inflate);
        return inflate;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil receives the same enum entry used for the request and loads albums
        // through onGranted. On denial nothing loads, so the list keeps its empty state.
        PermissionUtil.handlePermissionResult(getActivity(),
                EnumPermissions.writeAndReadStorageStartSuggestedAlbumFragment,
                requestCode,
                permissions,
                grantResults,
                new PermissionUtil.OnPermissionRequested() {
                    @Override
                    public void onGranted() {
                        loadAlbums();
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the label, the stored count and the bottom bar from the adapter each time the
        // fragment starts.
        updateAlbumCount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingProgressBarProfileSuggested = (ProgressBar) view.findViewById(R.id.loadingProgressBarProfileSuggested);
        listViewSuggestedAlbum = (ListView) view.findViewById(R.id.listViewSuggestedAlbum);

        // create a padding view for the top and bottom of the list
        View paddingView = new View(getActivity());
        // Height of both padding rows, taken from Utils.dpToPx for 10.
        int paddingSizeInPixels = Utils.dpToPx(getActivity(), 10);
        paddingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, paddingSizeInPixels));
        paddingView.setClickable(false);
        // add padding to top and bottom of the list
        listViewSuggestedAlbum.addHeaderView(paddingView);
        // Header and footer shift list positions by one. Every adapter lookup below subtracts the
        // header count. A view has one place in the list, so the bottom gets its own.
        View bottomPaddingView = new View(getActivity());
        // Copying the header's layout params gives the footer the same height, so the gaps above
        // the first row and below the last row are equal.
        bottomPaddingView.setLayoutParams(paddingView.getLayoutParams());
        bottomPaddingView.setClickable(false);
        listViewSuggestedAlbum.addFooterView(bottomPaddingView);

        // Swiping both ways is the default; arguments from newInstance can limit it to leftward
        // only.
        swipeBothDirections = true;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Keys match those written by newInstance. A missing boolean keeps true, and a missing
            // string leaves startedFrom null.
            swipeBothDirections = bundle.getBoolean("enable_swipe_bothdirection_discard", true);
            startedFrom = bundle.getString("started_from");
        }
    }

    /**
     * Does nothing before the adapter exists. Otherwise the adapter size drives the highlighted
     * label, the stored "suggested_album_count" preference, the bottom bar count and which views
     * are visible.
     */
    private void updateAlbumCount() {
        if (adapter != null) {
            int count = adapter.getCount();
            String originalText = getString(R.string.ss_all_album_suggested_album);
            // Example: with 3 groups the label ends in " (3)", and exactly that suffix is
            // highlighted in the accent color.
            originalText += " (" + count + ")";
            SpannableString spannableString =
                    UiUtils.highlightText(originalText, " (" + count + ")", getResources()
                            .getColor(R.color.accent_color));
            suggestedAlbumTextCount.setText(spannableString, TextView.BufferType.SPANNABLE);
            // The count is written with apply, which saves asynchronously; the bottom bar manager
            // is then told to refresh if it exists.
            getHomeActivity().getPreferences().edit().putInt("suggested_album_count", count).apply();
            if (getHomeActivity().getBottomBarManager() != null) {
                getHomeActivity().getBottomBarManager().updateSuggestedAlbumCount();
            }
            // With zero groups the label, the "or" text and the list are all hidden; any other
            // count shows all three.
            suggestedAlbumTextOr.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            suggestedAlbumTextCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            listViewSuggestedAlbum.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void loadAlbums() {
        // The first task builds the list off the main thread, and its onPostExecute starts a
        // second task that saves it. The progress bar therefore stays up from before loading until
        // saving finishes, unless nothing was found.
        new AsyncTask<Void, Void, ArrayList<GroupedAlbumCameraRoll>>() {
            @Override
            public void onPreExecute() {
                loadingProgressBarProfileSuggested.setVisibility(View.VISIBLE);
            }

            @Override
            public ArrayList<GroupedAlbumCameraRoll> doInBackground(Void... voids) {
                FragmentActivity context = getActivity();
                // The fragment may be detached before the task runs; an empty list is returned and
                // onPostExecute then stops at its activity check.
                if (context == null)
                    return new ArrayList<GroupedAlbumCameraRoll>(0);

                ArrayList<GroupedAlbumCameraRoll> albums =
                        SuggestedAlbumUtil.getSuggestedAlbums(context);
                ArrayList<GroupedAlbumCameraRoll> prevAlbums =
                        SuggestedAlbumUtil.loadSavedAlbums(context);

                // Checked again because the two lookups can take long enough for the fragment to
                // detach.
                if (getActivity() == null)
                    return new ArrayList<GroupedAlbumCameraRoll>(0);

                // Fresh suggestions come first, and previously saved ones are appended after them
                // as they are.
                albums.addAll(prevAlbums);
                return albums;
            }

            @Override
            public void onPostExecute(final ArrayList<GroupedAlbumCameraRoll> groups) {
                super.onPostExecute(groups);
                final Activity activity = getActivity();
                if (activity == null)
                    return;

                // With nothing to show, the progress bar is hidden and the adapter and count keep
                // their previous state.
                if (groups.size() == 0) {
                    loadingProgressBarProfileSuggested.setVisibility(View.GONE);
                    return;
                }

                adapter.setGroups(groups);
                // The label is refreshed right after the adapter receives the groups, so both
                // reflect the same size.
                updateAlbumCount();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... voids) {
                        // The merged list, saved groups included, is passed to saveAlbums.
                        SuggestedAlbumUtil.saveAlbums(activity, groups);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void aVoid) {
                        loadingProgressBarProfileSuggested.setVisibility(View.GONE);
                    }
                }.execute();
            }
        }.execute();
    }

    /**
     * Restores the default swiping behavior
     */
    private void resetSwipeState() {
        // Runs when a swipe rolls back, after a tap, on cancel and when the collapse animation
        // ends. It re-enables the list that ACTION_UP disabled during the swipe animation and lets
        // the parent intercept touches again.
        swiping = false;
        listViewSuggestedAlbum.setEnabled(true);
        listViewSuggestedAlbum.requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Hides the group and reports the new total to the host activity. The work runs in the
     * background. The result is null when the activity does not implement
     * SuggestedAlbumNotificationListener, 0 when either storage permission is missing, and the
     * countAlbums result otherwise.
     */
    private void acceptSuggestedAlbum(final GroupedAlbumCameraRoll groupedCameraRoll) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void... voids) {
                SuggestedAlbumUtil
                        .hideAlbum(
                                getActivity(),
                                groupedCameraRoll.getStartTime(),
                                groupedCameraRoll.getEndTime(),
                                startedFrom,
                                false);
                FragmentActivity activity = getActivity();

                if (activity instanceof SuggestedAlbumUtil.SuggestedAlbumNotificationListener) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        return SuggestedAlbumUtil.countAlbums(getActivity(), false);
                    }

                    return 0;
                }
                return null;
            }

            @Override
            public void onPostExecute(Integer count) {
                // A null count means there is no listener to notify, and a detached fragment has
                // no activity to cast. In both cases the notification, the tracking event and the
                // label refresh are skipped.
                if (count != null && getActivity() != null) {
                    ((SuggestedAlbumUtil.SuggestedAlbumNotificationListener) getActivity()).onAlbumChanged(count);
                    EverSnapMixPanel.trackHidSuggestedAlbum(getActivity());
                    updateAlbumCount();
                }
            }
        }.execute();
    }

    /**
     * Looks up the album at the specified position and opens it {@link #openAlbum(GroupedAlbumCameraRoll)}
     *
     * @param position adapter position of the album
     */
    private void openAlbumAt(int position) {
        // position must already exclude header rows; the touch listener subtracts the header count
        // before calling.
        openAlbum(adapter.getItem(position));
    }

    /**
     * Builds the intent that creates an album from the specified group.
     *
     * @param groupedAlbumCameraRoll Grouped camera roll the album is created from
     */
    public static Intent buildCreateAlbumIntent(Context context, GroupedAlbumCameraRoll groupedAlbumCameraRoll, String startedFrom) {
        String albumTitle = "";
        // A group holding exactly one album uses that album's ids and time range. Any other size,
        // including zero albums, collects ids from all albums and uses the group's range.
        int elementsCount = groupedAlbumCameraRoll.getAlbums().size();
        long[] selectedIDs;
        long[] timeRange = new long[2];

        if (elementsCount == 1) {
            AlbumCameraRoll albumCameraRoll = groupedAlbumCameraRoll.getAlbums().get(0);
            selectedIDs = new long[albumCameraRoll.getElements().size()];
            {
                int selectedIdsIndex = 0;
                for (ElementCameraRoll elementCameraRoll : albumCameraRoll.getElements()) {
                    // Fills the array in element order; its length was set from the element count,
                    // so the index ends exactly at the last slot.
                    selectedIDs[selectedIdsIndex++] = elementCameraRoll.getId();
                }
            }

            timeRange[0] = albumCameraRoll.getStartTime();
            timeRange[1] = albumCameraRoll.getEndTime();
        } else {
            List<Long> allSelectedIds = new ArrayList<>();
            // Example: albums with 3 and 2 elements give a five-id array, with the first album's
            // ids first.
            for (AlbumCameraRoll albumCameraRoll : groupedAlbumCameraRoll.getAlbums()) {
                for (ElementCameraRoll elementCameraRoll : albumCameraRoll.getElements()) {
                    allSelectedIds.add(elementCameraRoll.getId());
                }
            }

            selectedIDs = new long[allSelectedIds.size()];
            {
                int selectedIdsIndex = 0;
                for (Long selectedId : allSelectedIds) {
                    selectedIDs[selectedIdsIndex++] = selectedId;
                }
            }

            timeRange[0] = groupedAlbumCameraRoll.getStartTime();
            timeRange[1] = groupedAlbumCameraRoll.getEndTime();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(groupedAlbumCameraRoll.getStartTime());
        new DateElementCamera(calendar, context);

        // albumTitle, the collected ids and the two-value time range are passed to the create
        // screen together with the origin tag.
        return CreateAlbumActivity.createSuggestedIntent(context, albumTitle, selectedIDs, timeRange, startedFrom);
    }

    private void openAlbum(GroupedAlbumCameraRoll groupedAlbumCameraRoll) {
        startActivity(buildCreateAlbumIntent(getActivity(), groupedAlbumCameraRoll, startedFrom));
    }

    /**
     * Removes the item of the specified view and animates the remaining views into their new place
     *
     * @param listView currently updating list
     * @param viewToDissapear view whose item is removed
     */
    private void animateItemRemoval(final ListView listView, final View viewToDissapear) {
        // Before the adapter changes, records the top of every visible data row except the one
        // leaving. Child indices below the header count and the last footer-count children are
        // treated as padding rows and skipped.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        final int headerCount = listView.getHeaderViewsCount();
        final int footerCount = listView.getFooterViewsCount();
        int listViewSize = listView.getChildCount() - footerCount;
        for (int i = headerCount; i < listViewSize; ++i) {
            final View child = listView.getChildAt(i);
            if (child == viewToDissapear)
                continue;

            // Example: with first visible position 4 and one header, child 3 maps to adapter
            // position 4 + 3 - 1 = 6, and that item's id keys its top.
            int position = firstVisiblePosition + i - headerCount;
            long itemId = adapter.getItemId(position);
            childTops.put(itemId, child.getTop());
        }

        // The list position of the leaving row minus the header count gives its adapter position.
        // The item is fetched before removal so it can still be hidden.
        int position = listViewSuggestedAlbum.getPositionForView(viewToDissapear) - headerCount;
        final GroupedAlbumCameraRoll groupedCameraRoll = adapter.getItem(position);
        adapter.removeItem(position);
        acceptSuggestedAlbum(groupedCameraRoll);

        final ViewTreeObserver observer = listView.getViewTreeObserver();
        // Animate the remaining views once the list has been laid out again
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at its first call, so it handles only the draw that follows this
                // removal, when rows already sit at their new tops.
                observer.removeOnPreDrawListener(this);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int visibleSize = listView.getChildCount() - footerCount;
                boolean first = true;
                for (int i = headerCount; i < visibleSize; ++i) {
                    final View child = listView.getChildAt(i);
                    int position = firstVisiblePosition + i - headerCount;
                    long itemId = adapter.getItemId(position);
                    // Rows with a recorded top are shifted back to where they were and animated to
                    // their new place; rows without one became visible because of the removal.
                    Integer startTop = childTops.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        if (startTop != top) {
                            // Example: a row whose top was 420 and is now 210 gets translationY
                            // 210, then slides up to 0 over 150 ms.
                            ViewHelper.setTranslationY(child, startTop - top);
                            ViewPropertyAnimator.animate(child)
                                    .setDuration(150)
                                    .translationY(0);
                            // Only the first animated row gets an end listener, so resetSwipeState
                            // runs once, when that animation ends.
                            if (first) {
                                ViewPropertyAnimator.animate(child).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        resetSwipeState();
                                    }

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                            }
                            first = false;
                        }
                    } else {
                        // Animate new views dropping in.
                        int childHeight = child.getHeight() + listView.getDividerHeight();
                        // A row at child index above 0 starts one row height plus the divider
                        // below its final top; index 0 starts that far above. Example: height 200,
                        // divider 2 and final top 404 give a start of 606 and a 202-pixel slide
                        // up.
                        startTop = i > 0 ? (top + childHeight) : (top - childHeight);
                        ViewHelper.setTranslationY(child, startTop - top);
                        ViewPropertyAnimator.animate(child)
                                .setDuration(150)
                                .translationY(0);
                        if (first) {
                            ViewPropertyAnimator.animate(child).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    resetSwipeState();
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }
                        first = false;
                    }
                }
                // With no row animated, no end listener exists to restore the swipe state.
                if (first)
                    resetSwipeState();
                childTops.clear();
                // Returning true lets this frame draw, already carrying the translations set
                // above.
                return true;
            }
        });

    }

    /**
     * actually want to swipe only left direction
     * and this is used to make that decision
     */
    private boolean swipeBothDirections;

    /**
     * Touch listener that handles swiping action for listviewsuggestedalbum items
     * see {@link #swiping}
     */
    private class SuggestedAlbumTouchListener implements View.OnTouchListener {

        /**
         * touchSlop is how far in pixels a finger must move before a drag counts as a swipe;
         * tapTimeout is the longest press, in ms, that still opens the album on release.
         */
        private int touchSlop;
        private int tapTimeout;

        SuggestedAlbumTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            tapTimeout = ViewConfiguration.getTapTimeout();
        }

        /**
         * Per-gesture state: the X position and time at ACTION_DOWN, and the tracker obtained
         * there and recycled at UP or CANCEL.
         */
        private float startX;
        private long downTime;
        private VelocityTracker velocityTracker;

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // A new touch is refused while one is active, because the swiping and touching
                    // flags belong to the whole list.
                    if (touching)
                        return false;

                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    touching = true;
                    startX = event.getX();
                    downTime = System.currentTimeMillis();
                    view.setPressed(true);
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    touching = false;
                    view.setPressed(false);
                    if (swiping) {
                        // Event X is relative to the translated view, so adding the current
                        // translation gives the finger position in the row's resting frame, the
                        // same frame as startX.
                        float endX = event.getX() + ViewHelper.getTranslationX(view);
                        float deltaX = endX - startX;
                        float absDeltaX = Math.abs(deltaX);
                        final int screenWidth = view.getWidth();
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);
                        float translationX;
                        float alpha;
                        final boolean swipedOut;
                        // If fling.
                        if (absDeltaX > screenWidth / 3) {
                            // A swipe past a third of the row width finishes off-screen on the
                            // side it moved toward; shorter swipes roll back. Example: width 900
                            // needs more than 300 px, and deltaX -350 ends at -900 with alpha 0.
                            translationX = deltaX < 0 ? -screenWidth : screenWidth;
                            alpha = 0;
                            swipedOut = true;
                        } else {
                            // Rollback.
                            translationX = 0;
                            alpha = 1;
                            swipedOut = false;
                        }
                        // The list stays disabled until resetSwipeState runs, either after
                        // rollback or after the collapse animation.
                        listViewSuggestedAlbum.setEnabled(false);
                        ViewPropertyAnimator.animate(view)
                                .setDuration(250)
                                .alpha(alpha)
                                .translationX(translationX)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        ViewHelper.setAlpha(view, 1.0f);
                                        ViewHelper.setTranslationX(view, 0.0f);
                                        if (swipedOut)
                                            animateItemRemoval(listViewSuggestedAlbum, view);
                                        else
                                            resetSwipeState();
                                    }

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                    } else {
                        long tapDuration = System.currentTimeMillis() - downTime;
                        // A release without swiping opens the album only if the press lasted at
                        // most tapTimeout ms; a longer press just resets.
                        if (tapDuration <= tapTimeout) {
                            // open suggested album
                            openAlbumAt(
                                    listViewSuggestedAlbum.getPositionForView(view) - listViewSuggestedAlbum.getHeaderViewsCount());
                        }
                        resetSwipeState();
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    return true;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // Cancel puts the row back immediately, with no animation, and clears both
                    // flags.
                    ViewHelper.setAlpha(view, 1.0f);
                    ViewHelper.setTranslationX(view, 0.0f);
                    resetSwipeState();
                    touching = false;
                    view.setPressed(false);
                    velocityTracker.recycle();
                    velocityTracker = null;
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    velocityTracker.addMovement(event);
                    float deltaX = event.getX() + ViewHelper.getTranslationX(view) - startX;
                    // When only leftward swipes are allowed, the signed leftward distance replaces
                    // the absolute one, so rightward drags stay negative and cannot pass the slop.
                    // Example: deltaX -30 gives 30.
                    float absDeltaX = swipeBothDirections ? Math.abs(deltaX) : -1 * deltaX;
                    if (!swiping) {
                        if (absDeltaX > touchSlop) {
                            swiping = true;
                            // Once the slop is passed the parent ListView stops intercepting, so
                            // vertical scrolling no longer takes over the gesture.
                            listViewSuggestedAlbum.requestDisallowInterceptTouchEvent(true);
                        } else {
                            return false;
                        }
                    }
                    ViewHelper.setTranslationX(view, deltaX);
                    // Alpha falls with distance: a width of 1000 and a 250-pixel drag give alpha
                    // 0.75.
                    ViewHelper.setAlpha(view, 1 - absDeltaX / view.getWidth());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Holds the swiping state of the whole list (only one item can be swiped at a time).
     * It's set &amp; cleared by the touch listener {@link SuggestedAlbumTouchListener}
     */
    private boolean swiping;

    /**
     * Holds whether an item of the list is currently touched (only one item can be touched at a time).
     * It's set &amp; cleared by the touch listener {@link SuggestedAlbumTouchListener}
     */
    private boolean touching = false;

    /**
     * Argument keys must match those read in onViewCreated; passing false for
     * enableSwipeDiscardOption limits swiping to leftward.
     */
    public static SuggestedAlbumFragment newInstance(boolean enableSwipeDiscardOption, String startedFrom) {
        SuggestedAlbumFragment fragment = new SuggestedAlbumFragment();
        Bundle arguments = new Bundle(2);
        arguments.putBoolean("enable_swipe_bothdirection_discard", enableSwipeDiscardOption);
        arguments.putString("started_from", startedFrom);
        fragment.setArguments(arguments);
        return fragment;
    }
}
