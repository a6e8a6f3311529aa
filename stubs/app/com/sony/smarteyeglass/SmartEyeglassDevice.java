// Stand-in for the Sony SmartEyeglass glasses and their host app (package com.sony.smarteyeglass),
// which cannot be had here. It is not part of the Sony SDK: the SDK stand-ins beside it talk to it,
// and the run drives it.
//  - setConnected(true/false) connects the glasses (ExtensionUtils.areAnyAccessoriesConnected answers
//    from it); the extension is then asked to register (until it has) and told of the connection.
//  - the host reaches an extension as the real host does: it broadcasts its intents to the phone's
//    apps that hold EXTENSION_PERMISSION, whose extension receiver starts the extension service with
//    them; the system's part of that (creating the started service) is the run's. Once the service
//    runs (ExtensionService attaches itself when created), the host hands each intent to it as the
//    receiver's startService does, through onStartCommand.
//  - START_REQUEST / STOP_REQUEST sent to the host (ExtensionUtils.sendToHostApp) start and stop the
//    extension's control on the main thread, as the host's broadcasts would: START then RESUME, or
//    PAUSE then STOP. The host grants control only to a registered extension while the glasses are
//    connected.
//  - the glasses' screen records what the control shows: getShownLayout(), getShownText(viewId),
//    getScreenState().
//  - sendCameraFrame(jpeg) hands JPEG bytes to every started camera; sendCameraError(code) reports a
//    camera error to them.
//  - reset() forgets everything (between runs in one process).
package com.sony.smarteyeglass;

