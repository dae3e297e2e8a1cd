/*
 * Fixed string values for album settings and sort orders. AlbumSettings holds setting keys and
 * their option labels; AlbumSorting maps a stored sort value back to its constant, with a default.
 */
package com.elnorel.android.gallery.models;

public class EnumAlbum {
	/**
	 * Several constants share the value "Off", so a value alone does not identify one constant.
	 */
	public enum AlbumSettings {
		ALBUM_ITEM("album_item"),
	
		WATERMARK("album_watermark"),
		WATERMARK_OFF("Off"),
		WATERMARK_EVERSNAP("Eversnap"),
		WATERMARK_EVERSNAP_PRO("Eversnap Pro"),
	
		AUTOUPLOAD("Automatic Upload"),
		AUTOUPLOAD_MANUAL("Manual Upload"),
		AUTOUPLOAD_OFF("Off"),
	
		UPLOAD_CONNECTION("album_upload_connection"),
		UPLOAD_CONNECTION_OFF("Off"),
	
		ALBUM_SORT("album_sort");
	
		public String value;
	
		private AlbumSettings(String value){
			this.value = value;
		}
	
		public String getValue(){
			return this.value;
		}
	}

	public enum AlbumSorting {
		/**
		 * fromValue matches these strings, so renaming one changes which stored values it
		 * recognises.
		 */
		ALBUM_SORT_TIME_TAKEN("Time_taken"), 
		ALBUM_SORT_TIME_UPLOADED("Time_uploaded"),
		ALBUM_SORT_MOST_POPULAR("Most_popular"),
		ALBUM_SORT_TIME_DEFAULT("Default"),
		ALBUM_SORT_TIME_HIDDEN("Hidden");
	
		/**
		 * The constructor always replaces this empty default.
		 */
		public String value="";
	
		private AlbumSorting(String value){
			this.value = value;
		}
	
		/**
		 * Matching is exact and case-sensitive. Unknown or null values fall back to
		 * ALBUM_SORT_TIME_DEFAULT instead of returning null.
		 */
		public static AlbumSorting fromValue(String value) {
			for (AlbumSorting item : values()) { 
				// equals is called on the constant's value, so a null argument gives false instead
				// of throwing. For example, "time_taken" in lower case matches nothing and falls
				// through to ALBUM_SORT_TIME_DEFAULT.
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
}
