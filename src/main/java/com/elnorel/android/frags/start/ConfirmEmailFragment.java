/*
 * Lets a user who arrived through a Facebook sign-in confirm or edit the email address before
 * login finishes. onCreateView binds the views, and onViewCreated reads the newInstance arguments,
 * pre-fills the email, sets a preference flag marking confirmation as started and opens in
 * confirmation mode. Confirming an unchanged address finishes login at once, and a changed one is
 * first sent through UpdateAccountSettingsTaskNew. A status of -3 from that task switches the
 * screen to login mode, where SignInTask signs in with email, password and the Facebook token.
 * Every successful path goes through completeLogin, which clears the flag again.
 */
package com.elnorel.android.frags.start;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elnorel.android.R;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.ForgotPasswordTask;
import com.elnorel.android.task.SignInTask;
import com.elnorel.android.task.UpdateAccountSettingsTaskNew;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.KeyboardUtil;
import com.elnorel.android.util.TextValidator;

public class ConfirmEmailFragment extends EversnapBaseFragment {

	AutoCompleteTextView editSignEmail;
	EditText editSignPassword;
	Button loginButton;
	Button confirmButton;
	TextView forgotPassword;
	TextView textConfirmationFragment;
	/**
	 * Starts empty and is replaced from the arguments in onViewCreated; Bundle.getString gives
	 * null for a missing key.
	 */
	String originalEmail = "";
	String facebookToken = "";
	String facebookId = "";
	String firstName = "";
	String lastName = "";
	ConnectivityManager connectivityManager;
	/**
	 * Kept so a new sign-in attempt can cancel the previous one before starting.
	 */
	SignInTask signInTask;

	/**
	 * The argument keys written here must match the ones read back in onViewCreated.
	 */
	public static ConfirmEmailFragment newInstance(String id, String token, String email, String firstName, String lastName) {

		ConfirmEmailFragment fragment = new ConfirmEmailFragment();
		Bundle args = new Bundle();
		args.putString("fb_id", id);
		args.putString("fb_token", token);
		args.putString("email", email);
		args.putString("first_name", firstName);
		args.putString("last_name", lastName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The text is not trimmed here, unlike in signIn, so surrounding spaces reach both the
	 * validator and the equality check.
	 */
	private void confirmEmail() {
		String email = editSignEmail.getText().toString();

		if (!TextUtils.isEmpty(email) && TextValidator.isValidEmail(email)) {

			if (email.equals(originalEmail)) {
				completeLogin();
				EverSnapMixPanel.trackFacebookLogin(getContext(), true, false, false);
			} else {
				UpdateAccountSettingsTaskNew task = new UpdateAccountSettingsTaskNew(firstName, lastName, "", email, facebookId, getActivity(), new AsyncUtil.AsyncTaskCallback<Integer>() {
					@Override
					public void onResult(Integer status) {
						// Status 1 finishes login, -3 swaps to password login, and any other value
						// only shows a toast and leaves the screen in confirmation mode.
						switch (status) {
							case 1:
								EverSnapMixPanel.trackFacebookLogin(getContext(), true, true, false);
								completeLogin();
								break;
							case -3:
								// In login mode the email field is disabled, so the address typed
								// here is the one signInTask later uses.
								setLoginMode(true);
								break;
							default:
								CustomToastUtil.showToastResource(getActivity(), R.string.error_settings_account, 0);
								break;
						}
					}
				});
				task.executeTask(new Void[0]);
			}

		} else {
			CustomToastUtil.showToastResource(getActivity(), R.string.msg_error_invalid_email, 0);
		}
	}

	/**
	 * The email is sent without validation; a null message from the task shows nothing.
	 */
	private void requestPasswordReset() {
		String email = editSignEmail.getText().toString();

		ForgotPasswordTask task = new ForgotPasswordTask(email, getActivity(), new AsyncUtil.AsyncTaskCallback<String>() {
			@Override
			public void onResult(String message) {
				if (message == null) {
					return;
				}
				CustomToastUtil.showToastMessage(ConfirmEmailFragment.this.getActivity(), message, 0);
			}
		});
		task.executeTask(new Void[0]);
	}

	/**
	 * The flag is cleared before handing control to the container, so a finished login is no
	 * longer seen as a pending confirmation.
	 */
	private void completeLogin() {
		SharedPreferences.Editor mPrefEditor = ElnorelPref.getPreferences(getActivity()).edit();
		mPrefEditor.putBoolean("confirm_email_facebook_login", false);
		mPrefEditor.apply();
		FirstActivityContainer.completeLogin(getActivity(), false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_sign_confirm, container, false);
		// Fills the bound view fields; onViewCreated runs after this and relies on them being set.
		ButterKnife.bind(this, fragView);
		return fragView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// get arguments
		Bundle args = getArguments();
		// Expects the arguments set by newInstance; each key missing from them yields null.
		facebookId = args.getString("fb_id");
		facebookToken = args.getString("fb_token");
		originalEmail = args.getString("email");
		firstName = args.getString("first_name");
		lastName = args.getString("last_name");

		// setup email
		editSignEmail.setText(originalEmail);

		// mark email confirmation as started
		SharedPreferences.Editor mPrefEditor = ElnorelPref.getPreferences(getActivity()).edit();
		// Marks confirmation as started; completeLogin is the only place in this class that sets
		// it back to false.
		mPrefEditor.putBoolean("confirm_email_facebook_login", true);
		mPrefEditor.apply();

		// button navigate back
		View navigateBack = view.findViewById(R.id.navigate_back);
		navigateBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToLauncher();
			}
		});

