package jp.co.telvezo.net.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.text.TextUtils;

/**
 * Reads the HTTP proxy the system is set to use.
 */
public class ProxyUtils {

    /**
     * The system's HTTP proxy: the default proxy of the active network, else the http.proxyHost /
     * http.proxyPort / http.nonProxyHosts system properties. Null when no proxy is set.
     */
    public static ProxyProperties getSystemHttpProxyConfiguration(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo info = (cm != null) ? cm.getDefaultProxy() : null;
        if (info != null && !TextUtils.isEmpty(info.getHost()) && info.getPort() > 0) {
            String[] exclusions = info.getExclusionList();
            return new ProxyProperties(info.getHost(), info.getPort(),
                    (exclusions != null) ? TextUtils.join(",", exclusions) : null, null, null);
        }

        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        int port = 80;
        try {
            port = Integer.parseInt(System.getProperty("http.proxyPort", "80").trim());
        } catch (NumberFormatException e) {
            // The default HTTP port is kept.
        }
        return new ProxyProperties(host, port, System.getProperty("http.nonProxyHosts"), null, null);
    }
}
