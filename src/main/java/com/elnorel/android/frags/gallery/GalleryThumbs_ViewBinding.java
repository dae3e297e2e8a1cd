/*
 * Wires the views of a GalleryThumbs layout into that fragment's fields, as ButterKnife view
 * bindings do. Each required view is looked up by id under the given root, cast where a specific
 * type is needed, and assigned to the matching field. The quoted field name is used in the
 * exception ButterKnife raises if a view is missing or has the wrong type. The back image also
 * gets a debounced click listener that calls onBackButtonClicked, and all binding happens in the
 * constructor.
 */
package com.elnorel.android.frags.gallery;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class GalleryThumbs_ViewBinding implements Unbinder {
  /**
   * Must be given the inflated root that contains all these ids; the first missing one stops
   * binding with an exception, leaving the fields after it unset.
   */
  public GalleryThumbs_ViewBinding(final GalleryThumbs target, View source) {
    target.colFragmentContainer = Utils.findRequiredViewAsType(source, R.id.col_fragment_container, "field 'colFragmentContainer'", CoordinatorLayout.class);
    target.textEmptyGridFragment = Utils.findRequiredViewAsType(source, R.id.text_empty_grid_fragment, "field 'textEmptyGridFragment'", TextView.class);
    target.textEmptyHiddenGridFragment = Utils.findRequiredViewAsType(source, R.id.text_empty_hidden_grid_fragment, "field 'textEmptyHiddenGridFragment'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_task, "field 'progressBar'", ProgressBar.class);
    target.galleryThumbCoverHeader = Utils.findRequiredViewAsType(source, R.id.gallery_thumb_cover_header, "field 'galleryThumbCoverHeader'", ImageView.class);
    target.rlBottomBars = Utils.findRequiredViewAsType(source, R.id.rl_bottom_bars, "field 'rlBottomBars'", RelativeLayout.class);
    target.buttonShare = Utils.findRequiredView(source, R.id.gallery_thumb_button_share, "field 'buttonShare'");
    target.buttonAddPhotos = Utils.findRequiredView(source, R.id.gallery_thumb_button_add_photos, "field 'buttonAddPhotos'");
    target.buttonSettings = Utils.findRequiredView(source, R.id.gallery_thumb_button_settings, "field 'buttonSettings'");
    // The view is looked up once and used for both the cast field and the listener, so the
    // listener sits on the same view the field refers to.
    View view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onBackButtonClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    // DebouncingOnClickListener ignores rapid repeat clicks, so a burst of taps does not call
    // onBackButtonClicked several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBackButtonClicked();
      }
    });
    target.buttonShareMultiSelectionBar = Utils.findRequiredView(source, R.id.button_share_multi_selection_bar, "field 'buttonShareMultiSelectionBar'");
    target.buttonDeleteMultiSelectionBar = Utils.findRequiredView(source, R.id.button_delete_multi_selection_bar, "field 'buttonDeleteMultiSelectionBar'");
    target.buttonCopyMultiSelectionBar = Utils.findRequiredView(source, R.id.button_copy_multi_selection_bar, "field 'buttonCopyMultiSelectionBar'");
    target.contextHideMultiSelection = Utils.findRequiredView(source, R.id.context_hide_multi_selection, "field 'contextHideMultiSelection'");
    target.bottomModerationBarRotateLeft = Utils.findRequiredView(source, R.id.bottom_moderation_bar_rotate_left, "field 'bottomModerationBarRotateLeft'");
    target.bottomModerationBarRotateRight = Utils.findRequiredView(source, R.id.bottom_moderation_bar_rotate_right, "field 'bottomModerationBarRotateRight'");
    target.bottomModerationBarApprove = Utils.findRequiredView(source, R.id.bottom_moderation_bar_approve, "field 'bottomModerationBarApprove'");
    target.bottomModerationBarHide = Utils.findRequiredView(source, R.id.bottom_moderation_bar_hide, "field 'bottomModerationBarHide'");
    target.emptyAlbumImportPictures = Utils.findRequiredViewAsType(source, R.id.empty_album_view_import_pictures, "field 'emptyAlbumImportPictures'", Button.class);
    target.emptyAlbumInviteFriends = Utils.findRequiredViewAsType(source, R.id.empty_album_view_invite_friends, "field 'emptyAlbumInviteFriends'", Button.class);
  }

  /**
   * Does nothing: the fields and the back-button listener stay set after unbind is called.
   */
  @Override
  public void unbind() {
  }
}
