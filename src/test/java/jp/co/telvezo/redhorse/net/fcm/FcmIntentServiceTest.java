/*
 * Acts out the system delivering a Firebase message to the app. The test resolves the service the
 * package declares for the MESSAGING_EVENT action, builds it with Robolectric, and runs one start
 * command with the message extras. After a logged-in setup against the local WebApiServer, this
 * must lead to a started LobbyActivity intent whose RequestInfo carries the message's
 * originatorNumber. Setup and teardown match the push service test.
 */
package jp.co.telvezo.redhorse.net.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.redhorse.AppRun;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.server.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class FcmIntentServiceTest {

    /**
     * Robolectric's application instance, shared by setup, the intent and the shadow checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = HostRun.startServer();
        HostRun.registerBackCamera();
    }

    @After
    public void tearDown() {
        ((RedHorseApplication) app).stopPushService();
        shadowOf(Looper.getMainLooper()).idle();
        HostRun.stopServer();
    }

    @Test
    public void aFirebaseMessageTheSystemDeliversReachesThePushRouting() throws Exception {
        AppRun.logInFromLobby(AppRun.openLobby(), "telvezo", "client01", "client01-pass");
        // Used as the message's destinationNumber, so the message targets the logged-in account.
        String me = server.connectionNumber("telvezo", "client01");

        // the system starts the service that handles the app's messaging events with the message
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", app.getString(jp.co.telvezo.redhorse.R.string.sender_id))
                .putExtra("type", "call").putExtra("originatorNumber", "30009999").putExtra("destinationNumber", me);
        // resolveService returns the service the manifest declares for the action in this package;
        // the test builds that class by name.
        ResolveInfo handler = app.getPackageManager().resolveService(event, 0);
        Class<? extends Service> service = Class.forName(handler.serviceInfo.name).asSubclass(Service.class);
        // create followed by startCommand with flags 0 and start id 1 stands for one start by the
        // system.
        Robolectric.buildService(service, event).create().startCommand(0, 1);

        // Up to 30000 ms is allowed for the message to be routed into an activity start.
        assertTrue(HostRun.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(LobbyActivity.class.getName(), call.getComponent().getClassName());
        // Per this assertion, the message's originatorNumber "30009999" comes out as the
        // RequestInfo's destNumber.
        assertEquals("30009999", ((RequestInfo) call.getSerializableExtra(RequestInfo.KEY)).getDestNumber());
    }
}
