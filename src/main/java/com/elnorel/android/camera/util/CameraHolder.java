/*
 * Process-wide singleton that caches the device's camera descriptions and owns the single open
 * Camera along with its id. open and release are synchronized and keep camera and cameraId
 * together: an open camera always has its id, and a released one has -1. Opening a different id
 * releases the held camera first.
 */
package com.elnorel.android.camera.util;

import android.hardware.Camera;

/**
 * Holds the one camera the app has open, and what the device's cameras are.
 */
public class CameraHolder {

    private static CameraHolder instance;

    private Camera.CameraInfo[] info;
    private Camera camera;
    private int cameraId = -1;

    private CameraHolder() {
    }

    public static synchronized CameraHolder instance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * @return The description of each camera, indexed by camera id
     */
    public synchronized Camera.CameraInfo[] getCameraInfo() {
        // The cache is rebuilt only when the number of cameras no longer matches its length.
        if (info == null || info.length != getNumberOfCameras()) {
            info = new Camera.CameraInfo[getNumberOfCameras()];
            for (int i = 0; i < info.length; i++) {
                info[i] = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info[i]);
            }
        }
        return info;
    }

    /**
     * @return The first back camera, or camera 0 when there is none
     */
    public int getDefaultCameraId() {
        Camera.CameraInfo[] cameras = getCameraInfo();
        // The array index equals the camera id, so the first back-facing entry's index is
        // returned; 0 is also the answer when no camera is listed.
        for (int i = 0; i < cameras.length; i++) {
            if (cameras[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Opens the camera, closing another one the app holds. The camera already open is returned as it is.
     *
     * @throws RuntimeException if the camera can't be opened
     */
    public synchronized Camera open(int id) {
        if (camera != null && cameraId != id) {
            release();
        }
        if (camera == null) {
            // If Camera.open throws, camera stays null, so the next call tries again.
            camera = Camera.open(id);
            cameraId = id;
        }
        return camera;
    }

    /**
     * Closes the camera the app holds.
     */
    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
            cameraId = -1;
        }
    }
}
