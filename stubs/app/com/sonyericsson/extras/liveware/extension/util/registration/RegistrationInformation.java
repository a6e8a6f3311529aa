// Stand-in for the Sony SmartExtension SDK's RegistrationInformation
// (com.sonyericsson.extras.liveware.extension.util.registration): what an extension tells the host
// when it registers. ExtensionService reads it on a registration request.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
    public static final int API_NOT_REQUIRED = 0;

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract ContentValues getExtensionRegistrationConfiguration();

    public boolean isDisplaySizeSupported(int width, int height) {
        return false;
    }
}
