/*
 * Pages through a list of ElementGallery items with one GalleryMediaFragment each, on the id-keyed
 * pager base above. A page's id is its item's hashCode, taken from the list by position and from
 * the fragment's media item, so both lookups agree. setGalleries swaps the list and its per-item
 * argument bundles, then refreshes; getItemPosition finds each fragment's item in the new list or
 * returns POSITION_NONE to drop it. activeFragments tracks the fragment at each current position
 * so callers can find a page by index or by media id and type.
 */
package com.elnorel.android.gallery.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.elnorel.android.frags.gallery.GalleryMediaFragment;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.gallery.models.ElementGallery;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryMediumPagerAdapter extends FragmentFlexiblePagerAdapter {
    /**
     * May be null or lack an entry, in which case the fragment gets null arguments.
     */
    public HashMap<ElementGallery, Bundle> galleryArgs;
    /**
     * Keyed by each fragment's current position: set in getItem, moved in getItemPosition.
     */
    public final SparseArray<GalleryMediaFragment> activeFragments;
    public ArrayList<ElementGallery> galleries;
    public GalleryMediumFragment parentFragment;

    public GalleryMediumPagerAdapter(FragmentManager fm, GalleryMediumFragment parentFragment) {
        super(fm);
        this.parentFragment = parentFragment;

        this.galleries = new ArrayList<>();
        this.activeFragments = new SparseArray<>();

    }

    public void setGalleries(ArrayList<ElementGallery> elementGalleries, HashMap<ElementGallery, Bundle> args) {
        // A null list is ignored and the current pages stay.
        if (elementGalleries != null) {
            this.galleries = elementGalleries;
            this.galleryArgs = args;
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Another page may have moved to this index already.
        if (activeFragments.get(position) == object) activeFragments.remove(position);
    }

    @Override
    public int getCount() {
        return galleries.size();
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list yields a fragment with a null gallery.
        ElementGallery gallery = galleries.size() == 0 ? null : galleries.get(position);

        GalleryMediaFragment mediaFragment;
        if (gallery == null) {
            mediaFragment = GalleryMediaFragment.newInstance(null, null, parentFragment);
        }
        else {
            mediaFragment = GalleryMediaFragment.newInstance(gallery,
                    this.galleryArgs != null ? this.galleryArgs.get(gallery) : null, parentFragment);
        }

        activeFragments.put(position, mediaFragment);
        return mediaFragment;
    }

    @Override
    public long getItemId(int position) {
        ElementGallery gallery = galleries.get(position);
        // The int hashCode widens to long; a null item gives 0, as getFragmentId does for a
        // fragment without an item, so both sides match.
        return gallery == null ? 0 : gallery.hashCode();
    }

    @Override
    public long getFragmentId(Fragment fragment) {
        GalleryMediaFragment mediaFragment = (GalleryMediaFragment) fragment;
        return  mediaFragment == null || mediaFragment.getMediaItem() == null ? 0 : mediaFragment.getMediaItem().hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        GalleryMediaFragment mediaFragment = (GalleryMediaFragment) object;
        ElementGallery gallery = mediaFragment.getMediaItem();
        for (int i = 0; i < galleries.size(); i++) {
            ElementGallery item = galleries.get(i);
            // Matches by identity or equals: an item moved from index 3 to 1 has its entry moved
            // from 3 to 1 and returns 1, so the pager keeps the fragment instead of recreating it.
            if (item == gallery || (item != null && item.equals(gallery))) {
                // The page may move to another index: the map follows it there.
                int old = activeFragments.indexOfValue(mediaFragment);
                if (old >= 0) activeFragments.removeAt(old);
                activeFragments.put(i, mediaFragment);
                return i;
            }
        }
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        // Restored fragments do not pass through getItem, so lookups here return null for them
        // until getItemPosition places them.
        this.activeFragments.clear();
    }

    public GalleryMediaFragment getActiveFragment(int index) {
        return this.activeFragments.get(index);
    }

    /**
     * Checks only pages held in activeFragments at positions 0 to getCount() - 1; returns null if
     * none has this media id and type.
     */
    public GalleryMediaFragment findFragment(long mediaId, ElementGallery.TypeElementGallery type) {
        for (int i = 0; i < getCount(); i++) {
            GalleryMediaFragment fragment = getActiveFragment(i);
            if (fragment != null) {
                ElementGallery gallery = fragment.getMediaItem();
                if (gallery != null && gallery.getMediaId() == mediaId && gallery.getType() == type) {
                    return fragment;

                }
            }
        }
        return null;
    }
}
