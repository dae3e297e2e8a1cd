package com.elnorel.android.camera.ui;

/**
 * A view that keeps its content upright while the device turns.
 */
public interface Rotatable {
    /**
     * @param degrees Clockwise rotation of the device from the display's natural orientation
     */
    void setOrientation(int degrees);
}
