/*
 * Binds CreateAlbumActivity's three privacy buttons, the privacy text, the page layout and the
 * drawer from the source view. Each button is stored in its field and given a debounced click
 * listener that calls onAlbumPrivacyClicked with the clicked view, so one method handles all
 * three. Lookups are required and fail during construction if a view is absent or has the wrong
 * type. unbind clears nothing.
 */
package com.elnorel.android.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class CreateAlbumActivity_ViewBinding implements Unbinder {
  public CreateAlbumActivity_ViewBinding(final CreateAlbumActivity target, View source) {
    // Reused for each button, so the listener is set on the same view that was cast into the
    // field.
    View view;
    // The button ids here are numeric literals; the error string still names the field and method
    // if the lookup fails.
    view = Utils.findRequiredView(source, 2131296486, "field 'btnPrivate' and method 'onAlbumPrivacyClicked'");
    target.btnPrivate = Utils.castView(view, 2131296486, "field 'btnPrivate'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumPrivacyClicked(v);
      }
    });
    view = Utils.findRequiredView(source, 2131296485, "field 'btnFriendsOnly' and method 'onAlbumPrivacyClicked'");
    target.btnFriendsOnly = Utils.castView(view, 2131296485, "field 'btnFriendsOnly'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumPrivacyClicked(v);
      }
    });
    view = Utils.findRequiredView(source, 2131296487, "field 'btnPublic' and method 'onAlbumPrivacyClicked'");
    target.btnPublic = Utils.castView(view, 2131296487, "field 'btnPublic'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumPrivacyClicked(v);
      }
    });
    // The remaining views get fields only, no listeners.
    target.albumPrivacyText = Utils.findRequiredViewAsType(source, R.id.album_privacy_text, "field 'albumPrivacyText'", TextView.class);
    target.llCreateAlbum = Utils.findRequiredViewAsType(source, R.id.ll_create_album, "field 'llCreateAlbum'", LinearLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout_side_menu, "field 'drawerLayout'", DrawerLayout.class);
  }

  /**
   * Leaves fields and listeners in place.
   */
  @Override
  public void unbind() {
  }
}
