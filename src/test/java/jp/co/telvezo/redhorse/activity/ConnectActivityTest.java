/*
 * Tests an outgoing support request made from the keypad, a saved contact or a history entry, plus
 * the timeout and the operator's refusal. Each test logs in through SessionRun against a local
 * server and registers an operator device whose number is the one dialled. confirmRequest holds
 * the engine's network so that the connecting screen opens before the lobby's reserved number
 * reaches it. Releasing the hold then delivers that number as a new intent, and the screen sends
 * the request. The assertions read the server's pushes and the recorded /support/host/start
 * requests, above all their destination header.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.ore1.host.Operator;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.SessionRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.server.MiniHttpServer;

/** Job 11: an outgoing support request, from the keypad, a contact or the history. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private SessionRun run;
    /**
     * The number registerDevice returns for operator01 in the session's company; every test dials
     * it.
     */
    private String operator;

    @Before
    public void setUp() throws Exception {
        run = SessionRun.loggedIn();
        // Runs after loggedIn, so the operator joins the same company as the logged-in user.
        operator = run.server.registerDevice(SessionRun.COMPANY, "operator01");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Types the number on the Number tab's keypad. */
    private void type(String number) {
        // The keypad buttons belong to the phonecall tab, which has to be current before they are
        // looked up.
        run.tabs().setCurrentTabByTag("phonecall");
        for (char digit : number.toCharArray()) {
            // Button ids are found by the name "btn" plus the character; getIdentifier returns 0
            // for a name with no id, so numbers should hold only characters with such a button.
            int id = run.app.getResources().getIdentifier("btn" + digit, "id", run.app.getPackageName());
            ((Button) run.tabView(id)).performClick();
        }
    }

    /**
     * Confirms the request and follows the lobby to the connecting screen; the number the lobby
     * reserves for the request reaches that screen afterwards, and it sends the request.
     */
    private ActivityController<ConnectActivity> confirmRequest(Runnable confirm) {
        // The returned latch keeps the engine's network waiting until countDown, which fixes the
        // order below.
        CountDownLatch network = run.holdEngine();
        confirm.run();
        // The connecting screen is opened while the network is still held, before the lobby can
        // pass on the reserved number.
        ActivityController<ConnectActivity> connect = run.open(run.lobby, ConnectActivity.class);
        network.countDown();
        // Waits for the lobby's next start of ConnectActivity and delivers it to the open screen
        // as a new intent carrying the reserved number.
        connect.newIntent(SessionRun.awaitStarted(ConnectActivity.class));
        return connect;
    }

    /** Sends the number typed on the keypad, confirming the lobby's question. */
    private ActivityController<ConnectActivity> requestFromKeypad(String number) {
        type(number);
        ((Button) run.tabView(R.id.btn_send)).performClick();
        // The lobby's question includes the typed number; the test waits up to 5 s for it to
        // appear before confirming.
        String question = run.app.getString(R.string.config_support_request_message, number);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(question), 5000));
        return confirmRequest(() -> SessionRun.clickDialog(AlertDialog.BUTTON_POSITIVE));
    }

    private MiniHttpServer.Request awaitRequest() {
        // Polls up to 10 s for a request on that path, then returns the latest one.
        assertTrue(HostRun.idleUntil(() -> run.server.lastRequest("/support/host/start") != null, 10000));
        return run.server.lastRequest("/support/host/start");
    }

    @Test
    public void aNumberTypedOnTheKeypadReachesTheOperatorWhoConnects() throws Exception {
        ActivityController<ConnectActivity> connect = requestFromKeypad(operator);

        // takePush waits up to 10 s for the push to the operator; it must be a call from the
        // logged-in user's number.
        Map<String, String> call = run.server.takePush(operator, 10000);
        assertEquals("call", call.get("type"));
        assertEquals(run.number(), call.get("originatorNumber"));
        // The operator accepts with the push's receipt number, and the connecting screen is then
        // followed into the room.
        assertTrue(Operator.connect(call.get("receiptNumber"), "Operator C"));
        run.roomAfterSuccess(connect);
        assertTrue(Operator.isConnected());
    }

    @Test
    public void aContactsNumberIsRequestedFromItsDetailScreen() {
        run.tabs().setCurrentTabByTag("contact");
        run.lobby.get().findViewById(R.id.btn_add_toolbar).performClick();
        ActivityController<EditActivity> edit = run.open(run.lobby, EditActivity.class);
        ((EditText) edit.get().findViewById(R.id.edit_name)).setText("Support desk");
        ((EditText) edit.get().findViewById(R.id.edit_phone_number)).setText(operator);
        // Saves the new contact; the test then goes back so the lobby reloads its list.
        edit.get().findViewById(R.id.btn_add_del).performClick();
        run.back(edit, run.lobby);

        ListView contacts = run.tabView(R.id.list_contact);
        assertTrue(HostRun.idleUntil(() -> contacts.getChildCount() == 1, 5000));
        ((View) contacts.getChildAt(0).findViewById(R.id.text_name).getParent()).performClick();
        ActivityController<ContactDetailActivity> detail = run.open(run.lobby, ContactDetailActivity.class);
        detail.get().findViewById(R.id.btn_connect).performClick();
        SessionRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Here confirming means returning from the detail screen, which is what makes the lobby
        // reserve a number and start the connecting screen.
        confirmRequest(() -> run.back(detail, run.lobby));

        // The destination header carries the contact's number, i.e. the operator's.
        assertEquals(operator, awaitRequest().header("X-Oss-Dest-Connection-Number"));
    }

    @Test
    public void aNumberFromTheHistoryIsRequestedAgain() {
        ActivityController<ConnectActivity> first = requestFromKeypad(operator);
        awaitRequest();
        // The first request is cancelled, so the history then holds exactly one entry to pick.
        first.get().findViewById(R.id.btn_cancel).performClick();
        run.back(first, run.lobby);

        run.tabs().setCurrentTabByTag("history");
        ListView history = run.tabView(R.id.list_history);
        assertTrue(HostRun.idleUntil(() -> history.getChildCount() == 1, 5000));
        history.performItemClick(history.getChildAt(0), 0, 0);
        ActivityController<HistoryDetailActivity> detail = run.open(run.lobby, HistoryDetailActivity.class);
        detail.get().findViewById(R.id.btn_connect).performClick();
        SessionRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
        confirmRequest(() -> run.back(detail, run.lobby));

        // One request per attempt: the first from the keypad, the second from the history.
        assertTrue(HostRun.idleUntil(() -> run.server.requests().stream()
                .filter(r -> r.path.equals("/support/host/start")).count() == 2, 10000));
        assertEquals(operator, run.server.lastRequest("/support/host/start").header("X-Oss-Dest-Connection-Number"));
    }

    @Test
    public void withoutAnAnswerTheTimeRunsOut() {
        requestFromKeypad(operator);
        awaitRequest();

        // Moves the looper clock one second past the configured limit, so the expiry message
        // should be on screen.
        ShadowLooper.idleMainLooper(run.app.getResources().getInteger(R.integer.connect_time_expired_seconds) + 1, TimeUnit.SECONDS);
        assertTrue(HostRun.screenText().contains(run.app.getString(R.string.time_limit_connection_message)));
    }

    @Test
    public void theOperatorsRefusalShowsOnTheConnectingScreen() {
        ActivityController<ConnectActivity> connect = requestFromKeypad(operator);
        awaitRequest();
        String rejected = run.app.getString(R.string.support_rejected_message);

        // A refusal from someone who was not called changes nothing.
        run.server.sendRefuse(run.server.registerDevice(SessionRun.COMPANY, "recorder01"), run.number());
        connect.newIntent(SessionRun.awaitStarted(ConnectActivity.class));
        HostRun.idleUntil(() -> true, 100);
        assertFalse(HostRun.screenText().contains(rejected));

        // A refusal from the called operator, naming the requester's number, has to show the
        // rejection text.
        run.server.sendRefuse(operator, run.number());
        connect.newIntent(SessionRun.awaitStarted(ConnectActivity.class));
        HostRun.idleUntil(() -> true, 100);
        assertTrue(HostRun.screenText().contains(rejected));
    }
}
