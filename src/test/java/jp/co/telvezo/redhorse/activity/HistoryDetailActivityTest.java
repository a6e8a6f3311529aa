/*
 * Dials a number on the lobby's keypad, confirms the call and cancels it, then checks that one
 * history entry with that number is stored for the logged-in user and listed on the history tab.
 * Opening that entry's detail and deleting it must empty both the stored history and the list.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telvezo.redhorse.LobbyRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailActivityTest {

    /**
     * Index i holds the button for digit i, so a char c maps to DIGITS[c - '0'], e.g. '3' - '0' =
     * 3 gives btn3.
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    @After
    public void tearDown() {
        LobbyRun.stop();
    }

    @Test
    public void aCallByNumberIsListedInTheHistoryAndDeletedFromItsDetail() throws Exception {
        LobbyActivity lobby = LobbyRun.startToLobby();
        LobbyRun.logIn(lobby);
        String me = ((RedHorseApplication) lobby.getApplication()).getRequestInfo().getUniqueId();
        DatabaseAdapter db = new DatabaseAdapter(lobby);

        // Tab index 2 holds the keypad and the send button.
        LobbyRun.selectTab(lobby, 2);
        for (char digit : "30000002".toCharArray()) {
            lobby.findViewById(DIGITS[digit - '0']).performClick();
        }
        lobby.findViewById(R.id.btn_send).performClick();
        // Sending asks for confirmation; the call is then cancelled before the history is read.
        LobbyRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        LobbyRun.cancelCall(lobby);
        assertEquals("30000002", db.getHistory(me).get(0).getDestNumber());

        LobbyRun.selectTab(lobby, 0);
        ListView list = lobby.findViewById(R.id.list_history);
        assertEquals(1, list.getCount());
        // History rows are opened with performItemClick, unlike contact rows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        HistoryDetailActivity detail = LobbyRun.next(lobby, HistoryDetailActivity.class);
        assertEquals("30000002", ((TextView) detail.findViewById(R.id.text_dest_number)).getText().toString());
        detail.findViewById(R.id.btn_delete).performClick();
        LobbyRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        LobbyRun.back(lobby, detail);
        assertTrue(db.getHistory(me).isEmpty());
        // The same ListView reference is checked, so the lobby must update its list in place after
        // the detail closes.
        assertEquals(0, list.getCount());
    }
}
