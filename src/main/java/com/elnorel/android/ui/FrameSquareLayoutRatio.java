/*
 * A FrameLayout whose height follows its width: it takes the offered width and sets the height to
 * width × (1 + ratio), unless the parent fixes or caps the height.
 */
package com.elnorel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameSquareLayoutRatio extends FrameLayout {
    /**
     * With the default 0 the frame is square, 0.5 makes it half again as tall as it is wide, and a
     * negative value makes it shorter than wide.
     */
    public double ratio = 0;


    public FrameSquareLayoutRatio(Context context) {
        super(context);
    }

    public FrameSquareLayoutRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameSquareLayoutRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        width = widthSize;
        // For example, width 400 and ratio 0.25 give 400 + 100 = 500, and the int cast drops any
        // fraction.
        height = (int) (width+width*ratio);
        // An exact parent height always wins, and an AT_MOST limit only caps, for example 500
        // becomes 450 under a 450 limit; UNSPECIFIED keeps the computed value.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        // The width is taken from widthSize whatever its mode, and both sizes are passed as
        // EXACTLY, so children are measured against the final box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
