/*
 * Lays out a flat list of gallery elements as rows of square thumbnail cells in a ListView, so
 * each adapter position is a whole row of columnCount cells. setElements or filterByMember stores
 * and sorts the list, and updateLayout picks the column count and cell size from the screen width.
 * notifyDataSetChanged then refreshes the cached elementCount that getView checks. getView builds
 * or reuses a row, maps each cell to an element index shifted by dataOffset, and binds image,
 * video, count and progress views through a HolderThumb kept in the cell's tag. Selection lives in
 * a SparseBooleanArray keyed by element index, and clicks report that index to the callback.
 */
package com.elnorel.android.gallery.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.elnorel.android.R;
import com.elnorel.android.db.models.ImportItem;
import com.elnorel.android.frags.gallery.GalleryThumbs;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.gallery.models.EnumAlbum;
import com.elnorel.android.gallery.models.Member;
import com.elnorel.android.gallery.models.VideoGallery;
import com.elnorel.android.ui.FrameSquareLayoutRatio;
import com.elnorel.android.util.ImportUtil;
import com.elnorel.android.util.UiUtils;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Builds the rows of gallery thumbnails shown in the gallery list view
 */
public class GalleryThumbAdapter extends BaseAdapter {

    public static boolean verboseLogging = false;
    public String logTag = "GalleryThumbAdapter";
    
    /**
     * Albums with at least this many elements get layout mode 3 in setElements; smaller ones get
     * mode 2.
     */
    public static int largeAlbumThreshold = 100;

    public static int instanceCounter = 0;

    public static String openedKey = "opened";
    public static String numOpenedKey = "numOpened";

    /**
     * Sorted in place by setElements and sortElements; setElements keeps the very list object the
     * caller passed in.
     */
    public ArrayList<ElementGallery>  elements;
    public Member member;
    // State variables
    public int elementCount;
    /**
     * Number of empty cells before the first element; it shifts every element index by this amount
     * in getCount and getView.
     */
    public int dataOffset;

    // Miscellaneous section
    public EnumAlbum.AlbumSorting sorting;
    /**
     * Cells per row, never below layoutMode; set in updateLayout and also the child count a
     * recycled row must have to be reused.
     */
    public int columnCount;
    /**
     * Side length in pixels of each square cell, including its share of the leftover screen width
     * from updateLayout.
     */
    public int thumbSize;
    public int thumbPadding;
    public final Activity activity;
    /**
     * Keyed by element index, not row position; a key may hold false after setSelected.
     */
    public final SparseBooleanArray selectedPositions;
    public boolean multiSelectEnabled;
    /**
     * 2 or 3 as chosen by setElements; it picks the thumb size resource and is the minimum column
     * count.
     */
    public int layoutMode;

    public final ListView listView;

    public final OnThumbClickCallBack clickCallback;

    /**
     * Receives the element index of the tapped cell, or -2 for a cell cleared by resetThumb.
     */
    public interface OnThumbClickCallBack{
        public void onThumbClick(int position,View view);
        public boolean onThumbLongClick(int position,View view);
    }

    /**
     * Holds only the most recently started rotation; each cell keeps its own animator in its icon
     * tag.
     */
    public ValueAnimator rotateAnimator;

    /**
     * One instance per cell, reused across rebinds; getView updates position each time the cell is
     * bound to an element.
     */
    public class OnClickListenerThumb implements View.OnClickListener, View.OnLongClickListener{

        public int position;
        public final OnThumbClickCallBack callback;

        public OnClickListenerThumb(OnThumbClickCallBack callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            callback.onThumbClick(position, v);
        }

