/*
 * Lays out its first child centered and turned by -orientation. onMeasure swaps the width and
 * height specs at 90 and 270 so the layout's box fits the turned child. setOrientation stores the
 * normalized angle and requests a layout, and the rotation itself is applied in onLayout.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child and shows it turned against the device's rotation: at 90 and 270 degrees the layout takes the
 * child's height as its width and the other way round.
 */
public class RotateLayout extends ViewGroup implements Rotatable {

    private int orientation;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildAt(0);
        // Without a child the layout takes no space.
        if (child == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        if (orientation % 180 == 0) {
            measureChild(child, widthSpec, heightSpec);
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        } else {
            measureChild(child, heightSpec, widthSpec);
            setMeasuredDimension(child.getMeasuredHeight(), child.getMeasuredWidth());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        // The child keeps its unturned size and is centered, so its center matches the layout's: a
        // 300x100 child in a 100x300 layout sits at -100,100 and, turned about its center, covers
        // the layout.
        int left = ((r - l) - width) / 2;
        int top = ((b - t) - height) / 2;
        child.layout(left, top, left + width, top + height);
        child.setPivotX(width / 2f);
        child.setPivotY(height / 2f);
        child.setRotation(-orientation);
    }

    @Override
    public void setOrientation(int degrees) {
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees == orientation) {
            return;
        }
        orientation = degrees;
        requestLayout();
    }
}
