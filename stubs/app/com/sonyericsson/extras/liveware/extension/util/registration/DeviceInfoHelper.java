// Stand-in for the Sony SmartExtension SDK's DeviceInfoHelper
// (com.sonyericsson.extras.liveware.extension.util.registration): the only host present is the
// stand-in SmartEyeglass host, whose device has the SmartEyeglass screen.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;

import com.sony.smarteyeglass.SmartEyeglassDevice;

public class DeviceInfoHelper {
    private DeviceInfoHelper() {
    }

    public static boolean isSmartEyeglassScreenSupported(Context context, String hostAppPackageName) {
        return SmartEyeglassDevice.HOST_APP_PACKAGE.equals(hostAppPackageName);
    }
}
