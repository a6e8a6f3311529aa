/*
 * Checks and requests runtime permissions against a list chosen for the running API level, so
 * checks, rationale queries and requests all work on the same set. Below API 23 permissions are
 * granted at install time, so the all-permission check and enumerateDeniedPermissions report
 * nothing missing there. enumerateDeniedPermissions is the shared core: it returns only the denied
 * entries, or null when none are denied. The request methods call the system only when that list
 * is non-null. Per-permission helpers check or request a single permission, and a separate
 * three-entry extension set, optionally with RECORD_AUDIO, is handled like the main list.
 */
package jp.co.telvezo.redhorse.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserPermissionUtils {

    /**
     * getAppPermissions returns this set below O.
     */
    public static final String[] APP_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Used from O up to, but not including, S, and adds READ_PHONE_STATE to the base set.
     */
    private static final String[] APP_PERMISSIONS_O = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Used from S up to, but not including, TIRAMISU, and adds BLUETOOTH_CONNECT, a permission
     * that exists only from S.
     */
    private static final String[] APP_PERMISSIONS_S = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * From TIRAMISU on, WRITE_EXTERNAL_STORAGE is never granted, so it is left out.
     */
    private static final String[] APP_PERMISSIONS_TIRAMISU = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * These three extension permission strings are checked and requested only through the two
     * methods that take includeRecordAudio.
     */
    private static final String[] SONY_SMARTEYEGLASS_PERMISSIONS = new String[] {
            "com.sonyericsson.extras.liveware.aef.EXTENSION_PERMISSION",
            "com.sony.smarteyeglass.permission.SMARTEYEGLASS",
            "com.sony.smarteyeglass.permission.CAMERA",
    };

    private static final String[] SONY_SMARTEYEGLASS_PERMISSIONS_WITH_RECORD_AUDIO;

    static {
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
        // RECORD_AUDIO is appended. The resulting four-entry array is built once, when the class
        // loads.
        final List<String> result = new ArrayList<>(Arrays.asList(SONY_SMARTEYEGLASS_PERMISSIONS));
        result.add(Manifest.permission.RECORD_AUDIO);
        SONY_SMARTEYEGLASS_PERMISSIONS_WITH_RECORD_AUDIO = result.toArray(new String[0]);
    }

    public static boolean hasAllPermissions(Context context) {
        // Below API 23 the method reports true without querying anything.
        if (isLollipopOrLower()) {
            return true;
        }
        for (String permission : getAppPermissions()) {
            // Returns at the first denied entry, so the order of the list does not change the
            // result.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteExternalStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below O the permission counts as granted, matching getAppPermissions, which adds
     * READ_PHONE_STATE only from O.
     */
    public static boolean hasReadPhoneStatePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * BLUETOOTH_CONNECT does not exist before S, so earlier levels count as granted.
     */
    public static boolean hasBluetoothConnectPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * True as soon as any permission in the current set needs a rationale. The system answers
     * false both for a permission never requested and for one the user chose not to be asked about
     * again, so false does not mean everything is granted.
     */
    public static boolean shouldShowRequestAllPermissionRationale(Activity activity) {
        boolean result = false;
        for (String permission : getAppPermissions()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean shouldShowRequestCameraPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }

    public static boolean shouldShowRequestAudioPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean shouldShowRequestWriteExternalStorageRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean shouldShowRequestReadPhoneState(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * True only when no entry is denied, and always true below API 23, where
     * enumerateDeniedPermissions returns null.
     */
    public static boolean hasSmartEyeglassPermissions(Context context, boolean includeRecordAudio) {
        return
                UserPermissionUtils.enumerateDeniedPermissions(context, includeRecordAudio? SONY_SMARTEYEGLASS_PERMISSIONS_WITH_RECORD_AUDIO: SONY_SMARTEYEGLASS_PERMISSIONS) == null;
    }

    /**
     * Only the denied subset is requested, so the result callback for requestCode lists just those
     * entries. Nothing is requested, and no callback arrives, when none are denied or the level is
     * below API 23.
     */
    public static void requestDeniedPermissions(Activity activity, int requestCode) {
        String[] permissions = enumerateDeniedPermissions(activity, getAppPermissions());
        if (permissions == null) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestDeniedSonySmartEyeglassPermissions(Activity activity, int requestCode, boolean includeRecordAudio) {
        final String[] permissions = enumerateDeniedPermissions(
                activity,
                includeRecordAudio? SONY_SMARTEYEGLASS_PERMISSIONS_WITH_RECORD_AUDIO : SONY_SMARTEYEGLASS_PERMISSIONS);
        if (permissions == null) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
    /**
     * Each single-permission request skips the system call when the permission is already granted,
     * so no result callback arrives in that case.
     */
    public static void requestCameraPermissions(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    public static void requestRecordAudioPermissions(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        }
    }

    public static void requestWriteExternalStoragePermissions(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    public static void requestPhoneStatePermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
        }
    }

    public static void requestBluetoothConnectPermission(Activity activity, int requestCode) {
        // Below S nothing is requested and no callback arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, requestCode);
            }
        }
    }
    public static void requestPostNotificationPermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        }
    }

    /**
     * Returns null, never an empty array, both below API 23 and when every entry is granted, so
     * callers test for null. Denied entries keep their input order.
     */
    public static String[] enumerateDeniedPermissions(Context context, final String[] permissions) {
        if (isLollipopOrLower()) {
            return null;
        }
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.size() == 0) {
            return null;
        }
        return deniedPermissions.toArray(new String[0]);
    }

    /**
     * Opens the system's details screen for this package, where the user can still grant
     * permissions after refusing to be asked again.
     */
    public static void startDetailsSettingsActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    private static boolean isLollipopOrLower() {
        // True for every level below API 23 (M), where runtime permission prompts do not exist.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Picks the set for the running API level; each newer set contains all entries of the older
     * ones, except WRITE_EXTERNAL_STORAGE from TIRAMISU on.
     */
    private static String[] getAppPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return APP_PERMISSIONS_TIRAMISU;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return APP_PERMISSIONS_S;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return APP_PERMISSIONS_O;
        } else {
            return APP_PERMISSIONS;
        }
    }
}
