/*
 * Backs a list of album members, where each row shows an avatar, a name, how many photos and
 * videos that member owns in the album's gallery items, add or remove friend buttons, and a tag
 * control. Per-owner counts are tallied lazily from the gallery list into three sparse arrays on
 * the first lookup and then reused. The same totals set the sort order and the set of tagged
 * member ids built in the constructor. Friend buttons run async tasks that, on success, swap
 * button visibility and update the member's friend flag. Tag and row taps are passed to a
 * ProfileClickListener.
 */
package com.elnorel.android.frags.tagging;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.elnorel.android.R;
import com.elnorel.android.db.models.User;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.AddFriendTask;
import com.elnorel.android.task.RemoveFriendTask;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.FontsUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumMemberAdapter extends BaseAdapter {

    public final LayoutInflater inflater;
    public final Typeface typeface;

    public final ProfileClickListener listener;

    public final Context context;

    /**
     * Ids of members owning at least one gallery item, filled once in the constructor; setMembers
     * does not rebuild it. Rows for these ids always show the tag control.
     */
    public ArrayList<Long> taggedMemberIds;
    /**
     * Read from preferences with a default of 0. The row whose member id matches it gets no friend
     * buttons, and selection mode alone does not show its tag control.
     */
    public final int userId;

    /**
     * Per-owner-id caches that stay null until their first lookup. Each lookup of an id with no
     * items also stores a 0 entry.
     */
    public LongSparseArray<Integer> totalCounts;
    public LongSparseArray<Integer> pictureCounts;
    public LongSparseArray<Integer> videoCounts;

    public final ArrayList<ElementGallery> galleries;

    /**
     * When true, every row except the user's own shows the tag control, in addition to rows of
     * tagged members.
     */
    public boolean selectionMode;

    /**
     * Sorted to the top and shown bold with a suffix taken from R.string.you.
     */
    public Member currentMember;

    public ArrayList<Member> members;
    public AlbumMemberAdapter(Context context, final ArrayList<Member> members, final ArrayList<ElementGallery> galleries, ProfileClickListener listener, boolean selectionMode, Member member) {
        super();
        this.listener = listener;

        this.context = context;

        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.members = members != null ? members : new ArrayList<Member>();
        this.galleries = galleries;
        this.selectionMode = selectionMode;
        this.currentMember = member;

        typeface = FontsUtil.getTypeface(1, this.context);

        this.inflater = LayoutInflater.from(this.context);


        this.userId = ElnorelPref.getPreferences(context).getInt("userid_temp", 0);

        taggedMemberIds = new ArrayList<Long>();

        // The first getTotalCount call here builds totalCounts from galleries, which the
        // comparator then reuses.
        for (Member m : this.members) {
            if (getTotalCount(m.getMemberId()) > 0) {
                taggedMemberIds.add(m.getMemberId());
            }
        }

        // Sorts the caller's list in place, because the field holds the same reference.
        Collections.sort(this.members, new MemberComparator());
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Member getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids move with the rows whenever setMembers re-sorts.
        return position;
    }

    public ArrayList<Long> getTaggedMemberIds() {
        return taggedMemberIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates only when there is no recycled row; otherwise it reuses the child views cached
        // in the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.album_member_list_item, parent, false);

            holder.avatar = (CircleImageView) convertView.findViewById(R.id.album_member_item_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.album_member_item_name);
            holder.detailsText = (TextView) convertView.findViewById(R.id.album_member_item_details);
            holder.tagView = convertView.findViewById(R.id.album_member_item_tag);
            holder.addFriendButton = convertView.findViewById(R.id.album_member_item_addFriend);
            holder.removeFriendButton = convertView.findViewById(R.id.album_member_item_removeFriend);

            holder.nameText.setTypeface(typeface);
            holder.detailsText.setTypeface(typeface);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Member member = getItem(position);

        // Glide decodes as RGB_565, which uses half the bytes per pixel of ARGB_8888. It loads a
        // tenth-size thumbnail first and uses the placeholder both while loading and on error.
        BitmapRequestBuilder builder = Glide.with(context).load(member.getThumb()).asBitmap();
        builder.format(DecodeFormat.PREFER_RGB_565);
        builder.error(R.drawable.photo_placeholder);
        builder.placeholder(R.drawable.photo_placeholder);
        builder.thumbnail(0.1f);
        builder.centerCrop();
        builder.into(holder.avatar);

        final String name = member.getFullName();
        // Treats the literal text "null" like an empty name.
        if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null")) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText("");
        }

        if (member.equals(currentMember)) {
            holder.nameText.setText(holder.nameText.getText() + " (" + context.getString(R.string.you) + ")");
            holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
        }

        final int totalCount = getTotalCount(member.getMemberId());
        int pictureCount = getPictureCount(member.getMemberId());
        int videoCount = getVideoCount(member.getMemberId());

        // With 3 photos and 0 videos, only the photo plural is shown; with 2 photos and 1 video,
        // both plurals are joined by " & ". INVISIBLE rather than GONE keeps the row height the
        // same when there are no items.
        if (totalCount > 0) {
            holder.detailsText.setVisibility(View.VISIBLE);

            if (pictureCount == 0) {
                holder.detailsText.setText(context.getResources().getQuantityString(R.plurals.member_detail_video, videoCount, videoCount));
            } else if (videoCount == 0) {
                holder.detailsText.setText(context.getResources().getQuantityString(R.plurals.member_detail_photo, pictureCount, pictureCount));
            } else {
                holder.detailsText.setText(context.getResources().getQuantityString(R.plurals.member_detail_photo, pictureCount, pictureCount)
                + " & " + context.getResources().getQuantityString(R.plurals.member_detail_video, videoCount, videoCount));
            }

        } else {
            holder.detailsText.setVisibility(View.INVISIBLE);

        }


        // Listeners are set again on every bind so that a recycled row acts on the member it now
        // shows.
        holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = new User();
                user.copyFromMember(member);

                new AddFriendTask(context, user, new AsyncUtil.AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // The buttons and the friend flag change only when the task reports true.
                        if (!result) return;

                        holder.addFriendButton.setVisibility(View.GONE);
                        holder.removeFriendButton.setVisibility(View.VISIBLE);
                        member.setFriend(true);

                        EverSnapMixPanel.trackAddedFriend(context, EnumMixPanel.FriendLocation.MemberList);
                    }
                }).executeTask(new Void[0]);
            }

        });
        holder.removeFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.remove_friend_were_you_sure);
                dialog.setTitle(context.getString(R.string.remove_friend_were_you_sure, member.getFirstName(), member.getLastName()));
                dialog.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The member id is narrowed to int for the task.
                        new RemoveFriendTask(context, (int) member.getMemberId(), new AsyncUtil.AsyncTaskCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                if (!result) return;

                                holder.removeFriendButton.setVisibility(View.GONE);
                                holder.addFriendButton.setVisibility(View.VISIBLE);
                                member.setFriend(false);

                                EverSnapMixPanel.trackUnfriended(context, EnumMixPanel.FriendLocation.MemberList);
                            }
                        }).executeTask(new Void[0]);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.show();
            }

        });

        // The user's own row hides both buttons; otherwise the friend flag decides which one is
        // shown.
        if (member.getMemberId() == userId) {
            holder.addFriendButton.setVisibility(View.GONE);
            holder.removeFriendButton.setVisibility(View.GONE);
        } else if (!member.getFriend()) {
            holder.addFriendButton.setVisibility(View.VISIBLE);
            holder.removeFriendButton.setVisibility(View.GONE);

        } else {
            holder.addFriendButton.setVisibility(View.GONE);
            holder.removeFriendButton.setVisibility(View.VISIBLE);

        }


        //Tag zone
        if ((selectionMode && member.getMemberId() != userId) || taggedMemberIds.contains(member.getMemberId())) {
            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTagClick(member);
                }
            });

        } else {
            holder.tagView.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(member);
            }
        });


        return convertView;
    }

    /**
     * Re-sorts with the cached counts. The counts and taggedMemberIds keep their values from
     * construction.
     */
    public void setMembers(ArrayList<Member> members) {
        this.members = members;
        Collections.sort(members, new MemberComparator());
        notifyDataSetChanged();
    }

    /**
     * On the first call, it counts gallery items per owner id. For owners [5, 5, 7] it builds
     * {5:2, 7:1}; a lookup of 9 then stores 9:0 and returns 0. If galleries is null, it returns 0
     * and caches nothing.
     */
    public final int getTotalCount(Long memberId) {
        if (totalCounts == null) {
            if (galleries == null) return 0;
            totalCounts = new LongSparseArray<>(galleries.size());

            for (ElementGallery item : galleries) {
                if (item == null) continue;
                Long userId = item.getOwnerId();
                Integer count = totalCounts.get(userId);
                if (count == null) {
                    count = 1;
                } else {
                    count += 1;
                }

                totalCounts.put(userId, count);
            }
        }

        Integer count = totalCounts.get(memberId);
        if (count == null) {
            count = 0;
            totalCounts.put(memberId, count);
        }

        return count;
    }

    /**
     * Same lazy tally as getTotalCount, but it counts only items whose type equals PICTURE.
     */
    public final int getPictureCount(Long userId) {
        if (pictureCounts == null) {
            if (galleries == null) return 0;
            pictureCounts = new LongSparseArray<>(galleries.size());

            for (ElementGallery item : galleries) {
                if (item == null) continue;
                if (!item.getType().equals(ElementGallery.TypeElementGallery.PICTURE)) continue;
                Long id = item.getOwnerId();
                Integer count = pictureCounts.get(id);
                if (count == null) {
                    count = 1;
                } else {
                    count += 1;
                }

                pictureCounts.put(id, count);
            }
        }

        Integer count = pictureCounts.get(userId);
        if (count == null) {
            count = 0;
            pictureCounts.put(userId, count);
        }

        return count;
    }

    /**
     * Same lazy tally as getTotalCount, but it counts only items whose type equals VIDEO.
     */
    public final int getVideoCount(Long userId) {
        if (videoCounts == null) {
            if (galleries == null) return 0;
            videoCounts = new LongSparseArray<>(galleries.size());

            for (ElementGallery item : galleries) {
                if (item == null) continue;
                if (!item.getType().equals(ElementGallery.TypeElementGallery.VIDEO)) continue;
                Long id = item.getOwnerId();
                Integer count = videoCounts.get(id);
                if (count == null) {
                    count = 1;
                } else {
                    count += 1;
                }

                videoCounts.put(id, count);
            }
        }

        Integer count = videoCounts.get(userId);
        if (count == null) {
            count = 0;
            videoCounts.put(userId, count);
        }

        return count;
    }

    public class MemberComparator implements Comparator<Member> {

        private MemberComparator() {}

        /**
         * The current member comes first, then members with more items, then first names compared
         * case-insensitively. With counts 4 and 2, count2.compareTo(count1) is negative, so m1 is
         * placed first.
         */
        @Override
        public int compare(final Member m1, final Member m2) {
            //Current member goes to first position
            if (m1.equals(currentMember)) return -1;
            if (m2.equals(currentMember)) return 1;

            Long count1 = (long) getTotalCount(m1.getMemberId());
            Long count2 = (long) getTotalCount(m2.getMemberId());

            if (!count1.equals(count2)) {
                return count2.compareTo(count1);
            }

            return m1.getFirstName().toLowerCase().compareTo(m2.getFirstName().toLowerCase());
        }

    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        public CircleImageView avatar;

        public View addFriendButton;
        public View removeFriendButton;

        public TextView nameText;
        public TextView detailsText;

        public View tagView;

        private ViewHolder() {}

    }

    /**
     * Receives row taps: onTagClick from the tag control and onItemClick from the whole row.
     */
    public interface ProfileClickListener {
        void onTagClick(Member member);

        void onItemClick(Member member);
    }

}
