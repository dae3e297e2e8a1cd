/*
 * Chooses a fixed number of albums from a full list and shows them as grid cells. The constructor
 * does all the choosing once. It ranks albums by creation date and then by item count, and writes
 * their list positions into relatedIndices. Any slot still unset is filled with a random position.
 * The adapter methods map each grid position through relatedIndices into albums, and getView binds
 * that album to a recycled cell whose view lookups and last cover URL are cached in a HolderAlbum
 * tag.
 */
package com.elnorel.android.frags.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.elnorel.android.R;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.ui.FrameSquareLayoutRatio;
import com.elnorel.android.util.FontsUtil;

import java.util.ArrayList;
import java.util.Random;

public class RelatedAlbumAdapter extends BaseAdapter {

    public final Context context;
    public final Typeface titleTypeface;
    public final Typeface countTypeface;

    public final LayoutInflater inflater;

    public ArrayList<Album> albums;
    public int relatedAlbumNumber;
    /**
     * Slot i holds an index into albums; during construction -1 marks a slot not yet chosen.
     */
    public int[] relatedIndices;

    public RelatedAlbumAdapter(Activity context, ArrayList<Album> allAlbums, int numberOfRelatedAlbum) {
        albums = allAlbums;
        this.context = context;
        relatedAlbumNumber = numberOfRelatedAlbum;
        relatedIndices = new int[numberOfRelatedAlbum];

        Random r = new Random();

        inflater = context.getLayoutInflater();

        // Creation dates are compared as strings, so recency follows their lexicographic order;
        // the empty string means no album seen yet, and -1 means no index.
        String lastCreateDate = "";                  int lastCreatedIndex = -1;
        String secondToLastCreateDate = "";          int secondToLastCreatedIndex = -1;
        int numItemMaxValue = 0;                     int albumWithMaxItemIndex = -1;
        int secondNumItemMaxValue = 0;               int albumWithSecondMaxItemIndex = -1;

        // Find the two most recently created albums
        for(int i = 0; i < allAlbums.size(); i++){
            final Album album = allAlbums.get(i);
            // An album is considered only if it is later than the current second place, or if that
            // place is empty. If it is not later than the current first, including a tie, it takes
            // second place; otherwise the first moves down. Example with dates B, C, A in that
            // order: B becomes first, C pushes B to second, and A is not later than B, so it is
            // skipped.
            if (secondToLastCreateDate.equals("") || secondToLastCreateDate.compareTo((album.getCreationDate())) < 0) {
                if (!lastCreateDate.equals("") && lastCreateDate.compareTo(album.getCreationDate()) >= 0) {
                    secondToLastCreateDate = album.getCreationDate();
                    secondToLastCreatedIndex = i;
                } else {
                    String temp = album.getCreationDate();
                    secondToLastCreatedIndex = lastCreatedIndex;
                    lastCreatedIndex = i;
                    secondToLastCreateDate = lastCreateDate;
                    lastCreateDate = temp;
                }
            }
        }

        // Among the remaining albums, find the two with the most items
        for(int i = 0; i < allAlbums.size(); i++){
            // The two recency picks are skipped so that the item-count picks differ from them.
            if(lastCreatedIndex == i || secondToLastCreatedIndex == i)
                continue;

            final Album album = allAlbums.get(i);
            // Strict comparisons mean a tie keeps the earlier album. Because both maxima start at
            // 0, an album with zero items never ranks and its index stays -1. Example with counts
            // 5, 9, 7: 5 goes first, 9 pushes 5 to second, and 7 replaces 5 as second.
            if(secondNumItemMaxValue < album.getNumItems()){
                if(numItemMaxValue < album.getNumItems()){
                    secondNumItemMaxValue = numItemMaxValue;
                    albumWithSecondMaxItemIndex = albumWithMaxItemIndex;
                    numItemMaxValue = album.getNumItems();
                    albumWithMaxItemIndex = i;
                }
                else{
                    secondNumItemMaxValue = album.getNumItems();
                    albumWithSecondMaxItemIndex = i;
                }
            }
        }

        // Only slots 0 to 3 are assigned here, in the order newest, second newest, most items,
        // second most items; a pick that was never found puts -1 in its slot.
        for(int i = 0; i < relatedIndices.length; i++)
            switch (i) {
                case 0:
                    relatedIndices[i] = lastCreatedIndex;
                    break;
                case 1:
                    relatedIndices[i] = secondToLastCreatedIndex;
                    break;
                case 2:
                    relatedIndices[i] = albumWithMaxItemIndex;
                    break;
                case 3:
                    relatedIndices[i] = albumWithSecondMaxItemIndex;
                    break;
                default:
                    break;
            }

        // Fill the unset slots with random albums not already picked in earlier slots
        for(int i = 0; i < relatedIndices.length; i++)
            if(relatedIndices[i] < 0) {
                int newIndex = -1;
                // Random positions are drawn until one differs from every slot before i; the loop
                // exits only through the break.
                do{
                    newIndex = r.nextInt(allAlbums.size());
                    boolean same = false;
                    for(int j = 0; j < i && !same; j++)
                        if(relatedIndices[j] == newIndex)
                            same = true;
                    if(!same){
                        relatedIndices[i] = newIndex;
                        String indexMessage = "index = " + relatedIndices[i];
                        break;
                    }
                }while(true);
            }

        // Typefaces are loaded once here and applied to each newly inflated cell in getView.
        titleTypeface = FontsUtil.getTypeface(3, this.context);
        countTypeface = FontsUtil.getTypeface(2, this.context);

        if(allAlbums.size() < numberOfRelatedAlbum)
            return;

        String sizeMessage = "size = " + allAlbums.size();
    }

