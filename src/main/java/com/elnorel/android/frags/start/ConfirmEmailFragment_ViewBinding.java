/*
 * Connects the six view fields of ConfirmEmailFragment to views in the inflated layout by resource
 * id, using ButterKnife's required lookup, which fails when a view is missing or has the wrong
 * type. ButterKnife.bind in onCreateView causes this constructor to run. unbind does nothing, so
 * the fragment keeps its references to the views.
 */
package com.elnorel.android.frags.start;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class ConfirmEmailFragment_ViewBinding implements Unbinder {
    public ConfirmEmailFragment_ViewBinding(ConfirmEmailFragment target, View source) {
        target.editSignEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'editSignEmail'", AutoCompleteTextView.class);
        target.editSignPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'editSignPassword'", EditText.class);
        target.loginButton = Utils.findRequiredViewAsType(source, R.id.button_mail_signin, "field 'loginButton'", Button.class);
        target.confirmButton = Utils.findRequiredViewAsType(source, R.id.button_mail_confirm, "field 'confirmButton'", Button.class);
        target.forgotPassword = Utils.findRequiredViewAsType(source, R.id.forgot_password, "field 'forgotPassword'", TextView.class);
        target.textConfirmationFragment = Utils.findRequiredViewAsType(source, R.id.textConfirmationFragment, "field 'textConfirmationFragment'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
