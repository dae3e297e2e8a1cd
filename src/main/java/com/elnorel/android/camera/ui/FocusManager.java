/*
 * Keeps a single focus state plus the touched focus and metering areas, and drives the camera only
 * through its Listener. The screen must call initializeParameters and initializeViews before the
 * shutter, touch and UI methods do anything. It must also report camera events back through
 * onAutoFocus, onShutter and the preview callbacks, which move the state on. A main-looper handler
 * clears a touched area after a delay, and runOnUi puts every view change on the main thread.
 */
package com.elnorel.android.camera.ui;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elnorel.android.camera.ComboPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the focus of the photo camera, from the shutter to the capture.
 * <p>
 * Pressing the shutter starts a focus run (IDLE to FOCUSING); a click while it runs asks for the picture as soon
 * as it ends (FOCUSING_SNAP_ON_FINISH); a click once it has ended (SUCCESS or FAIL), or in a focus mode that needs
 * no run, takes the picture at once. With focus before capture, a click on an idle camera first focuses, then
 * takes the picture. Letting the shutter go without a click cancels the run. A touch on the preview focuses and
 * meters on the touched area (the indicator moves there) until the picture is taken or 3 seconds pass.
 */
public class FocusManager {

    /**
     * The state moves from IDLE to FOCUSING, then to SUCCESS or FAIL. FOCUSING_SNAP_ON_FINISH
     * takes the place of FOCUSING when a picture waits on the run. A capture or a cancel brings
     * the state back to IDLE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_FOCUSING = 1;
    public static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_FAIL = 4;

    private static final String KEY_FOCUS_MODE = "pref_camera_focusmode_key";
    /**
     * The handler's only message: after 3000 ms it cancels the focus, which also forgets the
     * touched area.
     */
    private static final int RESET_TOUCH_FOCUS = 0;
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;

    private final ComboPreferences preferences;
    private final String[] defaultFocusModes;
    /**
     * Bound to the main looper, so the delayed reset and the posted view updates run on the main
     * thread, whichever thread created this object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESET_TOUCH_FOCUS) {
                cancelAutoFocus();
            }
        }
    };

    private int state = STATE_IDLE;
    /**
     * False until initializeViews runs; most public methods return at once while it is false.
     */
    private boolean initialized;
    private boolean focusAreaSupported;
    private boolean meteringAreaSupported;
    private List<String> supportedFocusModes;
    private String parametersFocusMode;
    /**
     * When set, this mode wins over every other source in getFocusMode.
     */
    private String overrideFocusMode;
    private boolean focusBeforeCapture;
    private boolean aeAwbLock;
    /**
     * Null when no area has been touched. A non-null area makes getFocusMode return auto and keeps
     * the indicator white while idle.
     */
    private List<Camera.Area> focusArea;
    private List<Camera.Area> meteringArea;

    private View focusIndicator;
    private View indicatorShape;
    private View previewFrame;
    private Listener listener;
    private boolean mirror;
    private int displayOrientation;

    public FocusManager(ComboPreferences preferences, String[] defaultFocusModes) {
        this.preferences = preferences;
        this.defaultFocusModes = defaultFocusModes;
    }

    /**
     * Reads what the camera supports: its focus modes and whether it focuses and meters on areas.
     */
    public void initializeParameters(Camera.Parameters parameters) {
        supportedFocusModes = parameters.getSupportedFocusModes();
        parametersFocusMode = parameters.getFocusMode();
        // Focus areas are used only when the camera also has auto mode, because getFocusMode
        // switches to auto while an area is set.
        focusAreaSupported = parameters.getMaxNumFocusAreas() > 0
                && supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        meteringAreaSupported = parameters.getMaxNumMeteringAreas() > 0;
    }

