package jp.co.telvezo.redhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.activity.LoginActivity;
import jp.co.telvezo.redhorse.activity.MainActivity;
import jp.co.telvezo.redhorse.activity.MenuActivity;
import jp.co.telvezo.redhorse.activity.RoomActivity;

/**
 * A new user's way through the app's own screens, as the screens start each other: the launcher,
 * the EULA consent, the lobby, and a one-time session an operator joins, which opens the room.
 * Each step follows the startActivity call the app made.
 */
public final class ScreenFlow {

    private ScreenFlow() {
    }

    /** The activity the given one started last, checked to be of the given class, built and set up. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Launcher, then the EULA accepted: the lobby MainActivity goes on to. */
    public static ActivityController<LobbyActivity> lobby() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String eula = context.getString(R.string.eula_guidance);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(eula), 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostRun.idleUntil(() -> false, 200);
        return next(main, LobbyActivity.class);
    }

    /**
     * The lobby's menu tab, the menu's login button and the login screen: the account logs in, the
     * results go back to the menu and the lobby, and the lobby goes on as it does after a login.
     */
    public static void login(LobbyActivity lobby, String company, String user, String password) {
        ((TabHost) lobby.findViewById(R.id.tabHost)).setCurrentTabByTag("menu");
        Intent toMenu = shadowOf(lobby).peekNextStartedActivity();
        MenuActivity menu = next(lobby, MenuActivity.class).get();
        menu.findViewById(R.id.btn_login_logout).performClick();
        Intent toLogin = shadowOf(menu).peekNextStartedActivity();
        LoginActivity login = next(menu, LoginActivity.class).get();
        ((EditText) login.findViewById(R.id.editText_code)).setText(company);
        ((EditText) login.findViewById(R.id.editText_id)).setText(user);
        ((EditText) login.findViewById(R.id.editText_passwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(HostRun.idleUntil(login::isFinishing, 20000));
        shadowOf(menu).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(menu.isFinishing());
        shadowOf(lobby).receiveResult(toMenu, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    /**
     * The lobby's one-time tab: a ticket, which an operator connects with; the room the lobby opens,
     * which takes the screen over (the lobby is paused and stopped).
     */
    public static ActivityController<RoomActivity> room(ActivityController<LobbyActivity> lobbyController) {
        LobbyActivity lobby = lobbyController.get();
        TabHost tabs = lobby.findViewById(R.id.tabHost);
        tabs.setCurrentTabByTag("onetime");
        tabs.getCurrentView().findViewById(R.id.btn_onetime_start).performClick();
        assertTrue(HostRun.idleUntil(() -> Operator.getTicket() != null, 15000));
        assertTrue(Operator.connect(Operator.getTicket(), "Operator"));
        // The user lets the operator in where asked; the lobby then opens the room.
        Intent[] room = new Intent[1];
        assertTrue(HostRun.idleUntil(() -> {
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            if (asked != null && asked.isShowing()) {
                asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return (room[0] = started(lobby, RoomActivity.class)) != null;
        }, 15000));
        lobbyController.pause();
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, room[0]).setup();
        lobbyController.stop();
        // On a device the room's window then gets the focus, which the camera preview waits for.
        return controller.windowFocusChanged(true);
    }

    /** The next activity of the given class the given one started, passing over others; null if none yet. */
    public static Intent started(Activity from, Class<? extends Activity> wanted) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && wanted.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
