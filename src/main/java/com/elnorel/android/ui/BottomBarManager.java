/*
 * Builds a bottom bar of five tabs (newsfeed, notifications, create, profile, more) by inflating a
 * layout into a given group, then reports tab clicks and leftward flings to an
 * OnBottomBarClickListener. ButterKnife.bind fills the public view fields and routes each tab's
 * click to onTabClicked, so binding must finish before any other method touches a field. selectTab
 * paints one tab in activeColor and the rest in normalColor, while blendTabIn and blendTabOut mix
 * the two colors for in-between states. Small setters handle badge bubbles, the stored
 * suggested-album count and the lock state of the end-side drawer.
 */
package com.elnorel.android.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elnorel.android.R;
import com.elnorel.android.activity.EversnapBaseActivity;
import com.elnorel.android.util.Utils;

public class BottomBarManager {
    public final String tag = BottomBarManager.class.getSimpleName();
    /**
     * Receives indices 0 to 3 from onTabClicked and swipe notices from the fling handler; a click
     * on the More tab is never passed to it.
     */
    public OnBottomBarClickListener listener;
    public EversnapBaseActivity activity;
    /**
     * Opened and closed by the More tab, and locked closed while the tabs are hidden.
     */
    public DrawerLayout drawerLayout;

    /**
     * Resolved from resources once in the constructor; every reset, highlight and blend is
     * computed from these two values.
     */
    public int normalColor, activeColor;
    /**
     * Holds the last value read from preferences by updateSuggestedAlbumCount;
     * setCreateBubbleCount changes the bubble without updating this field.
     */
    public int suggestedAlbumCount;

    public RelativeLayout homeTabsNewsfeedTab;
    public ImageView homeTabsNewsfeedIcon;
    public TextView homeTabsNewsfeedTitle;
    public TextView homeTabsNewsfeedBubble;

    public RelativeLayout homeTabsNotificationsTab;
    public ImageView homeTabsNotificationsIcon;
    public TextView homeTabsNotificationsTitle;
    public TextView homeTabsNotificationsBubble;

    public RelativeLayout homeTabsCreateTab;
    public ImageView homeTabsCreateIcon;
    public TextView homeTabsCreateTitle;
    public TextView homeTabsCreateBubble;

    public RelativeLayout homeTabsProfileTab;
    public ImageView homeTabsProfileIcon;
    public TextView homeTabsProfileTitle;

    public RelativeLayout homeTabsMoreTab;
    public ImageView homeTabsMoreIcon;
    public TextView homeTabsMoreTitle;
    public TextView homeTabsMoreBubble;

    public LinearLayout homeTabsContainer;

    public BottomBarManager(EversnapBaseActivity activity, ViewGroup viewGroup, DrawerLayout drawerLayout, OnBottomBarClickListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.drawerLayout = drawerLayout;

        // The swipe threshold needs only the screen width, so the detector can be built before
        // inflation; the touch listener below reads this field at touch time, by which point it is
        // set.
        gestureDetector = new GestureDetectorCompat(activity, new BottomBarSwipeListener(Utils.getScreenWidth(activity)));
        // Returning false leaves each touch unconsumed, so the tabs still receive their clicks
        // after the detector has seen the motion.
        View.OnTouchListener tabsTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        };

        // The layout is attached to viewGroup, and the view returned here is the root that the
        // binding searches.
        View view = View.inflate(activity, R.layout.tabs_testing, viewGroup);

        // Fills every view field and installs the tab click listeners; the calls below would hit
        // null fields without it.
        ButterKnife.bind(this, view);

        normalColor = activity.getResources().getColor(R.color.light_grey);
        activeColor = activity.getResources().getColor(R.color.white);

