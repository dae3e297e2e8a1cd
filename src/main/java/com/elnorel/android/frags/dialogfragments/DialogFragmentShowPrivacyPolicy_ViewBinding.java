/*
 * Binds the privacy policy dialog's text view and wires its close button to onYesClicked; both ids
 * are required, and a missing view throws with the quoted field or method name in the message.
 */
package com.elnorel.android.frags.dialogfragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class DialogFragmentShowPrivacyPolicy_ViewBinding implements Unbinder {
  @UiThread
  public DialogFragmentShowPrivacyPolicy_ViewBinding(final DialogFragmentShowPrivacyPolicy target,
      View source) {
    target.tvFullPolicy = Utils.findRequiredViewAsType(source, R.id.textView_dialog_fragment_select_pictures_title, "field 'tvFullPolicy'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.button_dialog_select_pictures_close, "method 'onYesClicked'");
    // DebouncingOnClickListener drops further clicks until the main thread has posted its reset,
    // so a quick double tap runs onYesClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYesClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
