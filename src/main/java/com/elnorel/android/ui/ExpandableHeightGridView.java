/*
 * A GridView that, while expanded is true, measures itself to the full height of all its rows
 * rather than the height the parent offers. It then writes that height into its layout params, and
 * otherwise measures like a plain GridView.
 */
package com.elnorel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {
    public boolean expanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so that every row is laid out
        if (isExpanded()) {
            // (1 << 24) - 1 = 16,777,215 is the largest size a MeasureSpec can carry, so AT_MOST
            // with it lets the grid report its whole content height.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((0x1 << 24) - 1, MeasureSpec.AT_MOST));
            // Storing the measured height in the layout params makes later parent layouts use it;
            // the view must already have layout params here.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            // Non-expanded.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Takes effect on the next measure pass, because no layout is requested here.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
