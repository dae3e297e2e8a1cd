/*
 * Base activity that loads the user's stored profile flags into public fields in onCreate and
 * gives subclasses a bottom bar, an end-side drawer, an offline banner and a notification badge.
 * Subclasses opt in by calling addOfflineView and setupNavigation or setupNavigationWith; the
 * lifecycle methods check those fields for null, so either call may be skipped. onResume registers
 * the notification receiver and the network listener, and onPause removes them. Back presses close
 * the drawer first and only then reach the subclass's handleBackPress.
 */
package com.elnorel.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.elnorel.android.R;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.notification.NotificationEversnap;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.receivers.NetworkReceiver;
import com.elnorel.android.ui.BottomBarManager;
import com.elnorel.android.ui.DrawerLayoutManager;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.TextValidator;
import com.elnorel.android.util.ElnorelAPI;

import icepick.Icepick;

public abstract class EversnapBaseActivity extends AppCompatActivity implements NetworkReceiver.NetworkReceiverListener {

    public ElnorelAPI.Settings settings;
    public CallbackManager callbackManager;
    public int tempUserId;
    public String userEmail;
    public String fbUserId;
    public boolean isAppCustomer;
    public boolean isPhotographyCustomer;
    public View offlineView;
    public NetworkReceiver networkReceiver;
    public EversnapBaseFragment fragment;
    public BottomBarManager bottomBarManager;
    public SharedPreferences preferences;
    public int notificationCount;
    public boolean isPhotographer;
    public DrawerLayoutManager drawerLayoutManager;
    public DrawerLayout drawerLayout;
    /**
     * Empty until onCreate sets it to the concrete subclass's simple name.
     */
    public String className = "";

    /**
     * Called from onCreate with the stored email, which defaults to "" when none is stored. If the
     * validator rejects it, the confirmation screen opens on top of this activity, which is not
     * finished.
     */
    public void requireEmailConfirmed(String email) {
        if (!TextValidator.isValidEmail(email)) {
            Intent confirmEmail = new Intent(this, ConfirmEmailActiyity.class);
            startActivity(confirmEmail);
        }
    }

    public void setFbUserId(String fbUserId) {
        this.fbUserId = fbUserId;
    }

