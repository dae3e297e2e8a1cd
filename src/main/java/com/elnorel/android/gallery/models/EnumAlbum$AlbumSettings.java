package com.elnorel.android.gallery.models;

/**
 * Several constants share the value "Off", so a value alone does not identify one constant.
 */
public enum EnumAlbum$AlbumSettings {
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
	
	private EnumAlbum$AlbumSettings(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
}
