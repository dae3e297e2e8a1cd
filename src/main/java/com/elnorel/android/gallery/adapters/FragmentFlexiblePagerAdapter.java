/*
 * Hosts pager pages as fragments keyed by a long id rather than by position, so pages can move,
 * appear or vanish. instantiateItem returns the fragment already held for a position's id or
 * builds one with getItem, seeding it with any state saved for that id; destroyItem saves the
 * fragment's state under its id and drops it. Both queue their work on one shared transaction that
 * finishUpdate commits and runs. saveState and restoreState write both maps into a Bundle under
 * "f" and "s" keys followed by the id, and subclasses must make getItemId and getFragmentId give
 * the same id for the same page.
 */
package com.elnorel.android.gallery.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class FragmentFlexiblePagerAdapter extends PagerAdapter {

    public final FragmentManager fragmentManager;

    /**
     * Shared by instantiateItem and destroyItem until finishUpdate commits it; null when no work
     * is pending.
     */
    public FragmentTransaction currentTransaction = null;
    /**
     * Held weakly, so a state can be collected and the page then comes back fresh.
     */
    public final LongSparseArray<WeakReference<Fragment.SavedState>> savedStates =
            new LongSparseArray<>();
    public final LongSparseArray<Fragment> fragments =
            new LongSparseArray<>();
    public Fragment currentPrimary = null;

    public FragmentFlexiblePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;

        // The id comes from the fragment itself, not from the position, which may be stale after
        // the data changed.
        long itemId = getFragmentId(fragment);

        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }


        // Only an added fragment has state to save; a failure is printed and the page is still
        // removed.
        if(fragment.isAdded()) {
            try {
                Fragment.SavedState savedState = this.fragmentManager.saveFragmentInstanceState(fragment);
                if(savedState != null) {
                    this.savedStates.put(itemId, new WeakReference<>(savedState));
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        this.fragments.remove(itemId);
        this.currentTransaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.currentTransaction != null) {
            // commitAllowingStateLoss avoids an exception when the host's state is already saved,
            // and executing now makes added fragments create their views before the pager checks
            // them.
            this.currentTransaction.commitAllowingStateLoss();
            this.currentTransaction = null;
            this.fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long itemId = getItemId(position);
        // A fragment already held for this id is returned without touching the transaction.
        Fragment fragment = this.fragments.get(itemId);
        if (fragment != null){
            return fragment;
        }

        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }

        fragment = getItem(position);

        WeakReference<Fragment.SavedState> savedState = this.savedStates.get(itemId);

        if (savedState != null) {
            Fragment.SavedState realState = savedState.get();
            if(realState != null) {
                // Set before the add so the fragment restores from this state when it is created.
                fragment.setInitialSavedState(realState);
            }
        }
        this.fragments.put(itemId, fragment);

        this.currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Drops fragments that are no longer added; i is stepped back because removeAt shifts
        // later entries down one index.
        for (int i = 0; i < this.fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            if (fragment != null && !fragment.isAdded()) {
                this.fragments.removeAt(i);
                i--;
            }
        }

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // saveState returns null when both maps are empty, so there is nothing to restore.
        if (state == null) {
            return;
        }
        this.savedStates.clear();
        this.fragments.clear();

        Bundle bundle = (Bundle)state;
        bundle.setClassLoader(loader);

        Iterator<String> keys = bundle.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key "f12" yields id 12; the fragment's menu stays hidden until setPrimaryItem
            // shows it. Keys with any other prefix are ignored.
            if (key.startsWith("f")) {
                long index = Long.parseLong(key.substring(1));
                Fragment f = this.fragmentManager.getFragment(bundle, key);
                if (f != null) {
                    f.setMenuVisibility(false);
                    this.fragments.put(index, f);
                }
            }

            if (key.startsWith("s")) {
                long index = Long.parseLong(key.substring(1));
                Fragment.SavedState savedState = (Fragment.SavedState)bundle.get(key);
                if(savedState != null) {
                    this.savedStates.put(index, new WeakReference<>(savedState));
                }
            }
        }

    }

    @Override
    public Parcelable saveState() {
        // The Bundle is sized for every entry, though states already collected and null fragments
        // are skipped.
        int lenStates = savedStates.size();
        int lenFrags = fragments.size();
        int totalLen = lenFrags + lenStates;
        if(totalLen == 0)
            return null;

        Bundle state = new Bundle(totalLen);

        for (int i = 0; i < lenStates; i++){
            Fragment.SavedState savedState = savedStates.valueAt(i).get();
            if (savedState != null) {
                String key = "s" + savedStates.keyAt(i);
                state.putParcelable(key, savedState);
            }
        }

        for (int i = 0; i < lenFrags; i++) {
            Fragment fragment = this.fragments.valueAt(i);
            if (fragment != null) {
                String key = "f" + this.fragments.keyAt(i);
                // A fragment that cannot be stored is reported with whether it was added and left
                // out of the bundle.
                try {
                    this.fragmentManager.putFragment(state, key, fragment);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Crashlytics.setString("flexiblePagerAdapt", "fragment added" + fragment.isAdded());


                }
            }
        }

        return state;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Only on a change: the old primary loses its menu and visible hint and the new one gains
        // them.
        if (fragment != this.currentPrimary) {
            if (this.currentPrimary != null) {
                this.currentPrimary.setMenuVisibility(false);
                this.currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            this.currentPrimary = fragment;
        }
    }

    public abstract Fragment getItem(int position);
    public abstract long getItemId(int position);
    /**
     * Must equal getItemId for the page's position, or destroyItem saves state under an id
     * instantiateItem never asks for.
     */
    public abstract long getFragmentId(Fragment fragment);
}