import android.app.ActivityThread;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sony.smarteyeglass.extension.util.CameraEvent;
import com.sony.smarteyeglass.extension.util.SmartEyeglassEventListener;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SmartEyeglassDevice {
    public static final String HOST_APP_PACKAGE = "com.sony.smarteyeglass";
    /** Control API level the host supports. */
    public static final int CONTROL_API_LEVEL = 4;
    /** SmartEyeglass API level the host supports. */
    public static final int SMARTEYEGLASS_API_LEVEL = 3;
    public static final int DISPLAY_WIDTH = 419;
    public static final int DISPLAY_HEIGHT = 138;

    public static final String ACTION_REGISTER_REQUEST = "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";
    public static final String ACTION_ACCESSORY_CONNECTION = "com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION";
    public static final String ACTION_CONTROL_START = "com.sonyericsson.extras.aef.control.START";
    public static final String ACTION_CONTROL_RESUME = "com.sonyericsson.extras.aef.control.RESUME";
    public static final String ACTION_CONTROL_PAUSE = "com.sonyericsson.extras.aef.control.PAUSE";
    public static final String ACTION_CONTROL_STOP = "com.sonyericsson.extras.aef.control.STOP";
    public static final String ACTION_CONTROL_START_REQUEST = "com.sonyericsson.extras.aef.control.START_REQUEST";
    public static final String ACTION_CONTROL_STOP_REQUEST = "com.sonyericsson.extras.aef.control.STOP_REQUEST";
    public static final String EXTRA_AHA_PACKAGE_NAME = "aha_package_name";
    public static final String EXTRA_EXTENSION_KEY = "extension_key";
    public static final String EXTRA_CONNECTION_STATUS = "connection_status";
    public static final String EXTENSION_PERMISSION = "com.sonyericsson.extras.liveware.aef.EXTENSION_PERMISSION";

    private static final int CONTROL_NONE = 0;
    private static final int CONTROL_PAUSED = 1;
    private static final int CONTROL_RESUMED = 2;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<SmartEyeglassEventListener> cameras = new CopyOnWriteArrayList<>();
    private static final Map<Integer, String> texts = new HashMap<>();
    private static volatile boolean connected = false;
    private static ExtensionService extension = null;
    private static ContentValues registration = null;
    private static int controlState = CONTROL_NONE;
    private static int layout = 0;
    private static int screenState = 0;
    private static int powerMode = 0;

    private SmartEyeglassDevice() {
    }

    // ---- the run's side ----

    public static void setConnected(final boolean isConnected) {
        connected = isConnected;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isConnected) {
                    stopControl();
                }
                announce();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    /** What the extension registered (its registration configuration), or null. */
    public static synchronized ContentValues getRegistration() {
        return registration;
    }

    public static synchronized int getShownLayout() {
        return layout;
    }

    public static synchronized String getShownText(int viewId) {
        return texts.get(viewId);
    }

    public static synchronized int getScreenState() {
        return screenState;
    }

    public static synchronized int getPowerMode() {
        return powerMode;
    }

    /** Hands a JPEG frame to every started camera; false if no camera was started. */
    public static boolean sendCameraFrame(byte[] jpeg) {
        if (!connected) {
            return false;
        }
        for (SmartEyeglassEventListener listener : cameras) {
            listener.onCameraReceived(new CameraEvent(jpeg));
        }
        return !cameras.isEmpty();
    }

    public static void sendCameraError(int error) {
        for (SmartEyeglassEventListener listener : cameras) {
            listener.onCameraErrorReceived(error);
        }
    }

    /** Disconnects the glasses at once and forgets the extension, its registration and the screen. */
    public static synchronized void reset() {
        connected = false;
        extension = null;
        registration = null;
        controlState = CONTROL_NONE;
        cameras.clear();
        powerMode = 0;
        clearScreen();
    }

    // ---- the SDK stand-ins' side ----

    public static void attach(ExtensionService service) {
        extension = service;
    }

    public static void detach(ExtensionService service) {
        if (extension == service) {
            extension = null;
            controlState = CONTROL_NONE;
            clearScreen();
        }
    }

    public static synchronized void register(ContentValues values, boolean controlSupported) {
        registration = controlSupported ? values : null;
    }

    /** An intent the app sends to the host; handled on the main thread, as a broadcast is. */
    public static void receive(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ACTION_CONTROL_START_REQUEST.equals(intent.getAction())) {
                    startControl();
                } else if (ACTION_CONTROL_STOP_REQUEST.equals(intent.getAction())) {
                    stopControl();
                }
            }
        });
    }

    public static synchronized void showLayout(int layoutId, Map<Integer, String> layoutTexts) {
        layout = layoutId;
        texts.clear();
        texts.putAll(layoutTexts);
    }

    public static synchronized void showText(int viewId, String text) {
        texts.put(viewId, text);
    }

    public static synchronized void setScreenState(int state) {
        screenState = state;
    }

    public static synchronized void setPowerMode(int mode) {
        powerMode = mode;
    }

    public static void startCamera(SmartEyeglassEventListener listener) {
        cameras.add(listener);
    }

    public static void stopCamera(SmartEyeglassEventListener listener) {
        cameras.remove(listener);
    }

    // ---- the host app ----

    private static void announce() {
        if (getRegistration() == null) {
            send(new Intent(ACTION_REGISTER_REQUEST));
        }
        send(new Intent(ACTION_ACCESSORY_CONNECTION).putExtra(EXTRA_CONNECTION_STATUS, connected ? 1 : 0));
    }

    private static void startControl() {
        ContentValues values = getRegistration();
        if (!connected || extension == null || values == null) {
            return;
        }
        String key = values.getAsString(EXTRA_EXTENSION_KEY);
        if (controlState == CONTROL_NONE) {
            send(new Intent(ACTION_CONTROL_START).putExtra(EXTRA_AHA_PACKAGE_NAME, HOST_APP_PACKAGE).putExtra(EXTRA_EXTENSION_KEY, key));
            controlState = CONTROL_PAUSED;
        }
        if (controlState == CONTROL_PAUSED) {
            send(new Intent(ACTION_CONTROL_RESUME).putExtra(EXTRA_AHA_PACKAGE_NAME, HOST_APP_PACKAGE).putExtra(EXTRA_EXTENSION_KEY, key));
            controlState = CONTROL_RESUMED;
        }
    }

    private static void stopControl() {
        if (extension == null || controlState == CONTROL_NONE) {
            return;
        }
        if (controlState == CONTROL_RESUMED) {
            send(new Intent(ACTION_CONTROL_PAUSE).putExtra(EXTRA_AHA_PACKAGE_NAME, HOST_APP_PACKAGE));
        }
        send(new Intent(ACTION_CONTROL_STOP).putExtra(EXTRA_AHA_PACKAGE_NAME, HOST_APP_PACKAGE));
        controlState = CONTROL_NONE;
        clearScreen();
    }

    private static synchronized void clearScreen() {
        layout = 0;
        texts.clear();
        screenState = 0;
    }

    private static void send(Intent intent) {
        if (extension != null) {
            extension.onStartCommand(intent, 0, 0);
        } else {
            ActivityThread.currentApplication().sendBroadcast(intent, EXTENSION_PERMISSION);
        }
    }
}
