package jp.co.telvezo.redhorse.smarteyeglass;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import jp.co.telvezo.redhorse.R;

/**
 * This class contains all the specific information on the accessory. The
 * accessory sensor and notification APIs are registered to be not required.
 */
public class RedHorseRegistrationInformation extends RegistrationInformation {

    /**
     * Returned by getRequiredControlApiVersion as the minimum Control API level.
     */
    private static final int CONTROL_API_VERSION = 4;

    private final Context context;

    public RedHorseRegistrationInformation(final Context context) {
        this.context = context;
    }

    @Override
    public int getRequiredSensorApiVersion() {
        // The sensor, notification and widget APIs are all registered as not required.
        return RegistrationInformation.API_NOT_REQUIRED;
    }

    @Override
    public int getRequiredNotificationApiVersion() {
        return RegistrationInformation.API_NOT_REQUIRED;
    }

    @Override
    public int getRequiredWidgetApiVersion() {
        return RegistrationInformation.API_NOT_REQUIRED;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {

        String nameId = context.getResources().getString(R.string.app_name);
        String iconUri = ExtensionUtils.getUriString(context, R.drawable.ic_launcher);
        // The host-app icon and the large icon use the same drawable.
        String iconHostAppUri = ExtensionUtils.getUriString(context, R.drawable.ic_launcher);

        ContentValues values = new ContentValues();
        values.put("name", nameId);
        // Must match the key passed to the ExtensionService constructor.
        values.put("extension_key", Constants.EXTENSION_KEY);
        values.put("iconLargeUri", iconUri);
        values.put("extensionIconUri", iconHostAppUri);
        // Stores API_NOT_REQUIRED, because that is what getRequiredNotificationApiVersion returns.
        values.put("notificationApiVersion", getRequiredNotificationApiVersion());
        values.put("packageName", context.getPackageName());

        return values;
    }

    /**
     * Return the required Control API version that the extension needs to
     * function properly
     *
     * @return the required Control API version that the extension needs
     */
    @Override
    public int getRequiredControlApiVersion() {
        return CONTROL_API_VERSION;
    }


    @Override
    public boolean isDisplaySizeSupported(final int width, final int height) {
        // Every display size is accepted.
        return true;
    }
}
