package jp.co.telvezo.net.proxy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores one ProxyProperties in the SharedPreferences file of the given name.
 */
public class ProxyPropertiesStorage implements ProxyPropertiesStorageInterface {

    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_EXCLUSION_LIST = "exclusionList";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_PASSWORD = "password";

    private final SharedPreferences _preferences;

    public ProxyPropertiesStorage(final Context context, final String name) {
        _preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Null stores "no proxy".
     */
    @Override
    public boolean setProxyProperties(final ProxyProperties properties) {
        SharedPreferences.Editor editor = _preferences.edit().clear();
        if (properties != null) {
            editor.putString(KEY_HOST, properties.host)
                    .putInt(KEY_PORT, properties.port)
                    .putString(KEY_EXCLUSION_LIST, properties.exclusionList)
                    .putString(KEY_USER_NAME, properties.userName)
                    .putString(KEY_PASSWORD, properties.password);
        }
        return editor.commit();
    }

    /**
     * Never null: with nothing stored, the result is a proxy that is not enabled.
     */
    @Override
    public ProxyProperties getProxyProperties() {
        return new ProxyProperties(
                _preferences.getString(KEY_HOST, null),
                _preferences.getInt(KEY_PORT, 0),
                _preferences.getString(KEY_EXCLUSION_LIST, null),
                _preferences.getString(KEY_USER_NAME, null),
                _preferences.getString(KEY_PASSWORD, null));
    }

    /**
     * The given proxy with the stored credentials added when the stored proxy has the same host
     * and port; otherwise the given proxy unchanged (null stays null).
     */
    @Override
    public ProxyProperties getProxyPropertiesWithCredential(final ProxyProperties properties) {
        if (properties == null || properties.host == null) {
            return properties;
        }
        ProxyProperties stored = getProxyProperties();
        if (stored.hasCredential()
                && properties.host.equalsIgnoreCase(stored.host)
                && properties.port == stored.port) {
            return new ProxyProperties(properties.host, properties.port, properties.exclusionList,
                    stored.userName, stored.password);
        }
        return properties;
    }
}
