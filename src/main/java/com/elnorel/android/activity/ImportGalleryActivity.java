/*
 * Lets the user pick photos and videos from the device media store, either for an existing album
 * or to start a new one. onCreate decodes the launching intent through readIntentExtras, shows
 * ImportItemsFrag, and once storage permission is granted runs loadMediaItems. loadMediaItems
 * queries images and videos, groups them by day into itemsByDate, and hands that map to the items
 * fragment. ImportGalleryFrag opens on top of the list for a single-item view, and back pops it.
 * finishWithSelection ends the flow: it returns the selection to an album caller, opens
 * CreateAlbumActivity, or launches the camera when nothing was picked.
 */
package com.elnorel.android.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.frags.camera.CameraActivity;
import com.elnorel.android.frags.importgallery.DateElementCamera;
import com.elnorel.android.frags.importgallery.ImportCameraElement;
import com.elnorel.android.frags.importgallery.ImportGalleryFrag;
import com.elnorel.android.frags.importgallery.ImportItemsFrag;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.task.AsyncTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.EnumUtils;
import com.elnorel.android.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class ImportGalleryActivity extends EversnapBaseActivity {

    /**
     * These views are filled by ButterKnife.bind in onCreate through the generated binding class,
     * so they are unusable before that call.
     */
    @BindView(R.id.containerImportGallery)
    FrameLayout containerImportGallery;
    @BindView(R.id.importLinearLayout)
    LinearLayout importLinearLayout;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    /**
     * Captured in onCreate and read by the background query through getResolver, so loadMediaItems
     * must not run before onCreate.
     */
    private ContentResolver resolver;
    /**
     * Replaced with a fresh map at the start of every loadMediaItems run, so a reload after a
     * permission grant does not duplicate entries. Each list holds that day's elements in the
     * merged, sorted order.
     */
    private HashMap<DateElementCamera, ArrayList<ImportCameraElement>> itemsByDate;

    ImportItemsFrag itemsFragment;
    ImportGalleryFrag galleryFragment;
    private FragmentManager fragmentManager;

    private long albumId;
    private String albumTitle;

    /**
     * Set true only when the launching intent carried a non-empty list_selecteditems list. It
     * gates markAlreadySelected, which iterates selectedItems, so that loop never runs against a
     * null list.
     */
    private boolean hasSelectedItems;

    /**
     * The three arrays are read only on a fresh start (savedInstanceState null).
     * isElementPreselected checks the id list first and uses the time range only when no id list
     * exists.
     */
    private long[] preselectedIdElems;
    private long[] prefixedStartStopItems;
    private long[] preselectedTimeRangeItems;
    /**
     * Passed as the text_button_skip argument of ImportItemsFrag in showImportFragment.
     */
    private String textButtonSkip;


    /**
     * Comes from the screen_from extra and is forwarded to CreateAlbumActivity.
     * finishWithSelection falls back to screenImportFrom when this is null and nothing was
     * selected.
     */
    private String screenFrom;
    /**
     * Decides the storage permission set, whether the flow is an album import, and the analytics
     * labels. It is saved to preferences in onStop and reloaded in onStart when null.
     */
    private String screenImportFrom;
    private boolean suggestedAlbumModified;
    private long[] suggestedAlbumRange;
    private String prefixedTitle;
    private String whichSuggested;

    /**
     * Items already chosen before this screen opened, taken from the list_selecteditems extra.
     * Loaded elements with a matching path start out selected.
     */
    public ArrayList<ImportCameraElement> selectedItems;


    /**
     * Launch intent for a plain import. Its extras match the keys onCreate and readIntentExtras
     * read back.
     */
    public static Intent createIntent(Context context, String screenImportFrom) {
        Intent intent = new Intent(context, ImportGalleryActivity.class);
        intent.putExtra("screen_import_from", screenImportFrom);
        intent.putExtra("text_button_skip", context.getResources().getString(2131821441));
        return intent;
    }

    /**
     * album_id is read straight from the original intent in onCreate; -1 there means no album.
     */
    public static Intent createIntentForAlbum(Context context, long albumId, String screen) {
        Intent intent = new Intent(context, ImportGalleryActivity.class);
        intent.putExtra("album_id", albumId);
        intent.putExtra("screen_import_from", screen);
        return intent;
    }

    /**
     * The time range is expected as two values, start then end, in the same units as MediaStore
     * DATE_TAKEN, because isElementPreselected compares them directly.
     */
    public static Intent createIntentWithTimeRange(Context context, String screenImportFrom, long[] timeRangeItems, String textButtonSkip) {
        Intent intent = new Intent(context, ImportGalleryActivity.class);
        intent.putExtra("preselected_timerange_items", timeRangeItems);
        intent.putExtra("text_button_skip", textButtonSkip);
        intent.putExtra("screen_import_from", screenImportFrom);
        return intent;
    }

    /**
     * listPreselectedItems lands under preselected_idelems, which onCreate reads into
     * preselectedIdElems.
     */
    public static Intent createIntentWithRanges(Context context, String screenImportFrom, long[] listPreselectedItems,
                                                long[] prefixedStartStopItems, String textButtonSkip) {
        Intent intent = new Intent(context, ImportGalleryActivity.class);
        intent.putExtra("preselected_idelems", listPreselectedItems);
        intent.putExtra("prefixed_startstop_suggalbum", prefixedStartStopItems);
        intent.putExtra("text_button_skip", textButtonSkip);
        intent.putExtra("screen_import_from", screenImportFrom);
        return intent;
    }


    /**
     * These static helpers let the anonymous AsyncTask in loadMediaItems and the permission
     * callbacks reach the activity's private state and methods.
     */
    public static void readCursorIntoActivity(ImportGalleryActivity activity, Cursor cursor, ArrayList<ImportCameraElement> importItems, HashMap<String, DateElementCamera> keyDate, boolean isVideo) {
        activity.readCursorItems(cursor, importItems, keyDate, isVideo);
    }

    public static ContentResolver getResolver(ImportGalleryActivity activity) {
        return activity.resolver;
    }

    public static HashMap getItemsByDate(ImportGalleryActivity activity) {
        return activity.itemsByDate;
    }

    public static HashMap setItemsByDate(ImportGalleryActivity activity, HashMap itemsByDate) {
        return activity.itemsByDate = itemsByDate;
    }

    public static boolean hasSelectedItemsOf(ImportGalleryActivity activity) {
        return activity.hasSelectedItems;
    }

    public static void markElementSelected(ImportGalleryActivity activity, ImportCameraElement element) {
        activity.markAlreadySelected(element);
    }

    public static ImportItemsFrag getItemsFragment(ImportGalleryActivity activity) {
        return activity.itemsFragment;
    }

    public static void reloadMedia(ImportGalleryActivity activity) {
        activity.loadMediaItems();
    }

    public static long getAlbumIdFrom(ImportGalleryActivity activity) {
        return activity.albumId;
    }


    /**
     * True for the three screens whose caller expects a result back (album-empty, album,
     * profile-photo). Back and cancel paths set RESULT_CANCELED only in these cases.
     */
    public boolean isAlbumImport() {
        return screenImportFrom.equals("album-empty")
                || screenImportFrom.equals("album") || screenImportFrom.equals("profile-photo");
    }


    /**
     * doInBackground builds the whole itemsByDate map. onPostExecute then passes it to
     * ImportItemsFrag, which is skipped when the fragment is not yet attached to the field.
     */
    private void loadMediaItems() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... param) {
                ImportGalleryActivity.setItemsByDate(ImportGalleryActivity.this, new HashMap<DateElementCamera, ArrayList<ImportCameraElement>>());
                ArrayList<ImportCameraElement> importItems = new ArrayList<>();
                HashMap<String, DateElementCamera> keyDate = new HashMap<>();
                Cursor cursor = null;
                // read images of the external storage
                String[] imgProjection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};

                // The projection order fixes the column indexes 0, 1 and 2 that readCursorItems
                // reads as id, path and date taken.
                cursor = ImportGalleryActivity.getResolver(ImportGalleryActivity.this).query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgProjection, null, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
                ImportGalleryActivity.readCursorIntoActivity(ImportGalleryActivity.this, cursor, importItems, keyDate, false);

                String[] vidProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN};
                cursor = ImportGalleryActivity.getResolver(ImportGalleryActivity.this).query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vidProjection, null, null,
                        MediaStore.Video.Media.DATE_TAKEN + " DESC");
                // Videos go into the same list and key map as images, with isVideo set so each
                // element records its type.
                ImportGalleryActivity.readCursorIntoActivity(ImportGalleryActivity.this, cursor, importItems, keyDate, true);

                // Both queries are sorted by DATE_TAKEN, but after they are merged the combined
                // list is re-sorted. The order is the reverse of ImportCameraElement's natural
                // ordering.
                Collections.sort(importItems, Collections.reverseOrder());

                // group the items by their date
                for (ImportCameraElement element : importItems) {
                    DateElementCamera dateElement = element.getDateElement();
                    // Items selected on an earlier screen are matched by path so they stay
                    // selected after a reload.
                    if (ImportGalleryActivity.hasSelectedItemsOf(ImportGalleryActivity.this)) {
                        markElementSelected(ImportGalleryActivity.this, element);
                    }
                    // Buckets are found by DateElementCamera key lookup, so grouping depends on
                    // that class's equality. Each day's list keeps the sorted order.
                    if (ImportGalleryActivity.getItemsByDate(ImportGalleryActivity.this).containsKey(dateElement)) {
                        ((ArrayList<ImportCameraElement>) ImportGalleryActivity.getItemsByDate(ImportGalleryActivity.this).get(dateElement)).add(element);
                    } else {
                        ArrayList<ImportCameraElement> elements = new ArrayList<>();
                        elements.add(element);
                        ImportGalleryActivity.getItemsByDate(ImportGalleryActivity.this).put(dateElement, elements);
                    }
                }
                return null;
            }


            @Override
            public void onPostExecute(Void result) {
                if (ImportGalleryActivity.getItemsFragment(ImportGalleryActivity.this) != null) {
                    ImportGalleryActivity.getItemsFragment(ImportGalleryActivity.this).loadItems(ImportGalleryActivity.getItemsByDate(ImportGalleryActivity.this));
                }

            }

        }.execute();
    }

    /**
     * The switch picks which permission set to check or request. "album" uses the add-photos set;
     * every other screen, including unknown ones, uses the create-album set. When permission is
     * missing, loading resumes in onRequestPermissionsResult.
     */
    private void requestStorageAndLoad() {
        switch (screenImportFrom) {
            case "Drawer menu":
            case "profile-albums":
            case "add-photos":
                if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.writeAndReadStorageCreateAlbum)) {
                    loadMediaItems();
                } else {
                    PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.writeAndReadStorageCreateAlbum);
                }
                break;
            case "album":
                if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.writeAndReadStorageAddPhotos)) {
                    loadMediaItems();
                } else {
                    PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.writeAndReadStorageAddPhotos);
                }
                break;
            default:
                if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.writeAndReadStorageCreateAlbum)) {
                    loadMediaItems();
                } else {
                    PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.writeAndReadStorageCreateAlbum);
                }
        }
    }

    /**
     * Same steps as the camera branch of onRequestPermissionsResult, so a later grant behaves like
     * an immediate one.
     */
    private void launchCamera() {
        if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.startCameraFromImportActivity)) {
            // RESULT_OK is set before finish so that a caller waiting for this activity treats the
            // switch to the camera as success.
            setResult(RESULT_OK);
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("album_id", albumId);
            intent.putExtra("album_title", albumTitle);
            startActivity(intent);
            finish();
        } else {
            PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.startCameraFromImportActivity);
        }
    }

    /**
     * A no-op when the items fragment has not been created.
     */
    public void refreshItems() {
        if (itemsFragment != null)
            itemsFragment.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_gallery);
        ButterKnife.bind(this);
        addOfflineView(importLinearLayout);
        setupNavigation(importLinearLayout, drawerLayout);
        // Reset before readIntentExtras, which sets it true again only if the intent carries
        // selected items.
        hasSelectedItems = false;
        resolver = getContentResolver();

        fragmentManager = getSupportFragmentManager();

        // The returned intent is rebuilt from the original extras. Its screen_import_from holds
        // the screen_from value, and only one of the time-range or id/range arrays is carried.
        Intent intent = readIntentExtras(getIntent());

        // Read from the original intent because the rebuilt one never contains album_id or
        // album_title.
        albumId = getIntent().getLongExtra("album_id", -1);
        albumTitle = getIntent().getStringExtra("album_title");
        screenImportFrom = intent.getStringExtra("screen_import_from");

        // fall back to the screen of the original intent
        if (screenImportFrom == null) {
            screenImportFrom = getIntent().getStringExtra("screen_import_from");
        }

        // set title for action bar
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(2131820635);
        }

        // On recreation the arrays and skip text are not re-read. Media is reloaded in both
        // branches because itemsByDate is not saved in the bundle.
        if (savedInstanceState == null) {
            // get array extras
            preselectedIdElems = intent.getLongArrayExtra("preselected_idelems");
            prefixedStartStopItems = intent.getLongArrayExtra("prefixed_startstop_suggalbum");
            preselectedTimeRangeItems = intent.getLongArrayExtra("preselected_timerange_items");
            textButtonSkip = intent.getStringExtra("text_button_skip");
            showImportFragment();
            requestStorageAndLoad();
        } else {
            // Found by the class-name tag that showImportFragment uses when it commits the
            // fragment.
            itemsFragment = (ImportItemsFrag) fragmentManager.findFragmentByTag(ImportItemsFrag.class.getName());

            // show the main items fragment if it was not restored
            if (itemsFragment == null) {
                showImportFragment();
            }
            requestStorageAndLoad();
        }
    }



    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up navigation behaves like a cancel: it sets RESULT_CANCELED for album imports and
            // logs a cancel event unless the flow came from create-album.
            if (isAlbumImport())
                setResult(RESULT_CANCELED);
            if (!screenImportFrom.equals("create-album"))
                AnalyticsTracker.trackEvent(this, "add-photos", "import-gallery-cancel", "from " + screenImportFrom);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The same result is offered to the handlers for all three permission sets this activity
        // requests. A storage grant reloads media, and a camera grant opens CameraActivity for the
        // current album.
        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.writeAndReadStorageAddPhotos,
                requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested() {
                    @Override
                    public void onGranted() {
                        reloadMedia(ImportGalleryActivity.this);
                    }

                    @Override
                    public void onDenied() {
                    }
                });

        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.writeAndReadStorageCreateAlbum,
                requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested() {
                    @Override
                    public void onGranted() {
                        reloadMedia(ImportGalleryActivity.this);
                    }

                    @Override
                    public void onDenied() {
                    }
                });

        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.startCameraFromImportActivity,
                requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested() {
                    @Override
                    public void onGranted() {
                        setResult(RESULT_OK);
                        Intent intent = new Intent(ImportGalleryActivity.this, CameraActivity.class);
                        intent.putExtra("album_id", getAlbumIdFrom(ImportGalleryActivity.this));
                        intent.putExtra("album_title", albumTitle);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the value saved in onStop when the field is null on restart.
        if (screenImportFrom == null)
            screenImportFrom = ElnorelPref.getPreferences(this).getString("screen_import_from", null);
        // start Google Analytic session
        EasyTracker.getInstance(this).activityStart(this);
        AnalyticsTracker.trackScreen(this, "add-photos");
    }

    @Override
    public void onStop() {
        super.onStop();
        // commit writes synchronously, so the value is stored before the activity stops.
        ElnorelPref.getPreferences(this).edit().putString("screen_import_from", screenImportFrom).commit();
        // stop Google Analytic session
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean handleBackPress() {
        // Back first closes the single-item gallery. When the list is showing, it cancels album
        // imports and closes the screen. Otherwise it returns false and leaves the press unhandled
        // here.
        if (galleryFragment != null && galleryFragment.isVisible()) {
            // back to listing by ImportItemsFrag
            galleryFragment.goBack();
            return true;
        } else if (itemsFragment != null && itemsFragment.isVisible()) {
            if (isAlbumImport())
                setResult(RESULT_CANCELED);
            finish();
            return true;
        } else
            return false;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long[] getPreselectedIds() {
        return preselectedIdElems;
    }

    public HashMap<DateElementCamera, ArrayList<ImportCameraElement>> getItemsByDateMap() {
        return itemsByDate;
    }

    public String getScreenImportFrom() {
        return screenImportFrom;
    }

    /**
     * Reuses an existing items fragment but returns early if it is already visible. A new one gets
     * fresh arguments each time.
     */
    private void showImportFragment() {
        if (itemsFragment == null) {
            itemsFragment = new ImportItemsFrag();
        } else if (itemsFragment.isVisible()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("text_button_skip", textButtonSkip);
        itemsFragment.setArguments(bundle);

        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace clears the container before the list is shown. The tag is what onCreate uses to
        // find the restored fragment.
        transaction.replace(R.id.containerImportGallery, itemsFragment, ImportItemsFrag.class.getName());
        transaction.commit();

    }


    /**
     * Compares by file path, not media id, so the same file keeps its selection across loads.
     */
    private void markAlreadySelected(ImportCameraElement element) {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (element.getPath().equals(selectedItems.get(i).getPath()))
                element.setSelected(true);
        }
    }


    /**
     * With nothing selected, album imports other than profile-photo go straight to the camera and
     * return, skipping the shared tail below. profile-photo and non-album flows open
     * CreateAlbumActivity without a selection. With a selection, album imports return the paths
     * and elements as the result, and other flows open CreateAlbumActivity carrying the items.
     */
    public void finishWithSelection(ArrayList<ImportCameraElement> selectedItems, boolean suggestedAlbumModified) {
        this.suggestedAlbumModified = suggestedAlbumModified;

        // Re-read so that screenFrom, the suggested-album range, the title and whichSuggested
        // reflect the launching intent before they are forwarded.
        Intent intent = readIntentExtras(getIntent());

        boolean nothingSelected = selectedItems==null || selectedItems.size() == 0;

        if (nothingSelected) {
            if (screenFrom == null)
                screenFrom = screenImportFrom;
            if (isAlbumImport()) {
                if (!screenImportFrom.equalsIgnoreCase("profile-photo")) {
                    launchCamera();
                    return;
                } else {
                    Intent suggestedIntent = createCreateAlbumIntent(true, selectedItems);
                    startActivity(suggestedIntent);
                }
            } else {
                Intent createAlbumIntent = createCreateAlbumIntent(true, selectedItems);
                startActivity(createAlbumIntent);
            }
        } else {// some items selected
            if (isAlbumImport()) {
                Intent data = new Intent();
                ArrayList<String> selectedStringItems = collectElementIds(selectedItems);
                data.putStringArrayListExtra("list_selecteditems", selectedStringItems);
                data.putParcelableArrayListExtra("album_id_to_import_items_for_photolist", selectedItems);
                setResult(RESULT_OK, data);
                finish();
            } else {
                Intent suggestedIntent = createCreateAlbumIntent(false, selectedItems);
                startActivity(suggestedIntent);
            }
        }
        // When the launching intent names an album, that album is opened with the selected paths
        // as import items.
        if (getIntent().hasExtra("album_id_to_import_items")) {
            final Intent albumIntent = IntentGalleryFactory.createAlbumIntent(getIntent().getLongExtra("album_id_to_import_items", 0L), null);
            final ArrayList<String> list = collectElementIds(selectedItems);
            IntentGalleryFactory.putImportItems(albumIntent, list);
            startActivity(albumIntent);
            finish();
        } else if (screenImportFrom.equals("create-album")) {
            finish();
        } else {
            // The event label records the source screen and whether anything was chosen, for
            // example "from: add-photos selected: true".
            AnalyticsTracker.trackEvent(this, "add-photos", "import-gallery-ok",
                    "from: " + screenImportFrom + " selected: " + (selectedItems != null && selectedItems.size() != 0));
            finish();
        }
    }

    /**
     * Copies suggested-album and selection extras into fields as a side effect, then builds an
     * intent. A time range takes priority over a suggested-album range; neither gives a plain
     * createIntent keyed by screenFrom.
     */
    private Intent readIntentExtras(Intent intent) {
        // screen the user came from (suggested / time range)
        screenFrom = intent.getStringExtra("screen_from");
        ArrayList<String> preselectedItems = intent.getStringArrayListExtra("preselected_items");
        suggestedAlbumRange = intent.getLongArrayExtra("prefixed_startstop_suggalbum");
        prefixedTitle = intent.getStringExtra("prefixed_title");
        long[] preselectedItemsId = intent.getLongArrayExtra("preselected_id_items");
        long[] timeRangeItems = intent.getLongArrayExtra("preselected_timerange_items");

        whichSuggested = intent.getStringExtra("which_suggested");

        selectedItems = intent.getParcelableArrayListExtra("list_selecteditems");
        // remember that items were already selected before
        if (selectedItems != null && selectedItems.size() > 0) {
            hasSelectedItems = true;
        }

        if (timeRangeItems != null) {
            return createIntentWithTimeRange(this, screenFrom, timeRangeItems, getString(2131821441));
        } else if (suggestedAlbumRange != null) {
            // The suggested-album branch always labels the screen add-photos and carries the id
            // list found under preselected_id_items.
            return createIntentWithRanges(this, "add-photos", preselectedItemsId, prefixedStartStopItems, getString(2131821441));
        } else {
            return createIntent(this, screenFrom);
        }
    }

    /**
     * cancelled true omits the selection, so CreateAlbumActivity receives only the suggested-album
     * context.
     */
    private Intent createCreateAlbumIntent(boolean cancelled, ArrayList<ImportCameraElement> selectedItems) {
        Intent intent = new Intent(this, CreateAlbumActivity.class);

        intent.putExtra("screen_from", screenFrom);
        intent.putExtra("suggested_album_modified", suggestedAlbumModified);
        intent.putExtra("prefixed_startstop_suggalbum", suggestedAlbumRange);
        intent.putExtra("prefixed_title", prefixedTitle);
        intent.putExtra("which_suggested", whichSuggested);


        if (!cancelled) {
            intent.putParcelableArrayListExtra("list_selecteditems", selectedItems);
        }
        return intent;

    }

    /**
     * Despite the name, the list holds each element's file path, in selection order.
     */
    private ArrayList<String> collectElementIds(ArrayList<ImportCameraElement> selectedItems) {
        ArrayList<String> idElements = new ArrayList<>(selectedItems.size());
        for (ImportCameraElement element : selectedItems) {
            idElements.add(element.getPath());
        }
        return idElements;
    }


    /**
     * A new fragment is created on each call and added on top of the list rather than replacing
     * it, so the list keeps its state underneath.
     */
    public void showGalleryFragment(int position, ArrayList<ImportCameraElement> itemsFrom) {
        galleryFragment = new ImportGalleryFrag();

        if (!galleryFragment.isAdded() && !galleryFragment.isVisible()) {

            // A freshly constructed fragment normally has no arguments, so the else branch is the
            // usual path; both branches store the same two values.
            if (galleryFragment.getArguments() != null) {
                Bundle getArguments = galleryFragment.getArguments();
                getArguments.putParcelableArrayList("key_array_items", itemsFrom);
                getArguments.putInt("key_position_gallery", position);
            } else {
                Bundle gotArguments = new Bundle(2);
                gotArguments.putParcelableArrayList("key_array_items", itemsFrom);
                gotArguments.putInt("key_position_gallery", position);
                galleryFragment.setArguments(gotArguments);
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The four values are the enter, exit, pop-enter and pop-exit animations, in that
            // order.
            transaction.setCustomAnimations(2130771980, 2130771982, 2130771981, 2130771983);
            transaction.add(R.id.containerImportGallery, galleryFragment);
            // back press returns to ImportItemsFrag
            transaction.addToBackStack(ImportGalleryFrag.class.getName());
            transaction.commit();
        }

    }


    /**
     * With ids present, only an exact id match counts. With a range, both ends are inclusive: for
     * a range of 1000 and 2000, a date taken of 2000 is selected and 2001 is not.
     */
    private boolean isElementPreselected(ImportCameraElement element) {
        if (preselectedIdElems != null) {
            for (long elemId : preselectedIdElems) {
                if (element.getId() == elemId) {
                    return true;
                }
            }
            return false;
        } else if (preselectedTimeRangeItems != null) {
            long dateTaken = element.getDateTaken();
            return (dateTaken >= preselectedTimeRangeItems[0] && dateTaken <= preselectedTimeRangeItems[1]);
        } else
            return false;
    }


    /**
     * Builds one ImportCameraElement per cursor row, sets its preselection, and assigns a day
     * bucket. A null cursor adds nothing. The cursor is closed after the rows are read.
     */
    private void readCursorItems(Cursor cursor, ArrayList<ImportCameraElement> importItems, HashMap<String, DateElementCamera> keyDate, boolean isVideo) {
        Calendar cal = Calendar.getInstance();
        if (cursor != null) {
            // Capacity grows by this cursor's row count so the second call, for videos, allocates
            // once more for its rows.
            importItems.ensureCapacity(cursor.getCount());

            while (cursor.moveToNext()) {
                long mediaId = cursor.getLong(0);
                String filePath = cursor.getString(1);
                long dateTaken = cursor.getLong(2);
                ImportCameraElement element = new ImportCameraElement(mediaId, isVideo, filePath, dateTaken);
                element.setSelected(isElementPreselected(element));

                cal.setTimeInMillis(dateTaken);
                // Calendar.MONTH is zero-based, hence the +1. A timestamp in March gives a key of
                // the form year.3.day, with no zero padding.
                String keyDateString = cal.get(Calendar.YEAR) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.DAY_OF_MONTH);
                // A DateElementCamera is looked up by the day key, and a new one is built from the
                // calendar when none is stored.
                DateElementCamera dateElement = keyDate.get(keyDateString);
                if (dateElement == null) {
                    dateElement = new DateElementCamera(cal, this);
                }
                element.setDateElement(dateElement);
                importItems.add(element);

            }
            cursor.close();
        }
    }


}
