/*
 * Runs an end-side navigation drawer for a host activity. The constructor binds the drawer's
 * views, reads flags from the activity's preferences and settings, and registers a drawer
 * listener. The click handlers then start activities, dialogs, a login flow or an album-join task.
 * The update, merge and two bubble flags are shared by the handlers, the drawer listener,
 * updateViewVisibility and shouldShowBadge, and updateViewVisibility reapplies them after clicks
 * and when the drawer closes. Join results come back as Message codes to an inner Handler, and
 * owner-facing events go through DrawerLayoutManagerListener.
 */
package com.elnorel.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.elnorel.android.R;
import com.elnorel.android.activity.AccountSettingsActivity;
import com.elnorel.android.activity.EversnapBaseActivity;
import com.elnorel.android.frags.AccountSettingsFragment;
import com.elnorel.android.frags.dialogfragments.DialogFragmentFreePhotoshoot;
import com.elnorel.android.frags.dialogfragments.DialogFragmentShowPrivacyPolicy;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.task.JoinAlbumTask;
import com.elnorel.android.ui.dialog.AlbumJoinDialog;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.FacebookLoginUtil;
import com.elnorel.android.util.Utils;

import java.util.GregorianCalendar;

public class DrawerLayoutManager {
    private final String tag = DrawerLayoutManager.class.getSimpleName();
    /**
     * These view fields are package-private so the generated binding in the same package can
     * assign them during ButterKnife.bind; they are null until then.
     */
    LinearLayout llRightDrawer;
    TextView tvUpdate;
    TextView tvPolicy;
    Button btnFacebookMerge;
    TextView tvFacebookMergeText;
    View vSeparator1;
    TextView tvUpdateBubble;
    TextView tvMergeBubble;
    TextView tvSupportText;
    TextView tvPhotoshootBubble;
    TextView tvPhotoshootText;

    /**
     * The host activity supplies preferences, settings, the fragment manager and the login
     * callback manager used throughout.
     */
    EversnapBaseActivity activity;
    DrawerLayout drawerLayout;
    private DrawerLayoutManagerListener listener;
    /**
     * updateAvailable and mergeAvailable decide which rows are shown, while the two bubble flags
     * mark unseen items and also feed shouldShowBadge.
     */
    private boolean updateAvailable;
    private boolean mergeAvailable;
    private boolean showFacebookBubble;
    private boolean showPhotoshootBubble;

    /**
     * joinAlbum dismisses any earlier dialog before storing a new one, and the handler dismisses
     * it when a result arrives, so normally only one is on screen.
     */
    public ProgressDialogStoppable progressDialog;
    /**
     * Holds the latest join task so it can be passed to AsyncUtil.cancelTask before the field is
     * overwritten, after which no reference to it would remain.
     */
    JoinAlbumTask joinAlbumTask;
    /**
     * Created lazily on the first join and reused; a Handler built without a Looper argument binds
     * to the creating thread's looper, here the thread running the dialog callback.
     */
    private HandlerDrawer handlerDrawer;


    /**
     * Request code 2 identifies this launch in the activity's result callback; the extra is only
     * added while the profile still needs setting up.
     */
    public void onAccountSettingsButtonClicked() {
        EverSnapMixPanel.trackClickedAccountSettings(activity);
        Intent intent = new Intent(activity, AccountSettingsActivity.class);
        if (AccountSettingsFragment.needsProfileSetup(activity)) {
            intent.putExtra("show_only_usersettings", true);
        }
        activity.startActivityForResult(intent, 2);
    }

    public void onFeedbackButtonClicked() {
        Utils.openFeedback(activity);
    }

