// Stand-in for the Sony SmartExtension SDK's ExtensionService
// (com.sonyericsson.extras.liveware.extension.util): the service the host app drives with intents.
// It attaches itself to the stand-in host (SmartEyeglassDevice) when created, and handles the
// registration request, accessory connection changes and the control lifecycle intents the host
// sends (START, RESUME, PAUSE, STOP), creating a control per host with createControlExtension.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sony.smarteyeglass.SmartEyeglassDevice;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ExtensionService extends Service {
    private final String extensionKey;
    private final Map<String, ControlExtension> controls = new HashMap<>();

    public ExtensionService(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SmartEyeglassDevice.attach(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        // The service stays only while it has a control, or while connected if it asks to.
        if (controls.isEmpty() && !(keepRunningWhenConnected() && SmartEyeglassDevice.isConnected())) {
            stopSelf(startId);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (ControlExtension control : new ArrayList<>(controls.values())) {
            control.onDestroy();
        }
        controls.clear();
        SmartEyeglassDevice.detach(this);
        super.onDestroy();
    }

    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (SmartEyeglassDevice.ACTION_REGISTER_REQUEST.equals(action)) {
            register();
        } else if (SmartEyeglassDevice.ACTION_ACCESSORY_CONNECTION.equals(action)) {
            onConnectionChanged(intent.getIntExtra(SmartEyeglassDevice.EXTRA_CONNECTION_STATUS, 0) == 1);
        } else if (action != null) {
            // A control intent names the extension it is for; one for another extension is ignored.
            String key = intent.getStringExtra(SmartEyeglassDevice.EXTRA_EXTENSION_KEY);
            if (key != null && !key.equals(extensionKey)) {
                return;
            }
            String host = intent.getStringExtra(SmartEyeglassDevice.EXTRA_AHA_PACKAGE_NAME);
            ControlExtension control = controls.get(host);
            if (SmartEyeglassDevice.ACTION_CONTROL_START.equals(action)) {
                if (control == null) {
                    control = createControlExtension(host);
                    if (control != null) {
                        controls.put(host, control);
                        control.onStart();
                    }
                }
            } else if (control == null) {
                return;
            } else if (SmartEyeglassDevice.ACTION_CONTROL_RESUME.equals(action)) {
                control.onResume();
            } else if (SmartEyeglassDevice.ACTION_CONTROL_PAUSE.equals(action)) {
                control.onPause();
            } else if (SmartEyeglassDevice.ACTION_CONTROL_STOP.equals(action)) {
                controls.remove(host);
                control.onDestroy();
            }
        }
    }

    /**
     * Registers with the host: the control API is registered when the host's level covers the
     * required one and the glasses' display size is supported.
     */
    private void register() {
        RegistrationInformation information = getRegistrationInformation();
        int controlApi = information.getRequiredControlApiVersion();
        boolean controlSupported = controlApi != RegistrationInformation.API_NOT_REQUIRED
                && controlApi <= SmartEyeglassDevice.CONTROL_API_LEVEL
                && information.isDisplaySizeSupported(SmartEyeglassDevice.DISPLAY_WIDTH, SmartEyeglassDevice.DISPLAY_HEIGHT);
        SmartEyeglassDevice.register(information.getExtensionRegistrationConfiguration(), controlSupported);
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    protected abstract boolean keepRunningWhenConnected();

    public ControlExtension createControlExtension(String hostAppPackageName) {
        return null;
    }

    protected void onConnectionChanged(boolean isConnected) {
    }
}
