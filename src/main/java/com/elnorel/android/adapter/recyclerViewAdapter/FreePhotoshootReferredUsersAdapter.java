/*
 * Shows a list of referred users, each row with a round thumbnail and a short name. Callers append
 * users through addReferredUsers, which skips duplicates and redraws the whole list. The
 * RecyclerView then creates rows from one layout and binds each one by position from the shared
 * referredUsers list.
 */
package com.elnorel.android.adapter.recyclerViewAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.elnorel.android.db.models.ReferredUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FreePhotoshootReferredUsersAdapter extends RecyclerView.Adapter<FreePhotoshootReferredUsersAdapter.ViewHolder> {
    public ArrayList<ReferredUser> referredUsers;
    public Context context;

    public FreePhotoshootReferredUsersAdapter(Context context) {
        this.context = context;
        referredUsers = new ArrayList<>();
    }

    /**
     * A null list is ignored, and each user already present by equals is skipped, so adding the
     * same batch twice adds nothing the second time.
     */
    public void addReferredUsers(ArrayList<ReferredUser> referredUsers) {
        if (referredUsers == null) return;

        for (ReferredUser referredUser : referredUsers) {
            if (!this.referredUsers.contains(referredUser)) {
                this.referredUsers.add(referredUser);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return referredUsers == null ? 0 : referredUsers.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(2131493077, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ReferredUser currentReferredUser = referredUsers.get(position);
        Glide.with(context).load(currentReferredUser.getThumb()).asBitmap().into(holder.imgUserThumb);
        // Shows the first name plus the initial of the last name: "Jane" and "Doe" give "Jane D",
        // and an empty last name gives "Jane " because min(1, 0) cuts it to nothing.
        holder.txtUserName.setText(currentReferredUser.getFirstName() + " " + currentReferredUser.getLastName().substring(0, Math.min(1, currentReferredUser.getLastName().length())));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView imgUserThumb;
        public TextView txtUserName;

        public ViewHolder(View itemView) {

            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
        }
    }
}
