/*
 * Lays out a RecyclerView list as an optional header, then the subclass's content items, then an
 * optional footer. The public hasHeader and hasFooter flags decide getItemCount and
 * getItemViewType. The final create, bind and recycle methods dispatch on the view type to the
 * matching subclass hook. They shift content positions past the header, so subclasses index their
 * own data from zero.
 */
package com.elnorel.android.adapter.recyclerViewAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Generic adapter for a {@link RecyclerView} that can show a header view before
 * and a footer view after the content items.
 *
 * @param <IVH> The type of {@link RecyclerView.ViewHolder} that the items will be shown in the content.
 * @param <HVH> The type of {@link RecyclerView.ViewHolder} that the header view will be shown.
 * @param <FVH> The type of {@link RecyclerView.ViewHolder} that the footer view will be shown.
 */
public abstract class HFRecyclerViewAdapter<IVH extends RecyclerView.ViewHolder, HVH extends RecyclerView.ViewHolder, FVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header and footer types are negative; any other type that reaches the create, bind or
     * recycle dispatchers is handled as an item.
     */
    private static final int VIEW_TYPE_HEADER = -2;
    private static final int VIEW_TYPE_FOOTER = -3;
    private static final int VIEW_TYPE_ITEM = -1;

    public HVH headerViewHolder;
    public FVH footerViewHolder;

    public boolean hasHeader = false;
    public boolean hasFooter = false;

    public HFRecyclerViewAdapter() {
        hasFooter = false;
        hasHeader = false;
    }

    public abstract int getContentItemCount();

    public abstract IVH onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Returns null by default, so a subclass that sets hasHeader must override this to supply a
     * holder.
     */
    public HVH onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public FVH onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public abstract void onBindItemViewHolder(IVH holder, int position);

    public void onBindHeaderViewHolder(HVH holder) {
    }

    public void onBindFooterViewHolder(FVH holder) {
    }

    public void onItemViewRecycled(IVH holder) {
    }

    public void onHeaderViewRecycled(HVH holder) {
    }

    public void onFooterViewRecycled(FVH holder) {
    }

    /**
     * Adds one slot for each enabled header or footer, so 3 content items with both flags set give
     * 5 rows.
     */
    @Override
    public final int getItemCount() {
        if (hasHeader && hasFooter) {
            return getContentItemCount() + 2;
        } else if (hasHeader || hasFooter) {
            return getContentItemCount() + 1;
        }

        return getContentItemCount();
    }

    /**
     * The header check runs first, so with both flags set and no content items, position 0 is the
     * header and position 1 the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasHeader && position == 0) {
            return VIEW_TYPE_HEADER;
        } else if (hasFooter && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                onBindHeaderViewHolder((HVH) holder);
                break;
            case VIEW_TYPE_FOOTER:
                onBindFooterViewHolder((FVH) holder);
                break;
            case VIEW_TYPE_ITEM:
                // With a header, adapter position 1 is content index 0; with both flags and 3
                // items, positions 1 to 3 map to indexes 0 to 2.
                onBindItemViewHolder((IVH) holder, hasHeader ? position - 1 : position);
                break;
            default:
                // View types added by subclasses are bound at their raw adapter position.
                onBindItemViewHolder((IVH) holder, position);
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // The most recently created header and footer holders are kept in public fields as
                // well as returned.
                headerViewHolder = onCreateHeaderViewHolder(parent, viewType);
                return headerViewHolder;
            case VIEW_TYPE_FOOTER:
                footerViewHolder = onCreateFooterViewHolder(parent, viewType);
                return footerViewHolder;
            default:
                return onCreateItemViewHolder(parent, viewType);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Dispatches on the type the holder was created with rather than on a position.
        final int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                onHeaderViewRecycled((HVH) holder);
                break;
            case VIEW_TYPE_FOOTER:
                onFooterViewRecycled((FVH) holder);
                break;
            default:
                onItemViewRecycled((IVH) holder);
                break;
        }
    }
}