    /**
     * @param focusIndicatorRotateLayout The focus indicator (its first child is drawn as the focus rectangle)
     * @param previewFrame               The preview the touches land on
     * @param listener                   The camera screen
     * @param mirror                     true for a front camera, whose preview is mirrored
     * @param displayOrientation         The rotation of the preview on the display, in degrees
     */
    public void initializeViews(View focusIndicatorRotateLayout, View previewFrame, Listener listener, boolean mirror,
                                int displayOrientation) {
        this.focusIndicator = focusIndicatorRotateLayout;
        this.previewFrame = previewFrame;
        this.listener = listener;
        this.mirror = mirror;
        this.displayOrientation = displayOrientation;
        // The colored stroke is drawn on the first child when the indicator is a group; moving and
        // hiding still act on the indicator itself.
        indicatorShape = focusIndicator;
        if (focusIndicator instanceof ViewGroup && ((ViewGroup) focusIndicator).getChildCount() > 0) {
            indicatorShape = ((ViewGroup) focusIndicator).getChildAt(0);
        }
        initialized = true;
        updateFocusUI();
    }

    public void onShutterDown() {
        if (!initialized) {
            return;
        }
        // A press starts a run only on an idle camera, and never in infinity, fixed or EDOF mode.
        if (needAutoFocusCall() && state == STATE_IDLE) {
            autoFocus();
        }
    }

    public void onShutterUp() {
        if (!initialized) {
            return;
        }
        // Releasing without a picture cancels a running or finished run, which also clears any
        // touched area. A run that is waiting to snap is left alone.
        if (needAutoFocusCall() && (state == STATE_FOCUSING || isFocusCompleted())) {
            cancelAutoFocus();
        }
    }

    /**
     * The shutter was clicked: a focus run that is going on takes the picture when it ends.
     */
    public void onShutterClicked() {
        // Only FOCUSING is changed here; in every other state the click leaves the decision to
        // doSnap.
        if (state == STATE_FOCUSING) {
            state = STATE_FOCUSING_SNAP_ON_FINISH;
        }
    }

    /**
     * Takes the picture now, or once the focus has run (see the class description).
     */
    public void doSnap() {
        if (!initialized) {
            return;
        }
        // A finished run, or a mode with no run, takes the picture now. In SUCCESS or FAIL the
        // picture is taken whether or not the camera was sharp.
        if (!needAutoFocusCall() || isFocusCompleted()) {
            capture();
        } else if (state == STATE_FOCUSING) {
            state = STATE_FOCUSING_SNAP_ON_FINISH;
        } else if (state == STATE_IDLE) {
            if (focusBeforeCapture) {
                autoFocus();
                // Set after autoFocus, which itself sets FOCUSING, so that the run's end leads to
                // a capture.
                state = STATE_FOCUSING_SNAP_ON_FINISH;
            } else {
                capture();
            }
        }
    }

    /**
     * The camera ended a focus run.
     *
     * @param focused true if it is sharp
     */
    public void onAutoFocus(boolean focused) {
        // A result that arrives in IDLE, SUCCESS or FAIL, e.g. after a cancel, is ignored.
        if (state == STATE_FOCUSING_SNAP_ON_FINISH) {
            state = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusUI();
            capture();
        } else if (state == STATE_FOCUSING) {
            state = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusUI();
            // Only a touched area is cleared after the delay; a run started by the shutter keeps
            // its color until the shutter is released.
            if (focusArea != null) {
                handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
            }
        }
    }

    /**
     * The picture was taken: the touched area is forgotten.
     */
    public void onShutter() {
        resetTouchFocus();
        updateFocusUI();
    }

