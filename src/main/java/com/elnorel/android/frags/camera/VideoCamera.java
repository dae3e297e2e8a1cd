/*
 * Records video from a device camera into an album's folder, asks the user to save or retake each
 * clip, then stores it in the local database and starts a foreground sync service. onCreate opens
 * the camera on a worker thread and joins it. onResume reopens the camera whenever the preview is
 * not running, and onPause stops any recording before releasing the camera. A recording starts in
 * startRecording, which builds a MediaRecorder through configMediaRecorder. The shutter, the
 * recorder's duration and size limits, errors, storage ejection and pausing all end it through
 * stopRecording, which shows the confirm dialog and writes a thumbnail. A main-thread handler runs
 * the timed work: the screen-on timeout, elapsed-time ticks, re-enabling the shutter, display
 * rotation checks and the countdown warning.
 */
package com.elnorel.android.frags.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.camera.CameraPreference;
import com.elnorel.android.camera.CameraSettings;
import com.elnorel.android.camera.ComboPreferences;
import com.elnorel.android.camera.MenuHelper;
import com.elnorel.android.camera.Storage;
import com.elnorel.android.camera.ui.PopupManager;
import com.elnorel.android.camera.ui.PreviewFrameLayout;
import com.elnorel.android.camera.ui.Rotatable;
import com.elnorel.android.camera.ui.RotateImageView;
import com.elnorel.android.camera.ui.RotateLinearLayout;
import com.elnorel.android.camera.ui.ShutterButton;
import com.elnorel.android.camera.util.CameraErrorCallback;
import com.elnorel.android.camera.util.CameraHolder;
import com.elnorel.android.camera.util.Util;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.EnumUtils;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.PhotoUtility;
import com.elnorel.android.util.VideoThumbnailUtils;
import com.elnorel.android.util.WSFolderUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the camera, the recorder and the capture UI. The camera callbacks, the
 * orientation listener, the storage receiver and the handler all share the fields below, and all
 * of them act on the main thread except the preview start in onCreate.
 */
