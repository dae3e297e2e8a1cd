package com.elnorel.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elnorel.android.R;
import com.elnorel.android.mixpanel.EnumMixPanel;
import com.elnorel.android.mixpanel.EverSnapMixPanel;
import com.elnorel.android.prefs.ElnorelPref;

/**
 * Preference keys are the full permission string plus a suffix, for example
 * "android.permission.CAMERA SystemDialog". Renaming a suffix loses every stored counter and flag.
 */
public class PermissionUtil {

    /** Suffix for systemDialog counters */
    public static String systemDialogSuffix = " SystemDialog";

    /** Suffix for eversnap counters */
    public static String eversnapDialogSuffix = " EversnapDialog";

    /** Suffix for hide forever flag */
    public static String hideForeverSuffix = " HideForever";

    /** Suffix for hide forever flag sent to mixpanel */
    public static String hideForeverSentSuffix = " HideForeverSent";

    /** Suffix for counting events */
    public static String eventSentSuffix = " Event sent";

    /**
     * Check that all permission is granted
     *
     * @param context Context
     * @param feature Permission for feature
     * @return true if has all permissions
     */
    public static boolean areAllGranted(Context context, EnumUtils.EnumPermissions feature) {
        // Starts true, so a feature with no mapped requirements (the default case) counts as fully
        // granted.
        boolean granted = true;

        String[] requirements;

        // Must list the same permissions per feature as requestPermissions. Otherwise a feature
        // can be reported as missing after its whole request was granted.
        switch (feature) {

            case readContactsInviteView:
                requirements = new String[]{
                        Manifest.permission.READ_CONTACTS
                };
                break;

            case writeAndReadStorageAddPhotos:
            case writeAndReadStorageEditButton:
            case writeAndReadStorageCameraVideoTaken:
            case writeAndReadStorageCameraShotTaken:
            case writeAndReadStorageCreateAlbum:
            case writeAndReadStorageDownloadElement:
            case writeAndReadStorageSharePhoto:
            case writeAndReadStorageStartSuggestedAlbumFragment:
                requirements = storagePermissions();
                break;

            case writeAndReadStorageCameraProfilePictureTaken:
                requirements = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                break;

            case startCameraFromImportActivity:
                requirements = new String[]{
                        Manifest.permission.CAMERA
                };
                break;

            case locationCameraVideoTaken:
            case locationCameraShotTaken:
                requirements = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                break;

            default:
                requirements = new String[0];
        }

        // Every permission is checked even after a denial, so each granted one still records an
        // Allow property.
        for (String perm : requirements) {
            int result = ContextCompat.checkSelfPermission(
                    context,
                    perm
            );

            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            } else {
                // The property name is the permission without its "android.permission." prefix,
                // for example "CAMERA".
                EverSnapMixPanel.setPermissionProperty(
                        context,
                        perm.replace("android.permission.", ""),
                        EnumMixPanel.PermissionChoose.Allow
                );
            }
        }

