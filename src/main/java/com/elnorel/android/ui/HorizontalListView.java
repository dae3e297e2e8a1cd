/*
 * A horizontal adapter view that stores its scroll position as one offset, currentX, and rebuilds
 * its children on every layout pass. The GestureDetector turns touches into changes to that
 * offset: a drag moves currentX directly, and a fling starts the Scroller, whose position each
 * layout reads, reposting layout until it stops. onLayout walks every adapter position, measures
 * items to learn their widths, attaches only the ones overlapping the viewport and recycles the
 * rest. Adapter changes set dataChanged, and the next layout then drops the cached widths and
 * views.
 */
package com.elnorel.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its adapter's items out in one row and scrolls sideways (drag and fling). Only the
 * items on screen are attached; their views are reused. A tap on an item reports it to the
 * {@link AdapterView.OnItemClickListener}.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public ListAdapter adapter;
    /**
     * Horizontal offset in pixels from the left edge of item 0. onLayout clamps it to the range 0
     * to maxX.
     */
    public int currentX;
    /**
     * The largest allowed offset: total item width minus view width, set by each layout. It is
     * MAX_VALUE until widths are known, so no stale clamp cuts a scroll short.
     */
    public int maxX = Integer.MAX_VALUE;
    /**
     * Adapter position of the leftmost attached child, or -1 when none is attached. Child i shows
     * position firstVisiblePosition + i.
     */
    public int firstVisiblePosition;
    public boolean dataChanged;
    /**
     * Measured width for each position, filled in as items are laid out; a missing entry means the
     * item has not been measured yet.
     */
    public final SparseIntArray itemWidths = new SparseIntArray();
    /**
     * Detached views waiting to be handed back to the adapter as convertView.
     */
    public final LinkedList<View> recycledViews = new LinkedList<>();
    public final Scroller scroller;
    public final GestureDetector gestureDetector;

    public final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Widths may have changed, so the next layout remeasures everything but keeps the
            // scroll offset.
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            currentX = 0;
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling when the finger comes down. Returning true lets the
                // detector see the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old X minus the new X, so dragging left raises the offset.
                // Clamping is left to onLayout.
                currentX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling has negative velocity but must
                // raise the offset. The 0 to maxX bounds keep the fling in range.
                scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Children do not overlap, so the first one whose span contains the tap's x is
                    // the item tapped. A tap to the right of the last item reports nothing.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstVisiblePosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // The old adapter stops notifying this view before the new one registers, so only one
        // adapter triggers layouts.
        if (adapter != null) adapter.unregisterDataSetObserver(dataObserver);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(dataObserver);
        currentX = 0;
        // Cached widths and views belong to the old adapter's items and are dropped on the next
        // layout.
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        int x = 0;
        // Adds up the cached widths of the items before position, with unmeasured items counted as
        // 0. For example, widths 100 and 120 plus an unmeasured third item give an offset of 220
        // for position 3.
        for (int i = 0; i < position; i++) x += itemWidths.get(i, 0);
        scroller.forceFinished(true);
        currentX = x;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every child goes back to the recycle list first, so each layout reattaches its children
        // from scratch.
        for (int i = 0; i < getChildCount(); i++) recycledViews.add(getChildAt(i));
        removeAllViewsInLayout();
        if (adapter == null) return;
        if (dataChanged) {
            itemWidths.clear();
            // Stale views and widths are dropped. maxX is reset so that the old total does not
            // clamp a list that has changed length.
            recycledViews.clear();
            maxX = Integer.MAX_VALUE;
            dataChanged = false;
        }
        // During a fling the offset follows the scroller; computeScrollOffset returns false once
        // the fling has finished.
        if (scroller.computeScrollOffset()) currentX = scroller.getCurrX();
        // maxX still comes from the previous layout here, so right after a data change only the
        // lower bound applies.
        if (currentX > maxX) currentX = maxX;
        if (currentX < 0) currentX = 0;

        int width = right - left, height = bottom - top;
        int x = 0;
        firstVisiblePosition = -1;
        int count = adapter.getCount();
        for (int position = 0; position < count; position++) {
            int itemWidth = itemWidths.get(position, -1);
            // Unmeasured items (width -1) are always built so their width can be learned. Measured
            // items are built only if they overlap the range currentX to currentX + width. For
            // example, with a 300 px view and currentX 250, an item at x 200 that is 100 wide is
            // shown with its left edge at -50.
            boolean visible = itemWidth < 0 || (x + itemWidth > currentX && x - currentX < width);
            if (visible) {
                // poll() returns null when the recycle list is empty, and the adapter then creates
                // a new view.
                View child = adapter.getView(position, recycledViews.poll(), this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Items without layout params get their natural width and the full height of
                    // this view.
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                child.measure(childSpec(params.width, width), childSpec(params.height, height));
                itemWidth = child.getMeasuredWidth();
                itemWidths.put(position, itemWidth);
                // The check is repeated with the width now known, so an item that was measured but
                // lies off screen goes back to the recycle list.
                if (x + itemWidth > currentX && x - currentX < width) {
                    if (firstVisiblePosition < 0) firstVisiblePosition = position;
                    addViewInLayout(child, -1, params, true);
                    child.layout(x - currentX, 0, x - currentX + itemWidth, child.getMeasuredHeight());
                } else {
                    recycledViews.add(child);
                }
            }
            // x advances even for skipped items, using their cached widths, so later items keep
            // correct positions.
            x += itemWidth;
        }
        // For example, items totalling 900 px in a 300 px view give maxX 600; if every item fits,
        // maxX is 0.
        maxX = Math.max(0, x - width);
        // While the scroller is still running, another layout is posted so the fling keeps moving
        // frame by frame.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private int childSpec(int size, int available) {
        // An explicit size is exact, MATCH_PARENT takes the whole available size, and WRAP_CONTENT
        // is capped at that size.
        if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
    }
}
