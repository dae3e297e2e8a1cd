/*
 * Holds only a listener interface, and the private constructor keeps the class from being
 * instantiated.
 */
package com.elnorel.android.camera;

/**
 * Holds the callback through which the camera screens hear about changes of the camera preferences.
 */
public class CameraPreference {

    private CameraPreference() {
    }

    /**
     * Implemented by the camera screens. Each callback does nothing unless a screen overrides it.
     */
    public interface OnPreferenceChangedListener {
        /**
         * The user switched between taking photos and recording videos.
         *
         * @param enabled true when the video mode was chosen
         */
        default void onCaptureModeSwitch(boolean enabled) {
        }
    }
}
