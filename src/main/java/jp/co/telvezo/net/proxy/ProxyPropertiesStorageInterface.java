package jp.co.telvezo.net.proxy;

/**
 * Keeps the proxy the app uses and the credentials entered for it.
 */
public interface ProxyPropertiesStorageInterface {

    boolean setProxyProperties(ProxyProperties properties);

    ProxyProperties getProxyProperties();

    ProxyProperties getProxyPropertiesWithCredential(ProxyProperties properties);
}