        @Override
        public boolean onLongClick(View v) {
            return callback.onThumbLongClick(position, v);
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Caches a cell's child views and binding state so a recycled row can be rebound without
     * looking its views up again.
     */
    public class HolderThumb{

        public final ImageView thumbImage;
        public final ImageView videoIcon;
        public final TextView videoDurationText;
        public final TextView bottomLabel;
        public final ImageView processingIcon;
        public final View selectedOverlay;
        public final ProgressBar uploadProgress;
        public final ProgressBar processProgress;
        public final View checkOverlay;
        public final OnClickListenerThumb clickListener;
        public final View countContainer;
        public final ImageView firstCountIcon;
        public final ImageView secondCountIcon;
        public final TextView firstCountText;
        public final TextView secondCountText;
        /**
         * Element currently shown; findViewForGallery compares it to locate the cell.
         */
        public ElementGallery gallery;
        /**
         * URI last loaded into thumbImage; getView reloads only when it differs, and resetThumb
         * sets it to null to force a reload.
         */
        public String boundUrl;

        /**
         * Sizes the image, label and processing icon from the adapter's thumbSize as it is at
         * construction time, so updateLayout must have run first.
         */
        public HolderThumb(View view) {
            thumbImage = (ImageView) view.findViewById(R.id.thumbImage);
            videoIcon = (ImageView) view.findViewById(R.id.cam_icon);
            bottomLabel = (TextView) view.findViewById(R.id.bottom_status_label);
            videoDurationText = (TextView) view.findViewById(R.id.videoDurationText);
            processingIcon = (ImageView) view.findViewById(R.id.imageProcessingIcon);
            TextView statusText = (TextView) view.findViewById(R.id.thumb_status_text);
            selectedOverlay = view.findViewById(R.id.thumb_select_overlay);
            uploadProgress = (ProgressBar) view.findViewById(R.id.progress_upload);
            processProgress = (ProgressBar) view.findViewById(R.id.progress_process);
            checkOverlay = view.findViewById(R.id.selectOverlay);
            clickListener = new OnClickListenerThumb(clickCallback);

            firstCountIcon = (ImageView) view.findViewById(R.id.likes_icon);
            secondCountIcon = (ImageView) view.findViewById(R.id.comments_icon);
            firstCountText = (TextView) view.findViewById(R.id.likes);
            secondCountText = (TextView) view.findViewById(R.id.comments);
            countContainer = view.findViewById(R.id.counts_container);

            // The whole cell receives taps and long presses and forwards them with the listener's
            // current position.
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(clickListener);            
            
            thumbImage.setMaxHeight(thumbSize);
            thumbImage.setMaxWidth(thumbSize);
            bottomLabel.setMaxHeight(thumbSize / 3);
            bottomLabel.setMaxWidth(thumbSize / 2);
            // Layout params are changed in place; the icon takes half the cell in each dimension,
            // e.g. 180 px for a 360 px cell.
            processingIcon.getLayoutParams().width = thumbSize / 2;
            processingIcon.getLayoutParams().height = thumbSize / 2;

            setBottomLabelVisible(false);
        }

        /**
         * INVISIBLE rather than GONE keeps the label's space reserved so the cell layout does not
         * shift.
         */
        public final void setBottomLabelVisible(boolean visible) {
            if(visible){
                bottomLabel.setVisibility(View.VISIBLE);
            }else{
                bottomLabel.setVisibility(View.INVISIBLE);
            }
        }

        public ImageView getVideoIcon() {
            return videoIcon;
        }

        public ProgressBar getUploadProgress() {
            return uploadProgress;
        }

        public ProgressBar getProcessProgress() {
            return processProgress;
        }

        public String getBoundUrl() {
            return boundUrl;
        }

        public void setBoundUrl(String boundUrl) {
            this.boundUrl = boundUrl;
        }

        public ImageView getThumbImage() {
            return thumbImage;
        }

        public TextView getVideoDurationText() {
            return videoDurationText;
        }

        public void setSelectedOverlayVisible(boolean visible){
            if(visible){
                this.checkOverlay.setVisibility(View.VISIBLE);
            }else {
                this.checkOverlay.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The container hides only when both counts are zero; each icon and text pair becomes GONE
         * when its count is not positive so the other pair closes the gap. For example 4 likes and
         * 0 comments show just the likes pair with text 4.
         */
        public void setCounts(int likesNum, int commentsNum){
            if(likesNum == 0 && commentsNum == 0){
                countContainer.setVisibility(View.INVISIBLE);
            }else{
                countContainer.setVisibility(View.VISIBLE);
            }

            if(likesNum > 0){
                firstCountText.setVisibility(View.VISIBLE);
                firstCountIcon.setVisibility(View.VISIBLE);
                firstCountText.setText(String.valueOf(likesNum));
            }else{
                firstCountText.setVisibility(View.GONE);
                firstCountIcon.setVisibility(View.GONE);
            }

            if(commentsNum > 0){
                secondCountText.setVisibility(View.VISIBLE);
                secondCountIcon.setVisibility(View.VISIBLE);
                secondCountText.setText(String.valueOf(commentsNum));
            }else{
                secondCountText.setVisibility(View.GONE);
                secondCountIcon.setVisibility(View.GONE);
            }
        }

        public ElementGallery getGallery() {
            return gallery;
        }

        /**
         * The bottom label shows only for a non-null gallery whose isActive is true.
         */
        public void setGallery(ElementGallery gallery) {
            this.gallery = gallery;
            if(this.gallery != null && this.gallery.isActive()){
                setBottomLabelVisible(true);
            }else{
                setBottomLabelVisible(false);
            }
        }
    }

    /**
     * Starts empty with offset 0 and layout mode 2; cell lookups search the ListView wrapped by
     * the pull-to-refresh view, and galleryThumbs is later passed to Glide.with in getView.
     */
    public GalleryThumbAdapter(Activity activity,PullToRefreshListView listView, OnThumbClickCallBack clickCallback, GalleryThumbs galleryThumbs) {
        super();
        this.activity = activity;
        this.clickCallback = clickCallback;

        // Set state variables
        this.dataOffset = 0;
        this.galleryThumbs = galleryThumbs;

        this.selectedPositions = new SparseBooleanArray();

        // Misc initialization
        this.listView = listView.getRefreshableView();

        // Set state variables
        this.elementCount = 0;
        this.elements = new ArrayList<ElementGallery>();

        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Sets columnCount and thumbSize, which getCount divides by and getView sizes cells with,
        // before the adapter can be queried.
        updateLayout(2);
        member = null;

    }

    @Override
    public long getItemId(int position) {
        // Returns the row position; rows have no other id.
        return position;
    }

    @Override
    public int getCount() {
    	int count = 0;
    	if(this.elements != null){
    		// Rows for the offset cells plus all elements, rounded up: 7 elements, offset 1 and 3
    		// columns give ceil(8 / 3) = 3 rows.
    		count = (int)Math.ceil((double)(this.elements.size() + dataOffset) / this.columnCount);
    	}
        return count;
    }

    /**
     * Takes an element index, not a row position as getView and getCount use; returns null for any
     * index outside the list, including the negative indices of offset cells.
     */
    @Override
    public ElementGallery getItem(int position) {
    	if((position >= 0) && (position < this.elements.size())){
    		return this.elements.get(position);
    	}
    	return null;
    }

    public GalleryThumbs galleryThumbs;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // We either reuse a row's view or create a new one.
        boolean reuseConvertView = (convertView == null) || (((LinearLayout) convertView).getChildCount() != this.columnCount);
        LinearLayout rowView;
        View frameLayout;
        HolderThumb thumbHolder;
        // The flag is true when a new row must be built: there is no view to recycle, or the
        // recycled row was built for a different columnCount.
        if (reuseConvertView) {
            rowView = new LinearLayout(activity);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            rowView.setFocusable(false);

            rowView.setBackgroundColor(activity.getResources().getColor(R.color.gallery_background));

            // One params object is shared by every cell in the row, fixing each at thumbSize by
            // thumbSize.
            LinearLayout.LayoutParams thumbLayoutParams = new LinearLayout.LayoutParams(this.thumbSize, this.thumbSize);

            for (int i = 0; i < columnCount; i++) {
                frameLayout = View.inflate(activity, R.layout.row_view_retail_gallery_thumb, null);
                // Set the width/height layout parameter
                FrameLayout itemContainer = (FrameSquareLayoutRatio) frameLayout.findViewById(R.id.itemContainer);
                itemContainer.setLayoutParams(thumbLayoutParams);
                // Set padding
                itemContainer.setPadding(this.thumbPadding, this.thumbPadding, this.thumbPadding, this.thumbPadding);
                // Create view holder
                thumbHolder = new HolderThumb(frameLayout);
                // The holder rides in the cell's tag, where rebinding, findViewForGallery and
                // setMultiSelectEnabled read it back.
                frameLayout.setTag(thumbHolder);
                // Add view
                rowView.addView(frameLayout, i);
            }
        } else {
            rowView = (LinearLayout) convertView;
        }

        // Set thumbs
        ElementGallery thumbData;
        // First element index in this row; with 3 columns and offset 1, row 0 covers indices -1,
        // 0, 1 and row 2 covers 5, 6, 7.
        int thumbIndex = (position * this.columnCount) - dataOffset;

        for (int i = 0; i < this.columnCount; i++) {
            frameLayout = rowView.getChildAt(i);
            if(frameLayout == null){
            	break;
            }
            
            thumbHolder = (HolderThumb) frameLayout.getTag();
            if (thumbHolder.getGallery() != null) {
                UiUtils.setImageViewState(thumbHolder.getThumbImage(), false);
            }
            // Store the retail picture thumbData again
            thumbData = getItem(thumbIndex);
            // Depending on the number of elements left we display certain data on the holder view
            // First case, the view is empty. It can be at the start of a row as an offset
            if (thumbIndex < 0) {
                // Negative indices are the offset cells before the first element; they get the
                // grey placeholder treatment.
                resetThumb(thumbHolder);
            // Second case the view is empty and is out of bounds of the elemenets array, at the end
            } else if(thumbIndex >= elementCount){
            	// Cells past the last element in the final row are hidden but keep their space, so
            	// the row's other cells stay aligned; with 7 elements, index 7 is hidden.
            	frameLayout.setVisibility(View.INVISIBLE);
            }
            else {
                // Undoes the hiding above when a recycled row is now bound to a full set of
                // elements.
                if(frameLayout.getVisibility() == View.INVISIBLE){
                    frameLayout.setVisibility(View.VISIBLE);
                }
                // Set picture, description and id for the holder and view
                if (thumbData != null) {
                    // Store the gallery object on the holder
                    thumbHolder.setGallery(thumbData);
                    // Case where we scroll down and back up to an imageholder that was reused with a different url
                    if (thumbHolder.getBoundUrl() == null || (thumbHolder.getBoundUrl().equals(thumbData.getThumbnailUri()) == false && thumbIndex >= 0)) {                    	
                    	
                    	// We make sure that we reset the UI before changes
                        thumbHolder.getThumbImage().setVisibility(View.VISIBLE);
                        // resetThumb showed this overlay for offset cells, so a real element must
                        // hide it again.
                        thumbHolder.selectedOverlay.setVisibility(View.INVISIBLE);
                                                
                        // Elements whose isSelected is true skip Glide's disk cache; the others
                        // first show a thumbnail at 10% size while the full image loads.
                        if(thumbData.isSelected()){
	                        DrawableRequestBuilder drb = Glide.with(galleryThumbs).load(thumbData.getThumbnailUri());
	                        drb.placeholder(R.drawable.thumb_placeholder);
	                        drb.diskCacheStrategy(DiskCacheStrategy.NONE);
	                        drb.centerCrop();
	                        drb.crossFade();
	                        drb.into(thumbHolder.getThumbImage());	                                                        
                        }else{
	                        DrawableRequestBuilder drb = Glide.with(galleryThumbs).load(thumbData.getThumbnailUri());
	                        drb.placeholder(R.drawable.thumb_placeholder);	                        
	                        drb.thumbnail(0.1f);
	                        drb.centerCrop();
	                        drb.crossFade();
	                        drb.into(thumbHolder.getThumbImage());
                        }

                        // Recording the URI lets the next bind of the same element skip reloading
                        // the image.
                        thumbHolder.setBoundUrl(thumbData.getThumbnailUri());
                    }
                    updateVideoInfo(thumbHolder, thumbData);

                    thumbHolder.setCounts(thumbData.getLikesNum(), thumbData.getCommentsNum());
                    // For selected elements getIndex drives the progress: above 100 both bars
                    // hide, 0 shows the process bar, and any other value, such as 40, shows the
                    // upload bar set to that value.
                    if(thumbData.isSelected()){
                        thumbHolder.getUploadProgress().setProgress(thumbData.getIndex());
                        ImportUtil.setThumbOverlayVisible(thumbHolder.getThumbImage(), thumbData.getIndex());

                        // Hide progress bars
                        if (thumbData.getIndex() > 100) {                            
                            thumbHolder.getProcessProgress().setVisibility(View.INVISIBLE);                        	
                            thumbHolder.getUploadProgress().setVisibility(View.INVISIBLE);
                            // Show process progress
                        } else if (thumbData.getIndex() == 0) {                            
                            thumbHolder.getProcessProgress().setVisibility(View.VISIBLE);
                            thumbHolder.getUploadProgress().setVisibility(View.INVISIBLE);
                            // Show upload progress
                        } else {                            
                            thumbHolder.getProcessProgress().setVisibility(View.INVISIBLE);                        	
                            thumbHolder.getUploadProgress().setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                    	thumbHolder.getProcessProgress().setVisibility(View.INVISIBLE);
                        thumbHolder.getUploadProgress().setVisibility(View.INVISIBLE);
                    }

	                // The overlay follows selectedPositions, keyed by the same element index the
	                // click listener reports.
	                thumbHolder.setSelectedOverlayVisible(this.selectedPositions.get(thumbIndex));
	                
                    thumbHolder.clickListener.setPosition(thumbIndex);
                }
            }
            // Advances for hidden and reset cells too, so each column keeps its own index.
            thumbIndex++;
        }
        return rowView;
    }

    public int getElementCount() {
        return elementCount;
    }
    
    public ArrayList<ElementGallery> getElements() {
		return this.elements;
	}

    public Member getMember(){
        return member;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    /**
     * Sorts by the current sorting field, which must be set beforehand because the comparator
     * switches on it.
     */
    public void sortElements(){
        Collections.sort(this.elements, new ElementGalleryComparator());
        notifyDataSetChanged();
    }

    /**
     * A null member only clears the stored member and leaves the list as is. Otherwise the current
     * list, not an earlier full one, is filtered by owner id, so a later filter can only narrow
     * it; setElements then relayouts, clears the selection and sorts.
     */
    public void filterByMember(Member member) {
        this.member = member;
        if (member == null) {
            return;
        }
        ArrayList<ElementGallery> tmp = new ArrayList<>();
        for(ElementGallery gal: elements){
            if(gal.getOwnerId() == this.member.getMemberId()){
                tmp.add(gal);
            }
        }
        setElements(tmp);
    }

    /**
     * Picks mode 2 below largeAlbumThreshold and mode 3 from it upward (99 elements give 2, 100
     * give 3), clears the selection through updateLayout, sorts the passed list in place and
     * refreshes. A null list is not accepted because its size is read first.
     */
    public void setElements(ArrayList<ElementGallery> elements) {    	
        this.elements = elements;
        // Large albums get the denser layout
        if(elements.size() < largeAlbumThreshold){
        	updateLayout(2);
        }else{
        	updateLayout(3);
        }        
        Collections.sort(this.elements, new ElementGalleryComparator());
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
    	// Keeps elementCount in step with the list; getView uses it to find cells past the end, so
    	// every list change needs this call.
    	this.elementCount = (this.elements == null) ? 0 : this.elements.size();
    	super.notifyDataSetChanged();
    }

	/**
	 * Walks the view tree depth first and returns the first cell whose holder is bound to an equal
	 * gallery, or an unbound cell when gallery is null. An unbound cell is otherwise kept as a
	 * fallback, but a later cell bound to another gallery, or a nested search that finds nothing,
	 * resets it to null.
	 */
	public static View findViewForGallery(ElementGallery gallery, ViewGroup parent){
        View foundView = null;
        for(int i = 0; i < parent.getChildCount(); i++){
            View child = parent.getChildAt(i);
            //Check view is a view holder
            if(child instanceof FrameSquareLayoutRatio){
                Object tag = child.getTag();
                if(tag != null && tag instanceof HolderThumb){
                    HolderThumb holder = (HolderThumb) tag;
                    ElementGallery holderEl = holder.getGallery();
                    if(gallery == null && holderEl == null){
                        return child;
                    }else if(holderEl == null){
                        foundView = child;
                    }else if(holder.getGallery().equals(gallery)){
                        return child;
                    }else{
                        foundView = null;
                    }
                }
            }else if(child instanceof ViewGroup){
                //Check view is viewgroup to hold more views with viewholders
                foundView = findViewForGallery(gallery, (ViewGroup) child);
                if(foundView != null){
                    return foundView;
                }
            }
        }
        return foundView;
    }

    /**
     * Searches only the rows the ListView currently has as children, so an element scrolled out of
     * view gives null.
     */
    public HolderThumb findHolder(ElementGallery gallery){
        View view = findViewForGallery(gallery, listView);
        if(view != null){
            return (HolderThumb) view.getTag();
        }else{
            return null;
        }
    }

    /**
     * For example a 1080 px screen with a 300 px base size gives max(2, 1080 / 300 = 3) = 3
     * columns, and the 180 px remainder adds 60 px to each cell, so cells are 360 px and fill the
     * width exactly.
     */
    public void updateLayout(int layoutMode){
        this.layoutMode = layoutMode;
        // Automatically adjust the number of columns for nice tiled display throughout various screen orientations and screen sizes
        int screenWidth = Utils.getScreenWidth(this.activity);
        // Get the metrics of the device for column width calculation
        int rowItemSizeBase = 0;
        // Mode 2 uses the lines-mode thumb size resource; any other mode uses the grid-mode one.
        if (layoutMode != 2) {
            rowItemSizeBase = activity.getResources().getDimensionPixelSize(R.dimen.gallery_grid_mode_thumb_size);
        } else {
            rowItemSizeBase = activity.getResources().getDimensionPixelSize(R.dimen.gallery_lines_mode_thumb_size);
        }

        // Calculate number of columns
        this.columnCount = Math.max(layoutMode, screenWidth / rowItemSizeBase);

        // Whatever is left gets split amongst the columns
        this.thumbSize = rowItemSizeBase + (screenWidth % rowItemSizeBase) / this.columnCount;

        // Calculate the padding for each item
        this.thumbPadding = Utils.dpToPx(this.activity, 1);
        
        // Any layout change drops every selection, so setElements and a non-null filterByMember
        // clear it too.
        clearSelection();
    }
    
    /**
     * Toggle the selection state of an item.
     *
     * @param position Position of the item to toggle the selection state
     * @return true if the item get selected
     */
    public boolean toggleSelection(int position) {    	
        // Deselecting deletes the key rather than storing false.
        if (this.selectedPositions.get(position)) {
        	this.selectedPositions.delete(position);
            return false;
        } else {        	
        	this.selectedPositions.put(position, true);
            return true;
        }
    }

    public final void clearSelection(){
    	selectedPositions.clear();
    }

    /**
     * Stores the key with the given value even when false, which is why getSelectedCount checks
     * values; returns isSelected as passed.
     */
    public boolean setSelected(int position, boolean isSelected){
        if (this.selectedPositions.get(position)) {
            this.selectedPositions.delete(position);
        }
        this.selectedPositions.put(position, isSelected);

        return isSelected;
    }
    /**
     * Clears a cell used for an offset slot: hides counts and video info, shows a grey empty image
     * under the selected overlay, and sets the click position to -2 so taps carry no element
     * index. Repeat count -1 and mode 2 are ValueAnimator's INFINITE and REVERSE, so the icon
     * turns 0 to 360 degrees and back every 1.5 s.
     */
    public final void resetThumb(HolderThumb thumbHolder) {
        thumbHolder.countContainer.setVisibility(View.INVISIBLE);
        thumbHolder.getVideoIcon().setVisibility(View.INVISIBLE);
        thumbHolder.getVideoDurationText().setVisibility(View.INVISIBLE);
        thumbHolder.getThumbImage().setVisibility(View.VISIBLE);
        thumbHolder.getThumbImage().setBackgroundColor(Color.rgb(200, 200, 200));
        thumbHolder.getThumbImage().setImageDrawable(null);
        thumbHolder.selectedOverlay.setVisibility(View.VISIBLE);
        thumbHolder.clickListener.setPosition(-2);
        // Endless rotation of the processing icon; the icon keeps its rotation in its tag, so a
        // rebound cell cancels its own earlier one
        ValueAnimator earlierRotation = (ValueAnimator) thumbHolder.processingIcon.getTag(R.id.imageProcessingIcon);
        if (earlierRotation != null) {
            earlierRotation.cancel();
        }
        rotateAnimator = ObjectAnimator.ofFloat(thumbHolder.processingIcon, "rotation", 0f, 360f);
        rotateAnimator.setRepeatCount(-1);
        rotateAnimator.setRepeatMode(2);
        rotateAnimator.setDuration(1500L);
        rotateAnimator.start();
        thumbHolder.processingIcon.setTag(R.id.imageProcessingIcon, rotateAnimator);
        // Null forces getView to reload the image when this cell is later bound to an element.
        thumbHolder.setBoundUrl(null);
    }

    /**
     * Only VIDEO elements are cast to VideoGallery for the duration text; every other type hides
     * the icon and text.
     */
    public final void updateVideoInfo(HolderThumb thumbHolder, ElementGallery gal) {
        if(gal.getType().equals(ElementGallery.TypeElementGallery.VIDEO)){            
            thumbHolder.getVideoIcon().setVisibility(View.VISIBLE);
            thumbHolder.getVideoDurationText().setVisibility(View.VISIBLE);
            thumbHolder.getVideoDurationText().setText(Utils.formatVideoDuration((VideoGallery) gal));
        }
        else{
            thumbHolder.getVideoIcon().setVisibility(View.INVISIBLE);
            thumbHolder.getVideoDurationText().setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Counts only keys whose value is true. setSelected can also store keys as false.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < this.selectedPositions.size(); i++) {
            if (this.selectedPositions.valueAt(i)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Checks only indices below the list size, so keys at or beyond it are left out; the result is
     * in ascending order.
     */
    public ArrayList<Integer> getSelectedPositions(){
    	ArrayList<Integer> selected = new ArrayList<Integer>();
        for(int i = 0; i < this.elements.size(); i++){
        	if(this.selectedPositions.get(i)){
        		selected.add(i);
        	}
        }
    	return selected;
    }
    
    /**
     * Does not refresh the adapter; notifyDataSetChanged is needed for rows to shift.
     */
    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    public void setForceDisabled(boolean forceDisabled) {
    }

    public void setSorting(EnumAlbum.AlbumSorting sort) {
        this.sorting = sort;
    }

    /**
     * Passing true always turns multi-select off; passing false flips it. When it ends up off, the
     * selection is cleared and the check overlay is hidden on each cell of the visible rows;
     * turning it on changes no views here.
     */
    public void setMultiSelectEnabled(boolean forceDisable){
        if(forceDisable){
            multiSelectEnabled = false;
        }else{
            multiSelectEnabled = !multiSelectEnabled;
        }
        if(!multiSelectEnabled){
            clearSelection();
        }

        for(int i = 0; i <= listView.getChildCount() ; i++){
            View child = listView.getChildAt(i);
            if(child instanceof LinearLayout){
                LinearLayout row = (LinearLayout) child;
                for(int j = 0; j < row.getChildCount(); j++){
                    // A cell whose tag is not a HolderThumb makes the cast fail, which is caught
                    // so the loop moves on.
                    try {
                        View thumbView = row.getChildAt(j);
                        HolderThumb holder =  (HolderThumb) thumbView.getTag() ;
                        if(!multiSelectEnabled){
                            if(holder != null){
                                holder.setSelectedOverlayVisible(false);
                            }
                        }
                    }catch (ClassCastException e){
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Matches an element whose media id equals the import item's date taken and whose type is the
     * same, removing only the first match; elementCount changes only when notifyDataSetChanged is
     * called.
     */
    public void removeImportedItem(ImportItem importItem) {
        for(Iterator<ElementGallery> iterator = elements.iterator(); iterator.hasNext();){
            ElementGallery gal = iterator.next();
            if(gal.getMediaId() == importItem.getDateTaken() && gal.getType() == importItem.getType()){
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Orders the largest key first, since rSort is compared to lSort. Popularity counts a comment
     * double: 3 likes and 2 comments score 7 and come before 6 likes and no comments at 6. DEFAULT
     * and HIDDEN give every pair 0, and as Collections.sort is stable the existing order is kept.
     */
    public class ElementGalleryComparator implements Comparator<ElementGallery> {
        private ElementGalleryComparator() {
        }

        @Override
        public int compare(ElementGallery lhs, ElementGallery rhs) {
            Long lSort = 0l;
            Long rSort = 0l;
            // A null sorting value throws NullPointerException here.
            switch (sorting) {
                case ALBUM_SORT_TIME_DEFAULT:
                    lSort = 0l;
                    rSort = 0l;
                    break;
                case ALBUM_SORT_TIME_TAKEN:
                    lSort = lhs.getSortKey();
                    rSort = rhs.getSortKey();
                    break;
                case ALBUM_SORT_TIME_UPLOADED:
                    lSort = lhs.getCreationDate();
                    rSort = rhs.getCreationDate();
                    break;
                case ALBUM_SORT_MOST_POPULAR:
                    lSort = (long) (lhs.getLikesNum() + lhs.getCommentsNum() * 2);
                    rSort = (long) (rhs.getLikesNum() + rhs.getCommentsNum() * 2);
                    break;
                case ALBUM_SORT_TIME_HIDDEN:
                    lSort = 0l;
                    rSort = 0l;
                    break;
            }
            return rSort.compareTo(lSort);
        }
    }

}
