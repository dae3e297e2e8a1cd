/*
 * Shows the privacy policy in a title-less dialog: onActivityCreated reads the raw privacy_policy
 * resource line by line and renders it as HTML into the bound text view, and the close button
 * dismisses the dialog. The text view is bound in onCreateView, which runs before
 * onActivityCreated fills it.
 */
package com.elnorel.android.frags.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnorel.android.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DialogFragmentShowPrivacyPolicy extends DialogFragment {
    @BindView(R.id.textView_dialog_fragment_select_pictures_title)
    TextView tvFullPolicy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v=inflater.inflate(R.layout.dialog_fragment_privacy_policy, container,false);
        ButterKnife.bind(this,v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StringBuilder buf = new StringBuilder("");
        InputStream is = getResources().openRawResource(R.raw.privacy_policy);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            // Each line gets a newline back, but HTML rendering treats newlines as spaces, so
            // visible line breaks must come from tags in the resource.
            while ((line = reader.readLine()) != null) {
                buf.append(line);
                buf.append("\n");
            }
        }
        catch (Exception ex) {}
        // A read error is swallowed above, and whatever was read up to that point is still shown
        // here.
        tvFullPolicy.setText(Html.fromHtml(buf.toString()));
    }

    /**
     * Reached through the click listener set up by the binding class, not by a layout attribute.
     */
    @OnClick(R.id.button_dialog_select_pictures_close)
    public void onYesClicked(){
        dismiss();
    }
}
