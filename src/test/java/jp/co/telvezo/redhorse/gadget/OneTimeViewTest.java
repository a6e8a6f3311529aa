/*
 * Drives the lobby's one-time tab through a logged-in SessionRun. A ticket is reserved, an
 * Operator connects with that ticket, and the user answers the connect dialog. reserveTicket is
 * the first step every test shares, and acceptOperator builds on it to reach the RoomActivity. The
 * tests accept once, accept three times in a row, or decline. Each test gets a fresh run in setUp,
 * which tearDown stops, so no session state carries from one test to the next.
 */
package jp.co.telvezo.redhorse.gadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.SessionRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.activity.ConnectActivity;
import jp.co.telvezo.redhorse.activity.RoomActivity;

/** Job 10: the one-time session of the lobby's one-time tab. */
@RunWith(RobolectricTestRunner.class)
public class OneTimeViewTest {

    /**
     * Logged-in session for a single test; created before each test and stopped after it.
     */
    private SessionRun run;

    @Before
    public void setUp() throws Exception {
        run = SessionRun.loggedIn();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Start on the one-time tab and wait for the number it shows. */
    private String reserveTicket() {
        ((Button) run.tabView(R.id.btn_onetime_start)).performClick();
        TextView ticket = run.tabView(R.id.text_ticket);
        // The ticket view starts empty and is filled asynchronously, so the test waits up to 10000
        // ms for non-empty text before reading it.
        assertTrue(HostRun.idleUntil(() -> ticket.getText().length() > 0, 10000));
        // The number on screen must equal the ticket the operator side holds as reserved.
        assertEquals(Operator.getTicket(), ticket.getText().toString());
        return ticket.getText().toString();
    }

    /** The operator connects with a new number and the user lets them in: the room they see. */
    private ActivityController<RoomActivity> acceptOperator(String operator) {
        String ticket = reserveTicket();

        assertTrue(Operator.connect(ticket, operator));
        // The accept dialog names the operator; waiting for that text ensures the request reached
        // the screen before the dialog button is clicked.
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(operator + " wants to connect"), 10000));
        // Until the user answers, the operator side records no answer.
        assertEquals(Orsdp1HostEngine.ANSWER_NONE, Operator.getAnswer());
        // The latch from holdEngine is counted down only after ConnectActivity has been opened
        // from the lobby.
        CountDownLatch network = run.holdEngine();
        SessionRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        ActivityController<ConnectActivity> connect = run.open(run.lobby, ConnectActivity.class);
        network.countDown();

        // The returned room controller is what callers use to wait for the room to finish and to
        // go back to the lobby.
        ActivityController<RoomActivity> room = run.roomAfterSuccess(connect);
        assertEquals(Orsdp1HostEngine.ANSWER_ACCEPTED, Operator.getAnswer());
        assertTrue(Operator.isConnected());
        return room;
    }

    @Test
    public void theUserAcceptsTheOperatorAndTheRoomConnects() {
        acceptOperator("Operator A");
    }

    @Test
    public void eachSessionInARowShowsItsOperatorTheNewRoomsCamera() {
        // Three operators in sequence show that after each disconnect and return to the lobby, a
        // new ticket can be reserved and accepted again.
        for (String operator : new String[] {"Operator A", "Operator C", "Operator D"}) {
            ActivityController<RoomActivity> room = acceptOperator(operator);
            assertTrue(Operator.disconnect());
            // The operator's disconnect must finish the room within 10000 ms; back then returns to
            // the lobby, so the next pass starts from the tab.
            assertTrue(HostRun.idleUntil(() -> room.get().isFinishing(), 10000));
            run.back(room, run.lobby);
        }
    }

    @Test
    public void decliningTurnsTheOperatorAwayAndGivesTheNumberBack() {
        String ticket = reserveTicket();

        assertTrue(Operator.connect(ticket, "Operator B"));
        SessionRun.clickDialog(AlertDialog.BUTTON_NEGATIVE);

        // The decline reaches the operator as ANSWER_DECLINED, and the operator's ticket is then
        // cleared to null.
        assertTrue(HostRun.idleUntil(() -> Operator.getAnswer() == Orsdp1HostEngine.ANSWER_DECLINED, 10000));
        assertTrue(HostRun.idleUntil(() -> Operator.getTicket() == null, 10000));
        // The returned ticket refuses a second connect, the tab shows no number, and no activity
        // was started.
        assertFalse(Operator.connect(ticket, "Operator B"));
        assertEquals("", ((TextView) run.tabView(R.id.text_ticket)).getText().toString());
        assertNull(SessionRun.lastStarted());
    }
}
