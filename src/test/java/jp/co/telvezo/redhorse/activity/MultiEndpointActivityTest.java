/*
 * Robolectric tests that drive the app from its launcher through the EULA, login and the lobby's
 * group list into MultiEndpointActivity. Each room is then checked against a running WebApiServer
 * and an OmpPeer that acts as the other member. Every test starts from openGroup, and most go on
 * through join and enterAs: these start the server, store the app's participant id in me, write
 * both members' types on the server and join the peer, all before the room activity is set up.
 * Video is checked from end to end: framesShow feeds the shared camera bitmap through
 * ShadowFeedCamera, and the peer's received I420 frames are read back as RGB with rgb, near and
 * count. tearDown waits for web API threads, destroys the room, lets the peer leave and stops the
 * server, in that order.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import jp.co.telvezo.device.ShadowFeedCamera;
import jp.co.telvezo.device.ShadowSoftGLSurfaceView;
import jp.co.telvezo.omp.OmpPeer;
import jp.co.telvezo.omp.RemoteControl;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.OneTimeView;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.UniquePushService;
import jp.co.telvezo.server.WebApiServer;

/**
 * The group room, reached from the start: launcher, EULA, lobby, login (telvezo / client01), the
 * lobby's group list, the group's detail screen and its Join button. The other member of the room
 * is an OmpPeer; the member types come from the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiEndpointActivityTest {

    /**
     * Timeout in milliseconds handed to every HostRun.idleUntil and OmpPeer.await call in this
     * class.
     */
    private static final long WAIT = 15000;
    /**
     * Participant id the OmpPeer joins with; the same string keys its row in the server's member
     * table, so server.roomMembers(GROUP).get(PEER) reads the peer's member type.
     */
    private static final String PEER = "peer01";
    /** The group "Line 3" of telvezo's accounts (accounts.properties). */
    private static final String GROUP = "g-line3";

    /**
     * Set by openGroup, which starts it; the restart test stores the new server here so later
     * lookups reach the running one.
     */
    private WebApiServer server;
    /**
     * Null until a test joins the peer; tearDown calls leave only when it is set, and the leaving
     * test replaces it with a fresh join.
     */
    private OmpPeer peer;
    /**
     * Controller of the room under test, kept so tearDown can take it through pause, stop and
     * destroy; tests that open a second room reassign it.
     */
    private ActivityController<MultiEndpointActivity> room;
    /** The participant id the app enters the room with. */
    private String me;
    /**
     * The picture that ShadowFeedCamera feeds as the app's camera. Tests paint it before calling
     * framesShow, which keeps feeding this same bitmap, so a repaint shows up in the next frames
     * the peer gets.
     */
    private final Bitmap camera = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

    /**
     * After the OkHttp threads are gone, the room is destroyed while the peer is still in it, then
     * the peer leaves, and the server stops last; each null check lets a test that failed before
     * creating that object still tear down.
     */
    @After
    public void tearDown() {
        // The app's web API calls end first: a call the stopped server cut off would answer a
        // screen that is gone.
        HostRun.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("OkHttp http")), WAIT);
        if (room != null) {
            room.pause().stop().destroy();
        }
        if (peer != null) {
            peer.leave();
        }
        HostRun.stopServer();
    }

    @Test
    public void aGroupOpenedFromTheLobbyJoinsItsRoomAsTheLoggedInMember() throws Exception {
        GroupDetailActivity detail = openGroup("Line 4");
        assertEquals("Line 4", ((TextView) detail.findViewById(R.id.text_group_name)).getText().toString());

        detail.findViewById(R.id.btn_start).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so it can be read
        // only once.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MultiEndpointActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g-line4", next.getStringExtra(MultiEndpointActivity.EXTRA_ROOM_ID));
        assertEquals("g-line4", next.getStringExtra(MultiEndpointActivity.EXTRA_GROUP_ID));
        assertEquals(server.baseUrl().replace("https://", ""), next.getStringExtra(MultiEndpointActivity.EXTRA_ROOM_SERVER_HOST));
        // The operator id the login answered, which is how the web API knows the app.
        RequestInfo login = ((RedHorseApplication) detail.getApplication()).getRequestInfo();
        // The participant id and token are the unique id and API key that the login stored in the
        // application's RequestInfo.
        assertEquals(login.getUniqueId(), next.getStringExtra(MultiEndpointActivity.EXTRA_PARTICIPANT_ID));
        assertEquals(login.getApiKey(), next.getStringExtra(MultiEndpointActivity.EXTRA_PARTICIPANT_TOKEN));
    }

    /**
     * The peer holds type 2 and the app enters with none, so the app takes type 1 and the peer
     * ends with 2.
     */
    @Test
    public void enteringTheRoomMeetsTheOtherMemberAndTakesTheClientRole() throws Exception {
        enter("1");

        // The first member-in event the peer receives must come from the app's own participant id.
        assertTrue(peer.await(OmpPeer.MEMBER_IN, 1, WAIT));
        assertEquals(me, peer.received(OmpPeer.MEMBER_IN).get(0).from);
        // A member with no role asks for the client role; the one who had it becomes operator.
        assertTrue(HostRun.idleUntil(() -> "1".equals(server.roomMembers(GROUP).get(me)), WAIT));
        // Read only after the app's type has become 1, so the peer's row is checked once the
        // server holds the swapped roles.
        assertEquals("2", server.roomMembers(GROUP).get(PEER));
        // Layout of type 1: video-mute shown and share hidden; asOperatorThePeersFramesShow shows
        // that share appears for type 2.
        assertTrue(HostRun.idleUntil(() -> visible(R.id.button_video_mute) && !visible(R.id.button_share), WAIT));
    }

    @Test
    public void asClientTheCameraFramesGoToThePeer() throws Exception {
        // The app enters with no role against a peer of type 2, so it becomes type 1 and sends its
        // camera.
        enter("2");
        camera.eraseColor(Color.BLUE);

        // The centre pixel of the last frame the peer got must be near blue after the conversion
        // from I420, so the check allows for what the video coding changes.
        assertTrue(framesShow(() -> {
            RtcVideoFrame frame = peer.lastFrame(me);
            return near(rgb(frame, frame.getWidth() / 2, frame.getHeight() / 2), Color.BLUE);
        }));
    }

    @Test
    public void asOperatorThePeersFramesShow() throws Exception {
        // The app is registered as 2 and the peer as 1 before entering, so no swap happens and the
        // app shows the peer's video.
        enterAs("2", "1");
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        assertTrue(HostRun.idleUntil(() -> {
            // The red picture is sent again on every poll, so a frame that arrives before the
            // remote view is ready does not end the wait.
            peer.sendFrame(picture);
            Bitmap shown = shownRemoteFrame();
            return shown != null && near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), Color.RED);
        }, WAIT));
        // Paint and share are the buttons of the type 2 layout.
        assertTrue(visible(R.id.button_paint) && visible(R.id.button_share));
    }

    @Test
    public void thePeersPaintStickerAndRemoteControlShowOrAreInjected() throws Exception {
        enter("2");
        camera.eraseColor(Color.BLUE);
        // A blue frame must reach the peer first, so the paint and sticker checks below run
        // against a stream that already flows.
        assertTrue(framesShow(() -> count(peer.lastFrame(me), Color.BLUE) > 0));

        assertTrue(peer.startPaint(me));
        // Press at (100, 240), then move and release at (540, 240) in a 640×480 reference: a
        // horizontal line at mid height across most of the width. The colour argument is the
        // peer's; the check below counts green pixels.
        peer.paintPress(me, 640, 480, 100, 240, 0x00FF00FF, 10);
        peer.paintMove(me, 640, 480, 540, 240);
        peer.paintRelease(me, 640, 480, 540, 240);
        // More than 1000 green pixels, far beyond stray colour noise, so the line must be drawn
        // into the frames the app sends.
        assertTrue(framesShow(() -> count(peer.lastFrame(me), Color.GREEN) > 1000));

        assertTrue(peer.startSticker(me));
        peer.showSticker(me, 640, 480, 320, 240, "test_alias");
        // The sticker is placed at the centre (320, 240) of the reference size and must add more
        // than 500 red pixels.
        assertTrue(framesShow(() -> count(peer.lastFrame(me), Color.RED) > 500));

        // The peer clicks the app's microphone button from afar.
        assertTrue(peer.isSendingAudio(me));
        // The audio check just above confirms the microphone sends before the injected click, so
        // the wait at the end sees a real change.
        assertTrue(peer.startRemoteControl(me));
        View mute = room.get().findViewById(R.id.button_mute);
        View window = room.get().getWindow().getDecorView();
        int[] at = new int[2];
        mute.getLocationInWindow(at);
        // Centre of the mute button in window coordinates. The decor view's width and height are
        // sent as the reference size, so the point maps 1:1 onto the app's window.
        long x = at[0] + mute.getWidth() / 2;
        long y = at[1] + mute.getHeight() / 2;
        // DOWN followed by UP at the same point acts as one click on the view under it.
        peer.mouse(me, window.getWidth(), window.getHeight(), x, y, RemoteControl.MouseState.DOWN);
        peer.mouse(me, window.getWidth(), window.getHeight(), x, y, RemoteControl.MouseState.UP);
        assertTrue(HostRun.idleUntil(() -> !peer.isSendingAudio(me), WAIT));
    }

    @Test
    public void chatZoomAndOrientationMessagesAct() throws Exception {
        enter("2");
        camera.eraseColor(Color.BLUE);
        // A yellow square over the middle third of the 640×480 picture, about 213×160 pixels.
        new Canvas(camera).drawRect(640 / 3f, 480 / 3f, 640 * 2 / 3f, 480 * 2 / 3f, paint(Color.YELLOW));
        assertTrue(framesShow(() -> count(peer.lastFrame(me), Color.YELLOW) > 0));
        // Baseline yellow count at normal zoom, taken from the frame the peer last got, for the
        // zoom comparisons below.
        int square = count(peer.lastFrame(me), Color.YELLOW);

        // Kind 210 with text shows that text in the overlay at full alpha; kind 211 with an empty
        // payload hides the overlay again.
        peer.sendData(210, "Turn the valve".getBytes(StandardCharsets.UTF_8));
        View overlay = room.get().findViewById(R.id.layout_overlay);
        assertTrue(HostRun.idleUntil(() -> overlay.getAlpha() == 1.0f, WAIT));
        assertEquals("Turn the valve", ((TextView) room.get().findViewById(R.id.text_overlay)).getText().toString());
        peer.sendData(211, new byte[0]);
        assertTrue(HostRun.idleUntil(() -> overlay.getAlpha() == 0.0f, WAIT));

        // After 221 the square must cover more than twice its baseline area, so each side grows by
        // more than about 1.41×. After 220 the count must fall below 1.2× the baseline.
        peer.sendData(221, new byte[0]);
        assertTrue(framesShow(() -> count(peer.lastFrame(me), Color.YELLOW) > square * 2));
        peer.sendData(220, new byte[0]);
        assertTrue(framesShow(() -> count(peer.lastFrame(me), Color.YELLOW) < square * 1.2));

        // Kind 300 with "0" must raise the toast that tells of the client's landscape rotation.
        peer.sendData(300, "0".getBytes(StandardCharsets.UTF_8));
        assertTrue(HostRun.idleUntil(() -> "クライアントの横向きで画面が回転しました。".equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    @Test
    public void theClientLeavingWhileTheOperatorPaintsLeavesTheCameraWorking() throws Exception {
        // The app is type 2 and the peer type 1, so the paint button belongs to the app's layout.
        enterAs("2", "1");
        View paint = room.get().findViewById(R.id.button_paint);
        // The click is made only after the room has enabled the paint button; it selects paint
        // mode.
        assertTrue(HostRun.idleUntil(paint::isEnabled, WAIT));
        paint.performClick();

        peer.leave();
        // With the client gone, the room must leave paint mode, so the button is no longer
        // selected.
        assertTrue(HostRun.idleUntil(() -> !paint.isSelected(), WAIT));
        // The room goes on: the member who comes next is shown the camera once the app takes the client role.
        peer = OmpPeer.join(GROUP, PEER, "peer-token");
        // Share asks the server to make the app type 1; after that it sends its camera to the
        // newly joined peer.
        room.get().findViewById(R.id.button_share).performClick();
        assertTrue(HostRun.idleUntil(() -> "1".equals(server.roomMembers(GROUP).get(me)), WAIT));
        camera.eraseColor(Color.BLUE);
        assertTrue(framesShow(() -> count(peer.lastFrame(me), Color.BLUE) > 0));
    }

    @Test
    public void theShareButtonSwitchesTheMemberTypeThroughTheServer() throws Exception {
        enterAs("2", "1");
        assertTrue(visible(R.id.button_share));

        // On type 2 the share button swaps the roles through the server: the app becomes 1 and the
        // peer 2.
        room.get().findViewById(R.id.button_share).performClick();

        assertTrue(HostRun.idleUntil(() -> "1".equals(server.roomMembers(GROUP).get(me)), WAIT));
        assertEquals("2", server.roomMembers(GROUP).get(PEER));
        assertTrue(HostRun.idleUntil(() -> visible(R.id.button_video_mute) && !visible(R.id.button_share), WAIT));
        // The others are told to fetch the members again.
        assertTrue(peer.await(OmpPeer.DATA, 1, WAIT));
        // The first data message after the swap is kind 100, the kind that
        // dataMessagesActOnlyOnTheirOwnKind shows makes the app fetch room info again.
        assertEquals(100, peer.received(OmpPeer.DATA).get(0).kind);
    }

    @Test
    public void muteSpeakerAndExitWork() throws Exception {
        enter("2");
        MultiEndpointActivity activity = room.get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Audio flows only once the call is up. Each mute click toggles it at once, as the asserts
        // right after each click show.
        assertTrue(HostRun.idleUntil(() -> peer.isSendingAudio(me), WAIT));

        activity.findViewById(R.id.button_mute).performClick();
        assertFalse(peer.isSendingAudio(me));
        activity.findViewById(R.id.button_mute).performClick();
        assertTrue(peer.isSendingAudio(me));

        // The room turns the speakerphone on when it enters; the speaker button turns it off and
        // leaves the audio mode at MODE_IN_CALL.
        assertTrue(audio.isSpeakerphoneOn());
        activity.findViewById(R.id.button_speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

        // Exit makes the peer see a member-out, finishes the activity and sets RESULT_OK.
        activity.findViewById(R.id.button_exit).performClick();
        assertTrue(peer.await(OmpPeer.MEMBER_OUT, 1, WAIT));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aServerErrorOnRoomInfoShowsItsMessage() throws Exception {
        // join() logs in and builds the intent first, so the key is revoked after it was issued
        // and used by the lobby.
        Intent join = join();
        // Logged out on another device: the API key is revoked.
        server.revokeApiKey("telvezo", "client01");
        room = Robolectric.buildActivity(MultiEndpointActivity.class, join).setup();

        // The dialog message carries the status and the detail code in brackets under the title
        // "Room error"; for 1001 the line about another device is not added.
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains("Could not get the room information.(403:1001)"), WAIT));
        assertTrue(HostRun.screenText().contains("Room error"));
        assertFalse(HostRun.screenText().contains("another device"));
    }

    // Rules under the jobs.

    @Test
    public void dataMessagesActOnlyOnTheirOwnKind() throws Exception {
        enter("2");
        View overlay = room.get().findViewById(R.id.layout_overlay);
        // Baselines are taken after entering, so only the requests and toasts caused by the three
        // messages below are counted.
        int fetches = requests("/room/get_room_info");
        int toasts = ShadowToast.shownToastCount();

        // 200 (video muted) is declared but not acted on; an orientation the app already has
        // changes nothing; 100 makes the app fetch the members again.
        peer.sendData(200, "x".getBytes(StandardCharsets.UTF_8));
        peer.sendData(300, "1".getBytes(StandardCharsets.UTF_8));
        // Kind 100 is sent last, so the fetch the wait below looks for follows the other two
        // sends.
        peer.sendData(100, "update".getBytes(StandardCharsets.UTF_8));

        // Exactly one more get_room_info request, the one that kind 100 causes; kinds 200 and 300
        // add none.
        assertTrue(HostRun.idleUntil(() -> requests("/room/get_room_info") == fetches + 1, WAIT));
        // Neither the overlay nor a toast appeared: the overlay is still at alpha 0 and the toast
        // count is unchanged.
        assertEquals(0.0f, overlay.getAlpha(), 0.0f);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aMemberWithoutARoleAsksForTheLaunchMemberTypeRatherThanTheClientRole() throws Exception {
        // The launch extra sets the type, 2, that the app asks for when it has no role, in place
        // of taking type 1.
        Intent join = join().putExtra(MultiEndpointActivity.EXTRA_EMERGENCY_LOCAL_MEMBER_TYPE, 2);
        // The peer already holds type 1 and must keep it.
        server.addRoomMember(GROUP, PEER, "1");
        peer = OmpPeer.join(GROUP, PEER, "peer-token");
        room = Robolectric.buildActivity(MultiEndpointActivity.class, join).setup();

        assertTrue(HostRun.idleUntil(() -> "2".equals(server.roomMembers(GROUP).get(me)), WAIT));
        assertEquals("1", server.roomMembers(GROUP).get(PEER));
        // One type change in the whole request log, the app's own; the peer's type is left alone.
        assertEquals(1, requests("/room/update_member_type"));
        // Two room-info fetches in the server's lifetime: the one on entry and one more.
        assertTrue(HostRun.idleUntil(() -> requests("/room/get_room_info") == 2, WAIT));
    }

    @Test
    public void roomInfoErrorsAddTheirCodesAndTheDuplicateLineOnlyFor403And1000() throws Exception {
        // The intent carries the API key that the first server issued at login.
        Intent join = join();
        // A restarted server no longer knows the API key: 403 with detail 1000.
        HostRun.stopServer();
        // The new server is stored in the field, so any later use of server in this test reaches
        // the one that runs.
        server = HostRun.startServer();
        // Its room-info call answers 403 with detail 1000, which adds the line about being in the
        // room on another device.
        room = Robolectric.buildActivity(MultiEndpointActivity.class, join).setup();
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(
                "Could not get the room information.(403:1000)\nYou are already in this room on another device."), WAIT));
        // The first room is ended here because room is reassigned below and tearDown destroys only
        // the last one.
        room.pause().stop().destroy();

        // No answer at all: the message alone.
        HostRun.stopServer();
        // With no server, the request gets no HTTP answer, so the dialog shows the message and a
        // line break with no code in brackets.
        room = Robolectric.buildActivity(MultiEndpointActivity.class, join).setup();
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains("Could not get the room information.\n"), WAIT));
    }

    // The way there.

    /** From the launcher to the logged-in lobby, then the named group's detail screen from its list. */
    private GroupDetailActivity openGroup(String name) throws Exception {
        // Every test reaches the room through this method, so this is where each test's server
        // starts and the back camera is registered.
        server = HostRun.startServer();
        HostRun.registerBackCamera();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so no runtime permission request comes between the launcher and the
        // room.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric binds no service by itself: the login's push service binding gets the service's binder.
        UniquePushService push = Robolectric.buildService(UniquePushService.class).create().get();
        // The service is created directly and its binder is registered for its component, so the
        // login's bindService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UniquePushService.class), push.onBind(null));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launcher shows the EULA first; its positive button accepts it, and main then starts
        // the lobby.
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(app.getString(R.string.eula_guidance)), WAIT));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityController<LobbyActivity> lobbyController = Robolectric.buildActivity(LobbyActivity.class, next(main)).setup();
        LobbyActivity lobby = lobbyController.get();

        // A registered tab asks for the login first.
        ((TabHost) lobby.findViewById(R.id.tabHost)).setCurrentTabByTag("history");
        // The login prompt is a dialog; its positive button starts LoginActivity.
        assertTrue(HostRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), WAIT));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent loginIntent = next(lobby);
        // The lobby is paused while the login screen is in front and resumed once it has the login
        // result.
        lobbyController.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.editText_code)).setText("telvezo");
        ((EditText) login.findViewById(R.id.editText_id)).setText("client01");
        ((EditText) login.findViewById(R.id.editText_passwd)).setText("client01-pass");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(HostRun.idleUntil(login::isFinishing, WAIT));
        // Separate controllers pass no results to each other, so the login's result code and
        // intent are handed to the lobby under the intent it started.
        shadowOf(lobby).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        lobbyController.resume();

        // With the API key the lobby lists the account's groups; the group is opened through the list's own click.
        ListView groups = lobby.findViewById(R.id.group_list);
        // The account lists exactly two groups, so the name is at 0 or else at 1; the assert after
        // the choice fails for a name at neither.
        assertTrue(HostRun.idleUntil(() -> groups.getChildCount() == 2, WAIT));
        int at = name.equals(((OneTimeView.GroupInfo) groups.getItemAtPosition(0)).get_name()) ? 0 : 1;
        assertEquals(name, ((OneTimeView.GroupInfo) groups.getItemAtPosition(at)).get_name());
        // performItemClick runs the list's own click handling, which starts GroupDetailActivity
        // for that row.
        groups.performItemClick(groups.getChildAt(at), at, 0);
        return Robolectric.buildActivity(GroupDetailActivity.class, next(lobby)).setup().get();
    }

    /** What the Join button of the group "Line 3" starts. */
    private Intent join() throws Exception {
        GroupDetailActivity detail = openGroup("Line 3");
        detail.findViewById(R.id.btn_start).performClick();
        Intent join = next(detail);
        // Stored in me for the server and peer lookups that follow.
        me = join.getStringExtra(MultiEndpointActivity.EXTRA_PARTICIPANT_ID);
        return join;
    }

    /** Enters the group's room with the peer in it holding peerType and the app no role. */
    private void enter(String peerType) throws Exception {
        enterAs(null, peerType);
    }

    /**
     * A null myType leaves the app without a server row, so it takes its role on entry. Both rows
     * are written and the peer joined before setup, so the room meets them on its first fetch.
     */
    private void enterAs(String myType, String peerType) throws Exception {
        Intent join = join();
        if (myType != null) {
            server.addRoomMember(GROUP, me, myType);
        }
        server.addRoomMember(GROUP, PEER, peerType);
        peer = OmpPeer.join(GROUP, PEER, "peer-token");
        room = Robolectric.buildActivity(MultiEndpointActivity.class, join).setup();
        // The role is settled once the buttons of one are shown.
        assertTrue(HostRun.idleUntil(() -> visible(R.id.button_video_mute) || visible(R.id.button_share), WAIT));
    }

    private static Intent next(Activity activity) {
        // The wait's result is not checked: if nothing started within WAIT, getNextStartedActivity
        // hands null to the caller.
        HostRun.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, WAIT);
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean visible(int id) {
        return room.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int requests(String path) {
        // Counts the server's logged requests with exactly this path; the log covers the server's
        // whole lifetime, including the login and lobby calls.
        return (int) server.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Feeds the camera until the peer's frames of the app pass the check; a new picture is fed
     * once the last one came through, so frames do not queue up in the software GL.
     */
    private boolean framesShow(BooleanSupplier check) {
        // Frame count when the last feed succeeded, or -1 to feed on the next poll; it is an array
        // so the lambda can change it.
        int[] fedAt = {-1};
        return HostRun.idleUntil(() -> {
            int frames = peer.frameCount(me);
            // No new frame has reached the peer since the last feed, so feeding again would only
            // queue frames; this poll waits. Example: fed at count 0, polls see 0 and skip; at
            // count 1 the picture is fed again and the check runs.
            if (frames == fedAt[0]) {
                return false;
            }
            // A failed feed stores -1, which never equals a count, so the next poll feeds again.
            fedAt[0] = ShadowFeedCamera.feedFrame(camera) ? frames : -1;
            // The check runs only once the peer holds a frame, since the checks read lastFrame.
            return frames > 0 && check.getAsBoolean();
        }, WAIT);
    }

    /** What the visible remote view shows. */
    private Bitmap shownRemoteFrame() {
        // Returns the last frame of the first visible remote view of the four, or null while none
        // is visible.
        for (int id : new int[] {R.id.textureView_remote0, R.id.textureView_remote1, R.id.textureView_remote2, R.id.textureView_remote3}) {
            View view = room.get().findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                return ((ShadowSoftGLSurfaceView) Shadow.extract(view)).lastFrame();
            }
        }
        return null;
    }

    private static android.graphics.Paint paint(int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }

    /**
     * Counts every pixel of the frame within near's tolerance of the colour: 307200 conversions
     * for a 640×480 frame.
     */
    private static int count(RtcVideoFrame frame, int color) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                n += near(rgb(frame, x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Each of red, green and blue must differ by less than 60. Example: (20, 30, 210) is near
     * Color.BLUE (0, 0, 255), with differences of 20, 30 and 45.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 60 && Math.abs(Color.green(a) - Color.green(b)) < 60
                && Math.abs(Color.blue(a) - Color.blue(b)) < 60;
    }

    /** One pixel of an I420 frame as RGB (BT.601, limited range). */
    private static int rgb(RtcVideoFrame frame, int x, int y) {
        int width = frame.getWidth();
        // Chroma planes are half size in both directions, rounded up. For width 640 a chroma row
        // holds 320 samples, so pixel (5, 3) reads index 1 × 320 + 2 = 322; for width 641 a row
        // holds 321.
        int chroma = (y / 2) * ((width + 1) / 2) + x / 2;
        // Luma loses its 16 offset and is scaled by 298/256; & 0xff reads the bytes as 0..255.
        // Example: Y 235 with U = V = 128 gives l = 298 × 219 = 65262, and (65262 + 128) >> 8 =
        // 255 in each channel, which is white.
        int l = 298 * ((frame.getDataY()[y * width + x] & 0xff) - 16);
        int u = (frame.getDataU()[chroma] & 0xff) - 128;
        int v = (frame.getDataV()[chroma] & 0xff) - 128;
        // The coefficients are fixed point over 256; +128 rounds before the shift, and clamp keeps
        // each channel in 0..255.
        return Color.rgb(clamp((l + 409 * v + 128) >> 8), clamp((l - 100 * u - 208 * v + 128) >> 8),
                clamp((l + 516 * u + 128) >> 8));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
