/*
 * Lists the members who liked something, each row showing a circular avatar and a full name. Rows
 * are recycled through ViewHolder. On every bind, the avatar request is issued again and a click
 * listener is attached that logs an analytics event and opens the member's profile. setMembers
 * replaces the list and redraws, and ignores a null list.
 */
package com.elnorel.android.gallery.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.elnorel.android.R;
import com.elnorel.android.activity.ProfileActivity;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.util.AnalyticsTracker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ListLikesAdapter extends BaseAdapter {
    public final Context context;
    public List<Member> members = new ArrayList<Member>();
    public final LayoutInflater inflater;

    public ListLikesAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return members == null ? 0 : members.size();
    }

    @Override
    public Member getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_like, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.avatarView = (CircleImageView) view.findViewById(R.id.avatar_image);
            viewHolder.nameView = (TextView) view.findViewById(R.id.item_name_view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final Member item = getItem(position);
        if (item != null) {

            // Load the avatar with Glide.
            BitmapRequestBuilder request = Glide
                    .with(context)
                    .load(item.getThumb())
                    .asBitmap();

            request.format(DecodeFormat.PREFER_RGB_565);
            // The default avatar shows until the bitmap arrives.
            request.placeholder(R.drawable.default_avatar);
            // Also loads a copy at a tenth of the target size and shows it until the full-size
            // image is ready.
            request.thumbnail(0.1f);
            request.centerCrop();


            request.into(viewHolder.avatarView);

            viewHolder.nameView.setText(item.getFullName());

            // The listener is replaced on each bind so it captures the member for this position,
            // not the one the recycled view first showed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.trackEvent(context, "photo", "open-friend-profile", null);
                    Intent profileIntent = ProfileActivity.createIntent(context, item.getMemberId());
                    context.startActivity(profileIntent);
                }
            });
        }
        return view;
    }

    public void setMembers(List<Member> members) {
        if (members == null) {
            return;
        }
        this.members = members;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        public TextView nameView;
        public CircleImageView avatarView;

        private ViewHolder() {}
    }
}
