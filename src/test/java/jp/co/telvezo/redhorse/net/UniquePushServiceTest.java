/*
 * Runs a logged-in app against a local WebApiServer and checks that a call the server queues for
 * this device comes through the push service's long poll. The result shows in two places: a
 * started LobbyActivity intent carrying a RequestInfo, and a notification posted under the
 * app_name id. setUp starts the server and registers a back camera. tearDown stops the push
 * service, drains the main looper, then stops the server.
 */
package jp.co.telvezo.redhorse.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.redhorse.AppRun;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.server.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class UniquePushServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp with the server HostRun starts.
     */
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = HostRun.startServer();
        HostRun.registerBackCamera();
    }

    @After
    public void tearDown() {
        ((RedHorseApplication) app).stopPushService();
        // Runs the main-looper work posted by stopping the push service before the server is shut
        // down.
        shadowOf(Looper.getMainLooper()).idle();
        HostRun.stopServer();
    }

    @Test
    public void aCallTheServerQueuesForTheDeviceComesThroughTheLongPollAndOpensTheLobby() {
        AppRun.logInFromLobby(AppRun.openLobby(), "telvezo", "phone01", "phone01-pass");
        // The device's own connection number is the callee; a second registered device acts as the
        // caller of sendCall.
        String me = server.connectionNumber("telvezo", "phone01");
        String operator = server.registerDevice("telvezo", "operator01");
        server.sendCall(operator, me);

        // The long poll can take a while, so up to 30000 ms is allowed for any activity start.
        assertTrue(HostRun.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(LobbyActivity.class.getName(), call.getComponent().getClassName());
        // The RequestInfo records push type "call", the caller as destNumber and this device as
        // srcNumber, exactly as asserted.
        RequestInfo info = (RequestInfo) call.getSerializableExtra(RequestInfo.KEY);
        assertEquals("call", info.getPushType());
        assertEquals(operator, info.getDestNumber());
        assertEquals(me, info.getSrcNumber());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id R.string.app_name, and its text must be the
        // push_notification string.
        assertTrue(HostRun.idleUntil(() -> shadowOf(notifications).getNotification(R.string.app_name) != null, 10000));
        Notification posted = shadowOf(notifications).getNotification(R.string.app_name);
        assertEquals(app.getString(R.string.push_notification), shadowOf(posted).getContentText().toString());
    }
}