public class VideoCamera extends AppCompatActivity implements CameraPreference.OnPreferenceChangedListener
        , ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener
{
    private static final String TAG = VideoCamera.class.getName();

    /**
     * Attached to the camera each time startPreview runs and detached in releaseCamera.
     */
    private final CameraErrorCallback errorCallback = new CameraErrorCallback();
    private ShutterButton shutterButton;
    /**
     * Set by configureCameraParameters from the saved preference, falling back to the camera's
     * current mode or the no-flash string. The flash button then toggles it between "off" and
     * "torch".
     */
    private String flashMode;
    private MediaRecorder recorder;
    /**
     * True only between a successful recorder start and stopRecording. While it is true,
     * rotation-driven preview restarts, view rotation, the menu key and idle-timer resets are
     * suppressed.
     */
    private boolean isRecording;
    /**
     * Set in applyPreferenceChanges when the profile's frame size differs from the last recorded
     * size. It forces a preview restart there and is cleared right after.
     */
    private boolean previewSizeChanged;
    /**
     * Folder that recordings are written into, and the path whose free space is measured.
     */
    private String storageDir;
    private String backgroundUri;
    private ConnectivityManager connectivityManager;
    /**
     * True while the orientation rule keeps the preview hidden. The listener reads it so it calls
     * pausePreview or resumePreview only on a change.
     */
    private boolean previewPaused;

    private ElnorelAPI.Settings apiSettings;

    /**
     * True when the activity was started with ACTION_VIDEO_CAPTURE. It changes when the shutter is
     * re-enabled and which intent is used on a camera switch.
     */
    private boolean isVideoIntent;
    private ComboPreferences preferences;
    private Uri videoUri;
    private ImageView previewCoverView;
    /**
     * Set when opening or starting the camera fails. onCreate checks it after the join, and
     * onResume returns early while it is set.
     */
    private boolean hasCameraError;
    /**
     * Frame taken from the last clip in showSaveDialog. stopRecording scales it down and writes it
     * as the thumbnail file.
     */
    private Bitmap thumbnail;
    private GestureDetector gestureDetector;
    private String savedFilePath;
    private View backgroundTrainingOverlay;

    /**
     * Created while the activity is constructed on the main thread, so every message and posted
     * runnable below runs on the UI thread.
     */
    private final Handler mainHandler = new MainHandler();
    private AlertDialog confirmDialog;

    private RotateImageView optionsButton, modeButton, extraRotateButton, retakeButton, galleryButton, flashButton, acceptButton;
    private MyOrientationEventListener orientationListener;
    private ContentResolver contentResolver;
    private View recordingDot;
    /**
     * Raw sensor degrees from the last known reading; the countdown banner is rotated to it.
     */
    private int deviceOrientation;
    private TextView elapsedTimeText;
    private Bundle extras;
    /**
     * Uptime at recorder start. Both the on-screen elapsed time and the MediaStore duration are
     * measured from it.
     */
    private long recordStartTime;
    private boolean isPreviewing;
    private RotateLinearLayout recordingLayout;
    private SurfaceView surfaceView;
    /**
     * Start of the 5-second window during which MSG_CHECK_DISPLAY_ROTATION keeps polling.
     */
    private long lastStartTime;
    private ContentValues videoValues;
    private String outputFilePath;
    private boolean isPaused;
    /**
     * Free bytes reported by Storage.getAvailableSpace. The code also treats -1, -2 and -3 as
     * status codes, which showStorageErrorToast maps to messages.
     */
    private long availableStorage;
    private Camera camera;
    private int cameraId;
    private Camera.Parameters cameraParameters;
    /**
     * Smoothed device orientation plus display rotation. When not recording, the preview runs only
     * while this equals 270.
     */
    private int uiOrientation;
    private String fileName;
    /**
     * Preview size chosen by updatePreviewSizes and applied in configureCameraParameters;
     * applyPreferenceChanges compares it with the camera's current size.
     */
    private int desiredPreviewWidth;
    private int desiredPreviewHeight;
    private RotateLinearLayout countdownLayout;
    /**
     * Display rotation captured by the last startPreview, compared later to detect that the screen
     * has turned.
     */
    private int displayRotation;
    private TextView countdownText;
    /**
     * Recording limit in milliseconds, taken from the settings value in seconds; for example, 60
     * becomes 60000.
     */
    private int maxDurationMs;
    private CamcorderProfile camcorderProfile;
    private int warningDelayMs;
    private SurfaceHolder surfaceHolder;
    /**
     * Holds the wall-clock start time while recording. stopRecording turns it into the elapsed
     * milliseconds, which saveVideoToDatabase rounds to seconds.
     */
    private long recordingDurationMs;
    /**
     * Frame size of the last configured recording. applyPreferenceChanges compares it with the
     * profile to detect a size change.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Starts at -1, the listener's unknown value, so configMediaRecorder applies no rotation hint
     * until a reading arrives.
     */
    private int smoothedOrientation = -1;
    private PreviewFrameLayout previewFrame;
    /**
     * Album from the launch extras. It picks the storage folder and owns the database row of each
     * saved clip.
     */
    private Long albumId;
    private String albumTitle;

    /**
     * Hides the countdown banner 5 seconds after it is shown. Only onFinish matters; onTick does
     * nothing.
     */
    private final CountDownTimer hideTimer = new CountDownTimer(5000, 4800)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            countdownLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Set only when the recorder stops cleanly. The thumbnail, the MediaStore insert and the
     * database save all read it.
     */
    private String lastVideoPath;
    /**
     * Registered in onResume and unregistered in onPause, so storage events arrive only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mediaReceiver = null;

    /**
     * A gesture detector, when one is set, sees each touch first and can consume it before the
     * view hierarchy does.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Click handler from the layout; finishing returns to the activity underneath.
     */
    public void onButtonGallery(View v) {
        finish();
    }

    /**
     * Switches to the photo camera with the same extras, so the album id and title carry over,
     * then finishes so the two screens are not stacked.
     */
    public void onButtonSwitchCamera(View v) {
        MenuHelper.gotoModeWithExtras(this, CameraActivity.class, extras);
        finish();
    }

    /**
     * Hides the overlay, then applies any preference changes made while it was shown.
     */
    public void onCancelBgTraining(View v) {
        backgroundTrainingOverlay.setVisibility(View.GONE);
        applyPreferenceChanges();
    }

    @Override
    public void onCaptureModeSwitch(boolean enabled)
    {
    }

    /**
     * Passes the change on without relayout; screen rotation is picked up by the orientation
     * listener and the rotation poll instead.
     */
    @Override
    public void onConfigurationChanged(final Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.capture_video);
        // Computed first, since later steps such as the shutter re-enable rule read it.
        isVideoIntent = isVideoCaptureIntent();
        Util.applyWindowSettings(getWindow(), getContentResolver());
        extras = getIntent().getExtras();
        retakeButton = findViewById(R.id.retake_button);
        recordingLayout = findViewById(R.id.recording_layout);
        recordingDot = findViewById(R.id.recording_dot);
        preferences = new ComboPreferences(this);
        CameraSettings.upgradeGlobalPreferences(preferences.getGlobal());
        // The default camera id keys the local preferences and is the camera that gets opened.
        cameraId = CameraHolder.instance().getDefaultCameraId();

        // This local copy shadows the field of the same name. Bundle.getLong yields 0 when the key
        // is absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            albumId = extras.getLong("album_id");
            albumTitle = extras.getString("album_title");
        }

        // Recordings go into the album's folder; when no folder is returned, storageDir stays
        // null.
        File directory = WSFolderUtil.getAlbumFolder(this, albumId.longValue());
        if (directory != null) {
            storageDir = directory.getPath();
        }

        preferences.setLocalId(this, cameraId);
        CameraSettings.upgradeLocalPreferences(preferences.getLocal());
        backgroundUri = getIntent().getStringExtra("background_uri_gallery");
        flashButton = findViewById(R.id.flash_button);
        acceptButton = findViewById(R.id.accept_button);
        apiSettings = new ElnorelAPI.Settings(this);
        apiSettings.load();
        // Both settings are in seconds. A 60 s limit and a 50 s warning give 60000 and 50000 ms,
        // so the countdown later reports 10 seconds left.
        maxDurationMs = apiSettings.getMaxVideoDuration() * 1000;
        warningDelayMs = apiSettings.getVideoWarningDelay() * 1000;
        // The camera is opened and the preview started off the main thread while the rest of the
        // layout is wired. The join below must finish before anything reads camera or
        // camcorderProfile.
        final Thread startPreviewThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    camera = Util.openCamera(VideoCamera.this, cameraId);
                    if (camera == null)
                    {
                        Toast.makeText(VideoCamera.this, R.string.cannot_connect_camera, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    selectCamcorderProfile();
                    startPreview();
                } catch (Exception ex)
                {
                    // Only a flag is set here; onCreate reads it after the join and exits.
                    hasCameraError = true;
                    exitToGallery(getApplicationContext(), true);
                }
            }
        });
        startPreviewThread.start();
        Util.setFullScreen(getWindow());
        contentResolver = getContentResolver();
        previewFrame = findViewById(R.id.video_capture_frame);
        galleryButton = findViewById(R.id.gallery_button);
        // Toggles the torch. It rereads the parameters so other settings are kept, flips the mode,
        // commits the preference synchronously, pushes the mode to the camera and updates the
        // icon.
        flashButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {

                cameraParameters = camera.getParameters();
                if (flashMode == null) {
                    preferences.getString("pref_camera_video_flashmode_key", "off");
                }

                // "off" becomes "torch"; any other value, including "on", becomes "off".
                if(flashMode.equals("off")){
                    flashMode = "torch";
                } else {
                    flashMode = "off";
                }

                // save the flash mode in the preferences
                preferences.edit().putString(
                        "pref_camera_video_flashmode_key", flashMode)
                        .commit();

                cameraParameters.setFlashMode(flashMode);
                camera.setParameters(cameraParameters);
                CameraSettings.dumpParameters(camera.getParameters());
                updateFlashIcon(flashMode);
                Log.i(TAG, "Flashmode: " + preferences.getString("pref_camera_flashmode_key", "error"));
            }
        });
        acceptButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_butons_checkbox));
        surfaceView = findViewById(R.id.preview_view);
        // Surface callbacks drive when the preview is attached. The push-buffers type is needed by
        // old platform versions for camera preview and is ignored by newer ones.
        final SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        shutterButton = findViewById(R.id.shutter_button);
        shutterButton.setImageResource(R.drawable.ic_shoot_video);
        shutterButton.setOnShutterButtonListener(this);
        // Focus on the shutter lets a D-pad center press trigger it.
        shutterButton.requestFocus();
        shutterButton.setVisibility(View.VISIBLE);
        shutterButton.setEnabled(true);
        // Created here, enabled in onResume and disabled in onPause.
        orientationListener = new MyOrientationEventListener(this);
        try
        {
            // Waits for the camera thread. After this, camera, camcorderProfile and the preview
            // size are set unless hasCameraError was raised.
            startPreviewThread.join();
            if (hasCameraError)
            {
                Util.showError(VideoCamera.this, R.string.msg_cannot_connect_camera);
                exitToGallery(getApplicationContext(), true);
                return;
            }
        } catch (InterruptedException ex)
        {
            // ignore
        }
        try
        {
            // Needs camcorderProfile, which is why it follows the join.
            updatePreviewAspectRatio();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            exitToGallery(getApplicationContext(), true);
        }
        previewCoverView = findViewById(R.id.preview_cover_view);
        deviceOrientation = 0;
        connectivityManager = ConnectionUtil.getConnectivityManager(this);
        getSupportActionBar().setTitle(albumTitle);

        // Permissions are asked up front; the outcome arrives in onRequestPermissionsResult.
        if (!PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.locationCameraVideoTaken)) {
            PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.locationCameraVideoTaken);
        }
    }

    /**
     * Only MEDIA_RECORDER_ERROR_UNKNOWN is handled. The clip is stopped as if by the user, so a
     * readable file still reaches the confirm dialog, and free space is then re-read.
     */
    @Override
    public void onError(final MediaRecorder mr, final int what, final int extra)
    {
        Log.e(TAG, "MediaRecorder error. what=" + what + ". extra=" + extra);
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN)
        {
            try
            {
                stopRecording();
                updateAvailableStorage();
            } catch (Exception ex)
            {
                ex.printStackTrace();
                exitToGallery(getApplicationContext(), true);
            }
        }
    }

    /**
     * Fires when the limits set in configMediaRecorder are hit. Both limits stop the clip
     * normally, and only the size limit shows a message.
     */
    @Override
    public void onInfo(final MediaRecorder mediaRecorder, final int what, final int extra) {
        try {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                if (isRecording) {
                    stopRecording();
                }
            } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                if (isRecording) {
                    stopRecording();
                }
                CustomToastUtil.showToastResource(this, R.string.video_reach_size_limit, Toast.LENGTH_LONG);
            }
        } catch (Exception ex) {
            exitToGallery(getApplicationContext(), true);
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // While paused, every key is consumed so nothing reaches the released camera.
        if (isPaused) return true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_CAMERA:
                // Auto-repeat events are ignored, so holding the key triggers the shutter once.
                if (event.getRepeatCount() == 0)
                {
                    shutterButton.performClick();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getRepeatCount() == 0)
                {
                    shutterButton.performClick();
                    return true;
                }
                break;
            // The menu key is swallowed while recording and passed on otherwise.
            case KeyEvent.KEYCODE_MENU:
                if (isRecording)
                {
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        switch (keyCode)
        {
            // Clears the pressed look left by performClick on the camera key.
            case KeyEvent.KEYCODE_CAMERA:
                shutterButton.setPressed(false);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Set first so that surfaceChanged and applyPreferenceChanges stop touching the camera
        // during teardown.
        isPaused = true;
        // Stops the recorder before releasing the camera, since the recorder holds the unlocked
        // camera.
        stopAndRelease();
        if (mediaReceiver != null)
        {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        clearKeepScreenOn();
        orientationListener.disable();
        // The rotation check is stopped so it does not restart the preview after the camera is
        // released.
        mainHandler.removeMessages(MainHandler.MSG_CHECK_DISPLAY_ROTATION);
    }

    /**
     * Both handlers receive the same result. A storage grant continues the save just as
     * onSavePressed would; a location grant needs no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraShotTaken, requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested() {
            @Override
            public void onGranted() {
                finishRecordingAndUpload();
            }

            @Override
            public void onDenied() {

            }
        });

        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.locationCameraVideoTaken, requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {

            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After a camera failure the activity is already heading to the gallery, so the listener
        // and receivers are not started.
        if (hasCameraError)
        {
            return;
        }

        isPaused = false;
        orientationListener.enable();

        // releaseCamera clears isPreviewing, so after any onPause the camera is reopened and the
        // preview restarted here.
        if (!isPreviewing)
        {
            try
            {
                camera = Util.openCamera(this, cameraId);
                if (camera == null)
                {
                    Toast.makeText(this, R.string.cannot_connect_camera, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                selectCamcorderProfile();
                updatePreviewAspectRatio();
                startPreview();
            } catch (Exception ex)
            {
                ex.printStackTrace();
                Util.showError(VideoCamera.this, R.string.msg_cannot_connect_camera);
                exitToGallery(getApplicationContext(), true);
                hasCameraError = true;
            }
        }

        // Keeps the screen on for two minutes of inactivity.
        resetIdleTimer();
        // Storage broadcasts carry file URIs, so the filter needs the file scheme to match them.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        mediaReceiver = new MyBroadcastReceiver();
        registerReceiver(mediaReceiver, intentFilter);
        // Measured now and reported 200 ms later, after the preview is up.
        availableStorage = Storage.getAvailableSpace(storageDir);
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showStorageErrorToast();
            }
        }, 200);
        // Polls every 100 ms for the next 5 seconds in case the display rotated while paused.
        if (isPreviewing)
        {
            lastStartTime = SystemClock.uptimeMillis();
            mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_CHECK_DISPLAY_ROTATION, 100);
        }
        PopupManager.getInstance(this).notifyShowPopup(null);

        // Applies the same 270 rule as the orientation listener, using the uiOrientation
        // value.
        if (uiOrientation != 270){
            // pausePreview stops the camera preview; resumePreview restarts it through
            // startPreview.
            pausePreview();
        } else {
            resumePreview();
        }
    }

    /**
     * Analytics start here is paired with the stop in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);

        AnalyticsTracker.trackScreen(this, "videocamera");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Every touch or key restarts the two-minute timeout, except while recording, when
     * keepScreenOn holds the screen on without a limit.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        if (!isRecording)
        {
            resetIdleTimer();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h)
    {
        // Returns early while no surface exists yet, so there is nothing to attach.
        if (holder.getSurface() == null)
        {
            return;
        }
        Log.v(TAG, "surfaceChanged. w=" + w + ". h=" + h);
        // Stored even while paused, so the next startPreview or recording can attach to it.
        surfaceHolder = holder;
        if (isPaused) return;
        if (camera == null)
        {
            return;
        }
        try
        {
            // A fresh surface at an unchanged rotation only needs to be attached. Any other change
            // stops a running clip and restarts the whole preview. Failures are only logged.
            if (isPreviewing && Util.getDisplayRotation(this) == displayRotation && holder.isCreating())
            {
                attachPreviewDisplay(holder);
            } else
            {
                stopRecording();
                startPreview();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Cleared so that configMediaRecorder refuses to build a recorder without a surface.
        surfaceHolder = null;
    }

    @Override
    public void onShutterButtonClick()
    {
        // Captured before toggling, because the re-enable rule below depends on the state at the
        // moment of the click.
        boolean wasRecording = isRecording;
        try
        {
            if (isRecording)
            {
                stopRecording();
                shutterButton.setEnabled(true);
            } else
            {
                startRecording();
                // Disabled right after a start; the message below turns the shutter back on 500 ms
                // later, so a double tap cannot stop the clip at once.
                shutterButton.setEnabled(false);
            }
        } catch (Exception ex)
        {
            exitToGallery(getApplicationContext(), true);
        }
        // The message is skipped only for a capture intent that has just stopped recording.
        if (!isVideoIntent || !wasRecording)
        {
            mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_ENABLE_SHUTTER_BUTTON, 500);
        }
    }

    /**
     * Tracks the device orientation to keep the UI icons upright and to pause or resume the preview.
     */
    private class MyOrientationEventListener extends OrientationEventListener
    {

        /**
         * @param context The context
         */
        public MyOrientationEventListener(final Context context)
        {
            // Uses the default sensor rate.
            super(context);
        }

        @Override
        public void onOrientationChanged(final int orientation)
        {

            // An unknown reading, such as the device lying flat, keeps the last orientation.
            if (orientation == ORIENTATION_UNKNOWN)
            {
                return;
            }
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.

            deviceOrientation = orientation;
            // Smoothed against the previous value, then the display rotation is added; for
            // example, 270 with rotation 0 gives 270, so the preview runs.
            smoothedOrientation = Util.roundOrientation(orientation, smoothedOrientation);
            int apparentOrientation = smoothedOrientation + Util.getDisplayRotation(VideoCamera.this);
            if (uiOrientation != apparentOrientation)
            {
                uiOrientation = apparentOrientation;

                // While recording, uiOrientation still updates but views stay put; stopRecording
                // applies the latest value when the clip ends.
                if (!isRecording)
                {
                    setOrientationOnViews(uiOrientation);
                    if (!isRecording)
                    {
                        // Any orientation other than 270 hides the preview and the shutter, so a
                        // recording can only be started in that orientation.
                        if (uiOrientation != 270)
                        {
                            if (!previewPaused)
                            {
                                pausePreview();
                            }
                        } else
                        {
                            if (previewPaused)
                            {
                                resumePreview();
                            }
                        }
                    }
                }
            }
            // Any pending UNLOCK_BUTTONS_AFTER_TIMEOUT message is dropped on each reading.
            if (mainHandler.hasMessages(MainHandler.UNLOCK_BUTTONS_AFTER_TIMEOUT))
            {
                mainHandler.removeMessages(MainHandler.UNLOCK_BUTTONS_AFTER_TIMEOUT);
            }
        }
    }

    /**
     * Handle the messages from UI and other objects
     */
    private class MainHandler extends Handler
    {
        /**
         * Message codes for this handler; their values only need to be distinct.
         */
        static final int MSG_CHECK_DISPLAY_ROTATION = 3;
        static final int MSG_CLEAR_SCREEN_DELAY = 4;
        static final int MSG_UPDATE_RECORD_TIME = 5;
        static final int MSG_ENABLE_SHUTTER_BUTTON = 6;
        static final int UNLOCK_BUTTONS_AFTER_TIMEOUT = 7;
        static final int SHOW_COUNTDOWN_WARNING = 8;

        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                // Sent by resetIdleTimer after two minutes without interaction.
                case MSG_CLEAR_SCREEN_DELAY:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                // Re-posts itself from refreshRecordingTime once per second while recording.
                case MSG_UPDATE_RECORD_TIME:
                    refreshRecordingTime();
                    break;
                case MSG_CHECK_DISPLAY_ROTATION:
                    // Restart the preview if display rotation has changed.
                    if ((Util.getDisplayRotation(VideoCamera.this) != displayRotation) && !isRecording)
                    {
                        startPreview();
                    }
                    // Each check re-posts itself every 100 ms until 5 seconds after lastStartTime,
                    // then the poll stops.
                    if (SystemClock.uptimeMillis() - lastStartTime < 5000)
                    {
                        sendEmptyMessageDelayed(MSG_CHECK_DISPLAY_ROTATION, 100);
                    }
                    break;
                case MSG_ENABLE_SHUTTER_BUTTON:
                    shutterButton.setEnabled(true);
                    break;
                case SHOW_COUNTDOWN_WARNING:
                    // Sent warningDelayMs after the start and removed by stopRecording, so a clip
                    // stopped earlier shows no warning.
                    if (isRecording)
                    {
                        // Look up the countdown views on first use
                        if (countdownLayout == null)
                        {
                            // The countdown views are looked up on the first warning;
                            // setOrientationOnViews skips them while null.
                            countdownLayout = findViewById(R.id.countdown_layout);
                            countdownText = countdownLayout.findViewById(R.id.record_countdown);
                        }
                        // The remaining time is fixed when the warning fires, for example (60000 -
                        // 50000) / 1000 = 10 seconds, and is not updated.
                        int left = (maxDurationMs - warningDelayMs) / 1000;
                        String countdownString = String.format(getString(R.string.video_msg_time_left), String.valueOf(left));
                        countdownText.setText(countdownString);
                        countdownLayout.setOrientation(deviceOrientation);
                        countdownLayout.setVisibility(View.VISIBLE);
                        // The banner stays for 5 seconds and then is hidden by hideTimer.
                        hideTimer.start();
                    }
                    break;
                default:
                    Log.v(TAG, "Unhandled message: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Keeps the screen on and schedules it to turn off again after 120000 ms (two minutes);
     * calling it again restarts the countdown.
     */
    private void resetIdleTimer()
    {
        mainHandler.removeMessages(MainHandler.MSG_CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_CLEAR_SCREEN_DELAY, 120000);
    }

    /**
     * Used while recording: the timeout message is removed, so the screen stays on until the clip
     * stops.
     */
    private void keepScreenOn()
    {
        mainHandler.removeMessages(MainHandler.MSG_CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearKeepScreenOn()
    {
        mainHandler.removeMessages(MainHandler.MSG_CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hides the shutter and covers the surface. isPreviewing is left true, so the next
     * startPreview stops the preview again before starting it.
     */
    private void pausePreview()
    {
        Util.fadeOut(shutterButton);
        Util.fadeIn(previewCoverView);
        previewPaused = true;
        surfaceView.setVisibility(View.INVISIBLE);
        if (camera != null)
        {
            camera.stopPreview();
        }
    }

    /**
     * Restarts the preview through startPreview, which reapplies the display orientation and
     * parameters.
     */
    private void resumePreview()
    {
        previewCoverView.setVisibility(View.GONE);
        Util.fadeIn(shutterButton);
        previewPaused = false;
        surfaceView.setVisibility(View.VISIBLE);
        startPreview();
    }

    private void updatePreviewAspectRatio()
    {
        // The frame matches the recorded aspect ratio; for example, 720x480 gives 1.5.
        // camcorderProfile must already be selected.
        previewFrame.setAspectRatio(camcorderProfile.videoFrameWidth / (double)camcorderProfile.videoFrameHeight);
    }

    private void setOrientationOnViews(final int uiOrientation)
    {
        // Entries that are null, such as the countdown banner before its first use, are skipped by
        // the loop below.
        Rotatable[] rotatables = new Rotatable[]{
                optionsButton,
                modeButton,
                flashButton,
                extraRotateButton,
                acceptButton,
                retakeButton,
                recordingLayout,
                galleryButton,
                countdownLayout
        };
        for (Rotatable rotatable : rotatables)
        {
            if (rotatable != null)
            {
                rotatable.setOrientation(uiOrientation);
            }
        }
    }

    private void showStorageErrorToast()
    {
        // The error codes are checked first; otherwise a warning is shown below 50,000,000 bytes,
        // the same margin startRecording requires.
        int messageId = -1;
        if (availableStorage == -1L)
        {
            messageId = R.string.no_storage;
        } else if (availableStorage == -2L)
        {
            messageId = R.string.preparing_sd;
        } else if (availableStorage == -3L)
        {
            messageId = R.string.access_sd_fail;
        } else if (availableStorage < 50000000L)
        {
            messageId = R.string.prompt_storage_recording_video;
        }
        if (messageId != -1)
        {
            CustomToastUtil.showToastResource(this, messageId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Puts the controls back to the idle layout after a save or retake.
     */
    private void resetControls()
    {

        galleryButton.setVisibility(View.GONE);

        shutterButton.setEnabled(true);
        Util.fadeIn(shutterButton);
        Util.fadeIn(retakeButton);
        Util.fadeIn(acceptButton);
    }

    private void deleteVideoFile(String fileName)
    {
        Log.v(TAG, "Deleting video " + fileName);
        File f = new File(fileName);
        // A failed delete is only logged.
        if (!f.delete())
        {
            Log.v(TAG, "Could not delete " + fileName);
        }
    }

    /**
     * Not cancelable, so the user must choose save or retake. It is built once and reused for
     * later clips.
     */
    private void createConfirmDialog() {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, android.support.design.R.style.Theme_AppCompat_Light);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(wrapper);
        alertDialog.setTitle(R.string.video_control_confirm_title);
        alertDialog.setMessage(R.string.video_control_confirm_message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onSavePressed();
            }
        });
        alertDialog.setNegativeButton(R.string.retake, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onRetakePressed();
            }
        });
        confirmDialog = alertDialog.create();
    }

    /**
     * Saving writes into storage, so it waits for the storage permissions; a later grant resumes
     * through onRequestPermissionsResult.
     */
    public void onSavePressed()
    {
        if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraShotTaken)) {
            finishRecordingAndUpload();
        } else {
            PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraShotTaken);
        }
    }

    public void onRetakePressed()
    {
        AnalyticsTracker.trackEvent(this, "videocamera", "video taken-retake", null);
        resetControls();
    }

    @SuppressLint("NewApi")
    private void showSaveDialog()
    {
        // The frame is taken from the last clip. For a front-facing camera it is mirrored with no
        // rotation; the facing check needs API 9.
        thumbnail = null;
        if (lastVideoPath != null)
        {
            thumbnail = VideoThumbnailUtils.createVideoThumbnail(lastVideoPath);
        }
        if (thumbnail != null)
        {
            Camera.CameraInfo[] info = CameraHolder.instance().getCameraInfo();
            boolean mirror = (Build.VERSION.SDK_INT >= 9 ? (info[cameraId].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) : false);
            thumbnail = Util.rotateAndMirror(thumbnail, 0, mirror);
        }
        if (confirmDialog == null)
        {
            createConfirmDialog();
        }

        // Shown while the controls fade out; its buttons call onSavePressed or onRetakePressed.
        confirmDialog.show();

        Util.fadeOut(shutterButton);
        Util.fadeOut(retakeButton);
        Util.fadeOut(acceptButton);
    }

    public void applyPreferenceChanges()
    {
        // Ignored while paused, since the camera has been released.
        if (isPaused)
        {
            return;
        }
        // Locks on the preferences while they are read and applied to the camera.
        synchronized (preferences)
        {
            if (camera == null)
            {
                return;
            }
            // A new storage directory triggers a fresh free-space reading.
            String newStorageDir = CameraSettings.readStorageDirectory(preferences);
            if (!newStorageDir.equals(this.storageDir))
            {
                this.storageDir = newStorageDir;
                updateAvailableStorage();
            }
            int switchedToCameraId = CameraSettings.readPreferredCameraId(preferences);
            Intent intent;
            // A different preferred camera id relaunches this activity through MenuHelper and
            // finishes this instance.
            if (cameraId != switchedToCameraId)
            {
                intent = isVideoIntent ? getIntent() : new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
                intent.putExtra("background_uri_gallery", backgroundUri);
                MenuHelper.gotoMode(this, VideoCamera.class);
                finish();
            } else
            {
                try
                {
                    selectCamcorderProfile();
                } catch (Exception ex1)
                {
                    exitToGallery(this, true);
                }
                // A new frame size marks the preview for a restart.
                if (camcorderProfile.videoFrameWidth != videoWidth || camcorderProfile.videoFrameHeight != videoHeight)
                {
                    videoWidth = camcorderProfile.videoFrameWidth;
                    videoHeight = camcorderProfile.videoFrameHeight;
                    previewSizeChanged = true;
                }
                Camera.Size resolution = cameraParameters.getPreviewSize();

                // If neither the preview size nor the video size changed, only the parameters are
                // reapplied; otherwise the preview is stopped, resized and restarted.
                if (resolution.width == desiredPreviewWidth && resolution.height == desiredPreviewHeight && !previewSizeChanged)
                {
                    configureCameraParameters();
                } else
                {
                    camera.stopPreview();
                    updatePreviewAspectRatio();
                    startPreview();
                    previewSizeChanged = false;
                }
            }
        }
    }

    private void pauseMusicPlayback()
    {
        // Asks the music service to pause so playback is not captured by the microphone.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
    }

    private void selectCamcorderProfile()
    {
        // Prefers the 480p profile from API 11 on and the highest quality before that. The preview
        // sizes are then recomputed, because they depend on the profile.
        if (Build.VERSION.SDK_INT >= 11)
        {
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
        } else
        {
            camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        }
        try
        {
            updatePreviewSizes();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            exitToGallery(getApplicationContext(), true);
        }
    }

    private void updateFlashIcon(String mode)
    {
        flashButton.setVisibility(View.VISIBLE);
        // "off" or the no-flash string shows the no-flash icon, and "torch" or "on" shows the
        // flash icon; any other mode leaves the icon unchanged.
        if ("off".equals(mode) || getString(R.string.pref_camera_flashmode_no_flash).equals(mode))
        {
            flashButton.setImageResource(R.drawable.ic_flash_none);
        } else if ("torch".equals(mode) || "on".equals(mode))
        {
            flashButton.setImageResource(R.drawable.ic_flash_on);
        }
    }

    private void configureCameraParameters()
    {
        // Fresh parameters are read so values set elsewhere are not overwritten.
        cameraParameters = camera.getParameters();
        String flash = null;

        CameraSettings.setVideoMode(cameraParameters, true);
        CameraSettings.applyCamcorderProfile(cameraParameters, camcorderProfile);

        // Set preview size.
        cameraParameters.setPreviewSize(desiredPreviewWidth, desiredPreviewHeight);
        // The preview frame rate follows the profile.
        cameraParameters.setPreviewFrameRate(camcorderProfile.videoFrameRate);

        PackageManager packageManager = getPackageManager();

        // Set flash mode.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            // Tries the saved preference first. If the camera does not list it, the camera's
            // current mode is used, and if that is null the no-flash string is used.
            flash = preferences.getString("pref_camera_video_flashmode_key", getString(R.string.pref_camera_video_flashmode_default));
            if (!isSupportedValue(flash, cameraParameters.getSupportedFlashModes()))
            {
                flash = cameraParameters.getFlashMode();
                if (flash == null)
                {
                    flash = getString(R.string.pref_camera_flashmode_no_flash);
                }
            }
        } else
        {
            flash = getString(R.string.pref_camera_flashmode_no_flash);
        }
        flashMode = flash;

        cameraParameters.setFlashMode(flashMode);
        updateFlashIcon(flashMode);

        // Set white balance parameter.
        String whiteBalance = preferences.getString("pref_camera_whitebalance_key", getString(R.string.pref_camera_whitebalance_default));
        // The white balance is set only when the camera lists it; otherwise the current value is
        // kept.
        if (isSupportedValue(whiteBalance, cameraParameters.getSupportedWhiteBalance()))
        {
            cameraParameters.setWhiteBalance(whiteBalance);
        } else
        {
            whiteBalance = cameraParameters.getWhiteBalance();
        }
        String focusMode = null;
        //Set continuous autofocus
        if (isSupportedValue(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, cameraParameters.getSupportedFocusModes()))
        {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            cameraParameters.setFocusMode(focusMode);
        }
        // The recording hint exists from API 14.
        if (Build.VERSION.SDK_INT >= 14)
        {
            cameraParameters.setRecordingHint(true);
        }

        // Enable video stabilization if supported.
        String stabilizationSupported = cameraParameters.get("video-stabilization-supported");
        // Stabilization is switched on only when the camera reports it supported.
        if (stabilizationSupported != null && stabilizationSupported.equals("true"))
        {
            cameraParameters.set("video-stabilization", "true");
        }
        // Parameters are applied in one call and read back, since the driver may adjust values.
        camera.setParameters(cameraParameters);
        // Reread the values.
        cameraParameters = camera.getParameters();
    }

    @SuppressLint("NewApi")
    private void updatePreviewSizes()
    {
        int optimalWidth = 0;
        int optimalHeight = 0;
        cameraParameters = camera.getParameters();
        // Before API 11 the preview simply uses the video frame size.
        if (Build.VERSION.SDK_INT < 11)
        {
            optimalWidth = camcorderProfile.videoFrameWidth;
            optimalHeight = camcorderProfile.videoFrameHeight;
        } else
        {
            List<Camera.Size> supportedSizes = cameraParameters.getSupportedPreviewSizes();

            Camera.Size preferredPreviewSizeForVideo = cameraParameters.getPreferredPreviewSizeForVideo();
            if (preferredPreviewSizeForVideo == null)
            {
                // Without a preferred size, the first supported size sets the size cap.
                preferredPreviewSizeForVideo = supportedSizes.get(0);
            }
            // Remove too big sizes from the list
            int previewSizeArea = preferredPreviewSizeForVideo.width * preferredPreviewSizeForVideo.height;
            // Sizes larger than the preferred one are dropped; with 1280x720 preferred (921600
            // pixels), 1920x1080 is removed and 640x480 stays.
            for (Iterator<Camera.Size> it = supportedSizes.iterator(); it.hasNext(); )
            {
                Camera.Size size = it.next();
                if ((size.width * size.height) > previewSizeArea)
                {
                    it.remove();
                }
            }
            // The remaining size that best fits the profile's width-to-height ratio is chosen.
            Camera.Size videoAspectRatioSize = Util.getOptimalPreviewSize(this, supportedSizes, (double) camcorderProfile.videoFrameWidth / camcorderProfile.videoFrameHeight);
            optimalWidth = videoAspectRatioSize.width;
            optimalHeight = videoAspectRatioSize.height;
        }

        desiredPreviewWidth = optimalWidth;
        desiredPreviewHeight = optimalHeight;

        Log.v(TAG, "mDesiredPreviewWidth=" + desiredPreviewWidth + ". mDesiredPreviewHeight=" + desiredPreviewHeight);
    }

    @SuppressLint("NewApi")
    private void configMediaRecorder()
    {
        // Without a camera or a surface no recorder is built, and startRecording sees recorder as
        // null and returns.
        if (!(camera == null) && !(surfaceHolder == null))
        {
            videoWidth = camcorderProfile.videoFrameWidth;
            videoHeight = camcorderProfile.videoFrameHeight;
            recorder = new MediaRecorder();
            recorder.reset();
            // The camera is unlocked before setCamera so the recorder can use it. The sources must
            // be set before setProfile, and the output file before prepare.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(camcorderProfile);
            // The settings give kilobits per second; for example, 1500 becomes 1500000.
            recorder.setVideoEncodingBitRate(apiSettings.getVideoBitRate() * 1000);
            recorder.setAudioChannels(1);
            prepareOutputFile(camcorderProfile.fileFormat);
            recorder.setOutputFile(outputFilePath);
            attachPreviewDisplay(surfaceHolder);
            // Set maximum file size.
            long maxFileSize = availableStorage - 50000000L;
            // The size limit leaves 50,000,000 bytes free; for example, 2,000,000,000 bytes
            // available gives a 1,950,000,000-byte limit.
            try
            {
                recorder.setMaxFileSize(maxFileSize);
            } catch (RuntimeException exception)
            {
                // Ignore failure to set the size limit.
            }
            // Set the video duration limit.
            recorder.setMaxDuration(maxDurationMs);
            if (Build.VERSION.SDK_INT >= 9)
            {
                // Set the orientation hint of the output video
                int rotation = 0;
                // No hint is given until a sensor reading exists.
                if (smoothedOrientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                {
                    rotation = 0;
                } else
                {
                    Camera.CameraInfo[] info = CameraHolder.instance().getCameraInfo();
                    // Camera id 1 subtracts the device orientation and the other ids add it. For a
                    // sensor at 270 and a device at 90, id 1 gives (270 - 90 + 360) % 360 = 180.
                    if (cameraId == 1)
                    {
                        rotation = (info[cameraId].orientation - smoothedOrientation + 360) % 360;
                    } else
                    {
                        rotation = (info[cameraId].orientation + smoothedOrientation) % 360;
                    }
                }
                recorder.setOrientationHint(rotation);
            }
            try
            {
                // A prepare failure frees the recorder and rethrows, so onShutterButtonClick sends
                // the user to the gallery.
                recorder.prepare();
            } catch (IOException e)
            {
                Log.e(TAG, "prepare failed for " + outputFilePath);
                releaseRecorder();
                throw new RuntimeException(e);
            }
            // The listeners are attached only after prepare succeeds, and stopRecording detaches
            // them before stop.
            recorder.setOnErrorListener(this);
            recorder.setOnInfoListener(this);
        }
    }

    @SuppressLint("NewApi")
    private void prepareOutputFile(int fileFormat)
    {
        long now = System.currentTimeMillis();
        // The name is "VID_" plus the local time in seconds plus the format's extension.
        fileName = "VID_" + formatTimestamp(now) + getFileExtension(fileFormat);
        String mime = getMimeType(fileFormat);
        String path = storageDir + "/" + fileName;
        outputFilePath = path;
        // Holds the MediaStore fields; size and duration are added in insertVideoIntoMediaStore.
        videoValues = new ContentValues(7);
        videoValues.put(MediaStore.Video.Media.TITLE, fileName);
        videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        videoValues.put(MediaStore.Video.Media.DATE_TAKEN, now);
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, mime);
        videoValues.put(MediaStore.Video.Media.DATA, path);
        videoValues.put(MediaStore.Video.Media.RESOLUTION, Integer.toString(camcorderProfile.videoFrameWidth) + "x"
                + Integer.toString(camcorderProfile.videoFrameHeight));
    }

    private String formatTimestamp(long timeStamp)
    {
        Date date = new Date(timeStamp);
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(date);
    }

    private String getFileExtension(int outputFileFormat)
    {
        // Only MPEG-4 maps to .mp4; every other format is named .3gp.
        return (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) ? ".mp4" : ".3gp";
    }

    private String getMimeType(int outputFileFormat)
    {
        return (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) ? "video/mp4" : "video/3gpp";
    }

    @SuppressLint("NewApi")
    private void startRecording()
    {
        // Free space is re-read before each start; below 50,000,000 bytes the click does nothing.
        updateAvailableStorage();

        if (availableStorage < 50000000)
        {
            return;
        }

        videoUri = null;
        configMediaRecorder();
        if (recorder == null)
        {
            return;
        }

        pauseMusicPlayback();

        // The wall-clock start is kept for the duration that stopRecording computes.
        recordingDurationMs = System.currentTimeMillis();
        try
        {
            recorder.start();
        } catch (RuntimeException e)
        {
            // When start fails, the recorder is freed and the camera relocked so the preview can
            // keep using it.
            releaseRecorder();
            camera.lock();
            return;
        }
        // The countdown warning is scheduled relative to the start.
        mainHandler.sendEmptyMessageDelayed(MainHandler.SHOW_COUNTDOWN_WARNING, warningDelayMs);
        isRecording = true;
        recordStartTime = SystemClock.uptimeMillis();
        updateRecordingUi(true);
        refreshRecordingTime();
        keepScreenOn();
        // Accept and retake stay unclickable until releaseRecorder.
        acceptButton.setClickable(false);
        retakeButton.setClickable(false);
    }

    private void updateRecordingUi(boolean isRecording)
    {
        // The elapsed-time view is looked up once and blanked until the first tick.
        if (isRecording)
        {
            shutterButton.setImageResource(R.drawable.ic_shoot_photo);
            recordingLayout.setVisibility(View.VISIBLE);
            if (elapsedTimeText == null)
            {
                elapsedTimeText = recordingLayout.findViewById(R.id.elapsed_time);
            }
            elapsedTimeText.setText("");
            recordingDot.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
        } else
        {
            shutterButton.setImageResource(R.drawable.ic_shoot_video);
            recordingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For example, 3,725,450 ms gives hours 1, minutes 2, seconds 5, so "01:02:05", plus ".45"
     * with hundredths. At 65,000 ms the hour part is left out, giving "01:05".
     */
    private static String formatElapsed(long milliseconds, boolean formatHundreths)
    {
        long seconds = milliseconds / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        long remainderMinutes = minutes - hours * 60L;
        long remainderSeconds = seconds - minutes * 60L;

        StringBuilder elapsedTimeBuilder = new StringBuilder();
        if (hours > 0) {
            if (hours < 10L) {
                elapsedTimeBuilder.append('0');
            }
            elapsedTimeBuilder.append(hours);
            elapsedTimeBuilder.append(':');
        }
        if (remainderMinutes < 10L) {
            elapsedTimeBuilder.append('0');
        }
        elapsedTimeBuilder.append(remainderMinutes);
        elapsedTimeBuilder.append(':');
        if (remainderSeconds < 10L) {
            elapsedTimeBuilder.append('0');
        }
        elapsedTimeBuilder.append(remainderSeconds);
        if (formatHundreths) {
            elapsedTimeBuilder.append('.');
            long hundreths = (milliseconds - seconds * 1000L) / 10L;
            if (hundreths < 10L) {
                elapsedTimeBuilder.append('0');
            }
            elapsedTimeBuilder.append(hundreths);
        }

        return elapsedTimeBuilder.toString();
    }

    private boolean isVideoCaptureIntent()
    {
        return MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction());
    }

    /**
     * The database save comes first; the message only tells the user whether a network is there to
     * upload now.
     */
    private void finishRecordingAndUpload()
    {
        resetControls();
        saveVideoToDatabase();

        if (ConnectionUtil.isConnected(connectivityManager))
        {
            AnalyticsTracker.trackEvent(this, "videocamera", "video taken-uploaded", null);
            AppMsg.makeText(this, getString(R.string.photo_uploading), AppMsg.STYLE_INFO).show();
        } else
        {
            AppMsg.makeText(this, getString(R.string.photo_waiting_on_network2), AppMsg.STYLE_CONFIRM).show();
        }
    }

    private void saveVideoToDatabase()
    {
        // The duration is rounded up, so 12,300 ms is stored as 13 seconds.
        if (lastVideoPath != null)
        {
            // Duration in whole seconds, rounded up
            int durationSeconds = (int) Math.ceil(recordingDurationMs / 1000.0);
            if (!TextUtils.isEmpty(lastVideoPath))
            {
                long mediaId = DBCommand.insertMedia(this, albumId.longValue(), lastVideoPath, durationSeconds,
                        ElementGallery.TypeElementGallery.VIDEO, Media.TypeOriginMedia.CAMERA);
                // An id of -1 means the insert failed, and no sync service is started.
                if (mediaId != -1L)
                {
                    ContextCompat.startForegroundService(this,
                            SyncIntent.buildElementIntent(mediaId, ElementGallery.TypeElementGallery.VIDEO.getCode(), this));
                }
            }
        }
    }

    private static boolean isSupportedValue(String value, List<String> supported) {
        // A null list counts as unsupported.
        return supported != null && supported.indexOf(value) >= 0;
    }

    /**
     * The flag is committed synchronously before the gallery starts, then this activity finishes.
     */
    public void exitToGallery(Context context, boolean cameraVisible)
    {
        SharedPreferences.Editor editor = ElnorelPref.getPreferences(context).edit();
        editor.putBoolean("is_camera_visible", cameraVisible);
        editor.commit();
        startActivity(IntentGalleryFactory.createCameraIntent(true));
        finish();
    }

    private void insertVideoIntoMediaStore()
    {
        Uri videoTable = Uri.parse("content://media/external/video/media");
        // The size is read from the finished file, and the duration from uptime since the start.
        videoValues.put(MediaStore.Video.Media.SIZE, new File(lastVideoPath).length());
        long duration = SystemClock.uptimeMillis() - recordStartTime;
        if (duration > 0)
        {
            videoValues.put(MediaStore.Video.Media.DURATION, duration);
        } else
        {
            Log.w(TAG, "Video duration <= 0 : " + duration);
        }
        try
        {
            videoUri = contentResolver.insert(videoTable, videoValues);
            sendBroadcast(new Intent("android.hardware.Camera.ACTION_NEW_VIDEO", videoUri));
        } catch (Exception ex)
        {
            videoUri = null;
            // A failed insert keeps lastVideoPath. saveVideoToDatabase still stores this
            // recording.
            Log.e(TAG, "MediaStore insert failed for " + lastVideoPath, ex);
        } finally
        {
            Log.v(TAG, "Current video URI: " + videoUri);
        }
        // Cleared, so each clip needs a new prepareOutputFile before another insert.
        videoValues = null;
    }

    private void refreshRecordingTime()
    {
        // Ticks stop by themselves once isRecording is false.
        if (!isRecording)
        {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long delta = now - recordStartTime;
        elapsedTimeText.setText(formatElapsed(delta, false));
        // The next tick lands on a whole second; for example, at 2340 ms elapsed it comes 660 ms
        // later.
        long nextUpdateDelay = 1000 - delta % 1000;
        mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_UPDATE_RECORD_TIME, nextUpdateDelay);
    }

    /**
     * Used by onPause. Any failure sends the user to the gallery.
     */
    private void stopAndRelease()
    {
        try
        {
            stopRecording();
            releaseCamera();
        } catch (Exception ex)
        {
            exitToGallery(getApplicationContext(), true);
            ex.printStackTrace();
        }
    }

    private void releaseCamera()
    {
        if (camera == null)
        {
            return;
        }
        // isPreviewing is cleared with the camera, so onResume reopens it.
        CameraHolder.instance().release();
        camera.setZoomChangeListener(null);
        camera.setErrorCallback(null);
        camera = null;
        isPreviewing = false;
    }

    private void startPreview()
    {
        // Reopens the camera when it is missing, for example when a rotation or resume restarts
        // the preview.
        if (camera == null)
        {
            try
            {
                camera = Util.openCamera(this, cameraId);
                if (camera == null)
                {
                    Toast.makeText(this, R.string.cannot_connect_camera, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                selectCamcorderProfile();
            } catch (Exception ex)
            {
                ex.printStackTrace();
                hasCameraError = true;
                exitToGallery(getApplicationContext(), true);
            }
        }
        if (camera != null)
        {
            camera.setErrorCallback(errorCallback);
        }
        // A running preview is stopped first, since the display orientation and parameters change
        // below.
        if (isPreviewing)
        {
            camera.stopPreview();
            isPreviewing = false;
        }
        displayRotation = Util.getDisplayRotation(VideoCamera.this);
        // The display orientation comes from the current display rotation and the camera id, and
        // is recorded for later rotation checks.
        int displayOrientation = Util.getDisplayOrientation(displayRotation, cameraId);
        camera.setDisplayOrientation(displayOrientation);
        configureCameraParameters();
        attachPreviewDisplay(surfaceHolder);

        try
        {
            camera.startPreview();
        } catch (Throwable ex)
        {
            // Release resource and rethrow
            releaseCamera();
            // The camera is already released when this is thrown, so callers must not use it.
            throw new RuntimeException("startPreview failed", ex);
        }
        isPreviewing = true;
    }

    private void stopRecording()
    {
        // Does nothing while not recording, except free any recorder.
        if (isRecording)
        {
            boolean storeDir = false;
            try
            {
                // The listeners are detached first so no callback arrives while the recorder
                // stops.
                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);
                recorder.stop();
                // Set only when stop succeeds; it gates the MediaStore insert below.
                storeDir = true;
                recordingDurationMs = System.currentTimeMillis() - recordingDurationMs;
                // Remember the recorded file
                lastVideoPath = outputFilePath;
                Log.v(TAG, "Setting current video filename: " + lastVideoPath);
            } catch (RuntimeException stopEx)
            {
                // Stopping failed; delete the broken file.
                if (outputFilePath != null)
                {
                    // A failed stop deletes the file, so the existence check below shows the error
                    // message.
                    deleteVideoFile(outputFilePath);
                }
            }
            isRecording = false;
            updateRecordingUi(false);
            mainHandler.removeMessages(MainHandler.SHOW_COUNTDOWN_WARNING);
            // Check that the video file exists
            File savedVideo = new File(outputFilePath);
            // The dialog and thumbnail appear only when a file was written. The thumbnail is
            // scaled to 200 and stored as a quality-75 JPEG next to the clip's name.
            if (savedVideo.exists())
            {
                showSaveDialog();
                savedFilePath = WSFolderUtil.getThumbnailPath(fileName, this);

                FileOutputStream out = null;
                try {
                    Bitmap scaledThumbnail = PhotoUtility.scaleBitmap(200, thumbnail);
                    out = new FileOutputStream(savedFilePath);
                    scaledThumbnail.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    thumbnail.recycle();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else
            {
                AppMsg.makeText(this, getString(R.string.a_error_title), AppMsg.STYLE_ALERT).show();
            }
            // Update view orientation
            setOrientationOnViews(uiOrientation);
            // Rotates the views to the orientation reached during recording, and restarts the
            // screen timeout.
            resetIdleTimer();
            if (storeDir)
            {
                SharedPreferences prefs = ElnorelPref.getPreferences(VideoCamera.this);
                // A copy is registered in MediaStore only when the local-save preference is on,
                // which is the default.
                if (prefs.getBoolean("save_images_locally", true)) {
                    insertVideoIntoMediaStore();
                }
            }
        }
        // Always runs, so even a stop without a recording frees the recorder and unlocks the
        // buttons.
        releaseRecorder();
    }

    private void deleteEmptyVideoFile()
    {
        if (outputFilePath != null)
        {
            File f = new File(outputFilePath);
            // Only a zero-length file is removed, and then the path is cleared.
            if (f.length() == 0 && f.delete())
            {
                Log.v(TAG, "Empty video file deleted: " + outputFilePath);
                outputFilePath = null;
            }
        }
    }

    private void updateAvailableStorage()
    {
        availableStorage = Storage.getAvailableSpace(storageDir);
    }

    @SuppressLint("NewApi")
    private void releaseRecorder()
    {
        // reset comes before release. outputFilePath is then cleared for every caller.
        if (recorder != null)
        {
            deleteEmptyVideoFile();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        outputFilePath = null;
        acceptButton.setClickable(true);
        retakeButton.setClickable(true);
    }

    private void attachPreviewDisplay(SurfaceHolder surfaceHolder)
    {
        try
        {
            // Any failure releases the camera, leaves for the gallery and rethrows.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (Throwable ex)
        {
            releaseCamera();
            exitToGallery(getApplicationContext(), true);
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    /**
     * Listens for storage changes.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Ejecting storage stops the clip. Mount and scan-finished events refresh the free space,
         * and a scan start shows a message.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_EJECT))
                {
                    updateAvailableStorage();
                    // Storage removed: stop recording
                    stopRecording();
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
                {
                    updateAvailableStorage();
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
                {
                    // Nothing to do
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
                {
                    CustomToastUtil.showToastResource(VideoCamera.this, R.string.msg_sdcard_preparing, Toast.LENGTH_LONG);
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
                {
                    updateAvailableStorage();
                }
            } catch (Exception ex)
            {
                exitToGallery(getApplicationContext(), true);
                ex.printStackTrace();
            }
        }
    }
}
