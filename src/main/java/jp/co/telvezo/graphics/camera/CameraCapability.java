package jp.co.telvezo.graphics.camera;

import android.hardware.Camera;
import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One camera a CameraCaptureSessionManager knows. The lens facing follows the manager's
 * convention, 0 front, 1 back, 2 external (USB), and not the one of Camera.CameraInfo, where
 * CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1. The camera id is the decimal text the
 * sessions parse back: the Camera id of a built-in camera, the device id of a USB camera.
 */
public class CameraCapability {

    private static final int LENS_FACING_FRONT = 0;
    private static final int LENS_FACING_BACK = 1;
    private static final int LENS_FACING_EXTERNAL = 2;

    private final String mCameraUuid;
    private final String mCameraId;
    private final int mLensFacing;

    public CameraCapability(int cameraId, Camera.CameraInfo info) {
        mCameraId = String.valueOf(cameraId);
        mLensFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? LENS_FACING_FRONT : LENS_FACING_BACK;
        mCameraUuid = createUuid("camera/" + mCameraId + "/" + mLensFacing);
    }

    public CameraCapability(UsbDevice device) {
        mCameraId = String.valueOf(device.getDeviceId());
        mLensFacing = LENS_FACING_EXTERNAL;
        mCameraUuid = createUuid("usb/" + device.getDeviceName() + "/" + device.getVendorId()
                + "/" + device.getProductId() + "/" + mCameraId);
    }

    /**
     * The same string instance is returned on every call.
     */
    public String getCameraUuid() {
        return mCameraUuid;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public int getLensFacing() {
        return mLensFacing;
    }

    private static String createUuid(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
