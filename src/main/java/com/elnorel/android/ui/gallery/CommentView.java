/*
 * Panel for one gallery item's comments and likes. After inflation it finds its child views, fills
 * the comment list through its adapter and wires the like, likes-header, comment-icon, send and
 * keyboard actions. User actions go out through the host's listeners with the current item's media
 * id and type. The host answers by calling back in with setLikersAdapter, addComments,
 * updateLikesInfo or enableLikeButton. setNewPageSelected must run before any like or likes-header
 * tap, because those handlers read galleryElement. The getLikers listener must be set before
 * setNewPageSelected or getLikers.
 */
package com.elnorel.android.ui.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.gallery.adapters.ListCommentsAdapter;
import com.elnorel.android.gallery.adapters.ListLikesAdapter;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.gallery.models.ElementGallery;

import java.util.ArrayList;

public class CommentView extends RelativeLayout
{

	/**
	 * Kept so updateLikesInfo can look up string resources.
	 */
	public final Context context;
	public EditText commentEditText;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CommentView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public CommentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public CommentView(Context context)
	{
		super(context);
		this.context = context;
	}

	public ListCommentsAdapter commentsAdapter;

	public ImageView expandIcon;

	public ListView likersListView;
	public ProgressBar progressBar;

	public FrameLayout likeContainer;
	public ImageView likeIcon;

	public OnLikeListener likeListener;
	public OnSendCommentListener sendCommentListener;
	public OnGetLikersListener getLikersListener;

	public SlidingLayer slidingLayer;

