/*
 * Feeds a sticky-header grid of import elements grouped by day, with a header per day and a
 * checkable thumbnail per element. setItems turns a day-to-elements map into three parallel
 * structures ordered newest day first: dates for header labels, sectionItems for per-section
 * counts, and allItems as their flat concatenation, which getView and the holders index by flat
 * position. Tapping a thumbnail or its check icon reaches the OnThumbnailClickListener. Tapping a
 * header flips the selection of every element in that day and redraws the visible check icons
 * through refreshSelectionViews. getHeaderPosition and getPositionForId turn a flat item index
 * into a grid position that counts header rows and trailing padding cells.
 */
package com.elnorel.android.frags.importgallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.elnorel.android.R;
import com.elnorel.android.util.AsyncUtil;
import com.elnorel.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * NewApi lint is suppressed; Display.getSize in the constructor is guarded by an SDK check
 * instead.
 */
@SuppressLint("NewApi")
public class AdapterImportItems extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    public final Activity activity;
    public final LayoutInflater inflater;
    public final UploadedItemsHelper uploadHelper;
    public final StickyGridHeadersGridView gridView;
    /**
     * Measured once at construction; HolderThumb divides these by the column count to cap
     * thumbnail size.
     */
    public final int screenWidth;
    public final int screenHeight;
    public final OnThumbnailClickListener thumbnailListener;
    public final long albumId;
    /**
     * One list per day, in the same order as dates; each inner list is the map's own list, added
     * by reference.
     */
    public final ArrayList<ArrayList<ImportCameraElement>> sectionItems;
    /**
     * Flat concatenation of sectionItems in order, so flat index i belongs to the first section
     * whose running total of sizes exceeds i.
     */
    public final ArrayList<ImportCameraElement> allItems;
    public final ArrayList<DateElementCamera> dates;
    /**
     * Equals allItems.size() as of the last setItems, and is what getCount reports.
     */
    public int itemCount = 0;


    public AdapterImportItems(Activity activity, StickyGridHeadersGridView gridView, OnThumbnailClickListener thumbnailListener, long albumId) {
        this.activity = activity;
        this.gridView = gridView;
        this.thumbnailListener = thumbnailListener;
        this.albumId = albumId;
        this.inflater = activity.getLayoutInflater();
        this.uploadHelper = new UploadedItemsHelper(activity);
        this.sectionItems = new ArrayList<ArrayList<ImportCameraElement>>();
        this.allItems = new ArrayList<ImportCameraElement>();
        this.dates = new ArrayList<DateElementCamera>();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // Display.getSize exists from API 13 onward; older devices fall back to the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        // headerClickListener is set by a field initializer, which runs before this constructor
        // body, so it is already non-null here.
        gridView.setOnHeaderClickListener(headerClickListener);
    }

    @Override
    public ImportCameraElement getItem(int position) {
        return allItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HolderThumb holder;

        // A recycled view keeps its HolderThumb in the tag, so the lookups and click listeners are
        // set up once per view, not once per bind.
        if (view == null) {
            view = inflater.inflate(R.layout.velem_import_gallery_col, parent, false);
            holder = new HolderThumb(view);
            view.setTag(holder);
        } else {
            holder = (HolderThumb) view.getTag();
        }
        String url;
        ImportCameraElement element = getItem(position);
        // Selected elements show the video overlay and duration and load from the thumbnail path;
        // all others load their file path directly.
        if(element.isSelected()){
            url = element.getThumbnailPath();
            holder.overlay.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
            holder.durationView.setText(Utils.getVideoDurationFromFile(element, activity));
        }else {
            url = element.getPath();
            holder.overlay.setVisibility(View.INVISIBLE);
            holder.durationView.setVisibility(View.INVISIBLE);
        }

        // Loads directly unless this is a selected element whose thumbnail path is not known yet;
        // that case goes through loadThumbnail, which resolves and caches the path asynchronously.
        if(!element.isSelected() || url != null){
            Glide
                    .with(activity)
                    .load(new File(url))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .into(holder.imageView);
        }else {
            //If url of thumbnail is null and this element is selected,
            //then we need load thumbnail asynchronously
            loadThumbnail(element, holder.imageView);
        }
        // Updated on every bind because the holder's click listeners read position at click time,
        // so a recycled view reports its current item.
        holder.position = position;
        uploadHelper.checkAlbumMembership(holder, element, albumId);
        holder.updateAlbumBadge(element.getAlbumType());
        holder.updateCheckIcon(element.isSelected2());
        return view;
    }

    /**
     * A null map is ignored and the previous contents stay. Every key's list must be non-null,
     * since addAll is called on it.
     */
    public void setItems(HashMap<DateElementCamera, ArrayList<ImportCameraElement>> allDatesItems) {
        if (allDatesItems == null) {
            return;
        }

        sectionItems.clear();
        allItems.clear();
        dates.clear();
        for (DateElementCamera de : allDatesItems.keySet()) {
            dates.add(de);
        }

        // DateElementCamera compares by year, then month, then day, so reverse order puts the
        // newest day first; sectionItems and allItems are then filled in that same order.
        Collections.sort(dates, Collections.reverseOrder());
        for (DateElementCamera de : dates) {
            ArrayList<ImportCameraElement> elements = allDatesItems.get(de);
            sectionItems.add(elements);
            allItems.addAll(elements);
        }
        itemCount = allItems.size();
        notifyDataSetChanged();
    }

    /**
     * Rebinds only the check icons of views currently attached to the grid; off-screen cells get
     * their state from getView when they are bound again.
     */
    public void refreshSelectionViews() {
        int childCount = gridView.getChildCount();
        for(int idx=0; idx <= childCount; idx++) {
            View v = gridView.getChildAt(idx);
            // getChildAt returns null for an index with no child, and header views fail the
            // instanceof test below, so both are skipped.
            if(v == null) {
                continue;
            }

            if(v.getTag() instanceof HolderThumb) {
                HolderThumb holderThumb = (HolderThumb) v.getTag();
                int pos = holderThumb.position;
                boolean sel = allItems.get(pos).isSelected2();
                holderThumb.updateCheckIcon(sel);
            }
        }
    }

    /**
     * Delegates to the element's own loadThumbnail, which answers at once when the path is already
     * cached; a null result shows the generic videocam icon.
     */
    public final void loadThumbnail(ImportCameraElement element, final ImageView iv){
        element.loadThumbnail(activity, new AsyncUtil.AsyncTaskCallback<String>() {
            @Override
            public void onResult(String url) {
                try {
                    if (url != null) {
                        Glide
                                .with(activity)
                                .load(new File(url))
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .dontAnimate()
                                .into(iv);
                    } else {
                        iv.setImageResource(R.drawable.ic_videocam_gr);
                    }
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public int getNumHeaders() {
        return sectionItems.size();
    }

    @Override
    public int getCountForHeader(int section) {
        return sectionItems.get(section).size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HolderHeader holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.velem_import_gallery_col_header, parent, false);
            holder = new HolderHeader(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HolderHeader) convertView.getTag();
        }

        // The header position is the section index, matching the order of both dates and
        // sectionItems.
        DateElementCamera de = dates.get(position);
        holder.titleView.setText(de.getLabel());
        // Recomputes the header's selected flag on each bind, so a recycled header reflects its
        // new section.
        holder.bindSection(position);
        return convertView;
    }

    /**
     * Returns true for an empty section, since no element fails the check.
     */
    public final boolean areAllSelected(ArrayList<ImportCameraElement> sectionItems) {
        for (ImportCameraElement e : sectionItems) {
            if (!e.isSelected2()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the number of empty cells after a section's last partial row. For example, 7 items in
     * 3 columns leave 1 item in the last row, so 2 padding cells; 6 items give 0.
     */
    public final int getTrailingPadding(int section) {
        int numColumns = gridView.getNumColumns();
        int lastColumns = getCountForHeader(section) % numColumns;
        return (lastColumns == 0) ? 0 : numColumns - lastColumns;
    }

	/**
	 * Converts a flat item index into its grid position by adding a full row of columns for each
	 * header and the padding after each earlier section. Example with 3 columns, sections of 4 and
	 * 2 items, and index 5: section 0 gives 5+3=8 with 5-4=1 left, plus padding 2 makes 10;
	 * section 1 gives 10+3=13, and 1-2 is below 0, so the result is 13. An index past all items
	 * returns 0.
	 */
	public final int getHeaderPosition(int sectPos) {
        int count = getNumHeaders();
        int pos = sectPos;
        int columns = gridView.getNumColumns();
        int remaining = sectPos;
        for (int i = 0; i < count; i++) {
            int jpos = pos + columns;
            int newNumElements = remaining - getCountForHeader(i);
            if (newNumElements < 0) {
                return jpos;
            }
            jpos += getTrailingPadding(i);
            pos = jpos;
            remaining = newNumElements;
        }
        return 0;
    }

    /**
     * Flips the clicked header's section and reports the new state to the listener; a click on a
     * view whose tag is not a HolderHeader is ignored.
     */
    public final StickyGridHeadersGridView.OnHeaderClickListener headerClickListener = new StickyGridHeadersGridView.OnHeaderClickListener() {
		@Override
        public void onHeaderClick(AdapterView<?> adapterView, View view, long l) {
            if(view.getTag() instanceof HolderHeader) {
                HolderHeader holderHeader = (HolderHeader) view.getTag();
                holderHeader.toggleSelection();
                thumbnailListener.onSelectionChanged(holderHeader.selected);
            }
        }
    };

    public class HolderHeader {
        public final TextView titleView;
        /**
         * True when every element of the bound section was selected at bind time, or after the
         * last toggle.
         */
        public boolean selected;
		public int section;

        public HolderHeader(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.header_import_gallery_item_date_title);
        }

        public final void bindSection(int section) {
			this.section = section;
			selected = areAllSelected(sectionItems.get(section));
		}

        /**
         * Sets every element of the section to the flipped state, then refreshes the visible check
         * icons. bindSection must have run first so that section is valid.
         */
        public final void toggleSelection() {
            selected = !selected;
            ArrayList<ImportCameraElement> sectionElements = sectionItems.get(section);
            for (ImportCameraElement e : sectionElements) {
                e.setSelected(selected);
            }
            refreshSelectionViews();
        }
    }

    public interface OnThumbnailClickListener {
        void onThumbnailCheck(int position, View view, boolean isChecked);

        void onThumbnailClick(int position, View view);
        void onSelectionChanged(boolean isSelected);
    }

    public ArrayList<ImportCameraElement> getAllItems() {
        return allItems;
    }

    /**
     * Searches linearly for the first element with this id and returns its grid position, or 0
     * when no element matches.
     */
    public int getPositionForId(long id) {
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getId() == id) {
                return getHeaderPosition(i);
            }
        }
        return 0;
    }

    public class HolderThumb {
        public final ImageView imageView;
        public final ImageView checkView;
        public final View overlay;
        public final TextView durationView;
        public final TextView albumBadge;
        /**
         * The item view's hashCode, fixed at construction and returned by getViewId.
         */
        public final int viewId;
		public int position;

        public HolderThumb(View itemView) {
            imageView = (ImageView) itemView.findViewById(R.id.elem_import_gallery_col_iv);
            checkView = (ImageView) itemView.findViewById(R.id.elem_import_gallery_col_cb);
            overlay = itemView.findViewById(R.id.elem_import_gallery_col_overlay);
            durationView = (TextView) itemView.findViewById(R.id.elem_import_gallery_col_duration);
            albumBadge = (TextView) itemView.findViewById(R.id.elem_import_gallery_col_album_badge);
            viewId = itemView.hashCode();
            int numColumns = gridView.getNumColumns();
            // Caps each thumbnail at one column's share of the screen. The column count is read
            // once when the holder is created.
            imageView.setMaxWidth(screenWidth / numColumns);
            imageView.setMaxHeight(screenHeight / numColumns);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thumbnailListener.onThumbnailClick(position, view);
                }
            });
            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The element returns its new state, which is pushed both to the icon and to
                    // the listener, using the position last bound by getView.
                    boolean checked = getItem(position).toggleSelected();
                    updateCheckIcon(checked);
                    thumbnailListener.onThumbnailCheck(position, view, checked);
                }
            });
        }

        public final void updateCheckIcon(boolean checked) {
            checkView.setImageResource(checked ? R.drawable.ic_thumb_checked : R.drawable.ic_thumb_unchecked);
        }

        /**
         * Same styling rules as the pager's date badge, applied to this cell's albumBadge.
         */
        public void updateAlbumBadge(ImportCameraElement.BelongsAlbumType type) {
            switch (type) {
                case OTHER_ALBUM:
                    albumBadge.setBackgroundResource(R.drawable.black_rect);
                    albumBadge.setTextColor(Color.BLACK);
                    albumBadge.setText(R.string.velem_dates_wrong_album);
                    albumBadge.setVisibility(View.VISIBLE);
                    break;
                case CURRENT_ALBUM:
                    albumBadge.setBackgroundResource(R.drawable.red_rect);
                    albumBadge.setTextColor(Color.WHITE);
                    albumBadge.setText(R.string.velem_dates_current_album);
                    albumBadge.setVisibility(View.VISIBLE);
                    break;
                default:
                    albumBadge.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        public int getViewId() {
            return viewId;
        }
    }
}
