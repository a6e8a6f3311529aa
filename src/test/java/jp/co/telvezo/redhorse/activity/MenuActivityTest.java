/*
 * Tests the menu of a logged-in lobby. The menu must show company, user and connection number,
 * open the licence and version screens from its list, and log out. Logging out clears the stored
 * credentials, the user id and the last subscribe URL, and stops UniquePushService. When logout
 * fails, the menu shows a dialog fragment tagged "failed" with the reason, stays open and keeps
 * the stored user. Failures are caused by stopping the server (socket error) and by restarting it,
 * which loses the session (403).
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.LobbyRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.net.UniquePushService;
import jp.co.telvezo.redhorse.util.PushUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @After
    public void tearDown() {
        // Runs after every test so what LobbyRun started does not carry over.
        LobbyRun.stop();
    }

    @Test
    public void theMenuShowsTheAccountOpensLicenceAndVersionAndLogsOut() throws Exception {
        LobbyActivity lobby = LobbyRun.startToLobby();
        LobbyRun.logIn(lobby);
        RedHorseApplication app = (RedHorseApplication) lobby.getApplication();
        // The connection number the login stored, to compare with the menu's.
        String number = app.getRequestInfo().getConnectionNumber();

        MenuActivity menu = LobbyRun.openMenu(lobby);
        assertEquals(LobbyRun.COMPANY, text(menu, R.id.text_code));
        assertEquals(LobbyRun.USER, text(menu, R.id.text_id));
        assertEquals(number, text(menu, R.id.text_dest_number));

        ListView items = menu.findViewById(R.id.list_menu);
        // List item 1 opens the licence screen and item 2 the version screen.
        items.performItemClick(items.getChildAt(1), 1, 1);
        LicenseActivity licence = LobbyRun.next(menu, LicenseActivity.class);
        assertTrue(shows(licence, menu.getString(R.string.license_notice)));
        items.performItemClick(items.getChildAt(2), 2, 2);
        VersionActivity version = LobbyRun.next(menu, VersionActivity.class);
        assertTrue(shows(version, menu.getString(R.string.appinfo_version)));

        menu.findViewById(R.id.btn_login_logout).performClick();
        // Waits up to 20000 ms for the logout to finish the menu.
        assertTrue(HostRun.idleUntil(menu::isFinishing, 20000));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Logging out removes the stored user id and password keys.
        assertFalse(prefs.contains("X-Oss-User-Id"));
        assertFalse(prefs.contains("X-Oss-Password"));
        assertNull(app.getRequestInfo().getUserId());
        assertNull(PushUtils.getLastSubscribeUrl(app));
        assertEquals(UniquePushService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        LobbyRun.back(lobby, menu);
        // A menu opened after logout offers login on the same button.
        assertEquals(menu.getString(R.string.menu_login),
                text(LobbyRun.openMenu(lobby), R.id.btn_login_logout));
    }

    @Test
    public void aFailedLogoutSaysWhyAndKeepsTheAccount() throws Exception {
        LobbyActivity lobby = LobbyRun.startToLobby();
        LobbyRun.logIn(lobby);
        MenuActivity menu = LobbyRun.openMenu(lobby);

        // With the server down, logout fails with the socket error text.
        HostRun.stopServer();
        menu.findViewById(R.id.btn_login_logout).performClick();
        assertEquals(menu.getString(R.string.err_logout_socket), failure(menu));

        // A server that does not know the session (restarted) refuses it.
        HostRun.startServer();
        // The restarted server has no session for this user, so logout gets the 403 text.
        menu.findViewById(R.id.btn_login_logout).performClick();
        assertEquals(menu.getString(R.string.err_logout_403), failure(menu));

        assertFalse(menu.isFinishing());
        // The stored user id is still LobbyRun.USER.
        assertEquals(LobbyRun.USER, PreferenceManager.getDefaultSharedPreferences(menu).getString("X-Oss-User-Id", null));
    }

    private static String failure(MenuActivity menu) {
        // Waits up to 20000 ms for the "failed" fragment to appear.
        assertTrue(HostRun.idleUntil(() -> menu.getFragmentManager().findFragmentByTag("failed") != null, 20000));
        DialogFragment failed = (DialogFragment) menu.getFragmentManager().findFragmentByTag("failed");
        String message = shadowOf((AlertDialog) failed.getDialog()).getMessage().toString();
        // Dismissing it and idling removes the fragment; otherwise a second call would find the
        // old one at once and return its stale message.
        failed.dismiss();
        LobbyRun.idle();
        return message;
    }

    private static boolean shows(android.app.Activity activity, String text) {
        // Searches all the text under the window's decor view, not one view.
        return shadowOf(activity.getWindow().getDecorView()).innerText().contains(text);
    }

    /**
     * Reads a TextView's text by id on any activity.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
