/*
 * Keeps a list of gallery elements that is loaded page by page. A cursor, nextFirstElement, marks
 * where the next page starts, and a flag records whether more pages remain. addPageElements drops
 * everything from the cursor onward, appends the page and moves the cursor to the end, so a page
 * fetched again replaces its earlier copy instead of duplicating it. importItem finds an imported
 * item among the elements and either removes the match or rewrites its ids and stamps the current
 * user as owner. List, flag and cursor pass through a Parcel in that fixed order.
 */
package com.elnorel.android.gallery.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnorel.android.db.models.ImportItem;
import com.elnorel.android.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AlbumGallery implements Parcelable{
	public static String TAG = AlbumGallery.class.getName();
	public ArrayList<ElementGallery> elements;
	public boolean hasMoreElements;
	public int nextFirstElement;

	public AlbumGallery() {
		super();
		this.elements = null;
		this.hasMoreElements = true;
		this.nextFirstElement = 0;
	}

	/**
	 * Clears the list in place rather than nulling it, so a reference obtained from getElements
	 * sees it emptied.
	 */
	public void reset(){
		if(elements!=null){
			elements.clear();
		}
		this.hasMoreElements = true;
		this.nextFirstElement = 0;
	}

	/**
	 * Puts the cursor at the end so the next addPageElements trims nothing. This is needed after
	 * addElements, which appends without moving the cursor.
	 */
	public void syncNextFirstElement(){
		nextFirstElement = getSize();
	}

	public ArrayList<ElementGallery> getElements() {
		return elements;
	}

	public int getNextFirstElement() {
		return nextFirstElement;
	}

	public int getSize() {
		return elements == null ? 0 : elements.size();
	}

	public boolean isHasMoreElements() {
		return hasMoreElements;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(elements);
        dest.writeInt(hasMoreElements ? 1: 0);
        dest.writeInt(nextFirstElement);
    }
    
    /**
     * Leaves nextFirstElement where it is, so a later addPageElements clears these elements unless
     * syncNextFirstElement runs first.
     */
    public void addElements(final ArrayList<ElementGallery> page){
    	if(elements==null){
    		elements = new ArrayList<ElementGallery>();
    	}
    	elements.ensureCapacity(getSize()+page.size());
    	elements.addAll(page);
    }

    public AlbumGallery(Parcel src){
		elements = src.readArrayList(ElementGallery.class.getClassLoader());
        hasMoreElements = src.readInt() == 1;
        nextFirstElement = src.readInt();
    }
    
    
    
	public static final Parcelable.Creator<AlbumGallery> CREATOR = new Parcelable.Creator<AlbumGallery>() {
        public AlbumGallery createFromParcel(Parcel in) {
            return new AlbumGallery(in);
        }

        public AlbumGallery[] newArray(int size) {
            return new AlbumGallery[size];
        }
    };
    
	public void addPageElements(final ArrayList<ElementGallery> page) {
		
		if (elements == null) {
			elements = new ArrayList<ElementGallery>();
		}
		
		// Example: with 25 elements and the cursor at 20, elements 20 to 24 are cleared, a
		// 10-element page brings the size to 30 and the cursor moves to 30. A cursor past the end
		// trims nothing.
		if (nextFirstElement <= getSize()) {
			elements.subList(nextFirstElement, getSize()).clear();
		} else {
			String error = "error addPageElementsGallery nextFirstElement " + nextFirstElement + " getSize " + getSize() + " page " + page.size();
		}
		elements.ensureCapacity(getSize() + page.size());
		elements.addAll(page);
		nextFirstElement = getSize();
	}

	public void addPageElements(int index,final ArrayList<ElementGallery> page) {
		
		if (elements == null) {
			elements = new ArrayList<ElementGallery>();
		}
		
		if (nextFirstElement <= getSize()) {
			elements.subList(nextFirstElement, getSize()).clear();
		} else {
			String error = "error addPageElementsGallery nextFirstElement " + nextFirstElement + " getSize " + getSize() + " page " + page.size();
		}
		elements.ensureCapacity(getSize() + page.size());
		// index counts positions after trimming and must lie between 0 and the trimmed size, or
		// addAll throws IndexOutOfBoundsException.
		elements.addAll(index,page);
		nextFirstElement = getSize();
	}
	
	public void setHasMoreElements(boolean hasMoreElements) {
		this.hasMoreElements = hasMoreElements;
	}

	public void removeElement(final ElementGallery element) {
		if(elements!=null){
			elements.remove(element);
			nextFirstElement = getSize();
		}
	}
	
    public boolean importItem(final ImportItem item,SharedPreferences prefs) {
    	return  importItemInto(item, elements,prefs);
	}

	// Returns true only when the matching element was removed from the page.
	public final boolean importItemInto(final ImportItem item, List<ElementGallery> destPage,SharedPreferences prefs) {
		boolean found = false;
		boolean removed = false;
		if (destPage != null && destPage.size() > 0) {
			int end = destPage.size();
			for (int i = 0; i < end && !found; i++) {
				ElementGallery elem = destPage.get(i);
				// The first element whose mediaId equals the item's date taken is the match, and
				// the loop stops there.
				if (elem.getMediaId() == item.getDateTaken()) {
					if (updateElementFromItem(item, destPage)) {
						// Removes from this album's own list by equals (mediaId and type), not
						// from destPage, and moves the cursor to the new end.
						removeElement(elem);
						removed = true;
					} else {
						((ElementGallery) elem).setMediaId(item.getTimestamp());
						((ElementGallery) elem).setIndex(item.getRotation());
						stampElementOwner(prefs, elem);
					}
					found = true;
				}
			}
		}
		return removed;
	}

	/**
	 * Sets the creation date to the current time converted to UTC. Builds the owner from stored
	 * user preferences, with empty-string and zero defaults, and zeroes both counters.
	 */
	public final void stampElementOwner(SharedPreferences prefs, ElementGallery elem) {


		long time = DateUtils.convertToTimeZone(Calendar.getInstance(), TimeZone.getTimeZone("UTC")).getTimeInMillis();
		elem.setCreationDate(time);
		Member owner=new Member();
		owner.setFirstName(prefs.getString("user_first_name", ""));
		owner.setLastName(prefs.getString("user_last_name", ""));
		owner.setMemberId(prefs.getInt("userid_temp", 0));
		owner.setThumb(prefs.getString("user_thumb", ""));
		elem.setOwner(owner);
		elem.setCommentsNum(0);
		elem.setLikesNum(0);
	}

	/**
	 * Returns true as soon as any element's mediaId equals the item's timestamp. The setter writes
	 * back that same value, so only the return value matters.
	 */
	public final boolean updateElementFromItem(final ImportItem item, List<ElementGallery> destPage) {
		boolean found = false;
		if (destPage != null && destPage.size() > 0) {
			int end = destPage.size();
			for (int i = 0; i < end && !found; i++) {
				ElementGallery elem = destPage.get(i);
				if (elem.getMediaId() == item.getTimestamp() ) {
					elem.setMediaId(item.getTimestamp());
					found = true;
				}
			}
		}
		return found;
	}

}
