/*
 * Runs the SmartEyeglass screen and camera for the app. onResume shows the message layout, clears
 * its text and starts the camera stream once a callback is available from the application. onPause
 * stops the stream, and onDestroy deactivates the utility object and tells the callback. Camera
 * frames and errors arrive through the listener and are passed to the callback. Static helpers ask
 * the host app to start or stop the extension.
 */
package jp.co.telvezo.redhorse.smarteyeglass;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sony.smarteyeglass.extension.util.CameraEvent;
import com.sony.smarteyeglass.extension.util.ControlCameraException;
import com.sony.smarteyeglass.extension.util.SmartEyeglassControlUtils;
import com.sony.smarteyeglass.extension.util.SmartEyeglassEventListener;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;

/**
 * This class handles the control of the SmartEyeglass screen and its camera
 * stream, and shows operator messages on the screen.
 */
public class RedHorseControlExtension extends ControlExtension {

    private static final String TAG = RedHorseControlExtension.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. It is set only after startCamera returns and is
     * cleared in stopCameraStream even when stopping fails.
     */
    private static boolean isStarted = false;

    private static final String HOST_APP_PACKAGE = "com.sony.smarteyeglass";
    private static final int SMARTEYEGLASS_API_VERSION = 1;

    public interface ICallback {
        void onCameraStreamErrorReceived();

        void onCameraStreamReceived(byte[] data);

        void onFailedToOpenCameraStream();

        void onControlExtensionDestroy();
    }

    private final SmartEyeglassControlUtils _smartEyeglassUtils;
    private ICallback _callback = null;
    /**
     * Gates startCameraStream. onResume sets it before starting the stream, and onPause clears it.
     */
    private boolean _isResumed = false;
    private Context _context = null;

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        _isResumed = true;

        showLayout(R.layout.smarteyeglass_message, null);
        hideMessageOnSmartEyeglass();

        setScreenState(2);

        // The callback from the application replaces any value given through setCallback. The
        // stream starts here only when a callback exists, because setCallback alone never starts
        // it.
        _callback = RedHorseApplication.class.cast(mContext.getApplicationContext()).getSmartEyeglassCallback();
        if (_callback != null) {
            startCameraStream();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        _isResumed = false;

        // Skips stopping a camera this class never started. stopCameraStream would catch the
        // resulting IllegalStateException anyway.
        if (isStarted) {
            stopCameraStream();
        }
        _smartEyeglassUtils.setPowerMode(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        _smartEyeglassUtils.deactivate();

        // Runs after deactivate, so the receiver learns of the destroy once the utility object is
        // already shut down.
        if (_callback != null) {
            _callback.onControlExtensionDestroy();
        }
    }

    /**
     * Needs no instance. It sends a start request intent to the host package, which can then
     * create a control through the service.
     */
    public static void startSmartEyeglassExtension(final Context context) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.START_REQUEST");
        ExtensionUtils.sendToHostApp(context, HOST_APP_PACKAGE, intent);
    }

    public static void endSmartEyeglassExtension(final Context context) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.control.STOP_REQUEST");
        ExtensionUtils.sendToHostApp(context, HOST_APP_PACKAGE, intent);
    }

    public RedHorseControlExtension(final Context context, final String hostAppPackageName) {
        super(context, hostAppPackageName);

        Log.d(TAG, "<init>");

        _context = context;
        // _listener is a field initializer, so it is already assigned by the time this constructor
        // body runs.
        _smartEyeglassUtils = new SmartEyeglassControlUtils(hostAppPackageName, _listener);
        _smartEyeglassUtils.setRequiredApiVersion(SMARTEYEGLASS_API_VERSION);
        _smartEyeglassUtils.activate(context);
    }


    public void setCallback(final ICallback callback) {
        Log.d(TAG, "setCallback");
        _callback = callback;
    }

    public void startCameraStream() {
        Log.d(TAG, "startCameraStream");

        // A call made while paused is dropped rather than queued. The stream starts again only
        // through the next onResume.
        if (!_isResumed) {
            return;
        }

        try {
            _smartEyeglassUtils.setCameraMode(1, 6, 2);
            _smartEyeglassUtils.startCamera();
            isStarted = true;
        } catch (ControlCameraException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            if (_callback != null) {
                _callback.onFailedToOpenCameraStream();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "camera is already started");
        }
    }

    public void stopCameraStream() {
        Log.d(TAG, "stopCameraStream");
        try {
            _smartEyeglassUtils.stopCamera();
        } catch (IllegalStateException e) {
            Log.w(TAG, "camera is not active");
        } finally {
            isStarted = false;
        }
    }

    public void showMessageOnSmartEyeglass(final String message) {
        Log.d(TAG, "showMessageOnSmartEyeglass");
        sendText(R.id.text_message_from_operator, message);
    }

    /**
     * Hiding sends an empty string to the same text element rather than removing the layout.
     */
    public void hideMessageOnSmartEyeglass() {
        Log.d(TAG, "hideMessageOnSmartEyeglass");
        showMessageOnSmartEyeglass("");
    }

    public boolean isResumed() { return _isResumed; }

    SmartEyeglassEventListener _listener = new SmartEyeglassEventListener() {
        @Override
        public void onCameraReceived(CameraEvent event) {
            // Frames that arrive with no callback set are dropped.
            if (_callback != null) {
                _callback.onCameraStreamReceived(event.getData());
            }
        }

        @Override
        public void onCameraErrorReceived(final int error) {
            Log.d(TAG, "onCameraErrorReceived: " + error);
            // This calls stopCamera directly instead of stopCameraStream, so isStarted stays true
            // and the next onPause still runs stopCameraStream.
            _smartEyeglassUtils.stopCamera();

            if (_callback != null) {
                _callback.onCameraStreamErrorReceived();
            }
        }
    };
}
