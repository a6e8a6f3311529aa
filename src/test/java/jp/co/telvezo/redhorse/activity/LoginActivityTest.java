/*
 * Tests the login screen against a local WebApiServer started by HostRun, with a back camera
 * registered. The flows are: logging in from the lobby's prompt, logging in from the menu, refused
 * logins, a forced login when the account is in use elsewhere (also after the screen is
 * recreated), and the mapping of failure answers to dialog texts. Started activities are only
 * recorded by their shadows, so each test builds the next screen from the recorded intent and
 * passes results back with receiveResult. The server records requests, so the headers the app sent
 * can be checked afterwards.
 */
package jp.co.telvezo.redhorse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telvezo.redhorse.AppRun;
import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.server.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The Robolectric application, cast to RedHorseApplication where its own methods are needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown.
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
    public void loginFromTheLobbysPromptRegistersTheDeviceForTheAppsOwnPushWhenFirebaseFails() {
        LobbyActivity lobby = AppRun.openLobby();
        ((TabHost) lobby.findViewById(R.id.tabHost)).setCurrentTabByTag("contact");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostRun.screenText().contains(app.getString(R.string.login_config_message)));
        // The positive answer starts LoginActivity, which the lobby's shadow records.
        AppRun.clickDialog(AlertDialog.BUTTON_POSITIVE);

        Intent toLogin = shadowOf(lobby).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = AppRun.logIn(Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get(),
                "telvezo", "phone01", "phone01-pass");
        // Idles the loopers for up to 20000 ms until the login screen finishes.
        assertTrue(HostRun.idleUntil(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Hands the login's result to the lobby by hand, as Robolectric does not carry it over.
        shadowOf(lobby).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());

        // The server gives each company and user a connection number; the lobby must show
        // title_user_info formatted with the user id and that number.
        String number = server.connectionNumber("telvezo", "phone01");
        assertEquals(String.format(app.getString(R.string.title_user_info), "phone01", number),
                ((TextView) lobby.findViewById(R.id.text_user_info)).getText().toString());
        RedHorseApplication application = (RedHorseApplication) app;
        // The device is set to use the app's own push: the flag is on and the register request
        // carried X-Oss-Biz-Push set to "1".
        assertTrue(application.getUniquePush());
        assertEquals("1", server.lastRequest("/device/a/register").header("X-Oss-Biz-Push"));
    }

    @Test
    public void loginFromTheMenuThenShowsCompanyUserAndConnectionNumberInTheMenu() {
        LobbyActivity lobby = AppRun.openLobby();
        TabHost tabs = lobby.findViewById(R.id.tabHost);
        tabs.setCurrentTabByTag("menu");
        // Choosing the menu tab starts MenuActivity, built here from the recorded intent.
        Intent toMenu = shadowOf(lobby).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
        menu.findViewById(R.id.btn_login_logout).performClick();

        Intent toLogin = shadowOf(menu).getNextStartedActivity();
        LoginActivity login = AppRun.logIn(Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get(),
                "telvezo", "client01", "client01-pass");
        assertTrue(HostRun.idleUntil(login::isFinishing, 20000));
        // The login's result goes to the menu, which finishes; the menu's own result is then
        // passed on to the lobby.
        shadowOf(menu).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(menu.isFinishing());
        shadowOf(lobby).receiveResult(toMenu, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        // Choosing the menu tab again opens a new menu, which must show company, user, connection
        // number and the menu_auth status.
        tabs.setCurrentTabByTag("menu");
        menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
        assertEquals("telvezo", ((TextView) menu.findViewById(R.id.text_code)).getText().toString());
        assertEquals("client01", ((TextView) menu.findViewById(R.id.text_id)).getText().toString());
        assertEquals(server.connectionNumber("telvezo", "client01"),
                ((TextView) menu.findViewById(R.id.text_dest_number)).getText().toString());
        assertEquals(app.getString(R.string.menu_auth), ((TextView) menu.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void aWrongPasswordAndAnAccountWithoutClientOrClientOnlyAreRefused() {
        LoginActivity login = AppRun.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                "telvezo", "client01", "wrong");
        // A wrong password gets the err_login_400_3402 text; its dialog is closed before the next
        // try on the same screen.
        String wrong = app.getString(R.string.err_login_400_3402);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(wrong), 20000));
        AppRun.clickDialog(AlertDialog.BUTTON_POSITIVE);

        // operator01 logs in (its password is right) but has neither Client nor ClientOnly
        AppRun.logIn(login, "telvezo", "operator01", "operator01-pass");
        // Here the account is refused with err_login_400_3403, /get_api_key is never requested and
        // the screen stays open.
        String refused = app.getString(R.string.err_login_400_3403);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(refused), 20000));
        assertNull(server.lastRequest("/get_api_key"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void anAccountLoggedInElsewhereIsOfferedTheForcedLogin() throws Exception {
        // The server now holds a session for the account, so the login below is answered with the
        // err_login_400_3401 question.
        loginElsewhere("telvezo", "client01", "client01-pass");
        LoginActivity login = AppRun.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                "telvezo", "client01", "client01-pass");
        String retry = app.getString(R.string.err_login_400_3401);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(retry), 20000));
        // Accepting sends the login again with X-Optimal-Remote-Force-Login set to "1", after
        // which the screen finishes with RESULT_OK.
        AppRun.clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertTrue(HostRun.idleUntil(login::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("1", server.lastRequest("/operators/login").header("X-Optimal-Remote-Force-Login"));
    }

    @Test
    public void theForcedLoginQuestionStillLogsInAfterTheScreenIsTurned() throws Exception {
        loginElsewhere("telvezo", "client01", "client01-pass");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        AppRun.logIn(controller.get(), "telvezo", "client01", "client01-pass");
        String retry = app.getString(R.string.err_login_400_3401);
        assertTrue(HostRun.idleUntil(() -> HostRun.screenText().contains(retry), 20000));
        // The screen is recreated while the question is shown; the answer given afterwards must
        // still finish the new instance with RESULT_OK.
        LoginActivity turned = controller.recreate().get();
        AppRun.clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertTrue(HostRun.idleUntil(turned::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
    }

    @Test
    public void loginErrorsMapToTheirTexts() {
        // Each case is errorCode, HTTP status and remote code, e.g. 0, 400, 3400 falls back to
        // err_login_400_other, 0, 403 gives err_login_403 with no remote code, 1 gives the socket
        // text and 2 the general one.
        assertEquals(R.string.err_login_400_3402, loginFailure(0, 400, 3402));
        assertEquals(R.string.err_login_400_3403, loginFailure(0, 400, 3403));
        assertEquals(R.string.err_login_400_3407, loginFailure(0, 400, 3407));
        assertEquals(R.string.err_login_400_3408, loginFailure(0, 400, 3408));
        assertEquals(R.string.err_login_400_other, loginFailure(0, 400, 3400));
        assertEquals(R.string.err_login_403, loginFailure(0, 403, -1));
        assertEquals(R.string.err_login_other, loginFailure(0, 500, -1));
        assertEquals(R.string.err_login_socket, loginFailure(1, -1, -1));
        assertEquals(R.string.err_login_other, loginFailure(2, -1, -1));
    }

    /** The text of the dialog the login screen shows for a login answer; its string id. */
    private int loginFailure(int errorCode, int status, int remoteCode) {
        // Each case builds its own login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ResponseInfo answer = new ResponseInfo();
        answer.setErrorCode(errorCode);
        answer.setStatusCode(status);
        // The remote code goes as the X-Optimal-Remote-Error-Code header; -1 is passed when no
        // code is set.
        answer.setHeaders(Map.of("X-Optimal-Remote-Error-Code", List.of(String.valueOf(remoteCode))));
        // The answer goes straight to onResponse as the login task's reply, with no server
        // involved.
        login.onResponse(BaseTask.FLAG_LOGIN, answer);
        // Idling lets the dialog show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is matched against each candidate text; the id of the first match is
        // returned.
        for (int id : new int[] {R.string.err_login_400_3402, R.string.err_login_400_3403, R.string.err_login_400_3407,
                R.string.err_login_400_3408, R.string.err_login_400_other, R.string.err_login_403,
                R.string.err_login_other, R.string.err_login_socket}) {
            if (app.getString(id).equals(text)) {
                return id;
            }
        }
        // 0 matches no string id, so the calling assertion fails.
        return 0;
    }

    /** Another device logs in to the account (so the server holds a session for it). */
    private void loginElsewhere(String company, String user, String password) throws Exception {
        // A plain HTTP POST sent outside the app, carrying the protocol version and the
        // credentials as headers; a 200 answer means the server accepted the login.
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/operators/login").openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("X-Optimal-Remote-Protocol-Version", "1.7.0.0");
        con.setRequestProperty("X-Optimal-Remote-Galaxy-Code", company);
        con.setRequestProperty("X-Optimal-Remote-Operator-Id", user);
        con.setRequestProperty("X-Optimal-Remote-Operator-Password", password);
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }
}
