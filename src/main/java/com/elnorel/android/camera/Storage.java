/*
 * Reports how many bytes can still be written to a folder on external storage, or one of three
 * negative codes when no number can be given.
 */
package com.elnorel.android.camera;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space where the camera writes its files, with the negative values the camera screens tell apart.
 */
public class Storage {

    /** The camera folder of the pictures folder */
    public static final String DIRECTORY =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera";

    /** No external storage (removed, unmounted, shared) */
    public static final long UNAVAILABLE = -1L;
    /** The external storage is being checked */
    public static final long PREPARING = -2L;
    /** The folder can't be created, written or measured */
    public static final long UNKNOWN_SIZE = -3L;

    private Storage() {
    }

    /**
     * @param dir Folder the files are written to (created when missing)
     * @return The bytes free there, or UNAVAILABLE, PREPARING or UNKNOWN_SIZE
     */
    public static long getAvailableSpace(String dir) {
        String state = Environment.getExternalStorageState();
        // Checked first because a storage that is being checked is also not mounted, and would
        // otherwise be reported as UNAVAILABLE.
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return PREPARING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return UNAVAILABLE;
        }
        File folder = new File(dir);
        // The folder is created first so a missing folder can still be measured. The result of
        // mkdirs is not needed, because the check below covers both failure and absence.
        folder.mkdirs();
        if (!folder.isDirectory() || !folder.canWrite()) {
            return UNKNOWN_SIZE;
        }
        try {
            StatFs stat = new StatFs(dir);
            // Free blocks times block size, e.g. 1000 blocks of 4096 bytes is 4,096,000 bytes. Any
            // exception from StatFs gives UNKNOWN_SIZE.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return UNKNOWN_SIZE;
        }
    }
}
