package jp.co.telvezo.redhorse.net.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import jp.co.telvezo.redhorse.HostRun;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.ScreenFlow;
import jp.co.telvezo.redhorse.activity.LoginActivity;
import jp.co.telvezo.redhorse.activity.MainActivity;
import jp.co.telvezo.server.WebApiServer;

/**
 * The glass self-update of MainActivity (VersionGlass, ApkDownloadTask), entered where the code
 * enters it: the answer to its WRITE_EXTERNAL_STORAGE request (which this build never makes).
 * The app's version code is 88.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTaskTest {

    private static final byte[] APK = "PK\u0003\u0004 the new build".getBytes();

    private Application app;
    private WebApiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HostRun.startServer();
        HostRun.registerBackCamera();
    }

    @After
    public void tearDown() {
        HostRun.stopServer();
    }

    private void startAndAllowStorage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The dialog MainActivity shows under the tag, once shown. */
    private AlertDialog dialog(String tag) {
        DialogFragment[] shown = new DialogFragment[1];
        assertTrue(HostRun.idleUntil(() -> (shown[0] = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag)) != null
                && shown[0].getDialog() != null && shown[0].getDialog().isShowing(), 10000));
        return (AlertDialog) shown[0].getDialog();
    }

    @Test
    public void aForcedUpdateIsDownloadedThroughTheRedirectAndHandedToTheInstaller() throws Exception {
        server.publishGlassApk("master", 90, "1.0.90", 88, "1.0.88", APK);
        startAndAllowStorage();

        AlertDialog force = dialog("update_force");
        assertEquals(app.getString(R.string.version_update_forced), shadowOf(force).getMessage().toString());
        force.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] install = new Intent[1];
        assertTrue(HostRun.idleUntil(() -> {
            Intent started;
            while ((started = shadowOf(main).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    install[0] = started;
                }
            }
            return install[0] != null;
        }, 15000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("jp.co.telvezo.redhorse.provider", install[0].getData().getAuthority());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
                install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream apk = app.getContentResolver().openInputStream(install[0].getData())) {
            assertArrayEquals(APK, apk.readAllBytes());
        }
    }

    @Test
    public void anOptionalUpdateDeclinedGoesOnToTheLogin() {
        server.publishGlassApk("master", 90, "1.0.90", 80, "1.0.80", APK);
        startAndAllowStorage();

        AlertDialog confirm = dialog("update_confirm");
        assertEquals(app.getString(R.string.version_update_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(HostRun.idleUntil(() -> ScreenFlow.started(main, LoginActivity.class) != null, 5000));
    }

    @Test
    public void aFailedDownloadIsReportedAndGoesOnToTheLogin() {
        server.publishGlassApk("master", 90, "1.0.90", 89, "1.0.89", APK);
        startAndAllowStorage();
        AlertDialog force = dialog("update_force");

        HostRun.stopServer();
        force.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog error = dialog("download_error");
        assertEquals(app.getString(R.string.err_download), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(HostRun.idleUntil(() -> ScreenFlow.started(main, LoginActivity.class) != null, 5000));
    }
}
