/*
 * Backs a GridView of albums, optionally preceded by a single header cell at position 0. When
 * hasHeader is set, every album position is shifted by one: getCount adds one, getItem subtracts
 * one, and the view-type helpers give the header type 0 and albums type 1. Without a header,
 * albums use type 0 and the header type is -1, which no position returns. setAlbums swaps the
 * whole list and triggers a redraw. getView recycles album rows through a HolderAlbum tag and
 * reloads a cover only when its URL differs from the one the holder last requested.
 */
package com.elnorel.android.gallery.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.elnorel.android.R;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.ui.FrameSquareLayoutRatio;

import java.util.ArrayList;

public class ListAlbumAdapter extends BaseAdapter {

    public final Context context; //Context
    public ArrayList<Album> albums; //Datasource
    public final LayoutInflater inflater;
    /**
     * Fixed at construction because it decides the position offset, the view types and the view
     * type count, all of which must stay consistent while the grid holds recycled views.
     */
    public final boolean hasHeader;

    public ListAlbumAdapter(Activity context, GridView gridView, boolean hasHeader) {
        this.hasHeader = hasHeader;
        this.context = context;
        inflater = context.getLayoutInflater();
        albums = new ArrayList<Album>();

        // The grid's spacing is applied once here, when the adapter is built for that grid.
        gridView.setHorizontalSpacing(10);
        gridView.setVerticalSpacing(10);
    }

    //update datasource
    public void setAlbums(ArrayList<Album> albums) {
        // A null list is ignored, so the previous albums stay in place and getCount never sees a
        // null list.
        if (albums == null) {
            return;
        }
        this.albums = albums;
        notifyDataSetChanged();
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public final int getHeaderViewType() {
        // With no header this gives -1, so the header check in getView matches no position.
        return hasHeader ? 0 : -1;
    }

    public final int getAlbumViewType() {
        return hasHeader ? 1 : 0;
    }

    @Override
    public int getCount() {
        // Example: three albums with a header give a count of 4, while three albums without one
        // give 3.
        return albums.size() + (hasHeader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && hasHeader) {
            return getHeaderViewType();
        } else {
            return getAlbumViewType();
        }
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {
        // The header row is inflated fresh on each call and never recycled. Returning early also
        // keeps getItem, which subtracts one when there is a header, from being called for
        // position 0.
        if (getItemViewType(position) == getHeaderViewType()) {
            currentView = inflater.inflate(R.layout.gridview_item_album_header, parent, false);
            FrameSquareLayoutRatio frame = (FrameSquareLayoutRatio) currentView.findViewById(R.id.layout_frame);
            frame.setRatio(0.2);
            return currentView;
        }

        final HolderAlbum holder;

        // A null view means there is no recycled row. The holder caches the child views so later
        // binds skip findViewById, and the tag is what the else branch reads back.
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.gridview_item_album, parent, false);
            FrameSquareLayoutRatio frame = (FrameSquareLayoutRatio) currentView.findViewById(R.id.layout_frame);
            frame.setRatio(0.2);

            holder = new HolderAlbum();
            holder.thumbnail = (ImageView) currentView.findViewById(R.id.image_view);
            holder.titleView = (TextView) currentView.findViewById(R.id.title_view);
            holder.countView = (TextView) currentView.findViewById(R.id.count_view);
            holder.lockIcon = (ImageView) currentView.findViewById(R.id.item_lock_icon);
            currentView.setTag(holder);
        } else {
            holder = (HolderAlbum) currentView.getTag();
        }

        final Album album = getItem(position);

        if (album != null) {
            // reload the cover only when its URL changed
            if (holder.imageUrl == null || !holder.imageUrl.equals(album.getCoverPhoto())) {
                holder.imageUrl = album.getCoverPhoto();
                // Load the cover image with Glide.
                DrawableRequestBuilder thumbnailRequest = Glide
                        .with(context)
                        .load(album.getCoverPhoto());
                thumbnailRequest.crossFade();
                thumbnailRequest.centerCrop();
                thumbnailRequest.thumbnail(0.1f);
                thumbnailRequest.into(holder.thumbnail);
            }

            // set locker
            switch (album.getPrivacy()) {
                case Public:
                    holder.lockIcon.setVisibility(View.GONE);
                    break;
                case FriendsOnly:
                    holder.lockIcon.setVisibility(View.GONE);
                    break;
                case Secret:
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    break;
            }

            holder.titleView.setText(album.getTitle());
            // A count of zero or below shows the empty-album text instead. For example, 5 shows "5
            // " followed by the photos string.
            if (album.getNumItems() > 0) {
                holder.countView.setText(album.getNumItems() + " " + context.getString(R.string.photos));
            } else {
                holder.countView.setText(context.getString(R.string.album_empty));
            }
        }

        return currentView;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with getItemViewType: two types (0 header, 1 album) with a header, otherwise
        // one type (0).
        return hasHeader ? 2 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Album getItem(int position) {
        // An empty list yields null, which getView checks before binding. Otherwise the header
        // offset applies, so with a header, position 1 maps to albums index 0.
        if (albums.size() == 0) {
            return null;
        }
        if (hasHeader) {
            return albums.get(position - 1);
        } else {
            return albums.get(position);
        }
    }

    public class HolderAlbum {
        public ImageView thumbnail;
        public TextView titleView;
        public TextView countView;
        public ImageView lockIcon;

        /**
         * URL of the cover last requested for this row. getView compares it to avoid reloading the
         * same image when the row is rebound.
         */
        public String imageUrl;

        private HolderAlbum() {}
    }
}
