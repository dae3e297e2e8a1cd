/*
 * Looks up the intro screen's views in an inflated layout, assigns them to the fragment's fields
 * and routes clicks on the sign-up, sign-in and policy views to the fragment's methods; unbind
 * reverses all of it. The three clicked views are kept here so that unbind can remove their
 * listeners.
 */
package com.elnorel.android.frags.start;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class IntroductionFragment_ViewBinding implements Unbinder {
  private IntroductionFragment target;

  private View emailSignupButtonView;

  private View signInTextView;

  private View policyTextView;

  public IntroductionFragment_ViewBinding(final IntroductionFragment target, View source) {
    this.target = target;

    View view;
    // Required lookups fail instead of returning null when the id is missing from the layout,
    // naming the quoted field or method in the error.
    target.eversnapLogo = Utils.findRequiredViewAsType(source, R.id.logoImageView, "field 'eversnapLogo'", ImageView.class);
    target.summaryDescription = Utils.findRequiredViewAsType(source, R.id.subTitle, "field 'summaryDescription'", TextView.class);
    target.facebookLoginButton = Utils.findRequiredViewAsType(source, R.id.facebookSignUpButton, "field 'facebookLoginButton'", Button.class);
    view = Utils.findRequiredView(source, R.id.emailSignUpButton, "field 'emailSignupButton' and method 'goToSignupFragment'");
    target.emailSignupButton = Utils.castView(view, R.id.emailSignUpButton, "field 'emailSignupButton'", TextView.class);
    emailSignupButtonView = view;
    // Debouncing listeners drop a repeated tap that arrives before the previous one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSignupFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.signInButton, "field 'signInText' and method 'goToSigninFragment'");
    target.signInText = Utils.castView(view, R.id.signInButton, "field 'signInText'", TextView.class);
    signInTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSigninFragment();
      }
    });
    // The policy view gets a click handler but no field on the fragment.
    view = Utils.findRequiredView(source, R.id.policyText, "method 'onPolicyClicked'");
    policyTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPolicyClicked();
      }
    });
  }

  @Override
  public void unbind() {
    IntroductionFragment target = this.target;
    // A second unbind throws, because the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.eversnapLogo = null;
    target.summaryDescription = null;
    target.facebookLoginButton = null;
    target.emailSignupButton = null;
    target.signInText = null;

    emailSignupButtonView.setOnClickListener(null);
    emailSignupButtonView = null;
    signInTextView.setOnClickListener(null);
    signInTextView = null;
    policyTextView.setOnClickListener(null);
    policyTextView = null;
  }
}
