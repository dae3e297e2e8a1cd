/*
 * Turns press-state changes and clicks of the view into OnShutterButtonListener calls.
 * drawableStateChanged watches the pressed flag: it reports a press at once and posts the release
 * callbacks to the UI thread. performClick reports the shutter press.
 */
package com.elnorel.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The capture button. Pressing it is told as focus(true); a click as the shutter press; letting go as
 * focus(false), then the shutter and focus releases. The release is posted, so it always comes after the click,
 * the order a physical camera key has: half-press (focus), full press (shutter), release.
 */
public class ShutterButton extends ImageView {

    private OnShutterButtonListener listener;
    /**
     * Last pressed state seen, so the many other drawable-state changes (focus, enabled, selected)
     * don't repeat a callback.
     */
    private boolean wasPressed;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final boolean pressed = isPressed();
        if (pressed == wasPressed) {
            return;
        }
        wasPressed = pressed;
        if (pressed) {
            if (listener != null) {
                listener.onFocusChanged(true);
            }
        } else {
            // The listener is read when the posted code runs, so a listener set or cleared in
            // between is the one that gets the release.
            post(new Runnable() {
                @Override
                public void run() {
                    // Listeners get the release in this order: focus(false), then the shutter
                    // release, then the focus release.
                    if (listener != null) {
                        listener.onFocusChanged(false);
                        listener.onShutterReleased();
                        listener.onFocusReleased();
                    }
                }
            });
        }
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        // A disabled button still runs super.performClick but tells the listener nothing. Every
        // enabled click fires both onShutterPressed and onShutterButtonClick, and each screen
        // reacts to the one it overrides.
        if (listener != null && isEnabled()) {
            listener.onShutterPressed();
            listener.onShutterButtonClick();
        }
        return result;
    }

    /**
     * Callbacks of the button; each does nothing unless the screen overrides it.
     */
    public interface OnShutterButtonListener {
        /** The button was pressed (true) or let go (false) */
        default void onFocusChanged(boolean pressed) {
        }

        /** The button was clicked: take the picture */
        default void onShutterPressed() {
        }

        /** The button was clicked: start or stop the recording */
        default void onShutterButtonClick() {
        }

        /** The button was let go */
        default void onShutterReleased() {
        }

        /** The focus key was let go: the focus and exposure settings can be applied again */
        default void onFocusReleased() {
        }
    }
}
