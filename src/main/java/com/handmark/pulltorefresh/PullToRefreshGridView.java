/*
 * A pull-to-refresh wrapper whose refreshable view is a GridViewWithHeaderAndFooter but is typed
 * as a GridView. It inherits pull handling and adapter support from PullToRefreshAdapterViewBase,
 * and the pull works only along the vertical axis.
 */
package com.handmark.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

/**
 * The pull-to-refresh grid that the profile screen imports from this package: it refreshes a
 * GridViewWithHeaderAndFooter, to which the profile adds its header. (The served library's
 * com.handmark.pulltorefresh.library.PullToRefreshGridView wraps a plain GridView and does not let
 * a subclass choose another.)
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected final GridView createRefreshableView(Context context, AttributeSet attrs) {
        // Callers that need header or footer methods must cast the result of getRefreshableView to
        // GridViewWithHeaderAndFooter.
        return new GridViewWithHeaderAndFooter(context, attrs);
    }
}
