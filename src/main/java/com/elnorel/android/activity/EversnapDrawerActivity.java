/*
 * Hosts the main tabbed screen: a ViewPager whose pages come from ESPagerAdapter, kept in step
 * with a bottom bar and a drawer that is unlocked only on page 3. onCreate binds views, handles
 * images shared into the app, wires the navigation and page-change listeners, starts a one-time
 * contact import, and opens the tab named by an intent extra. Each page selection updates
 * currentFragment and previousPage, marks notifications read when leaving page 1, sends analytics,
 * and refreshes the news feed bubble, with the unseen count fetched at most once a minute. Other
 * code can set the static pendingOpenFragment to ask for a tab, which is shown on the next
 * onResume. Shared images go through a dialog that either imports them into an existing album or
 * opens album creation.
 */
package com.elnorel.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.adapter.ESPagerAdapter;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.frags.drawertabs.HomeTabFragment;
import com.elnorel.android.frags.drawertabs.NewsFeedFragment;
import com.elnorel.android.frags.drawertabs.NotificationCenterFragment;
import com.elnorel.android.frags.drawertabs.ProfileFragment;
import com.elnorel.android.frags.start.FirstTimeUserFragment;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.notification.GCMUtilities;
import com.elnorel.android.notification.NotificationEversnap;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SuggestedAlbumCheckService;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.suggestalbum.SuggestedAlbumUtil;
import com.elnorel.android.task.GalleryImportTask;
import com.elnorel.android.task.GetUnseenNewsfeedCardTask;
import com.elnorel.android.ui.BottomBarManager;
import com.elnorel.android.ui.DrawerLayoutManager;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.ui.dialog.SharePictureIntentDialog;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.EversnapContactUtil;
import com.elnorel.android.util.FacebookLoginUtil;
import com.elnorel.android.util.Utils;

import icepick.State;

import java.util.ArrayList;

public class EversnapDrawerActivity extends EversnapBaseActivity implements SuggestedAlbumUtil.SuggestedAlbumNotificationListener {

	/**
	 * Tab requested from outside this instance; -1 means no request, and onResume resets it to -1
	 * after showing the tab.
	 */
	public static int pendingOpenFragment = -1;

	@BindView(R.id.viewEsDrawerPager) ViewPager viewEsDrawerPager;
	@BindView(R.id.my_drawerLinearlayout) LinearLayout drawerLinearLayout;
	@BindView(R.id.right_drawer) LinearLayout rightDrawer;
	@BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
	@BindView(R.id.coordinator_layout) CoordinatorLayout coordinatorLayout;

	/**
	 * Saved and restored by the Icepick injector; showFragment and onPageSelected keep it equal to
	 * the current pager page.
	 */
	@State public int currentFragment = 0;
	/**
	 * Receives forwarded onActivityResult calls; only showFragment assigns it, so swiping between
	 * pages does not change it.
	 */
	private HomeTabFragment currentTabFragment;
	/**
	 * Last result of GetUnseenNewsfeedCardTask, set to 0 in onCreate; while it is 0,
	 * onPageSelected may show the "!" bubble instead of a number.
	 */
	private int unseenCount;
	private ESPagerAdapter pagerAdapter;
	/**
	 * Page selected before the current one; onPageScrolled compares it with the scroll index to
	 * decide which tab fades in.
	 */
	private int previousPage;
	/**
	 * Decremented on each selection that enters or leaves page 0, and reset to 0 at the end of
	 * onCreate.
	 */
	private int pendingCount;

	/**
	 * Time of the last unseen-count request in milliseconds; it starts at 0, so the first
	 * refreshUnseenCount call always runs.
	 */
	private long lastUnseenCheckTime;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(currentTabFragment != null) {
			currentTabFragment.onActivityResult(requestCode, resultCode, data);
		}

		// Refresh the profile tab when its request returned this result
		if(requestCode == 2 && resultCode == 3){
			// The cast relies on adapter page 3 being the profile tab.
			ProfileFragment profileFragment = (ProfileFragment) pagerAdapter.getItem(3);
			profileFragment.loadProfileFromPrefs();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout_layout);
		ButterKnife.bind(this);
		getWindow().setBackgroundDrawable(null);

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		boolean openFirstTimePopup = intent.getBooleanExtra("extra_open_first_time_popup", false);
		if(openFirstTimePopup){
			FirstTimeUserFragment fragment = new FirstTimeUserFragment();
			fragment.show(getSupportFragmentManager(), fragment.getTag());
		}
		// The extra is removed after it is read, so later reads of this intent no longer open the
		// popup.
		intent.removeExtra("extra_open_first_time_popup");

