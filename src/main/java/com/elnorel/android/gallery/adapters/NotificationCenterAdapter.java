/*
 * Lists notifications, each row showing an HTML-formatted message, a formatted time, a thumbnail
 * and a read or unread style. Each row's views and its last requested thumbnail URL live in a
 * ViewHolder, so a recycled row reloads its image only when the URL changes. setReadState switches
 * the row background and the unread marker together. The list is replaced as a whole through
 * setNotifications, which ignores null and redraws.
 */
package com.elnorel.android.gallery.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.elnorel.android.R;
import com.elnorel.android.notification.NotificationItem;
import com.elnorel.android.util.DateUtils;

import java.util.ArrayList;

public class NotificationCenterAdapter extends BaseAdapter {
    public final Context context;

    public ArrayList<NotificationItem> notifications;
    public final LayoutInflater inflater;

    public NotificationCenterAdapter(Context context) {
        this.context = context;
        notifications = new ArrayList<NotificationItem>();
        inflater = LayoutInflater.from(context);
    }

    public void setNotifications(ArrayList<NotificationItem> notifications) {
        if (notifications == null) {
            return;
        }
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from each item's hashCode, so the same notification needs to report the same
        // hash across data changes for the ListView to keep row identity.
        return true;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public NotificationItem getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The notification's int hashCode is widened to long to serve as the id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_notify, parent, false);

            holder = new ViewHolder();
            // The row view itself is kept so that setReadState can change its background.
            holder.rowView = view;
            holder.messageView = (TextView) view.findViewById(R.id.item_message_view);
            holder.timeView = (TextView) view.findViewById(R.id.item_time_view);
            holder.thumbnailView = (ImageView) view.findViewById(R.id.item_thumbnail);
            holder.unreadIndicator = view.findViewById(R.id.item_mark);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        NotificationItem item = getItem(position);

        // The message is parsed as HTML, so markup in it becomes styled text.
        holder.messageView.setText(Html.fromHtml(item.getPlainMessage(context, true)));
        holder.messageView.setTextColor(context.getResources().getColor(R.color.notification_text_color));
        holder.timeView.setText(DateUtils.formatTimestamp(item.getTimestamp(), context));
        holder.timeView.setTextColor(context.getResources().getColor(R.color.notification_text_color));

        // The thumbnail is requested only when its URL differs from the one this holder last
        // requested. The stored URL is updated after the request is issued.
        if (holder.imageUrl == null || !holder.imageUrl.equals(item.getThumbUrl())) {
            BitmapRequestBuilder requestBuilder = Glide
                    .with(context)
                    .load(item.getThumbUrl())
                    .asBitmap();

            requestBuilder.format(DecodeFormat.PREFER_RGB_565);
            requestBuilder.placeholder(R.drawable.default_avatar);
            requestBuilder.thumbnail(0.1f);
            requestBuilder.centerCrop();
            requestBuilder.into(holder.thumbnailView);

            holder.imageUrl = item.getThumbUrl();
        }

        // Read state is applied on each bind because a recycled row may still carry the other
        // style.
        holder.setReadState(item.isSeen());

        return view;
    }

    public class ViewHolder {
        public View rowView;
        public TextView messageView;
        public TextView timeView;
        public ImageView thumbnailView;
        public View unreadIndicator;
        public String imageUrl;

        public void setReadState(boolean isSeen) {
            if (isSeen) {
                rowView.setBackgroundResource(R.drawable.notification_item_selector_read);
                // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
                // shift between read and unread.
                unreadIndicator.setVisibility(View.INVISIBLE);
            } else {
                rowView.setBackgroundResource(R.drawable.notification_item_selector_unread);
                unreadIndicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
