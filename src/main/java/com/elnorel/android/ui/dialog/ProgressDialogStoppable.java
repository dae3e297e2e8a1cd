/*
 * Shows a progress dialog from a custom loader layout whose stop button appears only when the
 * dialog is not cancelable and has a cancel listener. setCancelable and setOnCancelListener record
 * flags that show reads, so both must be called before show, as the static showProgress helpers
 * do. Pressing the stop button calls cancel, which runs that listener.
 */
package com.elnorel.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ProgressDialogStoppable extends AlertDialog {
    public TextView messageView;
    public View cancelButton;

    /**
     * Mirror what was passed to setOnCancelListener and setCancelable so that show can pick the
     * button's state.
     */
    public boolean hasCancelListener = false;
    public boolean cancelable = false;

    public ProgressDialogStoppable(Context context) {
        super(context);
        initView();
    }

    public final void initView() {
        final LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent; setView then makes it the dialog body before it is first shown.
        final View view = inflater.inflate(com.elnorel.android.R.layout.dialog_loader, null);

        setView(view);

        // stop button of the loader layout
        cancelButton = view.findViewById(2131296780);
        // The message view is looked up by the message id of the support design R class imported
        // here.
        messageView = (TextView) view.findViewById(R.id.message);
    }

    @Override
    public void dismiss() {
        // Dismissing a dialog that is not showing, or one whose dismiss throws, is silently
        // ignored, so repeated calls do nothing.
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Null keeps the current text; text goes to this layout's view, not to AlertDialog's own
        // message area.
        if (message != null) {
            messageView.setText(message);
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        hasCancelListener = (listener != null);
        super.setOnCancelListener(listener);
    }

    @Override
    public void show() {
        // Cancelable dialogs already close on back or outside touch, and without a listener there
        // is nothing to notify, so both cases hide the button.
        if (cancelable || !hasCancelListener) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
        }
        super.show();
    }

    public static ProgressDialogStoppable showProgressRes(Context context, CharSequence title,
            int messageId, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Resolves the string resource, then defers to showProgress.
        return showProgress(context, title, context.getString(messageId), cancelable, cancelListener);
    }

    public static ProgressDialogStoppable showProgressRes(Context context, CharSequence title,
            int messageId, boolean cancelable) {
        return showProgress(context, title, context.getString(messageId), cancelable);
    }

    public static ProgressDialogStoppable showProgress(Context context, CharSequence title,
            CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The flags must be set before show reads them.
        final ProgressDialogStoppable dialog = new ProgressDialogStoppable(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public static ProgressDialogStoppable showProgress(Context context, CharSequence title,
            CharSequence message, boolean cancelable) {
        // No cancel listener is set, so the stop button is always hidden.
        final ProgressDialogStoppable dialog = new ProgressDialogStoppable(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

}
