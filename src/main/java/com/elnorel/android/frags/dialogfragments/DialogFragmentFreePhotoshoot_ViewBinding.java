/*
 * Connects the referral dialog to its layout: each field is looked up by id in the inflated view,
 * and the redeem text plus five share controls get click listeners that pass the clicked view to
 * the matching handler. Required lookups throw if an id is missing. unbind does nothing, so fields
 * and listeners stay in place.
 */
package com.elnorel.android.frags.dialogfragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;
import com.elnorel.android.adapter.EversnapRecyclerView;

public class DialogFragmentFreePhotoshoot_ViewBinding implements Unbinder {
    public DialogFragmentFreePhotoshoot_ViewBinding(final DialogFragmentFreePhotoshoot target, View source) {
        View view;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", EversnapRecyclerView.class);
        // Kept as a plain View, so no type cast is checked for the loading view.
        target.recyclerLoadingView = Utils.findRequiredView(source, R.id.loading_view, "field 'recyclerLoadingView'");
        target.recyclerEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'recyclerEmptyView'", TextView.class);
        target.llUsers = Utils.findRequiredViewAsType(source, R.id.llUsers, "field 'llUsers'", LinearLayout.class);
        target.llPhotographers = Utils.findRequiredViewAsType(source, R.id.llPhotographers, "field 'llPhotographers'", LinearLayout.class);
        target.txtReferralCode = Utils.findRequiredViewAsType(source, R.id.txtReferralCode, "field 'txtReferralCode'", TextView.class);
        target.txtReferFriend = Utils.findRequiredViewAsType(source, R.id.txtReferFriend, "field 'txtReferFriend'", TextView.class);
        target.txtFreeHour = Utils.findRequiredViewAsType(source, R.id.txtFreeHour, "field 'txtFreeHour'", TextView.class);
        // txtRedeemText is both a field and a click target, so it is looked up once, cast with a
        // check and then given its listener.
        view = Utils.findRequiredView(source, R.id.txtRedeemText, "field 'txtRedeemText' and method 'onRedeemTextClicked'");
        target.txtRedeemText = Utils.castView(view, R.id.txtRedeemText, "field 'txtRedeemText'", TextView.class);
        // Debouncing listeners ignore a second click arriving in quick succession, so a double tap
        // opens only one share or page.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onRedeemTextClicked(v);
            }
        });
        target.txtFriendsSignup = Utils.findRequiredViewAsType(source, R.id.txtFriendsSignup, "field 'txtFriendsSignup'", TextView.class);
        target.txtFriendsReferredTitle = Utils.findRequiredViewAsType(source, R.id.txtFriendsReferredTitle, "field 'txtFriendsReferredTitle'", TextView.class);
        // The Facebook post icon calls onFacebookPostClicked, which opens the share dialog only
        // when the Facebook app is found.
        view = Utils.findRequiredView(source, R.id.imgFacebookPost, "method 'onFacebookPostClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onFacebookPostClicked(v);
            }
        });
        // The Messenger icon calls onFacebookMessageClicked.
        view = Utils.findRequiredView(source, R.id.imgFacebookMessage, "method 'onFacebookMessageClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onFacebookMessageClicked(v);
            }
        });
        // The email icon calls onEmailClicked.
        view = Utils.findRequiredView(source, R.id.imgEmail, "method 'onEmailClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onEmailClicked(v);
            }
        });
        // The SMS icon is routed to onTwitterClicked, which is the handler that builds the SMS
        // intent.
        view = Utils.findRequiredView(source, R.id.imgSMS, "method 'onTwitterClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTwitterClicked(v);
            }
        });
        // The share-message link calls onShareClicked, which opens the system share chooser.
        view = Utils.findRequiredView(source, R.id.txtShareMessageLink, "method 'onShareClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShareClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
    }
}
