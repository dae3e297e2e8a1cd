/*
 * Shows a list of comments, each row binding an avatar, a highlighted and tappable author name
 * followed by the text, a like toggle with its count, a formatted time and an optional reply
 * button. Rows are recycled through CommentHolder, which records the position it was last bound
 * to. Its click handlers read that position at click time, so OnItemCommentClickListener gets the
 * item currently shown in that row. Taps on the likes count go to a separate
 * OnViewCommentLikesListener. The list is replaced with setComments or edited with addComment and
 * removeComment, each of which triggers a redraw. findHolderByCommentId lets callers reach the
 * holder of a visible row by comment id.
 */
package com.elnorel.android.gallery.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.elnorel.android.R;
import com.elnorel.android.gallery.models.CommentItem;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.ui.gallery.EversnapClickableSpan;
import com.elnorel.android.util.DateUtils;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ListCommentsAdapter extends BaseAdapter {
    public final Context context; //Context
    /**
     * Kept so that findHolderByCommentId can scan the rows currently attached to the list.
     */
    public final ListView listView;

    public ArrayList<CommentItem> comments; //Datasource
    /**
     * When true, every row shows the reply button as long as canShowReplies also holds. It is set
     * together with the list in setComments.
     */
    public boolean showOnlyMine;
    /**
     * Acts as a master switch: when false, no row shows the reply button regardless of the other
     * conditions.
     */
    public boolean canShowReplies = true;
    public final int currentUserId;
    public OnItemCommentClickListener itemClickListener;
    public OnViewCommentLikesListener likesListener;

    public ListCommentsAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        comments = new ArrayList<CommentItem>();
        // Read once at construction from the stored "userid_temp" preference, defaulting to -1
        // when absent. Later changes to that preference do not reach this adapter.
        currentUserId = ElnorelPref.getPreferences(context).getInt("userid_temp", -1);
        showOnlyMine = false;
    }

    @Override
    public int getCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final CommentItem item = getItem(position);

        CommentHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.listview_item_comment, null);
            holder = new CommentHolder(view);
            view.setTag(holder);
        } else {
            holder = (CommentHolder) view.getTag();
        }

        // The holder's click handlers look up the item by this stored position when clicked, so it
        // must be refreshed on every bind of a recycled row.
        holder.position = position;
        // A positive local id is what marks the comment as liked. It drives both the icon and the
        // flip done by the like button's handler.
        holder.setLiked(item.getLocalId() > 0);
        holder.commentId = item.getMediaId();

        // The item's sequence value is shown as the like count; below 1 the count view is hidden.
        holder.setLikesCount(item.getSequence());

        // A new listener is attached on each bind so that it captures this row's current item
        // rather than the one the recycled view first showed.
        holder.likesCountView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (likesListener != null) {
                    likesListener.onLikesClicked(item.getMediaId());
                }
            }
        });

        if (item.getLocalId() <= 0) {
            holder.likeIcon.setImageResource(R.drawable.icon_like_unselected);
        } else {
            holder.likeIcon.setImageResource(R.drawable.icon_like_selected);
        }

        holder.nameView.setText(item.getText());

        // The name is prefixed to the text so the highlight spans can sit over it. For example, if
        // fullName is "Ann" and the text is "hi", the row reads "Ann hi" with spans over the first
        // three characters.
        String fullName = Utils.formatFullName(item.getClientId(), item.getAuthorName());
        String comment = fullName + " " + item.getText();

        holder.infoView.setText(holder.highlightText(comment, fullName));

        // Replies show when the item's flags value equals the stored current user id or
        // showOnlyMine is set, and in either case only if canShowReplies is true. Visibility is
        // set both ways because the row may be recycled.
        if ((item.getFlags() == currentUserId || showOnlyMine) && canShowReplies) {
            holder.replyButton.setVisibility(View.VISIBLE);
        } else {
            holder.replyButton.setVisibility(View.GONE);
        }
        holder.timeView.setVisibility(View.VISIBLE);
        // A user id of zero makes the time fall back to the current moment, converted to UTC by
        // DateUtils. Any other value is passed on as the timestamp to format.
        if (item.getUserId() == 0) {
            Calendar calendarUtc = Calendar.getInstance();
            calendarUtc = DateUtils.convertToTimeZone(calendarUtc, TimeZone.getTimeZone("UTC"));

            holder.timeView.setText(DateUtils.formatTimestamp(calendarUtc.getTimeInMillis(), context));
        } else {
            holder.timeView.setText(DateUtils.formatTimestamp(item.getUserId(), context));
        }

        // The avatar is requested only when its URL differs from the one this holder last
        // requested, so rebinding the same row does not restart the load. A failed load shows the
        // default avatar.
        if (holder.avatarUrl == null || !holder.avatarUrl.equals(item.getAvatarUrl())) {
            BitmapRequestBuilder requestBuilder = Glide
                    .with(context)
                    .load(item.getAvatarUrl())
                    .asBitmap();

            // Prefers 16-bit RGB_565 decoding, which uses half the bytes per pixel of ARGB_8888
            // and has no alpha channel.
            requestBuilder.format(DecodeFormat.PREFER_RGB_565);
            requestBuilder.error(R.drawable.default_avatar);
            requestBuilder.thumbnail(0.1f);
            requestBuilder.centerCrop();
            requestBuilder.into(holder.avatarView);

            holder.avatarUrl = item.getAvatarUrl();
        }

        return view;
    }

    public ArrayList<CommentItem> getComments() {
        return comments;
    }

    @Override
    public CommentItem getItem(int position) {
        // Positions map directly to list indices, with no header offset in this adapter.
        return comments.get(position);
    }

    /**
     * A null list is ignored entirely, and in that case showOnlyMine is left unchanged too.
     */
    public void setComments(ArrayList<CommentItem> comments, boolean showOnlyMine) {
        if (comments == null) {
            return;
        }
        this.comments = comments;
        this.showOnlyMine = showOnlyMine;
        notifyDataSetChanged();
    }

    /**
     * Removal shifts every later comment down by one. The redraw then rebinds the holders so their
     * stored positions match again.
     */
    public void removeComment(int position) {
        comments.remove(position);
        notifyDataSetChanged();
    }

    public void addComment(CommentItem comment) {
        comments.add(comment);
        notifyDataSetChanged();
    }

    /**
     * Only rows currently attached to the ListView are searched, so a comment scrolled off screen
     * returns null, as does an unknown id. If two visible rows share an id, the first one found is
     * returned.
     */
    public CommentHolder findHolderByCommentId(long commentId) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            Object tag = listView.getChildAt(i).getTag();

            if (tag == null) {
                continue;
            }

            if (tag instanceof CommentHolder) {
                CommentHolder holder = (CommentHolder) tag;

                if (holder.commentId == commentId) {
                    return holder;
                }
            }
        }
        return null;
    }

    public void setLikesListener(OnViewCommentLikesListener likesListener) {
        this.likesListener = likesListener;
    }

    public void setClickListener(OnItemCommentClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnViewCommentLikesListener {
        void onLikesClicked(long commentId);
    }

    public interface OnItemCommentClickListener {
        void onItemClick(CommentItem item, int position);

        void onReplyClick(CommentItem item, int position);

        void onLikeClick(CommentItem item, int position);
    }

    /**
     * Caches a row's child views and per-row state. As an inner class, its click handlers can
     * reach the adapter's listeners and getItem.
     */
    public class CommentHolder {
        public long commentId;
        public int position;
        /**
         * Tracks the like state currently shown, so the like button can flip it locally after
         * notifying the listener.
         */
        public boolean liked;
        public String avatarUrl;
        public TextView likesCountView;
        public TextView nameView;
        public ImageView avatarView;
        public TextView infoView;
        public TextView timeView;
        public TextView replyButton;
        public FrameLayout likeButton;
        public ImageView likeIcon;

        public CommentHolder(View view) {
            avatarView = (ImageView) view.findViewById(R.id.item_avatar_view);
            nameView = (TextView) view.findViewById(R.id.name_view);
            infoView = (TextView) view.findViewById(R.id.item_info_view);
            timeView = (TextView) view.findViewById(R.id.comment_time_view);
            likesCountView = (TextView) view.findViewById(R.id.likes_count_view);

            // LinkMovementMethod is what lets the clickable span set by highlightText receive
            // taps.
            infoView.setMovementMethod(LinkMovementMethod.getInstance());

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(getItem(position), position);
                    }
                }
            });
            likeButton = (FrameLayout) view.findViewById(R.id.like_button);
            // The icon flips right after onLikeClick returns, and only when a listener is set. The
            // like count is not changed by this handler.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onLikeClick(getItem(position), position);
                        setLiked(!liked);
                    }
                }
            });
            likeIcon = (ImageView) view.findViewById(R.id.like_icon);
            replyButton = (TextView) view.findViewById(R.id.reply_button);
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onReplyClick(getItem(position), position);
                    }
                }
            });
        }

        public void setLiked(boolean liked) {
            this.liked = liked;

            if (!liked) {
                likeIcon.setImageResource(R.drawable.icon_like_unselected);
            } else {
                likeIcon.setImageResource(R.drawable.icon_like_selected);
            }
        }

        public void setLikesCount(int count) {
            // Example: a count of 3 shows "3 " followed by the lowercased plural string for 3. A
            // count of zero or below hides the view.
            if (count >= 1) {
                likesCountView.setVisibility(View.VISIBLE);
                likesCountView.setText(count + " " + context.getResources().getQuantityString(R.plurals.count_likes, count, count).toLowerCase());

            } else {
                likesCountView.setVisibility(View.GONE);
            }
        }

        /**
         * Colours, enlarges by 10% and makes clickable the first occurrence of substring in
         * comment. Tapping that span reports onItemClick with the holder's current position. All
         * three spans use SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not
         * extend them.
         */
        public SpannableStringBuilder highlightText(String comment, final String substring) {
            int color = context.getResources().getColor(R.color.comments_highlight_color);

            SpannableStringBuilder sb = new SpannableStringBuilder(comment);

            ForegroundColorSpan textColorSpan = new ForegroundColorSpan(color);

            int index = comment.indexOf(substring);

            sb.setSpan(textColorSpan, index, index + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            EversnapClickableSpan clickableSpan = new EversnapClickableSpan(color) {
                @Override public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(getItem(position), position);
                    }
                }
            };
            sb.setSpan(clickableSpan, index, index + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new RelativeSizeSpan(1.1f), index, index + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }
    }
}
