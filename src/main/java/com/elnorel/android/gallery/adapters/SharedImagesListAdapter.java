/*
 * Shows a list of image URLs as tiles, each loaded with Glide into a recycled ImageView.
 * ArrayAdapter holds the list, so getItem returns the URL at a position and getContext supplies
 * the context.
 */
package com.elnorel.android.gallery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.elnorel.android.R;

import java.util.List;

public class SharedImagesListAdapter extends ArrayAdapter<String> {
    public final LayoutInflater inflater;

    public SharedImagesListAdapter(Context context, List<String> objects) {
        // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
        // default view creation is never used.
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SharedImagesViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.square_imagelist_item, parent, false);

            holder = new SharedImagesViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.shared_image_view);

            view.setTag(holder);
        } else {
            holder = (SharedImagesViewHolder) view.getTag();
        }

        // The image is requested on every bind, with an empty drawable as placeholder. Starting a
        // new Glide request into the same ImageView clears the previous one.
        String URL = getItem(position);

        // Load the image with Glide.
        DrawableRequestBuilder thumbnailRequest = Glide
                .with(getContext())
                .load(URL);
        thumbnailRequest.placeholder(R.drawable.empty_drawable);
        thumbnailRequest.thumbnail(0.1f);
        thumbnailRequest.centerCrop();
        thumbnailRequest.crossFade();
        thumbnailRequest.into(holder.imageView);

        return view;
    }

    public class SharedImagesViewHolder {
        public ImageView imageView;
    }
}
