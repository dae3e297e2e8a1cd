/*
 * Base for gallery thumbnail fragments that adds a print flow built on a support action mode.
 * Subclasses supply the edit and moderation bars, the current action mode, its print callback, the
 * thumbnail adapter and the selection helper. setupActionMenu places a print button in the action
 * mode menu. onSelectionButtonClicked either enters selection mode or, when a mode is already
 * active, sends pictures to print ordering.
 */
package com.elnorel.android.frags;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorel.android.R;
import com.elnorel.android.frags.gallery.GalleryThumbs;
import com.elnorel.android.frags.gallery.GalleryThumbsHelper;
import com.elnorel.android.gallery.adapters.GalleryThumbAdapter;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.kitely.KitelyInitializer;
import com.elnorel.android.util.CustomToastUtil;

import java.util.ArrayList;

public abstract  class GalleryCustomThumbs extends EversnapBaseFragment
{
    public abstract View getLayoutEditBar();

    public abstract View getLayoutModerationBar();

    public abstract ActionMode getActionModeRef();

    public abstract GalleryThumbs.PrintModeCallback getPrintModeCallback();

    public abstract GalleryThumbAdapter getThumbAdapter();

    public abstract GalleryThumbsHelper getHelper();

    /**
     * The print entry uses a custom action view, so its click is wired on that view; the click
     * calls onSelectionButtonClicked first and only then finishes the mode.
     */
    public void setupActionMenu(final ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.menu_print_mode_custom, menu);
        // print button
        MenuItem itemPrint = menu.findItem(R.id.menu_print);
        View printMenu = MenuItemCompat.getActionView(itemPrint);
        ((TextView) printMenu.findViewById(R.id.txt_select)).setText(R.string.gallery_print_photos);
        printMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSelectionButtonClicked();
                mode.finish();
            }
        });
    }

    public void onSelectionButtonClicked(){

        // With no active mode, the first press starts selection mode if there is anything to
        // print, and otherwise only shows a toast.
        if (getActionModeRef() == null){
            boolean hasPictures = getPrintModeCallback().hasPictures();
            if (!hasPictures){
                CustomToastUtil.showToastResource(getActivity(), R.string.no_pictures, Toast.LENGTH_SHORT);
            } else {
                AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                appCompatActivity.startSupportActionMode(getPrintModeCallback());
                // Raises both bars in their parents' drawing order after the mode starts.
                getLayoutEditBar().bringToFront();
                getLayoutModerationBar().bringToFront();
                CustomToastUtil.showToastResource(getActivity(), R.string.to_cancel_press_back, Toast.LENGTH_SHORT);
            }
        } else {
            // Inside a mode, only PICTURE items are taken from the current selection; other
            // element types are dropped.
            final ArrayList<ElementGallery> selectedPictures = new ArrayList<ElementGallery>();

            for(ElementGallery e : getHelper().getSelectedItems())
            {
                if(e.getType().equals(ElementGallery.TypeElementGallery.PICTURE))
                {
                    selectedPictures.add(e);
                }
            }

            // With no pictures selected, the whole adapter element list is sent instead,
            // unfiltered by type.
            if(selectedPictures.size() > 0)
            {
                KitelyInitializer.launchPrintOrder(getActivity(), selectedPictures);
            }
            else
            {
                KitelyInitializer.launchPrintOrder(getActivity(), getThumbAdapter().getElements());
            }

        }
    }

    public void showPopupItem(PopupMenu popup, View v, View anchorView){
        popup.getMenu().findItem(R.id.add_to_photobook).setVisible(true);
    }
}