    public void onHireButtonClicked() {
        String url = "https://www.pro-photos.example";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    /**
     * The dialog callback returns joinAlbum's result: true once a task was started, false for an
     * empty code.
     */
    public void onJoinButtonClicked() {
        EverSnapMixPanel.trackClickedJoinAlbum(activity, EnumMixPanel.JoinAlbumLocation.SlidingPanel);
        new AlbumJoinDialog(activity, "Drawer menu", new AlbumJoinDialog.OnClickButton() {
            @Override
            public boolean onCodeEntered(String s) {
                return joinAlbum(s);
            }
        }).show();
    }

    /**
     * An empty code only shows a toast and returns false, so no dialog, handler or task is
     * created.
     */
    private boolean joinAlbum(String code) {
        if (code.length() == 0) {
            CustomToastUtil.showToastResource(activity, R.string.enter_album_code, Toast.LENGTH_SHORT);
            return false;
        }


        if (handlerDrawer == null) {
            handlerDrawer = new HandlerDrawer();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The old dialog was dismissed just above, because replacing the field first would leave
        // it on screen with no reference.
        progressDialog = ProgressDialogStoppable.showProgress(activity, null, activity.getString(R.string.processing), false, null);
        AsyncUtil.cancelTask(joinAlbumTask);
        joinAlbumTask = new JoinAlbumTask(code, "Drawer menu", activity, handlerDrawer, true, EnumMixPanel.JoinMethod.AlbumCode);
        joinAlbumTask.executeTask(new Void[0]);

        return true;
    }

    /**
     * Only a login result of 1 changes state: the user id is stored on the activity and in
     * preferences under "fb_userid", the merge rows are hidden, the drawer closes and the listener
     * is told; any other result leaves everything as it was.
     */
    public void onMergeButtonClicked() {
        FacebookLoginUtil.login(activity, activity.getCallbackManager(), new AsyncUtil.AsyncTaskCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                if (result.intValue() == 1) {
                    activity.setFbUserId(AccessToken.getCurrentAccessToken().getUserId());
                    activity.getPreferences().edit().putString("fb_userid", AccessToken.getCurrentAccessToken().getUserId()).apply();
                    mergeAvailable = false;
                    updateViewVisibility();
                    drawerLayout.closeDrawer(Gravity.END);
                    listener.onMergeCompleted();
                    // Cleared after the refresh because it only affects shouldShowBadge, which
                    // already ignores it now that mergeAvailable is false.
                    showFacebookBubble = false;
                }
            }
        });
    }

    /**
     * Saving the current time as the dismissal time hides the bubble for a week, through the check
     * in the constructor, before the dialog is shown.
     */
    public void onPhotoshootButtonClicked() {
        EverSnapMixPanel.trackClickedFreePhotoshoot(activity);
        activity.getPreferences().edit().putLong("should_show_photoshoot_bubble_saved_time", new GregorianCalendar().getTimeInMillis()).apply();
        showPhotoshootBubble = false;
        updateViewVisibility();

        listener.onPhotoshootRequested();

        DialogFragmentFreePhotoshoot dialogFragmentFreePhotoshoot = DialogFragmentFreePhotoshoot.newInstance();
        dialogFragmentFreePhotoshoot.show(activity.getSupportFragmentManager(), dialogFragmentFreePhotoshoot.getTag());
    }

    public void onPrivacyButtonClicked() {
        DialogFragmentShowPrivacyPolicy dialogFragment = new DialogFragmentShowPrivacyPolicy();
        dialogFragment.show(activity.getSupportFragmentManager(), dialogFragment.getTag());
    }

    /**
     * The binding attaches this as the drawer container's click listener, which makes the
     * container clickable; the body does nothing.
     */
    public void onRightDrawerClicked() {

    }

