/*
 * Edits the signed-in user's account and profile in an Android fragment: it loads stored names,
 * email, the storage and notification check boxes and the profile thumbnail from preferences into
 * bound views, and writes them back when the user saves. A new profile picture can come from the
 * gallery, the camera or Facebook; gallery and camera images go through an optional crop step, and
 * each result arrives in onActivityResult under request code 1, 2 or 3. Saving writes the local
 * options at once, then starts an account update task and/or a picture upload task, and a third
 * background task waits for both before reporting to the listener. The fields
 * usingFacebookPicture, profilePicturePath and profilePictureChanged carry the chosen picture from
 * the pickers to saveSettings.
 */
package com.elnorel.android.frags;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.AccessToken;
import com.elnorel.android.R;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.UpdateAccountSettingsTask;
import com.elnorel.android.task.UploadProfilePictureTask;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.EnumUtils.EnumPermissions;
import com.elnorel.android.util.FacebookLoginUtil;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.PhotoUtility;
import com.elnorel.android.util.Utils;
import com.elnorel.android.util.ElnorelAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class AccountSettingsFragment extends EversnapBaseFragment {
    public static final String CLASS_NAME = AccountSettingsFragment.class.getCanonicalName();
    /**
     * Thumbnail URL that needsProfileSetup treats the same as having no profile picture.
     */
    public static final String ANON_PICTURE_URL = ElnorelAPI.getBaseUrl() + "/img/anon.png";

    /**
     * Passed to the upload task so it can tell a Facebook picture URL from a local file path.
     */
    public boolean usingFacebookPicture;
    /**
     * Either a local file path (gallery, camera, crop output) or a Facebook picture URL, depending
     * on usingFacebookPicture.
     */
    public String profilePicturePath;

    /**
     * Content URI created by launchCamera for the camera to write into; read back under request
     * code 3.
     */
    public Uri cameraImageUri;

    /**
     * Holds the Facebook user id taken from the current access token, not the token itself.
     */
    public String facebookAccessToken;

    /**
     * Set by displayProfilePicture and never cleared here, so any picture shown after a pick
     * causes an upload on save.
     */
    public boolean profilePictureChanged;


    public ImageView profilePicture;
    public EditText editFirstName;
    public EditText editLastName;
    public ImageView editProfilePictureButton;
    public CheckBox mStoreImagesLocallyCheckBox;
    public CheckBox deletePhotosCheckBox;
    public CheckBox suggestedAlbumNotificationsCheckBox;
    public EditText editPassword;
    public TextView editEmail;
    public View containerStoreImagesCheckBox;
    public View containerSuggestedAlbumNotificationsCheckBox;

    public View containerDeletePhotosCheckBox;

    public Button btnFacebookMerge;
    public TextView tvFacebookMergeText;


    public TextView versionNameTextView;

    /**
     * Kept in a field so launchCamera and the click handlers can dismiss the picture chooser
     * dialog.
     */
    public Dialog profileDialog;

    /**
     * May be null; most call sites check before use.
     */
    public AccountSettingsFragmentListener listener;

    /**
     * Handles the three buttons of the discard-changes dialog: Save runs saveSettings, No reports
     * a dismissal, Cancel only closes the dialog. The No branch requires setListener to have been
     * called.
     */
    public final DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            saveSettings();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            listener.onSettingsDismissed();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            dialog.dismiss();
                            break;
                    }
                }
            };

    public static String getClassName() {
        return CLASS_NAME;
    }

    public static AccountSettingsFragment newInstance() {
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        return fragment;
    }

    /**
     * Builds the small Facebook picture URL from the current user id and shows it. Assumes a
     * current access token exists.
     */
    public final void loadFacebookProfilePicture() {
        facebookAccessToken = FacebookLoginUtil.getCurrentAccessToken().getUserId();
        profilePicturePath = Utils.getSmallFacebookPictureUrl(facebookAccessToken);
        displayProfilePicture();
        // Set after displayProfilePicture, because that method resets this flag to false; swapping
        // the two lines would upload the URL as if it were a file.
        usingFacebookPicture = true;
    }

    /**
     * Marks the picture as changed and shows profilePicturePath in the image view. Callers wanting
     * the Facebook flag must set it afterwards.
     */
    public final void displayProfilePicture() {
        usingFacebookPicture = false;
        profilePictureChanged = true;

        // Cancels any pending load into this view so an older request cannot overwrite the new
        // picture.
        Glide.clear(profilePicture);

        // Both caches are skipped so that a file rewritten at the same path, such as the fixed
        // crop output file, is read again rather than served from cache.
        Glide.with(this)
                .load(profilePicturePath)
                .asBitmap().placeholder(R.drawable.anon)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .thumbnail(0.1f)
                .into(profilePicture);
    }

    public final void showDiscardChangesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.settings_confirm_discard_changes))
                .setPositiveButton(getString(R.string.save), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .setNeutralButton(getString(R.string.cancel), dialogClickListener).show();
    }

    /**
     * Shows a chooser with three sources: gallery, camera and Facebook. Each source leads back to
     * displayProfilePicture, directly or through onActivityResult.
     */
    public final void showProfilePictureDialog(){
        profileDialog = new Dialog(getActivity());
        profileDialog.setContentView(R.layout.profile_picture_dialog);
        profileDialog.setTitle(getString(R.string.add_profile_picture_dialog_title));

        profileDialog.findViewById(R.id.choose_profile_picture_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Request code 1 means a gallery pick in onActivityResult. A failure
                            // to start the picker is ignored and the dialog still closes.
                            startActivityForResult(intent, 1);
                        }
                        catch (Exception e) {
                        }
                        profileDialog.dismiss();
                    }
                });

        profileDialog.findViewById(R.id.open_camera_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without the storage and camera permissions the dialog stays open;
                        // onRequestPermissionsResult launches the camera once they are granted.
                        if (PermissionUtil.areAllGranted(getContext(), EnumPermissions.writeAndReadStorageCameraProfilePictureTaken)) {
                            launchCamera();
                        } else {
                            PermissionUtil.requestPermissions(getBaseActivity(), EnumPermissions.writeAndReadStorageCameraProfilePictureTaken);
                        }
                    }
                });

        profileDialog.findViewById(R.id.choose_profile_picture_facebook_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An existing Facebook session loads the picture at once; otherwise a
                        // login is started first.
                        if (FacebookLoginUtil.getCurrentAccessToken() != null) {
                            loadFacebookProfilePicture();
                            profileDialog.dismiss();
                        } else {
                            FacebookLoginUtil.login(getActivity(), getBaseActivity().getCallbackManager(), new AsyncUtil.AsyncTaskCallback<Integer>() {
                                @Override
                                public void onResult(Integer result) {
                                    // A result of 1 means the login succeeded; any other value
                                    // leaves the dialog open and changes nothing.
                                    if (result == 1) {
                                        getBaseActivity().setFbUserId(AccessToken.getCurrentAccessToken().getUserId());

                                        // Stores the Facebook user id in preferences under
                                        // "fb_userid" as well as on the activity.
                                        getBaseActivity().getPreferences().edit().putString("fb_userid", AccessToken.getCurrentAccessToken().getUserId()).apply();

                                        loadFacebookProfilePicture();

                                        profileDialog.dismiss();
                                    }
                                }
                            });
                        }
                    }
                });


        profileDialog.show();
    }

    /**
     * Opens the camera, giving it a new MediaStore entry to write the full image into, and closes
     * the chooser dialog.
     */
    public final void launchCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "eversnap-profile-picture.jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Eversnap profile picture");
        // If the insert returns null, the request code 3 result shows a camera error instead of
        // using the photo.
        cameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Request code 3 is accepted in onActivityResult even with a null intent, because the
        // image is written to EXTRA_OUTPUT.
        startActivityForResult(cameraIntent, 3);

        if (profileDialog != null && profileDialog.isShowing()) {
            profileDialog.dismiss();
        }
    }



    /**
     * Saves in two stages: the local options are written at once, then the account and picture
     * tasks run and their combined result is reported.
     */
    public final void saveSettings() {
        boolean s = mStoreImagesLocallyCheckBox.isChecked();
        boolean sa = suggestedAlbumNotificationsCheckBox.isChecked();
        boolean dp = deletePhotosCheckBox.isChecked();

        // These preferences and the notification setting are written before any server call, so
        // they stay saved even if the update later fails or is cancelled.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("save_images_locally", s);
        edit.putBoolean("delete_local_images", dp);
        edit.apply();

        Utils.setSuggestedAlbumNotificationsEnabled(getActivity(), sa);

        // The name and password check runs against the stored values; see hasChanges for its
        // rules.
        boolean shouldUpdateAccount = hasChanges();

        // With a listener and nothing to send, the screen just closes. With no listener this
        // branch is skipped and the waiting task runs with both tasks null, returning true.
        if (listener != null && !shouldUpdateAccount && !profilePictureChanged) {
            listener.onSettingsDismissed();
        } else {
            UpdateAccountSettingsTask task = null;
            // The password is trimmed, so a password made only of spaces is sent as empty;
            // hasChanges uses the same trim.
            if (shouldUpdateAccount) {
                task = new UpdateAccountSettingsTask(editFirstName.getText().toString() ,
                        editLastName.getText().toString(),
                        editPassword.getText().toString().trim(), getActivity());
                task.execute();
            }

            UploadProfilePictureTask profPicTask = null;
            if (profilePictureChanged) {
                profPicTask = new UploadProfilePictureTask(usingFacebookPicture, profilePicturePath, getActivity());
                profPicTask.execute();
            }

            // Final copies let the anonymous task below read the tasks, and null marks a task that
            // was not started.
            final UpdateAccountSettingsTask finalTask = task;
            final UploadProfilePictureTask finalProfPicTask = profPicTask;

            // Waits in the background for the started tasks and turns their results into one
            // success flag for the UI thread.
            new AsyncTask<Void,Void,Boolean>() {
                public ProgressDialogStoppable progressDialog;

                @Override
                public void onPreExecute() {
                    super.onPreExecute();
                    // A cancellable progress dialog; cancelling it stops this waiting task and
                    // reports a dismissal.
                    progressDialog = ProgressDialogStoppable.showProgressRes(getActivity(), null, R.string.saving, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onSettingsDismissed();
                            }
                        }
                    });
                }

                @Override
                public Boolean doInBackground(Void... params) {
                    // Starts true, so a task that was not started counts as success; with both
                    // tasks null the result is true.
                    boolean success = true;
                    if (finalTask != null) {
                        try {
                            // get blocks until the account task finishes; a null result or an
                            // exception counts as failure.
                            success = finalTask.get() != null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                        }
                    }

                    if (finalProfPicTask != null) {
                        try {
                            // The && keeps an earlier failure: an account result followed by a
                            // null upload result gives false.
                            success = success && finalProfPicTask.get() != null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                        }
                    }

                    return success;
                }

                @Override
                public void onPostExecute(Boolean success) {
                    super.onPostExecute(success);

                    // Dismissed before the result is shown, in both the success and the failure
                    // case.
                    if (progressDialog != null) progressDialog.dismiss();

                    if (success) {
                        EverSnapMixPanel.trackUpdatedProfilePicture(getActivity(), profilePicturePath);
                        CustomToastUtil.showToastResource(getActivity(), R.string.message_profile_update_succes, Toast.LENGTH_LONG);
                        if (listener != null) {
                            // Tells the listener which of the two parts were sent, using whether
                            // each task was started.
                            listener.onSettingsSaved(finalTask != null, finalProfPicTask != null);
                        }
                    } else {
                        CustomToastUtil.showToastResource(getActivity(), R.string.generic_server_error, Toast.LENGTH_LONG);
                        if (listener != null) {
                            listener.onSettingsDismissed();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Runs after onCreateView and onViewCreated, so the bound views exist before loadSettings
     * fills them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadSettings();

        editProfilePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfilePictureDialog();
            }
        });
    }

    /**
     * Handles the three picture results: 1 is a gallery pick, 2 is the crop result and 3 is a
     * camera photo. Cancelled results and null intents are ignored, except that code 3 may have no
     * intent.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera may return no intent when the picture was written to EXTRA_OUTPUT
        if (resultCode == Activity.RESULT_OK && (data != null || requestCode == 3)) {
            switch (requestCode) {
                case 1:
                    Uri selectedImageUri = data.getData();
                    // If a crop activity was started, the picture is handled later under code 2;
                    // otherwise the uncropped picture is used directly.
                    if (cropImage(selectedImageUri)) break;

                    profilePicturePath = PhotoUtility.getPathFromUri(getActivity(), selectedImageUri);
                    displayProfilePicture();

                    break;
                // The crop result carries the bitmap in the "data" extra because cropImage asks
                // for return-data.
                case 2:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap thePic = extras.getParcelable("data");
                        if (thePic == null) {
                            CustomToastUtil.showToastResource(getActivity(), R.string.generic_crop_error, Toast.LENGTH_SHORT);
                            return;
                        }

                        // The bitmap is written to the same cache file on every crop, which is why
                        // displayProfilePicture skips the caches.
                        profilePicturePath = getProfilePictureFile().getAbsolutePath();

                        try {
                            FileOutputStream out = new FileOutputStream(profilePicturePath);
                            // JPEG at quality 90. A write error is only logged, and the picture is
                            // still displayed and marked changed.
                            thePic.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            thePic.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        displayProfilePicture();
                    }
                    break;
                case 3:
                    // The URI comes from launchCamera; it is null if that insert failed.
                    if (cameraImageUri != null) {
                        if (cropImage(cameraImageUri)) break;

                        profilePicturePath = PhotoUtility.getPathFromUri(getActivity(), cameraImageUri);
                        displayProfilePicture();
                    } else {
                        CustomToastUtil.showToastResource(getActivity(), R.string.camera_error, Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }
    }


    /**
     * Turns on the options menu and the up arrow in the action bar when there is one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_settings, container, false);
        // Binds the annotated view fields from the inflated layout; every later method relies on
        // them being set.
        ButterKnife.bind(this, view);

        return view;
    }

    /**
     * Both the save item and the up arrow save rather than discard changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveSettings();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            saveSettings();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the permission result to PermissionUtil; a grant launches the camera and a denial
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.handlePermissionResult(
                getActivity(),
                EnumPermissions.writeAndReadStorageCameraProfilePictureTaken,
                requestCode,
                permissions,
                grantResults,
                new PermissionUtil.OnPermissionRequested() {
                    @Override
                    public void onGranted() {
                        launchCamera();
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen(getActivity(), "account-settings");
    }

    /**
     * Wires the row containers, Facebook setup button, logout link and optional user-settings
     * mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping anywhere on a row toggles its check box, not only the box itself.
        containerSuggestedAlbumNotificationsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suggestedAlbumNotificationsCheckBox.setChecked(!suggestedAlbumNotificationsCheckBox.isChecked());
            }
        });

        containerDeletePhotosCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePhotosCheckBox.setChecked(!deletePhotosCheckBox.isChecked());
            }
        });

        containerStoreImagesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStoreImagesLocallyCheckBox.setChecked(!mStoreImagesLocallyCheckBox.isChecked());
            }
        });

        // This button saves the settings; it does not start a Facebook login.
        view.findViewById(R.id.fbButtonProfileSetup).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveSettings();
                    }
                }
        );


        // Logout asks for confirmation first; only the positive button logs out.
        TextView logoutTV = (TextView) view.findViewById(R.id.logout_button);
        logoutTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.action_logout));
                alertDialog.setMessage(getString(R.string.logout_dialog_message));
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setPositiveButton(R.string.action_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After logout the app's launch activity is restarted as a fresh task and
                        // this activity is finished.
                        ApplicationUtil.logout(getActivity(), new AsyncUtil.AsyncTaskCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                AnalyticsTracker.trackEvent(getActivity(), "account-settings", "logout" , null);

                                String url = getString(R.string.launch_package_intent);
                                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(url);
                                // The flags are separate bits, so adding them gives the same value
                                // as combining them with |.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        });




                    }
                });
                alertDialog.show();
            }
        });

        // The "show_only_usersettings" argument hides the store-locally row and shows two extra
        // text views.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("show_only_usersettings")) {
                containerStoreImagesCheckBox.setVisibility(View.GONE);
                TextView usershare = (TextView) view.findViewById(R.id.usershare);
                TextView usershareNoti = (TextView) view.findViewById(R.id.usharenotif);
                usershare.setVisibility(View.VISIBLE);
                usershareNoti.setVisibility(View.VISIBLE);
            }
        }

    }

    public void setListener(AccountSettingsFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the discard dialog was shown, telling the caller to wait for the user's
     * choice instead of leaving.
     */
    public boolean confirmDiscardIfChanged() {
        if (hasChanges()) {
            showDiscardChangesDialog();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Fixed file in the cache directory used both as the crop output and for the saved crop
     * bitmap.
     */
    public final File getProfilePictureFile() {
        return new File(Utils.getCacheDirectory(getActivity()), "eversnap-profile.jpg");
    }

    /**
     * Fills every view from preferences and loads the stored thumbnail. Needs the bound views and
     * the inherited preferences.
     */
    public final void loadSettings() {
        // Storing images locally defaults to on and deleting photos to off when nothing has been
        // saved yet.
        boolean saveLocal = preferences.getBoolean("save_images_locally", true);
        mStoreImagesLocallyCheckBox.setChecked(saveLocal);

        boolean suggestedAlbumNotificationsEnabled = Utils.isSuggestedAlbumNotificationsEnabled(getActivity());
        suggestedAlbumNotificationsCheckBox.setChecked(suggestedAlbumNotificationsEnabled);

        deletePhotosCheckBox.setChecked(preferences.getBoolean("delete_local_images", false));




        String FN = preferences.getString("user_first_name", "");
        editFirstName.setText(FN);

        String LN = preferences.getString("user_last_name", "");
        editLastName.setText(LN);

        // An empty default means Glide is given an empty URL and only the placeholder shows.
        String profilePictureThumb = preferences.getString("user_thumb", "");

        String email = preferences.getString("user_email", "");
        editEmail.setText(email);

        // If the package lookup fails, the text keeps whatever was built so far, possibly empty.
        String versionText = "";
        try {
            versionText += "Version: " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionText += " (" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionNameTextView.setText(versionText);


        // Unlike displayProfilePicture, normal caching is used here because the thumbnail is a
        // stored URL.
        Glide.clear(profilePicture);
        Glide.with(this).load(profilePictureThumb)
                .asBitmap()
                .placeholder(R.drawable.anon)
                .format(DecodeFormat.PREFER_RGB_565)
                .thumbnail(0.1f)
                .into(profilePicture);
    }

    /**
     * Reports a change when a name field differs from its stored value or a non-blank password was
     * typed. If either stored name is missing it returns false, whatever was typed. Example:
     * stored "Ann", typed "Anna", empty password gives true.
     */
    public final boolean hasChanges() {
        String FN = preferences.getString("user_first_name", null);
        String LN = preferences.getString("user_last_name", null);
        String password = editPassword.getText().toString().trim();

        return FN != null && LN != null &&
                (!FN.equals(editFirstName.getText().toString()) ||
                        !LN.equals(editLastName.getText().toString()) ||
                        password.length() > 0);

    }

    /**
     * Starts a square 200 by 200 crop of the image if any app handles the crop action, and returns
     * whether one was started.
     */
    public final boolean cropImage(Uri imageUri) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setData(imageUri);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // return-data puts the cropped bitmap in the result intent, which code 2 in
        // onActivityResult reads.
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getProfilePictureFile()));

        // Checked first so the chooser is only shown when at least one crop activity exists;
        // otherwise the caller uses the uncropped image.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() != 0) {
            startActivityForResult(Intent.createChooser(intent, null), 2);
            return true;
        }
        return false;
    }

    /**
     * True when the user's full name is blank after trimming, or the stored thumbnail is missing,
     * empty or the anonymous picture.
     */
    public static boolean needsProfileSetup(Context context) {
        final String firstName = Utils.getUserFullName(context).trim();

        final SharedPreferences sharedPreferences = ElnorelPref.getPreferences(context);
        final String profilePictureUrl = sharedPreferences.getString("user_thumb", null);

        return TextUtils.isEmpty(firstName) ||
                TextUtils.isEmpty(profilePictureUrl) ||
                profilePictureUrl.equals(ANON_PICTURE_URL);
    }



    /**
     * Receives the outcome of the screen: saved with the parts that were sent, or dismissed for
     * any other exit.
     */
    public interface AccountSettingsFragmentListener {
        void onSettingsSaved(boolean changedAccountDetails, boolean changedProfilePicture);
        void onSettingsDismissed();
    }

}
