/*
 * Adapts a list of suggested-album groups into list rows. A group holding exactly one album
 * becomes a single card (view type 0); any other group becomes a row with a date label and one
 * nested card per album (view type 1). setGroups installs the list and records each group's index
 * under a key made from its start and end times, and getItemId reads ids back from that map.
 * Discard and create clicks, on either row kind, go to the listener given at construction, along
 * with the row view and its group.
 */
package com.elnorel.android.suggestalbum;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.db.models.AlbumCameraRoll;
import com.elnorel.android.db.models.GroupedAlbumCameraRoll;
import com.elnorel.android.frags.importgallery.DateElementCamera;
import com.elnorel.android.ui.SuggestedAlbum_LayoutCard;
import com.elnorel.android.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SuggestedAlbumListAdapter extends BaseAdapter {

	public final Activity activity;
	public final LayoutInflater inflater;
	/**
	 * Shared by every getView call; its time is overwritten before each date label is built, so it
	 * holds no state between rows.
	 */
	public final Calendar calendar;
	public ArrayList<GroupedAlbumCameraRoll> groups;
	/**
	 * Maps the concatenated start and end times to an index, for example start 100 and end 250
	 * give key "100250". Only setGroups writes to it.
	 */
	public final HashMap<String, Integer> positionById;
	public final OnClickListenerSuggestedAlbum clickListener;
	public final View.OnTouchListener touchListener;
	public SuggestedAlbumListAdapter(Activity activity, View.OnTouchListener swipeDismissListener,
			OnClickListenerSuggestedAlbum clickListener) {
		this.activity = activity;
		this.touchListener = swipeDismissListener;
		this.clickListener =  clickListener;
		this.inflater = activity.getLayoutInflater();
		this.groups = new ArrayList<GroupedAlbumCameraRoll>();
		this.calendar = Calendar.getInstance();
		this.positionById = new HashMap<String, Integer>();
	}
	
	/**
	 * Only the list changes here; positionById keeps the indexes setGroups assigned, so remaining
	 * groups report the same ids as before.
	 */
	public void removeItem(int position){
		this.groups.remove(position);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public GroupedAlbumCameraRoll getItem(int position) {
		return groups.get(position);
	}

	/**
	 * Return a unique id for each group.
	 * Groups are considered to be equal if they have same start time and end time
	 * @param position
	 * @return long
	 */
	@Override
	public long getItemId(int position) {
		GroupedAlbumCameraRoll group = groups.get(position);
		String groupId = String.valueOf(group.getStartTime()) + String.valueOf(group.getEndTime());
		// The group must have been registered by setGroups for its key to be present; the stored
		// Integer is unboxed to the returned long.
		return positionById.get(groupId);
	}
	
	@Override
	public boolean hasStableIds(){
		return true;
	}
	
	@Override
	public int getViewTypeCount(){
		return 2;
	}
	
	@Override
	public int getItemViewType(int position){
		 GroupedAlbumCameraRoll groupedAlbum = getItem(position);
		 if(groupedAlbum.getAlbums().size()==1){
	        	return 0;
	     }
        else{
        	return 1;
        }
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is never reused, so each call inflates a fresh row.
		if(getItemViewType(position) ==0){
			SuggestedAlbum_LayoutCard listItem = (SuggestedAlbum_LayoutCard) inflater.inflate(R.layout.include_suggested_album_view, parent,false);
			GroupedAlbumCameraRoll albumGroup = getItem(position);
			// The card title comes from the single album's start time rather than the group's.
			AlbumCameraRoll album = albumGroup.getAlbums().get(0);
			calendar.setTimeInMillis(album.getStartTime());
			listItem.setTitleCard(new DateElementCamera(calendar, activity).getLabel());
			listItem.setListPics(album.getElements());	
			listItem.setOnTouchListener(touchListener);
			
			listItem.setOnClickDiscardListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The card itself is passed as the row view, so the callback can act on the
					// whole list item.
					clickListener.onDiscardClick(listItem, albumGroup);
				}
			});
            
			listItem.setOnClickCreateListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onCreateClick(listItem, albumGroup);
                }
            });
			
			return listItem;
		}
		RelativeLayout listItem = (RelativeLayout) inflater.inflate(R.layout.list_item_suggested_album,parent,false);
		
		final GroupedAlbumCameraRoll albumGroup = getItem(position);
		
		TextView dateLabel = (TextView) listItem.findViewById(R.id.date_group);
		
        /*handle discard action*/
		listItem.findViewById(R.id.discard_grouped_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onDiscardClick(listItem, albumGroup);
			}
		});
        
		 /*handle create album action*/
		listItem.findViewById(R.id.create_grouped_album).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	clickListener.onCreateClick(listItem, albumGroup);
	            }
	    });
		
        calendar.setTimeInMillis(albumGroup.getStartTime());
        DateElementCamera dateItem = new DateElementCamera(calendar, activity);
        dateLabel.setText(dateItem.getLabel());
        
        LinearLayout albumsLayout = (LinearLayout) listItem.findViewById(R.id.album_grouped_container); 
        // Clears the container so it holds only the cards added below, one per album.
        albumsLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This single LayoutParams object is shared by every nested card, giving each a 7dp bottom
        // margin.
        params.bottomMargin = Utils.dpToPx(activity, 7);
        for(AlbumCameraRoll album : albumGroup.getAlbums()){
        	SuggestedAlbum_LayoutCard albumItem = (SuggestedAlbum_LayoutCard) inflater.inflate(R.layout.include_suggested_album_view, parent,false);
        	calendar.setTimeInMillis(album.getStartTime());
			albumItem.setTitleCard(new DateElementCamera(calendar, activity).getLabel());
        	albumItem.setListPics(album.getElements());	
        	// Nested cards lose their own discard button and foreground, so discard and create act
        	// only through the row buttons for the whole group.
        	albumItem.hideDiscardButton();
        	albumItem.setForeground(null);
        	albumItem.setLayoutParams(params);
        	albumsLayout.addView(albumItem);
        } 
        // The touch listener goes on the outer row, not on the nested cards.
        listItem.setOnTouchListener(touchListener);
        return listItem;
	}
	
	/**
	 * Keeps the given list itself rather than a copy. Entries from earlier calls are not cleared,
	 * and when two groups share start and end times the later index replaces the earlier one.
	 */
	public void setGroups(ArrayList<GroupedAlbumCameraRoll> groups){
		this.groups = groups;
		for(int index=0; index< groups.size(); index++){
			GroupedAlbumCameraRoll group = groups.get(index);
			String groupId = String.valueOf(group.getStartTime()) + String.valueOf(group.getEndTime());
			positionById.put(groupId, index);
		}
		this.notifyDataSetChanged();
	}
	
	
	public static interface OnClickListenerSuggestedAlbum {
		void onDiscardClick(View listItem, GroupedAlbumCameraRoll albumGroup);
		void onCreateClick(View listItem, GroupedAlbumCameraRoll albumGroup);
    }
}
