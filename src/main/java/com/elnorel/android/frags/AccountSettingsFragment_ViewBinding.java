/*
 * Assigns the view fields of AccountSettingsFragment from an inflated view, for ButterKnife.bind
 * in onCreateView. Each field is looked up by its layout id and checked against the expected type;
 * the text names the field for the error raised when a view is missing or of another type. unbind
 * is empty, so the fields keep their views after unbinding.
 */
package com.elnorel.android.frags;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elnorel.android.R;

@SuppressWarnings("unchecked")
public class AccountSettingsFragment_ViewBinding implements Unbinder {

    /**
     * Every lookup is required, so the layout must hold all of these ids before the fragment can
     * bind; a missing one fails at bind time, not at first use.
     */
    public AccountSettingsFragment_ViewBinding(AccountSettingsFragment target, View source) {
        target.profilePicture = Utils.findRequiredViewAsType(source, R.id.profile_picture, "field 'profilePicture'", android.widget.ImageView.class);
        target.editFirstName = Utils.findRequiredViewAsType(source, R.id.edit_first_name, "field 'editFirstName'", android.widget.EditText.class);
        target.editLastName = Utils.findRequiredViewAsType(source, R.id.edit_last_name, "field 'editLastName'", android.widget.EditText.class);
        target.editProfilePictureButton = Utils.findRequiredViewAsType(source, R.id.edit_profile_picture_button, "field 'editProfilePictureButton'", android.widget.ImageView.class);
        target.mStoreImagesLocallyCheckBox = Utils.findRequiredViewAsType(source, R.id.store_images_locally, "field 'mStoreImagesLocallyCheckBox'", android.widget.CheckBox.class);
        target.deletePhotosCheckBox = Utils.findRequiredViewAsType(source, R.id.delete_photos_from_after_upload, "field 'deletePhotosCheckBox'", android.widget.CheckBox.class);
        target.suggestedAlbumNotificationsCheckBox = Utils.findRequiredViewAsType(source, R.id.suggested_album_notification, "field 'suggestedAlbumNotificationsCheckBox'", android.widget.CheckBox.class);
        target.editPassword = Utils.findRequiredViewAsType(source, R.id.edit_password, "field 'editPassword'", android.widget.EditText.class);
        target.editEmail = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'editEmail'", android.widget.TextView.class);
        target.containerStoreImagesCheckBox = Utils.findRequiredView(source, R.id.storeImagesLocallyLayout, "field 'containerStoreImagesCheckBox'");
        target.containerSuggestedAlbumNotificationsCheckBox = Utils.findRequiredView(source, R.id.suggestedAlbumNotificationsLayout, "field 'containerSuggestedAlbumNotificationsCheckBox'");
        target.containerDeletePhotosCheckBox = Utils.findRequiredView(source, R.id.deletePhotosFromPhoneLayout, "field 'containerDeletePhotosCheckBox'");
        target.btnFacebookMerge = Utils.findRequiredViewAsType(source, R.id.btnFacebook, "field 'btnFacebookMerge'", android.widget.Button.class);
        target.tvFacebookMergeText = Utils.findRequiredViewAsType(source, R.id.fbConNtText, "field 'tvFacebookMergeText'", android.widget.TextView.class);
        target.versionNameTextView = Utils.findRequiredViewAsType(source, R.id.versionNameTextView, "field 'versionNameTextView'", android.widget.TextView.class);
    }

    /**
     * Leaves the fields set; nothing is cleared or released here.
     */
    @Override
    public void unbind() {
    }

}
