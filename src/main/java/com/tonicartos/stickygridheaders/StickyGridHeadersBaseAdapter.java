package com.tonicartos.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Provides access to data and views used in the grid.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    /**
     * Get the header view associated with the section.
     *
     * @param position    The position of the section.分块的位置
     * @param convertView to reuse。可复用的View
     * @param parent      The parent to attach the new view to.attach的View引用
     * @return The header view of the section.
     */
    View a(int position, View convertView, ViewGroup parent);

    /**
     * The amount of items in the section.各个分块中的item数量
     *
     * @param header the section index
     * @return The amount of items in the section.
     */
    int a(int header);

    /**
     * Get the number of sections.包含的分块数量。
     *
     * @return number of sections.
     */
    int a();
}
