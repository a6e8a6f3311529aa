package jp.co.telvezo.graphics.camera;

import android.hardware.usb.UsbDevice;

/**
 * USB events that an external camera session passes to its manager. Each method returns the
 * camera uuid the device stands under, or "" when the device is no known camera.
 */
public interface IUsbDeviceConnectionListener {
    String onAttach(UsbDevice device);

    String onConnect(UsbDevice device);

    String onDisConnect(UsbDevice device);

    String onDettach(UsbDevice device);

    String onCancel(UsbDevice device);
}
