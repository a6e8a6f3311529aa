package jp.co.telvezo.redhorse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import jp.co.telvezo.server.WebApiServer;

/**
 * The host's part of a run, shared by the start and the tests: the stand-in web API server, a
 * registered back camera, waiting for the app's threads, and reading what the screen shows.
 */
public final class HostRun {

    private static WebApiServer server;

    private HostRun() {
    }

    public static WebApiServer startServer() throws IOException {
        WebApiServer.installTrust();
        server = new WebApiServer().start();
        return server;
    }

    public static void stopServer() {
        // The app's own push service long-polls the server; like the process, it ends with the run.
        ((RedHorseApplication) RuntimeEnvironment.getApplication()).stopPushService();
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException lateTaskOfAClosedScreen) {
            // A screen the test has closed may still have had a task queued; the test is done.
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void registerBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Runs the main looper, letting the app's background threads work, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The texts of every window on the screen (activities and dialogs), one line each. */
    public static String screenText() {
        StringBuilder text = new StringBuilder();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collectText(root, text);
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** Draws every window at its place on the screen of the given activity and writes a PNG. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) {
                continue;
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
