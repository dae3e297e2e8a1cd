/*
 * Measures itself as the largest box of the set aspect ratio inside the space offered, and passes
 * exact specs for that box to FrameLayout, so children are laid out inside it; setAspectRatio
 * triggers a new measure.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame of the camera preview: the largest box with the picture's aspect ratio that fits in the space given
 * (the ratio is width / height of the landscape picture; in a portrait frame it is turned over).
 */
public class PreviewFrameLayout extends FrameLayout {

    private double aspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context) {
        super(context);
    }

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param ratio Width / height of the picture, e.g. 4000x3000 gives 1.333
     */
    public void setAspectRatio(double ratio) {
        if (ratio != aspectRatio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        // A zero width or height leaves the specs as given.
        if (width > 0 && height > 0) {
            // A square or taller space uses the turned ratio, e.g. 4/3 becomes 0.75.
            double ratio = width > height ? aspectRatio : 1 / aspectRatio;
            // E.g. 1080x1920 at 0.75: 1080 is not over 1440, so the height becomes 1440 and the
            // box 1080x1440; 1920x1080 at 1.333 gives width 1440.
            if (width > height * ratio) {
                width = (int) (height * ratio + 0.5);
            } else {
                height = (int) (width / ratio + 0.5);
            }
            widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
