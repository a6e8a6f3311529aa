/*
 * Robolectric tests that drive the app's voice commands end to end: each test turns on the hidden
 * voice switch in settings, opens a screen, makes a listening recognizer hear a phrase and then
 * checks what that screen did. setUp starts the local server through HostRun, registers a back
 * camera, grants the needed permissions and gives the shadow media player a length for the
 * notification sound. tearDown runs in reverse: it stops the app's push service, lets queued work
 * run, resets the Operator side and stops the server. The helpers are shared, so the lobby's back
 * phrase is checked both on a fresh lobby and on one returning from a room.
 */
package jp.co.telvezo.redhorse.pocketsphinx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import org.webrtc.voiceengine.WebRtcAudioManager;

import java.io.File;

import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import jp.co.telvezo.device.ShadowFeedCamera;
import jp.co.telvezo.ocam.CameraBitmapView;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.ScreenFlow;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.activity.RoomActivity;
import jp.co.telvezo.redhorse.activity.SettingActivity;
import jp.co.telvezo.redhorse.activity.TakingPicturesActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedHorseRecognizerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostRun.startServer();
        HostRun.registerBackCamera();
        // Granted through the shadow application, so the screens' permission checks pass without
        // any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        // The device's notification sound, which the screens ring on a recognized command.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        // The login starts the app's own push service; it ends with the run.
        ((RedHorseApplication) app).stopPushService();
        // The condition holds at once, so this only gives queued work a chance to run (within 100
        // ms) before Operator is reset and the server stops.
        HostRun.idleUntil(() -> true, 100);
        Operator.reset();
        HostRun.stopServer();
    }

    /** The settings screen's hidden voice switch: the title tapped eight times shows it. */
    private void switchVoiceCommandsOn() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // The first child of the content frame is the layout's root, and its first child is what
        // gets the eight taps.
        ViewGroup root = (ViewGroup) ((ViewGroup) settings.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 8; i++) {
            root.getChildAt(0).performClick();
        }
        View voice = settings.get().findViewById(R.id.recognizer_setting);
        // The voice switch must be visible after exactly eight taps; if it is hidden, the click
        // below would toggle nothing.
        assertTrue(voice.isShown());
        voice.performClick();
        // The settings screen is taken fully through its lifecycle before the test opens the next
        // screen.
        settings.pause().stop().destroy();
    }

    /** Says the phrase once the recognizer listens (it answers whether a listening recognizer heard it). */
    private static void say(String phrase) {
        // Polls for up to 10 s, because hear answers false until some screen's recognizer is
        // listening; the phrase is therefore taken by whichever recognizer starts first.
        assertTrue(HostRun.idleUntil(() -> SpeechRecognizer.hear(phrase), 10000));
    }

    /** A one-time session waits for an operator; saying "back" asks whether to cancel it. */
    private void sayBackToCancelAOneTimeSession(LobbyActivity lobby) {
        TabHost tabs = lobby.findViewById(R.id.tabHost);
        tabs.setCurrentTabByTag("onetime");
        tabs.getCurrentView().findViewById(R.id.btn_onetime_start).performClick();
        // A ticket on the operator side shows the session request reached the server and the lobby
        // now waits for an operator.
        assertTrue(HostRun.idleUntil(() -> Operator.getTicket() != null, 15000));

        say("オプティム戻る");
        String cancel = app.getString(R.string.sdp_cancel_dialog_message);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(cancel), 5000));
        // A recognized command is also confirmed to the user with a toast.
        assertEquals(app.getString(R.string.voice_recognizer_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inTheLobbySayingBackAsksToCancelTheOneTimeSession() {
        switchVoiceCommandsOn();
        sayBackToCancelAOneTimeSession(ScreenFlow.lobby().get());
    }

    @Test
    public void onThePhotoScreenSayingPhotoTakesAWorkRecordPictureAndSayingSupportOpensTheLobby() {
        switchVoiceCommandsOn();
        ActivityController<LobbyActivity> lobby = ScreenFlow.lobby();
        // Logs in with a recorder account, which has work records on.
        ScreenFlow.login(lobby.get(), "telvezo", "recorder01", "recorder01-pass");
        TakingPicturesActivity photo = ScreenFlow.next(lobby.get(), TakingPicturesActivity.class)
                .windowFocusChanged(true).get();
        File cache = new File(photo.getFilesDir(), photo.getString(R.string.dir_camera));
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.YELLOW);
        CameraBitmapView preview = photo.findViewById(R.id.bitmap_view_preview);
        // Feeds yellow frames until the preview holds a bitmap, so the photo command has a frame
        // to capture.
        assertTrue(HostRun.idleUntil(() -> ShadowFeedCamera.feedFrame(frame) && preview.getBitmap() != null, 10000));

        say("オプティム撮影");
        // Exactly one file must land in the camera directory under the files dir, so a single
        // command takes a single picture.
        assertTrue(HostRun.idleUntil(() -> cache.list() != null && cache.list().length == 1, 10000));

        say("オプティムサポート");
        assertTrue(HostRun.idleUntil(photo::isFinishing, 5000));
        Intent toLobby = ScreenFlow.started(photo, LobbyActivity.class);
        // The lobby intent carries RESTART set to true; the default of false makes a missing extra
        // fail the check.
        assertTrue(toLobby.getBooleanExtra("RESTART", false));

        // With work records on, the lobby's "work record" command goes back to the photo screen.
        LobbyActivity again = Robolectric.buildActivity(LobbyActivity.class, toLobby).setup().get();
        say("オプティム作業記録");
        assertTrue(HostRun.idleUntil(() -> ScreenFlow.started(again, TakingPicturesActivity.class) != null, 5000));
    }

    @Test
    public void inTheRoomSayingPhotoTakesAPictureAndTheLobbyListensAgainAfterwards() {
        switchVoiceCommandsOn();
        ActivityController<LobbyActivity> lobby = ScreenFlow.lobby();
        ActivityController<RoomActivity> room = ScreenFlow.room(lobby);
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // The operator calls; the call opens once the room has taken the session over (first frame).
        assertTrue(Operator.openVoice());
        assertTrue(HostRun.idleUntil(() -> ShadowFeedCamera.feedFrame(frame)
                && Operator.getVoiceState() == Rtc.STATE_OPEN, 15000));

        // The words reach the recognizer in the call's audio: a buffer carrying them, then silence.
        Decoder.hear("オプティム撮影");
        // Ten milliseconds of zeroed 16-bit PCM: 2 bytes per sample times the sample rate divided
        // by 100, so at 48000 Hz the buffer is 960 bytes.
        byte[] tenMillis = new byte[2 * WebRtcAudioManager.sSampleRate / 100];
        File stillImage = new File(new File(room.get().getCacheDir(), room.get().getString(R.string.dir_camera)),
                room.get().getString(R.string.file_stillimage));
        // Keeps sending buffers until the still image file appears in the room's camera cache
        // directory.
        assertTrue(HostRun.idleUntil(() -> Operator.recordAudio(tenMillis) && stillImage.exists(), 10000));

        assertTrue(Operator.disconnect());
        assertTrue(HostRun.idleUntil(room.get()::isFinishing, 10000));
        room.pause().stop().destroy();
        // The lobby gets the room's result as RESULT_CANCELED, then restarts and resumes, just as
        // it would after a real room closes.
        shadowOf(lobby.get()).receiveResult(room.get().getIntent(), Activity.RESULT_CANCELED, null);
        lobby.restart().resume();
        // The same back command must work again, which shows that the lobby's recognizer listens
        // once more after the room.
        sayBackToCancelAOneTimeSession(lobby.get());
    }
}
