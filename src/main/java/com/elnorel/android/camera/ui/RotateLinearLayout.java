/*
 * Turns the whole row by the negative of the device angle, after normalizing that angle to 0..359.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of views (the recording time, the countdown) turned against the device's rotation. setOrientation takes
 * degrees here, not LinearLayout's HORIZONTAL/VERTICAL: the row always stays horizontal.
 */
public class RotateLinearLayout extends LinearLayout implements Rotatable {

    public RotateLinearLayout(Context context) {
        super(context);
    }

    public RotateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOrientation(int degrees) {
        // E.g. 450 and 90 both give a rotation of -90, and -90 gives -270, the same pose.
        setRotation(-(((degrees % 360) + 360) % 360));
    }
}
