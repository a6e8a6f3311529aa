// Stand-in for the Sony SmartEyeglass SDK's SmartEyeglassEventListener
// (com.sony.smarteyeglass.extension.util): only the camera events the app overrides.
package com.sony.smarteyeglass.extension.util;

public class SmartEyeglassEventListener {
    public void onCameraReceived(CameraEvent event) {
    }

    public void onCameraErrorReceived(int error) {
    }
}
