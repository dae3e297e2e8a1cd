/*
 * Hosts one album's gallery screen: it loads the album, shows a thumbnail fragment and a full-size
 * medium fragment in one container, and relays work between them and a bound sync service. Startup
 * follows the intent's filter_action: 1 loads an album by id, 2 opens a photo directly and 3 joins
 * through an invite code, and a loaded album reaches albumCallback, which builds a new
 * AlbumGallery and usually calls initThumbs. Item pages come from the local database through
 * loadCachedPage and from the web through loadItemPage, whose downloader is given handler, so its
 * messages arrive in handleUiMessage. Sync service replies arrive in handleServiceMessage through
 * IncomingHandler. Both paths share albumGallery, importItems and the two counters, and end in
 * refreshGalleryLists, which pushes the elements to whichever fragments are added.
 */
package com.elnorel.android.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.devspark.appmsg.AppMsg;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Album;
import com.elnorel.android.db.models.ImportItem;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.frags.AccountSettingsFragment;
import com.elnorel.android.frags.dialogfragments.DialogFragmentChangeAlbumPrivacy;
import com.elnorel.android.frags.gallery.AlbumMemberListFragment;
import com.elnorel.android.frags.gallery.GalleryHelper;
import com.elnorel.android.frags.gallery.GalleryMediaFragment;
import com.elnorel.android.frags.gallery.GalleryMediumFragment;
import com.elnorel.android.frags.gallery.GalleryThumbs;
import com.elnorel.android.gallery.models.AlbumGallery;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.EnumAlbum;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SyncService;
import com.elnorel.android.task.AlbumItemListDownloader;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.task.GalleryImportTask;
import com.elnorel.android.task.GetAlbumTask;
import com.elnorel.android.task.JoinAlbumTask;
import com.elnorel.android.task.ReplaceUserTask;
import com.elnorel.android.ui.dialog.ProgressDialogStoppable;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.DeepLinksUtil;
import com.elnorel.android.util.FontsUtil;
import com.elnorel.android.util.ImportUtil;
import com.elnorel.android.util.RatingUtil;
import com.elnorel.android.util.Utils;
import com.elnorel.android.util.ElnorelAPI;

import icepick.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

//handles communication with Fragments & Service
public class GalleryContainer extends EversnapBaseActivity {
    //region fields
    /**This is to show progress dialog in activity*/
    public ProgressDialogStoppable progressDialog;
    /**
     * freshAlbum is reset in every onCreate and set when the intent says the album was just joined
     * or created; serviceBound is true from bindSyncService until unbindSyncService and guards the
     * unbindService call.
     */
    public boolean freshAlbum, serviceBound;
    /**
     * serviceMessenger is non-null only while the service connection is up; replyMessenger is
     * recreated on each bind and carries the service's replies to IncomingHandler.
     */
    public Messenger serviceMessenger = null, replyMessenger;
    /**
     * Set in onDestroy; once true, showFragment no longer commits transactions.
     */
    public boolean destroyed = false;
    /**
     * These four task fields exist so onDestroy can cancel them; itemListDownloader and joinTask
     * are also cancelled before a replacement starts, so only one web page load and one join run
     * at a time.
     */
    public AlbumItemListDownloader itemListDownloader;
    public JoinAlbumTask joinTask;
    public AsyncTask<Void, Void, Album> albumTask;
    public AsyncTask<Void, Void, Void> cacheTask;
    /**
     * Set by initThumbs, showMediumFragment or the setters; most callers check for null and
     * isAdded before use, since either fragment may not exist yet.
     */
    public GalleryMediumFragment mediumFragment;
    public GalleryThumbs thumbsFragment;

    public LinearLayout galleryContainerLinearLayout;
    public DrawerLayout drawerLayout;

    /**
     * Passed to the item list downloader and the join task; it holds this activity only weakly and
     * forwards to handleUiMessage.
     */
    public HandlerGalleryContainer handler;
    /**
     * Reset to empty strings in onCreate, then overwritten by each showMediumFragment call and
     * passed on in the fragment's arguments.
     */
    public String albumHashtags, albumTitle, albumCode;

    /**
     * These three fields are written and read directly by GalleryContainer$$Icepick, so they must
     * stay visible to that class; the counters come from the downloader's page messages.
     */
    @State public Album album_item;
    @State public int numElemsInProcessing;
    @State public int numHiddenPhotos;

    public ConnectivityManager connectivityManager;
    /**
     * In-memory pages of the album's elements; replaced on each successful album load, and reset
     * and refilled by the cached and web page loads.
     */
    public AlbumGallery albumGallery;
    public AlbumMemberListFragment memberListFragment;

    /**
     * Latest pending imports, replaced by service messages and reloaded from the database on each
     * refreshGalleryLists call.
     */
    public ArrayList<ImportItem> importItems;
    //endregion

    //region listeners and callbacks
    public interface OnGalleryItemDetailsChangeListener{
        /**
         * Implemented by itemDetailsListener, which forwards the counts to the thumbnail progress
         * display.
         */
        void onItemDetailsChanged(ElementGallery elementGallery, int totalItems, int loadedItems);
    }

