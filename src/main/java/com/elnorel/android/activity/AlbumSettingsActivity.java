/*
 * Shows and edits the settings of one album passed in the launching intent: title, code and
 * privacy for its owner, the mobile notification flag for everyone, and, when pro features are
 * enabled, hashtags, watermark and auto-upload options. Rows open choice, number or text dialogs.
 * These dialogs only update pending String fields and their TextViews, and store nothing. Leaving
 * through back or home goes through exitOrConfirm, which uses hasChanges to compare the pending
 * values with album, then calls saveAlbumSettings. That method writes pro settings straight to the
 * local database and starts server tasks for the owner fields and notifications.
 * TaskUpdateSettings waits for those tasks, updates the local row and finishes with a result code.
 */
package com.elnorel.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.frags.gallery.GalleryHelper;
import com.elnorel.android.gallery.models.EnumAlbum.AlbumSettings;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.rest.RestRequest;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.DeleteAlbumTask;
import com.elnorel.android.task.UpdateAlbumSettingsTask;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.TextValidator;
import com.elnorel.android.util.ElnorelAPI;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The pending String fields below hold the user's unsaved choices, while album keeps the last
 * saved values. hasChanges and saveAlbumSettings decide what to persist by comparing the two, so
 * any new setting needs both a pending field and a comparison in each of those methods.
 */
public class AlbumSettingsActivity extends EversnapBaseActivity implements View.OnClickListener, Serializable {
	public LinearLayout layoutAlbumHashtags;

	public TextView editAlbumAutouploadTimer;

    public LinearLayout layoutProFeaturesSelect;

	public TextView editAlbumAutouploadPhotoPerUpload;

	public LinearLayout layoutAlbumUploadConnection;

	public LinearLayout layoutAlbumAutoupload;

	public LinearLayout layoutAlbumUploadConnectionNumPhotos;

	public LinearLayout layoutAlbumUploadConnectionDuration;

	public LinearLayout layoutAlbumWatermark;

    public LinearLayout llAlbumPrivacy;

	public TextView editAlbumHashtags;

	public TextView editAlbumWatermark;

	public TextView editAlbumAutoupload;

	public TextView editAlbumUploadConnection;

	public CheckBox checkBoxDeletePhotoAfterUpload;

    public TextView tvAlbumPrivacy;

	/**
	 * One MATCH_PARENT by WRAP_CONTENT params object shared by the value views, the dialog
	 * containers and their inputs.
	 */
	public LinearLayout.LayoutParams layoutParams;
	/**
	 * These views are built in code rather than inflated. saveAlbumSettings reads the SSID and
	 * password to store from the value views. The label views are created once and reattached to
	 * each edit dialog that needs them.
	 */
	public TextView valueUploadSsid;
	public TextView valueUploadPassword;
	public TextView labelUploadSsid;
	public TextView labelUploadPassword;
	public TextView labelPhotosPerUpload;
	public TextView labelTimerMinutes;

	/**
	 * Pending upload settings. They are filled from album only when pro features are enabled and
	 * stay null otherwise, which is why hasChanges reads them only in its pro branch.
	 */
	public String hashtags;
	public String watermark;
	public String autoupload;
	public String photosPerUpload;
	public String timer;
	public String uploadConnection;
	public String uploadSsid;
	public String uploadPassword;

    // Album settings
	public LinearLayout llAlbumSettings;
	public CheckBox checkBoxNotify;
	public TextView editAlbumTitle;
	public TextView editAlbumCode;
	public Button btnPublic;
	public Button btnPrivate;
	public Button btnFriendsOnly;

	/**
	 * Album received through the intent extra. Save paths overwrite its fields once storage or the
	 * server accepts new values, so after a save it mirrors the stored state.
	 */
	public Album album;

	/**
	 * Pending title and code for the owner-only text dialogs. hasChanges compares them with album
	 * after falling back to album's values when they are empty.
	 */
	public String albumTitle;
	public String albumCode;

	/**
	 * Album the local database reports as the current user's auto-upload album. resetAutoupload
	 * refreshes it and disableAutoupload(true) switches that album off.
	 */
	public Album dbAlbum;
	/**
	 * Built in onCreate only when pro features are enabled. Yes calls disableAutoupload(true) and
	 * No calls disableAutoupload(false), so resetAutoupload can reuse it with a fresh message each
	 * time.
	 */
	public AlertDialog.Builder alertBuilder;

	/**
	 * Kept as fields so the progress dialog's cancel listener in saveAlbumSettings can reach them.
	 * They stay null until saveAlbumSettings starts them, and TaskUpdateSettings skips a null
	 * task.
	 */
	public UpdateNofiticationSettings notificationUpdateTask;

	public UpdateAlbumSettingsTask albumUpdateTask;

    /**
     * View id of the last privacy button passed to onAlbumPrivacyClicked. It is 0 until one is
     * passed, and getSelectedPrivacy maps 0 to Public.
     */
    public int selectedPrivacyId;

    public DrawerLayout drawerLayout;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the keyboard hidden when the screen opens. showEditDialog asks for it again inside
		// its own dialog.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_album_settings);

		ButterKnife.bind(this);

		addOfflineView(llAlbumSettings);

		setupNavigation(llAlbumSettings, drawerLayout);
		getSupportActionBar().hide();

		Intent intent = getIntent();
		// Every later step in onCreate dereferences album, so the launching intent must carry this
		// extra.
		album = intent.getParcelableExtra(AlbumSettings.ALBUM_ITEM.getValue());

