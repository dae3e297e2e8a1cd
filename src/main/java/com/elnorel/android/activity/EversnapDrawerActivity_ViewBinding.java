/*
 * Finds the five views by id under the source view and assigns each to the matching activity field
 * with the expected type. unbind does nothing, so the fields keep their view references.
 */
package com.elnorel.android.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class EversnapDrawerActivity_ViewBinding implements Unbinder {
  /**
   * ButterKnife's findRequiredViewAsType throws if a view is missing or has the wrong type; the
   * field string is used in that error message.
   */
  public EversnapDrawerActivity_ViewBinding(EversnapDrawerActivity target, View source) {
    target.viewEsDrawerPager = Utils.findRequiredViewAsType(source, R.id.viewEsDrawerPager, "field 'viewEsDrawerPager'", ViewPager.class);
    target.drawerLinearLayout = Utils.findRequiredViewAsType(source, R.id.my_drawerLinearlayout, "field 'drawerLinearLayout'", LinearLayout.class);
    target.rightDrawer = Utils.findRequiredViewAsType(source, R.id.right_drawer, "field 'rightDrawer'", LinearLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
  }

  @Override public void unbind() {
  }
}
