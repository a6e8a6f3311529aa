package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import jp.co.telvezo.device.ShadowFeedCamera;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.net.CacheUploadServiceClient;

/**
 * The walk of the camera tests, as a new user takes it: the launcher screen and its EULA, the
 * lobby's login prompt, the login screen, and the screen the lobby starts after the login. The
 * host's part: a fresh process, the camera and phone permissions granted at the prompts, and
 * window focus for a shown screen.
 */
final class CameraWalk {

    /** Background of the frames the camera sees, and the marker's place and size in them. */
    static final int BACKGROUND = Color.rgb(200, 120, 60);
    static final Rect MARKER_PLACE = new Rect(20, 20, 220, 220);

    private CameraWalk() {
    }

    /** What a new process starts with: no upload client yet; the user grants the prompts. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(CacheUploadServiceClient.class, "_instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
    }

    /** The launcher screen as the launcher starts it, its EULA accepted; answers the lobby it opens. */
    static LobbyActivity lobbyFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Activity main = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
        String eula = context.getString(R.string.eula_guidance);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(eula), 15000));
        clickYes();
        return (LobbyActivity) start(shadowOf(main).getNextStartedActivity()).get();
    }

    /** The lobby's login prompt accepted; answers the login screen it opens. */
    static LoginActivity openLoginScreen(LobbyActivity lobby) {
        // The contacts tab, selected as a tap on it does (Robolectric's TabHost takes no taps).
        ((TabHost) lobby.findViewById(R.id.tabHost)).setCurrentTabByTag("contact");
        idle();
        clickYes();
        return (LoginActivity) start(shadowOf(lobby).getNextStartedActivity()).get();
    }

    private static void clickYes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the account into the login screen and logs in; answers the screen the lobby starts next. */
    static Intent logIn(LobbyActivity lobby, LoginActivity login, String company, String user, String password) {
        ((EditText) login.findViewById(R.id.editText_code)).setText(company);
        ((EditText) login.findViewById(R.id.editText_id)).setText(user);
        ((EditText) login.findViewById(R.id.editText_passwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(HostRun.idleUntil(login::isFinishing, 30000));
        return returnTo(lobby, login);
    }

    /** Hands a finished screen's result to the screen that started it; answers what that one starts next. */
    static Intent returnTo(Activity caller, Activity finished) {
        assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
        shadowOf(caller).receiveResult(finished.getIntent(), Activity.RESULT_OK, shadowOf(finished).getResultIntent());
        idle();
        return shadowOf(caller).getNextStartedActivity();
    }

    /** Builds the screen an intent starts, shown and with window focus. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            controller.windowFocusChanged(true);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The photo screen of the work-record account, reached by logging in from the lobby. */
    static ActivityController<TakingPicturesActivity> photoScreen() {
        LobbyActivity lobby = lobbyFromLauncher();
        LoginActivity login = openLoginScreen(lobby);
        Intent next = logIn(lobby, login, "telvezo", "recorder01", "recorder01-pass");
        assertEquals(TakingPicturesActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    /** A frame of one colour. */
    static Bitmap plainFrame(int color) {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        return frame;
    }

    /** A frame of the work target: the marker the app ships, in the upper left corner. */
    static Bitmap markerFrame() throws IOException {
        Bitmap frame = plainFrame(BACKGROUND);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("armark.png")) {
            new Canvas(frame).drawBitmap(BitmapFactory.decodeStream(in), null, MARKER_PLACE, null);
        }
        return frame;
    }

    /** Lets the camera see the frame, over and over, until the condition holds. */
    static boolean showUntil(Bitmap frame, BooleanSupplier condition, long timeoutMillis) {
        return HostRun.idleUntil(() -> {
            ShadowFeedCamera.feedFrame(frame);
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /** The colour at the centre of the preview the camera screen shows, or 0 with none. */
    static int previewCentre(Activity screen) {
        jp.co.telvezo.ocam.CameraBitmapView view = screen.findViewById(R.id.bitmap_view_preview);
        Bitmap shown = view == null ? null : view.getBitmap();
        return shown == null ? 0 : shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    static void idle() {
        HostRun.idleUntil(() -> false, 300);
    }
}