		LinearLayout layoutAlbumTitle     = (LinearLayout) findViewById(R.id.layoutAlbumTitle);
		LinearLayout layoutAlbumCode      = (LinearLayout) findViewById(R.id.layoutAlbumCode);

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
													 LinearLayout.LayoutParams.WRAP_CONTENT);

		valueUploadSsid = new TextView(getApplicationContext());
		valueUploadSsid.setLayoutParams(layoutParams);
		valueUploadSsid.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		labelUploadSsid = new TextView(this);
		labelUploadSsid.setPadding(10, 0, 0, 0);
		labelUploadSsid.setText(R.string.label_ssid);

		valueUploadPassword = new TextView(getApplicationContext());
		valueUploadPassword.setLayoutParams(layoutParams);
		valueUploadPassword.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		labelUploadPassword = new TextView(this);
		labelUploadPassword.setPadding(10, 0, 0, 0);
		labelUploadPassword.setText(R.string.label_password);

		labelPhotosPerUpload = new TextView(this);
		labelPhotosPerUpload.setPadding(10, 0, 0, 0);
		labelPhotosPerUpload.setText(R.string.label_photos);

		labelTimerMinutes = new TextView(this);
		labelTimerMinutes.setPadding(10, 0, 0, 0);
		labelTimerMinutes.setText(R.string.label_minutes);

		RelativeLayout layoutAlbumDeletePhotoAfterUpload =
				(RelativeLayout) findViewById(R.id.layoutAlbumDeletePhotoAfterUpload);
		RelativeLayout layoutAlbumNotify         = (RelativeLayout) findViewById(R.id.layoutAlbumNotify);

		// The checkbox starts at the stored mobile flag, so toggling it away and back again leaves
		// notifyChanged false in hasChanges.
		checkBoxNotify.setChecked(album.isNotifMobile());

		Button deleteAlbum = (Button) findViewById(R.id.btnDeleteAlbum);
		Button leaveAlbum = (Button) findViewById(R.id.btnLeaveAlbum);

		layoutAlbumNotify.setOnClickListener(this);
		deleteAlbum.setOnClickListener(this);
		leaveAlbum.setOnClickListener(this);

		// The owner can edit title, code and privacy and delete the album;
		// other members can only leave it
		if(!album.isOwnedBy(tempUserId)) {
            // Non-owners get no click listener on the title and code rows, so they can never open
            // those dialogs. Their selectedPrivacyId stays 0.
            findViewById(R.id.llAlbumPrivacy).setVisibility(View.GONE);
            llAlbumPrivacy.setVisibility(View.GONE);
            tvAlbumPrivacy.setVisibility(View.GONE);
			deleteAlbum.setVisibility(View.GONE);
			leaveAlbum.setVisibility(View.VISIBLE);
		} else {
            layoutAlbumTitle.setOnClickListener(this);
            layoutAlbumCode.setOnClickListener(this);
			deleteAlbum.setVisibility(View.VISIBLE);
			leaveAlbum.setVisibility(View.GONE);

            // set current privacy
            switch (album.getPrivacy()) {
                case FriendsOnly:
                    onAlbumPrivacyClicked(btnFriendsOnly);
                    break;
                case Public:
                    onAlbumPrivacyClicked(btnPublic);
                    break;
                case Secret:
                    onAlbumPrivacyClicked(btnPrivate);
                    break;
            }
		}

		// With pro features off, the pro rows keep no click listeners and their pending fields
		// stay null. saveAlbumSettings and hasChanges skip them under the same flag.
		if (EversnapApplication.proFeaturesEnabled == false) findViewById(R.id.layoutProFeaturesTitle).setVisibility(View.GONE);
		else {
			layoutAlbumHashtags.setOnClickListener(this);
			layoutAlbumWatermark.setOnClickListener(this);
			layoutAlbumAutoupload.setOnClickListener(this);
			layoutAlbumUploadConnection.setOnClickListener(this);
			layoutAlbumDeletePhotoAfterUpload.setOnClickListener(this);

			layoutAlbumUploadConnectionNumPhotos
					.setOnClickListener(this);
			layoutAlbumUploadConnectionDuration
					.setOnClickListener(this);

			editAlbumHashtags.setText(album.getHashtags());

			hashtags = album.getHashtags();

			watermark = album.getWatermark();
			// An empty stored watermark is shown as the off value. Because hasChanges ignores
			// fields whose stored value is empty, this substitution alone does not count as a
			// change.
			if (watermark.isEmpty()) watermark = AlbumSettings.WATERMARK_OFF.getValue();

			editAlbumWatermark.setText(watermark);

			autoupload = album.getAutoupload();
			if (autoupload.isEmpty()) autoupload = AlbumSettings.WATERMARK_OFF.getValue();

			editAlbumAutoupload.setText(autoupload);

			photosPerUpload = album.getAutouploadPhotoPerUpload();
			// Empty stored counts default to "1". For example, an album with no timer shows 1 in
			// the timer row and starts the number dialog flow from 1.
			if (photosPerUpload.isEmpty()) photosPerUpload = "1";

			editAlbumAutouploadPhotoPerUpload.setText(photosPerUpload);

			timer = album.getAutouploadTimer();
			if (timer.isEmpty()) timer = "1";

			editAlbumAutouploadTimer.setText(timer);

			uploadConnection = album.getUploadConnection();
			uploadConnection = album.getUploadConnection();

			editAlbumUploadConnection.setText(uploadConnection);

			uploadSsid = album.getUploadConnectionSSID();
			valueUploadSsid.setText(uploadSsid);

			uploadPassword = album.getUploadConnectionPWD();
			valueUploadPassword.setText(uploadPassword);

			checkBoxDeletePhotoAfterUpload.setChecked(album
					.isDeleteMediaAfterUpload());

			// Must run after autoupload is assigned above, because updateConnectionVisibility
			// calls equals on it.
			updateConnectionVisibility();

			// Read now so resetAutoupload has a value even before its own refresh. resetAutoupload
			// reloads it anyway before use.
			dbAlbum = DBCommand.getAutoUploadAlbum(
					getApplicationContext(), tempUserId);

			alertBuilder = new AlertDialog.Builder(
					AlbumSettingsActivity.this)
					.setPositiveButton(
							R.string.yes_continue,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									disableAutoupload(true);
								}
							})
					.setNegativeButton(R.string.dialog_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									disableAutoupload(false);
								}
							});
		}

        // Set the edit Text
        editAlbumTitle.setText(album.getTitle());
        // Title and code are shown to every member, even though only owners can edit them.
        editAlbumCode.setText(album.getCode());

        albumTitle = album.getTitle();
        albumCode = album.getCode();

		// Gives the title dialog a non-empty starting value when the album has no title.
		if (TextUtils.isEmpty(albumTitle)) albumTitle = getString(R.string.null_album_title);

        // An extra flag opens the code dialog at once. performClick goes through onClick exactly
        // like a tap, so for non-owners, whose code row has no listener, nothing opens.
        if (getIntent() != null) {
            Bundle b = getIntent().getExtras();
            if (b != null && b.getBoolean("show_album_code_album_settings", false)) {
                layoutAlbumCode.performClick();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home action saves straight away with no prompt. Only back presses reach the
                // save, discard or cancel dialog.
                exitOrConfirm(false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Handles clicks on the settings rows and on the delete/leave buttons
	@Override
	public void onClick(View v) {
		// Choice, number and toggle rows act directly. Text rows only fill the dialog title,
		// target views, hints and type codes, and the enableHashtagFirst flag then sends them to
		// showEditDialog. The arrays start empty for the rows that do not use them.
		int _id = v.getId();

		int[] type 							 = {};
		String dialogTitle 					 = "";
		String[] hint 						 = {};

		TextView[] edit = {};

		boolean enableHashtagFirst		 = false;

		switch (_id) {
		case R.id.layout_album_autoupload:
			showChoiceDialog(getString(R.string.title_choose_autoupdate));
			break;

		case R.id.layoutAlbumCode:
			dialogTitle = getString(R.string.album_settings_code);
			edit 		= new TextView[] { editAlbumCode };
			hint 		= new String[] { getString(R.string.enter_event_code) };
			// Type 2 makes the edit dialog prefill albumCode and run the alphanumeric and length
			// checks on save.
			type 		= new int[] { 2 };
			enableHashtagFirst = true;
			break;

		case R.id.layoutAlbumDeletePhotoAfterUpload:
			checkBoxDeletePhotoAfterUpload.toggle();
			break;

		case R.id.layout_album_hashtags:
			dialogTitle = getString(R.string.title_album_hashtags);
			edit 		= new TextView[] { editAlbumHashtags };
			hint 	 	= new String[] { getString(R.string.enter_album_hashtags) };
			type 		= new int[] { 3 };
			enableHashtagFirst = true;
			break;

		case R.id.layoutAlbumNotify:
			checkBoxNotify.toggle();
			break;

		case R.id.layoutAlbumTitle:
			dialogTitle = getString(R.string.album_settings_title);
			edit 		= new TextView[] { editAlbumTitle };
			hint 		= new String[] { getString(R.string.enter_album_title) };
			type 		= new int[] { 1 };
			enableHashtagFirst = true;
			break;

		case R.id.layout_album_upload_connection:
			showChoiceDialog(getString(R.string.title_choose_auto_connection));
			break;

		case R.id.layout_album_upload_connection_duration:
			// Flag 1 makes showNumberDialog store the result as the timer in minutes.
			showNumberDialog(getString(R.string.title_timer), 1);
			break;

		case R.id.layout_album_upload_connection_num_photos:
			// Flag 0 makes showNumberDialog store the result as photos per upload.
			showNumberDialog(getString(R.string.title_num_photo), 0);
			break;

		case R.id.layout_album_watermark:
			showChoiceDialog(getString(R.string.title_choose_watermark));
			break;

		case R.id.btnLeaveAlbum:
			// Leaving is confirmed first. LeaveAlbumTask then calls the server, removes the local
			// copy and finishes this activity with a result code.
			new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_leave_album)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.trackEvent(AlbumSettingsActivity.this, "album-settings", "album-leave", null);
                        new LeaveAlbumTask(AlbumSettingsActivity.this).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
			break;

		case R.id.btnDeleteAlbum:
			new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_album)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.trackEvent(AlbumSettingsActivity.this, "album-settings", "album-delete", null);
                        // The callback treats a non-null result as success, setting result 112,
                        // and null as failure, setting -113. The activity finishes in both cases.
                        new DeleteAlbumTask(AlbumSettingsActivity.this, album, new AsyncUtil.AsyncTaskCallback<String>() {
                            @Override
                            public void onResult(String result) {
                                Intent intent = new Intent();
                                if (result != null) {
                                    setResult(112, intent);
                                } else {
                                    setResult(-113, intent);
                                }
                                finish();
                            }
                        }).execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
			break;

		default:
			enableHashtagFirst = true;
			break;
		}

		if (enableHashtagFirst) {
			showEditDialog(type, dialogTitle, edit, hint);
		}
	}

	public void onBackButtonClicked() {
		onBackPressed();
	}

    /**
     * Any id other than the friends-only and private buttons, including the initial 0, maps to
     * Public.
     */
    public final Album.PrivacyAlbum getSelectedPrivacy() {
        switch (selectedPrivacyId) {
            case R.id.btn_friends_only:
                return Album.PrivacyAlbum.FriendsOnly;
            case R.id.btn_private:
                return Album.PrivacyAlbum.Secret;
            default:
                return Album.PrivacyAlbum.Public;
        }
    }

	/**
	 * The three checks are independent, so an autoupload value matching none of them leaves the
	 * rows as they were. Off hides all three rows, the as-soon-as-possible value shows only the
	 * connection row, and the regularly value shows all three.
	 */
	public final void updateConnectionVisibility () {
		if (autoupload.equals(AlbumSettings.AUTOUPLOAD_OFF.getValue())) {
			setLayoutVisibility(layoutAlbumUploadConnection, 0);
			setLayoutVisibility(layoutAlbumUploadConnectionNumPhotos, 0);
			setLayoutVisibility(layoutAlbumUploadConnectionDuration, 0);
		}
		if (autoupload.equals(getString(R.string.as_soon_as_possible))) {
			setLayoutVisibility(layoutAlbumUploadConnection, 1);
			setLayoutVisibility(layoutAlbumUploadConnectionNumPhotos, 0);
			setLayoutVisibility(layoutAlbumUploadConnectionDuration, 0);
		}
		if (autoupload.equals(getString(R.string.button_regularly))) {
			setLayoutVisibility(layoutAlbumUploadConnection, 1);
			setLayoutVisibility(layoutAlbumUploadConnectionNumPhotos, 1);
			setLayoutVisibility(layoutAlbumUploadConnectionDuration, 1);
		}
	}

	//******************************************************
	// Show Dialogs
	//******************************************************

	public final void showChoiceDialog(String _title) {
		// The requested dialog is chosen by comparing _title with string resources. The click
		// handler below later branches on the resolved dialog title, so both strings must stay
		// consistent for a choice to reach the right field.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] choices;
		int checkedItem 	= 0;
		String dialogTitle;

		// Preselect the choice that matches the current value
		if (_title.equals(getString(R.string.title_choose_autoupdate))) {
			choices 		= new CharSequence[3];
			dialogTitle 	= getString(R.string.dialog_title_autoupload);
			choices[0] 		= getString(R.string.button_off);
			choices[1] 		= getString(R.string.as_soon_as_possible);
			choices[2] 		= getString(R.string.button_regularly);

			// For example, an autoupload of the as-soon-as-possible string preselects index 1. Any
			// other value that is not off preselects index 2 (regularly), and off keeps index 0.
			if (!autoupload.equals(AlbumSettings.AUTOUPLOAD_OFF.getValue())) {
				if (autoupload.equals(getString(R.string.as_soon_as_possible))) {
					checkedItem = 1;

				} else {
					checkedItem = 2;
				}
			}

		} else if (_title.equals(getString(R.string.title_choose_watermark))) {
			choices 		= new CharSequence[2];

			dialogTitle 	= getString(R.string.dialog_title_watermark);
			choices[0] 		= getString(R.string.button_off);
			choices[1] 		= getString(R.string.button_watermark);

			// The eversnap watermark value preselects index 1, and the off value keeps index 0.
			if (!watermark.equals(AlbumSettings.WATERMARK_OFF.getValue())) {
				if (watermark.equals(AlbumSettings.WATERMARK_EVERSNAP.getValue())) {
					checkedItem = 1;
				} else {
					checkedItem = 2;
				}
			}

		} else if (_title.equals(getString(R.string.title_choose_auto_connection))) {
			// The auto-connection dialog offers only the auto value, so checkedItem stays 0.
			choices 	= new CharSequence[1];
			dialogTitle = getString(R.string.dialog_title_upload_connection);
			choices[0] 	= getString(R.string.auto_fix);

		} else {
			// Reached by any title not matched above. It adds a manual connection choice and
			// preselects it whenever the pending connection is not the auto value.
			choices 		= new CharSequence[2];
			dialogTitle 	= getString(R.string.dialog_title_upload_connection);
			choices[0] 		= getString(R.string.auto_fix);
			choices[1] 		= getString(R.string.button_upload_connection);

			if (!uploadConnection.equals(getString(R.string.auto_fix)))
				checkedItem = 1;
		}

		// Copied into a final local so the anonymous listener can read it.
		final String title     = dialogTitle;

		builder.setTitle(title)
			.setSingleChoiceItems(choices, checkedItem, new DialogInterface.OnClickListener() {
												  				@Override
												  				public void onClick(DialogInterface dialog, int which) {
																	// which is the index of the tapped choice, so the
																	// same index means different settings in each
																	// dialog. The title check picks which field it
																	// applies to.
																	switch (which) {
																		case 0: // First choice
																			if (title.equals(getString(R.string.dialog_title_watermark))) {
																				watermark = AlbumSettings.WATERMARK_OFF.getValue();
																				editAlbumWatermark.setText(watermark);
																			} else if (title.equals(getString(R.string.dialog_title_autoupload))) {
																				autoupload = AlbumSettings.AUTOUPLOAD_OFF.getValue();
																				editAlbumAutoupload.setText(autoupload);
																				updateConnectionVisibility();
																			} else if (title.equals(getString(R.string.dialog_title_upload_connection))) {
																				uploadConnection = getString(R.string.auto_fix);
																				editAlbumUploadConnection.setText(uploadConnection);
																			}
																			break;

																		case 1: // Watermark on or
																				// As soon as possible
																			if (title.equals(getString(R.string.dialog_title_watermark))) {
																				watermark = AlbumSettings.WATERMARK_EVERSNAP.getValue();
																				editAlbumWatermark.setText(watermark);
																			} else if (title.equals(getString(R.string.dialog_title_autoupload))) {
																				// resetAutoupload either shows the new value at once
																				// or first asks to switch off the other album's
																				// auto-upload.
																				autoupload = getString(R.string.as_soon_as_possible);
																				resetAutoupload();
																			}
																			break;

																		case 2: // Case: Regularly
																			if (title.equals(getString(R.string.dialog_title_autoupload))) {
																				autoupload = getString(R.string.button_regularly);
																				resetAutoupload();
																			}
																			break;
																	}

																	// Any tap, including one on the index 1 choice of
																	// the single-choice connection dialog, closes the
																	// dialog.
																	dialog.dismiss();
																}
            }).show();
	}

	// _flag: 0 = photos per upload, 1 = timer in minutes
	public final void showNumberDialog (String _dialogTitle, final int _flag) {
		// Prompts for one positive integer and stores it as text in photosPerUpload (flag 0) or
		// timer (flag 1), along with its TextView.
		AlertDialog.Builder builder 	   = new AlertDialog.Builder(this);
		LinearLayout container = new LinearLayout(getApplicationContext());
		        container.setLayoutParams(layoutParams);

		// Set an EditText view to get user input
		container.setOrientation(LinearLayout.VERTICAL);
		final EditText input   = new EditText(this);
				 input.setInputType(InputType.TYPE_CLASS_NUMBER);
				 input.setLayoutParams(layoutParams);
				 input.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		container.addView(input);

		builder.setView(container)
			   .setTitle(_dialogTitle)
			   .setPositiveButton(R.string.dialog_ok,
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int whichButton) {
										  String val = input.getText().toString();
										  // Empty input changes nothing. Any other input is
										  // stored, with invalid values replaced by 1.
										  if (!TextUtils.isEmpty(val)) {
											  // Worked cases: "5" stores 5. "0" or "-3" shows the
											  // zero toast and stores 1. Text too large for an
											  // int, such as "99999999999", throws
											  // NumberFormatException, shows the invalid toast and
											  // keeps the initial 1.
											  int value = 1;
											  try {
												  value = Integer.parseInt(val);
												  if (value <= 0) {
													  CustomToastUtil.showToastResource(AlbumSettingsActivity.this, R.string.msg_invalid_value_zero, Toast.LENGTH_SHORT);
													  value = 1;
												  }
											  } catch (NumberFormatException e) {
												  CustomToastUtil.showToastResource(AlbumSettingsActivity.this, R.string.msg_invalid_value, Toast.LENGTH_SHORT);
											  }
											  switch (_flag) {
												  case 0:
													  photosPerUpload = "" + value;
													  editAlbumAutouploadPhotoPerUpload.setText(photosPerUpload);
													  break;

												 case 1:
													 timer = "" + value;
													 editAlbumAutouploadTimer.setText(timer);
													 break;
											  }
											  dialog.dismiss();
										  }
									  }
								  })
			   .setNegativeButton(R.string.cancel,
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int whichButton) {
										  dialog.cancel();
									  }
								  })
			   .show();
	}

	// Edit types: 1 title, 2 code, 3 hashtags, 4 SSID, 5 password,
	// 6 photos per upload, 7 timer
	public final void showEditDialog (final int[] flags, String title, final TextView[] edit, final String[] hint) {
		// Each index i pairs flags[i], edit[i] and hint[i] with one EditText, so the arrays must
		// have equal length. flags[0] alone chooses the prefill and labels. Types 4, 6 and 7 fill
		// values[1] and therefore need at least two entries. The callers shown here pass
		// single-entry arrays for types 1 to 3.
		AlertDialog.Builder builder 		   = new AlertDialog.Builder(this);

		final EditText inputs[] 			   = new EditText[flags.length];
		LinearLayout container 				   = new LinearLayout(getApplicationContext());
				 	 container.setLayoutParams(layoutParams);

		boolean showTopLabels = true;
		boolean showBottomLabels;

		// Set an EditText view to get user
		// input
		container.setOrientation(LinearLayout.VERTICAL);

		final TextView[] labelsConnectionTop = new TextView[] { labelUploadSsid, labelUploadPassword };
		final TextView[] labelsConnectionBot = new TextView[] { labelPhotosPerUpload, labelTimerMinutes };

		// The inputs array and values array both take their length from flags, so prefill, labels
		// and saving all walk the same indices.
		for (int i=0; i<inputs.length; i++) inputs[i] = new EditText(this);

		final String values[] = new String[inputs.length];
		// Only the first type code decides the layout. Later codes only matter when saving.
		final int type = flags[0];

		switch (type) {
			case 1:
				values[0] = albumTitle;
				showTopLabels = false;
				showBottomLabels = false;
				break;
			case 2:
				values[0] = albumCode;
				showTopLabels = false;
				showBottomLabels = false;
				break;
			case 3:
				values[0] = hashtags;
				showTopLabels = false;
				showBottomLabels = false;
				break;

			case 4:
				values[0] = uploadSsid;
				values[1] = uploadPassword;
				showBottomLabels = false;
				break;

			case 6:
			case 7:
				values[0] = photosPerUpload;
				values[1] = timer;
				showTopLabels = false;
				showBottomLabels = true;
				break;

			default:
				showTopLabels = false;
				showBottomLabels = false;
				break;
		}

		for (int i = 0; i < values.length; i++) {
			inputs[i].append(values[i]);

			// Types 6 and 7 restrict every input to digits, so the counts can later be passed to
			// Integer.parseInt.
			if (flags[0] == 6)
				inputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			if (flags[0] == 7)
				inputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);

			// A view can have only one parent, and the shared label views may still belong to an
			// earlier dialog's container, so they are detached before being added again.
			if (showTopLabels) {
				if (labelsConnectionTop[i].getParent() != null)
					 ((ViewGroup) labelsConnectionTop[i].getParent()).removeView(labelsConnectionTop[i]);
				container.addView(labelsConnectionTop[i]);
			}

			if (showBottomLabels) {
				if (labelsConnectionBot[i].getParent() != null)
					 ((ViewGroup) labelsConnectionBot[i].getParent()).removeView(labelsConnectionBot[i]);
				container.addView(labelsConnectionBot[i]);
			}

			container.addView(inputs[i]);
		}

		// On OK each input is trimmed. An empty value is accepted only when flags[0] is 3 to 7.
		// For title and code an empty value shows that row's hint as a toast and keeps the old
		// value.
		final AlertDialog dialog = builder.setView(container).setTitle(title).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean client_saveSettings = false;
				String[] valsNew = new String[inputs.length];
				for (int i = 0; i < flags.length; i++) {
					valsNew[i] = inputs[i].getText().toString().trim();

					if (!TextUtils.isEmpty(valsNew[i])
							|| (flags[0] == 3)
							|| (flags[0] == 6)
							|| (flags[0] == 7)
							|| (flags[0] == 4)
							|| (flags[0] == 5)) {
                            int _id = flags[i];
                            switch (_id) {
                                case 1:
                                    albumTitle = valsNew[i];
                                    break;
                                case 2:
                                    // Code checks run in order: not alphanumeric or too short
                                    // reverts the displayed text to albumCode. Too long is cut to
                                    // TextValidator.MAX_CODE_LENGTH characters, then stored and
                                    // shown. An input passing all checks is stored as is.
                                    if (!TextValidator.isAlphanumeric(valsNew[i])) {
                                        CustomToastUtil.showToastResource(AlbumSettingsActivity.this, R.string.msg_alphanumeric_event_code, Toast.LENGTH_SHORT);
                                        valsNew[i] = albumCode;
                                    } else if (!TextValidator.hasMinimumLength(valsNew[i])) {
                                        CustomToastUtil.showToastResource(AlbumSettingsActivity.this, R.string.msg_ten_digit, Toast.LENGTH_SHORT);
                                        valsNew[i] = albumCode;
                                    } else if (!TextValidator.isWithinMaxLength(valsNew[i])) {
                                        CustomToastUtil.showToastMessage(AlbumSettingsActivity.this, getString(R.string.msg_eighteen_length, TextValidator.MAX_CODE_LENGTH), Toast.LENGTH_SHORT);
                                        valsNew[i] = valsNew[i].substring(0, Math.min(TextValidator.MAX_CODE_LENGTH, valsNew[i].length()));
                                        albumCode = valsNew[i];
                                    } else {
                                        albumCode = valsNew[i];
                                    }
                                    break;

                                case 3:
                                    hashtags = valsNew[i];
                                    break;

                                case 4:
                                    uploadSsid = valsNew[i];
                                    editAlbumUploadConnection.setText(uploadSsid);
                                    break;

                                case 5:
                                    uploadPassword = valsNew[i];
                                    editAlbumUploadConnection.setText(uploadSsid);
                                    break;

                                case 6:
                                    photosPerUpload = valsNew[i];
                                    client_saveSettings = true;
                                    // Type 6 replaces the auto-upload row text and type 7 appends
                                    // to it. With photos 5 then timer 10 in one dialog, the row
                                    // reads "Every 5 photos - 10 Minutes Timer".
                                    editAlbumAutoupload.setText("Every " + photosPerUpload + " photos");
                                    break;

                                case 7:
                                    timer = valsNew[i];
                                    client_saveSettings = true;
                                    editAlbumAutoupload.append(" - " + timer + " Minutes Timer");
                                    break;
                            }

							// Once set, client_saveSettings stays true for the remaining inputs of
							// the same dialog. On a mobile network the device is first asked to
							// switch to Wi-Fi, then the album folder is set up again with the new
							// counts.
							if (client_saveSettings) {
								if (ConnectionUtil.getNetworkTypeName(ConnectionUtil.getConnectivityManager(AlbumSettingsActivity.this))
												  .equalsIgnoreCase(ConnectionUtil.NETWORK_MOBILE)) {
									ConnectionUtil.fixWifi(AlbumSettingsActivity.this, ConnectionUtil.NETWORK_WIFI);
								}
								GalleryHelper.prepareFolder(getApplicationContext(), album.getAlbumId(), false, 0, 0);
								GalleryHelper.prepareFolder(getApplicationContext(), album.getAlbumId(), true, Integer.parseInt(photosPerUpload), Integer.parseInt(timer));
							}
							// The matching row shows the accepted, possibly reverted or shortened,
							// value.
							edit[i].setText(valsNew[i]);

						} else {
                            Toast.makeText(getApplicationContext(), hint[i], Toast.LENGTH_SHORT).show();
                        }
					}
					dialog.dismiss();
				}

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            }).show();

		// The focus listener raises the keyboard inside this dialog, overriding the always-hidden
		// mode set on the activity window in onCreate.
		inputs[0].requestFocus();
		inputs[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}

	//******************************************************
	// Handling back-press
	//******************************************************

	/*
	 * Called on back press; asks what to do with unsaved changes
	 * before leaving the activity.
	 */
	@Override
	public boolean handleBackPress() {
		// exitOrConfirm returns true on every path, so the back press is always reported as
		// handled here.
		if (exitOrConfirm(true)) return true;
		return false;
	}

	/**
	 * With no changes it finishes at once. On back it offers Save, Discard (finish without saving)
	 * or Cancel (stay). From the home action it saves directly. Returns true in every case.
	 */
	public final boolean exitOrConfirm(boolean isBackPrassed) {
        if (!hasChanges()) {
            finish();
            return true;
        }
        if (isBackPrassed) {
            new AlertDialog.Builder(AlbumSettingsActivity.this)
                    .setMessage(R.string.save_changes)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveAlbumSettings();
                        }
                    })
                    .setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            saveAlbumSettings();
        }
        return true;
	}

	/*
	 * Saves the settings for the current album and
	 * updates the database with any changes.
	 */
	public final void saveAlbumSettings() {
        // Pro values are read from the row TextViews, not the pending String fields, and each
        // changed one is written at once to the local database. Owner fields and notifications go
        // to the server through tasks. When nothing differs the activity just finishes.
        String tmpAlbumHashtags                   = "";
        String tmpAlbumWatermark                  = "";
        String tmpAlbumAutoupload                 = "";
        String tmpAlbumAutouploadPhotoPerUpload   = "";
        String tmpAlbumAutouploadTimer            = "";
        String tmpAlbumUploadConnection           = "";
        String tmpAlbumUploadConnectionSSID       = "";
        String tmpAlbumUploadConnectionPwd        = "";

		ContentValues args;
		// Cleared by any block that writes or starts a task, and it decides between finishing at
		// once and showing progress.
		boolean nothingWasEdited 	= true;

        if (EversnapApplication.proFeaturesEnabled) {
            tmpAlbumHashtags = editAlbumHashtags.getText().toString();
            tmpAlbumWatermark = editAlbumWatermark.getText().toString();
            tmpAlbumAutoupload = editAlbumAutoupload.getText().toString();
            tmpAlbumAutouploadPhotoPerUpload = editAlbumAutouploadPhotoPerUpload.getText().toString();
            tmpAlbumAutouploadTimer = editAlbumAutouploadTimer.getText().toString();
            tmpAlbumUploadConnection = editAlbumUploadConnection.getText().toString();
            tmpAlbumUploadConnectionSSID = valueUploadSsid.getText().toString();
            tmpAlbumUploadConnectionPwd = valueUploadPassword.getText().toString();

            // Update hashtags in the DB if necessary
            if (!tmpAlbumHashtags.equals(album.getHashtags())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_hashtags",                                tmpAlbumHashtags);
                DBCommand.updateAlbumSettings(getApplicationContext(),   args);
                album.setHashtags(DBCommand.getAlbum(getApplicationContext(),
                                                                 album.getAlbumId()).getHashtags());
                nothingWasEdited = false;
            }

            // Update watermark in the DB if necessary
            if (!tmpAlbumWatermark.equals(album.getWatermark())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_watermark",                               tmpAlbumWatermark);
                DBCommand.updateAlbumSettings(getApplicationContext(),  args);
                album.setWatermark(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).getWatermark());
                nothingWasEdited = false;
            }

            // Update autoupload in the DB if necessary
            if (!tmpAlbumAutoupload.equals(album.getAutoupload())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_autoupload",                              tmpAlbumAutoupload);
                DBCommand.updateAlbumSettings(getApplicationContext(), args);
                album.setAutoupload(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).getAutoupload());
                nothingWasEdited = false;
            }

            // Update autouploadPhotoPerUpload in the DB if necessary
            if (!tmpAlbumAutouploadPhotoPerUpload.equals(album.getAutouploadPhotoPerUpload())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_autouploadPhotoPerUpload",                tmpAlbumAutouploadPhotoPerUpload);
                DBCommand.updateAlbumSettings(getApplicationContext(), args);
                album.setAutouploadPhotoPerUpload(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).getAutouploadPhotoPerUpload());
                nothingWasEdited = false;
            }

            // Update autouploadTimer in the DB if necessary
            if (!tmpAlbumAutouploadTimer.equals(album.getAutouploadTimer())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_autouploadTimer",                         tmpAlbumAutouploadTimer);
                DBCommand.updateAlbumSettings(getApplicationContext(), args);
                album.setAutouploadTimer(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).getAutouploadTimer());
                nothingWasEdited = false;
            }

            // Update uploadConnection in the DB if necessary
            if (!tmpAlbumUploadConnection.equals(album.getUploadConnection())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_uploadConnection",                        tmpAlbumUploadConnection);
                DBCommand.updateAlbumSettings(getApplicationContext(), args);
                album.setUploadConnection(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).getUploadConnection());
                nothingWasEdited = false;
            }

            // Update uploadConnectionSSID in the DB if necessary
            if (!tmpAlbumUploadConnectionSSID.equals(album.getUploadConnectionSSID())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_uploadConnectionSSID",                    tmpAlbumUploadConnectionSSID);
                DBCommand.updateAlbumSettings(getApplicationContext(), args);
                album.setUploadConnectionSSID(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).getUploadConnectionSSID());
                nothingWasEdited = false;
            }

            // Update uploadConnectionPwd in the DB if necessary
            if (!tmpAlbumUploadConnectionPwd.equals(album.getUploadConnectionPWD())) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_uploadConnectionPWD",                     tmpAlbumUploadConnectionPwd);
                DBCommand.updateAlbumSettings(getApplicationContext(), args);
                album.setUploadConnectionPWD(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).getUploadConnectionPWD());
                nothingWasEdited = false;
            }

            // Check to see if we changed the deleteMediaAfterUpload state
            if (album.isDeleteMediaAfterUpload() != checkBoxDeletePhotoAfterUpload.isChecked()) {
                args = new ContentValues();
                args.put("album_id",                                      album.getAlbumId());
                args.put("album_deleteMediaAfterUpload",                  checkBoxDeletePhotoAfterUpload.isChecked());
                DBCommand.updateAlbumSettings(getApplicationContext(), args);
                album.setDeleteMediaAfterUpload(DBCommand.getAlbum(getApplicationContext(), album.getAlbumId()).isDeleteMediaAfterUpload());
                nothingWasEdited = false;
            }
        }

        // The owner may change title, code and privacy;
        // everyone may change 'notify'.
		if (album.isOwnedBy(tempUserId)) {
			// Get values from fields
			final String tmpAlbumTitle   = editAlbumTitle.getText().toString();
			final String tmpAlbumCode    = editAlbumCode.getText().toString();

			// Computed once so the comparison below and getSelectedPrivacy agree on the same
			// selection.
			boolean privacyChanged       = privacyChanged();

			Album.PrivacyAlbum privacy = getSelectedPrivacy();

			// Compare values with that in the album
			// being edited. If any value is different
			// than call the api and change the values.
			if (!tmpAlbumTitle.equals(album.getTitle()) || !tmpAlbumCode.equals(album.getCode()) || privacyChanged) {
                // The task receives the new title, code and privacy together, so changing any one
                // of them sends all three. The field reference lets the progress dialog cancel it.
                albumUpdateTask = new UpdateAlbumSettingsTask(this, album, tmpAlbumTitle, tmpAlbumCode, privacy);
                    albumUpdateTask.execute();
				nothingWasEdited = false;
			}
		}

		// Check to see if we changed the notify
		// state
		if (album.isNotifMobile() != checkBoxNotify.isChecked()) {
            // Email notifications keep the album's stored setting. Only the mobile flag follows the
            // checkbox.
            notificationUpdateTask = new UpdateNofiticationSettings(this, checkBoxNotify.isChecked(), album.isNotifEmail());
            // The email flag is passed through unchanged from album, as the comment above says,
            // and only the mobile flag follows the checkbox.
            notificationUpdateTask.execute();
			nothingWasEdited = false;
		}

		// If any values in the album were
		// changed, show a progress dialog
		// while the settings are saved.
		// Otherwise, just exit.
		if (nothingWasEdited) {
			finish();
		} else {
            // Runs on every save that changed something, even when only local pro settings were
            // edited.
            GalleryHelper.prepareAlbumFolder(getApplicationContext(), album, true);
            // Cancelling the progress dialog cancels both server tasks through the fields set
            // above.
            final ProgressDialogStoppable progressDialog = ProgressDialogStoppable.showProgress(this, null, "Updating album settings", false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AsyncUtil.cancelTask(albumUpdateTask);
                    AsyncUtil.cancelTask(notificationUpdateTask);
                }
            });
			// TaskUpdateSettings receives both task references. A null reference means that part
			// was not needed in this save.
			new TaskUpdateSettings(this, albumUpdateTask, notificationUpdateTask, progressDialog).execute();
		}
	}

	public final boolean hasChanges() {
        boolean albumEdited;

        // Empty pending values fall back to album's own, and spaces are stripped from the code
        // before comparing. For example, a pending code of "AB 12" equals a stored "AB12".
        if (TextUtils.isEmpty(albumTitle)) albumTitle = album.getTitle();

        if (TextUtils.isEmpty(albumCode)) albumCode = album.getCode();
        else albumCode = albumCode.replace(" ", "");

        // albumUpdateChanged already includes the notify check, so owners count a notify change
        // through it. notifyChanged is used alone for non-owners.
        boolean albumUpdateChanged = !albumTitle.equals(album.getTitle()) || !albumCode.equals(album.getCode()) || privacyChanged() || (album.isNotifMobile() != checkBoxNotify.isChecked());
        boolean notifyChanged      = (album.isNotifMobile() != checkBoxNotify.isChecked());

        if (EversnapApplication.proFeaturesEnabled) {
            // A pro field counts as changed only when it differs and the stored value is not
            // empty. For example, stored watermark "" with the pending off value substituted in
            // onCreate gives false, so opening and closing the screen prompts nothing.
            boolean hashtagChanged = !hashtags.equals(album.getHashtags()) && !TextUtils.isEmpty(album.getHashtags());
            boolean watermarkChanged = !watermark.equals(album.getWatermark()) && !TextUtils.isEmpty(album.getWatermark());
            boolean autoUploadChanged = !autoupload.equals(album.getAutoupload()) && !TextUtils.isEmpty(album.getAutoupload());
            boolean autouploadPhotoPerUploadChanged = !photosPerUpload.equals(album.getAutouploadPhotoPerUpload()) && !TextUtils.isEmpty(album.getAutouploadPhotoPerUpload());
            boolean autouploadTimerChanged = !timer.equals(album.getAutouploadTimer()) && !TextUtils.isEmpty(album.getAutouploadTimer());
            boolean uploadConnectionChanged = !uploadConnection.equals(album.getUploadConnection()) && !TextUtils.isEmpty(album.getUploadConnection());
            boolean uploadConnectionSSIDChanged = !uploadSsid.equals(album.getUploadConnectionSSID()) && !TextUtils.isEmpty(album.getUploadConnectionSSID());
            boolean uploadConnectionPWDChanged = !uploadPassword.equals(album.getUploadConnectionPWD()) && !TextUtils.isEmpty(album.getUploadConnectionPWD());
            boolean deleteMediaAfterUploadChanged = album.isDeleteMediaAfterUpload() != checkBoxDeletePhotoAfterUpload.isChecked();

            if (album.isOwnedBy(tempUserId)) {
                albumEdited = albumUpdateChanged || hashtagChanged || watermarkChanged || autoUploadChanged ||
                        autouploadPhotoPerUploadChanged || autouploadTimerChanged || uploadConnectionChanged || uploadConnectionSSIDChanged || uploadConnectionPWDChanged || deleteMediaAfterUploadChanged;
            } else {
                albumEdited = notifyChanged || hashtagChanged || watermarkChanged || autoUploadChanged ||
                        autouploadPhotoPerUploadChanged || autouploadTimerChanged || uploadConnectionChanged || uploadConnectionSSIDChanged || uploadConnectionPWDChanged || deleteMediaAfterUploadChanged;
            }

        } else {
            // Without pro features, owners are asked about title, code, privacy and notify, and
            // other members only about notify.
            albumEdited = album.isOwnedBy(tempUserId) ? albumUpdateChanged : notifyChanged;
        }

        return albumEdited;
    }

	/**
	 * Compares the stored privacy with the button last passed to onAlbumPrivacyClicked, so a
	 * non-owner's default of Public compares as changed when the album is not Public.
	 */
	public final boolean privacyChanged () {
		return (album.getPrivacy() != getSelectedPrivacy());
	}

    /**
     * Runs the leave request in the background under a progress dialog. The result is null on any
     * failure and "" on success, and onPostExecute turns that into result code 112 or -113 and
     * finishes the activity.
     */
    public class LeaveAlbumTask extends AsyncTask<Void, Void, String> {
		public ProgressDialogStoppable progressDialog;

		public final Activity activity;

		public LeaveAlbumTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onPreExecute () {
			super.onPreExecute();
			progressDialog = ProgressDialogStoppable.showProgress(activity, null, activity.getText(R.string.processing_request), false);
		}

		@Override
		public String doInBackground (Void... arg0) {
			try {
				RestRequest request = new RestRequest(activity);
				JSONObject o_request = new JSONObject();
				o_request.put("id", album.getAlbumId());
                // The leave event is tracked before the request is sent, so it is recorded even
                // when the request then fails.
                EverSnapMixPanel.trackLeftAlbum(AlbumSettingsActivity.this.getApplicationContext(), album.getAlbumId());
				// Passes 202 and 200 along with the body. Any exception from the request or the
				// membership delete skips the local album delete below and returns null.
				request.put(ElnorelAPI.LEAVE_ALBUM_URL, o_request, 202, 200);
                DBCommand.deleteMembership(activity, tempUserId, album.getAlbumId());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
            // The local album row is removed only after the request and membership delete both
            // succeeded.
            DBCommand.deleteAlbum(activity, album.getAlbumId());
			return "";
		}

		@Override
		public void onPostExecute (String result) {
			progressDialog.dismiss();
			if (result != null) {
				Intent intent = new Intent();
				AlbumSettingsActivity.this.setResult(112, intent);
				AlbumSettingsActivity.this.finish();
			} else {
				Intent intent = new Intent();
				AlbumSettingsActivity.this.setResult(-113, intent);
				AlbumSettingsActivity.this.finish();
			}
		}
	}

    /**
     * Sends both notification flags for the album and copies the flags returned by the server back
     * into album. Returns a fresh non-null object on success and null on any exception;
     * TaskUpdateSettings relies only on that null check.
     */
    public class UpdateNofiticationSettings extends AsyncTask<Void, Void, Object> {
		public final Activity activity;
		public final boolean mobileEnabled;
		public final boolean emailEnabled;

		public UpdateNofiticationSettings(Activity activity, boolean mobileEnabled, boolean emailEnabled) {
            this.activity = activity;
			this.mobileEnabled = mobileEnabled;
			this.emailEnabled = emailEnabled;
		}

		@Override
		public Object doInBackground (Void... params) {
            final  Object OBJECT = new Object();
			try {
				RestRequest request = new RestRequest(activity);
				JSONObject notifications = new JSONObject();
                notifications.put("email", emailEnabled);
				notifications.put("mobile", mobileEnabled);

                // Track the opt out away from album events
                if (!mobileEnabled) {
                    EverSnapMixPanel.trackUnsubscribedFromAlbum(AlbumSettingsActivity.this.getApplicationContext(), album.getAlbumId());
                }

				JSONObject data = new JSONObject();
				data.put("notifications", notifications);
                // The album id and a trailing slash are appended to the base URL.
                String url = ElnorelAPI.NOTIFICATION_SETTINGS_URL + album.getAlbumId() + "/";
				String result = request.put(url, data, 202);
				// album takes the server's answer rather than the sent flags, so the values saved
				// locally later are the ones the server confirmed.
				notifications = new JSONObject(result).getJSONObject("notifications");
				album.setNotifMobile(notifications.getBoolean("mobile"));
				album.setNotifEmail(notifications.getBoolean("email"));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return OBJECT;
		}

	}

    /**
     * Waits in the background for the two server tasks started by saveAlbumSettings, then updates
     * the local album row and closes the activity with a result on the UI thread. A null task is
     * skipped. A null result or exception from a started task marks the whole save as failed.
     */
    public class TaskUpdateSettings extends AsyncTask<Void, Void, Void> {
        public final Activity activity;
        public final UpdateAlbumSettingsTask albumTask;
        public final UpdateNofiticationSettings notificationTask;
        public final ProgressDialogStoppable progressDialog;

		public TaskUpdateSettings(Activity activity, UpdateAlbumSettingsTask albumEditTask, UpdateNofiticationSettings notificationTask,
                ProgressDialogStoppable progressDialog) {
            this.activity = activity;
			this.albumTask = albumEditTask;
            this.notificationTask = notificationTask;
			this.progressDialog = progressDialog;
		}

		@Override
		public Void doInBackground (Void... params) {
            boolean failed = false;
            Object albumTaskResult = null;
            Object notificationTaskResult = null;
            if (albumTask != null) {
                try {
                    // get() blocks this background thread until the album task finishes, so the
                    // database write below always sees its final effect on album.
                    albumTaskResult = albumTask.get();
                    if (albumTaskResult == null) failed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    albumTaskResult = null;
                    failed = true;
                }
            }
            if (notificationTask != null) {
                try {
                    notificationTaskResult = notificationTask.get();
                    if (notificationTaskResult == null) failed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    notificationTaskResult = null;
                    failed = true;
                }
            }
			if (!failed) {
                // Update album in local database
				ContentValues tmpUpdateCV = new ContentValues();
				tmpUpdateCV.put("album_id", album.getAlbumId());
                // These two checks are independent. Album columns are written only when the album
                // task ran and succeeded, and notification columns only when that task did.
                // album_id alone is always included as the key.
                if (albumTaskResult != null) {
                    tmpUpdateCV.put("album_code", album.getCode());
                    tmpUpdateCV.put("title", album.getTitle());
                    tmpUpdateCV.put("album_hashtags", album.getHashtags());
                    tmpUpdateCV.put("album_watermark", album.getWatermark());
                    tmpUpdateCV.put("album_autoupload", album.getAutoupload());
                    tmpUpdateCV.put("album_autouploadPhotoPerUpload", album.getAutouploadPhotoPerUpload());
                    tmpUpdateCV.put("album_autouploadTimer", album.getAutouploadTimer());
                    tmpUpdateCV.put("album_uploadConnection", album.getUploadConnection());
                    tmpUpdateCV.put("album_uploadConnectionSSID", album.getUploadConnectionSSID());
                    tmpUpdateCV.put("album_uploadConnectionPWD", album.getUploadConnectionPWD());
                    tmpUpdateCV.put("album_deleteMediaAfterUpload", album.isDeleteMediaAfterUpload());
                    tmpUpdateCV.put("privacy", album.getPrivacy().getCode());
                } if (notificationTaskResult != null) {
                    tmpUpdateCV.put("notif_email", album.isNotifEmail());
                    tmpUpdateCV.put("notif_mobile", album.isNotifMobile());
                }
				DBCommand.updateAlbumByName(AlbumSettingsActivity.this, tmpUpdateCV);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						// Send an intent back with the updated album settings
						Intent intent = new Intent();
						// -1 equals Activity.RESULT_OK. The album extra is put on the same Intent
						// object already passed to setResult, so the caller still receives the
						// updated album.
						AlbumSettingsActivity.this.setResult(-1, intent);
						intent.putExtra(AlbumSettings.ALBUM_ITEM.getValue(), album);

						AlbumSettingsActivity.this.finish();
					}
				});
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						// Report the failure to the caller
						Intent intent = new Intent();
						// A failure of either task returns -113 without touching the local row.
						// Pro settings written earlier in saveAlbumSettings stay in the database.
						AlbumSettingsActivity.this.setResult(-113, intent);

						AlbumSettingsActivity.this.finish();
					}
				});
			}

			return null;
		}
	}

	@Override
	public void onStart () {
		super.onStart();

		// Analytics
		EasyTracker.getInstance(this).activityStart(this);
        // Records the screen view each time the activity becomes visible, not only on creation.
        AnalyticsTracker.trackScreen(this, "album-settings");
	}

	@Override
	public void onStop () {
		super.onStop();

		// Analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

    /**
     * Clears all three highlights first, so exactly one button ends up highlighted, then records
     * the id used by getSelectedPrivacy and shows the matching description. An id outside the
     * three leaves none highlighted.
     */
    public void onAlbumPrivacyClicked(View v) {
        btnPublic.setBackgroundResource(R.drawable.noshape);
        btnFriendsOnly.setBackgroundResource(R.drawable.noshape);
        btnPrivate.setBackgroundResource(R.drawable.noshape);
        selectedPrivacyId = v.getId();

        switch (v.getId()) {
            case R.id.btn_friends_only:
                btnFriendsOnly.setBackgroundResource(R.color.bg_transparent_border);
                tvAlbumPrivacy.setText(R.string.desc_privacy_friends_only);
                break;
            case R.id.btn_public:
                btnPublic.setBackgroundResource(R.color.bg_transparent_border);
                tvAlbumPrivacy.setText(R.string.desc_privacy_public);
                break;
            case R.id.btn_private:                btnPrivate.setBackgroundResource(R.color.bg_transparent_border);
                tvAlbumPrivacy.setText(R.string.desc_privacy_secret);
                break;
        }
    }

    /**
     * When the database names a different album as the user's auto-upload album, the alert asks
     * whether to switch that one off. Otherwise the new value is applied at once: the connection
     * resets to the auto value and delete-after-upload is checked. dbAlbum null or equal to this
     * album both take that second path.
     */
    public final void resetAutoupload() {
        dbAlbum = DBCommand.getAutoUploadAlbum(getApplicationContext(), tempUserId);
        if (dbAlbum != null && dbAlbum.getAlbumId() != album.getAlbumId()) {
            alertBuilder.setMessage(getString(R.string.configured_upload_connection_activity)
                    + " '" + dbAlbum.getTitle() + "' " + getString(R.string.to_disable_autoupload_activity));
            alertBuilder.show();
        } else {
            editAlbumAutoupload.setText(autoupload);
            uploadConnection = getString(R.string.auto_fix);
            editAlbumUploadConnection.setText(uploadConnection);
            checkBoxDeletePhotoAfterUpload.setChecked(true);
            updateConnectionVisibility();
        }
    }

    /**
     * true switches the other album's auto-upload off directly in the database, then applies this
     * album's pending choice as resetAutoupload would. false drops this album's choice back to the
     * off value, leaving the other album untouched.
     */
    public final void disableAutoupload(boolean flag) {
        if (flag) {
            ContentValues config = new ContentValues();
            config.put("album_id",             dbAlbum.getAlbumId());
            config.put("album_autoupload",     AlbumSettings.AUTOUPLOAD_OFF.getValue());

            DBCommand.updateAlbumSettings(getApplicationContext(), config);
            editAlbumAutoupload.setText(autoupload);
            uploadConnection = getString(R.string.auto_fix);
            editAlbumUploadConnection.setText(uploadConnection);
            checkBoxDeletePhotoAfterUpload.setChecked(true);
            updateConnectionVisibility();

        } else {
            autoupload = AlbumSettings.AUTOUPLOAD_OFF.getValue();
            editAlbumAutoupload.setText(autoupload);
        }
    }

    // visibility: 0 hides the layout, 1 shows it
    public final void setLayoutVisibility(LinearLayout layout, int visibility) {
        if (visibility == 0) {
            layout.setVisibility(View.GONE);
        } else if (visibility == 1) {
            layout.setVisibility(View.VISIBLE);
        }
        layout.invalidate();
    }

}
