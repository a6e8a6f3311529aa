/*
 * Robolectric tests of RoomActivity. Most tests reach the room through enterRoom, the way a new
 * user does: EULA, lobby, login, a one-time ticket and the operator connecting with it, ending
 * once the first camera frame reaches the operator. The tests drive the static Operator to send
 * chat, commands, files, strokes and pointers, and read back from it what the app sent; tearDown
 * resets it. Each activity opened through open is listed in opened for tearDown. enterRoom stores
 * the room and the width of the operator's first picture, which scales operator coordinates to the
 * screen. Two tests instead open the room straight after the app's init, without an operator.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.device.ShadowFeedCamera;
import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.TransferFrameLayout;

/**
 * The support room (RoomActivity) with the operator side acting, reached from the launcher as a new
 * user reaches it: EULA, lobby, login, the one-time tab's ticket, the operator connecting with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomActivityTest {

    /**
     * Timeout in milliseconds for the polls and waits in this class.
     */
    private static final long WAIT = 20000;

    private Application app;
    /**
     * Controllers built through open, ended in tearDown; enterRoom destroys the connecting screen
     * itself and takes it off this list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private RoomActivity room;
    /**
     * Width of the first picture the operator pulled in enterRoom; the operator's coordinates are
     * in that picture's pixels.
     */
    private int seenWidth;

    /**
     * Runs before each test. WRITE_EXTERNAL_STORAGE is granted here too, and one test revokes it
     * to check that the room then asks for nothing.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostRun.startServer();
        HostRun.registerBackCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * After the screens end, the app's push service is stopped, then the server, and the static
     * Operator is cleared, so no session or received data carries into the next test.
     */
    @After
    public void tearDown() {
        // The screens end as the system would end them (the room lets go of the phone listener).
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        ((RedHorseApplication) app).stopPushService();
        HostRun.idleUntil(() -> true, 100);
        HostRun.stopServer();
        Operator.reset();
    }

    @Test
    public void chatLineShowsInTheOverlay() throws Exception {
        enterRoom();
        // A chat line has the form [time]name : text; only the text part is checked on screen.
        assertTrue(Operator.sendChat("[10:15]Sato : Turn the valve"));
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains("Turn the valve"), WAIT));
        // The overlay holding the chat is at full alpha.
        assertEquals(1f, room.findViewById(R.id.layout_overlay).getAlpha(), 0f);
        // A line break inside the text is kept; the second line must reach the screen too.
        assertTrue(Operator.sendChat("[10:16]Sato : Close it\nthen call me"));
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains("then call me"), WAIT));
    }

    @Test
    public void arrowCommandsShowAndHideTheArrowAndZoomCommandsZoomTheCamera() throws Exception {
        enterRoom();
        View overlay = room.findViewById(R.id.layout_overlay);
        TextView text = room.findViewById(R.id.text_overlay);
        // [?#cmd:rh:left] shows the left-arrow text and image in the overlay; [?#cmd:rh:stop]
        // takes the overlay back to alpha 0.
        assertTrue(Operator.sendChat("[?#cmd:rh:left]"));
        assertTrue(HostRun.idleUntil(() -> room.getString(R.string.arrow_left).contentEquals(text.getText()), WAIT));
        assertNotNull(((ImageView) room.findViewById(R.id.img_overlay)).getDrawable());
        assertEquals(1f, overlay.getAlpha(), 0f);
        assertTrue(Operator.sendChat("[?#cmd:rh:stop]"));
        assertTrue(HostRun.idleUntil(() -> overlay.getAlpha() == 0f, WAIT));

        // A frame with a red rim: zooming in takes the rim out of the picture the operator sees.
        Bitmap rimmed = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        rimmed.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // A red rim, 40 pixels at left and right and 30 at top and bottom, around a 560×420 blue
        // area.
        new Canvas(rimmed).drawRect(40, 30, 600, 450, blue);
        // edgeColor samples at x = 1, inside the rim. If the zoom crops evenly about the centre,
        // any factor above 640/560 ≈ 1.14 puts blue at that edge.
        assertTrue(HostRun.idleUntil(() -> edgeColor(rimmed) == Color.RED, WAIT));
        assertTrue(Operator.sendChat("[?#cmd:rh:zoomin]"));
        assertTrue(HostRun.idleUntil(() -> edgeColor(rimmed) == Color.BLUE, WAIT));
        assertTrue(Operator.sendChat("[?#cmd:rh:zoomout]"));
        assertTrue(HostRun.idleUntil(() -> edgeColor(rimmed) == Color.RED, WAIT));
    }

    @Test
    public void aQuestionAsksYesOrNoAndTheAnswerReachesTheOperator() throws Exception {
        enterRoom();
        // The trailing [?] turns the line into a yes/no question.
        assertTrue(Operator.sendChat("[10:20]Sato : Is the lamp on?[?]"));
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains("Is the lamp on?"), WAIT));
        // Asked again before the answer: still one question on the screen.
        assertTrue(Operator.sendChat("[10:20]Sato : Is the lamp on?[?]"));
        // Both waits give the repeat time to arrive and be handled before the button is read, so a
        // second question would already show.
        Operator.await(WAIT);
        HostRun.idleUntil(() -> true, 500);
        View yes = room.findViewById(R.id.positive);
        assertEquals(room.getString(R.string.yes), ((TextView) yes).getText().toString());
        yes.performClick();
        // The answer goes back to the operator as the chat text Yes[?r], and the question then
        // leaves the screen.
        assertTrue(HostRun.idleUntil(() -> Operator.getChatReceived().contains("Yes[?r]"), WAIT));
        assertTrue(HostRun.idleUntil(() -> !HostRun.screenText().contains("Is the lamp on?"), WAIT));
    }

    @Test
    public void aPushedUrlOpensTheDocumentPage() throws Exception {
        enterRoom();
        String url = "https://127.0.0.1:8443/eula";
        assertTrue(Operator.pushUrl(url));
        // The web view exists only once a URL has arrived, so its presence is polled before it is
        // used.
        assertTrue(HostRun.idleUntil(() -> room.findViewById(R.id.webview_room) != null, WAIT));
        WebView web = room.findViewById(R.id.webview_room);
        assertTrue(HostRun.idleUntil(() -> url.equals(shadowOf(web).getLastLoadedUrl()), WAIT));
        // Document mode: the pager is shown, the document mode button is selected and refresh is
        // visible.
        assertEquals(View.VISIBLE, room.findViewById(R.id.pager_remote).getVisibility());
        assertTrue(room.findViewById(R.id.btn_mode_document).isSelected());
        assertEquals(View.VISIBLE, room.findViewById(R.id.btn_refresh).getVisibility());
    }

    @Test
    public void aSentImageAndPdfOpenInTheDocumentViewerAndOtherFilesAreRefused() throws Exception {
        enterRoom();
        // The upper-case .PNG extension is accepted, and the image opens in document mode.
        assertTrue(Operator.pushFile(imageFile("Meter.PNG")));
        assertTrue(HostRun.idleUntil(() -> {
            ImageView image = room.findViewById(R.id.img_document);
            return image != null && image.getDrawable() != null;
        }, WAIT));
        assertTrue(room.findViewById(R.id.btn_mode_document).isSelected());

        assertTrue(Operator.pushFile(pdfFile("manual.pdf")));
        // A PDF is shown as a page in the imageView.
        assertTrue(HostRun.idleUntil(() -> {
            View page = room.findViewById(R.id.imageView);
            return page != null && page.getVisibility() == View.VISIBLE;
        }, WAIT));

        File text = new File(Files.createTempDirectory("operator").toFile(), "notes.txt");
        Files.write(text.toPath(), "check the valve".getBytes(StandardCharsets.UTF_8));
        assertTrue(Operator.pushFile(text));
        // A .txt file is refused with the err_rcv_invalid toast.
        assertTrue(HostRun.idleUntil(() -> room.getString(R.string.err_rcv_invalid).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        File[] kept = new File(room.getCacheDir(), room.getString(R.string.dir_rcv)).listFiles();
        // Only the PNG and the PDF remain in the receive folder; the refused text file is not
        // kept.
        assertEquals(2, kept.length);
    }

    @Test
    public void theOperatorsStrokesAndPointerShowOnTheOverlays() throws Exception {
        enterRoom();
        TransferFrameLayout layout = room.findViewById(R.id.transfer_layout);
        // The operator draws and points in the coordinates of the picture he sees.
        float scale = (float) layout.getWidth() / seenWidth;
        // A horizontal stroke from (100, 200) to (300, 200) in the operator's picture. Example: a
        // 1280-wide layout over a 640-wide picture gives scale 2, so (400, 400) must be painted
        // and (400, 440) must stay transparent.
        assertTrue(Operator.press(100, 200));
        assertTrue(Operator.move(300, 200));
        assertTrue(Operator.release(300, 200));
        int y = (int) (200 * scale);
        assertTrue(HostRun.idleUntil(() -> layout.getBitmap().getPixel((int) (200 * scale), y) != Color.TRANSPARENT, WAIT));
        assertEquals(Color.TRANSPARENT, layout.getBitmap().getPixel((int) (200 * scale), y + 40));

        int children = layout.getChildCount();
        // A pointer at (320, 100) adds one child view, placed by translation at the scaled
        // coordinates cut to int.
        assertTrue(Operator.showPoint(320, 100, 0));
        assertTrue(HostRun.idleUntil(() -> layout.getChildCount() == children + 1, WAIT));
        View pointer = layout.getChildAt(children);
        assertEquals((int) (320 * scale), pointer.getTranslationX(), 0f);
        assertEquals((int) (100 * scale), pointer.getTranslationY(), 0f);
    }

    @Test
    public void aPhotoTakenInTheRoomIsSentToTheOperatorWithProgress() throws Exception {
        enterRoom();
        // A busy picture, so that its JPEG goes over in several pieces.
        int[] noise = new Random(7).ints(640 * 480).map(c -> c | 0xff000000).toArray();
        // Seed 7 gives the same noise in every run; OR with 0xff000000 makes each pixel opaque.
        ShadowFeedCamera.feedFrame(Bitmap.createBitmap(noise, 640, 480, Bitmap.Config.ARGB_8888));
        View shutter = room.findViewById(R.id.btn_shutter);
        // The shutter is enabled only once a frame has come in.
        assertTrue(HostRun.idleUntil(shutter::isEnabled, WAIT));
        shutter.performClick();
        View sender = room.findViewById(R.id.layout_sender);
        // After the shot the sender panel shows and becomes enabled, and the room is in
        // still-image mode.
        assertTrue(HostRun.idleUntil(() -> sender.getVisibility() == View.VISIBLE && sender.isEnabled(), WAIT));
        assertTrue(room.findViewById(R.id.btn_mode_stillimage).isSelected());
        File still = new File(new File(room.getCacheDir(), room.getString(R.string.dir_camera)),
                room.getString(R.string.file_stillimage));

        sender.performClick();
        // The operator gets exactly one file, byte for byte the still image the room saved in its
        // camera cache folder.
        assertTrue(HostRun.idleUntil(() -> Operator.getFilesReceived().size() == 1, WAIT));
        assertArrayEquals(Files.readAllBytes(still.toPath()),
                Files.readAllBytes(Operator.getFilesReceived().get(0).toPath()));
        assertTrue(HostRun.idleUntil(() -> room.findViewById(R.id.text_sender).getVisibility() == View.VISIBLE, WAIT));
        // The progress went past 0 on the way (the bar keeps its last value before 100).
        assertTrue(((ProgressBar) room.findViewById(R.id.progress_sender)).getProgress() > 0);
    }

    @Test
    public void micAndTorchToggle() throws Exception {
        // Set up before entering, so the camera the room opens reports torch support; the flash
        // button is then enabled.
        Camera.Parameters torch = registerTorch();
        enterRoom();
        View mic = room.findViewById(R.id.toggle_mic);
        assertTrue(mic.isSelected());
        // The selection flips at once, but the operator learns of it later, hence the waits.
        mic.performClick();
        assertFalse(mic.isSelected());
        assertTrue(HostRun.idleUntil(() -> !Operator.isMicEnabled(), WAIT));
        mic.performClick();
        assertTrue(HostRun.idleUntil(Operator::isMicEnabled, WAIT));

        View flash = room.findViewById(R.id.toggle_flash);
        assertTrue(flash.isEnabled());
        flash.performClick();
        assertTrue(flash.isSelected());
        // Torch on, then off again, is read from the flash mode on the registered parameters.
        assertTrue(HostRun.idleUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(torch.getFlashMode()), WAIT));
        flash.performClick();
        assertTrue(HostRun.idleUntil(() -> Camera.Parameters.FLASH_MODE_OFF.equals(torch.getFlashMode()), WAIT));
    }

    @Test
    public void disconnectAsksAndEndsTheSession() throws Exception {
        enterRoom();
        room.findViewById(R.id.btn_menu).performClick();
        room.findViewById(R.id.item_disconnect).performClick();
        String ask = room.getString(R.string.orcp1_disconnect_dialog_message);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(ask), WAIT));
        // The session still holds while the confirmation is on screen; it ends only after the
        // positive answer.
        assertTrue(Operator.isConnected());
        room.findViewById(R.id.positive).performClick();
        assertTrue(HostRun.idleUntil(() -> room.isFinishing(), WAIT));
        assertFalse(Operator.isConnected());
    }

    @Test
    public void aLostConnectionShowsTheReconnectDialogAndReconnects() throws Exception {
        enterRoom();
        assertTrue(Operator.loseConnection());
        String ask = room.getString(R.string.orcp1_reconnect_dialog_message);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(ask), WAIT));
        assertFalse(Operator.isConnected());
        // The footer is hidden while the session is down.
        assertEquals(View.GONE, room.findViewById(R.id.layout_footer).getVisibility());

        // The positive answer reconnects; the footer comes back, and chat flows again.
        room.findViewById(R.id.positive).performClick();
        assertTrue(HostRun.idleUntil(Operator::isConnected, WAIT));
        assertTrue(HostRun.idleUntil(() -> room.findViewById(R.id.layout_footer).getVisibility() == View.VISIBLE, WAIT));
        assertTrue(Operator.sendChat("[10:30]Sato : back again"));
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains("back again"), WAIT));
    }

    @Test
    public void answeringAPhoneCallEndsTheSession() throws Exception {
        enterRoom();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The call goes from ringing to off-hook, as an answered call does; the room then finishes
        // and the operator is disconnected.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0312345678");
        assertTrue(HostRun.idleUntil(() -> room.isFinishing(), WAIT));
        assertFalse(Operator.isConnected());
    }

    @Test
    public void theRoomAsksForNoPermissionWhenAllThatTheSystemGrantsAreHeld() {
        // From Android 13 on the system never grants the storage permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // init() prepares the application without the launcher path; the room is opened with no
        // intent.
        assertTrue(((RedHorseApplication) app).init());
        room = open(RoomActivity.class, null).get();
        // Null means the room made no permission request at all.
        assertNull(shadowOf(room).getLastRequestedPermission());
    }

    @Test
    public void onlyAReceivedFileWithAListedExtensionIsShown() throws Exception {
        assertTrue(((RedHorseApplication) app).init());
        room = open(RoomActivity.class, null).get();
        File received = new File(room.getCacheDir(), room.getString(R.string.dir_rcv));
        String refused = room.getString(R.string.err_rcv_invalid);
        // The list is matched exactly, case included.
        for (String name : new String[] {"plan.Gif", "plan.txt", "plan"}) {
            File file = new File(received, name);
            // The refused files are empty; only the name decides.
            assertTrue(file.createNewFile());
            // Reset, so the latest toast can only come from this file.
            ShadowToast.reset();
            room.onFile(file.getPath());
            assertTrue(name, HostRun.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), WAIT));
            // A refused file is deleted.
            assertFalse(name, file.exists());
        }
        File shown = new File(received, "plan.GIF");
        // The accepted file holds a real 20×20 PNG, so the document viewer has a picture to show.
        try (FileOutputStream out = new FileOutputStream(shown)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        room.onFile(shown.getPath());
        assertTrue(HostRun.idleUntil(() -> room.findViewById(R.id.img_document) != null, WAIT));
        // The shown file is kept.
        assertTrue(shown.exists());
    }

    // ---------------------------------------------------------------------------------------------

    /** From the launcher to the room, with the operator connected and seeing the camera. */
    private void enterRoom() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = open(MainActivity.class, launch);
        String eula = app.getString(R.string.eula_guidance);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(eula), WAIT));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The EULA's positive button starts the lobby, taken here from the app's started-activity
        // queue.
        Intent lobbyIntent = started(LobbyActivity.class);
        main.pause().stop();

        // A registered tab asks to log in first; the login screen's result goes back to the lobby.
        ActivityController<LobbyActivity> lobbyController = open(LobbyActivity.class, lobbyIntent);
        LobbyActivity lobby = lobbyController.get();
        TabHost tabs = lobby.findViewById(R.id.tabHost);
        // The first tab needs a login, so clicking it raises the login prompt.
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        String askLogin = app.getString(R.string.login_config_message);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(askLogin), WAIT));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent loginIntent = started(LoginActivity.class);
        lobbyController.pause();
        ActivityController<LoginActivity> loginController = open(LoginActivity.class, loginIntent);
        LoginActivity login = loginController.get();
        ((EditText) login.findViewById(R.id.editText_code)).setText("telvezo");
        ((EditText) login.findViewById(R.id.editText_id)).setText("client01");
        ((EditText) login.findViewById(R.id.editText_passwd)).setText("client01-pass");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(HostRun.idleUntil(login::isFinishing, WAIT));
        // The login's result is handed to the lobby under the intent the lobby started it with.
        shadowOf(lobby).receiveResult(loginIntent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        loginController.pause().stop();
        lobbyController.resume();

        // The one-time tab reserves a ticket; the operator connects with it and is let in.
        assertEquals("onetime", tabs.getCurrentTabTag());
        // The one-time start reserves a ticket, which appears in text_ticket.
        lobby.findViewById(R.id.btn_onetime_start).performClick();
        TextView ticket = lobby.findViewById(R.id.text_ticket);
        assertTrue(HostRun.idleUntil(() -> ticket.getText().length() > 0, WAIT));
        assertTrue(Operator.connect(ticket.getText().toString(), "Sato"));
        // The session's answers take a while to travel, as over a network: the engine thread waits
        // while the lobby opens the connecting screen (the user lets the operator in where asked).
        CountDownLatch network = new CountDownLatch(1);
        ((RedHorseApplication) app).getEngine().post(() -> {
            try {
                network.await(WAIT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the engine thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<ConnectActivity> connectController;
        try {
            // Each poll accepts any alert that is showing, such as the prompt to let the operator
            // in, and the wait ends once the app has started an activity.
            assertTrue(HostRun.idleUntil(() -> {
                AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
                if (asked != null && asked.isShowing()) {
                    asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return shadowOf(app).peekNextStartedActivity() != null;
            }, WAIT));
            lobbyController.pause();
            connectController = open(ConnectActivity.class, started(ConnectActivity.class));
        } finally {
            // Released in finally, so the engine thread is not left blocked even when an assert
            // above fails.
            network.countDown();
        }
        // The session is up: the lobby comes back to the front (ending the connecting screen,
        // whose result goes to the lobby) and opens the room.
        assertTrue(HostRun.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                && RoomActivity.class.getName().equals(
                        shadowOf(app).peekNextStartedActivity().getComponent().getClassName()), WAIT));
        // The queue holds RoomActivity, then LobbyActivity, in this order; started checks each in
        // turn.
        Intent roomIntent = started(RoomActivity.class);
        Intent lobbyAgain = started(LobbyActivity.class);
        ConnectActivity connect = connectController.get();
        connectController.pause().stop().destroy();
        // Already destroyed here, so it is taken off the list tearDown walks.
        opened.remove(connectController);
        shadowOf(lobby).receiveResult(connect.getIntent(), shadowOf(connect).getResultCode(),
                shadowOf(connect).getResultIntent());
        // The lobby intent is delivered as a new intent to the running lobby, which then goes
        // behind the room.
        lobbyController.newIntent(lobbyAgain).resume();
        lobbyController.pause().stop();

        ActivityController<RoomActivity> roomController = open(RoomActivity.class, roomIntent);
        room = roomController.get();
        // The window gets focus when it shows; the camera preview starts after that.
        roomController.windowFocusChanged(true);
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 90, 160));
        // The room connects its engine on the first camera frame; the operator then sees frames.
        Bitmap[] seen = new Bitmap[1];
        // Feeding and pulling are retried together until the operator has a picture; the
        // assignment inside the condition keeps that picture for its width.
        assertTrue(HostRun.idleUntil(() -> ShadowFeedCamera.feedFrame(frame)
                && (seen[0] = Operator.pullFrame()) != null, WAIT));
        seenWidth = seen[0].getWidth();
    }

    /** What the app started last, which must be a `type`. */
    private Intent started(Class<?> type) {
        // getNextStartedActivity takes the oldest intent started across the app, so calls must
        // follow the order in which the app started them.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " expected", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <A extends android.app.Activity> ActivityController<A> open(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The colour at the left edge of the picture the operator gets while the camera sees frame. */
    private static int edgeColor(Bitmap frame) {
        // Feeds one frame, idles 200 ms and reads the operator's latest picture. With no picture
        // yet it returns 0, which matches neither red nor blue, so the caller's poll goes on.
        ShadowFeedCamera.feedFrame(frame);
        HostRun.idleUntil(() -> true, 200);
        Bitmap seen = Operator.pullFrame();
        return seen == null ? 0 : seen.getPixel(1, seen.getHeight() / 2);
    }

    /** The back camera has a torch; its parameters, where the app sets the flash mode. */
    private static Camera.Parameters registerTorch() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadow = shadowOf(parameters);
        // Off and torch are set as supported on the shadow of these parameters; the camera is
        // released so the room can open it.
        shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
        return parameters;
    }

    private static File imageFile(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // Each call gets its own temp directory, so the name, with its extension case, reaches the
        // operator unchanged.
        File file = new File(Files.createTempDirectory("operator").toFile(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File pdfFile(String name) throws IOException {
        File file = new File(Files.createTempDirectory("operator").toFile(), name);
        // A one-page blank A4 PDF written with PDFBox.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.save(file);
        }
        return file;
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks a button of the latest alert dialog, then idles briefly so the click's effects
        // run before the caller goes on.
        dialog.getButton(which).performClick();
        HostRun.idleUntil(() -> true, 100);
    }
}
