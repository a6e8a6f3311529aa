/*
 * Checks the phone-number pad on lobby tab 2: send is enabled only once the number has the minimum
 * length, input stops at the maximum, and logging out and back in empties the pad. Both limits are
 * read from integer resources, so the test follows whatever values they hold. press clicks one
 * digit button repeatedly.
 */
package jp.co.telvezo.redhorse.gadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.LobbyRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.activity.MenuActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallViewTest {

    /**
     * Stops the lobby run after the test, whatever its outcome.
     */
    @After
    public void tearDown() {
        LobbyRun.stop();
    }

    @Test
    public void sendWaitsForTheMinimumLengthTheNumberStopsAtTheMaximumAndALogoutEmptiesThePad() throws Exception {
        LobbyActivity lobby = LobbyRun.startToLobby();
        LobbyRun.logIn(lobby);
        LobbyRun.selectTab(lobby, 2);
        int min = lobby.getResources().getInteger(R.integer.dest_number_min_limit);
        int max = lobby.getResources().getInteger(R.integer.dest_number_max_limit);
        TextView number = lobby.findViewById(R.id.text_phone_number);

        // With min - 1 digits send stays disabled, and one more digit enables it; e.g. with min 4,
        // three presses leave it off and the fourth turns it on.
        press(lobby, min - 1);
        assertFalse(lobby.findViewById(R.id.btn_send).isEnabled());
        press(lobby, 1);
        assertTrue(lobby.findViewById(R.id.btn_send).isEnabled());
        // Pressing max more digits on top of the min already entered still leaves exactly max
        // characters, so digits past the maximum are dropped.
        press(lobby, max);
        assertEquals(max, number.length());
        // The loop deletes max - min + 1 digits, leaving min - 1; e.g. max 11 and min 4 give 8
        // deletes, taking 11 down to 3.
        for (int i = max; i >= min; i--) {
            lobby.findViewById(R.id.btn_del).performClick();
        }
        assertFalse(lobby.findViewById(R.id.btn_send).isEnabled());
        // Brings the number back up to min digits, so the pad holds a valid number when the user
        // logs out.
        press(lobby, 1);

        MenuActivity menu = LobbyRun.openMenu(lobby);
        menu.findViewById(R.id.btn_login_logout).performClick();
        // Logout finishes the menu; up to 20000 ms is allowed.
        assertTrue(HostRun.idleUntil(menu::isFinishing, 20000));
        LobbyRun.back(lobby, menu);
        LobbyRun.logIn(lobby);
        LobbyRun.selectTab(lobby, 2);
        assertEquals("", number.getText().toString());
        assertFalse(lobby.findViewById(R.id.btn_send).isEnabled());
    }

    /**
     * Always clicks btn3, since only the count of digits matters here.
     */
    private static void press(LobbyActivity lobby, int digits) {
        for (int i = 0; i < digits; i++) {
            lobby.findViewById(R.id.btn3).performClick();
        }
    }
}
