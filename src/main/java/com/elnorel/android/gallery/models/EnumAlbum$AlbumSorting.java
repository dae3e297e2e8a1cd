package com.elnorel.android.gallery.models;

public enum EnumAlbum$AlbumSorting {
	ALBUM_SORT_TIME_TAKEN("Time_taken"), 
	ALBUM_SORT_TIME_UPLOADED("Time_uploaded"),
	ALBUM_SORT_MOST_POPULAR("Most_popular"),
	ALBUM_SORT_TIME_DEFAULT("Default"),
	ALBUM_SORT_TIME_HIDDEN("Hidden");
	
	public String value="";
	
	private EnumAlbum$AlbumSorting(String value){
		this.value = value;
	}
	
	/**
	 * Matching is exact and case-sensitive. Unknown or null values fall back to
	 * ALBUM_SORT_TIME_DEFAULT instead of returning null.
	 */
	public static EnumAlbum$AlbumSorting fromValue(String value) {
		for (EnumAlbum$AlbumSorting item : values()) { 
			if (item.getValue().equals(value)) { 
				return item; 
			} 
		} 
		return ALBUM_SORT_TIME_DEFAULT; 
	}
	
	public String getValue(){
		return this.value;
	}
}
