/*
 * Sends ACTION_BOOT_COMPLETED and checks what starts. UniquePushService starts on every boot.
 * MainActivity starts as a new task only when the settings screen's boot-start switch is on,
 * either once the network is up or, offline, after a delay. The active network is set through
 * ShadowConnectivityManager, and time is advanced with the main looper's idleFor, so the timing
 * checks depend on the seconds waited. switchBootStartOn must run before boot in the tests that
 * need the setting.
 */
package jp.co.telvezo.redhorse.or;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.activity.MainActivity;
import jp.co.telvezo.redhorse.activity.SettingActivity;
import jp.co.telvezo.redhorse.net.UniquePushService;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    /**
     * Robolectric application, used for broadcasts and system services.
     */
    private Application app;
    /**
     * Records started services and activities, read with getNext... calls that consume them in
     * order.
     */
    private ShadowApplication shadowApp;
    /**
     * Shadow used to switch the active network between online and none.
     */
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** The boot-start switch of the settings screen, opened as the menu opens it for a logged-in user. */
    private void switchBootStartOn() {
        Intent settings = new Intent(app, SettingActivity.class).putExtra(SettingActivity.SHOW_AUTOMATIC_CALL, true);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, settings).setup();
        // Clicking the switch turns it on from its default; the screen is then paused, stopped and
        // destroyed so it is gone before the boot.
        controller.get().findViewById(R.id.start_application_on_bootup).performClick();
        controller.pause().stop().destroy();
        // What the settings screen started (its camera permission request) is not the boot's.
        shadowApp.clearNextStartedActivities();
    }

    private void boot() {
        // The broadcast is delivered on the main looper, so idle runs the receiver before any
        // checks.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitSeconds(int seconds) {
        // idleFor moves the main looper's clock forward and runs delayed tasks that fall due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bootStartsThePushServiceAndTheAppOnceTheNetworkIsUp() {
        switchBootStartOn();
        // The default active network is saved to restore later; setting null makes the device look
        // offline.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);

        boot();
        // The push service starts at boot even with no network.
        assertEquals(UniquePushService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        waitSeconds(3);
        // Three seconds offline start nothing.
        assertNull(shadowApp.getNextStartedActivity());

        connectivity.setActiveNetworkInfo(online);
        // Within one second of the network coming back, MainActivity starts;
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity.
        waitSeconds(1);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void offlineTheAppStartsAnywayAfterTenRetries() {
        switchBootStartOn();
        connectivity.setActiveNetworkInfo(null);

        boot();
        // Offline, nothing has started after 10 seconds, but MainActivity has started by 11.
        waitSeconds(10);
        assertNull(shadowApp.getNextStartedActivity());
        waitSeconds(1);
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheSettingOffOnlyThePushServiceStarts() {
        boot();
        // With the switch left off, even 12 seconds yield only the push service.
        waitSeconds(12);
        assertEquals(UniquePushService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedActivity());
    }
}
