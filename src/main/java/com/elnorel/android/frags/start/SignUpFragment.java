/*
 * Runs the registration screen. submitSignUp reads the display name, email and password, splits
 * the name into first and last at its first space, and starts SignupTask once connectivity and the
 * fields check out. The task's integer status picks an error toast, or on 1 completes login as a
 * new user and pops this screen off the back stack. A running sign-up task is cancelled before
 * each new attempt and when the fragment is destroyed.
 */
package com.elnorel.android.frags.start;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.task.SignupTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.KeyboardUtil;
import com.elnorel.android.util.TextValidator;

public class SignUpFragment extends EversnapBaseFragment {

    /**
     * Latest registration request, cancelled at the start of each submit and in onDestroy.
     */
    SignupTask signUpTask;
    private EditText nameField;
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private ConnectivityManager connectivityManager;

    /*=====================================================
                    OVERRIDE BASE METHODS
    =====================================================*/
    
    @SuppressWarnings("nullness")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_sign_up, container,
                false);

        return view;
    }


    @Override
    public void onStart () {

        super.onStart();

        AnalyticsTracker.trackScreen(getActivity(), "register");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.signUpCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideSoftInput(getActivity(), v);
                getActivity().onBackPressed();
            }
        });
        nameField = (EditText)view.findViewById(R.id.signUpDisplayNameField);
        passwordField = (EditText)view.findViewById(R.id.signUpPasswordField);
        emailField = (AutoCompleteTextView) view.findViewById(R.id.signUpEmailField);
        // Done on the password keyboard submits just like the register button; other actions pass
        // through.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                if (i == EditorInfo.IME_ACTION_DONE) {
                    submitSignUp();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.registerCommitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSignUp();
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Cancels after the base onDestroy, so the task is tied to the fragment's lifetime rather
        // than its view's.
        AsyncUtil.cancelTask(signUpTask);
    }
    /*=====================================================
                    CLASS HELPER METHODS
    =====================================================*/
    public void submitSignUp () {
        // The keyboard is hidden before any check, so it closes even when the submission is
        // rejected.
        KeyboardUtil.hideSoftInput(getActivity(), nameField);
        // The connectivity manager is fetched on every submit rather than once per view.
        this.connectivityManager = ConnectionUtil.getConnectivityManager(getActivity());

        if (!ConnectionUtil.isConnected(this.connectivityManager)) {
            CustomToastUtil.showToastResource(getActivity(), R.string.err_no_internet, Toast
                    .LENGTH_SHORT);
            return;
        }
        // Cancelled before the fields are checked, so even a rejected submit stops a request
        // already in flight.
        AsyncUtil.cancelTask(signUpTask);


        // Split name into first and last
        String name = nameField.getText().toString().trim();
        String firstName, lastName;
        // Split at the first space. "Ana Maria Lopez" gives first "Ana" and last "Maria Lopez",
        // "Ana" gives last "", and "Ana  Lopez" with two spaces gives last " Lopez". Trimming the
        // name first keeps a leading space from producing an empty first name.
        if (name.indexOf(' ') > -1) {
            firstName = name.substring(0, name.indexOf(' '));
            lastName = name.substring(name.indexOf(' ') + 1);
        } else {
            firstName = name;
            lastName = "";
        }
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // The last name may be empty; the first name, email and password may not.
        if (!TextUtils.isEmpty(firstName) 
                && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
        {
            // Unlike sign-in, only an email is accepted here, though the toast text is shared with
            // the email-or-phone check.
            if (!TextValidator.isValidEmail(email)) {
                CustomToastUtil.showToastResource(getActivity(), R.string.err_invalid_email_or_phone, Toast
                        .LENGTH_SHORT);
                return;
            }

            signUpTask = new SignupTask(firstName, lastName, email, password, getActivity(), new AsyncUtil.AsyncTaskCallback<Integer>() {
                @Override
                public void onResult(Integer arg) {
                    // Codes -5, -4, -2 and -1 map to specific toasts, and any unlisted code maps
                    // to a generic one. Code 1 records the event, completes login with true and
                    // then removes this screen from the back stack.
                    switch (arg) {
                        case -5:
                            CustomToastUtil.showToastResource(getActivity(),
                                    R.string.err_password_not_match, Toast.LENGTH_SHORT);
                            break;
                        case -4:
                            CustomToastUtil.showToastResource(getActivity(),
                                    R.string.err_email_taken, Toast.LENGTH_SHORT);
                            break;
                        case -2:
                            CustomToastUtil.showToastResource(getActivity(),
                                    R.string.err_invalid_email, Toast.LENGTH_SHORT);
                            break;
                        case -1:
                            CustomToastUtil.showToastResource(getActivity(),
                                    R.string.err_registration_incomplete, Toast.LENGTH_SHORT);
                            break;
                        case 1:
                            AnalyticsTracker.trackEvent(getActivity(), "register", "register", null);
                            FirstActivityContainer.completeLogin(getActivity(), true);
                            getFragmentManager().popBackStack();
                            break;
                        default:
                            CustomToastUtil.showToastResource(getActivity(),
                                    R.string.err_registration_generic, Toast.LENGTH_SHORT);
                            break;
                    }

                }
            });

            signUpTask.execute();
        }
        else {
            CustomToastUtil.showToastResource(getActivity(), R.string.err_field_incomplete,
                    Toast.LENGTH_SHORT);
        }
    }

}
