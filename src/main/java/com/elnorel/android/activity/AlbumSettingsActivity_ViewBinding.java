/*
 * Fills AlbumSettingsActivity's view fields from the source view and attaches click handlers.
 * Every lookup is required, so a missing id or wrong view type fails during construction rather
 * than later. The three privacy buttons share onAlbumPrivacyClicked, which receives the clicked
 * view and so can tell them apart. The back image calls onBackButtonClicked, and every click goes
 * through DebouncingOnClickListener. unbind is empty, so fields and listeners stay set.
 */
package com.elnorel.android.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class AlbumSettingsActivity_ViewBinding implements Unbinder {
  public AlbumSettingsActivity_ViewBinding(final AlbumSettingsActivity target, View source) {
    // Each findRequiredViewAsType both finds the id and checks the view's class, and throws with
    // the quoted field name if either fails.
    target.llAlbumSettings = Utils.findRequiredViewAsType(source, R.id.ll_album_settings, "field 'llAlbumSettings'", LinearLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout_side_menu, "field 'drawerLayout'", DrawerLayout.class);
    target.editAlbumTitle = Utils.findRequiredViewAsType(source, R.id.edit_album_title, "field 'editAlbumTitle'", TextView.class);
    target.editAlbumCode = Utils.findRequiredViewAsType(source, R.id.edit_album_code, "field 'editAlbumCode'", TextView.class);
    target.editAlbumHashtags = Utils.findRequiredViewAsType(source, R.id.edit_album_hashtags, "field 'editAlbumHashtags'", TextView.class);
    target.editAlbumWatermark = Utils.findRequiredViewAsType(source, R.id.edit_album_watermark, "field 'editAlbumWatermark'", TextView.class);
    target.editAlbumAutoupload = Utils.findRequiredViewAsType(source, R.id.edit_album_autoupload, "field 'editAlbumAutoupload'", TextView.class);
    target.editAlbumUploadConnection = Utils.findRequiredViewAsType(source, R.id.edit_album_upload_connection, "field 'editAlbumUploadConnection'", TextView.class);
    target.editAlbumAutouploadPhotoPerUpload = Utils.findRequiredViewAsType(source, R.id.edit_album_autoupload_photo_per_upload, "field 'editAlbumAutouploadPhotoPerUpload'", TextView.class);
    target.editAlbumAutouploadTimer = Utils.findRequiredViewAsType(source, R.id.edit_album_autoupload_timer, "field 'editAlbumAutouploadTimer'", TextView.class);
    target.checkBoxDeletePhotoAfterUpload = Utils.findRequiredViewAsType(source, R.id.checkbox_delete_photo_after_upload, "field 'checkBoxDeletePhotoAfterUpload'", CheckBox.class);
    target.layoutProFeaturesSelect = Utils.findRequiredViewAsType(source, R.id.pro_features_select, "field 'layoutProFeaturesSelect'", LinearLayout.class);
    target.layoutAlbumHashtags = Utils.findRequiredViewAsType(source, R.id.layout_album_hashtags, "field 'layoutAlbumHashtags'", LinearLayout.class);
    target.layoutAlbumWatermark = Utils.findRequiredViewAsType(source, R.id.layout_album_watermark, "field 'layoutAlbumWatermark'", LinearLayout.class);
    target.layoutAlbumAutoupload = Utils.findRequiredViewAsType(source, R.id.layout_album_autoupload, "field 'layoutAlbumAutoupload'", LinearLayout.class);
    target.layoutAlbumUploadConnection = Utils.findRequiredViewAsType(source, R.id.layout_album_upload_connection, "field 'layoutAlbumUploadConnection'", LinearLayout.class);
    target.layoutAlbumUploadConnectionNumPhotos = Utils.findRequiredViewAsType(source, R.id.layout_album_upload_connection_num_photos, "field 'layoutAlbumUploadConnectionNumPhotos'", LinearLayout.class);
    target.layoutAlbumUploadConnectionDuration = Utils.findRequiredViewAsType(source, R.id.layout_album_upload_connection_duration, "field 'layoutAlbumUploadConnectionDuration'", LinearLayout.class);
    target.llAlbumPrivacy = Utils.findRequiredViewAsType(source, R.id.ll_album_privacy, "field 'llAlbumPrivacy'", LinearLayout.class);
    // One local is reused for each view that needs both a field and a listener, because the
    // listener goes on the found view after it is cast into the field.
    View view;
    // The description names both the field and the method, so a failed lookup message points to
    // both uses of the id.
    view = Utils.findRequiredView(source, R.id.btn_public, "field 'btnPublic' and method 'onAlbumPrivacyClicked'");
    target.btnPublic = Utils.castView(view, R.id.btn_public, "field 'btnPublic'", Button.class);
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // cleared, so a rapid double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumPrivacyClicked(v);
      }
    });
    // Same pattern as the public button; the handler tells the buttons apart by the view passed
    // in.
    view = Utils.findRequiredView(source, R.id.btn_private, "field 'btnPrivate' and method 'onAlbumPrivacyClicked'");
    target.btnPrivate = Utils.castView(view, R.id.btn_private, "field 'btnPrivate'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumPrivacyClicked(v);
      }
    });
    // Third privacy option, bound the same way as the other two.
    view = Utils.findRequiredView(source, R.id.btn_friends_only, "field 'btnFriendsOnly' and method 'onAlbumPrivacyClicked'");
    target.btnFriendsOnly = Utils.castView(view, R.id.btn_friends_only, "field 'btnFriendsOnly'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumPrivacyClicked(v);
      }
    });
    // The privacy text and notify checkbox get fields only, with no listener.
    target.tvAlbumPrivacy = Utils.findRequiredViewAsType(source, R.id.tv_album_privacy, "field 'tvAlbumPrivacy'", TextView.class);
    target.checkBoxNotify = Utils.findRequiredViewAsType(source, R.id.checkbox_notify, "field 'checkBoxNotify'", CheckBox.class);
    // Only a listener is attached here: no field keeps this view, and onBackButtonClicked takes no
    // view argument.
    view = Utils.findRequiredView(source, R.id.iv_back_button, "method 'onBackButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackButtonClicked();
      }
    });
  }

  /**
   * Empty, so fields and click listeners are not cleared and live as long as the views do.
   */
  @Override
  public void unbind() {
  }
}
