/*
 * Checks that choosing the USB camera in the settings screen makes the photo screen show that
 * camera's frames. Before each test the process state is reset, the local server started, and a
 * back and a front camera registered. The test then plugs in a USB camera and waits for the
 * settings spinner to list it. It selects that entry, closes the screen and checks the stored
 * choice. Finally it walks through the EULA and the login to the photo screen and feeds blue
 * frames until the preview centre is blue.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Spinner;

import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;

import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraChoiceTest {

    @Before
    public void startServer() throws IOException {
        // Clears the static upload client and grants the camera and phone permissions before the
        // server starts, so each test begins as a new process would.
        CameraWalk.freshProcess();
        HostRun.startServer();
        HostRun.registerBackCamera();
        // Together with the back camera HostRun registers, this front camera at index 1 gives the
        // two built-in entries the spinner is expected to count.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so the next test's server can start.
        HostRun.stopServer();
    }

    @Test
    public void chosenUsbCameraIsTheOneThePhotoScreenShows() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SettingActivity> settings =
                Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        Spinner cameras = settings.get().findViewById(R.id.camera_select);
        assertEquals(2, cameras.getCount());

        plugInUsbCamera(app);
        String usb = app.getString(R.string.list_item_external_camera_item);
        // The spinner changes only once the attach broadcast has been handled on the looper, so
        // the test idles up to 10 s for a third entry carrying the external-camera label.
        assertTrue(HostRun.idleUntil(() -> cameras.getCount() == 3 && usb.equals(cameras.getItemAtPosition(2)), 10000));
        assertEquals(app.getString(R.string.list_item_out_camera_item), cameras.getItemAtPosition(0));
        assertEquals(app.getString(R.string.list_item_in_camera_item), cameras.getItemAtPosition(1));

        cameras.setSelection(2);
        // Lets the spinner's selection listener run before the close button is pressed.
        CameraWalk.idle();
        settings.get().findViewById(R.id.btn_close).performClick();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        // Spinner position 2 is stored as camera 3, and this assertion pins that mapping.
        assertEquals(3, CameraUtils.getSelectedCamera(app));

        TakingPicturesActivity screen = CameraWalk.photoScreen().get();
        Bitmap usbFrame = CameraWalk.plainFrame(Color.BLUE);
        // postFrame runs on every poll, so frames keep arriving until the preview centre turns
        // blue; because of the &&, the centre is read only on polls where the post returned true.
        assertTrue(HostRun.idleUntil(() -> UVCCamera.postFrame(0, usbFrame)
                && CameraWalk.previewCentre(screen) == Color.BLUE, 20000));
    }

    /** The system's part of plugging in a UVC camera: the device is listed, granted and announced. */
    private static void plugInUsbCamera(Application app) {
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                // Answers the same serial the device is built with below.
                return "0001";
            }
        };
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1,
                "Stand-in", "UVC camera", "1.00", new UsbConfiguration[0], "0001",
                false, false, false, false, true).build(serial);
        // The true argument lists the device with permission already granted, so no permission
        // prompt is expected.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        // The attach broadcast is what lets the app's receivers notice the new device.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
    }
}
