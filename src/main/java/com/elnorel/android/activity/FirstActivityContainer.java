/*
 * Runs the app's entry screen. On create it either skips straight to completeLogin when a stored
 * user key exists and no Facebook email confirmation is pending, or it shows the tutorial pager on
 * first open, or else the introduction. The introduction pairs a background ViewPager,
 * auto-scrolled through a Handler, with action fragments (sign in, sign up, recover password)
 * swapped in one container. The static helpers completeLogin, updateLastVersionCheck and
 * importContactsOnUpgrade can also run from other activities. Several of them read and write the
 * same SharedPreferences keys.
 */
package com.elnorel.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.adapter.TutorialPagerAdapter;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.User;
import com.elnorel.android.frags.camera.CameraActivity;
import com.elnorel.android.frags.start.ConfirmEmailFragment;
import com.elnorel.android.frags.start.IntroductionFragment;
import com.elnorel.android.frags.start.RecoverPassFragment;
import com.elnorel.android.frags.start.SignInFragment;
import com.elnorel.android.frags.start.SignUpFragment;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.notification.GCMUtilities;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.ImportContactListIntentService;
import com.elnorel.android.task.RetrieveUploadedItems;
import com.elnorel.android.task.RetrieveUserInfoTask;
import com.elnorel.android.util.ApplicationUtil;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.EversnapContactUtil;
import com.elnorel.android.util.KeyboardUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.lang.reflect.Field;

/**
 * Also supplies image views to a ViewSwitcher through makeView.
 */
