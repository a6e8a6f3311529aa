package jp.co.telvezo.ocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.webrtc.voiceengine.WebRtcAudioManager;

import java.io.File;
import java.nio.file.Files;

import jp.co.telvezo.device.ShadowFeedCamera;
import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.ScreenFlow;
import jp.co.telvezo.redhorse.activity.RoomActivity;
import jp.co.telvezo.redhorse.fragment.DocumentFragment;

/** The Fujitsu HMD (FHMD001): its voice commands page the room's document viewer, its dominant eye turns the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FujitsuHmdTest {

    private Application app;
    private ActivityController<RoomActivity> room;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The Build fields are set before any activity exists, so the app sees the HMD's values
        // from its first screen on.
        ShadowBuild.setModel("FHMD001");
        ShadowBuild.setProduct("FHMD001");
        ShadowBuild.setManufacturer("FUJITSU");
        ShadowBuild.setBrand("FUJITSU");
        HostRun.startServer();
        HostRun.registerBackCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() {
        // room stays null when a test fails before the room opens; the shared host state is still
        // reset below.
        if (room != null) {
            room.pause().stop().destroy();
        }
        Operator.reset();
        HostRun.stopServer();
        // MainActivity set the HMD's audio format (16 kHz stereo) process-wide; the next run has none.
        WebRtcAudioManager.sPreferStereoChannel = false;
        WebRtcAudioManager.sSampleRate = 48000;
    }

    /** What the HMD's voice operation service broadcasts for a recognized command. */
    private void hmdSays(FujitsuHmdSpeechRecognizer.Command command) {
        app.sendBroadcast(new Intent(FujitsuHmdSpeechRecognizer.ACTION_INDICATION)
                .putExtra(FujitsuHmdSpeechRecognizer.EXTRA_KEY_COMMAND, command.getValue()));
        // The condition is never true, so this always idles the full 300 ms and lets the app
        // handle the broadcast; the false result is ignored.
        HostRun.idleUntil(() -> false, 300);
    }

    /**
     * Depth-first search over nested fragment managers that returns the first PdfFragment found,
     * or null. It descends only into fragments that are added.
     */
    private static DocumentFragment.PdfFragment pdfShown(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof DocumentFragment.PdfFragment) {
                return (DocumentFragment.PdfFragment) fragment;
            }
            DocumentFragment.PdfFragment inner = fragment.isAdded() ? pdfShown(fragment.getChildFragmentManager()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void voiceCommandsPageTheDocumentTheOperatorSent() throws Exception {
        room = ScreenFlow.room(ScreenFlow.lobby());
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A frame reaching the operator shows the room is connected, and only then is the sent
        // request looked for; findFirst().get() throws if no request was broadcast.
        assertTrue(HostRun.idleUntil(() -> ShadowFeedCamera.feedFrame(frame) && Operator.pullFrame() != null, 15000));
        Intent request = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> FujitsuHmdSpeechRecognizer.ACTION_REQUEST.equals(i.getAction())).findFirst().get();
        assertEquals(0x0801, request.getShortExtra(FujitsuHmdSpeechRecognizer.EXTRA_KEY_COMMAND, (short) 0));
        // The HMD's answer to that request, given before any command is spoken.
        hmdSays(FujitsuHmdSpeechRecognizer.Command.START_SUCCEEDED);

        File pdf = Files.createTempFile("manual", ".pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(pdf);
        }
        assertTrue(Operator.pushFile(pdf));
        // A one-element array, because the lambda can only capture effectively final locals but
        // must keep the fragment it found.
        DocumentFragment.PdfFragment[] viewer = new DocumentFragment.PdfFragment[1];
        // Waiting for three pages, not only for the fragment, ensures the PDF has loaded before it
        // is paged.
        assertTrue(HostRun.idleUntil(() -> (viewer[0] = pdfShown(room.get().getSupportFragmentManager())) != null
                && viewer[0].getPageCount() == 3, 15000));

        // Pages are zero-based: NEXT goes from 0 to 1, BOTTOM to the last page (2 of 3), PREVIOUS
        // back to 1.
        hmdSays(FujitsuHmdSpeechRecognizer.Command.VOICE_COMMAND_NEXT);
        assertEquals(1, viewer[0].getCurrentPageIndex());
        hmdSays(FujitsuHmdSpeechRecognizer.Command.VOICE_COMMAND_BOTTOM);
        assertEquals(2, viewer[0].getCurrentPageIndex());
        hmdSays(FujitsuHmdSpeechRecognizer.Command.VOICE_COMMAND_PREVIOUS);
        assertEquals(1, viewer[0].getCurrentPageIndex());
    }

    /** The colour at the top of what the preview shows, once a frame reached it. */
    private static int topOfPreview(CameraBitmapView preview, Bitmap frame) {
        assertTrue(HostRun.idleUntil(() -> ShadowFeedCamera.feedFrame(frame) && preview.getBitmap() != null, 10000));
        // A few more frames, so that the one shown was rendered after the last setting.
        HostRun.idleUntil(() -> ShadowFeedCamera.feedFrame(frame) && false, 500);
        Bitmap shown = preview.getBitmap();
        // Samples the middle column one eighth of the way down, well inside the top half; for a
        // 320×240 bitmap that is (160, 30).
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8);
    }

    @Test
    public void theDominantEyeSettingTurnsThePreview() {
        // The HMD's setting (sticky): worn on the right eye.
        app.sendStickyBroadcast(new Intent(FujitsuHmdDominantEyeChangeObserver.ACTION_CHANGE_DOMINANT_EYE)
                .putExtra(FujitsuHmdDominantEyeChangeObserver.EXTRA_KEY_EYE_SETTING, 1));
        room = ScreenFlow.room(ScreenFlow.lobby());
        CameraBitmapView preview = room.get().findViewById(R.id.bitmap_view_preview);
        // What the camera sees: red above, blue below.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Rows 0 to 120 are the upper half of the 240-row frame, so upright the top reads red and
        // turned 180 degrees it reads blue.
        canvas.drawRect(0, 0, 320, 120, red);
        // Worn on the right eye the preview is upside down (180 degrees), on the left eye upright.
        assertEquals(Color.BLUE, topOfPreview(preview, frame));

        // A new sticky broadcast replaces the earlier one, so setting 0 is what the observer now
        // sees.
        app.sendStickyBroadcast(new Intent(FujitsuHmdDominantEyeChangeObserver.ACTION_CHANGE_DOMINANT_EYE)
                .putExtra(FujitsuHmdDominantEyeChangeObserver.EXTRA_KEY_EYE_SETTING, 0));
        assertEquals(Color.RED, topOfPreview(preview, frame));
    }
}