    @Override
    public void onDisconnected() {
        if (offlineView != null) {
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tab 2 with no suggested albums skips the drawer activity and opens the gallery import
     * directly, passing this activity's simple name. Any other case, for example tab 2 with a
     * count of 3, opens the drawer activity on that tab and finishes this one.
     */
    public BottomBarManager.OnBottomBarClickListener createBottomBarListener() {
        return new BottomBarManager.OnBottomBarClickListener() {
            @Override
            public void onTabSelected(int tab) {
                if (tab == 2 && bottomBarManager.getSuggestedAlbumCount() == 0) {
                    Intent intent = CreateAlbumActivity.createImportGalleryIntent(EversnapBaseActivity.this, EversnapBaseActivity.this.getClass().getSimpleName());
                    startActivity(intent);
                } else {
                    // The tab is handed over twice: through this static field and through the
                    // "key_open_fragment" extra below.
                    EversnapDrawerActivity.pendingOpenFragment = tab;

                    Intent intent = new Intent(EversnapBaseActivity.this, EversnapDrawerActivity.class);
                    // If the drawer activity is already in the task, the activities above it are
                    // removed. finish() then also drops this one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("key_open_fragment", tab);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onSwipe() {
                // Routing through onBackPressed makes a swipe first close an open drawer, then ask
                // handleBackPress.
                onBackPressed();
            }
        };
    }

    /**
     * Both drawer events only refresh the "!" bubble on the bottom bar's more tab.
     */
    public DrawerLayoutManager.DrawerLayoutManagerListener createDrawerListener() {
        return new DrawerLayoutManager.DrawerLayoutManagerListener() {
            @Override
            public void onMergeCompleted() {
                updateDrawerIndicator();
            }

            @Override
            public void onPhotoshootRequested() {
                updateDrawerIndicator();
            }
        };
    }

    public BottomBarManager getBottomBarManager() {
        return bottomBarManager;
    }

    /**
     * Before onCreate the field is null, and each call returns a fresh manager that is not stored.
     * onActivityResult never forwards results to these fresh managers.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager == null
                ? CallbackManager.Factory.create()
                : callbackManager;
    }

    public int getTempUserId() {
        return tempUserId;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public ElnorelAPI.Settings getSettings() {
        return settings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment registered through setFragment receives results, and it gets them
        // before the Facebook manager.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        // Relies on onCreate having created the manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fragments ask through this activity, so each of its fragments hears the answer and
        // acts on its own request code.
        for (Fragment added : getSupportFragmentManager().getFragments()) {
            added.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Handles back press event.
     *
     * @return true if the event is handled, false otherwise
     */
    public abstract boolean handleBackPress();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so className is ready before any later step in onCreate.
        className = getClass().getSimpleName();

        settings = new ElnorelAPI.Settings(this);
        Icepick.restoreInstanceState(this, savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        preferences = ElnorelPref.getPreferences(this);
        // Missing keys give 0, "" and false. A fresh install therefore starts with temp user id 0
        // and no email.
        tempUserId = preferences.getInt("userid_temp", 0);
        userEmail = preferences.getString("user_email", "");
        fbUserId = preferences.getString("fb_userid", "");
        isPhotographer = preferences.getBoolean("user_is_photographer", false);
        isAppCustomer = preferences.getBoolean("user_is_app_customer", false);
        isPhotographyCustomer = preferences.getBoolean("user_is_photography_customer", false);
        preferences.getBoolean("user_is_photography_guest", false);
        if (getIntent().hasExtra("OPEN_SCREEN_FROM_NOTIICATION_TYPE")) {
            EverSnapMixPanel.trackOpenedPushNotification(this, getIntent().getIntExtra("OPEN_SCREEN_FROM_NOTIICATION_TYPE", 0));
            // Removed after tracking, so later reads of this same intent don't count the push open
            // again.
            getIntent().removeExtra("OPEN_SCREEN_FROM_NOTIICATION_TYPE");
        }
        // Runs last, so the fields above are loaded before the confirmation screen can start.
        requireEmailConfirmed(userEmail);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final SharedPreferences.Editor editor = ElnorelPref.getPreferences(this).edit();
        // commit() writes synchronously before the analytics flush, so the staging flag is on disk
        // when this activity is gone.
        editor.putBoolean("isStaging", ElnorelAPI.isStaging).commit();
        EverSnapMixPanel.flush(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (networkReceiver != null) {
            networkReceiver.removeListener(this);
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, for
        // example when onPause runs without a matching registration. The exception is swallowed.
        try {
            unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException e) {
            //do nothing
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (offlineView != null) {
            // Network events are not heard while paused because the listener is removed in
            // onPause, so connectivity is checked afresh here.
            offlineView.setVisibility(ConnectionUtil.isNetworkAvailable(this) ? View.GONE : View.VISIBLE);
        }
        if (networkReceiver != null) {
            networkReceiver.addListener(this);
        }
        // Paired with the unregister in onPause; the same final receiver instance is used for
        // both.
        registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_RECEIVED"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Badge changes broadcast while stopped were missed, so the count is reread on every
        // start.
        updateNotificationBadge();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * On KitKat and later, sticky immersive mode hides both bars until the user swipes. On Jelly
     * Bean only the status bar is hidden: the navigation bar stays, and only the layout extends
     * under it. Older releases are left unchanged.
     */
    public void setImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    /** Keeps the screen on while it is started, as while a photo or a video is viewed. */
    public class ScreenController {
        /**
         * Each call to getScreenController returns a new controller, but all of them act on this
         * one window. A stop on one controller clears a flag set through another.
         */
        public void start() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        public void stop() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public ScreenController getScreenController() {
        return new ScreenController();
    }

    public boolean isPhotographer() {
        return this.isPhotographer;
    }

    /**
     * Call this method to clear {@link #setImmersiveMode()}.
     */
    public void clearImmersiveMode() {
        // Below Jelly Bean this does nothing, matching setImmersiveMode, which changes nothing
        // there either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public void updateDrawerIndicator() {
        // Does nothing until setupNavigationWith has created both managers.
        if (drawerLayoutManager != null && bottomBarManager != null) {
            if (drawerLayoutManager.shouldShowBadge()) {
                bottomBarManager.setMoreBubbleText("!");
            } else {
                bottomBarManager.hideMoreBubble();
            }
        }
    }

    public void updateNotificationBadge() {
        notificationCount = NotificationEversnap.getBadgeCount();
        if (bottomBarManager != null) {
            if (notificationCount > 0) {
                // A count of 5 shows "5". Zero or below hides the bubble.
                bottomBarManager.setNotificationsBubbleText(notificationCount + "");
            } else {
                bottomBarManager.hideNotificationsBubble();
            }
        }
    }

    /**
     * Call this before onResume, for example in onCreate. The receiver is only created here, and
     * this activity is added as its listener in onResume.
     */
    public void addOfflineView(ViewGroup rootView) {
        offlineView = getLayoutInflater().inflate(R.layout.view_offline, rootView, false);
        // Index 0 makes the banner the root's first child.
        rootView.addView(offlineView, 0);
        offlineView.setVisibility(ConnectionUtil.isNetworkAvailable(EversnapBaseActivity.this) ? View.GONE : View.VISIBLE);
        networkReceiver = new NetworkReceiver(this);
    }

    public void setupNavigationWith(ViewGroup bottomBar, DrawerLayout drawerLayout, DrawerLayoutManager.DrawerLayoutManagerListener dlml, BottomBarManager.OnBottomBarClickListener obbcl) {
        // fbUserId is read now, so a later setFbUserId does not reach the drawer manager.
        drawerLayoutManager = new DrawerLayoutManager(this, drawerLayout, fbUserId, dlml);
        bottomBarManager = new BottomBarManager(this, bottomBar, drawerLayout, obbcl);
        updateDrawerIndicator();
        // Stored after the managers are built. onBackPressed checks it for null, so without this
        // setup back presses skip the drawer step.
        this.drawerLayout = drawerLayout;
    }

    public void setupNavigation(ViewGroup bottomBar, DrawerLayout drawerLayout) {
        setupNavigationWith(bottomBar, drawerLayout, createDrawerListener(), createBottomBarListener());
    }

    public void setFragment(EversnapBaseFragment fragment) {
        this.fragment = fragment;
    }

    public final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // A broadcast without extras, or with NOTIFICATION_DONE missing or false, leaves
                // the badge unchanged.
                boolean shouldUpdateNotification = intent.getExtras().getBoolean("NOTIFICATION_DONE", false);
                if (shouldUpdateNotification) {
                    updateNotificationBadge();
                }
            }
        }
    };

    @Override
    public void onConnected() {
        // Mirrors onDisconnected. Both are no-ops until addOfflineView has created the banner.
        if (offlineView != null) {
            offlineView.setVisibility(View.GONE);
        }
    }
}
