/*
 * Draws a vertical track with a knob at zoomIndex/zoomMax and turns touches into zoom requests.
 * setZoomMax has to come before setZoomIndex, because the index is clamped to the current maximum.
 * indexAt maps each touch to an index. Without smooth zoom the control moves the knob itself; with
 * smooth zoom only the direction is reported, and the knob moves when the owner calls
 * setZoomIndex.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical zoom slider: wide angle at the bottom, the largest zoom at the top. Dragging it reports the zoom
 * index it points at; when the camera zooms smoothly, holding it above or below the knob reports ZOOM_IN or
 * ZOOM_OUT instead, and letting go ZOOM_STOP. It turns against the device's rotation like the other controls.
 */
public class ZoomControl extends View implements Rotatable {

    public static final int ZOOM_IN = 0;
    public static final int ZOOM_OUT = 1;
    public static final int ZOOM_STOP = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnZoomChangedListener listener;
    private int zoomMax;
    private int zoomIndex;
    private boolean smoothZoomSupported;
    /**
     * Last state reported; it starts at ZOOM_STOP, so a touch released without ever moving reports
     * nothing.
     */
    private int zoomState = ZOOM_STOP;

    public ZoomControl(Context context) {
        this(context, null);
    }

    public ZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        // A 4 dp line, scaled to pixels; the track ends and the knob size derive from it.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnZoomChangeListener(OnZoomChangedListener listener) {
        this.listener = listener;
    }

    public void setZoomMax(int zoomMax) {
        this.zoomMax = zoomMax;
        invalidate();
    }

    public void setZoomIndex(int index) {
        zoomIndex = Math.max(0, Math.min(index, zoomMax));
        invalidate();
    }

    public void setSmoothZoomSupported(boolean smoothZoomSupported) {
        this.smoothZoomSupported = smoothZoomSupported;
    }

    @Override
    public void setOrientation(int degrees) {
        setRotation(-(((degrees % 360) + 360) % 360));
    }

    /**
     * @return The zoom index at a height of the slider
     */
    private int indexAt(float y) {
        // The track runs from one stroke width inside the top padding to one stroke width inside
        // the bottom padding, the same ends onDraw uses.
        float top = getPaddingTop() + paint.getStrokeWidth();
        float bottom = getHeight() - getPaddingBottom() - paint.getStrokeWidth();
        // A view too short for a track reports the current index, so nothing changes.
        if (bottom <= top) {
            return zoomIndex;
        }
        // y is clamped to the track and measured up from its bottom: with top 8 and bottom 392, y
        // 200 gives 0.5, which at zoomMax 30 rounds to 15.
        float fraction = (bottom - Math.max(top, Math.min(y, bottom))) / (bottom - top);
        return Math.round(fraction * zoomMax);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to other views when the control is disabled or there
        // is no zoom.
        if (!isEnabled() || zoomMax <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            changeState(ZOOM_STOP);
            return true;
        }
        int index = indexAt(event.getY());
        if (smoothZoomSupported) {
            // When the finger's index equals the knob's, the last state stays as it is.
            if (index > zoomIndex) {
                changeState(ZOOM_IN);
            } else if (index < zoomIndex) {
                changeState(ZOOM_OUT);
            }
        } else if (index != zoomIndex) {
            setZoomIndex(index);
            if (listener != null) {
                listener.onZoomIndexChanged(index);
            }
        }
        return true;
    }

    private void changeState(int state) {
        // Only changes are reported, so a drag yields one ZOOM_IN rather than one per move event.
        if (state != zoomState) {
            zoomState = state;
            if (listener != null) {
                listener.onZoomValueChanged(state);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float stroke = paint.getStrokeWidth();
        float top = getPaddingTop() + stroke;
        float bottom = getHeight() - getPaddingBottom() - stroke;
        paint.setAlpha(isEnabled() ? 160 : 80);
        canvas.drawLine(x, top, x, bottom, paint);
        // The knob sits at bottom for index 0 and at top for zoomMax; index 15 of 30 puts it
        // halfway.
        float knob = zoomMax > 0 ? bottom - (bottom - top) * zoomIndex / zoomMax : bottom;
        paint.setAlpha(255);
        canvas.drawCircle(x, knob, stroke * 2, paint);
    }

    /**
     * Told when the user moves the zoom.
     */
    public interface OnZoomChangedListener {
        /**
         * @param state ZOOM_IN, ZOOM_OUT or ZOOM_STOP
         */
        void onZoomValueChanged(int state);

        /**
         * @param index The zoom index chosen, 0 to the maximum
         */
        void onZoomIndexChanged(int index);
    }
}
