package jp.co.telvezo.redhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.device.ShadowFeedCamera;
import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.activity.ConnectActivity;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.activity.LoginActivity;
import jp.co.telvezo.redhorse.activity.RoomActivity;
import jp.co.telvezo.server.WebApiServer;

/**
 * The host's part of the lobby runs: the app from the launcher through the EULA to the lobby,
 * logged in on the app's own login screen as telvezo/client01, with the stand-in server, a back
 * camera, the permissions granted and the app's bound services really bound (the push long-poll).
 * The screens the app starts are followed as the system would: the one that starts another is
 * paused, and a result goes back to the activity that asked for it.
 */
public final class SessionRun {

    public static final String COMPANY = "telvezo";
    public static final String USER = "client01";

    public final Application app = RuntimeEnvironment.getApplication();
    public WebApiServer server;
    public ActivityController<LobbyActivity> lobby;
    private final List<ActivityController<? extends Activity>> _opened = new ArrayList<>();

    /** Starts the app and logs in; the lobby is resumed on its one-time tab. */
    public static SessionRun loggedIn() throws Exception {
        SessionRun run = new SessionRun();
        run.start();
        return run;
    }

    private void start() throws Exception {
        server = startServer();
        HostRun.registerBackCamera();
        // The device plays any sound it is given (the ring tone) for a few seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        _opened.add(main);
        assertTrue(HostRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostRun.idleUntil(() -> main.get().isFinishing(), 5000);
        lobby = open(main, LobbyActivity.class);

        // A tab that needs a login asks for it.
        tabs().setCurrentTabByTag("history");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ActivityController<LoginActivity> login = open(lobby, LoginActivity.class);
        ((EditText) login.get().findViewById(R.id.editText_code)).setText(COMPANY);
        ((EditText) login.get().findViewById(R.id.editText_id)).setText(USER);
        ((EditText) login.get().findViewById(R.id.editText_passwd)).setText(USER + "-pass");
        ((Button) login.get().findViewById(R.id.btn_login)).performClick();
        assertTrue(HostRun.idleUntil(() -> login.get().isFinishing(), 20000));
        back(login, lobby);
        assertEquals("onetime", tabs().getCurrentTabTag());
    }

    /** Starts the stand-in server, waiting while another run holds its port. */
    private static WebApiServer startServer() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return HostRun.startServer();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Ends the run as the process would end: push service, session, screens, server, operator. */
    public void stop() {
        RedHorseApplication application = (RedHorseApplication) app;
        application.stopPushService();
        if (application.getEngine() != null) {
            application.getEngine().cancel();
            application.getEngine().resume();
            application.getEngine().progress(5000);
        }
        HostRun.idleUntil(() -> true, 100);
        for (int i = _opened.size() - 1; i >= 0; i--) {
            try {
                _opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        HostRun.stopServer();
        Operator.reset();
    }

    /** The number the server gave this device at login. */
    public String number() {
        return server.connectionNumber(COMPANY, USER);
    }

    /** The lobby's tab host. */
    public TabHost tabs() {
        return lobby.get().findViewById(R.id.tabHost);
    }

    /** A view of the lobby's current tab page. */
    public <V extends View> V tabView(int id) {
        return tabs().getCurrentView().findViewById(id);
    }

    /** Waits until the app (a screen or its push service) starts an activity of that type, and takes it. */
    public static Intent awaitStarted(Class<? extends Activity> type) {
        assertTrue(type.getSimpleName() + " not started",
                HostRun.idleUntil(() -> type.getName().equals(lastStarted()), 15000));
        return started(type);
    }

    /** Takes the activity the app started last, which must be of that type. */
    public static Intent started(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, " + type.getSimpleName() + " expected", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity the app started last (left in place), or null. */
    public static String lastStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Keeps the engine thread busy until the returned latch is counted down: what the operator's
     * side does meanwhile waits, as it would for the network.
     */
    public CountDownLatch holdEngine() {
        CountDownLatch latch = new CountDownLatch(1);
        ((RedHorseApplication) app).getEngine().post(() -> {
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /** Opens what `from` started last (which must be a `type`) after pausing `from`. */
    public <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> type) {
        return open(from, started(type), type);
    }

    public <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Intent intent, Class<T> type) {
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        _opened.add(next);
        HostRun.idleUntil(() -> true, 100);
        return next;
    }

    /** `done` has finished: its result goes back to `to`, which comes to the front again. */
    public void back(ActivityController<? extends Activity> done, ActivityController<? extends Activity> to) {
        Activity finished = done.get();
        done.pause().stop().destroy();
        _opened.remove(done);
        shadowOf(to.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        to.resume();
        HostRun.idleUntil(() -> true, 100);
    }

    /**
     * The lobby's session is up: the lobby comes back to the front (which ends the connecting
     * screen, its result going to the lobby) and opens the room, which connects on its first
     * camera frame.
     */
    public ActivityController<RoomActivity> roomAfterSuccess(ActivityController<ConnectActivity> connect) {
        Intent roomIntent = awaitStarted(RoomActivity.class);
        back(connect, lobby);
        lobby.newIntent(started(LobbyActivity.class));
        ActivityController<RoomActivity> room = open(lobby, roomIntent, RoomActivity.class);
        assertTrue(feedCameraUntilOperatorSeesIt());
        return room;
    }

    /** Presses a button of the dialog shown last. */
    public static void clickDialog(int which) {
        assertTrue(HostRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        HostRun.idleUntil(() -> true, 100);
    }

    /** What the back camera sees, fed until the room has taken a frame to the operator. */
    public static boolean feedCameraUntilOperatorSeesIt() {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(30, 144, 255));
        return HostRun.idleUntil(() -> {
            ShadowFeedCamera.feedFrame(frame);
            return Operator.pullFrame() != null;
        }, 20000);
    }
}
