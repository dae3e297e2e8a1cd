/*
 * Shows the import elements in a full-screen pager, starting from a list and a start index taken
 * from the arguments. The select button toggles the current element's selection flag in place.
 * position follows the current page and is saved across recreation by the state annotation. On
 * resume the fragment hides the action bar and tabs and enters immersive mode. closeGallery
 * reverses those steps, pops the back stack and asks the activity to refresh its items.
 */
package com.elnorel.android.frags.importgallery;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnorel.android.R;
import com.elnorel.android.activity.ImportGalleryActivity;
import com.elnorel.android.frags.EversnapBaseFragment;
import com.elnorel.android.ui.ImageViewTouchViewPager;

import icepick.State;

import java.util.ArrayList;

/**
 * @Class purpose: Fragment when import photo need gallery
 */
public class ImportGalleryFrag extends EversnapBaseFragment implements ViewPager.OnPageChangeListener {

    public ImageViewTouchViewPager viewPager;
    public AdapterImportGallery adapter;
    public ImageView selectButton;

    @State
    public int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ImageViewTouchViewPager) view.findViewById(R.id.view_pager);
        view.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGallery();
            }
        });

        selectButton = (ImageView) view.findViewById(R.id.select_button);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the element object held by the adapter, so the change is stored in that
                // element and not in the fragment.
                boolean isSelected = adapter.getElement(viewPager.getCurrentItem()).toggleSelected();
                updateSelectIcon(isSelected);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the adapter is never created and no pages are shown.
        if (args == null) {
            return;
        }
        if (savedInstanceState == null) {
            position = 0;
        }
        adapter = new AdapterImportGallery(getActivity());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        ArrayList<ImportCameraElement> elements = args.getParcelableArrayList("key_array_items");
        // The argument index overwrites the value just reset or restored from saved state, so the
        // pager always opens at the index from the arguments, or 0 if that key is missing.
        position = args.getInt("key_position_gallery", 0);

        adapter.setElements(elements);
        viewPager.setCurrentPage(position, false);
        // Called directly so that position and the check icon are set for the start element
        // without relying on the page listener.
        onPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Kept in step with the pager so the state annotation saves the page last shown.
        this.position = position;
        ImportCameraElement element = adapter.getElement(position);
        boolean isSelected = element.isSelected2();
        updateSelectIcon(isSelected);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        getBaseActivity().setImmersiveMode();
        getBaseActivity().getBottomBarManager().hideTabs();

        super.onResume();
    }

    public final void closeGallery() {
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }

        getBaseActivity().clearImmersiveMode();
        getBaseActivity().getBottomBarManager().showTabs();

        // The back stack is popped first, and refreshItems is called afterwards so the list screen
        // can pick up toggles made here.
        getActivity().getSupportFragmentManager().popBackStack();
        ((ImportGalleryActivity) getActivity()).refreshItems();
    }

    public void goBack() {
        closeGallery();
    }

    public final void updateSelectIcon(boolean selected) {
        selectButton.setImageResource(selected ? R.drawable.ic_14_checked : R.drawable.ic_14_uncheck);
    }
}
