/*
 * Tests the server setting screen, opened from the login screen's menu, against a second local web
 * API server on its own port. Trust is installed and that server is started before each test, and
 * it is stopped afterwards. One test enters the second server's HTTPS URL and waits for the
 * screen's info request. It then checks the application's URLs, sender ID and stored preference,
 * and checks that the reset menu item restores the resource defaults. The other test enters an
 * http URL and checks that it is refused and that no request is sent.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telvezo.redhorse.AppRun;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.server.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingActivityTest {

    private final RedHorseApplication app = (RedHorseApplication) RuntimeEnvironment.getApplication();
    /** Another server (at another port) the user switches to. */
    private WebApiServer other;

    @Before
    public void setUp() throws Exception {
        WebApiServer.installTrust();
        // Port 0 lets the system pick a free port, so baseUrl() differs from the default URL the
        // screen starts with.
        other = new WebApiServer().start(0);
    }

    @After
    public void tearDown() {
        other.stop();
    }

    /** The server setting screen, opened from the login screen's menu. */
    private ServerSettingActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.item_remote_server);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Checks that the menu item started this screen before the screen is built from that same
        // intent.
        assertEquals(ServerSettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ServerSettingActivity.class, next).setup().get();
    }

    /** Taps the URL, types one and taps the dialog's update button. */
    private static void enterUrl(ServerSettingActivity setting, String url) {
        // Tapping the URL text opens an edit dialog, which is then the latest alert dialog, and
        // the dialog's positive button submits the typed URL.
        setting.findViewById(R.id.sever_url_text).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edit_text)).setText(url);
        AppRun.clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void anHttpsServerGivesTheLoginUrlAndSenderIdAndResetRestoresTheDefaults() {
        ServerSettingActivity setting = open();
        TextView url = setting.findViewById(R.id.sever_url_text);
        assertEquals(app.getString(R.string.webapi_secondsight_url), url.getText().toString());

        enterUrl(setting, other.baseUrl());
        // The screen asks the new server for /server_settings/info, and the URL text changes only
        // afterwards, so the test waits up to 20 seconds for both.
        assertTrue(HostRun.idleUntil(() -> other.lastRequest("/server_settings/info") != null
                && url.getText().toString().equals(other.baseUrl()), 20000));
        // After the switch, both URLs and the sender ID come from the new server. The base URL is
        // also stored in the default shared preferences under PREFERENCE_KEY_BASE_URL.
        assertEquals(other.baseUrl(), app.getSecondSightServerURL());
        assertEquals(other.baseUrl(), app.getBaseServerURL());
        assertEquals("100000000001", app.getSenderId());
        assertEquals(other.baseUrl(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(RedHorseApplication.PREFERENCE_KEY_BASE_URL, null));

        // Reset takes effect at once: the URL text, base URL and sender ID all return to their
        // resource values.
        shadowOf(setting).clickMenuItem(R.id.item_remote_server_setting_reset);
        assertEquals(app.getString(R.string.webapi_secondsight_url), url.getText().toString());
        assertEquals(app.getString(R.string.webapi_base_url), app.getBaseServerURL());
        assertEquals(app.getString(R.string.sender_id), app.getSenderId());
    }

    @Test
    public void aUrlThatIsNotHttpsIsRefusedWithoutAsking() {
        ServerSettingActivity setting = open();
        // The same address with an http scheme is refused with the error message, leaves the URL
        // unchanged, and sends zero requests; this is checked with no idling.
        enterUrl(setting, other.baseUrl().replace("https://", "http://"));
        assertTrue(HostRun.screenText().contains(app.getString(R.string.sever_setting_url_error_message)));
        assertEquals(app.getString(R.string.webapi_secondsight_url), app.getSecondSightServerURL());
        assertEquals(0, other.requests().size());
    }
}
