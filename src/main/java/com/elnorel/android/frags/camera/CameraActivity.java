/*
 * Runs a still-photo capture screen on the legacy android.hardware.Camera API that saves pictures
 * into an album and queues them for sync. onCreate opens the camera on a helper thread, then loads
 * parameters and starts the preview on a second thread. surfaceChanged and the MSG_INIT_CAMERA
 * message finish one-time setup, and onResume and onPause reopen and release the camera. The
 * static cameraState (0 stopped, 1 idle preview, 2 focusing, 3 capturing) gates touches, zoom and
 * capture, while requestUpdate and applyUpdateFlags push setting changes only when the camera can
 * take them. A capture runs from the shutter through FocusManager to takePicture,
 * JpegPictureCallback and PreviewPictureThread, then, once the user confirms, StoreImageThread;
 * these threads share fields such as photoPath.
 */
package com.elnorel.android.frags.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.devspark.appmsg.AppMsg;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnorel.android.R;
import com.elnorel.android.camera.CameraPreference;
import com.elnorel.android.camera.CameraSettings;
import com.elnorel.android.camera.ComboPreferences;
import com.elnorel.android.camera.Exif;
import com.elnorel.android.camera.MenuHelper;
import com.elnorel.android.camera.Storage;
import com.elnorel.android.camera.ui.CameraPicker;
import com.elnorel.android.camera.ui.FocusManager;
import com.elnorel.android.camera.ui.PreviewFrameLayout;
import com.elnorel.android.camera.ui.Rotatable;
import com.elnorel.android.camera.ui.RotateImageView;
import com.elnorel.android.camera.ui.RotateLayout;
import com.elnorel.android.camera.ui.ShutterButton;
import com.elnorel.android.camera.ui.ZoomControl;
import com.elnorel.android.camera.util.CameraHolder;
import com.elnorel.android.camera.util.Util;
import com.elnorel.android.db.DBCommand;
import com.elnorel.android.db.models.Media;
import com.elnorel.android.gallery.IntentGalleryFactory;
import com.elnorel.android.gallery.models.ElementGallery;
import com.elnorel.android.prefs.ElnorelPref;
import com.elnorel.android.services.SyncIntent;
import com.elnorel.android.task.GalleryImportTask;
import com.elnorel.android.util.AnalyticsTracker;
import com.elnorel.android.util.ConnectionUtil;
import com.elnorel.android.util.CustomToastUtil;
import com.elnorel.android.util.EnumUtils;
import com.elnorel.android.util.LocationProvider;
import com.elnorel.android.util.PermissionUtil;
import com.elnorel.android.util.PhotoUtility;
import com.elnorel.android.util.WSFolderUtil;
import com.elnorel.android.util.ElnorelAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity extends AppCompatActivity implements
        SurfaceHolder.Callback, ShutterButton.OnShutterButtonListener, View.OnTouchListener, FocusManager.Listener, CameraPreference.OnPreferenceChangedListener
{

    public static final String logTag = CameraActivity.class.getName();
    /**
     * Created during field initialization on the thread that builds the activity, so its messages
     * run on the main looper.
     */
    public final MainHandler mainHandler = new MainHandler();
    public final ShutterCallback shutterCallback = new ShutterCallback();
    public final AutoFocusCallback autoFocusCallback = new AutoFocusCallback();
    public final ZoomListener zoomListener = new ZoomListener();
    public final CameraErrorCb errorCallback = new CameraErrorCb();
    public ContentProviderClient mediaProviderClient;
    public MyOrientationEventListener orientationListener;
    /**
     * Parameter values in the order the flash button cycles through them; flashModeIndex indexes
     * this array, and findFlashModeIndex maps a stored preference back to a position, e.g. "off"
     * to 2.
     */
    public final String[] flashModes = new String[]{android.hardware.Camera.Parameters.FLASH_MODE_AUTO, android.hardware.Camera.Parameters.FLASH_MODE_ON, android.hardware.Camera.Parameters.FLASH_MODE_OFF};
    /**
     * Runs loadParameters and startPreview off the main thread during onCreate. startPreview
     * notifies this thread's monitor just before calling camera.startPreview. onCreate joins this
     * thread, so it continues only after startPreview has returned.
     */
    public final Thread startPreviewThread = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            // loadParameters runs first so parametersLoaded is already set when startPreview
            // reaches applyParameters through applyUpdateFlags(-1); if loadParameters finishes the
            // activity, startPreview returns at once through its isFinishing check.
            loadParameters();
            startPreview();
        }
    });
    // The object that gives us access to the camera, can be null if the mActivity is on pause state
    public Camera camera;
    // Set to true while the activity is paused
    public boolean paused;
    public Location location;
    public ContentResolver contentResolver;
    public boolean parametersLoaded;
    // Variable that stores the camera id
    public int cameraId;
    // Flag for indicating if the camera has been initialized
    public boolean cameraInitialized;
    // Display orientation of the camera preview
    public int previewOrientation;
    // Display rotation of the activity
    public int displayOrientation;
    // Modalities selectors in the main screen
    public View modeBar;
    // The flash button
    public RotateImageView flashModeButton;
    // Taked picture -> editing
    public View reviewPanel;
    // The camera preview
    public SurfaceView surfaceView;
    // The focusing/exposure overlay (rectangle)
    public RotateLayout rotateLayout;
    // The capture button
    public ShutterButton shutterButton;
    /**
     * The option button
     */
    public RotateImageView optionButton;
    public ComboPreferences comboPreferences;
    // Helper classes for managing different aspects of the camera
    public FocusManager focusManager;

    /**
     * Opens the camera off the main thread so onCreate can inflate views and read preferences
     * meanwhile; onCreate joins it before anything touches camera. A null result shows a toast and
     * finishes the activity, while an exception sets cameraOpenFailed, which onCreate and
     * openCamera both check, and switches to the camera intent through markCameraVisible.
     */
    public Thread openCameraThread = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                camera = Util.openCamera(CameraActivity.this, cameraId);
                if (camera == null)
                {
                    Toast.makeText(CameraActivity.this, R.string.cannot_connect_camera, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            catch (Exception ex)
            {
                cameraOpenFailed = true;
                markCameraVisible(CameraActivity.this, true);
            }
        }
    });
    // Tells if the thread used to open the camera has failed
    public boolean cameraOpenFailed = false;
    // The image view rotatable that allows the user to switch between front and back camera
    public RotateImageView switchCameraButton;
    /**
     * Pointer distance in pixels at the last zoom step; onTouch changes zoom only once the
     * distance moves more than 10 pixels away from it.
     */
    public double lastPinchDistance = 1.0d;
    /**
     * True from a second pointer going down until 250 ms after a pointer lifts; while true,
     * single-finger touches do not queue a touch focus.
     */
    public boolean pinchActive = false;
    /**
     * Set by applyParameters when the picture size changed during a preview; requestUpdate
     * restarts the preview and clears it.
     */
    public boolean restartPreviewNeeded = false;
    /**
     * Last rounded device orientation in degrees from MyOrientationEventListener; it stays
     * ORIENTATION_UNKNOWN until the first reading and feeds both the JPEG rotation parameter and
     * the rotation in PreviewPictureThread.
     */
    public int rawOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    public int displayRotation = 0;
    public RotateImageView thumbnailView;
    /**
     * Media folder of the current album
     */
    public File mediaFolder;
    public StoreImageThread storeImageThread;
    public PreviewPictureThread previewPictureThread;
    /**
     * Bit set of updates waiting for an idle camera: 1 recording hint and frame rate, 2 zoom, 4
     * the full parameter set, as read by applyUpdateFlags.
     */
    public int pendingUpdateFlags;
    /**
     * Start of the 5 second window in which MSG_DISAPPEAR_HINT keeps polling the display rotation.
     */
    public long hintStartTime;
    public long autoFocusStartTime;
    public long autoFocusDuration;
    /**
     * 9 when focus-before-capture is supported, otherwise 10; set by applyParameters and read by
     * takePicture and onShutterPressed.
     */
    public int focusType;
    /**
     * When true, the next requestUpdate that finds the camera ready restarts the preview before
     * applying settings; takePicture clears it when focusType is 9.
     */
    public boolean autoFocusPending;
    public PreviewFrameLayout previewFrame;
    public boolean showOptionButton;
    public Long albumId;
    public String albumTitle;
    public MemoryReceiver memoryReceiver;
    /**
     * Path of the latest capture, written by PreviewPictureThread and read by StoreImageThread,
     * savePhoto and onReviewRetakeClicked; JpegPictureCallback joins the previous store thread
     * before a new preview thread replaces it.
     */
    public String photoPath;
    public int zoomIndex;
    public int maxZoom;
    public ElnorelAPI.Settings settings;
    public ConnectivityManager connectivityManager;

    /**
     * Output file handed to the external recorder; onActivityResult imports this path and ignores
     * the result intent's data.
     */
    public String videoPath;

    public LocationProvider locationProvider;

    /**
     * Target index for a smooth zoom, or -1 once the zoom control asked the running smooth zoom to
     * stop.
     */
    public int smoothZoomTarget;

    /**
     * 0 idle, 1 smooth zoom running, 2 stop requested; static, so all instances share it. Pinch
     * zoom only steps while it is 0.
     */
    public static int smoothZoomState = 0;
    public SurfaceHolder surfaceHolder = null;
    // The zoom indicator
    public ZoomControl zoomControl;
    public SharedPreferences preferences;
    public Camera.Parameters cameraParameters;

    /**
     * Set by onShutterPressed when the shutter is pressed during focusing or capture; from then on
     * startPreview no longer cancels continuous autofocus or clears the AE/AWB lock.
     */
    public boolean focusLocked = false;

    /**
     * Flash index in the vector containing the available flash mode
     */
    public int flashModeIndex = 0;

    /**
     * Static, so a new instance starts with the value the previous one left until setCameraState
     * or releaseCamera changes it; openCamera opens a camera only when it reads 0.
     */
    public static int cameraState = 0;
    public ImageView previewImage;

    // Boolean indicating if the user is currently in review panel
    public boolean reviewMode = false;

    /**
     * Restore the flash icon from the preferences
     */
    public final void restoreFlashMode()
    {
        // Only the icon changes here; the camera's flash parameter is set by applyParameters and
        // by the flash button.
        String prefFlashMode = comboPreferences.getString("pref_camera_flashmode_key", "auto");
        updateFlashIcon(prefFlashMode);
    }

    /**
     * Imports the recorded file as a one-element list and logs an analytics event; it is reached
     * only with storage permission, from onActivityResult or the video handler in
     * onRequestPermissionsResult.
     */
    public final void importVideo()
    {
        String file = new String(videoPath);

        List<String> videoFiles = new ArrayList<>(1);
        videoFiles.add(file);

        importFiles(videoFiles);

        AnalyticsTracker.trackEvent(this, "videocamera", "video taken-uploaded", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A video was recorded by the video capture activity
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            // Request code 1 matches startVideoCapture; without storage permission the import
            // waits for onRequestPermissionsResult.
            if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraVideoTaken))
            {
                importVideo();
            }
            else
            {
                PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraVideoTaken);
            }
        }
    }

    public void onButtonGallery(View v)
    {
        finish();
    }

    public void onButtonSwitchCamera(View v)
    {
        // Moves to the VideoCamera screen with the same extras, so it keeps the album id and
        // title.
        MenuHelper.gotoModeWithExtras(this, VideoCamera.class, getIntent().getExtras());
    }

    /**
     * Init camera id and load preferences
     */
    public final void createPreferences()
    {
        // CameraSettings.readCameraId reads the saved id, so this must run before openCameraThread
        // starts, as onCreate does.
        comboPreferences = new ComboPreferences(this);
        CameraSettings.initGlobalPreferences(comboPreferences.getGlobal());
        cameraId = CameraSettings.readCameraId(comboPreferences);
    }

    /**
     * Called when the activity is first created
     *
     * @param icicle mActivity saved state
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        // The overlay action bar has to be requested before super.onCreate and setContentView; it
        // lets the preview draw beneath the half-transparent bar set further down.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(icicle);

        String[] defaultFocusModes;

        // Init views
        setContentView(R.layout.camera_ui);
        createPreferences();
        Util.initialize(this);
        // Opening the camera now overlaps it with the preference, view and settings work below
        // until the join.
        openCameraThread.start();
        // Load shared preferences
        preferences = ElnorelPref.getPreferences(this);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Prepare the focus manager
        defaultFocusModes = getResources().getStringArray(R.array.camcorder_default_fmode_values);
        focusManager = new FocusManager(comboPreferences, defaultFocusModes);
        // Init preference main
        comboPreferences.setLocalId(this, cameraId);
        CameraSettings.initLocalPreferences(comboPreferences.getLocal());
        // Get number of cameras
        int cameras = CameraHolder.instance().getNumberOfCameras();

        //fullscreen
        Util.setFullScreen(getWindow());
        settings = new ElnorelAPI.Settings(this);
        locationProvider = LocationProvider.getInstance(this);

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        try
        {
            // Waits for the camera open; on failure an error is shown and the rest of setup is
            // skipped, so no preview thread runs and no buttons are wired.
            openCameraThread.join();
            openCameraThread = null;
            if ( cameraOpenFailed)
            {
                Util.showError(this, 2131820779);
                return;
            }

        }
        catch (InterruptedException e)
        {
            // Ignore
        }

        // In case of the camera not yet initialized startPreviewThread is idle.
        // Start it to run.
        startPreviewThread.start();

        zoomControl = (ZoomControl) findViewById(R.id.zoom_control);

        // Wait until the preview thread has ended, so the preview has been started and the
        // camera state set
        try
        {
            // Joining keeps onCreate from wiring buttons whose handlers call camera.getParameters
            // before parameters are loaded and the preview is running.
            startPreviewThread.join();
        }
        catch (InterruptedException ex)
        {
            // ignore
        }

        CameraPicker.setImageResourceId(R.drawable.ic_arrow_left);

        switchCameraButton = (RotateImageView) findViewById(R.id.switch_camera_layout_image_button);

        // The switch button only appears when the device reports two or more cameras.
        if (cameras > 1)
        {
            switchCameraButton.setVisibility(View.VISIBLE);
        }

        switchCameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles between ids 0 and 1, e.g. 1 becomes 0, saves the choice and relaunches
                // this activity, whose createPreferences then reads the new id.
                cameraId = (cameraId == 0 ? 1 : 0);
                CameraSettings.writeCameraId(comboPreferences, cameraId);
                MenuHelper.switchToActivity(CameraActivity.this, CameraActivity.class, getIntent().getExtras());
            }
        });

        flashModeButton = (RotateImageView) findViewById(R.id.flashmode);
        flashModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Using the switch being careful with the Locales is required since toLowercase depends on the default locale
                String options[] = new String[]{CameraActivity.this.getString(R.string.flash_auto), CameraActivity.this.getString(R.string.flash_on), CameraActivity.this.getString(R.string.flash_off)};

                // Cycles 0, 1, 2 and back to 0, following the order shared by flashModes and the
                // options labels.
                flashModeIndex++;

                if (flashModeIndex > 2)
                {
                    flashModeIndex = 0;
                }

                // Fresh parameters are read first so the flash change is written over the camera's
                // current values.
                cameraParameters = camera.getParameters();
                // The localized label is lowercased for updateFlashIcon, which compares it with
                // the API constants; the label drives only the icon, while flashModes supplies the
                // stored and applied value.
                updateFlashIcon(options[flashModeIndex].toLowerCase(Locale.getDefault()));

                SharedPreferences.Editor editor = comboPreferences.edit();
                editor.putString("pref_camera_flashmode_key", flashModes[flashModeIndex]);
                editor.commit();

                cameraParameters.setFlashMode(flashModes[flashModeIndex]);
                camera.setParameters(cameraParameters);

                String message = "Flashmode: " + comboPreferences.getString("pref_camera_flashmode_key", "error");

            }
        });

        // The option button
        optionButton = (RotateImageView) findViewById(R.id.optionbutton);
        // Get the thumbnailView view
        thumbnailView = (RotateImageView) findViewById(R.id.photo_view);
        // resetReviewState checks the same flag before showing the option button again after a
        // review.
        showOptionButton = settings.isOptionButtonEnabled();
        if (showOptionButton)
        {
            optionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_option));
        }
        else
        {
            optionButton.setVisibility(View.GONE);
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        Bundle extras = getIntent().getExtras();

        // Without extras, albumId and albumTitle stay null and are passed on as null.
        if (extras != null)
        {
            albumId = extras.getLong("album_id");
            albumTitle = extras.getString("album_title");
        }

        // mediaFolder is where captures and recorded videos are written and whose free space
        // checkStorage measures.
        mediaFolder = WSFolderUtil.getAlbumFolder(this, albumId);

        //some filters on external storage ( sdcard inserted etc.. )
        memoryReceiver = new MemoryReceiver();

        reviewPanel = findViewById(R.id.review_panel);

        connectivityManager = ConnectionUtil.getConnectivityManager(this);

        //Load last thumbnail from the album if we have one from previous session
        String _filePath = DBCommand.getElementGalleryField(this, albumId);

        // Shows the album's stored picture as the thumbnail; both Glide caches are skipped so a
        // file at a path already seen is decoded again, and the placeholder appears when loading
        // fails.
        BitmapRequestBuilder builder = Glide.with(this)
                .load(_filePath)
                .asBitmap();

        builder.format(DecodeFormat.PREFER_RGB_565);
        builder.error(R.drawable.ic_placeholder);
        builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        builder.skipMemoryCache(true);
        builder.centerCrop();
        builder.into(thumbnailView);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(albumTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Alpha 128 out of 255 gives a half-transparent black bar over the preview.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));

        // Location permission is asked for up front; takePicture checks it again for each shot and
        // tags the photo only when granted.
        if (!PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.locationCameraShotTaken))
        {
            PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.locationCameraShotTaken);
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with LocationProvider.getInstance in onCreate.
        locationProvider.release();
    }

    /**
     * Handle the up arrow on the top left corner by closing the camera
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Set first so camera callbacks still arriving, such as autofocus and JPEG, see the pause
        // and return.
        this.paused = true;

        if (this.memoryReceiver != null)
        {
            // Unregistering throws when the receiver was never registered, e.g. after openCamera
            // returned early; the exception is logged and the field cleared either way.
            try
            {
                unregisterReceiver(memoryReceiver);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            memoryReceiver = null;
        }

        // Close the camera now because other activities may need to use it.
        pauseCamera();

        locationProvider.disconnect();

        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The same result is offered to all three permission groups: storage after a shot resumes
        // savePhoto, storage after a video resumes importVideo, and location needs no follow-up
        // since takePicture checks it for each shot.
        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraShotTaken, requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested()
        {
            @Override
            public void onGranted()
            {
                savePhoto();
            }

            @Override
            public void onDenied()
            {

            }
        });

        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraVideoTaken, requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested()
        {
            @Override
            public void onGranted()
            {
                importVideo();
            }

            @Override
            public void onDenied()
            {

            }
        });

        PermissionUtil.handlePermissionResult(this, EnumUtils.EnumPermissions.locationCameraShotTaken, requestCode, permissions, grantResults, new PermissionUtil.OnPermissionRequested()
        {
            @Override
            public void onGranted()
            {

            }

            @Override
            public void onDenied()
            {

            }
        });
    }

    /**
     * Opens the camera and connects the location provider
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // openCamera clears paused, reopens the camera released in onPause and registers the
        // storage receiver again.
        openCamera();
        locationProvider.connect();
        // The review panel itself is hidden by resetReviewState when openCamera restarts the
        // preview on an existing surface.
        reviewMode = false;
    }

    public void onReviewDoneClicked(View v)
    {
        // Without storage permission, savePhoto waits for onRequestPermissionsResult.
        if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraShotTaken))
        {
            savePhoto();
        }

        else
        {
            PermissionUtil.requestPermissions(this, EnumUtils.EnumPermissions.writeAndReadStorageCameraShotTaken);
        }
    }

    public void onReviewRetakeClicked(View v)
    {
        // Restores the capture controls and restarts the preview stopped by the capture.
        resetReviewState();
        startPreview();

        AnalyticsTracker.trackEvent(this, "camera", "photo-taken-retake", null);

        //Stop the thread that's saving the photo to the album ( photo path )
        if (previewPictureThread != null && previewPictureThread.isAlive())
        {
            // The thread checks isInterrupted after decoding and after rotating, so an interrupt
            // before either point stops it before the file is written.
            previewPictureThread.interrupt();
        }

        //Delete it
        File file2Delete = new File(photoPath);
        // PreviewPictureThread sets photoPath when it starts; File.delete returns false without an
        // exception when nothing was written yet.
        file2Delete.delete();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Analytics session started here is stopped in onStop.
        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.activityStart(this);
        AnalyticsTracker.trackScreen(this, "camera");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker tracker = EasyTracker.getInstance(this);
        tracker.activityStop(this);
    }

    /**
     * On touch event
     *
     * @param v     . View
     * @param event . Motion Event
     * @return if the method has handled sending false otherwise
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Ignore the event while paused, without camera, before initialization or while taking a photo
        if (!paused && camera != null && cameraInitialized && cameraState != 3)
        {
            // if the parameters are still loading, return
            if (!parametersLoaded)
            {
                // Touch focus and zoom need loaded parameters; returning false leaves the event to
                // normal view handling.
                return false;
            }

            // ACTION_DOWN is 0 and ACTION_UP is 1, so only other actions, such as moves and
            // pointer down or up with index bits, take this gesture branch; a single-finger down
            // or up goes on to the touch-focus code below.
            if (event.getAction() > 1)
            {
                // Cancel any pending touch focus request
                mainHandler.removeMessages(MainHandler.MSG_CAMERA_FOCUS);

                // Masking drops the pointer index bits, so a second finger going down reads as
                // ACTION_POINTER_DOWN whatever its index.
                int action = event.getAction() & MotionEvent.ACTION_MASK;

                switch (action)
                {
                    // Stop the zoom if it's currently active and no more fingers are detected
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        // The 250 ms delay keeps pinchActive true while the last finger lifts, so
                        // ending a pinch does not also queue a touch focus.
                        mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_CLEAR_PINCH_EVENT_ACTIVE, 250);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // if a second pointer is still active.
                        if (pinchActive)
                        {
                            double distance = getPinchDistance(event);

                            // Zoom is ignored unless the preview is idle or focus has completed.
                            if (paused || !canTakePicture())
                            {
                                return true;
                            }

                            // Each step moves one zoom index, and only while no smooth zoom runs;
                            // e.g. with lastPinchDistance 200, a distance of 215 exceeds 210,
                            // raises zoomIndex by one and records 215, while 205 changes nothing.
                            if (cameraState != 0 && !paused && smoothZoomState == 0)
                            {
                                // If the pinch distance is changed, change the zoom index.
                                if (distance > (lastPinchDistance + 10.0D) && zoomIndex < maxZoom)
                                {
                                    zoomIndex++;
                                    // requestUpdate(2) sends only the zoom bit, applying it now or
                                    // once the camera is idle.
                                    requestUpdate(2);
                                    zoomControl.setZoomIndex(zoomIndex);
                                    lastPinchDistance = distance;
                                }
                                if (distance < (lastPinchDistance - 10.0D) && zoomIndex > 0)
                                {
                                    zoomIndex--;
                                    requestUpdate(2);
                                    zoomControl.setZoomIndex(zoomIndex);
                                    lastPinchDistance = distance;
                                    return true;
                                }
                            }
                            return true;
                        }
                        return true;
                    // We have 2 fingers on the screen.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // This starting distance is the reference for the 10-pixel threshold in
                        // the move branch.
                        lastPinchDistance = getPinchDistance(event);
                        pinchActive = true;
                        return true;
                }
                return true;
            }

            if (!pinchActive && !reviewMode)
            {
                // The event is copied with MotionEvent.obtain because the framework recycles the
                // original after dispatch; the 150 ms delay lets a second finger's pointer-down
                // remove this message, so starting a pinch does not also focus.
                Message msg = mainHandler.obtainMessage(MainHandler.MSG_CAMERA_FOCUS);
                msg.obj = MotionEvent.obtain(event);
                mainHandler.sendMessageDelayed(msg, 150);
                return true;
            }
        }
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

        // Make sure we have a surface in the holder before proceeding.
        if (holder.getSurface() == null)
        {
            return;
        }

        // Stored before the camera check so openCamera and startPreview can use it later even when
        // the camera is not open yet.
        surfaceHolder = holder;
        // We need to check this, surfaceChanged might be called before camera
        // is opened.
        if (camera == null)
            return;

        // Don't do anything if the activity is stopping.
        if (paused || isFinishing())
            return;

        // If preview has been already started, don't do it again.
        if (cameraState == 0)
        {
            // State 0 means no preview runs yet, so one is started on this surface.
            startPreview();
        }
        else
        {
            // With the preview running, orientation is refreshed only if the display rotation
            // changed, and the surface is attached only while it is being created.
            if (Util.getDisplayRotation(this) != displayOrientation)
            {
                updateOrientation();
            }

            if (holder.isCreating())
            {
                // Set preview display if the surface is being created. Preview was
                // already started.
                setPreviewDisplay(holder);
            }
        }
        // The first time, initCamera runs through the handler so this callback returns quickly;
        // later calls go through restartPreview, which needs the orientation listener created by
        // initCamera.
        if (!cameraInitialized)
        {
            mainHandler.sendEmptyMessage(MainHandler.MSG_INIT_CAMERA);
        }
        else
        {
            restartPreview();
        }

        // resetReviewState skips previewImage while it is still null, i.e. before the first
        // surfaceChanged.
        previewImage = (ImageView) findViewById(R.id.image_review);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

        // The camera stops drawing before the surface goes; a null surfaceHolder makes openCamera
        // leave init and restart to the next surfaceChanged.
        stopPreview();
        surfaceHolder = null;
    }

    /**
     * Show the available buttons for editing the picture
     */
    public final void showReviewControls()
    {
        // reviewMode stops onTouch from queuing touch focus; resetReviewState brings the hidden
        // controls back.
        reviewMode = true;

        Util.hideView(modeBar);
        Util.hideView(thumbnailView);
        Util.hideView(optionButton);
        Util.hideView(zoomControl);
        Util.hideView(flashModeButton);
        Util.hideView(switchCameraButton);

        Util.showView(reviewPanel);
    }

    /**
     * Saves the captured picture in the album
     */
    public final void savePhoto()
    {
        // The store thread receives the location from the last takePicture and the current time;
        // it waits for the preview thread to finish writing before adding EXIF and database rows.
        storeImageThread = new StoreImageThread(location, System.currentTimeMillis());
        storeImageThread.start();

        // The preview restarts at once while saving continues in the background.
        resetReviewState();
        startPreview();

        // An analytics event is sent only with a connection; either way a short in-app message
        // reports the save.
        if (ConnectionUtil.isConnected(connectivityManager))
        {
            AnalyticsTracker.trackEvent(this, "camera", "photo-taken-upload", null);

            AppMsg msg = AppMsg.makeText(this, getString(R.string.saved_photo_no_synced), AppMsg.STYLE_INFO);
            msg.show();

        }
        else
        {
            AppMsg msg = AppMsg.makeText(this, getString(R.string.saved_photo_synced), AppMsg.STYLE_CONFIRM);
            msg.show();
        }

        // Show the new picture as thumbnail
        BitmapRequestBuilder builder = Glide.with(this)
                .load(photoPath)
                .asBitmap();

        // Same uncached decode as the album thumbnail in onCreate, now from the new photoPath.
        builder.format(DecodeFormat.PREFER_RGB_565);
        builder.error(R.drawable.ic_placeholder);
        builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        builder.skipMemoryCache(true);
        builder.centerCrop();
        builder.into(thumbnailView);
    }

    /**
     * Start the preview.
     */
    public final void startPreview()
    {
        // Called from the preview thread, the main thread and requestUpdate; a paused or finishing
        // activity never starts a preview.
        if ( paused || isFinishing())
            return;

        focusManager.resetTouchFocus();

        camera.setErrorCallback(errorCallback);
        // If we're previewing already, stop the preview first
        boolean restartPrev = getResources().getBoolean(R.bool.camera_restart_preview);
        // A running preview is stopped first, except during capture (state 3) when the
        // camera_restart_preview resource is true; e.g. state 1 always stops, state 3 stops only
        // when that resource is false.
        if (cameraState != 0 && (!restartPrev || cameraState != 3))
            stopPreview();

        // surfaceHolder may still be null on the first call from onCreate; surfaceChanged attaches
        // the surface when it is being created.
        setPreviewDisplay(surfaceHolder);
        updateOrientation();

        // Skipped once onShutterPressed has set focusLocked.
        if (!focusLocked)
        {
            String focusMode = focusManager.getFocusMode();
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode))
            {
                camera.cancelAutoFocus();
            }

            focusManager.setAeAwbLock(false);
        }

        // -1 has every bit set, so all three update groups run and cameraParameters is refreshed
        // and written before the preview starts.
        applyUpdateFlags(-1);

        // Notify startPreviewThread to start the preview.
        synchronized (startPreviewThread)
        {
            // Object.notify needs the monitor held, hence the synchronized block on the same
            // thread object.
            startPreviewThread.notify();
        }

        try
        {
            // After a successful start the state becomes 1, enabling zoom and capture, and the
            // parameters are written once more.
            camera.startPreview();
            smoothZoomState = 0;
            setCameraState(1);
            focusManager.onPreviewStarted();
            camera.setParameters(cameraParameters);
        }
        catch (Exception ex)
        {
            // Any start failure releases the camera, opens the camera intent through
            // markCameraVisible and closes this screen.
            releaseCamera();
            markCameraVisible(this, true);
            finish();
        }
    }

    /**
     * Stops the preview and releases the camera
     */
    public final void pauseCamera()
    {
        // Order matters: stopPreview uses camera while the state is not 0, so it runs before
        // releaseCamera clears the field.
        stopPreview();
        // Close the camera now because other activities may need to use it.
        releaseCamera();
        cancelScreenOffTimer();
        // orientationListener exists only after initCamera has run.
        if (cameraInitialized)
        {
            orientationListener.disable();
        }
        // Pending init and hint messages are dropped so they cannot run against a released camera
        // after the pause.
        mainHandler.removeMessages(MainHandler.MSG_INIT_CAMERA);
        mainHandler.removeMessages(MainHandler.MSG_DISAPPEAR_HINT);
        focusManager.removeMessages();
    }

    /**
     * Stop the preview
     */
    public final void stopPreview()
    {
        // With no camera or a stopped preview only the bookkeeping runs; the state becomes 0 in
        // every case.
        if (camera != null && cameraState != 0)
        {
            camera.cancelAutoFocus();
            camera.stopPreview();
        }

        setCameraState(0);
        focusManager.onPreviewStopped();
    }

    /**
     * Set the preview fps range
     */
    @SuppressLint("NewApi")
    public final void setPreviewFpsRange()
    {
        // Takes the last entry of the supported range list as its min and max; older devices fall
        // back to the highest single frame rate, e.g. 15, 24 and 30 give 30.
        if (Build.VERSION.SDK_INT >= 9 && cameraParameters.getSupportedPreviewFpsRange() != null)
        {
            List<int[]> rates = cameraParameters.getSupportedPreviewFpsRange();
            int[] r = rates.get(rates.size() - 1);
            cameraParameters.setPreviewFpsRange(r[0], r[1]);
        }
        else
        {
            List<Integer> rates = cameraParameters.getSupportedPreviewFrameRates();
            if (rates != null)
            {
                int max = Collections.max(rates);
                cameraParameters.setPreviewFrameRate(max);
            }
        }

        // Video stabilization is switched off wherever the device reports support for it.
        String valstab = cameraParameters.get("video-stabilization-supported");
        if ("true".equals(valstab))
            cameraParameters.set("video-stabilization", "false");
    }

    /**
     * Apply the selected parameter
     */
    @SuppressLint("NewApi")
    public final void applyParameters()
    {

        // Focus areas are used only after loadParameters has run, and both area kinds need API 14.
        if (parametersLoaded && focusManager.getFocusAreas() != null)
        {
            if (Build.VERSION.SDK_INT >= 14)
                cameraParameters.setFocusAreas(focusManager.getFocusAreas());
        }

        if (focusManager.getMeteringAreas() != null && Build.VERSION.SDK_INT >= 14)
        {
            cameraParameters.setMeteringAreas(focusManager.getMeteringAreas());
        }

        // Set picture size
        Camera.Size old = cameraParameters.getPictureSize();

        // A stored size is split at the character with code 120 into width and height, each scaled
        // by the picture size factor; e.g. 1600 before and 1200 after it with factor 0.5 asks
        // CameraSettings for 800 by 600. With nothing stored the default size is chosen.
        String pictureSizeStr = comboPreferences.getString("pref_camera_picturesize_key", null);
        if ( pictureSizeStr == null)
        {
            CameraSettings.setDefaultPictureSize(this, cameraParameters);
        }
        else
        {
            List<Camera.Size> supported = cameraParameters.getSupportedPictureSizes();
            int index = pictureSizeStr.indexOf( 120 );

            float factor = settings.getPictureSizeFactor();
            CameraSettings.setPictureSize(supported, (int) (Integer.parseInt(pictureSizeStr.substring(0, index)) * factor), (int) (Integer.parseInt(pictureSizeStr.substring(index + 1)) * factor), cameraParameters);
        }

        Camera.Size size = cameraParameters.getPictureSize();

        // A different picture size stops a running preview and sets restartPreviewNeeded, which
        // requestUpdate acts on after applying its flags.
        if (!size.equals(old))
        {
            if (cameraState != 0)
            {
                stopPreview();
                restartPreviewNeeded = true;
            }
        }

        // Set a preview size that has the aspect ratio of the picture.
        previewFrame = (PreviewFrameLayout) findViewById(R.id.frame);
        String tempStr = "Rateo: " + ((double) size.width / (double) size.height) + " (" + size.width + "x" + size.height + ")";
        // The preview frame takes the picture's aspect ratio, e.g. 4000 by 3000 gives 1.333, and
        // the preview size is picked from the supported list for that ratio.
        double ratio = (double) size.width / size.height;
        previewFrame.setAspectRatio(ratio);

        List<Camera.Size> supported = cameraParameters.getSupportedPreviewSizes();

        Camera.Size optimalSize = Util.getOptimalPreviewSize(this, supported, ratio);
        Camera.Size original = cameraParameters.getPreviewSize();
        // If the preview size must change while a preview runs, the preview is stopped and started
        // again and this call returns; startPreview runs applyUpdateFlags(-1), which calls this
        // method again.
        if (!original.equals(optimalSize))
        {
            cameraParameters.setPreviewSize(optimalSize.width, optimalSize.height);

            if ( cameraState != 0)
            {
                stopPreview();
                startPreview();
                return;
            }

            // With no preview running, the new size and the zoom are written directly and the
            // parameters read back, so later steps work on the values the camera holds.
            applyZoom();
            camera.setParameters(cameraParameters);
            cameraParameters = camera.getParameters();
        }
        tempStr = "Preview size is " + optimalSize.width + "x" + optimalSize.height;

        // Set scene mode
        String valuesString = comboPreferences.getString("pref_camera_scenemode_key", getString(R.string.pref_camera_scenemode_default));
        List<String> supportedSceneModes = cameraParameters.getSupportedSceneModes();

        // A supported preferred scene mode is applied and reread at once; otherwise the camera's
        // current mode, or auto when it reports none, chooses the branch further down.
        if (containsString(valuesString, supportedSceneModes))
        {
            if (!cameraParameters.getSceneMode().equals(valuesString))
            {
                cameraParameters.setSceneMode(valuesString);
                camera.setParameters(cameraParameters);
                cameraParameters = camera.getParameters();
            }

        }
        else
        {
            valuesString = cameraParameters.getSceneMode();
            if (valuesString == null)
            {
                valuesString = Camera.Parameters.SCENE_MODE_AUTO;
            }
        }

        // focusType records whether focus happens before capture: 9 means yes and 10 means no.
        if (Util.isFocusBeforeCaptureSupported())
        {
            focusType = 9;
            focusManager.setFocusBeforeCapture(true);
        }
        else
        {
            focusType = 10;
            focusManager.setFocusBeforeCapture(false);
        }

        // The setting is a fraction scaled to percent; values outside 50 to 100 fall back to 80,
        // e.g. 0.9 gives 90, while 0.3 gives 30 and so 80.
        int jpegQuality = (int) ((settings.getJpegQuality() * 100));

        if (jpegQuality < 50 || jpegQuality > 100)
        {
            jpegQuality = 80;
        }

        cameraParameters.setJpegQuality(jpegQuality);

        int exposureComp = CameraSettings.readExposure(comboPreferences);
        // Set exposure compensation
        int max = cameraParameters.getMaxExposureCompensation();
        // An out-of-range stored exposure is not applied and the camera keeps its value; e.g. with
        // a range of -2 to 2, a stored 3 is skipped.
        if ((exposureComp >= cameraParameters.getMinExposureCompensation()) && (exposureComp <= max))
        {
            cameraParameters.setExposureCompensation(exposureComp);
        }

        // Flash, white balance and focus mode come from preferences only in auto scene mode; other
        // scene modes keep the camera's choices and the focus manager is told the focus mode they
        // set.
        if (Camera.Parameters.SCENE_MODE_AUTO.equals(valuesString))
        {
            // Set flash mode.
            valuesString = comboPreferences.getString("pref_camera_flashmode_key", getString(R.string.pref_camera_flashmode_default));
            List<String> supportedFlash = cameraParameters.getSupportedFlashModes();

            // flashModeIndex is resynced from preferences so the next flash button press moves on
            // from the stored mode.
            flashModeIndex = findFlashModeIndex();

            if (containsString(valuesString, supportedFlash))
            {
                cameraParameters.setFlashMode(valuesString);
            }

            else if (cameraParameters.getFlashMode() == null)
            {
                // When the camera reports no flash mode, the button loses its listener and the
                // field is nulled, so updateFlashIcon and setRotatablesOrientation skip it from
                // then on.
                if (flashModeButton != null)
                {
                    flashModeButton.setOnClickListener(null);
                    flashModeButton = null;
                }
            }

            // Set white balance parameter.
            valuesString = comboPreferences.getString("pref_camera_whitebalance_key", getString(R.string.pref_camera_whitebalance_default));
            List<String> wBalanceSupported = cameraParameters.getSupportedWhiteBalance();

            if (containsString(valuesString, wBalanceSupported))
            {
                cameraParameters.setWhiteBalance(valuesString);
            }
            // Clearing the override lets the focus manager report its own mode, which is then set
            // on the parameters.
            focusManager.overrideFocusMode(null);
            cameraParameters.setFocusMode(focusManager.getFocusMode());

            String defaultTimer = getResources().getString(R.string.pref_camera_timer_default);
            int seconds = Integer.valueOf(comboPreferences.getString("pref_camera_timer_key", defaultTimer));

        }
        else
        {
            focusManager.overrideFocusMode(cameraParameters.getFocusMode());
        }
    }

    /**
     * Checks if the current item of the list matches the desired string
     *
     * @param temp     . the string to check
     * @param supported . list of supported elements
     * @return true if is supported
     */
    public static boolean containsString(String temp, List<String> supported)
    {
        // A null list, which the camera API returns for an unsupported feature, counts as not
        // supported.
        if (supported != null && supported.indexOf(temp) >= 0)
            return true;

        return false;
    }

    /**
     * Set zoom attributes to the cameraParameters object
     */
    public final void applyZoom()
    {
        if (cameraParameters.isZoomSupported())
        {
            // -1 is treated as 0, the widest view.
            if (zoomIndex == -1)
            {
                zoomIndex = 0;
            }
            cameraParameters.setZoom(zoomIndex);
        }
    }

    /**
     * Release the camera
     */
    public final void releaseCamera()
    {
        // Dropping the reference and resetting the state to 0 makes openCamera open a new camera
        // on the next resume.
        if (camera != null)
        {
            CameraHolder.instance().release();
            camera.setZoomChangeListener(null);
            camera.setErrorCallback(null);
            camera = null;
            setCameraState(0);
            focusManager.onCameraReleased();
        }
    }

    /**
     * Open a new camera
     */
    public void openCamera()
    {
        // After a failed open this screen has already been redirected, so nothing is retried.
        if (cameraOpenFailed)
        {
            return;
        }

        this.paused = false;
        // Zoom restarts at 0 for the newly opened camera.
        this.zoomIndex = 0;

        // State 0 means no live preview, as after onPause, so the camera is opened and the preview
        // started on the main thread; on the first resume after onCreate the preview thread has
        // already set state 1 and this is skipped.
        if ( cameraState == 0)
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

                loadParameters();
                startPreview();
            }
            catch (Exception e)
            {
                cameraOpenFailed = true;
                markCameraVisible(this, true);
                finish();
                return;
            }
        }

        // Without a surface these steps wait for surfaceChanged, which makes the same choice.
        if (surfaceHolder != null)
        {
            // If first time initialization is not finished, send a message to do
            // it later. We want to finish surfaceChanged as soon as possible to let
            // user see preview first.
            if (!cameraInitialized)
            {
                mainHandler.sendEmptyMessage(MainHandler.MSG_INIT_CAMERA);
            }
            else
            {
                restartPreview();
            }
        }
        // Keeps the screen on for 120000 ms, two minutes, unless rescheduled.
        scheduleScreenOffTimer();
        // With a running preview, rotation is polled every 100 ms for 5 seconds so the preview
        // follows the display.
        if (cameraState == 1)
        {
            hintStartTime = SystemClock.uptimeMillis();
            mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_DISAPPEAR_HINT, 100);
        }

        // Media broadcasts carry a file data URI, so the filter also names the file scheme to
        // match them.
        IntentFilter memoryReceiverFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        memoryReceiverFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        memoryReceiverFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        memoryReceiverFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        memoryReceiverFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        memoryReceiverFilter.addDataScheme("file");

        registerReceiver(this.memoryReceiver, memoryReceiverFilter);
    }

    /**
     * Returns the the index of the current flash mode inside the list of available flash modes
     *
     * @return . The index
     */
    public final int findFlashModeIndex()
    {
        // Auto and any unknown stored value map to 0; e.g. "on" gives 1.
        String currentMode = comboPreferences.getString("pref_camera_flashmode_key", android.hardware.Camera.Parameters.FLASH_MODE_AUTO);

        for (int i = 0; i < flashModes.length; ++i)
        {
            if (currentMode.equals(flashModes[i]))
            {
                return i;
            }
        }

        return 0;
    }

    public final void resetReviewState()
    {
        reviewMode = false;

        Util.hideView(reviewPanel);

        Util.showView(modeBar);

        // Re-enables the shutter that onShutterPressed disabled for the capture.
        shutterButton.setEnabled(true);

        Util.showView(thumbnailView);

        if (showOptionButton)
        {
            Util.showView(optionButton);
        }

        Util.showView(zoomControl);

        Util.showView(flashModeButton);

        Util.showView(switchCameraButton);

        // The review image is cleared and hidden so the preview shows again.
        if (previewImage != null)
        {
            previewImage.setImageBitmap(null);
            previewImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads the camera parameters into the focus manager
     */
    public final void loadParameters()
    {
        // Without a camera the screen redirects and closes; a following startPreview returns
        // through its isFinishing check.
        if (camera == null)
        {
            markCameraVisible(this, true);
            finish();
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // parametersLoaded gates touch handling in onTouch and focus areas in applyParameters.
        focusManager.initializeParameters(parameters);
        parametersLoaded = true;
    }

    /**
     * Initialize variables that can optionally delayed
     * for performance improvements
     */
    @SuppressLint("NewApi")
    public final void initCamera()
    {

        // Do the first time initialization
        if (cameraInitialized)
            return;

        // Orientation tracking starts here; pauseCamera disables it and restartPreview enables it
        // again.
        orientationListener = new MyOrientationEventListener(this);
        orientationListener.enable();
        acquireMediaProvider();
        contentResolver = getContentResolver();
        modeBar = findViewById(R.id.mode_bar);
        modeBar.setVisibility(View.VISIBLE);
        shutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        shutterButton.setOnShutterButtonListener(this);
        surfaceView.setOnTouchListener(this);
        rotateLayout = (RotateLayout) findViewById(R.id.focus_rotate_layout);
        // Front-facing cameras get a mirrored focus overlay.
        boolean mirror = (CameraHolder.instance().getCameraInfo()[cameraId].facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        focusManager.initializeViews(rotateLayout, surfaceView, this, mirror, previewOrientation);
        Util.applyWindowSettings(this.getWindow(), getContentResolver());
        // Initialize zoom
        setupZoom();
        // Initialize the flash icon.
        restoreFlashMode();

        // The first-use hint message is posted after one second; any orientation reading in
        // MyOrientationEventListener removes it.
        if (parametersLoaded && comboPreferences.getBoolean("pref_camera_first_use_hint_shown_key", true))
        {
            mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_CHECK_CAMERA_HINT, 1000);
        }

        // Set before the idle handler is added; any later MSG_INIT_CAMERA returns at the check
        // above.
        cameraInitialized = true;

        // The idle handler returns false, so MessageQueue removes it after its first run once the
        // main queue is idle, and it does no work.
        addIdleHandler();
    }

    /**
     * Resumes the preview and handles some views update
     */
    public final void restartPreview()
    {
        // Restart the preview.
        orientationListener.enable();

        // Callers reach this only after initCamera, which created the listener enabled above; zoom
        // is rebuilt from fresh camera parameters.
        setupZoom();

        acquireMediaProvider();

        resetReviewState();
    }

    public final void setupZoom()
    {

        // Reads fresh parameters into cameraParameters; without zoom support the control is left
        // untouched.
        cameraParameters = camera.getParameters();

        if (!cameraParameters.isZoomSupported())
            return;

        zoomControl.setVisibility(View.VISIBLE);

        maxZoom = cameraParameters.getMaxZoom();
        zoomControl.setZoomMax(maxZoom);
        zoomControl.setZoomIndex(cameraParameters.getZoom());
        // With smooth zoom off, ZoomControl reports index changes, which setZoomIndexDelayed
        // applies one at a time.
        zoomControl.setSmoothZoomSupported( false);
        zoomControl.setOnZoomChangeListener(new ZoomChangeListener());

        camera.setZoomChangeListener(zoomListener);
    }

    public final boolean canTakePicture()
    {
        // True when the preview is idle or when the focus manager reports focus completed, even in
        // another state.
        return cameraState == 1 || focusManager.isFocusCompleted();
    }

    /**
     * Get a mediaProvider instance for querying the media directory
     */
    public final void acquireMediaProvider()
    {
        // restartPreview and initCamera both call this; the null check keeps a single client.
        if (mediaProviderClient == null)
        {
            mediaProviderClient = getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
        }
    }

    public final void scheduleScreenOffTimer()
    {
        // Replacing the pending message restarts the two-minute countdown, after which MainHandler
        // clears the keep-screen-on flag.
        mainHandler.removeMessages(MainHandler.MSG_CLEAR_SCREEN_DELAY);
        //Keep screen on while the camera is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_CLEAR_SCREEN_DELAY, 120000);
    }


    /**
     * Start capturing the video
     */
    public final void startVideoCapture()
    {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // With no app able to record video, a toast is shown and nothing else happens.
        if (videoIntent.resolveActivity(getPackageManager()) == null)
        {
            CustomToastUtil.showToastResource(this, R.string.error_no_video_camera, Toast.LENGTH_SHORT);
        }
        else
        {
            // The US locale keeps the digits ASCII; the file is named VID_ plus date and time in
            // yyyyMMdd_HHmmss form plus .mp4, inside mediaFolder.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String fileName = "VID_" + timeStamp + ".mp4";
            File temp = WSFolderUtil.getChildFile(mediaFolder, fileName);

            videoPath = temp.getAbsolutePath();

            // The recorder gets a content URI from this FileProvider authority instead of a raw
            // file path.
            Uri videoUri = FileProvider.getUriForFile(this, "com.elnorel.android.provider", temp);

            videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            // Request code 1 is the value onActivityResult checks.
            startActivityForResult(videoIntent, 1);
        }
    }

    /**
     * Cancels the screen off timer and lets the screen turn off
     */
    public final void cancelScreenOffTimer()
    {
        // Lets the system turn the screen off again; pauseCamera calls this.
        mainHandler.removeMessages(MainHandler.MSG_CLEAR_SCREEN_DELAY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Update the orientation of the display
     */
    public final void updateOrientation()
    {
        // The preview orientation follows from display rotation and camera id; camera must be
        // non-null here.
        displayOrientation = Util.getDisplayRotation(this);
        previewOrientation = Util.getDisplayOrientation(displayOrientation, cameraId);
        camera.setDisplayOrientation(previewOrientation);
    }

    //capture image methods
    public final void applyUpdateFlags(int updateFlag)
    {
        try
        {
            if (camera != null)
            {
                // Each pass starts from the camera's current values; e.g. flag 6 applies zoom and
                // the full set but not the recording hint.
                cameraParameters = camera.getParameters();

                if ((updateFlag & 1) != 0)
                {
                    CameraSettings.setRecordingHint(cameraParameters, false);
                    setPreviewFpsRange();
                }

                if ((updateFlag & 2) != 0)
                    applyZoom();

                if ((updateFlag & 4) != 0)
                    applyParameters();

                // Written back once after all selected groups; any failure, including rejected
                // parameters, is only logged.
                camera.setParameters(cameraParameters);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void requestUpdate(int updateFlag)
    {
        // Flags accumulate by OR, e.g. pending 2 plus a call with 4 gives 6.
        pendingUpdateFlags = pendingUpdateFlags | updateFlag;
        if (camera == null)
        {
            // With no camera the pending work is dropped.
            pendingUpdateFlags = 0;
            return;
        }
        if (canTakePicture())
        {
            if (autoFocusPending)
            {
                startPreview();
                autoFocusPending = false;
            }
            applyUpdateFlags(pendingUpdateFlags);
            pendingUpdateFlags = 0;
        }
        else if (!mainHandler.hasMessages(MainHandler.MSG_UPDATE_PARAMETERS))
        {
            // When the camera is busy, one retry is scheduled a second later;
            // MSG_UPDATE_PARAMETERS calls requestUpdate(0), which applies what has gathered or
            // reschedules.
            mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_UPDATE_PARAMETERS, 1000);
        }
        // Set by applyParameters after a picture size change; the restart picks up the new size.
        if (restartPreviewNeeded)
        {
            startPreview();
            restartPreviewNeeded = false;
        }
    }

    public final void setCameraState(int state)
    {
        // Zoom is allowed in states 0 and 1 and blocked while focusing or capturing.
        cameraState = state;
        switch (state)
        {
            case 0: // preview stopped
            case 1: // preview started, idle
                setZoomEnabled(true);
                break;

            case 2: // focus mode
            case 3: // taking picture
                setZoomEnabled(false);
                break;
        }
    }

    /**
     * Rotate the elements of main screen, icons, buttons, etc..
     *
     * @param orientation . Orientation of the mActivity
     */
    public final void setRotatablesOrientation(int orientation)
    {
        // Views not found yet, or the flash button after it was nulled, are null and skipped.
        Rotatable rotatable[] = new Rotatable[]{zoomControl, rotateLayout, flashModeButton, switchCameraButton, thumbnailView, optionButton};

        for (Rotatable rot : rotatable)
        {
            if (rot != null)
            {
                rot.setOrientation(orientation);
            }
        }
    }

    public final void scheduleOrientationSync(int delta)
    {
        // A countdown driven by MSG_SET_ORIENTATION_SYNC one second apart; e.g. starting from 3
        // posts 2, the calls with 2 and 1 each press and release focus, and the call with 0
        // reaches -1 and takes the picture.
        delta -= 1;
        try
        {
            if (delta < 0)
            {
                takePicture();
                onShutterPressed();
            }
            else
            {
                if (delta < 2)
                {
                    focusManager.onShutterDown();
                    focusManager.onShutterUp();
                }

                Message msg = Message.obtain();
                msg.arg1 = delta;
                msg.what = MainHandler.MSG_SET_ORIENTATION_SYNC;
                mainHandler.sendMessageDelayed(msg, 1000);
            }
        }
        catch (Exception ex)
        {
            // Any failure during the countdown redirects to the camera intent and closes.
            ex.printStackTrace();
            markCameraVisible(this, true);
            finish();
        }
    }

    /**
     * Add an idle handler so it executes something while there are no messages
     */
    public final void addIdleHandler()
    {

        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler()
        {
            @Override
            public final boolean queueIdle()
            {
                return false;
            }
        });
    }

    public final boolean canCapture()
    {
        return canTakePicture();
    }

    /**
     * Checks if there is enough space in the storage
     *
     * @return true if a photo can be stored in the SD card
     */
    public final boolean checkStorage()
    {
        // Negative values are Storage's status codes, each mapped to its own toast; at least
        // 50,000,000 bytes must be free, e.g. 40,000,000 shows the low-space toast and returns
        // false.
        long mAvailableSpace = Storage.getAvailableSpace(mediaFolder.getPath());

        int errId = -1;
        if (mAvailableSpace == -1L)
        {
            errId = R.string.no_storage_text;
        }
        else if (mAvailableSpace == -2L)
        {
            errId = R.string.preparing_sd;
        }
        else if (mAvailableSpace == -3L)
        {
            errId = R.string.access_sd_fail;
        }
        else if (mAvailableSpace < 50000000L)
        {
            errId = R.string.spaceIsLow_content;
        }

        if (errId != -1)
        {
            CustomToastUtil.showToastResource(this, errId, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    public static void saveToDatabase(Context context, long albumId, String filePath)
    {
        // Nothing to save without a file path
        if (TextUtils.isEmpty(filePath))
            return;

        // -1 means no row was inserted, and then no sync service starts.
        long mediaId = DBCommand.insertMedia(context, albumId, filePath, null, ElementGallery.TypeElementGallery.PICTURE, Media.TypeOriginMedia.CAMERA);

        if (mediaId != -1)
        {
            // The sync service runs as a foreground service with the new media id and the picture
            // type code.
            ContextCompat.startForegroundService(context, SyncIntent.buildElementIntent(mediaId, ElementGallery.TypeElementGallery.PICTURE.getCode(), context));
        }
    }

    public static void saveAndSync(Context context, long albumId, String path)
    {
        // Saving the database row is what starts the sync, so this only delegates.
        saveToDatabase(context, albumId, path);
    }

    @Override
    public void autoFocus()
    {
        try
        {
            // Skipped while capturing; state 2 blocks zoom until AutoFocusCallback or
            // cancelAutoFocus sets 1, and if autoFocus throws, the state stays as it was.
            if ( cameraState != 3)
            {
                autoFocusStartTime = System.currentTimeMillis();
                camera.autoFocus(autoFocusCallback);
                setCameraState(2);
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public boolean takePicture()
    {
        if ( cameraState != 3)
        {
            // A storage problem shows its toast from checkStorage and the capture is refused.
            if (camera == null || !checkStorage())
            {
                return false;
            }

            // JPEG rotation follows rawOrientation and the camera id.
            Util.setRotationParameter(cameraParameters, cameraId, rawOrientation);

            if (PermissionUtil.areAllGranted(this, EnumUtils.EnumPermissions.locationCameraShotTaken))
            {
                 location = locationProvider.getLastLocation();
            }
            else
            {
                location = null;
            }

            Util.setGpsParameters(cameraParameters, location);

            // A rejected parameter set is ignored and capture goes on with the values the camera
            // holds.
            try
            {
                camera.setParameters(cameraParameters);
            }
            catch (Exception ex)
            {

            }

            camera.startPreview();

            // Only shutter and JPEG callbacks are passed; raw and postview data are not requested.
            camera.takePicture(shutterCallback, null, null, new JpegPictureCallback());

            if (this.focusType == 9)
            {
                autoFocusPending = false;
            }

            // State 3 disables zoom and blocks touches, autofocus and more captures until
            // JpegPictureCallback sets 1.
            setCameraState(3);
            return true;
        }

        return false;
    }

    /**
     * Cancel the auto focus and apply the focus parameters.
     */
    @Override
    public void cancelAutoFocus()
    {

        // Reset the focus.
        camera.cancelAutoFocus();
        // Flag 4 reapplies the full parameter set, including the focus mode the focus manager now
        // reports.
        setCameraState(1);
        applyUpdateFlags(4);
    }

    @Override
    public void onShutterPressed()
    {
        // The focus manager hears every click, even while paused.
        focusManager.onShutterClicked();

        if (paused)
            return;

        // A press during focusing or capture only sets focusLocked; otherwise the focus manager
        // snaps and the shutter stays disabled until resetReviewState.
        if ( !focusManager.isFocusing() && cameraState != 3)
        {
            if (focusType == 9)
            {
                focusManager.setFocusBeforeCapture(true);
            }
            else
            {
                focusManager.setFocusBeforeCapture(false);
            }

            focusManager.doSnap();
            shutterButton.setEnabled(false);
        }

        else
        {
            focusLocked = true;
        }

    }

    @Override
    public void onShutterReleased()
    {

    }

    @Override
    public void onFocusReleased()
    {
        applyUpdateFlags(4);
    }

    public static void writeExifData(String path, long timestamp, double latitude, double longitude)
    {
        // A timestamp of -1 means no date-time tag; Calendar turns the millis into local time
        // fields for the EXIF text.
        String exifTime = null;
        if (timestamp != -1)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            // Calendar months are zero based, EXIF months are not
            exifTime = String.format(Locale.US, "%04d:%02d:%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        }

        try
        {
            ExifInterface exifInterface = new ExifInterface(path);
            // Make and model are fixed strings written to every photo.
            exifInterface.setAttribute( ExifInterface.TAG_MAKE, "Eversnap" );
            exifInterface.setAttribute( ExifInterface.TAG_MODEL, "Android" );

            if (exifTime != null)
            {
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, exifTime);
            }

            // -1 is the no-location sentinel from StoreImageThread; GPS is written only when
            // neither value equals it.
            if (latitude != -1 && longitude != -1)
            {
                PhotoUtility.writeGpsExif(exifInterface, latitude, longitude);
            }

            // Tags are saved into the file; an IOException is logged and leaves the photo without
            // them.
            exifInterface.saveAttributes();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the zoom view
     *
     * @param enabled true if it's allowed to zoom
     */
    public final void setZoomEnabled(boolean enabled)
    {
        // zoomControl is null until onCreate finds it, and setCameraState can run before that.
        if (zoomControl != null)
        {
            zoomControl.setEnabled(enabled);
        }
    }

    /**
     * Change the actual zooom index
     *
     * @param index . new zoom index
     */
    public final void setZoomIndexDelayed(int index)
    {
        if (paused)
        {
            return;
        }

        // Applied through requestUpdate(2), so a busy camera gets the index once it is idle.
        this.zoomIndex = index;
        requestUpdate(2);
    }

    /**
     * Enables or disables the in-app camera screens (photo and video)
     */
    public static void setCameraEnabled(Context context, boolean enabled)
    {
        // Applies the same state to both camera screens; DONT_KILL_APP keeps the process running
        // through the change.
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        for (Class<?> screen : new Class<?>[]{CameraActivity.class, VideoCamera.class})
        {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, screen), state, PackageManager.DONT_KILL_APP);
        }
    }

    public static void markCameraVisible(Context context, boolean switchMode)
    {
        SharedPreferences pref = ElnorelPref.getPreferences(context);
        // The flag is stored as true on every call; commit writes it before the camera intent
        // starts.
        pref.edit().putBoolean("is_camera_visible", true).commit();

        if ( switchMode )
        {
            Intent intent = IntentGalleryFactory.createCameraIntent(false);
            context.startActivity(intent);
        }
    }

    /**
     * Assign the surface to the camera preview
     *
     * @param holder . Surface holder
     */
    public final void setPreviewDisplay(SurfaceHolder holder)
    {
        try
        {
            // Any Throwable, not only IOException, releases the camera and redirects.
            camera.setPreviewDisplay(holder);
        }
        catch (Throwable ex)
        {
            releaseCamera();
            markCameraVisible(this, true);
            finish();
        }
    }

    public final void updateFlashIcon(String mode)
    {
        if (flashModeButton == null)
        {
            return;
        }

        // Modes other than the three constants leave the icon as it was, though the button is
        // still shown.
        String flashMode = mode.toLowerCase(Locale.getDefault());

        flashModeButton.setVisibility(View.VISIBLE);

        if ( Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode))
        {
            flashModeButton.setImageResource(R.drawable.ic_photo_flash_auto);
        }
        else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode))
        {
            flashModeButton.setImageResource(R.drawable.ic_photo_flash_on);
        }
        else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode))
        {
            flashModeButton.setImageResource(R.drawable.ic_photo_flash_off);
        }
    }

    @Override
    public void onFocusChanged(boolean b)
    {
        // Ignored while paused or capturing; a press also needs the camera ready to capture.
        if (paused || cameraState == 3 )
            return;

        if (b && !canCapture())
            return;

        if ( b )
        {
            focusManager.onShutterDown();
        }
        else
        {
            focusManager.onShutterUp();
        }
    }

    /**
     * Get the pinch distance to calculate zoom in/out
     *
     * @param event . Motion event
     * @return the distance between the first two pointers
     */
    public final double getPinchDistance(MotionEvent event)
    {

        if (event.getPointerCount() < 2)
        {
            return 0.0D;
        }

        // Euclidean distance between pointers 0 and 1, e.g. 30 and 40 pixels apart gives 50; fewer
        // than two pointers gives 0.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return Math.sqrt(x * x + y * y);
    }

    /**
     * Import the pictures having the File paths to the gallery
     *
     * @param filePathList . List containing the pictures path
     */
    public final void importFiles(List<String> filePathList)
    {

        // The import task gets the whole list, and each file is also added to the media store as a
        // video and announced with a NEW_VIDEO broadcast.
        GalleryImportTask.startImport(this, albumId, Media.TypeOriginMedia.CAMERA, filePathList, null);

        for (String path : filePathList)
        {
            Uri uri = PhotoUtility.insertVideoToMediaStore(contentResolver, path, 0, System.currentTimeMillis());
            sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", uri));
        }
    }

    @SuppressLint("NewApi")
    public class PreviewPictureThread extends Thread
    {

        public byte[] data;

        public PreviewPictureThread(byte[] data)
        {
            this.data = data;
        }

        @Override
        public void run()
        {
            // Named from the moment of writing, IMG_ plus date and time plus .jpg in mediaFolder;
            // photoPath is set before decoding so a retake can delete the file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String fileName = "IMG_" + timeStamp + ".jpg";
            File temp = new File(mediaFolder, fileName);

            int exifOrientation = Exif.getOrientation(data);
            photoPath = temp.getAbsolutePath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded at half width and height in RGB_565, e.g. 4000 by 3000 becomes 2000 by 1500;
            // the saved JPEG keeps this reduced size.
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inPreferQualityOverSpeed = false;

            Bitmap rotatedPicture = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            if (isInterrupted())
                return;

            float fRotate;

            Camera.CameraInfo cameraInfo = CameraHolder.instance().getCameraInfo()[cameraId];

            // Base rotation is 90 when the JPEG carries an EXIF orientation and minus
            // rawOrientation when it does not; e.g. back camera with EXIF and rawOrientation 90
            // gives 90 + 90 = 180.
            if (exifOrientation == -1)
            {
                fRotate = -rawOrientation;
            }
            else
                fRotate = 90;

            // Front cameras add 180 and subtract rawOrientation, back cameras add it; e.g. front
            // camera with EXIF and rawOrientation 90 gives 90 + 180 - 90 = 180.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                fRotate += 180;
            }

            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                fRotate -= rawOrientation;
            }
            else
            {
                fRotate += rawOrientation;
            }

            // Java's % keeps the sign, so -90 stays -90, which Matrix treats like 270; e.g. no
            // EXIF, back camera, rawOrientation 90 gives -90 + 90 = 0 and skips the rotation.
            fRotate = fRotate % 360;
            if (fRotate != 0)
            {
                Matrix matrix = new Matrix();
                // After decoding, outWidth and outHeight hold the decoded size, so the pivot is
                // the bitmap centre; front-camera pictures are also flipped horizontally, but only
                // inside this nonzero-rotation branch.
                matrix.setRotate(fRotate, options.outWidth / 2, options.outHeight / 2);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    matrix.postScale(-1, 1);
                }
                rotatedPicture = Bitmap.createBitmap(rotatedPicture, 0, 0, options.outWidth, options.outHeight, matrix, true);
            }
            if (isInterrupted())
                return;

            try
            {
                FileOutputStream fos = new FileOutputStream(temp);
                // Written at quality 100; a failure is only logged and may leave no file or a
                // partial one.
                rotatedPicture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final class ZoomListener implements Camera.OnZoomChangeListener
    {
        private ZoomListener()
        {
        }

        @Override
        public void onZoomChange(int newZoom, boolean stopped, Camera camera)
        {
            // Update the focus indicator.
            zoomIndex = newZoom;
            // Only the control and the cached cameraParameters change here; nothing is written to
            // the camera in this callback.
            zoomControl.setZoomIndex(newZoom);
            // Set zoom parameters asynchronously
            cameraParameters.setZoom(newZoom);

            if (stopped && smoothZoomState != 0)
            {
                // A stop request (target -1) or reaching the target ends the smooth zoom;
                // otherwise zooming restarts toward the target once.
                if (smoothZoomTarget == -1 || newZoom == smoothZoomTarget)
                {
                    // Got the last smooth zoom callback, doCancel flag
                    smoothZoomState = 0;
                }
                else
                {
                    // If the application smooth zoom to an invalid index,
                    // onZoomChange still be called. Only call startSmoothZoom once
                    // to avoid infinite recursion.
                    CameraActivity.this.camera.startSmoothZoom(smoothZoomTarget);
                    smoothZoomState = 1;
                }
            }
        }
    }

    /**
     * The users can change the zoom value when touching the seek bar in  touch event too
     * or touch event in surface view. This class is for the first one.
     */

    public class ZoomChangeListener implements ZoomControl.OnZoomChangedListener
    {
        private ZoomChangeListener()
        {
        }

        @Override
        public void onZoomValueChanged(int i)
        {
            if (paused)
                return;

            // Value 0 jumps to maxZoom and 1 to zero; any other value cancels the target and stops
            // a running smooth zoom, marking state 2.
            if (i == 0)
            {
                setZoomIndexDelayed(maxZoom);
            }
            else if (i == 1)
            {
                setZoomIndexDelayed(0);
            }
            else
            {
                smoothZoomTarget = -1;
                if (smoothZoomState == 1)
                {
                    smoothZoomState = 2;
                    camera.stopSmoothZoom();
                }
            }
        }

        @Override
        public void onZoomIndexChanged(int i)
        {
            setZoomIndexDelayed(i);
        }
    }

    public final class AutoFocusCallback implements Camera.AutoFocusCallback
    {
        private AutoFocusCallback()
        {
        }

        @Override
        public void onAutoFocus(boolean success, Camera paramCamera)
        {

            if (paused)
                return;

            // Measures how long the focus took since autoFocus recorded the start.
            autoFocusDuration = System.currentTimeMillis() - autoFocusStartTime;

            setCameraState(1);

            focusManager.onAutoFocus(success);
        }
    }

    public final class ShutterCallback implements Camera.ShutterCallback
    {
        private ShutterCallback()
        {
        }

        @Override
        public void onShutter()
        {
            focusManager.onShutter();
        }
    }

    public final class JpegPictureCallback implements Camera.PictureCallback
    {
        private JpegPictureCallback()
        {
        }

        @Override
        public void onPictureTaken(byte[] jpegData, Camera camera)
        {

            if (paused)
                return;

            // State 1 re-enables zoom while the review controls are shown.
            setCameraState(1);

            // Make sure the store image thread is not busy
            if (storeImageThread != null && storeImageThread.isAlive())
            {
                try
                {
                    // Waiting for the previous store thread keeps it from reading photoPath after
                    // the new preview thread overwrites it.
                    storeImageThread.join();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            //Interrupt previous running thread
            if (previewPictureThread != null && previewPictureThread.isAlive())
            {
                // A still-running preview thread from an earlier shot is interrupted so only the
                // newest picture is written.
                previewPictureThread.interrupt();
            }

            previewPictureThread = new PreviewPictureThread(jpegData);
            previewPictureThread.start();

            showReviewControls();
        }
    }

    public class CameraErrorCb implements Camera.ErrorCallback
    {
        private CameraErrorCb()
        {
        }

        @Override
        public void onError(int error, Camera camera)
        {
            // Error code 100 redirects to the camera intent and closes; error code 1 releases the
            // camera and shows an error but keeps the screen open.
            if (error == 100)
            {
                markCameraVisible(CameraActivity.this, true);
                CameraActivity.this.finish();
            }
            else if (error == 1)
            {
                pauseCamera();
                Util.showError(CameraActivity.this, R.string.cannot_connect_camera);
            }
        }
    }

    public class MainHandler extends Handler
    {

        /**
         * Message codes: 2 first-time init, 3 screen off, 4 deferred parameter update, 5
         * orientation poll, 6 first-use hint, 8 end of pinch, 9 touch focus and 10 countdown.
         */
        public static final int MSG_SET_ORIENTATION_SYNC = 10;
        private static final int MSG_INIT_CAMERA = 2;
        private static final int MSG_CLEAR_SCREEN_DELAY = 3;
        private static final int MSG_UPDATE_PARAMETERS = 4;
        private static final int MSG_DISAPPEAR_HINT = 5;
        private static final int MSG_CHECK_CAMERA_HINT = 6;
        private static final int MSG_CLEAR_PINCH_EVENT_ACTIVE = 8;
        private static final int MSG_CAMERA_FOCUS = 9;

        private MainHandler()
        {
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case MSG_INIT_CAMERA:
                    initCamera();
                    break;
                // Let the screen turn off (clear window FLAG_KEEP_SCREEN_ON)
                case MSG_CLEAR_SCREEN_DELAY:
                    // Ends the two-minute keep-screen-on window started by scheduleScreenOffTimer.
                    getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                //Update zoom and flash parameters
                case MSG_UPDATE_PARAMETERS:
                    // requestUpdate(0) adds no bits; it applies the pending ones or reschedules if
                    // the camera is still busy.
                    requestUpdate( 0 );
                    break;
                //End of the pinch gesture
                case MSG_CLEAR_PINCH_EVENT_ACTIVE:
                    pinchActive = false;
                    break;
                //Countdown step before taking the picture
                case MSG_SET_ORIENTATION_SYNC:
                    scheduleOrientationSync(msg.arg1);
                    break;
                //Touch focus
                case MSG_CAMERA_FOCUS:
                    // The copied event from onTouch is handed to the focus manager.
                    if (msg.obj != null)
                    {
                        // Update the focus
                        focusManager.onTouch((MotionEvent) msg.obj);
                    }
                    break;

                //Changes the orientation of the display
                case MSG_DISAPPEAR_HINT:
                {
                    // Re-posts itself every 100 ms until 5000 ms have passed since hintStartTime,
                    // about 50 polls.
                    if (Util.getDisplayRotation(CameraActivity.this) != displayOrientation)
                        updateOrientation();

                    if (SystemClock.uptimeMillis() - hintStartTime < 5000)
                        mainHandler.sendEmptyMessageDelayed(MSG_DISAPPEAR_HINT, 100);
                    break;
                }
            }
        }
    }

    /**
     * Chek the system messages for external storage status
     */
    public class MemoryReceiver extends BroadcastReceiver
    {
        private MemoryReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            // Eject, mount and scanner-finished re-check free space and toast any problem;
            // scanner-started shows a wait toast.
            if (action.equals(Intent.ACTION_MEDIA_EJECT))
            {
                checkStorage();
            }
            else if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
            {
                checkStorage();
            }
            else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
            {
                // Nothing to do when the SD card is unmounted
            }
            else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
            {
                CustomToastUtil.showToastResource(CameraActivity.this, R.string.wait, Toast.LENGTH_LONG);
            }
            else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
            {
                checkStorage();
            }

        }
    }

    public class StoreImageThread extends Thread
    {

        public final Location location;
        public final long timestamp;

        public StoreImageThread(Location paramUri, long timestamp)
        {
            this.location = paramUri;
            this.timestamp = timestamp;
        }

        @Override
        public void run()
        {
            super.run();

            //Wait for the preview thread to write the picture
            if (previewPictureThread != null && previewPictureThread.isAlive())
            {
                try
                {
                    previewPictureThread.join();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            // -1 marks a missing location, so writeExifData skips GPS and the media store gets -1
            // coordinates.
            double latitude = -1, longitude = -1;
            if (location != null)
            {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            writeExifData(photoPath, timestamp, latitude, longitude);

            // Adding to the device media store is on by default and can be turned off by the
            // save_images_locally preference.
            if (preferences.getBoolean("save_images_locally", true))
            {
                Uri uri = PhotoUtility.insertImageToMediaStore(contentResolver, photoPath, latitude, longitude, timestamp, null);
                Intent intent = new Intent("android.hardware.action.NEW_VIDEO", uri);
                sendBroadcast(intent);
            }

            // Adds the database row and starts the sync service for this picture.
            saveAndSync(CameraActivity.this, albumId, photoPath);
        }

    }

    /**
     * Listens for orientation changes
     */
    public class MyOrientationEventListener extends OrientationEventListener
    {

        public MyOrientationEventListener(Context context)
        {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                return;

            // The previous value is passed so Util.roundOrientation can round relative to it.
            rawOrientation = Util.roundOrientation(orientation, rawOrientation);
            // Display rotation change, so update if needed.
            int consensusRotation = rawOrientation + Util.getDisplayRotation(CameraActivity.this);

            // The sum of device orientation and display rotation, e.g. 90 plus 0 gives 90; views
            // rotate only when this sum changes.
            if (displayRotation != consensusRotation)
            {
                displayRotation = consensusRotation;
                setRotatablesOrientation(displayRotation);
            }

            // Any orientation reading cancels the pending first-use hint message.
            if (mainHandler.hasMessages(MainHandler.MSG_CHECK_CAMERA_HINT))
            {
                mainHandler.removeMessages(MainHandler.MSG_CHECK_CAMERA_HINT);
            }
        }
    }

}
