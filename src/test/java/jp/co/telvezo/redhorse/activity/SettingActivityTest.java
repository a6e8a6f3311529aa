/*
 * Walks from the lobby through the menu and login to the settings screen, turns on start-on-boot
 * and automatic call, and registers call numbers. It then simulates a device restart and checks
 * that the app reopens and calls the stored number. LobbyRun drives each step, and it is stopped
 * after the test.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.LobbyRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.net.RequestInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void tearDown() {
        LobbyRun.stop();
    }

    @Test
    public void afterABootTheAppStartsItselfAndCallsTheAutomaticCallNumber() throws Exception {
        LobbyActivity lobby = LobbyRun.startToLobby();
        MenuActivity menu = LobbyRun.openMenu(lobby);
        ListView items = menu.findViewById(R.id.list_menu);
        // The first menu row opens settings, but only after a dialog that asks for a login is
        // accepted.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Settings ask for a login first.
        LobbyRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        LoginActivity login = LobbyRun.next(menu, LoginActivity.class);
        LobbyRun.logIn(login);
        // Backing out of the login returns to the menu, which then starts the settings screen; the
        // menu is then backed out to the lobby.
        LobbyRun.back(menu, login);
        SettingActivity setting = LobbyRun.next(menu, SettingActivity.class);
        LobbyRun.back(lobby, menu);

        setting.findViewById(R.id.start_application_on_bootup).performClick();
        setting.findViewById(R.id.automatic_call).performClick();
        ListView numbers = setting.findViewById(R.id.automatic_call_number_list);
        register(numbers, "30000005");
        // A long click on the first row removes the number just added, so the stored list under
        // "setting.number_list" becomes "[]".
        numbers.getOnItemLongClickListener().onItemLongClick(numbers, numbers.getChildAt(0), 0, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setting);
        assertEquals("[]", prefs.getString("setting.number_list", null));
        // The second number is the only one stored, so it is the one the restart must call.
        register(numbers, "30000009");
        setting.findViewById(R.id.btn_close).performClick();

        // The device restarts: the process and its login are gone, the stored settings stay.
        RedHorseApplication app = (RedHorseApplication) setting.getApplication();
        // Stopping the push service and clearing the request info drop the login, while the stored
        // preferences stay. The boot broadcast must then start MainActivity, which finishes and
        // opens a new lobby.
        app.stopPushService();
        app.setRequestInfo(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        MainActivity main = LobbyRun.next(setting, MainActivity.class);
        assertTrue(HostRun.idleUntil(main::isFinishing, 20000));
        LobbyActivity restarted = LobbyRun.next(main, LobbyActivity.class);

        ComponentName connecting = new ComponentName(restarted, ConnectActivity.class);
        // The test polls with peek, which leaves the intent queued, until the next activity is
        // ConnectActivity, then takes it with get.
        assertTrue(HostRun.idleUntil(() -> shadowOf(restarted).peekNextStartedActivity() != null
                && connecting.equals(shadowOf(restarted).peekNextStartedActivity().getComponent()), 30000));
        Intent connect = shadowOf(restarted).getNextStartedActivity();
        RequestInfo call = (RequestInfo) connect.getSerializableExtra(RequestInfo.KEY);
        // The call goes to "30000009", so the removed "30000005" plays no part.
        assertEquals("30000009", call.getDestNumber());
    }

    /** Taps the number row and registers a number; the register button waits for six digits. */
    private static void register(ListView numbers, String number) {
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        // The dialog must be shown before it is fetched as the latest dialog.
        LobbyRun.idle();
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText input = dialog.findViewById(R.id.input_number);
        // The first five digits leave the register button disabled, and the full number enables
        // it.
        input.setText(number.substring(0, 5));
        assertFalse(ok.isEnabled());
        input.setText(number);
        assertTrue(ok.isEnabled());
        ok.performClick();
        LobbyRun.idle();
    }
}
