/*
 * Connects the privacy dialog to its layout: it looks up imgAlbum and the two buttons by id and
 * routes their clicks to onYesClicked and onNoClicked. unbind does nothing, so the field and
 * listeners stay in place.
 */
package com.elnorel.android.frags.dialogfragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class DialogFragmentChangeAlbumPrivacy_ViewBinding implements Unbinder {
    public DialogFragmentChangeAlbumPrivacy_ViewBinding(final DialogFragmentChangeAlbumPrivacy target, View source) {
        View view;
        // A required lookup throws with this field description if the layout lacks the id.
        target.imgAlbum = Utils.findRequiredViewAsType(source, R.id.imgAlbum, "field 'imgAlbum'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.btnYes, "method 'onYesClicked'");
        // ButterKnife's debouncing listener drops a second click arriving in quick succession, so
        // a double tap starts only one update task.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onYesClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnNo, "method 'onNoClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNoClicked();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
