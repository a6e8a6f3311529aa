/*
 * Registers a Lobby recorder with the application's RedHorseEngine via setupLobbyView and follows
 * one session. The engine reserves a ticket (onReserve), an Operator connects with it
 * (onNeedAccept), the test accepts through the handler the engine set, and the engine reports
 * onDidSuccess. Lobby fields are written by engine callbacks and polled from the test by
 * HostRun.idleUntil, hence volatile. tearDown winds the engine down and resets Operator, so the
 * next test starts with no session.
 */
package jp.co.telvezo.redhorse.or;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.orkit.ui.ORLobbyView;
import jp.co.telvezo.orkit.ui.ORLobbyViewAdaptor;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.RedHorseApplication;

/** The lobby engine, registered as the one-time tab registers itself, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ORREngineTest {

    /** A lobby view that notes what the engine tells it. */
    private static class Lobby implements ORLobbyView, ORLobbyViewAdaptor.ICallback {
        /**
         * Set by the engine through setHandler; the test accepts the operator through it.
         */
        IHandler handler;
        /**
         * Filled by onReserve; null until the engine has reserved a ticket.
         */
        volatile String ticket;
        volatile String operator;
        volatile boolean succeeded;

        @Override
        public void setHandler(IHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onReserve(String ticket) {
            this.ticket = ticket;
        }

        @Override
        public void onNeedAccept(String displayName) {
            operator = displayName;
        }

        @Override
        public void onError(int error) {
        }

        @Override
        public void onDidSuccess() {
            succeeded = true;
        }

        @Override
        public void onDidGiveUp() {
        }

        @Override
        public void onDidFail() {
        }
    }

    /**
     * Stays null if the test fails before getEngine, which tearDown checks for.
     */
    private RedHorseEngine engine;

    @After
    public void tearDown() {
        if (engine != null) {
            // cancel, resume and progress(5000) run in this order to end whatever the test left
            // running.
            engine.cancel();
            engine.resume();
            engine.progress(5000);
        }
        // Operator's state is static, so it is reset after every test.
        Operator.reset();
    }

    @Test
    public void theLobbyReservesATicketAndLetsTheOperatorIn() {
        RedHorseApplication app = (RedHorseApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.init());
        engine = app.getEngine();
        Lobby lobby = new Lobby();

        // The same object serves as both the lobby view and its callback.
        engine.setupLobbyView(lobby, lobby);
        assertTrue(HostRun.idleUntil(() -> lobby.ticket != null, 10000));
        assertEquals(Operator.getTicket(), lobby.ticket);

        assertTrue(Operator.connect(lobby.ticket, "Operator E"));
        assertTrue(HostRun.idleUntil(() -> "Operator E".equals(lobby.operator), 10000));
        // Accepting through the engine's handler; success shows up as onDidSuccess and, on the
        // operator side, as ANSWER_ACCEPTED.
        lobby.handler.accept();
        assertTrue(HostRun.idleUntil(() -> lobby.succeeded, 10000));
        assertEquals(Orsdp1HostEngine.ANSWER_ACCEPTED, Operator.getAnswer());
        assertTrue(Operator.isConnected());
    }
}
