package jp.co.telvezo.redhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.activity.LoginActivity;
import jp.co.telvezo.redhorse.activity.MainActivity;

/**
 * A user's steps through the app's own screens, shared by tests: the start up to the lobby, a tap
 * on a dialog's button, and a login. Needs the stand-in server (HostRun.startServer) and a camera.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * A returning user (EULA accepted, notifications allowed) starts the app from the launcher: the
     * start opens the lobby.
     */
    public static LobbyActivity openLobby() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_agree", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(HostRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 15000));
        return Robolectric.buildActivity(LobbyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE ...) of the dialog shown last. */
    public static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the account into the login screen and taps login. */
    public static LoginActivity logIn(LoginActivity login, String company, String user, String password) {
        ((EditText) login.findViewById(R.id.editText_code)).setText(company);
        ((EditText) login.findViewById(R.id.editText_id)).setText(user);
        ((EditText) login.findViewById(R.id.editText_passwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in from the lobby's login prompt (a tap on the contact tab) and hands the result back. */
    public static void logInFromLobby(LobbyActivity lobby, String company, String user, String password) {
        ((TabHost) lobby.findViewById(R.id.tabHost)).setCurrentTabByTag("contact");
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent toLogin = shadowOf(lobby).getNextStartedActivity();
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get(),
                company, user, password);
        assertTrue(HostRun.idleUntil(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(lobby).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
    }
}
