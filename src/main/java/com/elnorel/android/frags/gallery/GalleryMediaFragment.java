/*
 * Shows one gallery photo or video full screen, with its owner, date, like and comment counts, and
 * a sliding layer that holds the comment list, the likers panel and comment entry. Setup follows
 * the lifecycle: onCreate takes listeners and opening flags from the hosting GalleryContainer,
 * onViewCreated binds views and click handlers, and onActivityCreated wires the comment view,
 * binds the item and loads the image through updateUi. Likes, comments and likers change through
 * background tasks, and comment results come back as messages through a weakly held Handler.
 * mMediaItem is the state all these paths read and update, and each count change is followed by
 * updateLikesAndComments, which also informs the container.
 */
package com.elnorel.android.frags.gallery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.devspark.appmsg.AppMsg;
import com.elnorel.android.R;
import com.elnorel.android.activity.GalleryContainer;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.camera.util.Util;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.gallery.adapters.ListCommentsAdapter;
import com.elnorel.android.gallery.adapters.ListLikesAdapter;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.gallery.models.PictureGallery;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.DeleteComment;
import com.elnorel.android.task.GetLikersItem;
import com.elnorel.android.task.LikeCommentTask;
import com.elnorel.android.task.LoadCommentList;
import com.elnorel.android.task.ModifyLike;
import com.elnorel.android.ui.gallery.CommentView;
import com.elnorel.android.ui.gallery.SlidingLayer;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DateUtils;
import com.elnorel.android.util.EnumUtils.EnumPermissions;
import com.elnorel.android.util.KeyboardUtil;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.RatingUtil;
import com.elnorel.android.util.UiUtils;
import com.elnorel.android.util.Utils;

