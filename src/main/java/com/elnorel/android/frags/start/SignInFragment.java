/*
 * Runs the sign-in screen for an email or a phone number. Fields are bound in onViewCreated, and
 * the commit button or the keyboard's Done action calls attemptSignIn. attemptSignIn checks
 * connectivity and the input before starting SignInTask, whose integer status decides between an
 * error toast and completing login through FirstActivityContainer. The email field is prefilled
 * from device accounts when permitted, and focus goes to the field that still needs typing.
 */
package com.elnorel.android.frags.start;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.task.SignInTask;
import com.elnorel.android.util.AccountUtil;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.KeyboardUtil;
import com.elnorel.android.util.TextValidator;

import java.util.ArrayList;

public class SignInFragment extends EversnapBaseFragment {

    /**
     * Latest sign-in request; an earlier one is cancelled before a new one is created.
     */
    SignInTask signInTask;
    /**
     * Fetched once in onViewCreated and read by attemptSignIn, so sign-in cannot be attempted
     * before the view exists.
     */
    private ConnectivityManager connectivityManager;
    private boolean signInRequested;

    /*=====================================================
                    OVERRIDE BASE METHODS
    =====================================================*/
    
    @SuppressWarnings("nullness")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_sign_in, container,
                false);
        return rootView;
    }


    @Override
    public void onStart () {

        super.onStart();

        AnalyticsTracker.trackScreen(getActivity(), "login");
    }


    private AutoCompleteTextView emailField;
    private EditText passwordField;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.loginCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before going back so it does not stay open over the previous
                // screen.
                KeyboardUtil.hideSoftInput(getActivity(), v);
                getActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.loginCommitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInRequested = true;
                attemptSignIn();
            }
        });
        view.findViewById(R.id.forgotPasswordText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgot password switches the container to the recovery screen.
                openContainerScreen();
            }
        });

        emailField = (AutoCompleteTextView) view.findViewById(R.id.loginEmailField);
        passwordField = (EditText)view.findViewById(R.id.loginPasswordField);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int action,
                KeyEvent keyEvent)
            {
                // Only the Done action is consumed; any other action returns false so the default
                // handling still runs.
                if (action == EditorInfo.IME_ACTION_DONE)
                {
                    attemptSignIn();
                    return true;
                }
                return false;
            }
        });
        connectivityManager = ConnectionUtil.getConnectivityManager(getActivity());
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.GET_ACCOUNTS);
        // As on the recovery screen, prefill only happens when the accounts permission is already
        // granted.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            populateEmailSuggestions();
        }
        // With an email already filled in, for example by the prefill above, focus and keyboard go
        // to the password; otherwise the keyboard goes to the email field. In both cases the
        // keyboard opens only when the host is a FirstActivityContainer.
        if (!TextUtils.isEmpty(emailField.getText())) {
            passwordField.requestFocus();
            if (this.getActivity() instanceof FirstActivityContainer) {
                KeyboardUtil.showSoftInput(getActivity(), passwordField);
            }
        } else {
            if (this.getActivity() instanceof FirstActivityContainer) {
                KeyboardUtil.showSoftInput(getActivity(), emailField);
            }
        }

    }

    /*=====================================================
                    CLASS HELPER METHODS
    =====================================================*/
    public void attemptSignIn() {
        // Without a network the user gets a toast and no request; this check runs before the
        // fields are read.
        if (!ConnectionUtil.isConnected(this.connectivityManager)) {
            CustomToastUtil.showToastResource(getActivity(), R.string.err_no_internet, Toast
                    .LENGTH_SHORT);
            return;
        }
        String email = emailField.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces the user typed are not sent.
        String password = passwordField.getText().toString().trim();
        // Both fields must be non-empty after trimming, and then the identifier must pass as
        // either an email or a phone number.
        if (email.length() > 0 && password.length() > 0)
        {
            if (TextValidator.isValidEmail(email) || TextValidator.isValidPhoneNumber(email)) {
                AsyncUtil.cancelTask(signInTask);

                String deviceId = "";
                
                signInTask = new SignInTask(email, password, deviceId, getActivity(),new AsyncUtil.AsyncTaskCallback<Integer>() {
                    @Override
                    public void onResult(Integer signInReturnStatus) {
                        // Status -2 means bad credentials and -1 a generic failure. Status 1
                        // records the login event and completes login with false. Any other value
                        // is ignored silently.
                        switch (signInReturnStatus) {
                            case -2:
                                CustomToastUtil.showToastResource(getActivity(), R.string.err_invalid_credentials,
                                        Toast.LENGTH_SHORT);
                                break;
                            case -1:
                                CustomToastUtil.showToastResource(getActivity(), R.string.err_signin_generic,
                                        Toast.LENGTH_SHORT);
                                break;
                            case 1:
                                AnalyticsTracker.trackEvent(getActivity(), "login", "login", null);
                                FirstActivityContainer.completeLogin(getActivity(), false);
                                break;
                            default:
                        }
                    }
                });
                signInTask.execute();
            } else {
                CustomToastUtil.showToastResource(getActivity(), R.string.err_invalid_email_or_phone,
                        Toast.LENGTH_SHORT);
                return;
            }
        }
        else
        {
            CustomToastUtil.showToastResource(getActivity(), R.string.err_field_incomplete,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Casts the host, so this fragment must sit inside a FirstActivityContainer.
     */
    private void openContainerScreen() {
        ((FirstActivityContainer)getActivity()).showRecoverPassword();

    }
    @SuppressWarnings("nullness")
    private void populateEmailSuggestions() {

        // Same prefill as on the recovery screen: the first account email fills the field, and the
        // whole list feeds the dropdown.
        ArrayList<String> emailArray = AccountUtil.getAccountEmails(getActivity());

        if (emailArray.size() > 0) {
            emailField.setText(emailArray.get(0));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                emailArray);
        emailField.setAdapter(adapter);
    }

}
