/*
 * Tests the SmartEyeglass extension service against a shadowed Bluetooth adapter and the
 * SmartEyeglassDevice test double. connectGlasses pairs a named device, marks the glasses
 * connected and runs every service start that this triggers. chooseSmartEyeglassCamera then picks
 * the glasses in the settings camera list before a room opens. The tests check the room's camera
 * mode, the operator's chat on the glasses, a still picture and the glasses being handed back.
 * tearDown resets the device, the operator and the server in that order.
 */
package jp.co.telvezo.redhorse.smarteyeglass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import com.sony.smarteyeglass.SmartEyeglassDevice;

import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.ScreenFlow;
import jp.co.telvezo.redhorse.activity.RoomActivity;
import jp.co.telvezo.redhorse.activity.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class RedHorseExtensionServiceTest {

    private Application app;
    /**
     * Created from the first started intent and reused for later ones, so the service gets one
     * onCreate and many start commands.
     */
    private ServiceController<RedHorseExtensionService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostRun.startServer();
        HostRun.registerBackCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                "com.sonyericsson.extras.liveware.aef.EXTENSION_PERMISSION",
                "com.sony.smarteyeglass.permission.SMARTEYEGLASS",
                "com.sony.smarteyeglass.permission.CAMERA");
    }

    @After
    public void tearDown() {
        SmartEyeglassDevice.reset();
        Operator.reset();
        HostRun.stopServer();
    }

    /** The glasses, paired over Bluetooth, connect; the host wakes the extension up. */
    private void connectGlasses() {
        BluetoothDevice glasses = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(glasses).setName("SmartEyeglass");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(glasses));
        SmartEyeglassDevice.setConnected(true);
        // The wait is not asserted; if no start arrives within 5 s, the drain below simply finds
        // nothing.
        HostRun.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        runStartedExtensionService();
    }

    /** The system's part: the service the extension receiver started runs the intents it was started with. */
    private void runStartedExtensionService() {
        Intent started;
        // Drains every queued start, checking that each one targets the extension service.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(RedHorseExtensionService.class.getName(), started.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(RedHorseExtensionService.class, started).create();
            }
            // Flags and start id are both passed as zero for each intent.
            service.withIntent(started).startCommand(0, 0);
        }
    }

    /** The settings screen's camera choice: the SmartEyeglass entry, offered while the glasses are connected. */
    private void chooseSmartEyeglassCamera() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        Spinner cameras = settings.get().findViewById(R.id.camera_select);
        String item = app.getString(R.string.list_item_smarteyeglass_item);
        // There is no break, so the last position whose item matches is selected; if none matches,
        // the selection stays as it was.
        for (int i = 0; i < cameras.getCount(); i++) {
            if (item.equals(cameras.getItemAtPosition(i))) {
                cameras.setSelection(i);
            }
        }
        // The condition never holds, so this idles the full 100 ms for the new selection to be
        // handled before settings closes.
        HostRun.idleUntil(() -> false, 100);
        settings.pause().stop().destroy();
    }

    private static byte[] jpeg(int color) {
        // A 320×240 frame of one colour, compressed to JPEG at quality 90, so each colour gives
        // its own distinct bytes.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void theRoomsCameraModeShowsTheGlassesPreview() throws Exception {
        connectGlasses();
        chooseSmartEyeglassCamera();

        RoomActivity room = ScreenFlow.room(ScreenFlow.lobby()).get();
        byte[] frame = jpeg(Color.BLUE);
        // Sends frames until the operator reports a connection, so the room has taken the glasses'
        // feed.
        assertTrue(HostRun.idleUntil(() -> SmartEyeglassDevice.sendCameraFrame(frame) && Operator.isConnected(), 15000));
        assertTrue(room.findViewById(R.id.btn_mode_camera).isSelected());
        // Page 2 of the remote pager is the one that holds the camera preview in this mode.
        assertEquals(2, ((ViewPager) room.findViewById(R.id.pager_remote)).getCurrentItem());
        assertTrue(room.findViewById(R.id.bitmap_view_preview).isShown());
    }

    @Test
    public void theGlassesCameraFeedsTheRoomAndTheOperatorsTextShowsOnTheGlasses() throws Exception {
        connectGlasses();
        // The registration held by the device must carry the service's extension key.
        assertEquals(Constants.EXTENSION_KEY, SmartEyeglassDevice.getRegistration().getAsString("extension_key"));
        chooseSmartEyeglassCamera();

        ActivityController<RoomActivity> controller = ScreenFlow.room(ScreenFlow.lobby());
        RoomActivity room = controller.get();
        // The glasses show the message layout as soon as the room opens, before any frame arrives.
        assertTrue(HostRun.idleUntil(() -> SmartEyeglassDevice.getShownLayout() == R.layout.smarteyeglass_message, 5000));

        byte[] frame = jpeg(Color.BLUE);
        assertTrue(HostRun.idleUntil(() -> SmartEyeglassDevice.sendCameraFrame(frame) && Operator.isConnected(), 15000));
        assertTrue(Operator.sendChat("[10:00]operator : Open the left valve"));
        // The chat line arrives with a time and sender prefix, and only the text after "operator :
        // " must show on the glasses.
        assertTrue(HostRun.idleUntil(() -> "Open the left valve".equals(
                SmartEyeglassDevice.getShownText(R.id.text_message_from_operator)), 5000));

        room.findViewById(R.id.btn_shutter).performClick();
        File stillImage = new File(new File(room.getCacheDir(), room.getString(R.string.dir_camera)),
                room.getString(R.string.file_stillimage));
        byte[] picture = jpeg(Color.RED);
        assertTrue(HostRun.idleUntil(() -> SmartEyeglassDevice.sendCameraFrame(picture) && stillImage.exists(), 5000));
        // The stored still must be byte for byte the JPEG the glasses sent, so it is saved without
        // being encoded again.
        assertArrayEquals(picture, Files.readAllBytes(stillImage.toPath()));

        // The operator ends the session: the room closes and hands the glasses back to the host.
        assertTrue(Operator.disconnect());
        assertTrue(HostRun.idleUntil(room::isFinishing, 10000));
        // Layout 0 means the glasses show nothing.
        assertTrue(HostRun.idleUntil(() -> SmartEyeglassDevice.getShownLayout() == 0, 5000));
        // Once the room has released the glasses, a frame is no longer taken.
        assertFalse(SmartEyeglassDevice.sendCameraFrame(picture));
        controller.pause().stop().destroy();
    }
}
