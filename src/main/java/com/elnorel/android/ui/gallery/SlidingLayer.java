/*
 * A right-edge panel whose state is kept in opened and whose position is its translationX: 0 when
 * open, its own width when closed. openLayer and closeLayer flip opened at once and call onOpen or
 * onClose. They then animate or jump to the new position and call onOpened or onClosed at the end.
 * The end actions check opened again, so a reversal during an animation suppresses the stale final
 * callback.
 */
package com.elnorel.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A panel that slides in from the right edge over the content behind it, and out again. It starts
 * closed (hidden) and tells its {@link OnInteractListener} when it starts and ends opening or
 * closing. While open it takes the touches that land on it.
 */
public class SlidingLayer extends FrameLayout {

    /**
     * Slide time in milliseconds, used in both directions.
     */
    private static final long SLIDE_DURATION = 300L;

    public boolean opened;
    public OnInteractListener onInteractListener;

    public SlidingLayer(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(INVISIBLE);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOnInteractListener(OnInteractListener listener) {
        onInteractListener = listener;
    }

    public void openLayer(boolean smoothAnimation) {
        // Calling this while already open does nothing and sends no callbacks.
        if (opened) return;
        opened = true;
        if (onInteractListener != null) onInteractListener.onOpen();
        // A cancelled ViewPropertyAnimator animation does not run its end action, so an unfinished
        // close will not hide the layer afterwards.
        animate().cancel();
        setVisibility(VISIBLE);
        Runnable end = new Runnable() {
            @Override
            public void run() {
                if (opened && onInteractListener != null) onInteractListener.onOpened();
            }
        };
        // Before the first layout the width is 0 and there is nothing to slide, so the layer opens
        // at once.
        if (smoothAnimation && getWidth() > 0) {
            // The slide always starts from the fully closed position, the layer's own width to the
            // right.
            setTranslationX(getWidth());
            animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(end);
        } else {
            setTranslationX(0);
            // Without animation, onOpened runs synchronously inside this call.
            end.run();
        }
    }

    public void closeLayer(boolean smoothAnimation) {
        if (!opened) return;
        opened = false;
        if (onInteractListener != null) onInteractListener.onClose();
        animate().cancel();
        Runnable end = new Runnable() {
            @Override
            public void run() {
                // If an open began after this close started, opened is true again, and hiding here
                // would hide the open layer.
                if (opened) return;
                setVisibility(INVISIBLE);
                if (onInteractListener != null) onInteractListener.onClosed();
            }
        };
        if (smoothAnimation && getWidth() > 0) {
            animate().translationX(getWidth()).setDuration(SLIDE_DURATION).withEndAction(end);
        } else {
            // Jumps straight to the closed position, then hides the layer at once.
            setTranslationX(getWidth());
            end.run();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps a closed layer off-screen at its new width. An open layer stays at 0.
        if (!opened) setTranslationX(w);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While open, every touch that reaches the layer is consumed, so it does not pass to the
        // content behind.
        return opened || super.onTouchEvent(event);
    }

    /**
     * Told when the layer starts and finishes opening or closing.
     */
    public interface OnInteractListener {
        /**
         * Called from openLayer after opened is already true and before any animation starts.
         */
        void onOpen();

        void onOpened();

        void onClose();

        void onClosed();
    }
}
