/*
 * Shows import candidates in a grid grouped under date headers, fed from the host activity's map
 * of date to elements. It drives the action-bar title, the done/skip/camera menu item and the
 * final hand-off of the selection. Selection lives only in each element's selected2 flag, which
 * this fragment scans on demand. hasSelection caches the result and decides how the menu item
 * looks, and pendingSelect records that the user changed a selection. Tapping a thumbnail opens
 * the gallery pager on all items, and the done item sends the selected elements and pendingSelect
 * back to the activity.
 */
package com.elnorel.android.frags.importgallery;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.elnorel.android.R;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.application.EversnapApplication;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.util.ConnectionUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ImportItemsFrag extends EversnapBaseFragment {

    /**
     * Set in onAttach; the cast throws ClassCastException unless the host is an
     * ImportGalleryActivity.
     */
    public ImportGalleryActivity importActivity;
    public StickyGridHeadersGridView gridView;
    public AdapterImportItems adapter;
    public MenuItem selectMenuItem;
    public String skipButtonText;
    /**
     * findSelectedElement, and so hasSelectedItem, overwrites hasSelection as a side effect.
     * pendingSelect starts false in onCreate and becomes true on any check or selection change.
     */
    public boolean hasSelection, pendingSelect;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        importActivity = (ImportGalleryActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained, so fields such as pendingSelect survive a configuration change
        // and onCreate does not run again.
        setRetainInstance(true);

        Bundle args = getArguments();
        // getArguments must be non-null here. If the key is missing, skipButtonText stays null,
        // which later selects the plain skip title.
        skipButtonText = args.getString("text_button_skip");
        pendingSelect = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_items, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.sticky_grid_view);
    }

    @Override
    public void onStart() {
        super.onStart();
        final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
        // Enabled on each start so onCreateOptionsMenu builds the done item and updates the title.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here because it needs the grid view from onViewCreated, which is
        // recreated with each view even though the instance is retained.
        adapter = new AdapterImportItems(getActivity(), gridView, thumbnailClickListener, importActivity.getAlbumId());
        gridView.setAreHeadersSticky(false);
        gridView.setAdapter(adapter);

        HashMap<DateElementCamera, ArrayList<ImportCameraElement>> items = importActivity.getItemsByDateMap();
        if (items != null) {
            loadItems(items);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_album, menu);
        selectMenuItem = menu.findItem(R.id.menu_done);
        updateTitleAndIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            proceedWithSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadItems(HashMap<DateElementCamera, ArrayList<ImportCameraElement>> itemsPerDate) {

        // A null or empty map returns early, leaving the adapter's previous items and the menu
        // unchanged.
        if ((itemsPerDate == null) || itemsPerDate.size() == 0) {
            return;
        }

        adapter.setItems(itemsPerDate);

        // Scroll to the preselected item, or else to the first selected one
        long[] preselectedIds = importActivity.getPreselectedIds();
        if (preselectedIds != null) {
            // Only the first preselected id picks the scroll target, and hasSelection is then set
            // true without checking any flag.
            long imageIdToChange = preselectedIds[0];

            int position = adapter.getPositionForId(imageIdToChange);
            gridView.setSelection(position);
            hasSelection = true;

        } else {
            // With no preselection, findSelectedElement also refreshes hasSelection before
            // updateMenu reads it.
            ElementCameraRoll element = findSelectedElement();
            if (element != null) {
                int position = adapter.getPositionForId(element.getId());
                gridView.setSelection(position);
            }
        }
        updateMenu();
    }

    public final AdapterImportItems.OnThumbnailClickListener thumbnailClickListener = new AdapterImportItems.OnThumbnailClickListener() {

        @Override
        public void onThumbnailClick(int position, View v) {
            // The pager gets the full flat item list together with this grid position, so the
            // position is read as an index into getAllItems.
            importActivity.showGalleryFragment(position, adapter.getAllItems());
        }

        @Override
        public void onSelectionChanged(boolean selected) {
            hasSelection = hasSelectedItem();
            updateMenu();
            pendingSelect = true;
        }

        @Override
        public void onThumbnailCheck(int pos, View v, boolean wasChecked) {
            pendingSelect = true;
            // If wasChecked is true, hasSelection is true at once; otherwise a scan decides.
            // Example: clearing the last checked item gives false from the scan, and the menu
            // falls back to the skip look.
            hasSelection =  wasChecked || hasSelectedItem();
            updateMenu();
        }
    };

    public void refresh() {
        // Before onActivityCreated builds the adapter this does nothing. After that it rescans the
        // flags and redraws the menu.
        if (adapter != null) {
            hasSelection = hasSelectedItem();
            updateMenu();
        }
    }

    public final void updateMenu() {
        updateTitleAndIcon();
        if (getActivity() != null) {
            // Invalidating makes onCreateOptionsMenu run again, which calls updateTitleAndIcon a
            // second time.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public final boolean hasSelectedItem() {
        return findSelectedElement() != null;
    }

    /**
     * Returns the first element in adapter order whose flag is set, or null, and stores the answer
     * in hasSelection either way.
     */
    public final ImportCameraElement findSelectedElement() {
        for (ImportCameraElement element : adapter.getAllItems()) {
            if (element.isSelected2()) {
                hasSelection = true;
                return element;
            }
        }
        hasSelection = false;
        return null;
    }

    public final void proceedWithSelection() {
        // when an auto-upload album is set for the temporary user, adjust the connection type before importing
        if (EversnapApplication.connectionCheckEnabled) {
            // The temporary user id defaults to 0 when the preference is absent. fixWifi is called
            // with the mobile type only when that user has an auto-upload album, the network is
            // available and its type is wifi.
            if (DBCommand.getAutoUploadAlbum(importActivity, ElnorelPref.getPreferences(importActivity).getInt("userid_temp", 0)) != null) {
                String s = ConnectionUtil.getNetworkTypeName(ConnectionUtil.getConnectivityManager(getActivity()));

                if (ConnectionUtil.isNetworkAvailable(getActivity())) {
                    if (s.equals(ConnectionUtil.NETWORK_WIFI)) {
                        ConnectionUtil.fixWifi(getActivity(), ConnectionUtil.NETWORK_MOBILE);
                    }
                }
            }
        }
        // Passes the selected list, which may be empty, and whether the user changed any
        // selection.
        importActivity.finishWithSelection(getSelectedElements(), pendingSelect);
    }

    public final ArrayList<ImportCameraElement> getSelectedElements() {

        ArrayList<ImportCameraElement> selectedItems = new ArrayList<>();

        // Before the adapter exists this returns an empty list instead of scanning.
        if (adapter == null) {
            return selectedItems;
        }

        for (ImportCameraElement element : adapter.getAllItems()) {
            if (element.isSelected2()) {
                selectedItems.add(element);
            }
        }

        return selectedItems;
    }

    public final void updateTitleAndIcon() {
        if ((selectMenuItem != null) && isAdded()) {
            ArrayList<ImportCameraElement> selectedItems = new ArrayList<>();

            for (ImportCameraElement element : adapter.getAllItems()) {
                if (element.isSelected2()) {
                    selectedItems.add(element);
                }
            }

            // Example: three selected elements give the plural string for 3 with 3 filled in,
            // while zero gives the plain select title.
            int selectionSize = selectedItems.size();
            if (getBaseActivity() != null && getBaseActivity().getSupportActionBar() != null) {
                if (selectionSize == 0) {
                    getBaseActivity().getSupportActionBar().setTitle(R.string.text_select);
                } else {
                    final String title = getResources().getQuantityString(R.plurals.text_select_photos, selectionSize, selectionSize);
                    getBaseActivity().getSupportActionBar().setTitle(title);
                }
            }

            // The menu item's look follows the cached hasSelection flag, not the count just
            // computed.
            if (!hasSelection) {
                if (skipButtonText != null) {
                    // With no selection and a skip text, the item shows only the camera icon when
                    // the device has a camera, the import targets an album and the source screen
                    // is not "profile-photo" (ignoring case). Otherwise it shows the skip text.
                    if (importActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                            && importActivity.isAlbumImport() && !importActivity.getScreenImportFrom().equalsIgnoreCase("profile-photo")) {
                        selectMenuItem.setTitle(null);
                        selectMenuItem.setIcon(R.drawable.ic_top_camera);
                    } else {
                        selectMenuItem.setTitle(skipButtonText);
                        selectMenuItem.setIcon(null);
                    }
                } else {
                    selectMenuItem.setTitle(R.string.text_skip);
                }
            } else {
                selectMenuItem.setVisible(true);
                selectMenuItem.setTitle(R.string.text_done);
            }
        }
    }

}
