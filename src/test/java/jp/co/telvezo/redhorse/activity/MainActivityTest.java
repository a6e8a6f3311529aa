/*
 * Tests the start screen, which is launched with the package's launch intent. With a back camera
 * it must show the EULA question. The negative button opens EulaActivity on eula_url, and after
 * that page closes and the start screen resumes, the question comes back. The positive button
 * stores eula_agree, starts the lobby and finishes. A device proxy that needs credentials must
 * bring up the proxy login dialog first and keep what is entered in the application's
 * ProxyProperties. Without a camera the start screen shows unmatch_dialog_message and closes.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.server.HttpProxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the proxy test sets this, so tearDown stops it only when set.
     */
    private HttpProxy proxy;

    @Before
    public void setUp() throws Exception {
        HostRun.startServer();
    }

    @After
    public void tearDown() {
        if (proxy != null) {
            proxy.stop();
        }
        HostRun.stopServer();
    }

    private ActivityController<MainActivity> launch() {
        // The launch intent the package manager gives for this package, as a launcher would use.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private boolean eulaAsked() {
        String guidance = app.getString(R.string.eula_guidance);
        // Idles for up to 15000 ms until the EULA guidance text shows.
        return HostRun.idleUntil(() -> HostRun.screenText().contains(guidance), 15000);
    }

    @Test
    public void theEulaCanBeReadAndItsAcceptanceOpensTheLobby() {
        // The camera is registered before launch; without it the start stops at the unmatch dialog
        // instead.
        HostRun.registerBackCamera();
        ActivityController<MainActivity> start = launch();
        MainActivity main = start.get();
        assertTrue(eulaAsked());

        // The negative button opens the licence text to read rather than declining.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), read.getComponent().getClassName());
        EulaActivity page = Robolectric.buildActivity(EulaActivity.class, read).setup().get();
        WebView web = page.findViewById(R.id.webview_eula);
        assertEquals(app.getString(R.string.eula_url), shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());

        // Pausing and resuming stands for the return from the EULA page, after which the question
        // must show again.
        start.pause().resume();
        assertTrue(eulaAsked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The acceptance is kept in default shared preferences under "eula_agree".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_agree", false));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LobbyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aProxyThatAsksForCredentialsGetsThemFromTheProxyLoginDialog() throws Exception {
        HostRun.registerBackCamera();
        proxy = new HttpProxy("proxy-user", "proxy-pass");
        int port = proxy.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow reports a direct proxy at the local port the proxy started on.
        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("127.0.0.1", port));
        launch();

        String asks = app.getString(R.string.proxy_auth_dialog_title);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(asks), 15000));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.proxy_auth_username_edit_text)).setText("proxy-user");
        ((EditText) login.findViewById(R.id.proxy_auth_password_edit_text)).setText("proxy-pass");
        // Submits the same credentials the proxy was built with.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With the credentials given, the start goes on to the EULA question.
        assertTrue(eulaAsked());
        ProxyProperties stored = ((RedHorseApplication) app).getProxyProperties();
        assertEquals(port, stored.port);
        assertEquals("proxy-user", stored.userName);
    }

    @Test
    public void withoutACameraTheStartSaysSoAndCloses() {
        // No camera is registered in this test.
        MainActivity main = launch().get();
        assertTrue(HostRun.screenText().contains(app.getString(R.string.unmatch_dialog_message)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