    /**
     * A touch on the preview: focus and meter on the touched area (on the finger's release) and move the indicator
     * there.
     */
    public void onTouch(MotionEvent event) {
        // Touches are ignored while a picture waits on focus, so the area can't change under it.
        if (!initialized || state == STATE_FOCUSING_SNAP_ON_FINISH) {
            return;
        }
        // A touch during or after a run on an earlier touched area cancels that run first.
        if (focusArea != null && (state == STATE_FOCUSING || isFocusCompleted())) {
            cancelAutoFocus();
        }
        int width = previewFrame.getWidth();
        int height = previewFrame.getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        // Without a measured indicator, a quarter of the preview's shorter side is used, e.g. 270
        // for a 1080x1920 preview.
        int size = focusIndicator.getWidth() > 0 ? focusIndicator.getWidth() : Math.min(width, height) / 4;

        if (focusAreaSupported) {
            focusArea = new ArrayList<>();
            focusArea.add(new Camera.Area(tapArea(size, x, y, width, height), 1));
        }
        if (meteringAreaSupported) {
            meteringArea = new ArrayList<>();
            // The metering square is 1.5 times the focus square, e.g. 405 for a size of 270.
            meteringArea.add(new Camera.Area(tapArea((int) (size * 1.5f), x, y, width, height), 1));
        }

        // The indicator's offset from the preview's center, clamped so the square stays inside the
        // preview. For example, with width 1080, size 270 and a touch at x 100, the left edge
        // clamps to 0, so dx = 0 + 135 - 540 = -405.
        final float dx = clamp(x - size / 2, 0, width - size) + size / 2f - width / 2f;
        final float dy = clamp(y - size / 2, 0, height - size) + size / 2f - height / 2f;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                focusIndicator.setTranslationX(dx);
                focusIndicator.setTranslationY(dy);
            }
        });

        // Stops a focus run of the camera and applies the new areas to it.
        listener.cancelAutoFocus();

        // The run starts when the finger lifts. Any other action, or a camera without focus areas,
        // only shows the area and resets it after 3 seconds.
        if (focusAreaSupported && event.getAction() == MotionEvent.ACTION_UP) {
            autoFocus();
        } else {
            updateFocusUI();
            handler.removeMessages(RESET_TOUCH_FOCUS);
            handler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
        }
    }

    public void onPreviewStarted() {
        // A fresh preview has no run going, but any touched area is kept.
        state = STATE_IDLE;
    }

    public void onPreviewStopped() {
        state = STATE_IDLE;
        resetTouchFocus();
        updateFocusUI();
    }

    public void onCameraReleased() {
        onPreviewStopped();
    }

    public void removeMessages() {
        handler.removeMessages(RESET_TOUCH_FOCUS);
    }

    /**
     * Forgets the touched area and puts the indicator back in the middle.
     */
    public void resetTouchFocus() {
        if (!initialized) {
            return;
        }
        // Only the areas are cleared here. The state and color are left to the caller;
        // cancelAutoFocus and onShutter update the UI after calling this.
        focusArea = null;
        meteringArea = null;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                focusIndicator.setTranslationX(0);
                focusIndicator.setTranslationY(0);
            }
        });
    }

    /**
     * @return The mode set by overrideFocusMode; else auto while a touched area is used; else the stored mode or the
     * first default mode that the camera supports; else the camera's own mode
     */
    public String getFocusMode() {
        if (overrideFocusMode != null) {
            return overrideFocusMode;
        }
        if (focusAreaSupported && focusArea != null) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        // A stored mode is used only if the camera lists it; otherwise the defaults are tried in
        // order.
        String mode = preferences.getString(KEY_FOCUS_MODE, null);
        if (isSupported(mode)) {
            return mode;
        }
        for (String defaultMode : defaultFocusModes) {
            if (isSupported(defaultMode)) {
                return defaultMode;
            }
        }
        // If initializeParameters hasn't run, every isSupported check fails, so the result falls
        // through to auto mode.
        return parametersFocusMode != null ? parametersFocusMode : Camera.Parameters.FOCUS_MODE_AUTO;
    }

    /**
     * @param focusMode The mode to use whatever the preferences say (e.g. the one of a scene mode), or null
     */
    public void overrideFocusMode(String focusMode) {
        overrideFocusMode = focusMode;
    }

    public List<Camera.Area> getFocusAreas() {
        return focusArea;
    }

    public List<Camera.Area> getMeteringAreas() {
        return meteringArea;
    }

    public void setAeAwbLock(boolean lock) {
        aeAwbLock = lock;
    }

    public boolean isFocusCompleted() {
        return state == STATE_SUCCESS || state == STATE_FAIL;
    }

    public boolean isFocusing() {
        return state == STATE_FOCUSING || state == STATE_FOCUSING_SNAP_ON_FINISH;
    }

    public void setFocusBeforeCapture(boolean focusBeforeCapture) {
        this.focusBeforeCapture = focusBeforeCapture;
    }

    private boolean isSupported(String mode) {
        return mode != null && supportedFocusModes != null && supportedFocusModes.contains(mode);
    }

    /**
     * @return false in the focus modes where the camera can't be asked to focus
     */
    private boolean needAutoFocusCall() {
        String mode = getFocusMode();
        return !(Camera.Parameters.FOCUS_MODE_INFINITY.equals(mode)
                || Camera.Parameters.FOCUS_MODE_FIXED.equals(mode)
                || Camera.Parameters.FOCUS_MODE_EDOF.equals(mode));
    }

    private void autoFocus() {
        listener.autoFocus();
        state = STATE_FOCUSING;
        updateFocusUI();
        // A pending area reset is dropped so it can't cancel the run that just started.
        handler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private void cancelAutoFocus() {
        // Cancelling always forgets the touched area, so the next getFocusMode no longer forces
        // auto.
        resetTouchFocus();
        listener.cancelAutoFocus();
        state = STATE_IDLE;
        updateFocusUI();
        handler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private void capture() {
        // If the listener refuses, the state is kept. For example, STATE_SUCCESS stays, so the
        // next doSnap tries the capture again at once.
        if (listener.takePicture()) {
            state = STATE_IDLE;
            handler.removeMessages(RESET_TOUCH_FOCUS);
        }
    }

    /**
     * The focus rectangle: white while focusing (or on a touched area), green when sharp, red when not, hidden
     * otherwise.
     */
    private void updateFocusUI() {
        if (!initialized) {
            return;
        }
        final int color;
        switch (state) {
            case STATE_SUCCESS:
                color = Color.GREEN;
                break;
            case STATE_FAIL:
                color = Color.RED;
                break;
            case STATE_FOCUSING:
            case STATE_FOCUSING_SNAP_ON_FINISH:
                color = Color.WHITE;
                break;
            default:
                color = focusArea != null ? Color.WHITE : Color.TRANSPARENT;
                break;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                GradientDrawable shape = new GradientDrawable();
                // A stroke of 2 dp, e.g. 6 pixels at density 3.
                shape.setStroke(Math.round(2 * indicatorShape.getResources().getDisplayMetrics().density), color);
                indicatorShape.setBackground(shape);
                focusIndicator.setVisibility(color == Color.TRANSPARENT ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * @return The area around (x, y) of the preview, in the camera's coordinates (-1000 to 1000 on both axes)
     */
    private Rect tapArea(int size, int x, int y, int width, int height) {
        // The square is first moved fully inside the preview, the same way the indicator is.
        int left = clamp(x - size / 2, 0, width - size);
        int top = clamp(y - size / 2, 0, height - size);
        // Camera coordinates to preview coordinates, then turned around.
        Matrix matrix = new Matrix();
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        // Camera coordinates from -1000 to 1000 are spread over the preview's width and height,
        // centered. For example, with no mirror or rotation on a 1080x1920 preview, the square
        // (405,825)-(675,1095) maps back to about (-250,-141)-(250,141).
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF rect = new RectF(left, top, left + size, top + size);
        inverse.mapRect(rect);
        // After rounding, each side is clamped to the camera's range of -1000 to 1000.
        return new Rect(clamp(Math.round(rect.left), -1000, 1000), clamp(Math.round(rect.top), -1000, 1000),
                clamp(Math.round(rect.right), -1000, 1000), clamp(Math.round(rect.bottom), -1000, 1000));
    }

    private static int clamp(int value, int min, int max) {
        return value > max ? max : (value < min ? min : value);
    }

    private void runOnUi(Runnable runnable) {
        // Runs at once on the main thread and otherwise posts to the main handler, so views are
        // changed only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * The camera screen's side of the focus sequence.
     */
    public interface Listener {
        /** Start a focus run of the camera */
        void autoFocus();

        /** Stop the focus run and apply the focus settings (mode, areas) to the camera */
        void cancelAutoFocus();

        /** @return true if the picture is being taken */
        boolean takePicture();
    }
}
