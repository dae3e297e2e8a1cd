/*
 * Shows the email confirmation screen. onCreate sets the layout and adds a ConfirmEmailFragment
 * built from the Facebook user id, the current Facebook access token, the user email and the
 * stored first and last names. The activity also opts out of the base activity's email
 * confirmation request and consumes every back press, so the user stays on this screen.
 */
package com.elnorel.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.elnorel.android.R;
import com.elnorel.android.frags.start.ConfirmEmailFragment;

/**
 * 验证email
 */

public class ConfirmEmailActiyity extends EversnapBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        setContentView(R.layout.activity_confirm_email);

        // With no current Facebook access token an empty string is passed, and missing stored
        // names fall back to empty strings too.
        Fragment frag = ConfirmEmailFragment.newInstance(
                fbUserId,
                AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : "",
                userEmail,
                preferences.getString("user_first_name", ""),
                preferences.getString("user_last_name", ""));

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.confirm_email_container, frag, frag.getTag())
                .commit();
    }

    @Override
    public void requireEmailConfirmed(String email) {
        // Current Activity is for email confirmation.
        // Don't react to the request to confirm email.
    }

    @Override
    public boolean handleBackPress() {
        // The back press is always consumed here.
        return true;
    }


}
