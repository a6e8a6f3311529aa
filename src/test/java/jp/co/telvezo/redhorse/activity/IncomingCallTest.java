/*
 * Tests calls that arrive by push on a logged-in device, using a SessionRun per test that holds
 * the test server, the application and the lobby. Each test registers operator01 as the caller,
 * has the server send a call to this device's number, and waits until the lobby shows the question
 * and vibrates. Accepting goes through ConnectActivity and sends back a push answer with a receipt
 * number that Operator connects with. Refusing, or a second caller while ringing, gets a "refuse"
 * answer. The call sent by sendWindowsCall must start a session carrying the given URL, the
 * session id and one certificate of each kind.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.orsip1.ShadowSessionDesc;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.SessionRun;
import jp.co.telvezo.redhorse.R;

/** Job 12: an incoming call by push. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * New for each test; stopped in tearDown.
     */
    private SessionRun run;
    /**
     * The id the server returned for the caller's device; calls are sent as from it and its
     * answers are read with takePush.
     */
    private String operator;

    @Before
    public void setUp() throws Exception {
        run = SessionRun.loggedIn();
        operator = run.server.registerDevice(SessionRun.COMPANY, "operator01");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** The push service brings the lobby to the front, which rings and asks. */
    private void ringsFrom(String caller) {
        // The intent the push service started is handed to the open lobby as a new intent rather
        // than building a second lobby.
        run.lobby.newIntent(SessionRun.awaitStarted(LobbyActivity.class));
        String question = run.app.getString(R.string.config_support_response_message, caller);
        // Waits up to 5000 ms for the question text formatted with the caller's id.
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(question), 5000));
        assertTrue(isRinging());
    }

    private boolean isRinging() {
        // Ringing is judged only by the shadow vibrator.
        return shadowOf((Vibrator) run.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Accepts the call and follows the lobby to the connecting screen. */
    private ActivityController<ConnectActivity> accept() {
        // holdEngine returns a latch; it is counted down only after the connect screen is open, so
        // that screen exists before the held work is let go.
        CountDownLatch network = run.holdEngine();
        SessionRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        ActivityController<ConnectActivity> connect = run.open(run.lobby, ConnectActivity.class);
        network.countDown();
        return connect;
    }

    @Test
    public void anAcceptedCallLeadsToTheRoom() throws Exception {
        run.server.sendCall(operator, run.number());
        ringsFrom(operator);

        ActivityController<ConnectActivity> connect = accept();
        // The number the lobby reserves goes with the answer.
        connect.newIntent(SessionRun.awaitStarted(ConnectActivity.class));
        Map<String, String> answer = run.server.takePush(operator, 10000);
        assertEquals("response", answer.get("type"));
        assertEquals("accept", answer.get("content"));
        // Answering stops the vibration.
        assertFalse(isRinging());

        // The receipt number in the answer is what lets the caller side connect; it connects under
        // the name "Operator D".
        assertTrue(Operator.connect(answer.get("receiptNumber"), "Operator D"));
        run.roomAfterSuccess(connect);
        assertTrue(Operator.isConnected());
    }

    @Test
    public void aRejectedCallIsRefused() throws Exception {
        run.server.sendCall(operator, run.number());
        ringsFrom(operator);

        // The negative button refuses the call.
        SessionRun.clickDialog(AlertDialog.BUTTON_NEGATIVE);

        Map<String, String> answer = run.server.takePush(operator, 10000);
        assertEquals("response", answer.get("type"));
        assertEquals("refuse", answer.get("content"));
        assertFalse(isRinging());
    }

    @Test
    public void aSecondCallerWhileBusyIsRefused() throws Exception {
        String second = run.server.registerDevice(SessionRun.COMPANY, "recorder01");
        run.server.sendCall(operator, run.number());
        ringsFrom(operator);

        run.server.sendCall(second, run.number());

        // The second caller gets "refuse" while the first call keeps ringing and no activity is
        // started for it.
        Map<String, String> answer = run.server.takePush(second, 10000);
        assertEquals("response", answer.get("type"));
        assertEquals("refuse", answer.get("content"));
        assertEquals(null, SessionRun.lastStarted());
        assertTrue(isRinging());
    }

    @Test
    public void aWindowsOperatorsCallStartsTheSessionWithTheFetchedCertificates() {
        run.server.sendWindowsCall(operator, run.number(), "https://127.0.0.1:8443/relay", "session-42");
        ringsFrom(operator);

        ActivityController<ConnectActivity> connect = accept();
        // The connect screen finishes by itself; the lobby then starts the room, which is opened
        // from it.
        assertTrue(HostRun.idleUntil(() -> connect.get().isFinishing(), 10000));
        run.back(connect, run.lobby);
        run.open(run.lobby, SessionRun.awaitStarted(RoomActivity.class), RoomActivity.class);

        // Once the operator sees camera frames, the session id and the session record kept by
        // ShadowSessionDesc are checked against what the call carried.
        assertTrue(SessionRun.feedCameraUntilOperatorSeesIt());
        assertEquals("session-42", Operator.getSessionId());
        ShadowSessionDesc.Record session = ShadowSessionDesc.get(ShadowSessionDesc.lastHandle());
        assertEquals("https://127.0.0.1:8443/relay", session.urlList);
        // One relay certificate and one direct certificate are expected, per the test's name
        // fetched for this call.
        assertEquals(1, session.tlsRelayCerts.length);
        assertEquals(1, session.tlsDirectCerts.length);
    }
}