		// handle images shared to the app
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			handleSendIntent(intent);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			handleSendMultipleIntent(intent);
		}

		unseenCount = 0;

		addOfflineView(drawerLinearLayout);

		setupNavigationWith(drawerLinearLayout, drawerLayout, new DrawerLayoutManager.DrawerLayoutManagerListener() {
			@Override public void onMergeCompleted() {
				updateDrawerIndicator();
				// Every page is refreshed after a merge; the cast requires each adapter item to be
				// a HomeTabFragment.
				for(int i = 0 ; i < pagerAdapter.getCount(); ++i){
					HomeTabFragment frag = (HomeTabFragment) pagerAdapter.getItem(i);
					frag.refresh();
				}
			}

			@Override public void onPhotoshootRequested() {
				updateDrawerIndicator();
			}
		}, new BottomBarManager.OnBottomBarClickListener() {
			@Override public void onTabSelected(int index) {
				viewEsDrawerPager.setCurrentItem(index);
			}

			@Override public void onSwipe() {}
		});

		pagerAdapter = new ESPagerAdapter(getSupportFragmentManager(), getApplicationContext(), tempUserId);
		// The offscreen limit equals the page count, so every page stays attached while it is off
		// screen.
		viewEsDrawerPager.setOffscreenPageLimit(pagerAdapter.getCount());
		viewEsDrawerPager.setAdapter(pagerAdapter);
		viewEsDrawerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int index, float offset, int positionOffsetPixels) {
				// index is the left page of the pair on screen. If it equals previousPage, the
				// user drags toward index+1. For example, with previousPage 1, index 1 and offset
				// 0.3, tab 2 blends in at 0.3 and tab 1 out at 0.7; with previousPage 2, index 1
				// and offset 0.7, tab 1 blends in at 0.3 and tab 2 out at 0.7.
				if(previousPage == index){
					bottomBarManager.blendTabIn(index + 1, offset);
					bottomBarManager.blendTabOut(index, 1f - offset);
				}
				else{
					bottomBarManager.blendTabIn(index, 1f - offset);
					bottomBarManager.blendTabOut(index + 1, offset);
				}
			}

			@Override
			public void onPageSelected(int index) {
				bottomBarManager.selectTab(index);

				// the drawer is only usable on the profile tab
				drawerLayout.setDrawerLockMode(index != 3 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
				Utils.hideKeyboard(EversnapDrawerActivity.this.viewEsDrawerPager);

				// Leaving the notifications page marks everything read, and the badge is updated
				// in the completion callback rather than immediately.
				if(previousPage == 1 && index != previousPage) {
					final NotificationCenterFragment previousFragment = (NotificationCenterFragment) pagerAdapter.getItem(previousPage);
					previousFragment.markAllAsRead(getApplicationContext(), new Runnable() {
						@Override
						public void run() {
							updateNotificationBadge();
						}
					});
				}

				if(index == 0 || previousPage == 0){
					--pendingCount;
				}
				previousPage = index;
				currentFragment = index;

				// With no known unseen cards, a "!" bubble is shown if the Facebook token grants
				// user_friends; a positive count from refreshUnseenCount replaces it.
				if(unseenCount == 0 && FacebookLoginUtil.getCurrentAccessToken() != null && FacebookLoginUtil.getCurrentAccessToken().getPermissions().contains("user_friends")){
					bottomBarManager.setNewsfeedBubble(R.drawable.ic_newsfeed_bubble_dark, "!");
				}

				switch (index){
					case 0: // news feed
						// The bubble is cleared only when it was showing a count.
						if(unseenCount > 0){
							bottomBarManager.hideNewsfeedBubble();
						}
						NewsFeedFragment  newsFeedFragment = (NewsFeedFragment) pagerAdapter.getItem(0);
						newsFeedFragment.loadFeed("");

						EverSnapMixPanel.trackViewedNewsfeed(getApplicationContext());
						updateNotificationBadge();
						// Opening the feed also runs the Facebook login flow, and its completion
						// hides the feed bubble.
						FacebookLoginUtil.loginWithBaseActivity(EversnapDrawerActivity.this, callbackManager, new Runnable() {
							@Override public void run() {
								bottomBarManager.hideNewsfeedBubble();
							}
						});
						break;
					case 1: // notifications
						bottomBarManager.hideNotificationsBubble();
						EverSnapMixPanel.trackClickedNotifications(getApplicationContext());
						break;
					case 2: // suggested albums
						EverSnapMixPanel.trackClickedSuggested(getApplicationContext());
						updateNotificationBadge();
						break;
					case 3: // profile
						EverSnapMixPanel.trackViewedProfile(getApplicationContext(), EnumMixPanel.UserRole.Owner);
						updateNotificationBadge();
						break;
					default:
						break;
				}

				// Called on every selection, but refreshUnseenCount itself skips requests made
				// within a minute of the last one.
				refreshUnseenCount();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});


		// The action bar is configured with a menu icon but then hidden, so the tabs and bottom
		// bar carry the navigation.
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_hamburger_menu_icon);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setTitle("");
			actionBar.hide();
		}



		boolean firstTimeContactList = preferences.getBoolean("first_time_login_contact_list", true);
		// The contact import is considered only on a fresh start, not on recreation. The
		// first-time flag is cleared even when READ_CONTACTS is not granted, so this path tries
		// the import at most once.
		if(savedInstanceState == null) {
			boolean contactListHasImported = preferences.getBoolean("contact_list_imported", false);

			if (firstTimeContactList) {
				boolean recentlyImported = contactListHasImported;
				if (!recentlyImported) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
						EversnapContactUtil.startImportService(this, 2);
					}
				}
				preferences.edit().putBoolean("first_time_login_contact_list", false).apply();
			}
		}

		// Defaults to tab 0; the key_open_fragment extra overrides it and is removed, so a later
		// read of the intent falls back to 0.
		int openFragment = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("key_open_fragment")) {
			int intOpenFragment = extras.getInt("key_open_fragment", 0);
			getIntent().removeExtra("key_open_fragment");
			openFragment = intOpenFragment;
		}

		scheduleStartupTasks();


		showFragment(openFragment);
		// Sets the drawer lock and the bottom-bar tab directly from the mapped currentFragment,
		// using the same rule as onPageSelected.
		drawerLayout.setDrawerLockMode(currentFragment != 3 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		bottomBarManager.selectTab(currentFragment);
		pendingCount = 0;

		EverSnapMixPanel.trackOpenedApp(this);
		EverSnapMixPanel.trackViewedProfile(getApplicationContext(), EnumMixPanel.UserRole.Owner);
	}



	/**
	 * Maps a requested value to a pager page and the fragment that receives activity results.
	 * Value 5 maps to page 2, and any unknown value maps to page 0. For example, showFragment(5)
	 * sets currentFragment to 2, and showFragment(7) sets it to 0.
	 */
	private void showFragment(int whichFragment){
		currentFragment = whichFragment;
		switch(currentFragment){
			case 3: // profile
				currentTabFragment = (HomeTabFragment) pagerAdapter.getItem(3);
				break;
			case 5: // gallery events, shown in the suggested albums tab
				currentFragment = 2;
				currentTabFragment = (HomeTabFragment)pagerAdapter.getItem(2);
				break;
			case 1: // notifications
				currentTabFragment = (HomeTabFragment)pagerAdapter.getItem(1);
				break;
			case 2: // suggested albums
				currentTabFragment = (HomeTabFragment)pagerAdapter.getItem(2);
				break;
			case 0: // news feed
			default:
				currentFragment = 0;
				currentTabFragment = (HomeTabFragment) pagerAdapter.getItem(0);
				break;
		}
		viewEsDrawerPager.setCurrentItem(currentFragment);
	}

	@Override
	public boolean handleBackPress(){
		// Back from any tab other than 0 returns to the news feed and consumes the press; on tab 0
		// it returns false so the base activity handles it.
		if(currentFragment != 0){
			showFragment(0);
			return true;
		}
		else{
			return false;
		}
	}

	@Override public void onResume() {
		super.onResume();
		// The static request is cleared after use, so it opens its tab only once.
		if(pendingOpenFragment != -1){
			showFragment(pendingOpenFragment);
			pendingOpenFragment = -1;
		}
	}

	@Override public void onStart() {
		super.onStart();
		// Start analytics tracking for this activity
		EasyTracker.getInstance(this).activityStart(this);

		if(settings.shouldShowRatePrompt(this)){
			showRatePrompt();
		}
	}

	@Override public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void showRatePrompt() {
		// An indefinite snackbar stays until dismissed; its action opens the market details page
		// for the package name stored in resources.
		Snackbar.make(coordinatorLayout, R.string.prompt_rate_message, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.prompt_rate_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.google_play_package_name))));
					}
				}).show();
	}

	private void checkGcmRegistration(){
		// Registration is skipped when the Google services framework is missing; an empty stored
		// registration id starts background registration.
		if(!GCMUtilities.isGsfInstalled(this)){
			return;
		}

		String registrationID = GCMUtilities.getRegistrationId(preferences);

		if(registrationID.length() == 0){
			GCMUtilities.registerInBackground(this, getString(R.string.google_project_sender_id));
		}
	}

	private void scheduleStartupTasks() {
		// Startup work runs on the main thread 1000 ms after onCreate posts it.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override public void run() {
				SuggestedAlbumCheckService.scheduleCheck(EversnapDrawerActivity.this);
				checkGcmRegistration();
				NotificationEversnap.resetPendingCount();
				ContextCompat.startForegroundService(EversnapDrawerActivity.this, SyncIntent.buildForceRefreshIntent(true, null, EversnapDrawerActivity.this));

				SharedPreferences sharedPref = ElnorelPref.getPreferences(getApplicationContext());
				String registrationID = GCMUtilities.getRegistrationId(sharedPref);
				// Falls back to user id 0 when "userid_temp" is not stored.
				int userId = sharedPref.getInt("userid_temp", 0);
				EverSnapMixPanel.register(getApplicationContext(), registrationID, Integer.toString(userId));

				// The album count stays 0 unless both storage permissions are granted;
				// onAlbumChanged ignores it on this screen.
				int albumCount = 0;
				if (ContextCompat.checkSelfPermission(EversnapDrawerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(EversnapDrawerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					albumCount = SuggestedAlbumUtil.countAlbums(EversnapDrawerActivity.this, true);
				}
				onAlbumChanged(albumCount);
			}
		}, 1000L);

	}

	@Override
	public void onAlbumChanged(int count) {
		// nothing to update on this screen
	}

	public void refreshUnseenCount(){
		// Skips the request if it comes less than a minute after the last one. For example, with
		// the last check at 100000 ms, a call at 130000 returns early and a call at 160000 runs.
		if(System.currentTimeMillis() < lastUnseenCheckTime + DateUtils.MINUTE_IN_MILLIS){
			return;
		}

		// The time is stored before the task starts, so calls made while a request is in flight
		// are skipped.
		lastUnseenCheckTime = System.currentTimeMillis();
		new GetUnseenNewsfeedCardTask(this, new AsyncUtil.AsyncTaskCallback<Integer>() {
			@Override public void onResult(Integer result) {
				unseenCount = result;
				// A positive count shows a red bubble with the number; zero hides the bubble.
				if(unseenCount > 0){
					bottomBarManager.setNewsfeedBubble(R.drawable.ic_newsfeed_bubble_red, "" + unseenCount);
				}
				else{
					bottomBarManager.hideNewsfeedBubble();
				}
			}
		}).executeTask();
	}


	private void importGalleryMedia(final Media.TypeOriginMedia mediaType, final long albumId, final ArrayList<String> files){
		// The progress dialog is dismissed when the import callback runs, and the gallery opens
		// whatever Boolean result is returned.
		final ProgressDialogStoppable progressDialog = ProgressDialogStoppable.showProgressRes(
				EversnapDrawerActivity.this, null, R.string.loading_load_message, false);

		GalleryImportTask.startImport(EversnapDrawerActivity.this, albumId, mediaType, files, new AsyncUtil.AsyncTaskCallback<Boolean>() {
			@Override public void onResult(Boolean result) {
				progressDialog.dismiss();
				startGallery(albumId, null);
			}
		});
	}

	private void handleSendIntent(Intent intent) {
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			// show the share dialog for the single image
			ArrayList<Uri> uris = new ArrayList<>();
			uris.add(imageUri);
			showSharePictureDialog(uris);
		}
	}

	private void showSharePictureDialog(ArrayList<Uri> imagesUri){
		SharePictureIntentDialog dialog = new SharePictureIntentDialog(EversnapDrawerActivity.this, tempUserId, new SharePictureIntentDialog.OnClickButton() {

			@Override
			public boolean onShareTarget(long albumId, ArrayList<String> files) {
				// A positive album id imports the files into that album; otherwise album creation
				// opens with the files. Both paths return false.
				if(albumId > 0){
					AnalyticsTracker.trackEvent(EversnapDrawerActivity.this, "import-photo", "import-gallery-ok", null);
					importGalleryMedia(Media.TypeOriginMedia.SHARE, albumId, files);
					return false;
				}

				Intent intent = CreateAlbumActivity.createEditIntent(EversnapDrawerActivity.this, files, "import-photo");
				startActivity(intent);
				return false;
			}
		});

		dialog.setImageUris(imagesUri);


		dialog.show();
	}

	private void handleSendMultipleIntent(Intent intent) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			// show the share dialog for all images
			showSharePictureDialog(imageUris);
		}
	}

	private void startGallery(long id, AnalyticsTracker.AnalyticsBundle bundle){
		Intent intent = IntentGalleryFactory.createAlbumIntent(id, bundle);
		startActivity(intent);
	}
}
