/*
 * Host-side entry service for the SmartEyeglass extension. It is built with the shared extension
 * key and supplies registration details from RedHorseRegistrationInformation. For each host it
 * creates a RedHorseControlExtension and hands it to the application object, so app code can reach
 * the control that the host library drives.
 */
package jp.co.telvezo.redhorse.smarteyeglass;

import android.content.Intent;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfoHelper;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import jp.co.telvezo.redhorse.RedHorseApplication;

/**
 * This class represents the extension service. The extension service will be
 * responsible for creating the accessory control. It will also provide the
 * capabilities in the registration process.
 */
public class RedHorseExtensionService extends ExtensionService {

    private static final String TAG = RedHorseExtensionService.class.getSimpleName();

    public RedHorseExtensionService() {
        super(Constants.EXTENSION_KEY);
        Log.d(TAG, "<init>");
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        Log.d(TAG, "getRegistrationInformation");
        return new RedHorseRegistrationInformation(this);
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        // Returning true asks the library to keep the service alive while a host is connected, so
        // the control and its camera stream are not torn down between events.
        return true;
    }

    @Override
    public ControlExtension createControlExtension(final String hostAppPackageName) {
        Log.d(TAG, "createControlExtension");

        // Hosts without SmartEyeglass screen support get an IllegalArgumentException instead of a
        // control.
        if (!DeviceInfoHelper.isSmartEyeglassScreenSupported(this, hostAppPackageName)) {
            Log.e(TAG, "Service: not supported, exiting: " + hostAppPackageName);
            throw new IllegalArgumentException("No control for: " + hostAppPackageName);
        }
        RedHorseControlExtension control = new RedHorseControlExtension(this, hostAppPackageName);
        // The application keeps only the reference passed last, so each new control replaces the
        // previous one there.
        RedHorseApplication.class.cast(getApplication()).setSmartEyeglassControl(control);
        return control;
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        Log.d(TAG, "handleIntent");
    }

    @Override
    protected void onConnectionChanged(boolean isConnected) {
        super.onConnectionChanged(isConnected);
        Log.d(TAG, "onConnectionChanged:" + isConnected);
    }
}
