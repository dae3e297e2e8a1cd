/*
 * Connects DrawerLayoutManager to the views inside its drawer layout. The constructor, run when
 * ButterKnife.bind is called with the manager, looks up each view by id under the given root,
 * stores it in the manager's package-private field, and installs click listeners that forward to
 * the manager's handler methods. The lookups run in sequence, so a missing id or a view of the
 * wrong type stops the bind with an exception quoting the description string, leaving the later
 * fields unset.
 */
package com.elnorel.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class DrawerLayoutManager_ViewBinding implements Unbinder {
    /**
     * source is the root searched for every id, and target receives both the fields and the
     * clicks.
     */
    public DrawerLayoutManager_ViewBinding(final DrawerLayoutManager target, View source) {
        View view;
        // The description string is only used in the error message when the id is not found.
        view = Utils.findRequiredView(source, R.id.ll_drawer_right, "field 'llRightDrawer'" +
                " and method 'onRightDrawerClicked'");
        target.llRightDrawer = Utils.castView(view, R.id.ll_drawer_right, "field 'llRightDrawer'", LinearLayout.class);
        // DebouncingOnClickListener drops a click that arrives before the previous debounced click
        // has been re-enabled on the main thread, so a quick double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRightDrawerClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_app_update, "field 'tvUpdate' and method 'onUpdateButtonClicked'");
        target.tvUpdate = Utils.castView(view, R.id.tv_app_update, "field 'tvUpdate'", TextView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUpdateButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_privacy_policy, "field 'tvPolicy' and method 'onPrivacyButtonClicked'");
        target.tvPolicy = Utils.castView(view, R.id.tv_privacy_policy, "field 'tvPolicy'", TextView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPrivacyButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_facebook_merge, "field 'btnFacebookMerge' and method 'onMergeButtonClicked'");
        target.btnFacebookMerge = Utils.castView(view, R.id.btn_facebook_merge, "field 'btnFacebookMerge'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMergeButtonClicked();
            }
        });
        // These views are only stored, with no listener, because the manager only changes their
        // visibility or text.
        target.tvFacebookMergeText = Utils.findRequiredViewAsType(source, R.id.tv_facebook_merge, "field 'tvFacebookMergeText'", TextView.class);
        // Kept as a plain View without a cast since only its visibility is changed.
        target.vSeparator1 = Utils.findRequiredView(source, R.id.v_separator_2, "field 'vSeparator1'");
        target.tvUpdateBubble = Utils.findRequiredViewAsType(source, R.id.tv_update_bubble, "field 'tvUpdateBubble'", TextView.class);
        target.tvMergeBubble = Utils.findRequiredViewAsType(source, R.id.tv_merge_bubble, "field 'tvMergeBubble'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_support, "field 'tvSupportText' and method 'onSupportButtonClicked'");
        target.tvSupportText = Utils.castView(view, R.id.tv_support, "field 'tvSupportText'", TextView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSupportButtonClicked();
            }
        });
        target.tvPhotoshootBubble = Utils.findRequiredViewAsType(source, R.id.tv_photoshoot_bubble, "field 'tvPhotoshootBubble'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_photoshoot, "field 'tvPhotoshootText' and method 'onPhotoshootButtonClicked'");
        target.tvPhotoshootText = Utils.castView(view, R.id.tv_photoshoot, "field 'tvPhotoshootText'", TextView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPhotoshootButtonClicked();
            }
        });

        // These views are used only for their clicks and are not stored in any field.
        view = Utils.findRequiredView(source, R.id.btn_join, "method 'onJoinButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onJoinButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_account_settings, "method 'onAccountSettingsButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAccountSettingsButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_feedback, "method 'onFeedbackButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFeedbackButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_hire, "method 'onHireButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onHireButtonClicked();
            }
        });
    }

    /**
     * Nothing is cleared here, so the manager's fields keep their views after unbind.
     */
    @Override
    public void unbind() {
    }
}
