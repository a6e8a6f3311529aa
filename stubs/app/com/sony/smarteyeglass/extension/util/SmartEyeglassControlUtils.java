// Stand-in for the Sony SmartEyeglass SDK's SmartEyeglassControlUtils
// (com.sony.smarteyeglass.extension.util). The glasses are a device that cannot be had here: the
// camera is the stand-in SmartEyeglassDevice, which hands each JPEG frame the run gives it to the
// listener of every started camera.
package com.sony.smarteyeglass.extension.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sony.smarteyeglass.SmartEyeglassDevice;

public class SmartEyeglassControlUtils {
    private static final String CAMERA_PERMISSION = "com.sony.smarteyeglass.permission.CAMERA";

    private final String hostAppPackageName;
    private final SmartEyeglassEventListener listener;
    private int requiredApiVersion = 1;
    private Context context = null;
    private int recordingMode = -1;
    private boolean cameraStarted = false;

    public SmartEyeglassControlUtils(String hostAppPackageName, SmartEyeglassEventListener listener) {
        this.hostAppPackageName = hostAppPackageName;
        this.listener = listener;
    }

    public void setRequiredApiVersion(int version) {
        requiredApiVersion = version;
    }

    /**
     * Connects to the host app; a host below the required API version refuses, and the utils stay
     * inactive.
     */
    public void activate(Context context) {
        if (SmartEyeglassDevice.HOST_APP_PACKAGE.equals(hostAppPackageName)
                && requiredApiVersion <= SmartEyeglassDevice.SMARTEYEGLASS_API_LEVEL) {
            this.context = context;
        }
    }

    public void deactivate() {
        if (cameraStarted) {
            stopCamera();
        }
        context = null;
    }

    public void setCameraMode(int jpegQuality, int resolution, int recordingMode) {
        this.recordingMode = recordingMode;
    }

    public void startCamera() throws ControlCameraException {
        if (cameraStarted) {
            throw new IllegalStateException("camera is already started");
        }
        if (context == null || !SmartEyeglassDevice.isConnected()) {
            throw new ControlCameraException("SmartEyeglass is not connected");
        }
        if (context.checkCallingOrSelfPermission(CAMERA_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            throw new ControlCameraException("no permission " + CAMERA_PERMISSION);
        }
        if (recordingMode < 0) {
            throw new ControlCameraException("camera mode is not set");
        }
        cameraStarted = true;
        SmartEyeglassDevice.startCamera(listener);
    }

    public void stopCamera() {
        if (!cameraStarted) {
            throw new IllegalStateException("camera is not started");
        }
        cameraStarted = false;
        SmartEyeglassDevice.stopCamera(listener);
    }

    public void setPowerMode(int mode) {
        SmartEyeglassDevice.setPowerMode(mode);
    }
}
