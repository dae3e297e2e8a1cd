/*
 * Connects a BottomBarManager to its inflated layout by looking up each view by ID, checking its
 * type and storing it in the matching public field. The five tab views also get a debouncing click
 * listener that passes the clicked view to onTabClicked, which tells the tabs apart by ID. The
 * lookups are required ones, so a layout missing any of these IDs fails at binding time instead of
 * leaving a field null. The container gets no listener here, because the manager attaches the
 * swipe touch listener to it.
 */
package com.elnorel.android.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class BottomBarManager_ViewBinding implements Unbinder {
  /**
   * Runs inside ButterKnife.bind in the manager's constructor, before the manager reads any field;
   * target is final so the click listeners can capture it.
   */
  public BottomBarManager_ViewBinding(final BottomBarManager target, View source) {
    // The description string names the field, so a failed lookup reports which field and ID were
    // missing.
    target.homeTabsNewsfeedIcon = Utils.findRequiredViewAsType(source, R.id.home_tabs_newsfeed_icon, "field 'homeTabsNewsfeedIcon'", ImageView.class);
    target.homeTabsNewsfeedTitle = Utils.findRequiredViewAsType(source, R.id.home_tabs_newsfeed_title, "field 'homeTabsNewsfeedTitle'", TextView.class);
    target.homeTabsNewsfeedBubble = Utils.findRequiredViewAsType(source, R.id.home_tabs_newsfeed_bubble, "field 'homeTabsNewsfeedBubble'", TextView.class);
    // One local view is reused for each tab, because the same view is both cast into its field and
    // given a click listener.
    View view;
    // The tab is first looked up untyped, and then cast into the field on the next line.
    view = Utils.findRequiredView(source, R.id.home_tabs_newsfeed_tab, "field 'homeTabsNewsfeedTab' and method 'onTabClicked'");
    target.homeTabsNewsfeedTab = Utils.castView(view, R.id.home_tabs_newsfeed_tab, "field 'homeTabsNewsfeedTab'", RelativeLayout.class);
    // DebouncingOnClickListener ignores a click that arrives before clicks are re-enabled on the
    // main thread after the previous one, so a quick double tap calls onTabClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClicked(v);
      }
    });
    target.homeTabsNotificationsIcon = Utils.findRequiredViewAsType(source, R.id.home_tabs_notifications_icon, "field 'homeTabsNotificationsIcon'", ImageView.class);
    target.homeTabsNotificationsTitle = Utils.findRequiredViewAsType(source, R.id.home_tabs_notifications_title, "field 'homeTabsNotificationsTitle'", TextView.class);
    target.homeTabsNotificationsBubble = Utils.findRequiredViewAsType(source, R.id.home_tabs_notifications_bubble, "field 'homeTabsNotificationsBubble'", TextView.class);
    // Each lookup reads only source, so binding the more bubble among the notifications views has
    // no effect on the result.
    target.homeTabsMoreBubble = Utils.findRequiredViewAsType(source, R.id.home_tabs_more_bubble, "field 'homeTabsMoreBubble'", TextView.class);
    view = Utils.findRequiredView(source, R.id.home_tabs_notifications_tab, "field 'homeTabsNotificationsTab' and method 'onTabClicked'");
    target.homeTabsNotificationsTab = Utils.castView(view, R.id.home_tabs_notifications_tab, "field 'homeTabsNotificationsTab'", RelativeLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClicked(v);
      }
    });
    target.homeTabsCreateIcon = Utils.findRequiredViewAsType(source, R.id.home_tabs_create_icon, "field 'homeTabsCreateIcon'", ImageView.class);
    target.homeTabsCreateTitle = Utils.findRequiredViewAsType(source, R.id.home_tabs_create_title, "field 'homeTabsCreateTitle'", TextView.class);
    target.homeTabsCreateBubble = Utils.findRequiredViewAsType(source, R.id.home_tabs_create_bubble, "field 'homeTabsCreateBubble'", TextView.class);
    view = Utils.findRequiredView(source, R.id.home_tabs_create_tab, "field 'homeTabsCreateTab' and method 'onTabClicked'");
    target.homeTabsCreateTab = Utils.castView(view, R.id.home_tabs_create_tab, "field 'homeTabsCreateTab'", RelativeLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClicked(v);
      }
    });
    target.homeTabsProfileIcon = Utils.findRequiredViewAsType(source, R.id.home_tabs_profile_icon, "field 'homeTabsProfileIcon'", ImageView.class);
    target.homeTabsProfileTitle = Utils.findRequiredViewAsType(source, R.id.home_tabs_profile_title, "field 'homeTabsProfileTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.home_tabs_profile_tab, "field 'homeTabsProfileTab' and method 'onTabClicked'");
    target.homeTabsProfileTab = Utils.castView(view, R.id.home_tabs_profile_tab, "field 'homeTabsProfileTab'", RelativeLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClicked(v);
      }
    });
    target.homeTabsMoreIcon = Utils.findRequiredViewAsType(source, R.id.home_tabs_more_icon, "field 'homeTabsMoreIcon'", ImageView.class);
    target.homeTabsMoreTitle = Utils.findRequiredViewAsType(source, R.id.home_tabs_more_title, "field 'homeTabsMoreTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.home_tabs_more_tab, "field 'homeTabsMoreTab' and method 'onTabClicked'");
    target.homeTabsMoreTab = Utils.castView(view, R.id.home_tabs_more_tab, "field 'homeTabsMoreTab'", RelativeLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTabClicked(v);
      }
    });
    // A LinearLayout is required here, matching the field type that the manager hides, shows and
    // gives its touch listener.
    target.homeTabsContainer = Utils.findRequiredViewAsType(source, R.id.home_tabs_container, "field 'homeTabsContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
  }
}
