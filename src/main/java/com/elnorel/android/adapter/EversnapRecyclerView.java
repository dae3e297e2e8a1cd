/*
 * Extends a RecyclerView so that it switches between itself, an optional empty placeholder and an
 * optional progress view. One data observer is moved onto whichever adapter is set or swapped in.
 * That observer re-checks the adapter's item count after full changes, inserts and removals.
 * Callers give the two views through setEmptyAndProgressViews. showLoadingState then hides the
 * list and the placeholder until the next adapter notification or adapter change recomputes
 * visibility.
 */
package com.elnorel.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EversnapRecyclerView extends RecyclerView {

    private View emptyView;

    private View progressView;

    public EversnapRecyclerView(Context context) {
        super(context);
    }

    public EversnapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EversnapRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing until both an empty view and an adapter exist, so without an empty view the
     * progress view is not hidden here. With 0 items the placeholder shows and the list is GONE.
     * With 3 items the list shows and the placeholder is GONE.
     */
    private void updateEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (getAdapter().getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
                setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows only the progress view. This holds until updateEmptyState runs again from the
     * observer, setAdapter or swapAdapter.
     */
    public void showLoadingState() {
        if(emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        setVisibility(View.GONE);

        if(progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only whole-set changes, inserts and removals are handled. Range-changed and moved callbacks
     * are not overridden and leave visibility as it is.
     */
    private AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is taken off the old adapter so it stops driving this view, then put on the
        // new one. The final updateEmptyState applies the new adapter's count at once. A null
        // adapter leaves visibility untouched.
        final Adapter oldAdapter = getAdapter();
        if (null != oldAdapter) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        if (null != adapter) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        super.setAdapter(adapter);
        updateEmptyState();
    }


    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // Same observer bookkeeping as setAdapter, so swapping adapters keeps the empty-state
        // tracking on the current adapter.
        final Adapter oldAdapter = getAdapter();
        if (null != oldAdapter) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        if (null != adapter) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        updateEmptyState();
    }

    /**
     * Both arguments are dereferenced here, so neither may be null. Both start hidden.
     * setHasFixedSize(true) tells the RecyclerView that adapter content changes do not alter its
     * own size.
     */
    public void setEmptyAndProgressViews(View emptyView, View progressView) {
        this.emptyView = emptyView;
        this.progressView = progressView;
        emptyView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        setHasFixedSize(true);
    }

}