public class FirstActivityContainer extends EversnapBaseActivity
        implements ViewSwitcher.ViewFactory {

    private ViewPager tutorialPager;
    private IntroductionFragment introductionFragment;
    private SignUpFragment signUpFragment;
    /**
     * Set to false once the login layout is shown, so onStop hides the soft keyboard only in that
     * case.
     */
    private boolean keyboardDismissable = true;
    private ViewPager backgroundPager;
    private Handler handler;
    /**
     * Cleared by onActivityResult and completeLogin; the runnable checks it on each tick and stops
     * rescheduling itself.
     */
    private boolean autoScrollEnabled = true;
    private boolean scrollForward = true;
    /**
     * Index the runnable moves the background pager to; it bounces between the ends of a fixed
     * range of 0 to 2.
     */
    private int currentPage = 0;
    private String[] backgroundTexts;

    /**
     * Moves the background pager one page every 4 seconds and reverses at the ends. Starting at 0
     * forward, the pages go 1, 2, then 2+1 hits 3 so it flips and goes to 1, then 0, then 0-1 hits
     * -1 so it flips and goes to 1, and so on.
     */
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!autoScrollEnabled) {
                // Returning without reposting ends the loop. This lets a cleared flag take effect
                // on the next tick even when the callback was never removed.
                handler.removeCallbacks(autoScrollRunnable);
                return;
            }
            if (scrollForward) {
                if (currentPage + 1 < 3) {
                    currentPage++;
                } else if (scrollForward && currentPage + 1 == 3) {
                    scrollForward = !scrollForward;
                    currentPage--;
                }
            } else {
                if (currentPage - 1 > -1) {
                    currentPage--;
                } else if (!scrollForward && currentPage - 1 == -1) {
                    scrollForward = !scrollForward;
                    currentPage++;
                }
            }
            backgroundPager.setCurrentItem(currentPage, true);
            handler.postDelayed(autoScrollRunnable, 4000);
        }
    };

    /**
     * Sets up the introduction screen. backgroundTexts must be loaded before the adapter is
     * created, because instantiateItem reads it. The first auto-scroll fires after 5 seconds;
     * later ones come every 4.
     */
    public void startIntroduction() {
        backgroundPager = (ViewPager) findViewById(R.id.fragment_container_pager);
        backgroundTexts = getResources().getStringArray(R.array.tutorial_texts);

        PagerBackgroundAdapter pagerAdapter = new PagerBackgroundAdapter();
        backgroundPager.setAdapter(pagerAdapter);

        handler = new Handler();
        handler.postDelayed(autoScrollRunnable, 5000);

        try {
            // replace the pager's scroller so page changes use a fixed duration
            Field mScroller;
            // Reflection on the pager's private scroller field. If the field is missing or can't
            // be set, the exception is only printed and the pager keeps its default scroll speed.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(this, sInterpolator);
            mScroller.set(backgroundPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        introductionFragment = new IntroductionFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_action_buttons,
                introductionFragment).commitAllowingStateLoss();

        // API level 8 and below get the camera feature turned off.
        if (android.os.Build.VERSION.SDK_INT <= 8) {
            CameraActivity.setCameraEnabled(this, false);
        }
    }

    @Override
    public View makeView() {
        ImageView myView = new ImageView(this);
        myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        myView.setLayoutParams(new FrameLayout.LayoutParams(
                         FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return myView;
    }

    /**
     * Forces every page scroll to last 500 ms, whatever duration the ViewPager requests. This
     * keeps the auto-scroll animation speed constant.
     */
    public class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // ignore received duration
            super.startScroll(startX, startY, dx, dy, 500);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, 500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        autoScrollEnabled = false;
    }

    @Override
    public void requireEmailConfirmed(String accessToken) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationUtil.isNotEmpty(preferences.getString("user_key", null))
                && !preferences.getBoolean("confirm_email_facebook_login", false)) {
            completeLogin(this, false);
        } else {
            keyboardDismissable = false;
            setContentView(R.layout.activity_first_container);
            addOfflineView((LinearLayout)findViewById(R.id.container));
            getSupportActionBar().hide();
            if (preferences.getBoolean("first_time_open_app", true)) {
                showTutorial();
            } else {
                startIntroduction();
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // report the activity start to analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (handler != null) {
                handler.removeCallbacks(autoScrollRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
        if (!keyboardDismissable)
            KeyboardUtil.hideSoftInput(this, this.getCurrentFocus());

    }

    @Override
    public boolean handleBackPress() {
            if (introductionFragment != null && introductionFragment.isAdded()) {
                return false;
            } else {
                introductionFragment = new IntroductionFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_action_buttons,
                        introductionFragment).commitAllowingStateLoss();
                return true;
            }
        }

    /**
     * Null unless showTutorial has run.
     */
    public ViewPager getTutorialPager() {
        return tutorialPager;
    }

    public void showSignIn() {
        // Added to the back stack, so back pops to the previous fragment with the reverse slide
        // animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container_action_buttons, new SignInFragment())
                .addToBackStack(null).commit();
    }

    public void showSignUp() {
        // The instance is kept in signUpFragment; the sign-in and recover-password fragments are
        // not stored.
        signUpFragment = new SignUpFragment();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container_action_buttons, signUpFragment)
                .addToBackStack(null).commit();
    }

    public void showRecoverPassword() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container_action_buttons, new RecoverPassFragment())
                .addToBackStack(null).commit();
    }

    /**
     * Background pages for the introduction. There are as many pages as image IDs (two), and each
     * page pairs an image with a tutorial text.
     */
    public class PagerBackgroundAdapter extends PagerAdapter {

        private final LayoutInflater inflater;
        private int[] imageResIds = new int[]{
                R.drawable.tutorial_pic_3v, R.drawable.tutorial_pic_2v
        };

        public PagerBackgroundAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return imageResIds.length;
        }

        /**
         * Inflates a page, loads its drawable through Glide at the screen size with a cross-fade
         * and a 10% thumbnail, and sets its text. A load failure, including OutOfMemoryError, is
         * swallowed, so the page still appears with its text. The view itself is returned as the
         * key object, which isViewFromObject and destroyItem rely on.
         */
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final View imageLayout = inflater.inflate(R.layout.introduction_fragment, view, false);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.background_image);

            try {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                DrawableRequestBuilder requestBuilder = Glide.with(FirstActivityContainer.this)
                        .load(Integer.valueOf(imageResIds[position % imageResIds.length]));
                requestBuilder.override(width, height);
                requestBuilder.crossFade();
                requestBuilder.thumbnail(0.1f);
                requestBuilder.into( imageView );
            } catch (OutOfMemoryError e) {
                // the page is shown without its background image
            } catch (Exception e) {
                // the page is shown without its background image
            }
            final TextView tutorialText = (TextView) imageLayout.findViewById(R.id.tutorial_text);
            // The modulo lets the text array be shorter than the page count. With 3 texts, page 1
            // uses text 1.
            tutorialText.setText(backgroundTexts[position % backgroundTexts.length]);
            view.addView(imageLayout);

            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public void showTutorial() {
        // Uses the same pager ID as the introduction, but with the tutorial adapter and no
        // auto-scroll.
        tutorialPager = (ViewPager) findViewById(R.id.fragment_container_pager);
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(this);
        tutorialPager.setAdapter(pagerAdapter);
    }

    /**
     * Only a true argument triggers a back press.
     */
    public void exitIfRequested(boolean logout) {
        if (logout) {
            onBackPressed();
        }
    }

    /**
     * Returns the previously stored version code when the installed versionCode is newer, and
     * stores the new one. Otherwise it returns -1. Example: stored 101, installed 105 stores 105
     * and returns 101. If neither key was stored, the default of 0 is returned. A null argument
     * gives -1.
     */
    public static int updateLastVersionCheck(SharedPreferences preferences, Activity context) {
        int lastVersionCheck = -1;
        if (preferences != null && context != null) {
            lastVersionCheck = preferences.getInt("last_vers_check", 0);
            int newVersion;
            try {
                newVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // When the package info can't be read, the stored value is returned unchanged and
                // nothing is written.
                return lastVersionCheck;
            }

            if (lastVersionCheck < newVersion) {
                preferences.edit().putInt("last_vers_check", newVersion).apply();

            } else {
                lastVersionCheck = -1;
            }
        }
        return lastVersionCheck;
    }

    /**
     * Replaces the action container of any FragmentActivity with the email confirmation form. It
     * is not added to the back stack, and it is committed even after state is saved.
     */
    public static void showConfirmEmail(FragmentActivity context, final String accessToken, final String facebookIdentifier,
                                        final String firstName, final String lastName, final String lastEmail) {

        context.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_action_buttons,
                        ConfirmEmailFragment.newInstance(accessToken, facebookIdentifier, firstName, lastName, lastEmail))
                .commitAllowingStateLoss();
    }

    /**
     * Completes a signed-in session. It stops this activity's auto-scroll if the caller is this
     * activity, starts syncing uploaded items, runs the upgrade contact import when the version
     * grew, updates settings, registers analytics and crash-report identity, and classifies the
     * user. It then opens FilterHandleActivity for a VIEW intent or a pending invitation, and the
     * drawer activity otherwise. The caller is always finished.
     */
    public static void completeLogin(final Activity context, boolean showFirstTimePopup) {

        // stop scrolling if this uses it.
        if (context instanceof FirstActivityContainer) {
            ((FirstActivityContainer)context).autoScrollEnabled = false;
            if (((FirstActivityContainer)context).handler != null)
                ((FirstActivityContainer)context).handler.removeCallbacks(((FirstActivityContainer)context).autoScrollRunnable);
        }

        final SharedPreferences preferences = ElnorelPref.getPreferences(context);
        new RetrieveUploadedItems(context).executeTask();

        // A value above -1 means an upgrade was detected and gives the version the app is
        // upgrading from.
        int preferredVersion = updateLastVersionCheck(preferences, context);

        if (preferredVersion > -1) {
            importContactsOnUpgrade(context, preferences, preferredVersion);
        }

        /* update setting */
        ElnorelAPI.Settings setting = new ElnorelAPI.Settings(context);
        setting.update();

        String action = context.getIntent().getAction();

        String notificationKey = GCMUtilities.getRegistrationId(preferences);
        final String userEmail = preferences.getString("user_email", "noemail");
        final String userFirstName = preferences.getString("user_first_name", null);
        final String userLastName = preferences.getString("user_last_name", null);
        final int userId = preferences.getInt("userid_temp", 0);

        EverSnapMixPanel.register(context, notificationKey, Integer.toString(userId));

        // Crashlytics reporting
        Crashlytics.setUserEmail(userEmail);
        Crashlytics.setUserIdentifier(Integer.toString(userId));
        Crashlytics.setUserName(userFirstName + ", " + userLastName);

        // Users whose email ends in the fixed staff domain (case-insensitive), or who are flagged
        // as photographers, are marked internal. An email without "@", such as the default
        // "noemail", is marked regular unless the photographer flag is set.
        if ((userEmail.lastIndexOf("@") != -1 &&
                userEmail.substring(userEmail.lastIndexOf("@"))
                .toLowerCase().equals("@staff.example"))
                || ElnorelPref.getPreferences(context).getBoolean("user_is_photographer", false)) {
            EversnapApplication.markInternalUser();
        } else {
            EversnapApplication.markRegularUser();
        }

        // The && binds first, so a pending invitation routes here even when the action is not
        // VIEW.
        if (action != null && action.equals(Intent.ACTION_VIEW) ||
                FilterHandleActivity.hasPendingInvitation(preferences)) {
            Intent signedInIntent = new Intent(context, FilterHandleActivity.class);
            context.startActivity(signedInIntent);
            context.finish();

        } else {
            // save coupon code and referrals
            new RetrieveUserInfoTask(context, userId, new AsyncUtil.AsyncTaskCallback<User>() {
                @Override
                public void onResult(final User response) {
                    if (response != null) {
                        preferences.edit().putString("user_coupon_code", response.getCouponCode()).apply();
                        DBCommand.replaceReferredUsers(context, response.getReferrals());
                    }
                }
            }).executeTask();

            final Intent mainIntent = new Intent(context, EversnapDrawerActivity.class);
            // Passes the caller's flag through so the drawer activity can decide whether to show
            // its first-time popup.
            mainIntent.putExtra("extra_open_first_time_popup", showFirstTimePopup);

            context.startActivity(mainIntent);
            context.finish();
        }
    }

    /**
     * Reimports or resyncs the contact list only when upgrading from version codes 100 to 102 and
     * the first-time contact-list login flag is false. Action 2 means the list was already
     * imported, and 1 means it was not. The stored-database flag is removed first. ContextCompat
     * starts the service in the foreground on API 26 and above, and as a normal service below
     * that.
     */
    public static void importContactsOnUpgrade(final Context context,
                                               final SharedPreferences preferences,
                                               final int lastVersionCode) {

        DBCommand.checkDatabase(context);
        final boolean isFirstTimeLoginContactList = preferences.getBoolean("first_time_login_contact_list", false);
        if (lastVersionCode <= 102 && lastVersionCode >= 100 && !isFirstTimeLoginContactList) {
            boolean isContactListImported = EversnapContactUtil.isContactListImported(context);

            preferences.edit().remove("contact_list_imported_stored_database").apply();

            Intent intent = new Intent(context, ImportContactListIntentService.class);
            // sync the list if it was already imported, otherwise import it
            intent.putExtra("PARAM_ACTION_SELECTED", isContactListImported ? 2 : 1);

            ContextCompat.startForegroundService(context, intent);
        }
    }

}
