/*
 * Static helpers over the camera preferences and Camera.Parameters. The upgrade methods stamp the
 * version and then run the matching check, which drops a camera id outside 0 to count-1 or a
 * picture size that is not in "WIDTHxHEIGHT" form. Camera ids and exposure are stored as strings,
 * so every read goes through parseInt, which turns a missing or bad value into the default. The
 * size methods pick one of the camera's supported sizes by area and by shape.
 */
package com.elnorel.android.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Log;

import com.elnorel.android.camera.util.CameraHolder;
import com.elnorel.android.util.ElnorelAPI;

import java.util.List;

/**
 * Reads and writes the camera preferences and applies them to the camera parameters: which camera is used, the
 * exposure, the picture size (the largest the camera has, scaled by the server's size factor, or the closest the
 * camera has to a stored "WIDTHxHEIGHT"), the recording hint and the video profile.
 */
public class CameraSettings {

    private static final String TAG = "CameraSettings";

    public static final String KEY_VERSION = "pref_version_key";
    public static final String KEY_CAMERA_ID = "pref_camera_id_key";
    public static final String KEY_EXPOSURE = "pref_camera_exposure_key";
    public static final String KEY_STORAGE = "pref_camera_storage_key";
    public static final String KEY_PICTURE_SIZE = "pref_camera_picturesize_key";

    public static final int CURRENT_VERSION = 1;

    private CameraSettings() {
    }

    /**
     * Drops a stored camera id that this device does not have.
     *
     * @param pref Global preferences
     */
    public static void initGlobalPreferences(SharedPreferences pref) {
        int count = CameraHolder.instance().getNumberOfCameras();
        // A missing or non-numeric id parses to -1, which counts as out of range, but the key is
        // removed only if it exists. For example, "2" on a two-camera device is dropped.
        int id = parseInt(pref.getString(KEY_CAMERA_ID, null), -1);
        if (pref.contains(KEY_CAMERA_ID) && (id < 0 || id >= count)) {
            pref.edit().remove(KEY_CAMERA_ID).commit();
        }
    }

    /**
     * Drops a stored picture size that is not "WIDTHxHEIGHT".
     *
     * @param pref Preferences of one camera
     */
    public static void initLocalPreferences(SharedPreferences pref) {
        String size = pref.getString(KEY_PICTURE_SIZE, null);
        // Only digits, "x" and digits pass, e.g. "1920x1080". A value like "1920*1080" or "abc" is
        // removed, and an absent size is left alone.
        if (size != null && !size.matches("\\d+x\\d+")) {
            pref.edit().remove(KEY_PICTURE_SIZE).commit();
        }
    }

    /**
     * Brings the global preferences to the current version, then checks them as initGlobalPreferences does.
     *
     * @param pref Global preferences
     */
    public static void upgradeGlobalPreferences(SharedPreferences pref) {
        // Only the version number is written; there is no other migration, so the check that
        // follows does the actual cleanup.
        if (pref.getInt(KEY_VERSION, 0) < CURRENT_VERSION) {
            pref.edit().putInt(KEY_VERSION, CURRENT_VERSION).commit();
        }
        initGlobalPreferences(pref);
    }

    /**
     * Brings the preferences of one camera to the current version, then checks them as initLocalPreferences does.
     *
     * @param pref Preferences of one camera
     */
    public static void upgradeLocalPreferences(SharedPreferences pref) {
        if (pref.getInt(KEY_VERSION, 0) < CURRENT_VERSION) {
            pref.edit().putInt(KEY_VERSION, CURRENT_VERSION).commit();
        }
        initLocalPreferences(pref);
    }

    public static int readCameraId(ComboPreferences pref) {
        // A missing or unparsable id falls back to the holder's default camera.
        return parseInt(pref.getString(KEY_CAMERA_ID, null), CameraHolder.instance().getDefaultCameraId());
    }

    public static void writeCameraId(ComboPreferences pref, int cameraId) {
        pref.edit().putString(KEY_CAMERA_ID, Integer.toString(cameraId)).commit();
    }

