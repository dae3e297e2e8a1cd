/*
 * Generated ButterKnife binding that fills ImportGalleryActivity's three view fields from the
 * inflated layout when ButterKnife.bind runs.
 */
package com.elnorel.android.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class ImportGalleryActivity_ViewBinding implements Unbinder {
  /**
   * Each lookup uses the required variant, so a layout missing any of these ids fails at bind time
   * instead of leaving a null field.
   */
  public ImportGalleryActivity_ViewBinding(ImportGalleryActivity target, View source) {
    target.containerImportGallery = Utils.findRequiredViewAsType(source, R.id.containerImportGallery, "field 'containerImportGallery'", FrameLayout.class);
    target.importLinearLayout = Utils.findRequiredViewAsType(source, R.id.importLinearLayout, "field 'importLinearLayout'", LinearLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
  }

  /**
   * Nothing is released here, so the activity keeps its view references.
   */
  @Override
  public void unbind() {
  }
}
