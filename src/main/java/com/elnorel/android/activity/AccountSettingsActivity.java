/*
 * Hosts the account settings screen inside a drawer layout. onCreate inflates the layout, binds
 * the views and adds the offline view and navigation. It then reuses or creates an
 * AccountSettingsFragment and wires it to settingsListener. The listener finishes the activity
 * with result code 3 and an analytics event on save, or with RESULT_CANCELED on dismiss. onStart
 * and onStop pair the analytics start and stop calls, and back presses go to the fragment so it
 * can ask before discarding edits.
 */
package com.elnorel.android.activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.frags.AccountSettingsFragment;
import com.elnorel.android.util.AnalyticsTracker;

public class AccountSettingsActivity extends EversnapBaseActivity {
    public LinearLayout accountSettingsLinearLayout;

    public DrawerLayout drawerLayout;

    public AccountSettingsFragment settingsFragment;

    /**
     * Built with the activity rather than in onCreate, so one instance serves both a freshly
     * created fragment and one restored by the fragment manager.
     */
    public final AccountSettingsFragment.AccountSettingsFragmentListener settingsListener =
            new AccountSettingsFragment.AccountSettingsFragmentListener() {
                @Override
                public void onSettingsSaved(boolean userInfoChanged,
                                            boolean profilePictureChanged) {
                    // A caller sees result code 3 after a save; a dismiss yields RESULT_CANCELED
                    // instead.
                    setResult(3);
                    // Example label when only the name changed: "userInfoChanged: true
                    // profilePictureChanged: false".
                    String label = "userInfoChanged: " + userInfoChanged + " profilePictureChanged: " +
                            profilePictureChanged;
                    AnalyticsTracker.trackEvent(AccountSettingsActivity.this, "account-settings", "account-settings-changed", label);
                    finish();
                }

                @Override
                public void onSettingsDismissed() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_over_drawer_layout);
        // Must follow setContentView, because binding looks up accountSettingsLinearLayout and
        // drawerLayout in the inflated layout, and both are used right after.
        ButterKnife.bind(this);
        addOfflineView(accountSettingsLinearLayout);
        setupNavigation(accountSettingsLinearLayout, drawerLayout);

        // After recreation the fragment manager has already restored the fragment, so it is found
        // by container id instead of creating a second one.
        if (savedInstanceState != null) {
            settingsFragment = (AccountSettingsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_account_setting_container);
        }
        // Covers a first launch and a restore where no fragment was found; the intent extras
        // become the new fragment's arguments.
        if (settingsFragment == null) {
            settingsFragment = AccountSettingsFragment.newInstance();
            settingsFragment.setArguments(getIntent().getExtras());
        }
        // The listener does not survive recreation, so it is set again on every onCreate.
        settingsFragment.setListener(settingsListener);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_account_settings));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title and up arrow are set, but the bar is then hidden.
            getSupportActionBar().hide();
        }

        // Only on first launch; after recreation the restored fragment already sits in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_account_setting_container, settingsFragment).
                    commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        AnalyticsTracker.trackScreen(this, "account-settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean handleBackPress() {
        if (settingsFragment != null) {
            return settingsFragment.confirmDiscardIfChanged();
        } else {
            return false;
        }
    }

}
