/*
 * Title-less dialog for a referral program: it shows the user's coupon code and the friends who
 * signed up with it, and offers sharing by email, Messenger, Facebook post, SMS or a system
 * chooser. onViewCreated reads the code from preferences and referred users from the database. It
 * asks the host activity whether the user is a photographer, then shows either the user or the
 * photographer section and sets the texts. It also builds shareTitle and shareMessage, which the
 * share handlers use, so the handlers depend on onViewCreated having run. View fields are filled
 * by ButterKnife.bind, and the companion binding class routes the clicks.
 */
package com.elnorel.android.frags.dialogfragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elnorel.android.R;
import com.elnorel.android.activity.EversnapBaseActivity;
import com.elnorel.android.adapter.EversnapRecyclerView;
import com.elnorel.android.adapter.recyclerViewAdapter.FreePhotoshootReferredUsersAdapter;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.ReferredUser;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentFreePhotoshoot extends DialogFragment {

    public DialogFragmentFreePhotoshoot(){

    }

    public EversnapRecyclerView recyclerView;

    public View recyclerLoadingView;

    public TextView recyclerEmptyView;

    public LinearLayout llUsers;

    public LinearLayout llPhotographers;

    public TextView txtReferralCode;

    public TextView txtReferFriend;

    public TextView txtFreeHour;

    public TextView txtRedeemText;

    public TextView txtFriendsSignup;

    public TextView txtFriendsReferredTitle;

    /**
     * Number of referred users loaded in onViewCreated, 0 when the database returns null.
     */
    public int referredCount;
    /**
     * Read from preferences, defaulting to an empty string when none is stored.
     */
    public String couponCode;
    public ArrayList<ReferredUser> referredUsers;
    public boolean isPhotographer;
    /**
     * Title and message built once in onViewCreated and reused by every share handler.
     */
    public String shareTitle;
    public String shareMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View viewRoot = inflater.inflate(R.layout.fragment_free_photoshoot, container, false);
        ButterKnife.bind(this, viewRoot);
        return viewRoot;
    }

    public static DialogFragmentFreePhotoshoot newInstance() {
        DialogFragmentFreePhotoshoot fragment = new DialogFragmentFreePhotoshoot();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void onEmailClicked(View v) {
        EverSnapMixPanel.trackSharedReferralCode(getContext(), EnumMixPanel.SharedReferralCodeMethod.Email);

        // ACTION_SENDTO with a mailto URI and an empty address limits the targets to email apps;
        // if none exists, a toast is shown instead of crashing.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), getString(R.string.no_email_app_installed), Toast.LENGTH_SHORT).show();
        }
    }

    public void onFacebookMessageClicked(View v) {
        EverSnapMixPanel.trackSharedReferralCode(getContext(), EnumMixPanel.SharedReferralCodeMethod.Messenger);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shareTitle + ". " + shareMessage);
        share.setType("text/plain");

        // Plain-text share directed at the Messenger package through Utils.shareWithApp.
        Utils.shareWithApp(getContext(), share, "com.facebook.orca");
    }

    public void onFacebookPostClicked(View v) {
        EverSnapMixPanel.trackSharedReferralCode(getContext(), EnumMixPanel.SharedReferralCodeMethod.Email);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Checks whether any activity that accepts a plain-text send belongs to a package name
        // containing the Facebook app id, and only then opens Facebook's ShareDialog with a link.
        final PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        boolean found = false;
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.packageName).contains("com.facebook.katana")) {
                found = true;
                break;
            }
        }

        if(found)
        {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(shareTitle)
                    .setContentDescription(getString(R.string.eversnap_share_default_description, shareMessage))
                    .setContentUrl(Uri.parse("https://photoapp.example"))
                    .build();

            ShareDialog.show(getActivity(), content);
        }
        else
        {
            Toast.makeText(getContext(), getString(R.string.facebook_message_not_installed_text), Toast.LENGTH_SHORT).show();
        }
    }

    public void onRedeemTextClicked(View view){

        // Same condition that makes txtRedeemText visible, so the help page opens only for
        // non-photographers with at least one referral.
        if(referredCount > 0 && !isPhotographer){
            Intent playIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://help.photoapp.example/articles/free-photography"));
            getContext().startActivity(playIntent);
        }
    }

    public void onShareClicked(View v) {
        EverSnapMixPanel.trackSharedReferralCode(getContext(), EnumMixPanel.SharedReferralCodeMethod.Text);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle + ". " + shareMessage);
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.action_share)));
    }

    public void onTwitterClicked(View v) {
        EverSnapMixPanel.trackSharedReferralCode(getContext(), EnumMixPanel.SharedReferralCodeMethod.Sms);

        // An sms: URI with the sms_body extra opens a messaging app with the text prefilled; if
        // none exists, the exception is swallowed and nothing happens.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", shareTitle + ". " + shareMessage);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // No SMS app is available on this device.
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        couponCode = ElnorelPref.getPreferences(getContext()).getString("user_coupon_code", "");
        referredUsers = DBCommand.getReferredUsers(getContext());
        referredCount = (referredUsers != null) ? referredUsers.size() : 0;
        // Casting requires the host activity to be an EversnapBaseActivity; any other host throws
        // ClassCastException.
        isPhotographer = ((EversnapBaseActivity)getActivity()).isPhotographer();

        llUsers.setVisibility(isPhotographer ? View.GONE : View.VISIBLE);
        llPhotographers.setVisibility(isPhotographer ? View.VISIBLE : View.GONE);

        txtReferralCode.setText(couponCode);
        // The signup prompt appears only with zero referrals, and the redeem link only with at
        // least one and not for photographers.
        txtFriendsSignup.setVisibility(referredCount == 0 ? View.VISIBLE : View.GONE);
        txtRedeemText.setVisibility(referredCount > 0 && !isPhotographer? View.VISIBLE : View.GONE);

        shareTitle = getString(R.string.free_photoshoot_share_title);
        shareMessage = getString(R.string.free_photoshoot_share_description, couponCode);

        if(!isPhotographer) {

            // The all-friends text appears only past three referrals; photographers skip this
            // block entirely.
            if (referredCount > 3) {
                txtFreeHour.setText(R.string.free_photoshoot_all_friends);
            }

            if (referredCount > 0) {
                // Remaining friends to the next reward: 3 - count % 3, e.g. 1 gives 2, 3 gives 3,
                // 4 gives 2, so it always stays between 1 and 3.
                txtReferFriend.setText(getString(R.string.free_photoshoot_more_friends_to_earn, 3 - referredCount % 3));
            } else {
                txtReferFriend.setText(R.string.free_photoshoot_earn_hours);
            }
        }

        // Reads the referred users from the database again into a local that shadows the field,
        // and shows them in a three-column grid.
        ArrayList<ReferredUser> referredUsers = DBCommand.getReferredUsers(getContext());
        if (referredUsers != null && referredUsers.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            txtFriendsReferredTitle.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            recyclerView.setEmptyAndProgressViews(recyclerEmptyView, recyclerLoadingView);
            FreePhotoshootReferredUsersAdapter freePhotoshootReferredUsersAdapter = new FreePhotoshootReferredUsersAdapter(getContext());
            recyclerView.setAdapter(freePhotoshootReferredUsersAdapter);
            // The loading state is shown before the users are handed to the adapter.
            recyclerView.showLoadingState();
            freePhotoshootReferredUsersAdapter.addReferredUsers(referredUsers);
        } else{
            // With no referrals, the grid and its title are hidden.
            recyclerView.setVisibility(View.GONE);
            txtFriendsReferredTitle.setVisibility(View.GONE);
        }

    }

}
