/*
 * Static helpers shared by the camera screens. initialize has to run before
 * isFocusBeforeCaptureSupported is read. The orientation methods look up mounting angles in
 * CameraHolder's cached info, indexed by camera id. openCamera also goes through CameraHolder, so
 * the app keeps one open camera. The remaining methods set camera parameters, window flags and
 * view visibility, each on its own.
 */
package com.elnorel.android.camera.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.List;
import java.util.Locale;

/**
 * Helpers of the camera screens: opening the camera, the orientation arithmetic (display rotation, preview
 * orientation, rounding of the device's angle, the JPEG rotation), the preview size, GPS data, the window, and
 * showing or hiding views.
 */
public class Util {

    /** Degrees past the middle between two orientations before the orientation changes */
    public static final int ORIENTATION_HYSTERESIS = 5;

    /** Screen brightness used by the camera when the device adjusts it by itself */
    private static final float CAMERA_BRIGHTNESS = 0.7f;

    /**
     * Largest allowed difference between a size's width/height and the wanted ratio, e.g. 1.3
     * passes for 1.333.
     */
    private static final double ASPECT_TOLERANCE = 0.05;
    private static final int FADE_MS = 400;

    /**
     * False until initialize runs.
     */
    private static boolean focusBeforeCaptureSupported;

    private Util() {
    }

    /**
     * Reads what the device's camera can do.
     */
    public static void initialize(Context context) {
        // Autofocus hardware is taken as the answer.
        focusBeforeCaptureSupported = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * @return true if the camera can focus before taking a picture
     */
    public static boolean isFocusBeforeCaptureSupported() {
        return focusBeforeCaptureSupported;
    }

    /**
     * Opens the camera.
     *
     * @throws RuntimeException if the camera is disabled by the device's policy or can't be opened
     */
    public static Camera openCamera(Activity activity, int cameraId) {
        DevicePolicyManager policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With a null admin, getCameraDisabled reports whether any device admin has disabled the
        // camera.
        if (policy != null && policy.getCameraDisabled(null)) {
            throw new RuntimeException("The camera is disabled by the device policy");
        }
        return CameraHolder.instance().open(cameraId);
    }

    /**
     * Shows the message; its button closes the screen.
     */
    public static void showError(final Activity activity, int msgId) {
        // Not cancelable, so the dialog can't be dismissed without finishing the activity.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(msgId)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * @return The rotation of the display from its natural orientation: 0, 90, 180 or 270
     */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0, and any other value, maps to 0.
            default:
                return 0;
        }
    }

