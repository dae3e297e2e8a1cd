/*
 * Turns the image against the device angle: setOrientation converts the angle into a target
 * rotation and moves there by the shortest turn, animated when the view is attached to a window
 * and set at once otherwise.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that turns its image against the device's rotation (the short way round, animated) so that the
 * image stays upright.
 */
public class RotateImageView extends ImageView implements Rotatable {

    private static final int ANIMATION_MS = 250;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOrientation(int degrees) {
        // E.g. 270 gives -270; from a current 0, delta is 90, which reaches the same upright angle
        // by a quarter turn.
        float target = -(((degrees % 360) + 360) % 360);
        float current = getRotation();
        // The turn between -180 and 180 degrees that gets from the current angle to the target one.
        float delta = (((target - current) % 360) + 540) % 360 - 180;
        if (delta == 0) {
            return;
        }
        animate().cancel();
        if (getWindowToken() == null) {
            setRotation(current + delta);
        } else {
            animate().rotation(current + delta).setDuration(ANIMATION_MS);
        }
    }
}
