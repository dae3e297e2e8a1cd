/*
 * Asks the user for an album code, hands the trimmed code to a listener and records cancel or join
 * events with analytics. onCreate builds the title-less layout, and bindViews wires the buttons
 * and the keyboard: the keyboard opens when the dialog shows and closes on dismiss or cancel.
 */
package com.elnorel.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.KeyboardUtil;

public class AlbumJoinDialog extends Dialog {

	public interface OnClickButton {
		boolean onCodeEntered(String code);
	}

	public EditText codeInput;

	/**
	 * Used for analytics events, while UI calls use the dialog's own context.
	 */
	final public Context hostContext;
	final public String albumCode;
	final public OnClickButton joinListener;

	public AlbumJoinDialog(Context context, String albumCode, OnClickButton listener) {
		super(context);

		hostContext = context;
		this.albumCode = albumCode;
		joinListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_join_album);

		bindViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.trackScreen(getContext(), "join-album");
	}

	public final void hideKeyboard() {
		KeyboardUtil.hideSoftInput(getContext(), codeInput);
	}

	public final void bindViews() {
		codeInput = (EditText) findViewById(R.id.albumcode);

		View focusView = findViewById(R.id.cancel);
		focusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reports only whether anything was typed, not the code itself.
				boolean codeFilled = codeInput.getText().toString().length() > 0;
				AnalyticsTracker.trackEvent(hostContext, albumCode, "join-album-canceled",
						"AlbumCodeFilled: " + codeFilled);
				dismiss();
			}
		});

		focusView = findViewById(R.id.ok);
		focusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (joinListener != null) {
					final String code = codeInput.getText().toString().trim();
					// Blank or whitespace-only input shows a hint and keeps the dialog open.
					if (TextUtils.isEmpty(code)) {
						Toast.makeText(getContext(), R.string.hint_enter_code,
								Toast.LENGTH_LONG).show();
					} else {
						// Dismissing first lets the dismiss listener hide the keyboard before the
						// join listener runs.
						dismiss();
						joinListener.onCodeEntered(code);
						boolean codeFilled = codeInput.getText().toString().length() > 0;
						AnalyticsTracker.trackEvent(hostContext, albumCode, "join-album-ok",
								"AlbumCodeFilled: " + codeFilled);
					}
				} else {
					// With no listener the button only closes the dialog.
					dismiss();
				}
			}
		});

		setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				KeyboardUtil.showSoftInput(getContext(), codeInput);
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				hideKeyboard();
			}
		});

		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				hideKeyboard();
			}
		});
	}

}
