/*
 * Proxy property storage for this app, giving the base class the fixed name
 * RedHorseProxyPropertiesStorage with the context.
 */
package jp.co.telvezo.redhorse;

import android.content.Context;

import jp.co.telvezo.net.proxy.ProxyPropertiesStorage;

public class RedHorseProxyPropertiesStorage extends ProxyPropertiesStorage {
    public RedHorseProxyPropertiesStorage(final Context context) {
    	super(context, "RedHorseProxyPropertiesStorage");
    }
}