	public ElementGallery galleryElement;

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		// Child views exist only after inflation, so every view field stays null until this has
		// run.
		initViews();
	}

	public void setNewPageSelected(ElementGallery galleryElement)
	{
		this.galleryElement = galleryElement;
		// galleryElement is assigned on the line before because updateLikesInfo reads its like
		// count for the label text; a like counts as present when likeId > 0.
		updateLikesInfo(galleryElement.getLikeId() > 0, galleryElement.getLikesNum());

		// The like button stays disabled until the host calls enableLikeButton.
		disableLikeButton();

		// The spinner replaces the likers list until setLikersAdapter delivers the results.
		likersListView.setVisibility(GONE);
		progressBar.setVisibility(VISIBLE);

		// Unlike getLikers, this fetch does not open the sliding layer.
		getLikersListener.onGetLikers(this.galleryElement.getMediaId(), this.galleryElement.getType().getCode());
	}

	public final void initViews()
	{
		final ListView commentsListView = (ListView) findViewById(R.id.listview_comments);
		commentsAdapter = new ListCommentsAdapter(getContext(), commentsListView);
		// viewLikesListener is a field initializer, so it is already set when this runs from
		// onFinishInflate.
		commentsAdapter.setLikesListener(viewLikesListener);
		commentsListView.setAdapter(commentsAdapter);

		likersListView = (ListView) findViewById(R.id.listview_likers);
		slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
		progressBar = (ProgressBar) findViewById(R.id.comment_progressbar);
		final ImageView commentIcon = (ImageView) findViewById(R.id.imageview_header_icon_chat);
		expandIcon = (ImageView) findViewById(R.id.imageview_header_icon_expand_collapse);
		likeIcon = (ImageView) findViewById(R.id.imageview_header_icon_like);
		likeContainer = (FrameLayout) findViewById(R.id.header_icon_like_container);

		likeContainer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The current like state is passed along so the listener can tell a like from an
				// unlike.
				final boolean hasLiked = galleryElement.getLikeId() > 0;
				likeListener.onLike(galleryElement.getMediaId(), galleryElement.getType(), hasLiked);
				// Disabled to block repeat taps until the host re-enables it.
				disableLikeButton();
			}
		});

		findViewById(R.id.linear_layout_header_likes).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With zero likes nothing is requested and the layer stays as it is.
				if (galleryElement.getLikesNum() > 0)
				{
					getLikers();
				}
			}
		});

		commentIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				slidingLayer.closeLayer(true);
			}
		});

		commentEditText = (EditText) findViewById(R.id.edit_text_comment);

		findViewById(R.id.imageview_send_comment).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is trimmed, and an empty result is still handed to sendComment.
				sendComment(commentEditText.getText().toString().trim());
			}
		});

		commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the DONE action sends and is consumed; every other action returns false so
				// the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					sendComment(commentEditText.getText().toString().trim());
					return true;
				}
				else
				{
					return false;
				}
			}

		});
	}

	public void showLikersPanel()
	{
		// The layer opens even with no likes; the fetch below runs only when there is at least one
		// like.
		slidingLayer.openLayer(true);

		if (galleryElement.getLikesNum() > 0)
		{
			getLikers();
		}
	}

	public void getLikers()
	{
		// This loading state stays until the host calls setLikersAdapter, which reverses it.
		progressBar.setVisibility(VISIBLE);
		likersListView.setVisibility(GONE);

		getLikersListener.onGetLikers(galleryElement.getMediaId(), galleryElement.getType().getCode());
		slidingLayer.openLayer(true);
	}

	public void setLikersAdapter(ListLikesAdapter likersAdapter)
	{
		likersListView.setAdapter(likersAdapter);
		progressBar.setVisibility(GONE);
		likersListView.setVisibility(VISIBLE);
	}

	public void setOnSendCommentListener(OnSendCommentListener listener)
	{
		sendCommentListener = listener;
	}

	public void disableLikeButton()
	{
		likeContainer.setEnabled(false);
	}

	public void enableLikeButton()
	{
		likeContainer.setEnabled(true);
	}

	public void setOnSendLikeListener(OnLikeListener listener)
	{
		likeListener = listener;
	}

	public void setOnItemCommentClickListener(ListCommentsAdapter.OnItemCommentClickListener listener)
	{
		commentsAdapter.setClickListener(listener);
	}

	/**
	 * The listener is skipped when it is unset or no item is selected, but the text field is
	 * cleared in every case.
	 */
	public final void sendComment(String sComment)
	{
		if (sendCommentListener != null)
		{
			if (galleryElement != null)
				sendCommentListener.onSendComment(
						sComment,
						galleryElement.getMediaId(),
						galleryElement.getType());
		}

		commentEditText.setText("");
	}

	public interface OnGetLikersListener
	{
		void onGetLikers(long mediaId, int mediaType);
	}

	public interface OnSendCommentListener
	{
		/*
		 * called to send a comment that the user added
		 */
		void onSendComment(String sComment, long mediaId, ElementGallery.TypeElementGallery galleryType);
	}

	public interface OnLikeListener
	{
		/*
		 * called to send a like
		 */
		void onLike(long mediaId, ElementGallery.TypeElementGallery type, boolean hasLiked);
	}

	public void addComments(ArrayList<CommentItem> comments, boolean isEndOfList)
	{
		commentsAdapter.setComments(comments, isEndOfList);
	}

	public void addComment(CommentItem viewItem)
	{
		commentsAdapter.addComment(viewItem);
	}

	public void removeCommentAt(int position)
	{
		commentsAdapter.removeComment(position);
	}

	public ListCommentsAdapter.CommentHolder getCommentHolder(long mediaId)
	{
		// Passes the given id to the adapter's findHolderByCommentId.
		return commentsAdapter.findHolderByCommentId(mediaId);
	}

	public void showSlidingLayer()
	{
		// Calls closeLayer, the same call the comment icon makes.
		slidingLayer.closeLayer(true);
	}

	public void updateLikesInfo(boolean hasLiked, int nLikesCount)
	{
		// The like icon follows hasLiked. The expand icon is hidden at zero likes or when the
		// single like is the user's own, and shown otherwise. A negative count leaves the text
		// unchanged.
		final TextView likesTextView = (TextView) findViewById(R.id.textview_header_likes_number_of_people);

		if (hasLiked)
		{
			likeIcon.setImageResource(R.drawable.like_on);
		}
		else
		{
			likeIcon.setImageResource(R.drawable.like_off);
		}

		if (nLikesCount > 1)
		{
			expandIcon.setVisibility(VISIBLE);
		}
		else if (nLikesCount == 0)
		{
			likesTextView.setText(context.getString(R.string.liked_be_the_first_to_like));
			expandIcon.setVisibility(GONE);

		}
		else if (nLikesCount == 1 && hasLiked)
		{
			expandIcon.setVisibility(GONE);
		}
		else
		{
			expandIcon.setVisibility(VISIBLE);
		}

		if (nLikesCount == 1)
		{
			if (!hasLiked)
			{
				// In the not-liked branches the number shown comes from
				// galleryElement.getLikesNum(), not nLikesCount, so galleryElement must already be
				// set.
				likesTextView.setText(galleryElement.getLikesNum() + " "
						+ context.getString(R.string.comments_person_likes_photo));
			}
			else
			{
				likesTextView.setText(context.getString(R.string.comments_youlike_photo));
			}
		}
		else if (nLikesCount > 1)
		{
			if (!hasLiked)
			{
				likesTextView.setText(galleryElement.getLikesNum() + " "
						+ context.getString(R.string.comments_people_like_photo));
			}
			else
			{
				// The user's own like is taken off the count: 3 likes with hasLiked gives 2 and
				// the plural "other people" label, while 2 likes gives 1 and the singular label.
				final int count = nLikesCount - 1;
				if (count > 1)
				{
					likesTextView.setText(context.getString(R.string.comments_you_and)
							+ " "
							+ count
							+ " "
							+ context.getString(R.string.comments_other_people));
				}
				else if (count == 1)
				{
					likesTextView.setText(context.getString(R.string.comments_you_and)
							+ " "
							+ count
							+ " "
							+ context.getString(R.string.comments_other_person));
				}
			}
		}
	}

	/**
	 * Fetches likers for a comment's id with the fixed type code 3 rather than the current item's
	 * type, then opens the layer.
	 */
	public final ListCommentsAdapter.OnViewCommentLikesListener viewLikesListener = new ListCommentsAdapter.OnViewCommentLikesListener()
	{
		@Override
		public void onLikesClicked(long mediaId)
		{
			// show sideslider panel
			progressBar.setVisibility(VISIBLE);
			likersListView.setVisibility(GONE);

			getLikersListener.onGetLikers(mediaId, 3);
			slidingLayer.openLayer(true);
		}
	};

	public ArrayList<CommentItem> getListComments()
	{
		return commentsAdapter.getComments();
	}

	public EditText getEditTextComment()
	{
		return commentEditText == null ? null : commentEditText;
	}

	/**
	 * Must be set before setNewPageSelected, getLikers or a tap on a comment's likes, which call
	 * it without a null check.
	 */
	public void setOnGetLikersListener(OnGetLikersListener getLikersListener)
	{
		this.getLikersListener = getLikersListener;
	}
}