        // The same listener sits on the container and on each tab, so a fling that starts on a tab
        // still reaches the detector.
        homeTabsContainer.setOnTouchListener(tabsTouchListener);
        homeTabsNewsfeedTab.setOnTouchListener(tabsTouchListener);
        homeTabsNotificationsTab.setOnTouchListener(tabsTouchListener);
        homeTabsCreateTab.setOnTouchListener(tabsTouchListener);
        homeTabsProfileTab.setOnTouchListener(tabsTouchListener);
        homeTabsMoreTab.setOnTouchListener(tabsTouchListener);
        // Shows or hides the create bubble from the stored count as soon as the bar exists.
        updateSuggestedAlbumCount();
    }

    /**
     * SRC_ATOP keeps each icon's shape and replaces its color, so icons and titles all end up in
     * normalColor.
     */
    public final void resetTabColors() {
        homeTabsNewsfeedTitle.setTextColor(normalColor);
        homeTabsNotificationsTitle.setTextColor(normalColor);
        homeTabsCreateTitle.setTextColor(normalColor);
        homeTabsProfileTitle.setTextColor(normalColor);
        homeTabsMoreTitle.setTextColor(normalColor);
        homeTabsNewsfeedIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        homeTabsNotificationsIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        homeTabsCreateIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        homeTabsProfileIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        homeTabsMoreIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void showTabs() {
        homeTabsContainer.setVisibility(View.VISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The key defaults to 0, so a missing value hides the bubble; a stored 3 shows the text "3".
     */
    public void updateSuggestedAlbumCount() {
        SharedPreferences prefs = activity.getPreferences();
        suggestedAlbumCount = prefs.getInt("suggested_album_count", 0);
        if (suggestedAlbumCount > 0) {
            setCreateBubbleText(suggestedAlbumCount + "");
        } else {
            hideCreateBubble();
        }
    }

    // Tab indices: 0 newsfeed, 1 notifications, 2 create, 3 profile
    public void onTabClicked(View v) {
        switch (v.getId()) {
            case R.id.home_tabs_newsfeed_tab:
                listener.onTabSelected(0);
                break;
            case R.id.home_tabs_notifications_tab:
                listener.onTabSelected(1);
                break;
            case R.id.home_tabs_create_tab:
                listener.onTabSelected(2);
                break;
            case R.id.home_tabs_profile_tab:
                listener.onTabSelected(3);
                break;
            // This tab skips the listener: it closes the end drawer if open and opens it
            // otherwise.
            case R.id.home_tabs_more_tab:
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
                break;
            default:
                break;
        }
    }

    /**
     * All tabs are made clickable first and only the selected one is then disabled, so tapping the
     * current tab does nothing; an index outside 0 to 3 leaves every tab normal and clickable, and
     * the More tab is never highlighted.
     */
    public void selectTab(int index) {
        resetTabColors();
        homeTabsNewsfeedTab.setClickable(true);
        homeTabsNotificationsTab.setClickable(true);
        homeTabsCreateTab.setClickable(true);
        homeTabsProfileTab.setClickable(true);
        homeTabsMoreTab.setClickable(true);
        switch (index) {
            case 0:
                homeTabsNewsfeedTitle.setTextColor(activeColor);
                homeTabsNewsfeedTab.setClickable(false);
                homeTabsNewsfeedIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
                break;

            case 1:
                homeTabsNotificationsTitle.setTextColor(activeColor);
                homeTabsNotificationsTab.setClickable(false);
                homeTabsNotificationsIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
                break;

            case 2:
                homeTabsCreateTitle.setTextColor(activeColor);
                homeTabsCreateTab.setClickable(false);
                homeTabsCreateIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
                break;

            case 3:
                homeTabsProfileTitle.setTextColor(activeColor);
                homeTabsProfileTab.setClickable(false);
                homeTabsProfileIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Fades a tab from active toward normal: activeColor is scaled by factor while normalColor
     * stays full, so at factor 0 each channel equals normalColor's, and at factor 1 each is the
     * larger of the two colors' channels.
     */
    public void blendTabOut(int index, float factor) {
        switch (index) {
            case 0:
                homeTabsNewsfeedTitle.setTextColor(blendColors(activeColor, factor, normalColor, 1));
                homeTabsNewsfeedIcon.setColorFilter(blendColors(activeColor, factor, normalColor, 1), PorterDuff.Mode.SRC_ATOP);
                break;

            case 1:
                homeTabsNotificationsTitle.setTextColor(blendColors(activeColor, factor, normalColor, 1));
                homeTabsNotificationsIcon.setColorFilter(blendColors(activeColor, factor, normalColor, 1), PorterDuff.Mode.SRC_ATOP);
                break;

            case 2:
                homeTabsCreateTitle.setTextColor(blendColors(activeColor, factor, normalColor, 1));
                homeTabsCreateIcon.setColorFilter(blendColors(activeColor, factor, normalColor, 1), PorterDuff.Mode.SRC_ATOP);
                break;

            case 3:
                homeTabsProfileTitle.setTextColor(blendColors(activeColor, factor, normalColor, 1));
                homeTabsProfileIcon.setColorFilter(blendColors(activeColor, factor, normalColor, 1), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Mirrors blendTabOut: normalColor stays full and activeColor is scaled by factor, so as
     * factor rises to 1 each channel climbs to the larger of the two colors' values.
     */
    public void blendTabIn(int index, float factor) {
        switch (index) {
            case 0:
                homeTabsNewsfeedTitle.setTextColor(blendColors(normalColor, 1, activeColor, factor));
                homeTabsNewsfeedIcon.setColorFilter(blendColors(normalColor, 1, activeColor, factor), PorterDuff.Mode.SRC_ATOP);
                break;

            case 1:
                homeTabsNotificationsTitle.setTextColor(blendColors(normalColor, 1, activeColor, factor));
                homeTabsNotificationsIcon.setColorFilter(blendColors(normalColor, 1, activeColor, factor), PorterDuff.Mode.SRC_ATOP);
                break;

            case 2:
                homeTabsCreateTitle.setTextColor(blendColors(normalColor, 1, activeColor, factor));
                homeTabsCreateIcon.setColorFilter(blendColors(normalColor, 1, activeColor, factor), PorterDuff.Mode.SRC_ATOP);
                break;

            case 3:
                homeTabsProfileTitle.setTextColor(blendColors(normalColor, 1, activeColor, factor));
                homeTabsProfileIcon.setColorFilter(blendColors(normalColor, 1, activeColor, factor), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    /**
     * Takes each RGB channel as the larger of the two scaled inputs and returns an opaque color,
     * ignoring the inputs' alpha. Example: red 255 at factor 0.5 gives 127.5 and red 200 at factor
     * 1 gives 200, so red becomes 200; fractions are truncated by the int cast.
     */
    public int blendColors(int colorToAdjust, float factorToAdjust, int dominantColor, float factorDominant) {
        int red = (int) (Math.max(Color.red(colorToAdjust) * factorToAdjust, Color.red(dominantColor) * factorDominant));
        int green = (int) (Math.max(Color.green(colorToAdjust) * factorToAdjust, Color.green(dominantColor) * factorDominant));
        int blue = (int) (Math.max(Color.blue(colorToAdjust) * factorToAdjust, Color.blue(dominantColor) * factorDominant));

        return Color.rgb(red, green, blue);
    }

    /**
     * Unlike the other bubble setters, this one also sets the bubble's background from a resource
     * id.
     */
    public void setNewsfeedBubble(int backgroundRes, String text) {
        homeTabsNewsfeedBubble.setBackgroundResource(backgroundRes);
        homeTabsNewsfeedBubble.setText(text);
        homeTabsNewsfeedBubble.setVisibility(View.VISIBLE);
    }

    public void setNotificationsBubbleText(String text) {
        homeTabsNotificationsBubble.setText(text);
        homeTabsNotificationsBubble.setVisibility(View.VISIBLE);
    }

    public void hideNewsfeedBubble() {
        homeTabsNewsfeedBubble.setVisibility(View.GONE);
    }

    public void hideNotificationsBubble() {
        homeTabsNotificationsBubble.setVisibility(View.GONE);
    }

    public void setCreateBubbleText(String text) {
        homeTabsCreateBubble.setText(text);
        homeTabsCreateBubble.setVisibility(View.VISIBLE);
    }

    /**
     * Same rule as updateSuggestedAlbumCount: a positive count shows as text, while zero or a
     * negative count hides the bubble.
     */
    public void setCreateBubbleCount(int count) {
        if (count > 0) {
            setCreateBubbleText(count + "");
        } else {
            hideCreateBubble();
        }
    }

    public void hideCreateBubble() {
        homeTabsCreateBubble.setVisibility(View.GONE);
    }

    public void setMoreBubbleText(String text) {
        homeTabsMoreBubble.setText(text);
        homeTabsMoreBubble.setVisibility(View.VISIBLE);
    }

    public void hideMoreBubble() {
        homeTabsMoreBubble.setVisibility(View.GONE);
    }

    /**
     * Locking the drawer closed stops it from opening by edge swipe while the bar is gone;
     * showTabs unlocks it again.
     */
    public void hideTabs() {
        homeTabsContainer.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public int getSuggestedAlbumCount() {
        return suggestedAlbumCount;
    }

    /**
     * onTabSelected receives 0 newsfeed, 1 notifications, 2 create or 3 profile, as set in
     * onTabClicked.
     */
    public interface OnBottomBarClickListener {
        void onTabSelected(int index);

        void onSwipe();
    }

    /**
     * Assigned in the constructor and fed every touch on the bar by the shared touch listener.
     */
    public GestureDetectorCompat gestureDetector;

    /**
     * Non-static, so the fling handler can reach the enclosing manager's listener.
     */
    public class BottomBarSwipeListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Screen width taken from Utils.getScreenWidth at construction, used only for the swipe
         * threshold.
         */
        public int w;

        public BottomBarSwipeListener(int width) {
            w = width;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            String message = "onDown: " + motionEvent.toString();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
            String message = "onFling: " + velocityX + " " + velocityY + " " + motionEvent1.getX() + " " + motionEvent2.getX()
                    + " " + motionEvent1.toString() + " " + motionEvent2.toString();
            // A leftward fling across more than a quarter of the screen width counts as a swipe
            if (motionEvent1.getX() - motionEvent2.getX() > w / 4) {
                // w / 4 is integer division. With w of 1080 the threshold is 270, so a fling from
                // x 900 to x 500 (distance 400) triggers onSwipe; a rightward fling gives a
                // negative distance and never does.
                listener.onSwipe();
            }
            // The fling counts as handled whether or not it passed the threshold.
            return true;
        }
    }
}
