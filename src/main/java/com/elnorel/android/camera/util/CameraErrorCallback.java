/*
 * Logs camera errors under one tag, with a dedicated message when the camera service has died and
 * the numeric code otherwise.
 */
package com.elnorel.android.camera.util;

import android.hardware.Camera;
import android.util.Log;

/**
 * Logs the errors the camera reports.
 */
public class CameraErrorCallback implements Camera.ErrorCallback {

    private static final String TAG = "CameraErrorCallback";

    @Override
    public void onError(int error, Camera camera) {
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            Log.e(TAG, "The camera service died; the camera has to be opened again");
        } else {
            Log.e(TAG, "Camera error " + error);
        }
    }
}