    /**
     * @param degrees  The display rotation
     * @param cameraId The camera
     * @return The clockwise rotation to give the preview so that it shows upright; a front camera's preview is
     * mirrored, which the formula takes into account. E.g. a back camera mounted at 90 on a display at 0 gives 90.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        // cameraId must be a valid index into the camera info, or this throws.
        Camera.CameraInfo info = CameraHolder.instance().getCameraInfo()[cameraId];
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: mounted at 270 on a display at 0 gives (360 - 270) % 360 = 90; on a
            // display at 90 it gives 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back example: mounted at 90 on a display at 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rounds the device's angle to 0, 90, 180 or 270, keeping the last value until the angle is more than
     * 45 + ORIENTATION_HYSTERESIS degrees away from it (so that it does not flip back and forth near 45).
     *
     * @param orientation        The angle from the orientation sensor, 0 to 359
     * @param orientationHistory The last rounded value, or ORIENTATION_UNKNOWN
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean change;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            change = true;
        } else {
            // The distance is taken the short way round the circle: from 0, 350 is 10 away and
            // stays 0; 48 is below 50 and stays 0, while 52 becomes 90.
            int distance = Math.abs(orientation - orientationHistory);
            distance = Math.min(distance, 360 - distance);
            change = distance >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (change) {
            // Adding 45 and dividing by 90 rounds to the nearest quarter: 310 gives 355 / 90 = 3,
            // so 270; 330 gives 4, so 360, which % 360 makes 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * @return The preview size with the given aspect ratio (within 0.05) whose height is closest to the display's
     * shorter side; without such a size, the one with the closest height whatever its ratio
     */
    public static Camera.Size getOptimalPreviewSize(Activity activity, List<Camera.Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        // The shorter side of the display is the height target.
        int targetHeight = Math.min(display.x, display.y);

        Camera.Size optimal = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // E.g. with target 4/3 on a 1080x1920 display, 1440x1080 is kept and 1920x1080 (1.778)
            // is skipped; among sizes equally close, the first listed wins.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimal = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // No size had the ratio, so minDiff is still at its maximum and this pass picks the
        // closest height among all sizes; an empty list returns null.
        if (optimal == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimal = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimal;
    }

    /**
     * Sets the rotation the camera gives the JPEG: the camera's mounting angle plus the device's angle (minus it
     * for a front camera); 0 while the device's angle is unknown.
     */
    public static void setRotationParameter(Camera.Parameters parameters, int cameraId, int orientation) {
        int rotation = 0;
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            // cameraId must index the camera info, as in getDisplayOrientation.
            Camera.CameraInfo info = CameraHolder.instance().getCameraInfo()[cameraId];
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // E.g. a front camera mounted at 270 with the device at 90 gives 180; a back
                // camera at 90 with the device at 90 also gives 180.
                rotation = (info.orientation - orientation + 360) % 360;
            } else {
                rotation = (info.orientation + orientation) % 360;
            }
        }
        parameters.setRotation(rotation);
    }

    /**
     * Puts the location (when known) and the time into the GPS data of the next picture.
     */
    public static void setGpsParameters(Camera.Parameters parameters, Location location) {
        // Old GPS values are cleared first so none from an earlier picture remain; the time is
        // written even when no location is known.
        parameters.removeGpsData();
        parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);
        if (location == null) {
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // A fix at exactly 0,0 is treated as no location, leaving only the timestamp.
        if (latitude == 0d && longitude == 0d) {
            return;
        }
        parameters.setGpsLatitude(latitude);
        parameters.setGpsLongitude(longitude);
        if (location.getProvider() != null) {
            // Locale.US keeps the uppercasing independent of the device language.
            parameters.setGpsProcessingMethod(location.getProvider().toUpperCase(Locale.US));
        }
        parameters.setGpsAltitude(location.hasAltitude() ? location.getAltitude() : 0);
        // The fix's own time, converted from milliseconds to seconds, replaces the current time
        // when set.
        if (location.getTime() != 0) {
            parameters.setGpsTimestamp(location.getTime() / 1000);
        }
    }

    public static void setFullScreen(Window window) {
        // Hides the status bar for this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * When the device sets the screen brightness by itself, the camera uses a fixed brightness instead.
     */
    public static void applyWindowSettings(Window window, ContentResolver resolver) {
        // An unset mode reads as manual, which leaves the brightness alone.
        int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = CAMERA_BRIGHTNESS;
            // The changed attributes take effect only once they are set back on the window.
            window.setAttributes(params);
        }
    }

    /**
     * Shows the view; a null view (a control the device lacks) is skipped.
     */
    public static void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the view; a null view (a control the device lacks) is skipped.
     */
    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void fadeIn(View view) {
        // A view that is already visible is left as it is, so a repeated call does not restart the
        // fade.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(FADE_MS);
        view.startAnimation(animation);
    }

    public static void fadeOut(View view) {
        // A view that is not visible is left alone, so only a shown view is faded.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(FADE_MS);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    /**
     * @return The bitmap turned clockwise by degrees, then mirrored left to right if asked; the given bitmap is
     * recycled when a new one is made
     */
    public static Bitmap rotateAndMirror(Bitmap bitmap, int degrees, boolean mirror) {
        // A null bitmap, or no turn and no mirror, returns the input untouched.
        if (bitmap == null || (degrees == 0 && !mirror)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Rotation comes first and the mirror is applied after it, flipping the turned image
        // horizontally.
        matrix.setRotate(degrees);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself, which must not be recycled in that case.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
