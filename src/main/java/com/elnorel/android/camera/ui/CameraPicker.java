/*
 * A rotating image button whose image comes from one static resource id shared by every instance.
 * setImageResourceId must therefore run before the button is created. With id 0, the image set by
 * the layout stays.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The button that switches between the cameras. Its image is chosen once by the camera screen, before the button
 * is created.
 */
public class CameraPicker extends RotateImageView {

    private static int imageResourceId;

    public CameraPicker(Context context) {
        this(context, null);
    }

    public CameraPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (imageResourceId != 0) {
            setImageResource(imageResourceId);
        }
    }

    public static void setImageResourceId(int drawableId) {
        imageResourceId = drawableId;
    }
}
