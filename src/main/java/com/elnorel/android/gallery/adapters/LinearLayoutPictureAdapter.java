/*
 * Fills a LinearLayout with a row of overlapping circular avatars taken from either a user list or
 * a member list, chosen once at construction. A one-shot layout listener records the container's
 * inner width once it is positive and draws the row; setUsers and setMembers redraw it afterwards.
 * refreshViews adds or removes image views until as many avatars as fit are shown, then loads each
 * photo with Glide.
 */
package com.elnorel.android.gallery.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.elnorel.android.R;
import com.elnorel.android.db.models.User;
import com.elnorel.android.gallery.models.Member;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class LinearLayoutPictureAdapter {

    public ArrayList<User> users;
    public ArrayList<Member> members;
    public final LinearLayout container;
    /**
     * Container width minus horizontal padding; 0 until the first layout pass with a positive
     * width.
     */
    public int availableWidth;
    public int itemSize;
    /**
     * Decides which list getItemCount and getPhotoUrl read; the list for the other mode stays
     * null.
     */
    public boolean useMembers;
    public final Context context;

    public LinearLayoutPictureAdapter(Context context, final LinearLayout container, boolean useMembers) {
        this.context = context;
        this.container = container;
        this.useMembers = useMembers;
        if(useMembers) {
            this.members = new ArrayList<>();
        } else {
            this.users = new ArrayList<>();
        }
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.squad_pict_list_view_item_size);
        // The listener removes itself after the first pass with a positive width, so later size
        // changes do not recompute availableWidth.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = container.getWidth();
                if (w > 0) {
                    availableWidth = w - container.getPaddingLeft() - container.getPaddingRight();
                    refreshViews();
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    /**
     * Each avatar after the first overlaps the previous one by a quarter of itemSize through a
     * negative left margin. With itemSize 100 and 400 px available, each avatar needs 75 px, so at
     * most 400 / 75 = 5 are shown. Before the first layout availableWidth is 0, so every child is
     * removed.
     */
    public final void refreshViews() {
        if (getItemCount() == 0) {
            container.setVisibility(LinearLayout.INVISIBLE);
            return;
        }

        container.setVisibility(LinearLayout.VISIBLE);
        final int overlap = -itemSize / 4;
        int nOffs = Math.min(availableWidth / (itemSize + overlap), getItemCount());
        int nCurrent = container.getChildCount();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
        params.setMargins(overlap, 0, 0, 0);
        LinearLayout.LayoutParams paramsFirst = new LinearLayout.LayoutParams(itemSize, itemSize);
        paramsFirst.setMargins(0, 0, 0, 0);
        // Only a view created at index 0 gets the zero margin; existing children keep the params
        // they were created with.
        for (int i = nCurrent; i < nOffs; i++) {
            CircleImageView im = createItemView(i == 0 ? paramsFirst : params);
            container.addView(im);
        }
        // Removes from the end so the indices still to be removed stay valid.
        for (int i = nCurrent - 1; i >= nOffs; i--) {
            container.removeViewAt(i);
        }
        for (int i = 0; i < nOffs; i++) {
            String url = getPhotoUrl(i);
            CircleImageView im = (CircleImageView) container.getChildAt(i);
            try {
                BitmapRequestBuilder br = Glide.with(context).load(url).asBitmap();
                br.format(DecodeFormat.PREFER_RGB_565);
                br.placeholder(R.drawable.avatar_placeholder);
                br.thumbnail(0.1f);
                br.centerCrop();
                br.into(im);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        container.setGravity(Gravity.CENTER);
    }

    /**
     * A null list is ignored and the previous one kept; in members mode the stored users are not
     * drawn, since refreshViews reads members.
     */
    public void setUsers(ArrayList<User> users) {
        if (users == null) {
            return;
        }
        this.users = users;
        refreshViews();
    }

    public void setMembers(ArrayList<Member> members) {
        if (members == null) {
            return;
        }

        this.members = members;
        refreshViews();
    }

    public final int getItemCount() {
        if(useMembers) {
            return members.size();
        } else {
            return users.size();
        }
    }

    public ArrayList<Member> getMembers(){
        return members;
    }

    public final String getPhotoUrl(int index) {
        if(useMembers) {
            return members.get(index).getThumb();
        } else {
            return users.get(index).getThumb();
        }
    }

    /**
     * Builds an unbound avatar with a border of width 2 in the list border color, cropped to fill
     * its circle.
     */
    public final CircleImageView createItemView(LinearLayout.LayoutParams params) {
        int col = context.getResources().getColor(R.color.squad_pict_list_view_border);
        CircleImageView res = new CircleImageView(context);
        res.setLayoutParams(params);
        res.setBorderWidth(2);
        res.setBorderColor(col);
        res.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return res;
    }
}
