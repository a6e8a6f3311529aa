package jp.co.telvezo.redhorse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app in its host. It starts the stand-in web API server, registers a back
 * camera, launches the launcher activity the manifest declares, prints what the screen shows and
 * writes a picture of it to target/start.png. Run it with
 * mvn -q test-compile exec:java -Dexec.mainClass=jp.co.telvezo.redhorse.Start -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        HostRun.startServer();
        try {
            HostRun.registerBackCamera();
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            String eula = context.getString(R.string.eula_guidance);
            HostRun.idleUntil(() -> HostRun.screenText().contains(eula), 15000);

            System.out.println("---- " + launcher.getSimpleName() + " shows:");
            System.out.println(HostRun.screenText());
            File png = new File("target/start.png");
            HostRun.screenshot(activity, png);
            System.out.println("---- picture: " + png.getAbsolutePath());
        } finally {
            HostRun.stopServer();
        }
    }
}
