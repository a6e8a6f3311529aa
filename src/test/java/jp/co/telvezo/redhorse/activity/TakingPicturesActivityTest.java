/*
 * Tests the photo screen after a fresh process, a local server and a back camera are set up; the
 * screen and its shutter button are shared by all tests. Camera frames fed through CameraWalk
 * decide when the shutter is enabled. A taken photo is first cached in DatabaseAdapter and then
 * uploaded to the work-record upload path. The tests check a good upload, the back-key dialog, the
 * shutter gate, a 403 that stops uploading and keeps the cached photo, and an unreachable server
 * that shows offline and is retried once it returns.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;

import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.server.WebApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakingPicturesActivityTest {

    /**
     * Uploads of the cached photo go to this path; uploadAttempts counts requests to it.
     */
    private static final String UPLOAD = "/work_record/file_upload";

    private WebApiServer server;
    private TakingPicturesActivity screen;
    private Button shutter;

    @Before
    public void openPhotoScreen() throws IOException {
        CameraWalk.freshProcess();
        server = HostRun.startServer();
        HostRun.registerBackCamera();
        screen = CameraWalk.photoScreen().get();
        shutter = screen.findViewById(R.id.btn_shutter);
    }

    @After
    public void stopServer() {
        HostRun.stopServer();
    }

    @Test
    public void photoOfTheMarkedTargetIsUploadedToTheServer() throws IOException {
        Bitmap target = CameraWalk.markerFrame();
        assertTrue(CameraWalk.showUntil(target, shutter::isEnabled, 20000));
        // With the marker in view, the preview's centre is checked against the BACKGROUND colour.
        assertEquals(CameraWalk.BACKGROUND, CameraWalk.previewCentre(screen));

        shutter.performClick();

        // Exactly one upload must arrive, sent as "recorder01". Its decoded size must equal the
        // marker frame's size.
        assertTrue(HostRun.idleUntil(() -> server.uploads().size() == 1, 30000));
        WebApiServer.Upload upload = server.uploads().get(0);
        assertEquals("recorder01", upload.user());
        Bitmap stored = BitmapFactory.decodeByteArray(upload.data(), 0, upload.data().length);
        assertEquals(target.getWidth(), stored.getWidth());
        assertEquals(target.getHeight(), stored.getHeight());
        // Once the "files left" status is gone, the cache must be empty, so a finished upload
        // removes its cached entry.
        assertTrue(HostRun.idleUntil(() -> !HostRun.screenText().contains("files left"), 10000));
        assertEquals(0, new DatabaseAdapter(screen).getCacheAll().size());
    }

    @Test
    public void backAsksBeforeLeavingThePhotoScreen() {
        // Both key-down and key-up are sent, and the main looper is idled so the confirmation
        // dialog is shown; the screen must not finish.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(HostRun.screenText().contains(screen.getString(R.string.taking_pictures_finish_app_dialog_message)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void shutterStaysDisabledUntilTheMarkerIsInView() throws IOException {
        View curtain = screen.findViewById(R.id.curtain_layout);
        Bitmap wall = CameraWalk.plainFrame(CameraWalk.BACKGROUND);
        // A plain wall must not enable the shutter within 3 seconds, and the curtain stays visible
        // until the marker appears.
        assertFalse(CameraWalk.showUntil(wall, shutter::isEnabled, 3000));
        assertEquals(View.VISIBLE, curtain.getVisibility());

        Bitmap target = CameraWalk.markerFrame();
        assertTrue(CameraWalk.showUntil(target, shutter::isEnabled, 20000));
        assertEquals(View.INVISIBLE, curtain.getVisibility());

        // Out of view again: the gate closes once the hold time has passed.
        assertTrue(CameraWalk.showUntil(wall, () -> !shutter.isEnabled(), 20000));
        assertEquals(View.VISIBLE, curtain.getVisibility());
    }

    @Test
    public void sessionErrorStopsUploadingWithTheServersMessage() throws IOException {
        // The API key is revoked before the photo is taken, so the upload is refused with the 403
        // message and one file stays left.
        server.revokeApiKey("telvezo", "recorder01");
        takePictureOfTheTarget();

        String message = screen.getString(R.string.err_file_upload_403_1001);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(message), 30000));
        assertTrue(HostRun.screenText().contains(screen.getString(R.string.file_upload_status_files_left, 1L)));
        // No retry follows, however long the app runs.
        long attempts = uploadAttempts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        HostRun.idleUntil(() -> false, 2000);
        assertEquals(attempts, uploadAttempts());
        assertEquals(1, new DatabaseAdapter(screen).getCacheAll().size());
    }

    @Test
    public void unreachableServerShowsOfflineAndTheUploadIsRetried() throws IOException {
        // With the server stopped, the upload cannot reach it, so the offline status appears and
        // no upload request is recorded.
        server.stop();
        takePictureOfTheTarget();

        String offline = screen.getString(R.string.file_upload_status_offline);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(offline), 30000));
        assertTrue(HostRun.screenText().contains(screen.getString(R.string.file_upload_status_files_left, 1L)));
        assertNull(server.lastRequest(UPLOAD));

        // The same server object is started again; the queued upload must arrive within 60
        // seconds, and the offline status must clear.
        server.start();
        assertTrue(HostRun.idleUntil(() -> server.uploads().size() == 1, 60000));
        assertTrue(HostRun.idleUntil(() -> !HostRun.screenText().contains(offline), 10000));
    }

    private long uploadAttempts() {
        // Every request to the upload path is counted, including refused ones.
        return server.requests().stream().filter(r -> r.path.equals(UPLOAD)).count();
    }

    private void takePictureOfTheTarget() throws IOException {
        Bitmap target = CameraWalk.markerFrame();
        assertTrue(CameraWalk.showUntil(target, shutter::isEnabled, 20000));
        shutter.performClick();
        // Waits until the photo is cached, so each caller starts with exactly one queued upload.
        assertTrue(HostRun.idleUntil(() -> new DatabaseAdapter(screen).getCacheAll().size() == 1, 20000));
    }
}
