/*
 * ButterKnife view binding for GalleryContainer. It resolves the container layout and the drawer
 * layout from the source view by ID.
 */
package com.elnorel.android.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class GalleryContainer_ViewBinding implements Unbinder {
  /**
   * Throws if either view is missing or has the wrong type.
   */
  public GalleryContainer_ViewBinding(GalleryContainer target, View source) {
    target.galleryContainerLinearLayout = Utils.findRequiredViewAsType(source, R.id.gallery_container, "field 'galleryContainerLinearLayout'", LinearLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.eversnap_drawer_drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
  }

  /**
   * Nothing to release; the bound fields stay assigned.
   */
  @Override
  public void unbind() {
  }
}