    public static int readPreferredCameraId(ComboPreferences pref) {
        return readCameraId(pref);
    }

    public static int readExposure(ComboPreferences pref) {
        // Stored as a string such as "-1"; a missing or bad value gives 0.
        return parseInt(pref.getString(KEY_EXPOSURE, "0"), 0);
    }

    /**
     * @return The folder the videos are written to: the stored one, or the camera folder of the pictures folder
     */
    public static String readStorageDirectory(ComboPreferences pref) {
        return pref.getString(KEY_STORAGE, Storage.DIRECTORY);
    }

    /**
     * Sets the largest picture size the camera has, both sides scaled by the picture size factor of the settings.
     *
     * @param context    Context
     * @param parameters Camera parameters
     */
    public static void setDefaultPictureSize(Context context, Camera.Parameters parameters) {
        List<Camera.Size> supported = parameters.getSupportedPictureSizes();
        if (supported == null || supported.isEmpty()) {
            return;
        }
        // Picks the largest size by pixel count. When two areas are equal the first one listed
        // wins, because only a strictly larger area replaces it.
        Camera.Size largest = supported.get(0);
        for (Camera.Size size : supported) {
            if (size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        // Each side is scaled and truncated, e.g. 4000x3000 with factor 0.5 asks for 2000x1500.
        // setPictureSize then picks the supported size nearest to that.
        float factor = new ElnorelAPI.Settings(context).getPictureSizeFactor();
        setPictureSize(supported, (int) (largest.width * factor), (int) (largest.height * factor), parameters);
    }

    /**
     * Sets the supported picture size closest to width x height: the size itself when the camera has it, otherwise
     * the one whose area is nearest, preferring the shape (aspect ratio) asked for.
     *
     * @return true if a size was set
     */
    public static boolean setPictureSize(List<Camera.Size> supported, int width, int height,
                                         Camera.Parameters parameters) {
        if (supported == null || supported.isEmpty()) {
            return false;
        }
        double ratio = (double) width / height;
        long area = (long) width * height;
        Camera.Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Camera.Size size : supported) {
            // An exact match stops the search at once.
            if (size.width == width && size.height == height) {
                best = size;
                break;
            }
            // The score is the relative difference in area, e.g. asking for 2000x1500 (3,000,000)
            // against a 1920x1080 size (2,073,600) gives about 0.31. Math.max(area, 1) keeps a
            // zero area from dividing by zero.
            double score = Math.abs((long) size.width * size.height - area) / (double) Math.max(area, 1);
            // A shape more than 0.05 off the asked ratio costs a whole point. So a right-shaped
            // size beats every wrong-shaped one as long as its area differs from the asked area by
            // less than the asked area itself.
            if (Math.abs((double) size.width / size.height - ratio) > 0.05) {
                score += 1;
            }
            // The comparison is strict, so among equal scores the first in the list is kept.
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        parameters.setPictureSize(best.width, best.height);
        return true;
    }

    public static void setRecordingHint(Camera.Parameters parameters, boolean hint) {
        parameters.setRecordingHint(hint);
    }

    /**
     * Tells the camera whether it records videos (true) or takes photos.
     */
    public static void setVideoMode(Camera.Parameters parameters, boolean video) {
        setRecordingHint(parameters, video);
    }

    /**
     * Matches the picture size (used for snapshots while recording) to the frame size of the video profile.
     */
    public static void applyCamcorderProfile(Camera.Parameters parameters, CamcorderProfile profile) {
        // The profile's frame size becomes the target, e.g. 1280x720 picks 1280x720 when the
        // camera lists it, and otherwise the nearest size of the same shape.
        setPictureSize(parameters.getSupportedPictureSizes(), profile.videoFrameWidth, profile.videoFrameHeight,
                parameters);
    }

    public static void dumpParameters(Camera.Parameters parameters) {
        Log.d(TAG, "Camera parameters: " + parameters.flatten());
    }

    private static int parseInt(String value, int defValue) {
        // A null value gives the default without throwing, and text that isn't an int also gives
        // the default.
        try {
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