        return granted;
    }

    /**
     * Search for min value
     *
     * @param nums Values
     * @return Value of minimal value
     */
    public static int min(int[] nums) {
        // nums must hold at least one value, because an empty array throws
        // ArrayIndexOutOfBoundsException. requestPermissions and handlePermissionResult return
        // early on empty permission lists.
        int result = nums[0];

        for (int num : nums) {
            if (result > num) {
                result = num;
            }
        }

        return result;
    }

    /**
     * Just check that at least one of request has flag hide forever sent
     *
     * @param context     Context
     * @param permissions Permissions strings
     * @return True if at least one has hide forever sent flag
     */
    public static boolean isHideForeverSent(Context context, String[] permissions) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        for (String perm : permissions) {
            // One flagged permission is enough, so sets that share a permission also share this
            // flag.
            boolean hideForever = prefs.getBoolean(perm + hideForeverSentSuffix, false);

            if (hideForever) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get prefs before increase for each permission and take only minimal
     *
     * @param context     Context
     * @param permissions Permissions strings
     * @return Minimal value of event sent counts for permissions
     */
    public static int getMinEventCount(Context context, String[] permissions) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);

        // Counters are kept per permission, not per feature. The storage pair serves many
        // features, so events counted for one of them count for all. Example: stored counts 2 and
        // 1 return 1.
        int[] eventSent = new int[permissions.length];

        for (int i = 0; i < permissions.length; i++) {
            eventSent[i] = prefs.getInt(permissions[i] + eventSentSuffix, 0);
        }

        return min(eventSent);
    }

    /**
     * Set hide forever for set of permissions
     *
     * @param context     Context
     * @param permissions Permissions strings
     */
    public static void setHideForever(Context context, String[] permissions) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        for (String perm : permissions) {
            // Each key is written with its own apply(). Later reads from the same preferences see
            // the value at once, while the disk write happens in the background.
            prefs.edit().putBoolean(perm + hideForeverSuffix, true).apply();
        }
    }

    /**
     * Set hide forever sent for set of permissions
     *
     * @param context     Context
     * @param permissions Permissions strings
     */
    public static void setHideForeverSent(Context context, String[] permissions) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        for (String perm : permissions) {
            prefs.edit().putBoolean(perm + hideForeverSentSuffix, true).apply();
        }
    }

    /**
     * Add 1 to counters of event sent to mixpanel
     *
     * @param context     Context
     * @param permissions Permissions strings
     */
    public static void incrementEventCount(Context context, String[] permissions) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);

        int[] eventSent = new int[permissions.length];

        for (int i = 0; i < permissions.length; i++) {
            // A missing key reads as 0, so the first increment stores 1.
            eventSent[i] = prefs.getInt(permissions[i] + eventSentSuffix, 0);
            eventSent[i]++;
            prefs.edit().putInt(permissions[i] + eventSentSuffix, eventSent[i]).apply();
        }
    }

    /**
     * Just check that at least one of request has flag hide forever
     *
     * @param context     Context
     * @param permissions Permissions strings
     * @return True if at least one has hide forever flag
     */
    public static boolean isHideForever(Context context, String[] permissions) {
        SharedPreferences prefs = ElnorelPref.getPreferences(context);
        for (String perm : permissions) {
            boolean hideForever = prefs.getBoolean(perm + hideForeverSuffix, false);

            if (hideForever) {
                return true;
            }
        }

        return false;
    }

    /**
     * Request permissions for current screen
     *
     * @param activity    Activity
     * @param requestCode Custom code
     */
    public static void requestPermissions(Activity activity, EnumUtils.EnumPermissions requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // runtime permissions are not used before Android 6.0
            return;
        }

        // default permission group
        String group = "android.permission-group.STORAGE";

        // get code
        int code = requestCode.getCode();

        String[] permissions;
        String message;

        // Each case sets the permissions to ask for, the dialog text and, where it differs from
        // STORAGE, the group named in the settings instructions.
        switch (requestCode) {

            case readContactsInviteView:
                group = "android.permission-group.CONTACTS";
                permissions = new String[]{
                        Manifest.permission.READ_CONTACTS
                };
                message = activity.getString(R.string.dialog_permission_message_read_contacts_invite_view);
                break;

            case writeAndReadStorageCreateAlbum:
            case writeAndReadStorageAddPhotos:
            case writeAndReadStorageCameraVideoTaken:
                permissions = storagePermissions();
                message = activity.getString(R.string.dialog_permission_message_write_and_read_storage_add_photos);
                break;

            case writeAndReadStorageSharePhoto:
                permissions = storagePermissions();
                message = activity.getString(R.string.dialog_permission_message_write_and_read_storage_share_photo);
                break;

            case writeAndReadStorageEditButton:
                permissions = storagePermissions();
                message = activity.getString(R.string.dialog_permission_message_write_and_read_storage_edit_button);
                break;

            case writeAndReadStorageCameraShotTaken:
            case writeAndReadStorageDownloadElement:
                permissions = storagePermissions();
                message = activity.getString(R.string.dialog_permission_message_write_and_read_storage_download_element);
                break;

            case writeAndReadStorageCameraProfilePictureTaken:
                group = "android.permission-group.CAMERA";
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                message = activity.getString(R.string.dialog_permission_message_camera_start_camera);
                break;

            case startCameraFromImportActivity:
                group = "android.permission-group.CAMERA";
                permissions = new String[]{
                        Manifest.permission.CAMERA
                };
                message = activity.getString(R.string.dialog_permission_message_camera_start_camera);
                break;

            case locationCameraVideoTaken:
            case locationCameraShotTaken:
                group = "android.permission-group.LOCATION";
                permissions = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                message = activity.getString(R.string.dialog_permission_message_location_locationCameraShotTaken);
                break;


            case writeAndReadStorageStartSuggestedAlbumFragment:
                permissions = storagePermissions();
                message = activity.getString(R.string.dialog_permission_message_write_and_read_storage_suggested_album);
                break;

            // Unmapped features get no permissions, which ends the method below without any
            // dialog.
            default:
                permissions = new String[0];
                message = "";
        }

        // check for empty array
        if (permissions.length == 0) {
            // just skip that :)
            return;
        }

        // current state
        boolean granted = true;

        // check for Android API check permission request
        for (String perm : permissions) {
            // All permissions are checked, and one missing is enough to request the whole set
            // again.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    perm
            ) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        // already granted
        if (granted) {
            // no more event`s needed
            return;
        }

        // Should we show an explanation?
        boolean shouldShowExplanation = false;

        // check do we need make rationale
        for (String perm : permissions) {
            // If any single permission asks for a rationale, the app's own dialog is shown instead
            // of going straight to the system one.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                shouldShowExplanation = true;
            }
        }

        // Only one counter family moves per call: the own-dialog counter here, the system-dialog
        // counter in the other branch. There, a system count above 1 marks the set as hide-forever
        // and shows the settings dialog, and the system request is still made. Example: the first
        // attempt stores 1 with no settings dialog, and the second stores 2 and shows it.
        if (shouldShowExplanation) {
            // increment counters, pass false because we show our own dialog
            updateRequestCounts(activity, permissions, false);
            showRationaleDialog(activity, permissions, code, message);
        } else {

            // increment counters, pass true because we show system dialog
            int[] counts = updateRequestCounts(activity, permissions, true);

            // system dialog was already shown before, it may be hidden forever
            if (max(counts) > 1) {

                // simplify group name
                String groupSimple = group.replace("android.permission-group.", "");

                // concrete instructions
                String ways = message + "\n\n" +
                        "1) " + activity.getString(R.string.dialog_permission_text_settings) + "\n" +
                        "2) " + activity.getString(R.string.dialog_permission_text_permission) + "\n" +
                        "3) " + activity.getString(R.string.dialog_permission_text_turn_on_permission, groupSimple);

                // marked as hide forever
                setHideForever(activity, permissions);

                // show settings dialog
                showSettingsDialog(activity, ways);
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    code);
        }
    }

    /**
     * Show dialog with info to google play settings application manager
     *
     * @param context Context
     * @param message Text to show in dialog
     */
    public static void showSettingsDialog(final Activity context, String message) {
        // An empty message shows no dialog.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_permission_title_settings);
        builder.setMessage(message);

        builder.setNegativeButton(R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(
                R.string.dialog_permission_text_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package name is fixed here and must match the installed application
                        // id for this to open this app's settings page.
                        intent.setData(Uri.parse("package:com.elnorel.android"));

                        context.startActivity(intent);

                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Show explanation for permissions groups
     *
     * @param c       Context
     * @param message Text to show in dialog
     */
    public static void showRationaleDialog(final Activity c,
                                           final String[] permissions,
                                           final int requestCode,
                                           String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.dialog_permission_title_settings);
        builder.setMessage(message);

        // Cancel sends no request, so no permission result follows and the listener receives no
        // call.
        builder.setNegativeButton(R.string.common_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(
                R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    // Uses the same permissions and request code, so the result reaches
                    // handlePermissionResult like a direct request.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request the permission again.
                        ActivityCompat.requestPermissions(
                                c,
                                permissions,
                                requestCode);

                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Search for max value
     *
     * @param nums Values
     * @return Value of max value
     */
    public static int max(int[] nums) {
        // Same precondition as min(): nums must not be empty.
        int result = nums[0];

        for (int val : nums) {
            if (result < val) {
                result = val;
            }
        }

        return result;
    }


    /**
     * Update counters for system dialog / eversnap dialog
     *
     * @param context       Context
     * @param permissions   Permissions strings
     * @param increaseParam True to increase system dialog counters, false for eversnap dialog counters
     * @return System dialog counters after the update
     */
    public static int[] updateRequestCounts(Activity context, String[] permissions, boolean
            increaseParam) {
        // Reads both counters but increments only one. The returned system counts are the stored
        // values, whether or not they were just increased.
        SharedPreferences prefs = ElnorelPref.getPreferences(context);

        int[] counts = new int[permissions.length];
        int[] eversnapCounts = new int[permissions.length];

        for (int i = 0; i < permissions.length; i++) {
            counts[i] = prefs.getInt(permissions[i] + systemDialogSuffix, 0);
            eversnapCounts[i] = prefs.getInt(permissions[i] + eversnapDialogSuffix, 0);

            // save it
            if (increaseParam) {
                counts[i]++;
                prefs.edit().putInt(permissions[i] + systemDialogSuffix, counts[i]).apply();
            } else {
                eversnapCounts[i]++;
                prefs.edit().putInt(permissions[i] + eversnapDialogSuffix, eversnapCounts[i]).apply();
            }
        }

        return counts;
    }

    /**
     * Append permissions for write / read storage
     *
     * @return Permissions list
     */
    public static String[] storagePermissions() {
        String[] permissions;
        // READ_EXTERNAL_STORAGE exists from API 16 (Jelly Bean) on, so older versions ask only for
        // write access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        return permissions;
    }

    /**
     * Get eversnap dialog counters for each permission
     *
     * @param context     Context
     * @param permissions Permissions strings
     * @return Eversnap dialog counters for permissions
     */
    public static int[] getRationaleCounts(Context context, String[] permissions) {
        // Read only. Unlike updateRequestCounts, this changes no counter.
        int[] counts = new int[permissions.length];

        SharedPreferences prefs = ElnorelPref.getPreferences(context);

        for (int i = 0; i < permissions.length; i++) {
            counts[i] = prefs.getInt(permissions[i] + eversnapDialogSuffix, 0);
        }

        return counts;
    }

    /**
     * Customized method handlePermissionResult to call exactly one callback
     *
     * @param ctx          Context
     * @param feature      Requested feature
     * @param requestCode  Request code
     * @param permissions  Permissions used
     * @param grantResults Results
     * @param listener     Listener for callbacks
     */
    public static void handlePermissionResult(Context ctx, EnumUtils.EnumPermissions feature, int
            requestCode, String[] permissions, int[] grantResults, OnPermissionRequested listener) {
        // The system can deliver empty arrays when a request is interrupted. This returns without
        // calling the listener.
        if (permissions.length == 0) {
            // just skip that :)
            return;
        }

        // event type
        EnumMixPanel.PermissionType eventType =
                EnumMixPanel.PermissionType.Unknown;
        EnumMixPanel.PermissionLocation eventLocation =
                EnumMixPanel.PermissionLocation.Unknown;

        // A result carrying another feature's code is ignored, again without calling the listener.
        if (requestCode != feature.getCode()) {
            // exit if code invalid
            return;
        }

        // set flag for success result by default, check each param
        boolean granted = true;
        // Every result must be granted. An empty grantResults with a non-empty permissions array
        // counts as granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        // get counts before update
        int[] rationaleCounts = getRationaleCounts(ctx, permissions);

        // get min from a set
        int clickCount = min(rationaleCounts);

        // Determine event type and event location
        switch (feature) {
            // Features not listed keep type and location Unknown.
            case locationCameraVideoTaken:
                eventType = EnumMixPanel.PermissionType.Location;
                eventLocation = EnumMixPanel.PermissionLocation.CameraVideoUpload;
                break;

            case locationCameraShotTaken:
                eventType = EnumMixPanel.PermissionType.Location;
                eventLocation = EnumMixPanel.PermissionLocation.CameraPhotoUpload;
                break;

            case readContactsInviteView:
                eventType = EnumMixPanel.PermissionType.Contacts;
                eventLocation = EnumMixPanel.PermissionLocation.InviteActivity;
                break;

            case startCameraFromImportActivity:
                eventType = EnumMixPanel.PermissionType.Camera;
                eventLocation = EnumMixPanel.PermissionLocation.CameraButton;
                break;

            case writeAndReadStorageAddPhotos:
                eventType = EnumMixPanel.PermissionType.Storage;
                eventLocation = EnumMixPanel.PermissionLocation.AddPhotosBottomBar;
                break;

            case writeAndReadStorageCameraProfilePictureTaken:
                eventType = EnumMixPanel.PermissionType.Camera;
                eventLocation = EnumMixPanel.PermissionLocation.ProfilePicture;
                break;

            case writeAndReadStorageCameraShotTaken:
                eventType = EnumMixPanel.PermissionType.Camera;
                eventLocation = EnumMixPanel.PermissionLocation.CameraPhotoUpload;
                break;

            case writeAndReadStorageCameraVideoTaken:
                eventType = EnumMixPanel.PermissionType.Camera;
                eventLocation = EnumMixPanel.PermissionLocation.CameraVideoUpload;
                break;

            case writeAndReadStorageCreateAlbum:
                eventType = EnumMixPanel.PermissionType.Storage;
                eventLocation = EnumMixPanel.PermissionLocation.CreateAlbum;
                break;

            case writeAndReadStorageDownloadElement:
                eventType = EnumMixPanel.PermissionType.Storage;
                eventLocation = EnumMixPanel.PermissionLocation.Download;
                break;

            case writeAndReadStorageEditButton:
                eventType = EnumMixPanel.PermissionType.Storage;
                eventLocation = EnumMixPanel.PermissionLocation.EditButton;
                break;

            case writeAndReadStorageSharePhoto:
                eventType = EnumMixPanel.PermissionType.Storage;
                eventLocation = EnumMixPanel.PermissionLocation.SharePhotoView;
                break;

            case writeAndReadStorageStartSuggestedAlbumFragment:
                eventType = EnumMixPanel.PermissionType.Storage;
                eventLocation = EnumMixPanel.PermissionLocation.SuggestedAlbumFragment;
                break;
        }

        // clickCount is the smallest own-dialog count across the set, read before any counter
        // changes. A grant resets the system-dialog counters to 0, so a later denial starts again
        // from 1. The hide-forever flags and own-dialog counters are left as they are.
        if (granted) {
            // select type
            EnumMixPanel.PermissionChoose action =
                    EnumMixPanel.PermissionChoose.Allow;

            // Reset counters
            SharedPreferences prefs = ElnorelPref.getPreferences(ctx);
            for (String perm : permissions) {
                prefs.edit().putInt(perm + systemDialogSuffix, 0).apply();

                // Mix panel
                String permStripped = perm.replace("android.permission.", "");
                EverSnapMixPanel.setPermissionProperty(ctx, permStripped, action);
            }

            int eventCount = getMinEventCount(ctx, permissions);

            // At most two events are tracked per permission set, while the smallest stored event
            // count is below 2. A DenyForever event also raises this count.
            if (eventCount < 2) {
                EverSnapMixPanel.trackPermission(
                        ctx,
                        eventType,
                        eventLocation,
                        clickCount,
                        action
                );

                // increment it
                incrementEventCount(ctx, permissions);
            }

            // listener must be non-null. It gets exactly one call on every path past the request
            // code check.
            listener.onGranted();
        } else {
            // check hide forever flag
            boolean hideForever = isHideForever(ctx, permissions);

            // requestPermissions sets this flag once the system dialog has been asked for more
            // than once without a grant.
            if (hideForever) {
                boolean hideForeverSent = isHideForeverSent(ctx, permissions);
                // DenyForever is tracked once per set, because the sent flag is set right after
                // and nothing in this class clears it.
                if (!hideForeverSent) {
                    EnumMixPanel.PermissionChoose action =
                            EnumMixPanel.PermissionChoose.DenyForever;

                    for (String perm : permissions) {
                        String permStripped = perm.replace("android.permission.", "");
                        EverSnapMixPanel.setPermissionProperty(ctx, permStripped, action);
                    }

                    // track
                    EverSnapMixPanel.trackPermission(
                            ctx,
                            eventType,
                            eventLocation,
                            clickCount,
                            action
                    );

                    // increment it
                    incrementEventCount(ctx, permissions);

                    // tracked
                    setHideForeverSent(ctx, permissions);
                }
            } else {
                EnumMixPanel.PermissionChoose action =
                        EnumMixPanel.PermissionChoose.Deny;

                // get min event count
                int eventCount = getMinEventCount(ctx, permissions);

                // Same two-event limit as the grant path. The count is shared with Allow events,
                // so two earlier Allow events leave no room for Deny events.
                if (eventCount < 2) {
                    EverSnapMixPanel.trackPermission(
                            ctx,
                            eventType,
                            eventLocation,
                            clickCount,
                            action
                    );

                    // increment it
                    incrementEventCount(ctx, permissions);
                }

            }

            // Also reached when hide-forever was already reported, so every denial still reaches
            // the listener.
            listener.onDenied();
        }
    }

    /**
     * Event`s about permission request (accept / deny)
     */
    public interface OnPermissionRequested {
        /**
         * Accept situation
         */
        void onGranted();

        /**
         * Deny situation
         */
        void onDenied();
    }
}