    @Override
    public int getCount() {
        // The count is the requested slot number, not the size of albums.
        return relatedAlbumNumber;
    }
    @Override
    public long getItemId(int position) {
        if (albums != null) {
            // The id comes from the album that this slot maps to; when there is no list, -1 is
            // returned instead.
            return albums.get(relatedIndices[position]).getAlbumId();
        } else {
            return -1;
        }
    }

    @Override
    public Album getItem(int position) {
        if (albums != null) {
            return albums.get(relatedIndices[position]);
        } else {
            return null;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HolderAlbum holder;

        // Only a new cell is inflated and set up; a recycled cell reuses the holder stored in its
        // tag, so each view is set up once.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_album, parent, false);

            FrameSquareLayoutRatio squareLayout = (FrameSquareLayoutRatio)convertView.findViewById(R.id.frame_cover);
            squareLayout.setRatio(0.2);

            holder = new HolderAlbum();
            holder.coverView = (ImageView) convertView.findViewById(R.id.imgCover);
            holder.titleView = (TextView) convertView.findViewById(R.id.txtAlbumTitle);
            holder.titleView.setTypeface(titleTypeface);
            holder.countView = (TextView) convertView.findViewById(R.id.txtItemCount);
            holder.countView.setTypeface(countTypeface);
            holder.secretIcon = (ImageView) convertView.findViewById(R.id.imgSecret);
            convertView.setTag(holder);
        } else {
            holder = (HolderAlbum) convertView.getTag();
        }

        final Album album = getItem(position);

        if (album != null) { // Safe check

            // A cover load starts only when the cell's stored URL differs from this album's cover,
            // so a recycled cell already showing the same cover is not reloaded. Recording
            // coverUrl right after the request keeps that check in step with what the ImageView
            // was given.
            if (holder.coverUrl == null || !holder.coverUrl.equals(album.getCoverPhoto())) {
                DrawableRequestBuilder request = Glide.with(context).load(album.getCoverPhoto());
                request.placeholder(R.drawable.frame_empty);
                request.thumbnail(0.1f);
                request.centerCrop();
                request.crossFade();
                request.into(holder.coverView);
                holder.coverUrl = album.getCoverPhoto();
            }

            final Album.PrivacyAlbum privacy = album.getPrivacy();
            // Only Public and Secret change the icon; any other value leaves the visibility from
            // the cell's earlier binding.
            switch (privacy) {
                case Public:
                    holder.secretIcon.setVisibility(View.GONE);
                    break;
                case Secret:
                    holder.secretIcon.setVisibility(View.VISIBLE);
                    break;
            }

            holder.titleView.setText(album.getTitle());
            // A positive count is shown as the number followed by the plural label; zero or a
            // negative count shows the none string instead.
            if (album.getNumItems() > 0) {
                holder.countView.setText((album.getNumItems() + " " + context.getString(R.string.media_gallery_image_plural)));
            } else {
                holder.countView.setText(context.getString(R.string.media_gallery_image_none));
            }
        }

        return convertView;
    }

    /**
     * Holds a cell's child views and the cover URL last requested for it, and is attached to the
     * view as its tag.
     */
    public class HolderAlbum {
        public String coverUrl;
        public ImageView coverView;
        public ImageView secretIcon;
        public TextView titleView, countView;

        private HolderAlbum() {}
    }

}
