/*
 * Gives each runtime-permission request its own enum constant with a distinct code from 1 to 13,
 * so a permission result can be matched back to the feature that asked.
 */
package com.elnorel.android.util;

/**
 * Enumerations shared by the screens.
 */
public class EnumUtils {

    /**
     * The features that ask for runtime permissions (see {@link PermissionUtil}); the code is the request code
     * that the permission request and its result carry.
     */
    public enum EnumPermissions {
        readContactsInviteView(1),
        writeAndReadStorageAddPhotos(2),
        writeAndReadStorageEditButton(3),
        writeAndReadStorageCreateAlbum(4),
        writeAndReadStorageCameraShotTaken(5),
        writeAndReadStorageCameraVideoTaken(6),
        writeAndReadStorageCameraProfilePictureTaken(7),
        writeAndReadStorageDownloadElement(8),
        writeAndReadStorageSharePhoto(9),
        writeAndReadStorageStartSuggestedAlbumFragment(10),
        startCameraFromImportActivity(11),
        locationCameraShotTaken(12),
        locationCameraVideoTaken(13);

        /**
         * A new constant needs an unused code, or two features would share one request code.
         */
        private final int code;

        EnumPermissions(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
