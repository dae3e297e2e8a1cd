package com.elnorel.android.suggestalbum;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.elnorel.android.db.DAOSuggestedAlbum;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.DBManager;
import com.elnorel.android.db.models.AlbumCameraRoll;
import com.elnorel.android.db.models.GroupedAlbumCameraRoll;
import com.elnorel.android.frags.importgallery.ElementCameraRoll;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class SuggestedAlbumUtil {
	
	/**
	 * Get a list of media items from camera roll, split them
	 * into albums, then group the albums
	 * consecutively into GroupedAlbumCameraRoll
	 * @param ctx
	 * @return GroupedAlbumCameraRoll
	 */
	public static ArrayList<GroupedAlbumCameraRoll> getSuggestedAlbums(Context ctx){
		// Only items taken at or after this stored time are scanned, because it is passed as the
		// lower bound.
		long suggestAlbumTime = DBCommand.getSuggestedAlbumId(ctx);
		HashMap<String, Boolean> uploadedItems= DBCommand.getUploadedItems(ctx);
		ArrayList<ElementCameraRoll> mediaList = queryMediaElements(ctx, -1, suggestAlbumTime, uploadedItems);
		
		// This capacity is an upper bound, since every kept album needs at least 6 elements.
		ArrayList<AlbumCameraRoll> listOfAlbums = new ArrayList<AlbumCameraRoll>(mediaList.size()/6);

		AlbumCameraRoll album = new AlbumCameraRoll();
		// mediaList is already sorted, so each album is a run of consecutive elements its
		// canAccept allows. A run shorter than 6 is dropped.
		for(ElementCameraRoll elem : mediaList){
			/*If the element doesn't fit the current album, keep the current
			 * album when it has at least 6 elements and start a new one
			 */
			if(!album.canAccept(elem)){
				//move to create another album
				if(album.getElements().size()>=6){
					listOfAlbums.add(album);
				}
				album = new AlbumCameraRoll();
			}
			
			album.addElement(elem);
		}
        /*add last album to our list*/
        if(album.getElements().size() >= 6){
        	listOfAlbums.add(album);
        }
        /*group albums*/
        return groupAlbums(listOfAlbums);
	}
	
	public static interface SuggestedAlbumNotificationListener{
		void onAlbumChanged(int countAlbum);
	}
	
	
	
	public static ArrayList<GroupedAlbumCameraRoll> loadSavedAlbums(Context ctx){
		ArrayList<AlbumCameraRoll> listOfAlbums = new ArrayList<AlbumCameraRoll>();
		
		DBManager dbManager = DBManager.getInstance();
		SQLiteDatabase db = dbManager.getDatabase();
		
		try {
			//select albums that are not discarded
			String[] fields = { "time_firstElem", "time_lastElem" };
			// Newest first, matching the order of freshly scanned albums.
			Cursor c = db.query("SUGGESTEDALBUM", fields,
					"isDiscarded= 0", null, null, null,
					"time_firstElem DESC");

			AlbumCameraRoll album;
			
			HashMap<String, Boolean> uploadedItems = DBCommand.getUploadedItems(ctx);
			
			while(c.moveToNext()){
				album = new AlbumCameraRoll();
				album.setStartTime(c.getLong(0));
				album.setEndTime(c.getLong(1));
				// Elements are queried again for the saved range. Items uploaded since saving drop
				// out, and an album falling below 6 is not shown.
				ArrayList<ElementCameraRoll> elements = queryMediaElements(ctx, album.getStartTime(), album.getEndTime(), uploadedItems);
				album.setElements(elements);
				
				
				if(album.getElements().size()>= 6) {
					listOfAlbums.add(album);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// close database
			dbManager.closeDatabase();
		}
		
		return groupAlbums(listOfAlbums);
		
	}
	
	/**
	 * Group consecutive albums into
	 * groups of albums
	 * @param listOfAlbums
	 * @return
	 */
	public static ArrayList<GroupedAlbumCameraRoll> groupAlbums(ArrayList<AlbumCameraRoll> listOfAlbums){
		ArrayList<GroupedAlbumCameraRoll> groups = new ArrayList<GroupedAlbumCameraRoll>();
		
		GroupedAlbumCameraRoll groupedAlbum = new GroupedAlbumCameraRoll();
		
		int startIndex = 0;
		
		for ( int endIndex = 0; endIndex < listOfAlbums.size(); endIndex++ ){
			AlbumCameraRoll current = listOfAlbums.get(endIndex);
			
			/*skip albums with fewer than 6 elements*/
			if(current.getElements().size()  < 6){
				continue;
			}
			
			// If the current group cannot accept the album, that group is closed and a new one
			// starts. The album itself is always added to some group.
			if(groupedAlbum.canAccept(current)){
				if(groupedAlbum.getAlbums().size()!=0){
					/*merge skipped albums between start and end index*/
					startIndex++;
					
					if(startIndex - endIndex > 0){
						AlbumCameraRoll singleAlbum = new AlbumCameraRoll();
						for(int k=startIndex; k< endIndex; k++){
							AlbumCameraRoll tempAlbum = listOfAlbums.get(k);
							for(ElementCameraRoll elem : tempAlbum.getElements()){
								singleAlbum.getElements().add(elem);
							}
						}
						groupedAlbum.addAlbum(singleAlbum);
					}
				}
			} else {
				groups.add(groupedAlbum);
				groupedAlbum = new GroupedAlbumCameraRoll();
			}
			
			groupedAlbum.addAlbum(current);
			
			startIndex = endIndex;
		}
		
		/*add last grouped album if not empty*/
		if(groupedAlbum.getAlbums().size() > 0){
			groups.add(groupedAlbum);
		}
		return groups;
	}
	
	
	/**
	 * Query camera roll to find media items that
	 * are not currently uploaded.
	 * @param ctx
	 * @param fromDate query from this date. If <= 0 then not set
	 * @param toDate query to this date. If <= 0 then not set
	 * @param uploadedItems this hashmap contains uploaded items by their hash value.
	 * @return ArrayList<ElementCameraRoll>
	 */
	public static ArrayList<ElementCameraRoll> queryMediaElements(Context ctx, long fromDate, long toDate, HashMap<String, Boolean> uploadedItems){
		ContentResolver resolver = ctx.getContentResolver();
		ArrayList<ElementCameraRoll> result = new ArrayList<ElementCameraRoll>();
		
		// DATE_TAKEN > 0 excludes items with no taken date. Its "0" argument is always first, so
		// later arguments line up with the clauses appended after it.
		String imageSelection = MediaStore.Images.Media.DATE_TAKEN + " > ?";
		String videoSelection = MediaStore.Images.Media.DATE_TAKEN + " > ?";
		
		ArrayList<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add("0");
		
		// fromDate is the upper bound and toDate the lower one. loadSavedAlbums passes an album's
		// start time as fromDate. Example: fromDate 5000 and toDate 2000 select 2000 <= DATE_TAKEN
		// <= 5000.
		if(fromDate > 0){
			imageSelection = imageSelection + " AND " + MediaStore.Images.Media.DATE_TAKEN + " <= ?";
			videoSelection = videoSelection + " AND " + MediaStore.Images.Media.DATE_TAKEN + " <= ?";
			selectionArgs.add(String.valueOf(fromDate));
		}
		
		if(toDate > 0){
			imageSelection = imageSelection + " AND " + MediaStore.Images.Media.DATE_TAKEN + " >= ?";
			videoSelection = videoSelection + " AND " + MediaStore.Images.Media.DATE_TAKEN + " >= ?";
			selectionArgs.add(String.valueOf(toDate));
		}
		
		String[] queryArgs = new String[selectionArgs.size()];
		selectionArgs.toArray(queryArgs);
		
		String[] columns = {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns, imageSelection,queryArgs, MediaStore.Images.ImageColumns.DATE_TAKEN+" DESC");
		addMediaFromCursor(result, cursor, false, uploadedItems);
    	
    	String[] videoColumns = {MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN};
    	Cursor videoCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,videoColumns, videoSelection,queryArgs, MediaStore.Video.VideoColumns.DATE_TAKEN+" DESC");
    	addMediaFromCursor(result, videoCursor,true, uploadedItems);
    	
    	// Image results are followed by video results, so this sort merges them into one list by
    	// ElementCameraRoll's own comparison, reversed.
    	Collections.sort(result, Collections.reverseOrder());
		
        return result;
	}
	
	/**
	 * Read file data from cursor (image or video),then add  
	 * new file item into result list
	 * @param result
	 * @param c
	 * @param isVideo
	 * @param alreadyUploadMedia
	 */
	 public static void addMediaFromCursor(ArrayList<ElementCameraRoll> result, Cursor c,boolean isVideo, HashMap<String, Boolean> alreadyUploadMedia){
    	if(c!=null){
    		result.ensureCapacity(c.getCount());
    		while(c.moveToNext()){
    			// The Images.Media names resolve to the same column names as the Video ones, so
    			// one reader serves both cursors.
    			long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
    			String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
    			long dateTaken = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
    			
    			/*skip this item if it's uploaded*/
    			String signature = FileUtil.getFileSignature(new File(path));
    			if(alreadyUploadMedia.containsKey(signature)){
    				continue;
    			}
    			
    			ElementCameraRoll item = new ElementCameraRoll(id, isVideo, path, dateTaken);
    			result.add(item);
    		}
    		c.close();
    	}
    }
	 
	/**
	 * Save a list of grouped album into database
	 * @param ctx
	 * @param groups
	 */
	 public static void saveAlbums(Context ctx, ArrayList<GroupedAlbumCameraRoll> groups){
			if (ctx == null) {
				return;
			}
			// get reference to database and insert new items
			DBManager dbManager = DBManager.getInstance();
			SQLiteDatabase db = dbManager.getDatabase();
			try {
				ContentValues values = new ContentValues(3);
				DAOSuggestedAlbum dao = new DAOSuggestedAlbum(db);
				// setTransactionSuccessful is reached only after every insert, so a failure
				// partway through commits nothing.
				db.beginTransaction();
				for(GroupedAlbumCameraRoll groupAlbum: groups){
					for(AlbumCameraRoll album : groupAlbum.getAlbums()){
						// One row is written per album, not per group. The values object is
						// reused, so it is cleared first.
						values.clear();
						values.put("time_firstElem", album.getStartTime());
						values.put("time_lastElem", album.getEndTime());
						dao.insert(values);
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbManager.closeDatabase();
			}
		}
	 
	 public static int countAlbums(Context ctx, boolean scanCameraRoll){
			if (ctx == null) {
				return 0;
			}
			int count = 0;
			// The scanned figure counts groups, while the database figure counts saved album rows.
			// The total adds the two.
			if(scanCameraRoll){
				ArrayList<GroupedAlbumCameraRoll> suggested = getSuggestedAlbums(ctx);
				count += suggested.size();
			}
			DBManager dbManager = DBManager.getInstance();
			SQLiteDatabase db = dbManager.getDatabase();
			try {
				String sql = "SELECT COUNT(*) FROM SUGGESTEDALBUM WHERE isDiscarded = 0";
				Cursor cursor = db.rawQuery(sql, null);
						
				if (cursor != null && cursor.moveToFirst()) {
					count = count + cursor.getInt(0);
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbManager.closeDatabase();
			}
			
			return count;
			
		}
	 
	 /**
	  * Set flag that a suggested album has been discarded.
	  * Discarded albums are not loaded again from the database
	  * @param firstElementTime
	  * @param lastElementTime
	  * @param from the originating activity of this function. for logging purpose
	  * @param silent indicate that the visit is programmatic not caused by user action 
	  */
	 public static void hideAlbum(Activity ac, long firstElementTime, long lastElementTime, String from, boolean silent){
		 if (ac == null) {
				return;
		 }
		 ContentValues values = new ContentValues(1);
		 values.put("isDiscarded", 1);
		 // Flags every row whose first time is at most firstElementTime and whose last time is at
		 // least lastElementTime, so one call can hide several albums.
		 String whereClause = "time_firstElem <= ? AND time_lastElem >= ?";
		 String[] whereArgs = new String[]{String.valueOf(firstElementTime), String.valueOf(lastElementTime)};
		 
	     DBManager dbManager = DBManager.getInstance();
		 SQLiteDatabase db = dbManager.getDatabase();
		 try{
			 DAOSuggestedAlbum dao = new DAOSuggestedAlbum(db);
			 dao.updateWhere(values, whereClause, whereArgs);
		 } catch(Exception e){
			 e.printStackTrace();
		 } finally {
			 dbManager.closeDatabase();
		 }
		 
		 /*log the event*/
		 if(!silent){
			 String logLabel = "from: " + from;
			 AnalyticsTracker.trackEvent(ac, "suggested-albums", "hide-album", logLabel);
		 }
	 }
	 
	/**
	 * Create a compact collage representing an album. This collage combines up to three
	 * random photos from the first album of the group
	 * @param ctx 
	 * @param group
	 * @return a bitmap collage
	 */
	 public static Bitmap buildAlbumCollage(Context ctx, GroupedAlbumCameraRoll group){
		 final int COVER_PHOTO_COUNT = 3;
		 ArrayList<String> coverPhotoPaths = new ArrayList<String>(COVER_PHOTO_COUNT);
		 
		 // The group must hold at least one album, and only its first album supplies photos.
		 AlbumCameraRoll album = group.getAlbums().get(0);
			
		 ArrayList<ElementCameraRoll> allPhotos = album.getElements();
		 ArrayList<String> candidatePaths = new ArrayList<String>();
		 for(ElementCameraRoll photo : allPhotos){
			 String candidate = photo.getPath();
			 if(!photo.isSelected() && new File(candidate).exists() && !candidatePaths.contains(candidate)){
				 candidatePaths.add(candidate);
			 }
		 }
		 Random randomGenarator = new Random();
		 // At most three picks are made, and never more than the usable photos of the album.
		 for(int idx =0; idx< COVER_PHOTO_COUNT && idx < candidatePaths.size(); idx++){
			 /*try to find an unique image that not  in result list*/
			 String path = null;
			 // Candidates are unselected photos present on disk. Redraws until the path is not
			 // already chosen, so the collage has no repeats.
			 do{
				 path = candidatePaths.get(randomGenarator.nextInt(candidatePaths.size()));
			 } while( coverPhotoPaths.contains(path));
			 coverPhotoPaths.add(path);
		 }
		 // With no usable photo there is no collage; the notification shows without a picture.
		 if(coverPhotoPaths.isEmpty()){
			 return null;
		 }
			
		 return CollagePhotos.createCollage(ctx, coverPhotoPaths);
	 }
}
