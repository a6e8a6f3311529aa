// Stand-in for the Sony SmartExtension SDK's ExtensionUtils (com.sonyericsson.extras.liveware.extension.util):
// the host app and the glasses are the stand-in com.sony.smarteyeglass.SmartEyeglassDevice.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.sony.smarteyeglass.SmartEyeglassDevice;

public class ExtensionUtils {
    private ExtensionUtils() {
    }

    /**
     * Sends an intent to a host app; only the SmartEyeglass host is present.
     */
    public static void sendToHostApp(Context context, String hostAppPackageName, Intent intent) {
        intent.setPackage(hostAppPackageName);
        if (SmartEyeglassDevice.HOST_APP_PACKAGE.equals(hostAppPackageName)) {
            SmartEyeglassDevice.receive(intent);
        }
    }

    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
    }

    public static boolean areAnyAccessoriesConnected(Context context) {
        return SmartEyeglassDevice.isConnected();
    }
}
