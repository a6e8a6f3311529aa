package jp.co.telvezo.redhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import jp.co.telvezo.redhorse.activity.ConnectActivity;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.activity.LoginActivity;
import jp.co.telvezo.redhorse.activity.MainActivity;
import jp.co.telvezo.redhorse.activity.MenuActivity;

/**
 * A new user's way through the app's own screens: from the launcher through the EULA to the lobby,
 * and from the lobby's menu tab through the login screen. Screens started by the app are followed
 * with the intents it started them with, carried across as the system carries them (parcelled).
 */
public final class LobbyRun {

    public static final String COMPANY = "telvezo";
    public static final String USER = "client01";
    public static final String PASSWORD = "client01-pass";

    private LobbyRun() {
    }

    /** Starts the server and the host's part, launches the app and accepts the EULA. */
    public static LobbyActivity startToLobby() throws IOException {
        HostRun.startServer();
        HostRun.registerBackCamera();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String eula = context.getString(R.string.eula_guidance);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(eula), 20000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        return next(main, LobbyActivity.class);
    }

    /** Logs in with the client account from the lobby's menu tab. */
    public static void logIn(LobbyActivity lobby) {
        MenuActivity menu = openMenu(lobby);
        menu.findViewById(R.id.btn_login_logout).performClick();
        LoginActivity login = next(menu, LoginActivity.class);
        logIn(login);
        back(menu, login);
        back(lobby, menu);
    }

    /** Logs in with the client account on the login screen. */
    public static void logIn(LoginActivity login) {
        ((EditText) login.findViewById(R.id.editText_code)).setText(COMPANY);
        ((EditText) login.findViewById(R.id.editText_id)).setText(USER);
        ((EditText) login.findViewById(R.id.editText_passwd)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(HostRun.idleUntil(login::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Taps the lobby's menu tab and follows it to the menu screen. */
    public static MenuActivity openMenu(LobbyActivity lobby) {
        selectTab(lobby, 4);
        return next(lobby, MenuActivity.class);
    }

    /** Taps a tab of the lobby (0 history, 1 contacts, 2 number pad, 3 one-time, 4 menu). */
    public static void selectTab(LobbyActivity lobby, int index) {
        TabHost tabs = lobby.findViewById(R.id.tabHost);
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        idle();
    }

    /** The screen the activity started last, created from that intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, delivered(intent)).setup().get();
        idle();
        return activity;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    public static void back(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        ShadowActivity shadow = shadowOf(finished);
        Intent data = shadow.getResultIntent() == null ? null : delivered(shadow.getResultIntent());
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), data);
        idle();
    }

    /**
     * The user gives up the call the lobby just started: the connecting screen (followed no further
     * here) comes back cancelled. Fails if the lobby did not go on to the connecting screen.
     */
    public static void cancelCall(LobbyActivity lobby) {
        ComponentName connecting = new ComponentName(lobby, ConnectActivity.class);
        Intent request = null;
        for (Intent started; (started = shadowOf(lobby).getNextStartedActivity()) != null; ) {
            if (connecting.equals(started.getComponent())) {
                request = started;
            }
        }
        assertNotNull(request);
        shadowOf(lobby).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
    }

    /** Taps a button of the dialog on top. */
    public static void clickDialog(int which) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the app's push service and the server. */
    public static void stop() {
        ((RedHorseApplication) RuntimeEnvironment.getApplication()).stopPushService();
        idle();
        HostRun.stopServer();
    }

    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(LobbyRun.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }
}