		// button login
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});

		// button confirm email
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmEmail();
			}
		});

		// button request new password
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPasswordReset();
			}
		});

		// setup IME options to handle password input
		editSignPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action signs in; returning false for other actions lets the
				// default handling run.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					signIn();
					return true;
				}

				return false;
			}
		});

		// setup connectivity manager to detect online state
		connectivityManager = ConnectionUtil.getConnectivityManager(getActivity());

		// focus email/password
		if (!TextUtils.isEmpty(editSignEmail.getText())) {
			editSignPassword.requestFocus();
			if (getActivity() instanceof FirstActivityContainer) {
				KeyboardUtil.showSoftInput(getActivity(), editSignPassword);
			}
		} else {
			if (getActivity() instanceof FirstActivityContainer) {
				KeyboardUtil.showSoftInput(getActivity(), editSignEmail);
			}
		}

		// initialize default mode
		setLoginMode(false);
	}

	/**
	 * Returns user to the launcher activity screen.
	 */
	private void returnToLauncher() {

		// hide keyboard
		KeyboardUtil.hideSoftInput(getActivity(), editSignEmail);

		// pop back stack to return to initial app state
		getActivity().onBackPressed();

		// show welcome screen
		Intent intent = new Intent(getActivity(), FirstActivityContainer.class);
		// With SINGLE_TOP an instance already on top receives the intent instead of a new one
		// being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Sign user into the app asynchronously.
	 */
	private void signIn() {

		// make sure connection exist before continue
		if (!ConnectionUtil.isConnected(connectivityManager)) {
			CustomToastUtil.showToastResource(getActivity(), R.string.error_connection, 0);
			return;
		}

		// get text from UI
		String email = editSignEmail.getText().toString().trim();
		String password = editSignPassword.getText().toString().trim();

		// make sure valid text is presented
		if (email.length() > 0 && password.length() > 0) {

			// make sure email is valid
			if (!TextValidator.isValidEmail(email)) {
				CustomToastUtil.showToastResource(getActivity(), R.string.error_incorrect_email, 0);
				return;
			}

			// cancel previous task if set to make sure one last is processed
			AsyncUtil.cancelTask(signInTask);

			// create sign in task
			signInTask = new SignInTask(email, password, facebookToken, getActivity(), new AsyncUtil.AsyncTaskCallback<Integer>() {
				@Override
				public void onResult(Integer authUserId) {
					// Only 1, -1 and -2 are handled; any other result is ignored silently.
					switch (authUserId) {
						case 1:  //success
							AnalyticsTracker.trackEvent(getActivity(), "login", "login", null);
							EverSnapMixPanel.trackFacebookLogin(getContext(), false, false, false);
							completeLogin();
							break;
						case -1:
							CustomToastUtil.showToastResource(getActivity(), R.string.error_sign_in, 0);
							break;
						case -2:
							CustomToastUtil.showToastResource(getActivity(), R.string.error_invalid_login, 0);
							break;
						default:
							break;
					}
				}
			});
			// execute the sign in task
			signInTask.executeTask(new Void[0]);
		} else {
			// notify user to fill out all fields for sign in
			CustomToastUtil.showToastResource(getActivity(), R.string.error_empty_fields, 0);
		}
	}

	/**
	 * Changes UI mode to show login/confirmation
	 *
	 * @param login true = login / false = confirmation
	 */
	private void setLoginMode(boolean login) {

		// make sure login mode is set correctly
		if (login) {

			// hide confirm button
			confirmButton.setVisibility(View.GONE);

			editSignEmail.setVisibility(View.VISIBLE);
			// Locks the address that led to the -3 status so the password is checked against it.
			editSignEmail.setEnabled(false);
			forgotPassword.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			editSignPassword.setVisibility(View.VISIBLE);
			textConfirmationFragment.setText(R.string.message_confirm_email_login);

		} else {

			confirmButton.setVisibility(View.VISIBLE);

			editSignEmail.setVisibility(View.VISIBLE);
			editSignEmail.setEnabled(true);
			forgotPassword.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
			editSignPassword.setVisibility(View.GONE);
			// The main message and the reminder are shown as two lines in one text view.
			textConfirmationFragment.setText(getString(R.string.message_confirm_email) + "\n" + getString(R.string.message_confirm_email_reminder));
		}
	}
}
