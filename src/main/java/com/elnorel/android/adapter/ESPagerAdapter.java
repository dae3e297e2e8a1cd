/*
 * Supplies the four tab pages of a fragment pager and their titles. Titles come from string
 * resources through the stored context. Each page's fragment is built on the first request for its
 * position and kept in a field, so later requests for that position get the same instance. The
 * user id given to the constructor is passed only to the profile page.
 */
package com.elnorel.android.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elnorel.android.frags.drawertabs.HomeTabFragment;
import com.elnorel.android.frags.drawertabs.NewsFeedFragment;
import com.elnorel.android.frags.drawertabs.NotificationCenterFragment;
import com.elnorel.android.frags.drawertabs.ProfileFragment;
import com.elnorel.android.frags.drawertabs.SuggestedAlbumFragment;

import java.io.Serializable;

public class ESPagerAdapter  extends FragmentStatePagerAdapter implements Serializable {

    private int userId;
    /**
     * Fixed at 4, so it must match the four cases in getPageTitle and getItem. Any other position
     * gives an empty title or an exception.
     */
    private int pageCount = 4;
    /**
     * Each field caches the fragment for one position and stays null until that position is first
     * requested. The common HomeTabFragment type lets getItem return every page through one return
     * type.
     */
    private HomeTabFragment newsFeedFragment;
    private HomeTabFragment notificationFragment;
    private HomeTabFragment albumFragment;
    private HomeTabFragment profileFragment;
    private Context context;

    public ESPagerAdapter(FragmentManager fragmentManager, Context context, int userId) {
        super(fragmentManager);
        this.context = context;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(com.elnorel.android.R.string.homeTimeline);
            case 1:
                return context.getString(com.elnorel.android.R.string.notificationCenter);
            case 2:
                return context.getString(com.elnorel.android.R.string.popular);
            case 3:
                return context.getString(com.elnorel.android.R.string.profile);
            default:
                return "";
        }
    }

    @Override
    public HomeTabFragment getItem(int position) {
        // Builds lazily and reuses. For example, the first getItem(3) creates a ProfileFragment
        // for userId, and every later getItem(3) returns that same object.
        switch (position) {
            case 0:
              if(null == newsFeedFragment) {
                  newsFeedFragment = NewsFeedFragment.newInstance();
              }
              return newsFeedFragment;
            case 1:
              if(null == notificationFragment) {
                  notificationFragment = new NotificationCenterFragment();
              }
              return notificationFragment;
            case 2:
                if (null == albumFragment) {
                    albumFragment = SuggestedAlbumFragment.newInstance(true, "user-profile");
                }
                return albumFragment;
            case 3:
                if (null == profileFragment) {
                    profileFragment = ProfileFragment.newInstance(userId);
                }
                return profileFragment;
            default:
                // Reached for any position outside 0 to 3.
                throw new IllegalArgumentException("The item position should be less or equal to:" + pageCount);

        }
    }
}