    /**
     * Receives the GetAlbumTask result from loadAlbum and also the album carried by UI message 11
     * after a join, so both paths share the same setup.
     */
    public final AsyncUtil.AsyncTaskCallback<Album> albumCallback = new AsyncUtil.AsyncTaskCallback<Album>()
    {
        @Override
        public void onResult(Album album)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // A null album means the load failed; the activity closes after a short toast.
            if (album == null)
            {
                //handle error
                CustomToastUtil.showToastResource(GalleryContainer.this, R.string.alert_album_not_found, Toast.LENGTH_SHORT);
                finish();
                return;
            }
            else if (album.getAlbumId() == 0){
                AlertDialog.Builder alert = new AlertDialog.Builder(GalleryContainer.this);
                alert.setMessage(String.format(getString(R.string.alert_album_deleted),"album"));

                alert.setNeutralButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                alert.show();

                return;
            }

            album_item = album;
            // A fresh gallery drops any pages from an earlier album; initThumbs hands this object
            // to the thumbs fragment.
            albumGallery = new AlbumGallery();

            // The action is read from the intent again; with the default -1 no case runs, so the
            // album is stored but no fragment is shown here.
            int action = getIntent().getIntExtra("filter_action", -1);
            switch (action) {
                // Photo opened directly: thumbs are built only when on_back is 1; otherwise an
                // open medium fragment is told to refresh when gallery_load_album was set.
                case 2:
                {
                    if (getIntent().getIntExtra("on_back", -1) == 1)
                    {
                        initThumbs();
                    }
                    else if (getIntent().getBooleanExtra("gallery_load_album", false) && mediumFragment != null)
                    {
                        mediumFragment.refreshAlbumView();
                    }
                }
                break;
                case 1:
                case 3:
                {
                    // Must be read before the removal further down, so freshAlbum is already true
                    // when initThumbs builds the fragment.
                    if (getIntent().getBooleanExtra("album_just_joined", false)) {
                        freshAlbum = true;
                    }

                    // Runs before the delayed dialogs below, which reach thumbsFragment about 1.8
                    // seconds later.
                    initThumbs();

                    if (getIntent().hasExtra("import_items_selected")) {
                        importFromBundle(getIntent().getExtras());
                    }

                    if (getIntent().getBooleanExtra("album_just_created", false))
                    {
                        // Removing the extra stops a later callback on the same intent from
                        // showing the creation dialogs again.
                        getIntent().removeExtra("album_just_created");
                        freshAlbum = true;

                        if (AccountSettingsFragment.needsProfileSetup(GalleryContainer.this))
                        {
                            openAccountSettings();
                        }

                        // When a code was already in use, the album code dialog is shown instead
                        // of the invite dialog.
                        String albumcodeAlreadyUsed = getIntent().getStringExtra("albumcode_already_used");
                        if (!TextUtils.isEmpty(albumcodeAlreadyUsed))
                        {
                            getIntent().removeExtra("albumcode_already_used");
                            showMediumDelayed(albumcodeAlreadyUsed);
                        }
                        else
                        {
                            showAlbumCreatedDialog();
                        }

                    }

                    if (getIntent().getBooleanExtra("album_just_joined", false))
                    {
                        getIntent().removeExtra("album_just_joined");

                        if (AccountSettingsFragment.needsProfileSetup(GalleryContainer.this))
                        {
                            openAccountSettings();
                        }

                        // A pending deep link token is processed again after joining, before the
                        // joined dialog is queued.
                        processPendingAuth();
                        showJoinedAlbumDialog();
                    }

                    if (getIntent().getBooleanExtra("user_jusstadded_photos", false)) {
                        if (AccountSettingsFragment.needsProfileSetup(GalleryContainer.this)){
                            openAccountSettings();
                        }

                        showUploadPromptDialog();
                    }

                    if (getIntent().getBooleanExtra("open_albumsettings", false))
                    {
                        Intent albumSettingsIntent = new Intent(GalleryContainer.this, AlbumSettingsActivity.class);
                        albumSettingsIntent.putExtra(EnumAlbum.AlbumSettings.ALBUM_ITEM.getValue(), album_item);
                        // Request code 100 is handled in onActivityResult, which takes the edited
                        // album back.
                        startActivityForResult(albumSettingsIntent, 100);
                    }
                }
                break;
            }
        }
    };
    //endregion

    //region default overrides and activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the views, resets per-instance state, then dispatches on filter_action; without
        // that key the activity finishes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_container);
        ButterKnife.bind(this);

        addOfflineView(galleryContainerLinearLayout);

        setupNavigation(galleryContainerLinearLayout, drawerLayout);

        getWindow().setBackgroundDrawable(null);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().hide();
        }

        connectivityManager = ConnectionUtil.getConnectivityManager(this);
        handler = new HandlerGalleryContainer(this);

        // These fields reset on every creation, including recreation; the @State counters are
        // zeroed only on a first start so restored values survive.
        freshAlbum = false;
        albumHashtags = "";
        albumTitle = "";
        albumCode = "";

        if (savedInstanceState == null) {
            numElemsInProcessing = 0;
            numHiddenPhotos = 0;
        }

        if (getIntent() != null) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();

            // Any pending deep link token is consumed here before the album is opened.
            processPendingAuth();

            if (bundle != null && bundle.containsKey("filter_action")) {
                int action = bundle.getInt("filter_action");
                String startedFrom = bundle.getString("started_from");

                switch (action) {
                    case 1: {
                        loadAlbum(bundle.getLong("album_id", 0));

                        // The update dialog is shown only on a first start, not after recreation;
                        // the ignore button just closes it, while update opens a page through
                        // Utils.openUrl.
                        if (savedInstanceState == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.warning_update_available));
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.openUrl("warning.vendor.example", GalleryContainer.this);
                                }
                            });
                            builder.show();
                        }
                    }
                    break;
                    case 2: {
                        // The photo path opens the medium fragment at once; started_from, when
                        // present, is sent as the analytics category.
                        handleLaunchIntent(intent);
                        if (startedFrom != null)
                        {
                            AnalyticsTracker.trackEvent(this, startedFrom, "open-photo", null);
                        }
                    }
                    break;
                    case 3:{
                        // This progress dialog is closed by handleUiMessage on message codes 11,
                        // 12, -22 or -55; a missing invitation code starts no join.
                        showProgress(getString(R.string.message_loading_album),false,null);
                        String code = bundle.getString("pending_invitation_code");
                        if (code != null) {
                            joinByInvite(code);
                        }
                    } break;
                }
            }
            else{
                // finish() does not return, so the notification cancel below still runs for this
                // intent.
                finish();
            }

            // Opening from a notification clears it; any exception from the manager is dropped so
            // startup continues.
            if ((bundle != null) && (bundle.containsKey("NOTIFICATION_ID_TO_CANCEL"))) {
                int id = bundle.getInt("NOTIFICATION_ID_TO_CANCEL");
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(id);
                } catch (Exception e) {
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebinds the service if no messenger is held, reloads the thumbs from the current album
        // and gallery without forcing a reload, then pushes the lists; refreshGalleryLists returns
        // early while albumGallery is null.
        super.onRestoreInstanceState(savedInstanceState);

        if (serviceMessenger == null)
        {
            bindSyncService();
        }

        if (thumbsFragment != null) {
            thumbsFragment.loadAlbum(album_item, albumGallery, false);
        }

        refreshGalleryLists();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases Glide's in-memory image cache whenever the screen is no longer visible.
        Glide.get(this).clearMemory();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Marked first so any fragment transaction requested during teardown is skipped.
        destroyed = true;
        if (serviceMessenger != null) {
            // The service is unbound only if a connection was made; the messenger is cleared so
            // nothing sends to it later.
            this.unbindSyncService();
            serviceMessenger = null;
        }

        AsyncUtil.cancelTask(itemListDownloader);
        AsyncUtil.cancelTask(joinTask);
        AsyncUtil.cancelTask(albumTask);
        AsyncUtil.cancelTask(cacheTask);

        //remember whether the staging API is in use
        ElnorelPref.getPreferences(this).edit().putBoolean("isStaging", ElnorelAPI.isStaging).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result of openImportGallery: selected paths are imported, and when none of the
            // loaded elements belongs to the current user the invite prompt follows.
            case 1:
                if (data != null) {
                    ArrayList<String> selectedItems = data.getStringArrayListExtra("list_selecteditems");
                    if (selectedItems.size() > 0) {
                        importMedia(Media.TypeOriginMedia.GALLERY, selectedItems);

                        if (isUserNotInList(album_item.getAlbumId()))
                        {
                            showUploadPromptDialog();
                        }
                    }
                }
                break;
            case 100:
                if (resultCode == RESULT_OK)
                {
                    // Album settings returned an edited album; it replaces album_item and the
                    // thumbs fragment is updated if added.
                    album_item = data.getParcelableExtra(EnumAlbum.AlbumSettings.ALBUM_ITEM.getValue());
                    if (thumbsFragment != null && thumbsFragment.isAdded()) {
                        thumbsFragment.setAlbum(album_item);
                    }
                }
                else if (resultCode == -113)
                {
                    AppMsg.makeText(this, getString(R.string.error_in_request), AppMsg.STYLE_ALERT).show();
                }
                else if (resultCode == 112)
                {
                    finish();
                }
                break;
            // Members are reloaded only when the result reports invited contacts; thumbsFragment
            // must exist here.
            case 101:
                if (resultCode == RESULT_OK)
                {
                    if (data != null && data.getBooleanExtra("areContactsInvited", false))
                    {
                        thumbsFragment.loadMembers(false, true);
                    }
                }
                break;
        }
    }
    //endregion

    //region navigation handling for the activity

    /** Lets the visible fragment consume the back press, otherwise returns to the drawer activity. */
    @Override
    public boolean handleBackPress(){
        // Only the first visible fragment in the order medium, member list, thumbs gets the back
        // press; if it does not consume it, the drawer activity is started as single top and false
        // is returned.
        if (mediumFragment != null && mediumFragment.isVisible()){
            if (mediumFragment.handleBack()){
                return true;
            }
        }
        else if(memberListFragment != null && memberListFragment.isVisible()){
            if (memberListFragment.goBack())
            {
                return true;
            }
        }
        else if(thumbsFragment != null && thumbsFragment.isVisible()) {
            if (thumbsFragment.dismissPopupOrFinish())
            {
                return true;
            }
        }
        //default dispatch
        Intent i = new Intent(this, EversnapDrawerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);

        return false;
    }


    /**
     * Fragments are tagged with their class name, which showMediumFragment uses to find an
     * existing one. With replace true the fragment is added on top of the current content, after
     * removing it if already added; with replace false the container's content is replaced.
     */
    public void showFragment(Fragment fragment, Bundle args, boolean hasBackStack, boolean replace)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (args != null) {
            fragment.setArguments(args);
        }

        if (replace){
            if(fragment.isAdded()){
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.add(R.id.layoutContainerFragment, fragment, fragment.getClass().getName());
        }
        else{
            fragmentTransaction.replace(R.id.layoutContainerFragment, fragment, fragment.getClass().getName());
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        if (hasBackStack)
        {
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }

        // commitAllowingStateLoss lets a transaction requested after the state was saved go
        // through instead of throwing; after onDestroy nothing is committed, and any other
        // exception is only printed.
        try{
            if (!destroyed){
                fragmentTransaction.commitAllowingStateLoss();
            }
        }catch (Exception e){
            //ignore..
            e.printStackTrace();
        }
    }
    //endregion

    //region QUICK FIXES for UI

    public final void dismissProgress(){
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    public final void openAccountSettings()
    {
        // Runs after 2100 ms, so it fires after the 1800 ms dialogs of this class; the extra
        // limits the settings screen to user settings.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent accountSettingsIntent = new Intent(GalleryContainer.this, AccountSettingsActivity.class);
                accountSettingsIntent.putExtra("show_only_usersettings", true);
                startActivity(accountSettingsIntent);
            }
        }, 2100);
    }

    public final void showAlbumCreatedDialog(){

        // thumbsFragment is read when the delay ends and is expected to have been built by
        // initThumbs first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                thumbsFragment.inviteFriends("album-created-dialog");
            }
        }, 1800);
    }

    public void showJoinedAlbumDialog()
    {
        // Builds the joined-album dialog from the plain two-button layout; its show button opens
        // the import gallery with request code 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.dialog_just_joined_text_1) + album_item.getTitle() + getString(R.string.dialog_just_joined_text_2);
                final AlertDialog.Builder builder = new AlertDialog.Builder(GalleryContainer.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_plain_two_button,null);
                TextView message = (TextView)dialogView.findViewById(R.id.dialogPlainBody);
                TextView okButton = (TextView)dialogView.findViewById(R.id.dialogPlainOk);
                TextView noButton = (TextView)dialogView.findViewById(R.id.dialogPlainNo);
                Typeface lato = FontsUtil.getTypeface(2, GalleryContainer.this);
                Typeface latoBold = FontsUtil.getTypeface(1, GalleryContainer.this);

                message.setTypeface(lato);
                okButton.setTypeface(latoBold);
                noButton.setTypeface(latoBold);

                message.setText(text);
                okButton.setText(getString(R.string.show_now));
                noButton.setText(getString(R.string.not_now));

                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImportGallery("album");
                        dialog.dismiss();
                    }
                });

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Any exception from show, such as the window being gone after the delay, is
                // swallowed.
                try{
                    dialog.show();
                }catch(Exception e){}
            }
        }, 1800);
    }

    public void showUploadPromptDialog()
    {
        // Same layout as the joined dialog, but its show button starts inviting friends through
        // the thumbs fragment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.message_invite_prompt);
                final AlertDialog.Builder builder = new AlertDialog.Builder(GalleryContainer.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_plain_two_button,null);
                TextView message = (TextView)dialogView.findViewById(R.id.dialogPlainBody);
                TextView okButton = (TextView)dialogView.findViewById(R.id.dialogPlainOk);
                TextView noButton = (TextView)dialogView.findViewById(R.id.dialogPlainNo);
                Typeface lato = FontsUtil.getTypeface(2, GalleryContainer.this);
                Typeface latoBold = FontsUtil.getTypeface(1, GalleryContainer.this);

                message.setTypeface(lato);
                okButton.setTypeface(latoBold);
                noButton.setTypeface(latoBold);

                message.setText(text);
                okButton.setText(getString(R.string.show_now));
                noButton.setText(getString(R.string.not_now));

                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thumbsFragment.inviteFriends("album");
                        dialog.dismiss();
                    }
                });

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                try {
                    dialog.show();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }, 1800);
    }

    //endregion

    /** Asks the sync service for the current pending imports. */
    public void sendRefreshRequest(){
        // Sends request code 9 with the reply messenger; nothing is sent without a connection or a
        // thumbs fragment, and a RemoteException is ignored. handleServiceMessage handles a reply
        // with what 9 as the pending import list.
        if(serviceMessenger != null){
            try {
                Message msg = Message.obtain(null, 9);
                if (msg != null) {
                    if (thumbsFragment == null) {
                        return;
                    }

                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                }
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Consumes a pending authentication token left by a deep link. A null or empty token does
     * nothing. Both stored keys are removed before the task starts, so the token is used only once
     * even if the task fails; a missing album id is passed as the text -1. The user is replaced
     * only when no email is stored or it differs from the stripped token.
     */
    public void processPendingAuth() {
        SharedPreferences prefs = ElnorelPref.getPreferences(this);
        String pendingAuth = prefs.getString("pending_authentication_token", null);

        if (pendingAuth == null){
            return;
        }

        if (pendingAuth.length() == 0){
            return;
        }

        String ownEmail = prefs.getString("user_email", null);

        String jwtAuth = DeepLinksUtil.stripPortSuffix(pendingAuth);

        //We want to continue the link, add this albumId to the invite
        String albumId = Long.toString(prefs.getLong("pending_album_id", -1));
        prefs.edit().remove("pending_album_id").apply();
        prefs.edit().remove("pending_authentication_token").apply();

        //only replace the user if it is different than this one. otherwise is unwanted behaviour.
        if (ownEmail == null || !ownEmail.equals(jwtAuth)){
            ReplaceUserTask task = new ReplaceUserTask(this, pendingAuth, albumId);
            task.execute();
        }
    }

    /**import the recs that just have been downloaded and removes ones that do not matter*/
    public void refreshGalleryLists() {
        // Needs albumGallery and its element list; either being null returns without touching the
        // fragments.
        if (albumGallery == null) {
            return;
        }

        ArrayList<ElementGallery> elements = albumGallery.getElements();

        if (elements == null) {
            return;
        }

        //get the latest import items for this gallery list.
        importItems = DBCommand.getImportItems(getApplicationContext());

        //remove the imports that don't exist anymore in the gallery
        if (thumbsFragment != null) {
            // album_item must be set whenever a thumbs fragment exists, since its id is read here.
            ImportUtil.removeMissingImports(albumGallery, album_item.getAlbumId(), importItems, thumbsFragment.getThumbAdapter(), this);
        }

        if (thumbsFragment != null && thumbsFragment.isAdded()) {
            // Elements and both counters go to the thumbs fragment and the elements alone to the
            // medium fragment, each only if it is currently added.
            thumbsFragment.onElementsLoaded(elements, numElemsInProcessing, numHiddenPhotos);
        }

        if (mediumFragment != null && mediumFragment.isAdded()) {
            mediumFragment.setElementsGallery(elements);
        }
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection, message code 1 carries the reply messenger to the service, then a
            // refresh is requested; a RemoteException leaves the connection unused.
            serviceMessenger = new Messenger(service);

            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

                sendRefreshRequest();
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even
                // do anything with it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            serviceMessenger = null;
        }

    };

    public final void bindSyncService() {
        // A new reply messenger is made for each bind; serviceBound becomes true at once, before
        // onServiceConnected arrives.
        replyMessenger = new Messenger(new IncomingHandler(this));
        bindService(new Intent(this, SyncService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    public final void unbindSyncService() {
        // Sends code 2 with the reply messenger when connected, then unbinds; does nothing if not
        // bound.
        if (serviceBound) {
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has
                    // crashed.
                }
            }
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    public boolean isItemListRunning()
    {
        // True from creation until the task finishes, including while it is still pending.
        return itemListDownloader != null && itemListDownloader.getStatus() != AsyncTask.Status.FINISHED;
    }

    //region getters
    public Album getAlbumItem()
    {
        return album_item;
    }

    public AlbumGallery getAlbumGallery(){
        return albumGallery;
    }

    public boolean isFreshAlbum() {
        return freshAlbum;
    }

    public OnGalleryItemDetailsChangeListener getItemDetailsListener() {
        return itemDetailsListener;
    }


    public GalleryMediumFragment getMediumFragment() {
        return mediumFragment;
    }

    public GalleryThumbs getThumbsFragment() {
        return thumbsFragment;
    }

    //endregion

    //region setters
    public void setThumbsFragment(Fragment thumbsFragment) {
        // The argument is cast; a fragment of any other type throws ClassCastException.
        this.thumbsFragment = (GalleryThumbs) thumbsFragment;
    }

    public void setMediumFragment(Fragment mediumFragment) {
        this.mediumFragment = (GalleryMediumFragment) mediumFragment;
    }


    /**
     * Called by the fragment to refresh details (counter) of the Medium
     */
    public final OnGalleryItemDetailsChangeListener itemDetailsListener = new OnGalleryItemDetailsChangeListener() {
        // Forwards the counts as processed then total, the reverse of the listener's parameter
        // order.
        @Override
        public void onItemDetailsChanged(ElementGallery elementGallery, int totalCount, int processedCount) {
            if (thumbsFragment != null) {
                thumbsFragment.updateThumbProgress(elementGallery, processedCount, totalCount);
            }
        }
    };


    public void showMediumFragment(int position, ArrayList<ElementGallery> array, int onBack, int typeArray, boolean openComments, boolean enableLoadAlbum, boolean showTag, String albumHashtags, String albumTitle, String albumCode, EnumMixPanel.PhotoLocation photoLocation)
    {
        // An existing medium fragment is reused through its class-name tag; if it is already added
        // the method returns and the new arguments are not applied.
        this.mediumFragment = (GalleryMediumFragment) getSupportFragmentManager().findFragmentByTag(GalleryMediumFragment.class.getName());
        this.albumHashtags = albumHashtags;
        this.albumTitle = albumTitle;
        this.albumCode = albumCode;

        if (mediumFragment == null) {
            mediumFragment = new GalleryMediumFragment();
        }

        if (mediumFragment.isAdded()) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("KEY_POSITION", position);
        args.putParcelableArrayList("KEY_ARRAYITEMS", array);
        args.putInt("KEY_ONBACK", onBack);
        args.putInt("KEY_TYPEARRAY", typeArray);
        args.putBoolean("KEY_GALLERY_OPEN_COMMENTS", openComments);
        args.putBoolean("KEY_ENABLELOADALBUM", enableLoadAlbum);
        args.putBoolean("show_tag_icon", showTag);
        args.putString("KEY_ALBUM_HASHTAGS", this.albumHashtags);
        args.putString("KEY_ALBUM_TITLE", this.albumTitle);
        args.putString("KEY_ALBUM_CODE", this.albumCode);

        // Shown with a back stack entry and added on top of the thumbs, so back removes it.
        showFragment(mediumFragment, args, true, true);
    }

    public void showMemberList(ArrayList<Member> members, ArrayList<ElementGallery> elements)
    {
        // A new member list fragment is built each time and stacked over the current content with
        // a back stack entry.
        EverSnapMixPanel.trackViewedMembers(this);
        memberListFragment = AlbumMemberListFragment.newInstance(members, elements, album_item);
        showFragment(memberListFragment, null, true, true);
    }

    //endregion

    //region Handler to manage messages functions
    public final void handleServiceMessage(Message msg) {
        ImportItem item;

        // Dispatches replies from the sync service by message code; each case reads a different
        // object type from msg.obj.
        switch (msg.what) {
            case 4:
                if (album_item == null) {
                    return;
                }

                // Pending imports arrive as a list; refreshGalleryLists then reloads importItems
                // from the database, so the count added below uses that list. For example 10 items
                // and 3 pending give 13.
                importItems = (ArrayList<ImportItem>) msg.obj;
                if (album_item != null && thumbsFragment != null && thumbsFragment.isAdded()) {
                    refreshGalleryLists();

                    if (importItems.size() > 0) {
                        int numItems = album_item.getNumItems().intValue() + importItems.size();
                        album_item.setNumItems(numItems);
                    }

                    thumbsFragment.setAlbum(album_item);
                }

                break;

            case 5:
                // Progress for a single import updates its thumbnail through the adapter and the
                // current pending list.
                item = (ImportItem) msg.obj;
                if (thumbsFragment != null && thumbsFragment.getThumbAdapter() != null) {
                    ImportUtil.updateThumbProgress(item, thumbsFragment.getThumbAdapter(), importItems, this);
                }

                break;

            case 7:
                item = (ImportItem) msg.obj;
                if (album_item != null)
                {
                    SharedPreferences prefs = ElnorelPref.getPreferences(getApplication());

                    // The finished item is added to the gallery; lists are pushed again only when
                    // it was added.
                    if (ImportUtil.addItemToGallery(getApplicationContext(), albumGallery, importItems, item, album_item.getAlbumId(), prefs))
                    {
                        refreshGalleryLists();
                    }

                    if (mediumFragment != null)
                    {
                        if(mediumFragment.getPagerAdapter() != null)
                        {
                            // The medium page showing the same timestamp and type, if any, is told
                            // to redraw for that item.
                            GalleryMediaFragment mediaFragment = mediumFragment.getPagerAdapter().findFragment(item.getTimestamp(), item.getType());

                            if (mediaFragment != null)
                            {
                                mediaFragment.setUpdateUIAfterUpdate(true);
                                mediaFragment.updateUi(item.getTimestamp());
                            }

                        }
                    }

                }
                break;

            case 9:
                if (album_item == null) {
                    return;
                }

                // Pending list from a refresh request; the lists are pushed again only when it is
                // not empty.
                importItems = (ArrayList<ImportItem>) msg.obj;
                if (importItems.size() > 0) {
                    refreshGalleryLists();
                }
                break;

            case 10:
                // A removed import comes in a Bundle with the item and the new pending list;
                // album_item and thumbsFragment must both be set here.
                Bundle bundle = (Bundle) msg.obj;
                item = bundle.getParcelable("import_item");
                importItems = bundle.getParcelableArrayList("pending_list");

                // The album count drops by one, for example 13 to 12, before the thumbs fragment
                // gets the album.
                int numItems = album_item.getNumItems().intValue() - 1;
                album_item.setNumItems(numItems);

                thumbsFragment.setAlbum(album_item);
                ImportUtil.removeImportItem(this, item, importItems, thumbsFragment.getThumbAdapter());

                refreshGalleryLists();

                break;
        }

    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    public static class HandlerGalleryContainer extends Handler {

        public final WeakReference<GalleryContainer> contextWeakReference;

        public HandlerGalleryContainer(GalleryContainer context) {
            super();
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            GalleryContainer context = contextWeakReference.get();
            if (context != null) {
                context.handleUiMessage(msg);
            }
        }

    }

    /**
     * Same weak holding as the UI handler, but routes the sync service's replies to
     * handleServiceMessage.
     */
    public static class IncomingHandler extends Handler {

        public final WeakReference<GalleryContainer> contextWeakReference;

        public IncomingHandler(GalleryContainer context) {
            super();
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            GalleryContainer context = contextWeakReference.get();
            if (context != null) {
                context.handleServiceMessage(msg);
            }
        }

    }
    //endregion

    //region Open activities
    public void openImportGallery(String message)
    {
        // Counts toward the rating prompt, then opens the import picker; its result arrives in
        // onActivityResult as request code 1. album_item must be set.
        RatingUtil.incrementRatingCounter(this);
        Intent i = ImportGalleryActivity.createIntentForAlbum(GalleryContainer.this, album_item.getAlbumId(), message);
        i.putExtra("album_title", album_item.getTitle());
        startActivityForResult(i, 1);
    }
    //endregion

    //region Actions from Thumbs fragment
    public final void joinByInvite(String code){
        // Joins by invitation code and records the invite link as the join method.
        joinAlbum(code, true, EnumMixPanel.JoinMethod.InviteLink);
    }

    public final void showMediumDelayed(final String code) {
        // After 1800 ms the thumbs fragment shows the album code dialog for the given code;
        // thumbsFragment must exist by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                thumbsFragment.showAlbumCodeDialog(code);
            }
        }, 1800);
    }

    public void loadAlbum(long albumId) {
        // The progress dialog is skipped when a visible medium fragment covers the screen;
        // cancelling it cancels the album task, and the result reaches albumCallback.
        if (mediumFragment == null || !mediumFragment.isVisible()) {
            progressDialog = ProgressDialogStoppable.showProgressRes(this, null, R.string.message_loading_import_images, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AsyncUtil.cancelTask(albumTask);
                }
            });
        }

        albumTask = new GetAlbumTask(this, albumId, false, albumCallback);
        albumTask.execute();
    }

    public void updateThumbs() {
        // Reloads the cover photo only while the thumbs fragment is visible.
        if (thumbsFragment != null && thumbsFragment.isVisible()) {
            thumbsFragment.loadCoverPhoto();
        }
    }
    //endregion

    //region handle gallery actions
    public final void initThumbs()
    {
        // The first call creates the thumbs fragment, shows it without a back stack entry and
        // binds the service if needed; later calls show a loading state and reload the album with
        // the reload flag set.
        if(thumbsFragment == null)
        {
            AnalyticsTracker.AnalyticsBundle analyticsBundle = getIntent().getParcelableExtra("analytics_bundle");
            thumbsFragment = GalleryThumbs.newInstance(analyticsBundle);
            showFragment(thumbsFragment, null, false, false);
            if (serviceMessenger == null)
            {
                bindSyncService();
            }
        }
        else
        {
            thumbsFragment.showLoadingState();
            thumbsFragment.loadAlbum(album_item, albumGallery, true);
        }

        // Auto upload setup runs only when enabled for the app and an album is loaded; the off
        // setting returns early, and both the automatic and manual settings toast the album title.
        if (EversnapApplication.autoUploadEnabled && album_item != null)
        {
            String autoUpload = album_item.getAutoupload();
            if (!TextUtils.isEmpty(autoUpload))
            {
                // If setting is "autoupload off", do nothing
                if (autoUpload.equals(EnumAlbum.AlbumSettings.AUTOUPLOAD_OFF.getValue()))
                {
                    return;
                }

                if (autoUpload.equals(EnumAlbum.AlbumSettings.AUTOUPLOAD.getValue()))
                {
                    CustomToastUtil.showToastMessage(
                            GalleryContainer.this,
                            getResources().getString(R.string.alert_autoupload) + " " + album_item.getTitle(),
                            Toast.LENGTH_SHORT);
                }

                if (autoUpload.equals(EnumAlbum.AlbumSettings.AUTOUPLOAD_MANUAL.getValue()))
                {
                    CustomToastUtil.showToastMessage(
                            GalleryContainer.this,
                            getResources().getString(R.string.alert_approvedupload) + " " + album_item.getTitle(),
                            Toast.LENGTH_SHORT);
                }

                // On a mobile connection Wi-Fi is requested before the album folder is prepared.
                String netName = ConnectionUtil.getNetworkTypeName(
                        ConnectionUtil.getConnectivityManager(GalleryContainer.this));
                if (netName.equalsIgnoreCase(ConnectionUtil.NETWORK_MOBILE))
                {
                    ConnectionUtil.fixWifi(GalleryContainer.this, ConnectionUtil.NETWORK_WIFI);
                }

                GalleryHelper.prepareAlbumFolder(getApplicationContext(), album_item, false);
            }
        }
    }

    public void refreshAlbumList(boolean fromWeb, boolean showHidden){
        // fromWeb clears the album's cached elements first and loads from the web only; otherwise
        // only the local cache is read. For example fromWeb true calls loadItemsBasic with local
        // false and fromWeb true.
        if (album_item == null){
            return;
        }

        if (fromWeb){
            DBCommand.deleteElementGallery(GalleryContainer.this, album_item.getAlbumId());
        }
        loadItemsBasic(!fromWeb, fromWeb, true, showHidden);
    }
    //endregion

    //region first loads
    /**general loads*/
    public void loadItemsBasic(boolean local, boolean fromWeb, boolean scrollToFirst, boolean showHidden)
    {
        // Same as loadItems with no element to start from.
        loadItems(local, fromWeb, scrollToFirst, null, showHidden);
    }

    /** Loads the cached page and/or the next page from the web. */
    public void loadItems(boolean local, boolean fromWeb, boolean scrollToFirst, ElementGallery first, boolean showHidden){
        // The cached read gets !fromWeb as startLoadingFirstItems and scrollToFirst as
        // synchronize; the web read gets scrollToFirst as startLoadingFirstItems.
        if (local){
            loadCachedPage(!fromWeb, scrollToFirst, first);
        }

        if (fromWeb){
            loadItemPage(scrollToFirst, first, showHidden);
        }
    }

    //endregion

    public final void loadCachedPage(final boolean startLoadingFirstItems, final boolean synchronize, final ElementGallery first) {
        // Needs both the album and the gallery; either being null returns without starting a task.
        if (album_item == null){
            return;
        }

        if (albumGallery == null) {
            return;
        }

        cacheTask = (AsyncTask<Void, Void, Void>) new AsyncTask<Void, Void, Void>()
        {
            // Captured off the main thread so onPostExecute can tell whether another load moved
            // the gallery's position meanwhile.
            public int nextFirst;
            public ArrayList<ElementGallery> list;

            @Override
            public void onPreExecute()
            {
                //clear the list so we load again wont duplicate entries and avoid the next element to load another page
                if (synchronize)
                {
                    // A synchronizing read starts from an empty gallery so the page is not added
                    // twice.
                    albumGallery.reset();
                    refreshGalleryLists();
                }
            }

            @Override
            public Void doInBackground(Void... params)
            {
                nextFirst = albumGallery.getNextFirstElement();
                // Reads at most 200 stored elements starting at the gallery's next first element.
                list = DBCommand.getElementGalleries(GalleryContainer.this, album_item.getAlbumId(), albumGallery.getNextFirstElement(), 200, first);

                return null;
            }

            @Override
            public void onPostExecute(Void result)
            {
                //next first element has not changed while loading and the list was read
                if (nextFirst == albumGallery.getNextFirstElement() && list != null)
                {
                    // Computed before adding: an empty read into an empty gallery skips the
                    // refresh, but an empty read into a non-empty gallery still pushes the lists.
                    boolean reevaluateUI = list.size() > 0 || albumGallery.getSize() > 0;
                    albumGallery.addElements(list);

                    if (thumbsFragment != null && startLoadingFirstItems)
                    {
                        // Aligns the next first element after a first cached load when the thumbs
                        // fragment exists.
                        albumGallery.syncNextFirstElement();
                    }

                    //display the results even if we also check for network updates
                    if (reevaluateUI)
                    {
                        refreshGalleryLists();
                    }
                }
            }

        }.execute();
    }

    public final void loadItemPage(final boolean startLoadingFirstItems, ElementGallery first, boolean showHidden) {
        // A missing album or album id 0 shows the not-found toast and loads nothing.
        if (album_item == null || album_item.getAlbumId() == 0) {
            CustomToastUtil.showToastResource(this, R.string.alert_album_not_found, Toast.LENGTH_SHORT);
            return;
        }

        if (albumGallery == null) {
            return;
        }

        // Loads when online, or when cached elements exist; a new page is requested only if more
        // elements remain or a first load is asked for.
        if (ConnectionUtil.isConnected(connectivityManager) || albumGallery.getSize() != 0)
        {
            //check whether we need to load more elements
            if (albumGallery.isHasMoreElements() || startLoadingFirstItems)
            {
                try
                {
                    // Any running downloader is cancelled first, so two page loads do not both add
                    // to the gallery.
                    AsyncUtil.cancelTask(itemListDownloader);

                    // A first load starts at offset 0 with size 0; otherwise the next first
                    // element and current size are passed, for example 200 and 200 after one full
                    // page.
                    itemListDownloader = new AlbumItemListDownloader(album_item.getAlbumId(), album_item.getLastModified(), startLoadingFirstItems ? 0 : albumGallery.getNextFirstElement(), startLoadingFirstItems ? 0 : albumGallery.getSize(), handler, this, startLoadingFirstItems, first, showHidden)
                    {
                        @Override
                        public void onPostExecute(Boolean result)
                        {
                            super.onPostExecute(result);
                            // After the page, the owner of the album sees the privacy dialog when
                            // the load returned true; a missing owner shows nothing.
                            int owner = ElnorelPref.getPreferences(GalleryContainer.this).getInt("userid_temp", 0);

                            if (album_item.getOwner() != null)
                            {
                                if (owner == album_item.getOwner().getMemberId() && result)
                                {
                                    DialogFragmentChangeAlbumPrivacy alertDialog = new DialogFragmentChangeAlbumPrivacy();
                                    alertDialog.setAlbum(album_item);
                                    alertDialog.setRetainInstance(true);
                                    alertDialog.show(getSupportFragmentManager(), alertDialog.getTag());
                                }
                            }
                        }
                    };
                    itemListDownloader.execute();
                }
                catch (Exception e) {
                    // Any exception while creating or starting the downloader is only printed.
                    e.printStackTrace();
                }
            }
        }
        else
        {
            //no internet and gallery is empty
            albumGallery.reset();
            refreshGalleryLists();
        }
    }

    public void joinAlbum(String code, boolean withCode, EnumMixPanel.JoinMethod joinMethod)
    {
        // The join result comes through handler; UI message codes 11, -22 and 12 each close this
        // progress dialog.
        showProgress(getString(R.string.message_loading_joining), false, null);
        AsyncUtil.cancelTask(joinTask);
        joinTask = new JoinAlbumTask(code, "album", this, handler, true, joinMethod);
        joinTask.execute();
    }

    public final void showProgress(String message, boolean indeterminate, final AsyncTask<?, ?, ?> myTask)
    {
        // Any earlier dialog is closed first so only one progress dialog is shown; cancelling
        // cancels myTask, which callers here pass as null.
        dismissProgress();

        try{
            progressDialog = ProgressDialogStoppable.showProgress(this, null, message, indeterminate, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    AsyncUtil.cancelTask(myTask);
                }
            } );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //region Handler for actions

    public final void handleUiMessage(Message msg) {
        // Dispatches messages from the downloader and the join task by code; albumGallery must be
        // set for code 1.
        switch (msg.what) {
            case 1:
                // Code 1 carries one page: a list in msg.obj plus counters and flags in the data
                // Bundle.
                Bundle bundle = msg.getData();

                if (thumbsFragment != null) {
                    thumbsFragment.reloadAlbumView();
                }

                ArrayList<ElementGallery> galleryList = (ArrayList<ElementGallery>) msg.obj;
                if (galleryList != null) {
                    // With hasToClearList the page replaces the gallery; otherwise it is appended.
                    boolean hasToClearList = bundle.getBoolean("hasToClearList", false);

                    if (hasToClearList) {
                        albumGallery.reset();
                    }

                    numElemsInProcessing = bundle.getInt("num_photos_in_processing");
                    numHiddenPhotos = bundle.getInt("num_hidden_photos");
                    albumGallery.addPageElements(galleryList);

                    refreshGalleryLists();
                }
                else {
                    //search whether something has been removed from a list
                    if (album_item != null && thumbsFragment != null) {
                        ImportUtil.removeMissingImports(albumGallery, album_item.getAlbumId(), importItems, thumbsFragment.getThumbAdapter(), this);
                    }

                    numElemsInProcessing = bundle.getInt("num_photos_in_processing");
                    numHiddenPhotos = bundle.getInt("num_hidden_photos");
                    albumGallery.syncNextFirstElement();
                }

                // The next flag decides whether loadItemPage will fetch another page; a missing
                // flag means no more.
                boolean hasNext = bundle.getBoolean("next", false);
                albumGallery.setHasMoreElements(hasNext);
                break;

            // Album deleted: close the progress dialog and the screen, then show a toast.
            case -55: {
                dismissProgress();
                finish();

                CustomToastUtil.showToastResource(this, R.string.label_album_deleted, Toast.LENGTH_SHORT);
            }
            break;

            // Invalid invitation token: same teardown with a different toast.
            case -22:
                dismissProgress();
                finish();

                CustomToastUtil.showToastResource(this, R.string.alert_invitation_not_valid_token, Toast.LENGTH_SHORT);

                break;

            case 11:
                dismissProgress();
                Album tempAlbum = msg.getData().getParcelable("album");

                // A joined album goes through the same setup as a loaded one; a null album closes
                // the screen.
                albumCallback.onResult(tempAlbum);

                if (AccountSettingsFragment.needsProfileSetup(this))
                {
                    openAccountSettings();
                }
                break;
            case 12:
                dismissProgress();
                break;
        }
    }

    public final void importMedia(Media.TypeOriginMedia type, List<String> paths){
        // Does nothing without an album; the progress dialog stays open until the import callback
        // runs.
        if (album_item == null) {
            return;
        }

        showProgress(getString(R.string.message_loading_import_images), true, null);

        GalleryImportTask.startImport(this, album_item.getAlbumId(), type, paths, new AsyncUtil.AsyncTaskCallback<Boolean>()
                {
                    // The Boolean result is not inspected; any result refreshes the thumbnails and
                    // shows the completion toast, and thumbsFragment must exist.
                    @Override
                    public void onResult(Boolean flag)
                    {
                        dismissProgress();

                        thumbsFragment.getThumbAdapter().notifyDataSetChanged();
                        thumbsFragment.reloadAlbumView();

                        CustomToastUtil.showToastResource(GalleryContainer.this, R.string.completed_import, Toast.LENGTH_LONG);
                    }
                }
        );
    }
    //endregion

    public final void handleLaunchIntent(Intent intent) {
        // Reads the photo to open, with defaults of position 0, on_back 2 and type 1.
        int position = intent.getIntExtra("position_album", 0);

        ArrayList<ElementGallery> array = intent.getParcelableArrayListExtra("array_elems");

        int onBackCode = intent.getIntExtra("on_back", 2);
        int typeArray = intent.getIntExtra("type_array", 1);
        boolean openComments = intent.getBooleanExtra("gallery_open_comments", false);
        boolean enableLoadAlbum = intent.getBooleanExtra("gallery_load_album", false);

        EnumMixPanel.PhotoLocation photoLocation = null;

        // A missing or unknown photo_location leaves it null; the exception from valueOf is
        // dropped.
        try{
            photoLocation = EnumMixPanel.PhotoLocation.valueOf(intent.getStringExtra("photo_location"));
        }
        catch (Exception ignored){
        }

        // With an album id, on_back 1 builds the thumbs first; gallery_load_album creates an album
        // holding only its id instead of fetching it, otherwise the full album is loaded.
        if (intent.hasExtra("album_id")) {
            long albumId = intent.getLongExtra("album_id", -1);

            if (onBackCode == 1) {
                initThumbs();
            }

            if (enableLoadAlbum) {
                album_item = new Album();
                album_item.setAlbumId(albumId);
            }
            else {
                loadAlbum(albumId);
            }
        }

        // The medium fragment is shown even without an album id, with the tag icon off.
        showMediumFragment(position, array, onBackCode, typeArray, openComments, enableLoadAlbum, false, albumHashtags, albumTitle, albumCode, photoLocation);
    }

    /**
     * True when there is no gallery or no loaded element is owned by the stored user id, 0 if none
     * is stored; an empty list also gives true.
     */
    public boolean isUserNotInList(long albumId) {
        if (albumGallery == null) {
            return true;
        }

        ArrayList<ElementGallery> list = albumGallery.getElements();

        SharedPreferences prefs = ElnorelPref.getPreferences(this);
        int userId = prefs.getInt("userid_temp", 0);
        boolean notInList = true;

        for (int i = 0; i < list.size(); i++)
        {
            ElementGallery elementGallery = list.get(i);
            if (elementGallery.isOwnedBy((long) userId)) {
                notInList = false;
                break;
            }
        }

        return notInList;
    }

    /**
     * Imports the paths selected before this screen opened; a missing or empty list does nothing.
     */
    public final void importFromBundle(Bundle extras) {
        ArrayList<String> selectedItems = extras.getStringArrayList("import_items_selected");
        if (selectedItems != null && selectedItems.size() > 0) {
            importMedia(Media.TypeOriginMedia.GALLERY, selectedItems);
        }
    }
}
