/*
 * Checks under Robolectric that CameraCapability turns a camera's facing into the manager's facing
 * value and gives each camera its own UUID, and that CameraCaptureSessionManager finds the back
 * and front cameras among those the shadowed Camera reports.
 */
package jp.co.telvezo.graphics.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraCapabilityTest {

    @Test
    public void facingOfCameraInfoIsTurnedIntoTheManagersFacing() {
        CameraCapability back = new CameraCapability(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        CameraCapability front = new CameraCapability(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        CameraCapability usb = new CameraCapability(usbCamera());

        // The expected values: a back camera maps to 1, a front one to 0 and a USB camera to 2.
        assertEquals(1, back.getLensFacing());
        assertEquals(0, front.getLensFacing());
        assertEquals(2, usb.getLensFacing());
        assertEquals("1", front.getCameraId());
        assertNotEquals(back.getCameraUuid(), front.getCameraUuid());
        assertNotEquals(back.getCameraUuid(), usb.getCameraUuid());
    }

    @Test
    public void managerFindsTheBackAndFrontCamerasTheDeviceReports() {
        // The front camera gets id 0 and the back one id 1, so a lookup that went by id order
        // instead of facing would fail the asserts below.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        CameraCaptureSessionManager manager = new CameraCaptureSessionManager(
                new InternalCameraCaptureSession(RuntimeEnvironment.getApplication(), null));
        try {
            assertEquals("1", cameraId(manager, manager.findFirstBackCameraUuid()));
            assertEquals("0", cameraId(manager, manager.findFirstFrontCameraUuid()));
        } finally {
            // Released in finally so a failed assert does not leave the manager alive for later
            // tests.
            manager.destroy();
        }
    }

    /**
     * Maps a UUID back to its camera id by a linear scan; an unknown or null uuid yields null,
     * which fails the equality asserts.
     */
    private static String cameraId(CameraCaptureSessionManager manager, String uuid) {
        for (CameraCapability capability : manager.getCameraCapabilityList()) {
            if (capability.getCameraUuid().equals(uuid)) {
                return capability.getCameraId();
            }
        }
        return null;
    }

    private static Camera.CameraInfo info(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    private static UsbDevice usbCamera() {
        // Answers the same serial for any package name; build() receives this reader as the
        // device's serial source.
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        };
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1, "Stand-in",
                "UVC camera", "1.00", new UsbConfiguration[0], "0001", false, false, false, false, true)
                .build(serial);
    }
}
