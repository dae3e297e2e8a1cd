/*
 * Lists users with their name, album count and photo, and shows an add-friend or remove-friend
 * action depending on friendship. It builds on the header and footer adapter and uses the same
 * holder type for all three roles. addUsers appends unique users and refreshes, and binding stores
 * each user on its holder. The holder's click handlers read that user to open a profile, add a
 * friend, or confirm and remove one. When a task reports success, they swap the two action views.
 */
package com.elnorel.android.adapter.recyclerViewAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.db.models.User;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.task.AddFriendTask;
import com.elnorel.android.task.RemoveFriendTask;
import com.elnorel.android.util.AsyncUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RecyclerFriendListAdapter extends HFRecyclerViewAdapter<RecyclerFriendListAdapter.ItemViewHolder, RecyclerFriendListAdapter.ItemViewHolder, RecyclerFriendListAdapter.ItemViewHolder> {

    /**
     * Users with either of these IDs are bound with both actions hidden.
     */
    public int myUserId;
    public int otherUserId;

    public Context context;
    public ArrayList<User> users;
    public User currentUser;

    public RecyclerFriendListAdapter(Context context, int myUserId, int otherUserId) {
        this.users = new ArrayList<>();
        this.context = context;
        this.myUserId = myUserId;
        this.otherUserId = otherUserId;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131493076, parent, false);

        return new ItemViewHolder(view);
    }

    /**
     * Null input is ignored, and users already present by equals are skipped before a single full
     * refresh.
     */
    public void addUsers(ArrayList<User> users) {
        if (users == null) return;

        for (User user : users) {
            if (!this.users.contains(user))
                this.users.add(user);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder holder, int position) {
        // The position is already a content index, since the base adapter subtracts the header
        // slot. Storing the user on the holder lets its click handlers act on the row's current
        // user.
        currentUser = users.get(position);
        holder.user = currentUser;

        // For example, 2 albums created and 3 joined give 5, which picks the plural form and also
        // fills the format argument.
        int totalAlbums = holder.user.getAlbumsCreatedCount() + holder.user.getAlbumsJoinedCount();

        String my_name = "";

        // Empty parts are skipped, so first name "Ann" with no last name shows "Ann ", and a user
        // with neither name shows an empty string.
        if (!TextUtils.isEmpty(currentUser.getFirstName())) {
            my_name += currentUser.getFirstName() + " ";
        }

        if (!TextUtils.isEmpty(currentUser.getLastName())) {
            my_name += currentUser.getLastName();
        }

        holder.tvFriendName.setText(my_name);
        holder.tvFriendNumber.setText(context.getResources().getQuantityString(2131689475, totalAlbums, totalAlbums));
        Glide.with(context).load(currentUser.getThumb()).asBitmap().into(holder.imgFriendImage);

        // With myUserId 5 and otherUserId 9, user 7 who is a friend shows only remove, user 7 who
        // is not a friend shows only add, and user 5 or 9 shows neither.
        holder.tvAddFriend.setVisibility(currentUser.getUserId() != myUserId && currentUser.getUserId() != otherUserId && !currentUser.isFriend() ?
                View.VISIBLE : View.GONE);

        holder.tvRemoveFriend.setVisibility(currentUser.getUserId() != myUserId && currentUser.getUserId() != otherUserId && currentUser.isFriend() ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public int getContentItemCount() {
        return users == null ? 0 : users.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView imgFriendImage;
        public TextView tvFriendName;
        public TextView tvFriendNumber;
        public TextView tvAddFriend;
        public TextView tvRemoveFriend;

        public User user;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Clicking the row logs a profile click for analytics and opens the profile of
            // whichever user was last bound to this holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EverSnapMixPanel.trackClickedFriendProfile(context, EnumMixPanel.FriendLocation.Profile);
                    Intent intent = ProfileActivity.createIntent(context, user.getUserId());
                    context.startActivity(intent);
                }
            });
        }

        /**
         * On success, only the two action views are swapped here; a later bind sets them again
         * from isFriend().
         */
        public void onAddFriendClicked() {
            new AddFriendTask(context, user, new AsyncUtil.AsyncTaskCallback<Boolean>() {
                @Override
                public void onResult(Boolean success) {
                    if (success) {

                        tvAddFriend.setVisibility(View.GONE);
                        tvRemoveFriend.setVisibility(View.VISIBLE);
                    }
                }
            }).execute();
        }

        public void onRemoveFriendClicked() {

            // The title is formatted with the user's first and last name. Only the positive button
            // starts the removal; the negative button just lets the dialog close.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(context.getString(2131821377, user.getFirstName(), user.getLastName()));
            alertDialogBuilder
                    .setPositiveButton(2131821586,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    new RemoveFriendTask(context, user.getUserId(), new AsyncUtil.AsyncTaskCallback<Boolean>() {
                                        @Override
                                        public void onResult(Boolean success) {
                                            if (success) {

                                                // As in onAddFriendClicked, a failed task leaves
                                                // both views as they were.
                                                tvAddFriend.setVisibility(View.VISIBLE);
                                                tvRemoveFriend.setVisibility(View.GONE);
                                            }
                                        }
                                    }).execute();
                                }
                            })
                    .setNegativeButton(2131820784,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

            alertDialogBuilder.show();
        }
    }
}
