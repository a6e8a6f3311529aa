/*
 * Stores and reads the user's camera choice as a plain int in the default SharedPreferences, and
 * exposes camera capability and parameter helpers that each hand the call straight on to
 * jp.co.telvezo.graphics.camera.CameraUtils. The preference methods and the forwarding methods
 * share no state with each other.
 */
package jp.co.telvezo.ocam;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.WindowManager;

/**
 * The camera the user chose (a code: 0 back, 1 front, 2 SmartEyeglass, 3 external USB), kept in
 * the default SharedPreferences, plus the Camera helpers of
 * {@link jp.co.telvezo.graphics.camera.CameraUtils}, to which they hand on.
 */
public class CameraUtils {

    /**
     * Also read by smarteyeglass.Constants.SELECTED_CAMERA and CameraSelectionDialogFragment.
     */
    private static final String PREFERENCE_KEY_SELECTED_CAMERA = "setting.selected.camera";

    public static int getSelectedCamera(Context context) {
        // Returns 0 when the key has never been written. Any int that setSelectedCamera stored
        // comes back as is, because values are not checked against the codes listed above.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREFERENCE_KEY_SELECTED_CAMERA, 0);
    }

    public static void setSelectedCamera(Context context, int camera) {
        // No range check is made, so any int is stored.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(PREFERENCE_KEY_SELECTED_CAMERA, camera);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A getSelectedCamera call right after this already sees the new value.
        editor.apply();
    }

    public static boolean hasBackCamera() {
        // Every helper below adds nothing of its own. Results, and any changes to the given
        // parameters, come from the graphics helper.
        return jp.co.telvezo.graphics.camera.CameraUtils.hasBackCamera();
    }

    public static boolean hasFrontCamera() {
        return jp.co.telvezo.graphics.camera.CameraUtils.hasFrontCamera();
    }

    public static int findFirstBackCameraId() {
        return jp.co.telvezo.graphics.camera.CameraUtils.findFirstBackCameraId();
    }

    public static int getDisplayOrientation(int cameraId, WindowManager windowManager) {
        return jp.co.telvezo.graphics.camera.CameraUtils.getDisplayOrientation(cameraId, windowManager);
    }

    public static boolean hasAutoFocus(Camera.Parameters parameters) {
        return jp.co.telvezo.graphics.camera.CameraUtils.hasAutoFocus(parameters);
    }

    public static boolean hasTorch(Camera.Parameters parameters) {
        return jp.co.telvezo.graphics.camera.CameraUtils.hasTorch(parameters);
    }

    public static void selectMaximumFpsRange(Camera.Parameters parameters) {
        jp.co.telvezo.graphics.camera.CameraUtils.selectMaximumFpsRange(parameters);
    }

    public static void selectMaximumPreviewSize(Camera.Parameters parameters) {
        jp.co.telvezo.graphics.camera.CameraUtils.selectMaximumPreviewSize(parameters);
    }

    public static void selectMaximumPictureSize(Camera.Parameters parameters) {
        jp.co.telvezo.graphics.camera.CameraUtils.selectMaximumPictureSize(parameters);
    }
}