import icepick.State;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class GalleryMediaFragment extends EversnapBaseFragment {

    /**
     * Created in onCreate and passed to the comment-loading, comment-like and comment-delete
     * tasks; every message it receives is routed to processMessage.
     */
    private HandlerGalleryMedia handler;
    /**
     * The {@link ElementGallery} that we track with this {@code Fragment}.
     */
    @State public ElementGallery mMediaItem;
    /**
     * When set through setUpdateUIAfterUpdate, updateUi rewrites the item as a new post of the
     * current user; onCreate clears it on a first creation.
     */
    @State boolean updateUIAfterUpdate;

    /**
     * Comes from newInstance or setMediumFragment and is not part of the saved state, so each use
     * checks it for null.
     */
    private GalleryMediumFragment mediumFragment;

    /**
     * URL of the owner thumbnail last sent to imageView, so bindMediaInfo starts a Glide load only
     * when the URL changes; null forces the first load.
     */
    private String lastImageUrl;
    private TextView dateText;
    private TextView nameText;
    private TextView countText;
    private ImageView imageView;
    private View infoContainer;
    private LinearLayout infoLayout;
    private View commentButton;
    private View shareButton;
    private View likeButton;
    private ImageView likeIcon;
    /**
     * True while the info bar is hidden; set by updateControlsVisibility from the medium
     * fragment's loading state and by single taps on the image.
     */
    private boolean controlsHidden;

    /**
     * The {@link GalleryMediaInteractionListener} notified about unavailable media, retries and missing video URLs.
     */
    private GalleryMediaInteractionListener interactionListener;
    private GalleryContainer.OnGalleryItemDetailsChangeListener detailsChangeListener;

    /**
     * Read from the KEY_ISOWNERALBUM argument and passed along with every comment list handed to
     * the comment view.
     */
    private boolean isOwnerAlbum;

    // Components
    ImageViewTouch imageViewTouch;
    ProgressBar progressBar;
    View videoContainer;
    TextView videoDurationText;
    SlidingLayer slidingLayer;
    CommentView commentView;
    GetLikersItem likersTask;
    ListLikesAdapter likesAdapter;
    RelativeLayout errorLayout;
    Button retryButton;
    /**
     * Read from KEY_COMMENT_SLAYER_OPEN; when true, the layer opens once the activity is created
     * and again each time a full comment list arrives as message 24.
     */
    @State boolean openCommentView;
    LoadCommentList loadCommentsTask;
    ConnectivityManager connectivityManager;
    SharedPreferences prefs;
    /**
     * Read from the userid_temp preference in setupCommentViews, -1 when absent; used for sent
     * comments and for the likers request.
     */
    int currentUserId;

    public ElementGallery getMediaItem() {
        return mMediaItem;
    }

    /**
     * Creates new instance of {@code GalleryMediaFragment} that shows the given {@link ElementGallery}.
     *
     * @param mediaItem      {@link ElementGallery} to be shown by new fragment instance.
     * @param arguments      optional arguments for the new fragment.
     * @param mediumFragment the {@link GalleryMediumFragment} that hosts the new fragment.
     * @return new instance of {@code GalleryMediaFragment}.
     */
    public static GalleryMediaFragment newInstance(ElementGallery mediaItem,
                                                   Bundle arguments,
                                                   GalleryMediumFragment mediumFragment) {
        GalleryMediaFragment fragment = new GalleryMediaFragment();
        fragment.setMediumFragment(mediumFragment);
        // The item is put straight on the field, not in the arguments, so getArguments() never
        // carries it.
        fragment.mMediaItem = mediaItem;
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment without an item was already switched to the error state in onViewCreated,
        // which also left the sliding layer and comment view unassigned, so setup stops here.
        if (mMediaItem == null) return;
        // The comment view listeners are wired before the item is bound, and the layer is opened
        // last, after its interact listener exists, so onOpen can load the comments.
        setupCommentViews();
        bindMediaInfo();
        updateUi(-1);
        if (openCommentView) {
            slidingLayer.openLayer(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a GalleryContainer or this cast throws; the container's medium fragment
        // also serves as the interaction listener.
        GalleryContainer galleryContainer = (GalleryContainer) getBaseActivity();
        detailsChangeListener = galleryContainer.getItemDetailsListener();
        interactionListener = galleryContainer.getMediumFragment();
        // Arguments are read only on a first creation; when a saved state exists, none of these
        // three fields is set here.
        if (savedInstanceState == null) {
            updateUIAfterUpdate=false;
            Bundle arguments = getArguments();
            if (arguments != null) {
                isOwnerAlbum = arguments.getBoolean("KEY_ISOWNERALBUM",false);
                openCommentView = arguments.getBoolean("KEY_COMMENT_SLAYER_OPEN", false);
            }
        }
        // Made anew in every onCreate, so its weak reference points at this instance.
        handler = new HandlerGalleryMedia(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gallery_media, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the share-photo storage request is handled here: after a grant the album is looked
        // up again and the item shared, and a denial does nothing.
        PermissionUtil.handlePermissionResult(getActivity(), EnumPermissions.writeAndReadStorageSharePhoto, requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested() {
            @Override
            public void onGranted() {
                Album album= DBCommand.getAlbum(getActivity(),mMediaItem.getAlbumId());
                if (album!=null){
                    GalleryHelper.shareGallery(getActivity(),mMediaItem,"photo",album.getTitle(),album.getEventUrl(),album.getCode());
                }
            }

            @Override
            public void onDenied() {

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        infoContainer = view.findViewById(R.id.info_container);
        infoLayout = infoContainer.findViewById(R.id.info_layout);
        dateText = view.findViewById(R.id.date);
        nameText = view.findViewById(R.id.name);
        countText = view.findViewById(R.id.likes_and_comments);
        imageView = view.findViewById(R.id.icon);
        likeButton = view.findViewById(R.id.like_button);
        shareButton = view.findViewById(R.id.share_button);
        commentButton = view.findViewById(R.id.comment_button);
        imageViewTouch = view.findViewById(R.id.touch_image);
        progressBar = view.findViewById(R.id.image_progress);
        errorLayout = view.findViewById(R.id.error_msg_container);
        TextView errorTitle = view.findViewById(R.id.error_msg_title);
        TextView errorDesc = view.findViewById(R.id.error_msg_desc);
        retryButton = view.findViewById(R.id.error_retry_btn);
        likeIcon = view.findViewById(R.id.like_icon);
        // Without an item only the error views are shown; the sliding layer, comment view,
        // preferences and every click listener below are skipped.
        if (mMediaItem == null){
            progressBar.setVisibility(View.GONE);
            showEmptyState();
            return;
        }

        // Setting even a null click listener makes the view clickable, so taps on the info bar are
        // consumed there rather than passed to views beneath it.
        infoLayout.setOnClickListener(null);
        prefs= ElnorelPref.getPreferences(getActivity());
        slidingLayer = view.findViewById(R.id.sliding_layer);
        commentView = slidingLayer.findViewById(R.id.comment_view);
        likesAdapter = new ListLikesAdapter(getActivity());
        videoContainer = view.findViewById(R.id.play_video_container);
        videoDurationText = view.findViewById(R.id.duration_text);

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag makes onOpen load comments even for an item with likes but no comments,
                // where it would otherwise show the likers panel.
                commentOpenPending = true;
                slidingLayer.openLayer(false);
                KeyboardUtil.showSoftInput(getActivity(),commentView.getEditTextComment());
            }
        });

        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening from the counts leaves commentOpenPending false, so onOpen may choose
                // the likers panel.
                slidingLayer.openLayer(true);
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The album is read from the local database at tap time; if none is found, nothing
                // is shared.
                Album album= DBCommand.getAlbum(getActivity(),mMediaItem.getAlbumId());
                if (album!=null)
                    shareAlbum(album);
            }
        });

    }

    /**
     * Shows the error panel, whose retry button defers to the interaction listener, reports the
     * media as unavailable and hides the image and all info views; it relies on onCreate having
     * set interactionListener.
     */
    private void showEmptyState(){
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onRetry();
            }
        });
        errorLayout.setVisibility(View.VISIBLE);
        interactionListener.onMediaUnavailable();
        imageViewTouch.setVisibility(View.GONE);
        infoContainer.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        countText.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);

    }
    /**
     * Relies on onViewCreated having assigned commentView and slidingLayer; connects the comment
     * view's send, like, likers and row callbacks to this fragment and reacts to the layer opening
     * and closing.
     */
    private void setupCommentViews() {
        connectivityManager = ConnectionUtil.getConnectivityManager(getActivity());
        if (prefs == null) {
            prefs = ElnorelPref.getPreferences(getActivity());
        }
        currentUserId = prefs.getInt("userid_temp", -1);
        commentView.setOnSendCommentListener(onSendCommentListener);
        commentView.setOnSendLikeListener(onLikeListener);
        commentView.setOnGetLikersListener(onGetLikersListener);
        commentView.setOnItemCommentClickListener(onItemCommentClickListener);
        commentView.setNewPageSelected(mMediaItem);
        //SlidingLayer
        slidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                // Adjust-resize lets the window shrink for the keyboard while the layer is open.
                getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                new KeyboardUtil(getBaseActivity(),getBaseActivity().getWindow().getDecorView()).reattachLayoutListener();
                KeyboardUtil.showSoftInput(getContext(), commentView);
                // The medium fragment's overlay is hidden while the layer opens, but only for an
                // active item.
                if (mMediaItem.isActive() && mediumFragment != null) {
                    mediumFragment.setOverlayVisible(false);
                }
                // Both loadComments branches read the database and then the network; the flag only
                // decides between comments and the likers panel. Example: an item with 3 likes and
                // 0 comments shows the likers when opened from the counts, but the comments when
                // opened from the comment button.
                if (commentOpenPending) {
                    loadComments(true, mMediaItem);
                } else if (mMediaItem.getLikesNum() > 0 && mMediaItem.getCommentsNum() == 0) {
                    commentView.showLikersPanel();
                } else {
                    loadComments(true, mMediaItem);
                }
                // The flag lasts for one opening only.
                commentOpenPending = false;
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClose() {
                // Hides the keyboard, drops any unsent text and returns to immersive mode; none of
                // this runs when the comment view has no edit text.
                EditText editTextComment= commentView.getEditTextComment();
                if (editTextComment!=null){
                    KeyboardUtil.hideSoftInput(getActivity(),editTextComment);
                    editTextComment.setText("");
                    getBaseActivity().setImmersiveMode();
                }

            }

            @Override
            public void onClosed() {
            }
        });
    }

    /**
     * Fills the info bar from the item (date, owner name, counts, like icon and owner thumbnail)
     * and makes taps on the thumbnail or name open the owner's profile.
     */
    protected void bindMediaInfo() {
        infoLayout.setVisibility(View.VISIBLE);
        // A nonzero sort key wins over the creation date; with sort key 0 and a creation date not
        // above 0, the date text keeps its previous value.
        if (mMediaItem.getSortKey() != 0)
        {
            String info = "displaying time_taken: " + DateUtils.formatTimestamp(mMediaItem.getSortKey(), getActivity());
            dateText.setText(DateUtils.formatTimestamp(mMediaItem.getSortKey(), getActivity()));
        } else if (mMediaItem.getCreationDate() > 0) {
            dateText.setText(DateUtils.formatTimestamp(mMediaItem.getCreationDate(), getActivity()));
        }
        nameText.setText(Utils.formatFullName(mMediaItem.getOwnerFirstName(), mMediaItem.getOwnerLastName()));
        updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
        String info = "like id = " + mMediaItem.getLikeId();
        // A like id above zero means the current user has liked the item.
        if (mMediaItem.getLikeId() <= 0) {
            likeIcon.setImageResource(R.drawable.ic_like_inactive);
        } else {
            likeIcon.setImageResource(R.drawable.ic_like_active);
        }
        // Skips the load when the same thumbnail URL is already bound, for example on a second
        // call for the same owner.
        if (lastImageUrl == null || !lastImageUrl.equals(mMediaItem.getOwnerThumb())) {
            BitmapRequestBuilder bitmap= Glide.with(getActivity())
                    .load(mMediaItem.getOwnerThumb())
                    .asBitmap();
                    // The avatar is decoded as RGB_565, with a tenth-size preview first, and
                    // center-cropped into the small view.
                    bitmap.format(DecodeFormat.PREFER_RGB_565);
                    bitmap.thumbnail(0.1f);
                    bitmap.centerCrop();
                    bitmap.into(imageView);
            lastImageUrl = mMediaItem.getOwnerThumb();
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "photo", "open-friend-profile", null);
                Intent intent = ProfileActivity.createIntent(getActivity(), mMediaItem.getOwnerId());
                startActivity(intent);
            }
        });
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "photo", "open-friend-profile", null);
                Intent intent = ProfileActivity.createIntent(getActivity(), mMediaItem.getOwnerId());
                startActivity(intent);
            }
        });
    }


    /**
     * Returns true when the back press closed an open comment layer, so the caller should not act
     * on it; returns false when the layer is closed or was never created.
     */
    public boolean handleBackPressed() {
        if (slidingLayer != null && slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
            commentView.showSlidingLayer();
            return true;
        }
        return false;
    }

    /**
     * Static, holding the fragment only weakly, so queued messages do not keep a destroyed
     * fragment alive; messages arriving after the fragment is collected are dropped.
     */
    public static class HandlerGalleryMedia extends Handler {

        private final WeakReference<GalleryMediaFragment> fragmentRef;

        public HandlerGalleryMedia(GalleryMediaFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GalleryMediaFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.processMessage(msg);
            }
        }
    }

    // Set by the comment button so that opening the layer loads the comments.
    private boolean commentOpenPending = false;

    /**
     * Sends the like or unlike request with the item's current like id, then applies the expected
     * outcome at once and disables both like buttons until the request answers; with no connection
     * it only shows a toast.
     */
    private void toggleLike() {
        if (!ConnectionUtil.isConnected(connectivityManager)) {
            CustomToastUtil.showToastResource(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT);
            return;
        }
        // The callback reads getLikeId(), which is replaced only on success, so after a failure it
        // still holds the value from before the tap.
        new ModifyLike(getActivity(), mMediaItem.getMediaId(), mMediaItem.getType().getCode(), mMediaItem.getLikeId(), new AsyncUtil.AsyncTaskCallback<Long>() {
            @Override
            public void onResult(Long result) {
                likeButton.setEnabled(true);
                commentView.enableLikeButton();
                if (result == null) {
                    // Request failed: undo the optimistic change.
                    if (mMediaItem.getLikeId() > 0) {
                        mMediaItem.setLikesNum(mMediaItem.getLikesNum() + 1);
                        likeIcon.setImageResource(R.drawable.ic_like_active);
                    } else {
                        mMediaItem.setLikesNum(mMediaItem.getLikesNum() - 1);
                        likeIcon.setImageResource(R.drawable.ic_like_inactive);
                    }
                    updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
                } else {
                    // A positive result is the new like id and marks the item liked; zero or less
                    // marks it unliked, and the result is stored as the like id in both cases.
                    if (result > 0) {
                        AnalyticsTracker.trackEvent(getActivity(), "photo", "send-like", null);
                        likeIcon.setImageResource(R.drawable.ic_like_active);
                    } else {
                        AnalyticsTracker.trackEvent(getActivity(), "photo", "send-unlike", null);
                        likeIcon.setImageResource(R.drawable.ic_like_inactive);
                    }
                    mMediaItem.setLikeId(result);
                }
            }
        }).execute(new Void[0]);

        // True when no like id is held, which means this tap adds a like.
        boolean isLiked = mMediaItem.getLikeId() <= 0;

        if (!isLiked) {
            mMediaItem.setLikesNum(mMediaItem.getLikesNum() - 1);
            likeIcon.setImageResource(R.drawable.ic_like_inactive);
        } else {
            mMediaItem.setLikesNum(mMediaItem.getLikesNum() + 1);
            likeIcon.setImageResource(R.drawable.ic_like_active);
        }
        updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
        // The comment panel receives the same liked state and count, so both like controls agree.
        commentView.updateLikesInfo(isLiked,mMediaItem.getLikesNum());
        likeButton.setEnabled(false);
        commentView.disableLikeButton();
    }

    /**
     * Hides the info bar while the medium fragment reports loading and shows it otherwise; does
     * nothing until both the medium fragment and the view exist.
     */
    public void updateControlsVisibility() {
        if (mediumFragment != null && infoContainer != null) {
            controlsHidden = mediumFragment.isLoading();
            if (controlsHidden) {
                infoContainer.setVisibility(View.GONE);
            } else {
                infoContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only replaces the field; the views show the new item after the next bindMediaInfo or
     * updateUi call.
     */
    public void setMediaItem(ElementGallery mediaItem) {
        this.mMediaItem = mediaItem;
    }

    /**
     * A like from the comment panel runs the same toggleLike, so the info-bar icon and counts
     * follow it too.
     */
    final CommentView.OnLikeListener onLikeListener = new CommentView.OnLikeListener() {
        @Override
        public void onLike(long id, ElementGallery.TypeElementGallery type, boolean isChecked) {
            toggleLike();
        }
    };

    /**
     * Stores the comment locally with SENDING status, starts the sync service for its row and
     * shows it at once; text made only of whitespace is ignored.
     */
    final CommentView.OnSendCommentListener onSendCommentListener = new CommentView.OnSendCommentListener() {
        @Override
        public void onSendComment(String text, long idElement, ElementGallery.TypeElementGallery typeElementGallery) {
            if (text.trim().length() == 0) return;
            KeyboardUtil.hideSoftInput(getActivity(),commentView.getEditTextComment());
            CommentItem comment = new CommentItem();
            comment.setFlags(currentUserId);
            comment.setClientId(prefs.getString("user_first_name", ""));
            comment.setAuthorName(prefs.getString("user_last_name", ""));
            comment.setStatus(CommentItem.StatusComment.SENDING);
            comment.setDate(idElement);
            comment.setElementType(typeElementGallery);
            comment.setText(text);
            comment.setAvatarUrl(prefs.getString("user_thumb", null));
            // The database row id becomes the comment id; when it is -1, the comment is not shown,
            // counted or synced.
            long idComment = DBCommand.insertComment(getActivity(), comment);
            comment.setCommentId(idComment);
            if (idComment != -1 && getActivity() != null) {
                Intent commentIntent = SyncIntent.buildIdIntent(idComment, getActivity());
                // ContextCompat falls back to startService on platforms without foreground-service
                // starts.
                ContextCompat.startForegroundService(getActivity(), commentIntent);
                commentView.addComment(comment);
                mMediaItem.setCommentsNum(mMediaItem.getCommentsNum() + 1);
                updateLikesAndComments(mMediaItem.getLikesNum(),mMediaItem.getCommentsNum());
                // The date text is replaced with the current time, converted to UTC.
                Calendar now = DateUtils.convertToTimeZone(Calendar.getInstance(), TimeZone.getTimeZone("UTC"));
                dateText.setText(DateUtils.formatTimestamp(now.getTimeInMillis(), getActivity()));
                RatingUtil.registerSignificantEvent(getActivity());
                AnalyticsTracker.trackEvent(getActivity(), "photo", "send-comment", null);
            }
        }
    };

    final CommentView.OnGetLikersListener onGetLikersListener = new CommentView.OnGetLikersListener() {
        @Override
        public void onGetLikers(long elemId, int type) {
            // The previous likers task is cancelled before a new one starts, so only the newest
            // request updates the views.
            AsyncUtil.cancelTask(likersTask);
            likersTask = new GetLikersItem(getActivity(), elemId, type, currentUserId) {
                @Override
                public void onPostExecute(ArrayList<Member> members) {
                    // A null list or a detached fragment leaves everything unchanged.
                    if (members == null || GalleryMediaFragment.this.getActivity() == null) return;
                    // The like count becomes the number of likers returned; for example, 4 members
                    // set it to 4, whatever the cached count was.
                    mMediaItem.setLikesNum(members.size());
                    updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
                    likesAdapter.setMembers(members);
                    // Only a positive getLikeId() from the task overwrites the item's like id,
                    // while the panel state and the icon follow the task's value either way.
                    if (getLikeId() > 0) {
                        mMediaItem.setLikeId(getLikeId());
                    }
                    commentView.setLikersAdapter(likesAdapter);
                    commentView.enableLikeButton();
                    commentView.updateLikesInfo(getLikeId() > 0,mMediaItem.getLikesNum());
                    if (getLikeId() <= 0) {
                        likeIcon.setImageResource(R.drawable.ic_like_inactive);
                    } else {
                        likeIcon.setImageResource(R.drawable.ic_like_active);
                    }
                }
            };
            likersTask.execute(new Void[0]);
        }
    };

    /**
     * Loads the main image and lays out the screen in one of two states: a selected item shown as
     * being sent by the current user, or a normal item with its actions. progress is used only as
     * the item index when updateUIAfterUpdate is set; onActivityCreated passes -1. It returns
     * early when detached or without an item.
     */
    public void updateUi(long progress) {
        if (!isAdded() || mMediaItem == null) {
            return;
        }
        String videoUri = "";
        // A selected item gets the sending look: dimmed image, hidden actions and info layout, and
        // the current user's name and avatar from preferences.
        if (mMediaItem.isSelected()) {
            dateText.setText(getString(R.string.just_sending));
            final String firstName = prefs.getString("user_first_name", null);
            final String lastName = prefs.getString("user_last_name", null);
            final String photoPath = prefs.getString("user_thumb", null);
            commentButton.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            infoLayout.setVisibility(View.INVISIBLE);
            nameText.setText(Utils.formatFullName(firstName, lastName));
            BitmapRequestBuilder bitmap= Glide.with(getActivity())
                    .load(photoPath)
                    .asBitmap();
                    bitmap.format(DecodeFormat.PREFER_RGB_565);
                    bitmap.thumbnail(0.1f);
                    bitmap.centerCrop();
                    bitmap.into(imageView);
            lastImageUrl = photoPath;
            UiUtils.setDimmed(imageViewTouch, true);
            // For a selected item the main image is its thumbnail.
            videoUri = mMediaItem.getThumbnailUri();
            imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            //Video Display/hide
            if (mMediaItem.getType() == ElementGallery.TypeElementGallery.VIDEO) {
                videoContainer.setVisibility(View.VISIBLE);
                videoDurationText.setText(Utils.formatVideoDuration((VideoGallery) mMediaItem));
                videoDurationText.setVisibility(View.VISIBLE);
                // A video without a playback URL asks the listener for one, giving the media id
                // and type code.
                if (mMediaItem instanceof VideoGallery && ((VideoGallery) mMediaItem).getVideoUrl() == null)
                 {
                    if (interactionListener != null)
                        interactionListener.onVideoUrlRequired(mMediaItem.getMediaId(), mMediaItem.getType().getCode());
                    }
                }
        } else {
            UiUtils.setDimmed(imageViewTouch, false);
            commentButton.setVisibility(View.VISIBLE);
            likeButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            // A picture uses its full-size URL when it is a PictureGallery, and its thumbnail
            // otherwise.
            if (mMediaItem.getType() == ElementGallery.TypeElementGallery.PICTURE) {
                if (mMediaItem instanceof PictureGallery) {
                    videoUri = ((PictureGallery) mMediaItem).getFullImageUrl();
                } else {
                    videoUri = mMediaItem.getThumbnailUri();
                }
            } else if (mMediaItem.getType() == ElementGallery.TypeElementGallery.VIDEO) {
                    videoContainer.setVisibility(View.VISIBLE);
                    videoDurationText.setText(Utils.formatVideoDuration((VideoGallery) mMediaItem));
                    videoDurationText.setVisibility(View.VISIBLE);
                    if (mMediaItem instanceof VideoGallery) {
                        videoUri = mMediaItem.getThumbnailUri();
                        if (((VideoGallery) mMediaItem).getVideoUrl() == null) {
                            interactionListener.onVideoUrlRequired(mMediaItem.getMediaId(), mMediaItem.getType().getCode());
                        }
                    } else {
                        videoUri = mMediaItem.getThumbnailUri();
                    }
                    TextUtils.isEmpty(videoUri);
                // The player gets the video URL as it stands at tap time, so a URL supplied later
                // through onVideoUrlRequired is used.
                videoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openVideoPlayer(getActivity(), ((VideoGallery) mMediaItem).getVideoUrl());
                    }
                });
                }
        }
        // GIF URLs are swapped for the medium image URL, but only for PictureGallery items; the
        // lowercase check means a URL ending in .GIF matches too.
        if (videoUri != null && videoUri.toLowerCase().endsWith(".gif") && mMediaItem instanceof PictureGallery) {
            videoUri = ((PictureGallery) mMediaItem).getMediumImageUrl();
        }

        // Listener for the thumbnail request: returning true from onResourceReady puts the preview
        // into the zoom view here and keeps Glide from passing it on, while returning false on
        // errors leaves failure handling to Glide.
        RequestListener<String, GlideDrawable> listener = new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                imageViewTouch.setImageDrawable(resource);
                return true;
            }
        };
        // The main image loads from videoUri with the item's thumbnail as a quicker preview; only
        // the full image hides the progress bar.
        Glide.with(this)
                .load(videoUri)
                .thumbnail(Glide.with(this)
                    .load(mMediaItem.getThumbnailUri())
                        .crossFade()
                        .centerCrop()
                        .listener(listener))
                    .centerCrop()
                    .crossFade()
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            progressBar.setVisibility(View.GONE);
                            imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                            imageViewTouch.setImageDrawable(resource);
                        }
                    });

        // A tap closes the comment layer if it is open; otherwise it toggles the info bar, the
        // duration label for videos and the medium fragment's controls, keeping controlsHidden in
        // step.
        imageViewTouch.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                } else {
                    if (infoContainer != null) {
                        if (!infoContainer.isShown()) {
                            controlsHidden = false;
                            if (mMediaItem.getType() == ElementGallery.TypeElementGallery.VIDEO) {
                                Util.showView(videoDurationText);
                            }
                            Util.showView(infoContainer);
                            if (mediumFragment != null) {
                                mediumFragment.showControls();
                            }
                        } else {
                            controlsHidden = true;
                            if (mMediaItem.getType() == ElementGallery.TypeElementGallery.VIDEO) {
                                Util.hideView(videoDurationText);
                            }
                            Util.hideView(infoContainer);
                            if (mediumFragment != null) {
                                mediumFragment.hideControls();
                            }
                        }
                    }
                }
            }
        });
        // Rewrites the item as a fresh post of the current user: creation time now in UTC, owner
        // from preferences, zero likes and comments, no like id and the index from progress. It
        // then rebinds the info bar as bindMediaInfo would and shows the actions again; the flag
        // itself is not cleared here.
        if(updateUIAfterUpdate) {
            Calendar now = DateUtils.convertToTimeZone(Calendar.getInstance(), TimeZone.getTimeZone("UTC"));
            mMediaItem.setCreationDate(now.getTimeInMillis());
            Member member = new Member();
            member.setFirstName(prefs.getString("user_first_name", ""));
            member.setLastName(prefs.getString("user_last_name", ""));
            member.setMemberId(prefs.getInt("userid_temp", 0));
            member.setThumb(prefs.getString("user_thumb", ""));
            mMediaItem.setOwner(member);
            mMediaItem.setCommentsNum(0);
            mMediaItem.setLikesNum(0);
            mMediaItem.setLikeId(0);
            mMediaItem.setIndex((int) progress);
            if (mMediaItem.getSortKey() == 0)
                dateText.setText(DateUtils.formatTimestamp(mMediaItem.getCreationDate(), getActivity()));
            else
                dateText.setText(DateUtils.formatTimestamp(mMediaItem.getSortKey(), getActivity()));
            nameText.setText(Utils.formatFullName(mMediaItem.getOwnerFirstName(), mMediaItem.getOwnerLastName()));
            updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
            BitmapRequestBuilder bitmap= Glide.with(getActivity())
                    .load(mMediaItem.getOwnerThumb())
                    .asBitmap();
            bitmap.format(DecodeFormat.PREFER_RGB_565);
            bitmap.thumbnail(0.1f);
            bitmap.centerCrop();
            bitmap.into(imageView);
            lastImageUrl = mMediaItem.getOwnerThumb();
            commentButton.setVisibility(View.VISIBLE);
            likeButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
        }
        // Runs last so that a loading medium fragment can still hide the info bar shown above.
        updateControlsVisibility();

    }

    /**
     * Reports the counts to the container, then sets the counts text, which is invisible when both
     * are zero. Example: 2 likes and 0 comments give "2 ", the likes plural and a trailing space;
     * 0 likes and 3 comments give a leading space, "3 " and the comment plural.
     */
    private void updateLikesAndComments(int likes, int comments) {
        try {
            if (detailsChangeListener != null) {
                detailsChangeListener.onItemDetailsChanged(mMediaItem, comments, likes);
            }
            if (likes == 0 && comments == 0) {
                countText.setVisibility(View.INVISIBLE);
            } else {
                countText.setVisibility(View.VISIBLE);
                String text = "";
                if (likes > 0) {
                    text += likes + " " + getActivity().getResources().getQuantityString(R.plurals.items_likes, likes, likes) + " ";
                }
                if (comments > 0) {
                    text += " " + comments + " " + getActivity().getResources().getQuantityString(R.plurals.gallery_comment_count, comments, comments);
                }
                // String.format gets both counts as arguments, filling any format specifiers left
                // in the plural strings.
                countText.setText(String.format(text, likes, comments));
            }
        } catch (Exception e) {
            // Any exception is only printed, so a failed count update does not reach the caller.
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored comments at once and, when asked, also refreshes from the network; the
     * previous network load is cancelled first, and the new one reports through handler.
     */
    private void loadComments(boolean retrieveFromNetwork, final ElementGallery newElem) {
        loadCommentsFromDb(newElem);
        if (retrieveFromNetwork) {
            AsyncUtil.cancelTask(loadCommentsTask);
            loadCommentsTask = new LoadCommentList(getActivity(), newElem.getMediaId(), newElem.getType().getCode(), 0, handler);
            loadCommentsTask.execute(new Void[0]);
        }
    }

    /**
     * Reads the item's comments from the database in doInBackground and passes them to the comment
     * view in onPostExecute.
     */
    private void loadCommentsFromDb(final ElementGallery elemGal) {
        new AsyncTask<Void, Void, ArrayList<CommentItem>>() {
            @Override
            public ArrayList<CommentItem> doInBackground(Void... arg0) {
                return DBCommand.getComments(GalleryMediaFragment.this.getActivity(), elemGal.getMediaId(), elemGal.getType());
            }

            @Override
            public void onPostExecute(final ArrayList<CommentItem> items) {
                commentView.addComments(items, isOwnerAlbum);
            }
        }.execute(new Void[0]);
    }

    /**
     * Handles task results posted to handler according to msg.what; codes not listed are ignored.
     */
    private void processMessage(Message msg) {
        switch (msg.what) {
            // connection timed out
            case -25:
                AppMsg.makeText(getActivity(), getString(R.string.str_connection_timed_out), AppMsg.STYLE_ALERT).show();
                break;
            // result of liking a comment
            case -28:
            // The like (-27) or unlike (-28) failed, so the row gets back the state it had before
            // the tap.
            case -27: {
                Bundle bundle = msg.getData();
                // Without a data bundle the id stays 0 and the row's count is left alone, though a
                // holder found for id 0 still gets its liked state.
                long likeId = 0;
                if (bundle != null) {
                    likeId = bundle.getLong("id_comment");
                }
                ListCommentsAdapter.CommentHolder holder = commentView.getCommentHolder(likeId);
                if (holder != null) {
                    if (bundle != null) {
                        holder.setLikesCount(bundle.getInt("num_likes"));
                    }
                    holder.setLiked(msg.what == -28);
                }
            }
            break;
            // all comments loaded
            case 24: {
                // msg.obj must be the full comment list; its size becomes the comment count, so 7
                // comments set it to 7 whatever was cached.
                ArrayList<CommentItem> items = (ArrayList<CommentItem>) msg.obj;
                mMediaItem.setCommentsNum(items.size());
                updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
                commentView.addComments(items, isOwnerAlbum);
                if (openCommentView) {
                    slidingLayer.openLayer(true);
                }
            }
            break;
            // comment deleted
            case 25: {
                // The count drops by one right away, and the list is reloaded from the database
                // only, without a network fetch.
                mMediaItem.setCommentsNum(mMediaItem.getCommentsNum() - 1);
                updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
                loadComments(false, mMediaItem);
                AnalyticsTracker.trackEvent(getActivity(), "photo", "delete-comment", null);
            }
            break;
            // reload comments from the database
            case -24: {
                // Only the database copy is reloaded; no network request is made.
                loadComments(false, mMediaItem);
            }
            break;
        }
    }

    // Comment
    private final ListCommentsAdapter.OnItemCommentClickListener onItemCommentClickListener = new ListCommentsAdapter.OnItemCommentClickListener() {

        // Only one delete task is tracked; a new delete cancels the previous one.
        private DeleteComment deleteCommentTask;

        @Override
        public void onItemClick(CommentItem item, int adapterPosition) {
            AnalyticsTracker.trackEvent(getActivity(), "photo", "open-friend-profile", null);
            // The profile opened is the one for the id returned by getFlags().
            Intent intent = ProfileActivity.createIntent(getActivity(), item.getFlags());
            startActivity(intent);

        }

        @Override
        public void onLikeClick(CommentItem item, int adapterPosition) {
            // The row's count changes before the request is sent: one lower when getLocalId() is
            // positive, one higher otherwise, so 3 becomes 4 on a like. The task then reports
            // through handler, where messages -27 and -28 restore the row.
            ListCommentsAdapter.CommentHolder holder = commentView.getCommentHolder(item.getMediaId());
            if (holder != null) {
                long likeId = item.getLocalId();
                int count = item.getSequence();
                if (likeId > 0) {
                    count -= 1;
                } else {
                    count += 1;
                    AnalyticsTracker.trackEvent(getActivity(), "photo", "send-like-on-comment", null);
                }
                holder.setLikesCount(count);
            }
            new LikeCommentTask(getActivity(), item, handler).execute(new Void[0]);
        }

        @Override
        public void onReplyClick(CommentItem item, int adapterPosition) {
            // Deletion needs a connection, even for comments that never reached the server.
            if (!ConnectionUtil.isConnected(connectivityManager)) {
                CustomToastUtil.showToastResource(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT);
            } else {
                AsyncUtil.cancelTask(deleteCommentTask);
                // A comment written here has its server id on its row once it is sent.
                if (item.getMediaId() <= 0) item.setMediaId(DBCommand.getComment(item.getCommentId()).getMediaId());
                // With a server id the deletion goes to the server and the count is not changed
                // here; without one, the local row is deleted and the count and list are updated
                // at once.
                if (item.getMediaId() > 0) {
                    deleteCommentTask = new DeleteComment(getActivity(), item.getMediaId(), handler);
                    deleteCommentTask.execute(new Void[0]);
                } else {
                    DBCommand.deleteComments(getActivity(), item.getCommentId());
                    mMediaItem.setCommentsNum(mMediaItem.getCommentsNum() - 1);
                    updateLikesAndComments(mMediaItem.getLikesNum(), mMediaItem.getCommentsNum());
                    commentView.removeCommentAt(adapterPosition);
                }
            }
        }

    };

    /**
     * Takes effect at the next updateUi call.
     */
    public void setUpdateUIAfterUpdate(boolean updateUIAfterUpdate) {
        this.updateUIAfterUpdate = updateUIAfterUpdate;
    }

    /**
     * Shares at once when the storage permissions are already granted; otherwise it requests them,
     * and onRequestPermissionsResult shares after a grant.
     */
    private void shareAlbum( final Album album) {
        if (PermissionUtil.areAllGranted(getActivity(), EnumPermissions.writeAndReadStorageSharePhoto)) {
            GalleryHelper.shareGallery(getActivity(), mMediaItem, "photo", album.getTitle(), album.getEventUrl(), album.getCode());
        } else PermissionUtil.requestPermissions(getActivity(), EnumPermissions.writeAndReadStorageSharePhoto);
    }

    /**
     * The reference is used to show, hide and check the loading state of the surrounding controls;
     * it may be null, which those uses allow.
     */
    public void setMediumFragment(GalleryMediumFragment mediumFragment) {
        this.mediumFragment = mediumFragment;
    }

    /**
     * Callbacks from this fragment to the activity that hosts it.
     */
    public interface GalleryMediaInteractionListener {
        /**
         * Media unavailable.
         */
        void onMediaUnavailable();

        /**
         * Called when the retry button is pressed.
         */
        void onRetry();

        /**
         * Indicate that it is required to provide video URL for the post.
         *
         * @param elementId id of the post
         * @param typeAsInt type of the post as an int
         */
        void onVideoUrlRequired(long elementId, int typeAsInt);

    }

}
