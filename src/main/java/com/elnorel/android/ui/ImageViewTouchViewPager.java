/*
 * A ViewPager that asks zoomable images whether they can still scroll before it turns the page,
 * plus two thin wrappers for adding a page listener and setting the current item.
 */
package com.elnorel.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * ViewPager for pages holding zoomable {@link ImageViewTouch} images: a drag moves a zoomed image
 * while it can still scroll that way, and turns the page only once the image is at its edge.
 */
public class ImageViewTouchViewPager extends ViewPager {

    public ImageViewTouchViewPager(Context context) {
        super(context);
    }

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPageChangeListener(OnPageChangeListener listener) {
        addOnPageChangeListener(listener);
    }

    public void setCurrentPage(int page, boolean smoothScroll) {
        setCurrentItem(page, smoothScroll);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // ViewPager calls canScroll to decide whether a child should take a horizontal drag, and
        // super's check recurses into child views through this method. An ImageViewTouch inside a
        // page is therefore reached too, and its own canScroll(dx) decides. A zoomed image keeps
        // scrolling until it reaches its edge; after that the pager turns the page.
        if (v instanceof ImageViewTouch) {
            return ((ImageViewTouch) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
