// Robolectric shadow standing in for the system's input dispatch of injected touch events (test and
// start builds only). Under Robolectric InputManagerGlobal.injectInputEvent (what
// Instrumentation.sendPointerSync calls) goes to an input manager that drops the event. Here an
// injected MotionEvent is queued to the main looper and handed to the topmost touchable window
// that holds its screen point, in that window's coordinates, as the input dispatcher does; the
// injecting thread does not wait for it. Register it through robolectric.properties shadows= or
// @Config(shadows = ...).
package jp.co.telvezo.device;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.List;

@Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false,
        minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowTouchInputManagerGlobal extends ShadowInputManagerGlobal {

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
        return injectInputEvent(event, mode);
    }

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (!(event instanceof MotionEvent)) {
            return false;
        }
        final MotionEvent motion = MotionEvent.obtain((MotionEvent) event);
        new Handler(Looper.getMainLooper()).post(() -> {
            View window = windowAt(motion.getRawX(), motion.getRawY());
            if (window != null) {
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                motion.offsetLocation(-at[0], -at[1]);
                window.dispatchTouchEvent(motion);
            }
            motion.recycle();
        });
        return true;
    }

    private static View windowAt(float x, float y) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (root.getVisibility() != View.VISIBLE || (params instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0)) {
                continue;
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            if (x >= at[0] && y >= at[1] && x < at[0] + root.getWidth() && y < at[1] + root.getHeight()) {
                return root;
            }
        }
        return null;
    }
}