    /**
     * Photographers get the same page with an extra query parameter.
     */
    public void onSupportButtonClicked() {
        String url = "https://support.example";
        if (activity.isPhotographer()) {
            url = "https://support.example/?b_id=9205";
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    /**
     * The market: URI is built from the app_package string; if starting it throws, for example
     * because no app handles the URI, the exception is printed and nothing else happens.
     */
    public void onUpdateButtonClicked() {
        final String rateAppPackage = "market://details?id=" + activity.getString(R.string.app_package);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateAppPackage));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mergeAvailable is true when fbUserId is null or empty.
     */
    public DrawerLayoutManager(EversnapBaseActivity activity, DrawerLayout drawerLayout, String fbUserId, DrawerLayoutManagerListener listener) {
        this.drawerLayout = drawerLayout;
        this.activity = activity;
        this.listener = listener;
        // Defaults to true when the key was never written. On the next line, a week is
        // 24*60*60*1000*7 = 604,800,000 ms, which fits in an int and is added to the stored long;
        // with the default 0, any current time exceeds it, so the photoshoot bubble shows on a
        // first run.
        this.showFacebookBubble = activity.getPreferences().getBoolean("should_show_facebook_bubble", true);

        // The photoshoot bubble comes back one week after it was last dismissed
        this.showPhotoshootBubble = (new GregorianCalendar().getTimeInMillis() > (24 * 60 * 60 * 1000 * 7) + (activity.getPreferences().getLong("should_show_photoshoot_bubble_saved_time", 0)));

        // Must come before updateViewVisibility and the tvSupportText call, since every view field
        // is null until the binding runs.
        ButterKnife.bind(this, drawerLayout);

        updateAvailable = activity.getSettings().isUpdateAvailable(activity);
        mergeAvailable = TextUtils.isEmpty(fbUserId);
        updateViewVisibility();
        // lockMode remembers the lock mode in force when the drawer opened, so onDrawerClosed can
        // restore it after the drawer was unlocked while open.
        DrawerLayout.SimpleDrawerListener simpleDrawerListener = new DrawerLayout.SimpleDrawerListener() {
            private int lockMode;

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(lockMode);
                // Visibility is reapplied on close, so bubbles cleared when the drawer opened
                // disappear after the user has seen them.
                updateViewVisibility();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Persisting false here means later constructions start with the facebook bubble
                // off.
                DrawerLayoutManager.this.activity.getPreferences().edit().putBoolean("should_show_facebook_bubble", false).apply();
                lockMode = drawerLayout.getDrawerLockMode(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // The time is saved only while the bubble is showing, so the week counts from the
                // first time it was seen.
                if (showPhotoshootBubble) {
                    DrawerLayoutManager.this.activity.getPreferences().edit().putLong("should_show_photoshoot_bubble_saved_time", new GregorianCalendar().getTimeInMillis()).apply();
                    showPhotoshootBubble = false;
                }
                showFacebookBubble = false;
                listener.onPhotoshootRequested();
            }
        };

        drawerLayout.addDrawerListener(simpleDrawerListener);
        // The support label depends on the same photographer check that onSupportButtonClicked
        // uses for its URL.
        tvSupportText.setText(activity.isPhotographer() ? R.string.support_photographers : R.string.support_couples);
    }

    private void updateViewVisibility() {
        tvUpdate.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
        tvUpdateBubble.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
        btnFacebookMerge.setVisibility(mergeAvailable ? View.VISIBLE : View.GONE);
        tvFacebookMergeText.setVisibility(mergeAvailable ? View.VISIBLE : View.GONE);
        tvMergeBubble.setVisibility(mergeAvailable ? View.VISIBLE : View.GONE);
        tvPhotoshootBubble.setVisibility(showPhotoshootBubble ? View.VISIBLE : View.GONE);
        // The separator follows the update and merge rows only; for example, with both flags false
        // it is GONE even if the photoshoot bubble shows.
        vSeparator1.setVisibility((updateAvailable || mergeAvailable) ? View.VISIBLE : View.GONE);
    }

    public boolean shouldShowBadge() {
        // The facebook bubble counts only while merging is still possible; for example, after a
        // successful merge with no update and the photoshoot bubble cleared, this returns false.
        return updateAvailable || (showFacebookBubble && mergeAvailable) || showPhotoshootBubble;
    }

    /**
     * Every message dismisses the progress dialog first, including unknown codes. Code 11 reads
     * album_id from the data bundle (Bundle.getLong gives 0 if absent) and opens the joined
     * album's gallery; each listed negative code shows a toast from its resource id; other codes
     * are ignored.
     */
    private class HandlerDrawer extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case 11: {
                    Bundle bundle = msg.getData();
                    long albumId = bundle.getLong("album_id");
                    Intent intent = IntentGalleryFactory.createJustJoinedAlbumIntent(albumId, null);
                    activity.startActivity(intent);
                    break;
                }
                case -11: {
                    CustomToastUtil.showToastResource(DrawerLayoutManager.this.activity, 2131820933, Toast.LENGTH_SHORT);
                    break;
                }
                case -22: {
                    CustomToastUtil.showToastResource(DrawerLayoutManager.this.activity,
                            2131820679, Toast.LENGTH_SHORT);
                    break;
                }
                case -44: {
                    CustomToastUtil.showToastResource(DrawerLayoutManager.this.activity,
                            2131820934, Toast.LENGTH_SHORT);
                    break;
                }
                case -55: {
                    CustomToastUtil.showToastResource(DrawerLayoutManager.this.activity,
                            2131821045, Toast.LENGTH_SHORT);
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * onMergeCompleted fires after a successful login; onPhotoshootRequested fires on the
     * photoshoot click and on every drawer opening.
     */
    public interface DrawerLayoutManagerListener {
        void onMergeCompleted();

        void onPhotoshootRequested();
    }
}
