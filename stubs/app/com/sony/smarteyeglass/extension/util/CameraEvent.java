// Stand-in for the Sony SmartEyeglass SDK's CameraEvent (com.sony.smarteyeglass.extension.util): one
// JPEG frame from the glasses' camera, here the bytes the run gives SmartEyeglassDevice.
package com.sony.smarteyeglass.extension.util;

public class CameraEvent {
    private final byte[] data;

    public CameraEvent(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
