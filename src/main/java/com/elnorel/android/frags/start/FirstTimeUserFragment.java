package com.elnorel.android.frags.start;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elnorel.android.R;
import com.elnorel.android.activity.EversnapDrawerActivity;
import com.elnorel.android.frags.drawertabs.SuggestedAlbumFragment;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.task.JoinAlbumTask;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;

/**
 * A dialog where a new user joins an album by typing an invite code, with suggested albums shown
 * in an embedded child fragment.
 */
public class FirstTimeUserFragment extends DialogFragment {

	private EditText inviteCodeInput;
	private Button joinButton;
	private JoinAlbumTask joinTask;
	private ProgressDialogStoppable progressDialog;

	/**
	 * TargetApi silences the lint warning for setBackground; the runtime SDK checks below choose
	 * the older call on earlier devices.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// button join handling
		joinButton.setEnabled(false);

		// enable join button only when a code is entered
		inviteCodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				//have some input text
				if (!TextUtils.isEmpty(s)) {

					joinButton.setEnabled(true);
					if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN)
						joinButton.setBackground(getResources().getDrawable(R.drawable.button_green));
					else
						joinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green));

				} else {//have no input text

					if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN)
						joinButton.setBackground(getResources().getDrawable(R.drawable.button_green_disabled));
					else
						joinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_disabled));
					joinButton.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so leading or trailing spaces are not sent as part of the code.
				String code = inviteCodeInput.getText().toString().trim();
				joinAlbum(code);
			}
		});

		FragmentManager fragmentManager=getChildFragmentManager();
		FragmentTransaction transaction=fragmentManager.beginTransaction();
		// replace rather than add, so running this again swaps the child fragment instead of
		// stacking another.
		transaction.replace(R.id.suggested_albums_container,SuggestedAlbumFragment.newInstance(true,"create/join"));
		transaction.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature must be requested before the dialog's content is set, which is why it
		// happens before inflating.
		getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
		return inflater.inflate(R.layout.fragment_first_time_user, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AnalyticsTracker.trackScreen(getActivity(),"create/join");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Looked up here because onActivityCreated, which wires listeners onto these views, runs
		// after onViewCreated.
		inviteCodeInput = (EditText) view.findViewById(R.id.join_input_invite_code);

		joinButton = (Button) view.findViewById(R.id.join_button);

	}

	/**
	 * Joins Album with specific code.
	 *
	 * @param code
	 * 		album code that needs to be joined
	 */
	public boolean joinAlbum(String code) {

		// show progress
		showProgress(getActivity().getString(R.string.loading));

		// start task
		AsyncUtil.cancelTask(joinTask);
		// The task reports back by sending a message to messageHandler, whose what field selects
		// the branch there.
		joinTask = new JoinAlbumTask(code, "create/join", getActivity(), messageHandler, true, EnumMixPanel.JoinMethod.InviteLink);
		joinTask.executeTask(new Void[0]);
		return true;
	}


	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			// dismiss progress if showing
			dismissProgress();

			switch (message.what) {
			case -55:
				// The activity may be gone by the time the task finishes. Error toasts are skipped
				// then, and case 11 does not open the album.
				if (getActivity() != null) {
					CustomToastUtil.showToastResource(getActivity(), R.string.msg_error_invalid_parameters, 0);
				}
				break;
			case -44:
				if (getActivity() != null) {
					CustomToastUtil.showToastResource(getActivity(), R.string.error_expired_code, 0);
				}
				break;
			case -22:
				if (getActivity() != null) {
					CustomToastUtil.showToastResource(getActivity(), R.string.connection_error, 0);
				}
				break;
			case -11:
				if (getActivity() != null) {
					CustomToastUtil.showToastResource(getActivity(), R.string.error_settings_account, 0);
				}
				break;
			case 11:

				// A missing album_id key reads as 0.
				long albumId = message.getData().getLong("album_id");

				// open album in gallery
				Intent galleryIntent = IntentGalleryFactory.createJustJoinedAlbumIntent(albumId, null);
				TaskStackBuilder stackBuilder;
				if (getActivity() == null) {
					break;
				}
				// The drawer activity goes under the gallery, so leaving the gallery returns to
				// the drawer and not to this screen.
				stackBuilder = TaskStackBuilder.create(getActivity());
				stackBuilder.addNextIntent(new Intent(getActivity(), EversnapDrawerActivity.class));
				stackBuilder.addNextIntent(galleryIntent);
				stackBuilder.startActivities();
				// The host activity is finished so the join screen is not left in the back stack.
				getActivity().finish();

				break;
			default:
				super.handleMessage(message);
				break;
			}

		}
	};

	/**
	 * Shows progress dialog with the given message.
	 *
	 * @param message
	 * 		progress dialog message
	 */
	private void showProgress(String message) {

		// dismiss previous dialog if exist
		dismissProgress();

		// create progress dialog
		progressDialog = ProgressDialogStoppable.showProgress(getActivity(), null, message, false, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
	}

	/**
	 * Dismisses progress dialog if showing.
	 */
	private void dismissProgress() {

		// Does nothing before the first showProgress; the field is not cleared after dismissing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
