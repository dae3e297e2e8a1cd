/*
 * Runs the forgot-password screen. The user enters an email, prefilled from the device accounts
 * when GET_ACCOUNTS is already granted, and the recovery button sends it through
 * ForgotPasswordTask. The task's message is toasted and the host container is asked to exit. Any
 * running task is cancelled before a new one starts and when the view is destroyed.
 */
package com.elnorel.android.frags.start;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.activity.FirstActivityContainer;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.task.ForgotPasswordTask;
import com.elnorel.android.util.AccountUtil;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.KeyboardUtil;
import com.elnorel.android.util.TextValidator;

import java.util.ArrayList;

public class RecoverPassFragment extends EversnapBaseFragment {

    private AutoCompleteTextView emailField;

    /*=====================================================
                    OVERRIDE BASE METHODS
    =====================================================*/

    @SuppressWarnings("nullness")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_recover_password, container,
                false);
        return rootView;
    }

    @Override
    public void onStart () {

        super.onStart();
        
        AnalyticsTracker.trackScreen(getActivity(), "recover-password");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The close button behaves like the system back key.
        view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        this.emailField = (AutoCompleteTextView) view.findViewById(R.id.recoveryEmail);
        // Prefill is skipped, without asking, when the accounts permission is not already granted;
        // the field then starts empty and has no suggestions.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.GET_ACCOUNTS);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            populateEmailSuggestions();
        }

        view.findViewById(R.id.recoveryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, and the trimmed text is what gets validated and
                // sent.
                String email = emailField.getText().toString().trim();

                if(!TextValidator.isValidEmail(email)) {
                    CustomToastUtil.showToastResource(getActivity(), R.string.err_invalid_recovery_email,
                            Toast.LENGTH_SHORT);
                    return;
                }

                // Any earlier request is handed to AsyncUtil.cancelTask before the new one
                // replaces it in the field.
                AsyncUtil.cancelTask(forgotPasswordTask);

                forgotPasswordTask = new ForgotPasswordTask(email, RecoverPassFragment.this.getActivity(),
                        new AsyncUtil.AsyncTaskCallback<String>() {
                            @Override
                            public void onResult(String result) {
                                // A null result shows nothing and leaves the screen open.
                                if (result == null) return;

                                // The cast on the next line requires a FirstActivityContainer
                                // host.
                                CustomToastUtil.showToastMessage(getActivity(), result,
                                        Toast.LENGTH_SHORT);
                                ((FirstActivityContainer)getActivity()).exitIfRequested(true);
                                KeyboardUtil.hideSoftInput(getActivity(), emailField);
                            }
                        });

                forgotPasswordTask.execute();
            }
        });

        // Opens the keyboard on the email field as soon as the view is ready.
        KeyboardUtil.showSoftInput(getActivity(), emailField);
    }

    private ForgotPasswordTask forgotPasswordTask;

    @Override
    public void onDestroyView() {
        // The request is cancelled together with the view, before the base class tears the view
        // down.
        AsyncUtil.cancelTask(forgotPasswordTask);
        super.onDestroyView();
    }

    /*=====================================================
                    CLASS HELPER METHODS
    =====================================================*/

    @SuppressWarnings("nullness")
    private void populateEmailSuggestions() {

        // The first account email becomes the field's text, and all of them become dropdown
        // suggestions; with no accounts the field keeps its text and the dropdown is empty.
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
