/*
 * Tests how the app answers push messages from the local WebApiServer, depending on its state. The
 * phone account logs in from the lobby, and an operator and a second client are registered as
 * devices. With the state set to support and the operator as destination, a call from the other
 * client must get a busy refusal pushed back. With the state set to connect, the operator's
 * refusal must start the call screen carrying the push content.
 */
package jp.co.telvezo.redhorse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.redhorse.AppRun;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.activity.ConnectActivity;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.server.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushUtilsTest {

    /**
     * Cast once here, because the tests use the app's own state, request info and push service.
     */
    private final RedHorseApplication app = (RedHorseApplication) RuntimeEnvironment.getApplication();
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = HostRun.startServer();
        HostRun.registerBackCamera();
    }

    @After
    public void tearDown() {
        app.stopPushService();
        // Runs the main-looper work posted while stopping the push service before the server goes
        // away.
        shadowOf(Looper.getMainLooper()).idle();
        HostRun.stopServer();
    }

    @Test
    public void aCallDuringASessionGetsTheBusyReplyAndARefusalWhileCallingGoesToTheCallScreen() throws Exception {
        AppRun.logInFromLobby(AppRun.openLobby(), "telvezo", "phone01", "phone01-pass");
        // The device's own connection number, as the server knows it, is later used as caller and
        // callee.
        String me = server.connectionNumber("telvezo", "phone01");
        String operator = server.registerDevice("telvezo", "operator01");
        String other = server.registerDevice("telvezo", "client01");

        // in a session with the operator, another caller is told the device is busy
        app.setChangeState(RedHorseApplication.STATE_SUPPORT);
        app.getRequestInfo().setDestNumber(operator);
        server.sendCall(other, me);
        // Waits up to 30 s for the reply pushed to the other caller; it names this device as the
        // originator.
        Map<String, String> busy = server.takePush(other, 30000);
        assertEquals("response", busy.get("type"));
        assertEquals("refuse", busy.get("content"));
        assertEquals(me, busy.get("originatorNumber"));

        // while the device calls the operator, the operator's refusal goes to the call screen
        app.setChangeState(RedHorseApplication.STATE_CONNECT);
        server.sendRefuse(operator, me);
        // Waits up to 30 s for the refusal to start an activity.
        assertTrue(HostRun.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
        Intent refused = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), refused.getComponent().getClassName());
        // The push content reaches the call screen inside the serialized RequestInfo extra.
        assertEquals("refuse", ((RequestInfo) refused.getSerializableExtra(RequestInfo.KEY)).getPushContent());
    }
}
