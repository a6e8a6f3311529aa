package jp.co.telvezo.net.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.Locale;

/**
 * An HTTP proxy: host and port, the hosts that bypass it, and optional credentials.
 * A null or empty host (or a port of 0 or less) means "no proxy".
 */
public class ProxyProperties {

    public final String host;
    public final int port;
    /**
     * Hosts that are reached without the proxy, separated by "," (or "|", as in the
     * http.nonProxyHosts system property). An entry matches the host itself and its subdomains;
     * a leading "*." or "." is allowed.
     */
    public final String exclusionList;
    public final String userName;
    public final String password;

    public ProxyProperties(String host, int port, String exclusionList, String userName, String password) {
        this.host = host;
        this.port = port;
        this.exclusionList = exclusionList;
        this.userName = userName;
        this.password = password;
    }

    public boolean hasCredential() {
        return !TextUtils.isEmpty(userName) && password != null;
    }

    public boolean isEnabled() {
        return !TextUtils.isEmpty(host) && port > 0;
    }

    /**
     * Whether a request to the url should go through this proxy, that is, whether the url's host
     * is not in the exclusion list.
     */
    public boolean shouldPassProxy(String url) {
        if (!isEnabled()) {
            return false;
        }
        String urlHost = null;
        try {
            urlHost = new URI(url).getHost();
        } catch (Exception e) {
            // An unparsable url is not matched against the list.
        }
        if (urlHost == null || TextUtils.isEmpty(exclusionList)) {
            return true;
        }
        urlHost = urlHost.toLowerCase(Locale.US);
        for (String entry : exclusionList.split("[,|]")) {
            String domain = entry.trim().toLowerCase(Locale.US);
            if (domain.equals("*")) {
                return false;
            }
            if (domain.startsWith("*.")) {
                domain = domain.substring(2);
            } else if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            if (!domain.isEmpty() && (urlHost.equals(domain) || urlHost.endsWith("." + domain))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The proxy as "http://[user:password@]host:port", or "" when no proxy is set.
     */
    public String toProxyURI() {
        if (!isEnabled()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("http://");
        if (hasCredential()) {
            sb.append(Uri.encode(userName)).append(':').append(Uri.encode(password)).append('@');
        }
        sb.append(host).append(':').append(port);
        return sb.toString();
    }
}
