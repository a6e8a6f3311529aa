package jp.co.telvezo.net.proxy;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Checks that a URL can be reached over HTTP(S), through the given proxy when it applies to the
 * URL. execute(url) runs one GET in the background; the result reaches the callback on the UI
 * thread.
 */
public class CheckHttpConnectionTask extends AsyncTask<String, Void, Integer> {

    public interface ICallback {
        /** The server answered with 2xx or 3xx. */
        void onCheckHttpConnectionSucceeded();

        /** The proxy asked for credentials (407). */
        void onCheckHttpConnectionRequiredProxyAuthentication();

        /** Any other answer, or no answer. */
        void onCheckHttpConnectionFailed();
    }

    private static final String TAG = CheckHttpConnectionTask.class.getSimpleName();
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 10000;
    private static final int HTTP_PROXY_AUTH = 407;

    private static final int RESULT_SUCCEEDED = 0;
    private static final int RESULT_PROXY_AUTHENTICATION = 1;
    private static final int RESULT_FAILED = 2;

    private final ProxyProperties _proxyProperties;
    private final ICallback _callback;

    /**
     * @param proxyProperties the proxy to use; null or a disabled one means a direct connection
     */
    public CheckHttpConnectionTask(ProxyProperties proxyProperties, ICallback callback) {
        _proxyProperties = proxyProperties;
        _callback = callback;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        final String urlString = urls[0];
        HttpURLConnection con = null;
        boolean viaProxy = false;
        try {
            URL url = new URL(urlString);
            if (_proxyProperties != null && _proxyProperties.shouldPassProxy(urlString)) {
                viaProxy = true;
                con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(_proxyProperties.host, _proxyProperties.port)));
                if (_proxyProperties.hasCredential()) {
                    String credential = _proxyProperties.userName + ":" + _proxyProperties.password;
                    con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString(
                            credential.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
            } else if (_proxyProperties != null && _proxyProperties.isEnabled()) {
                // The URL's host is in the proxy's exclusion list.
                con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            } else {
                con = (HttpURLConnection) url.openConnection();
            }
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(false);
            con.setUseCaches(false);
            con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            con.setReadTimeout(READ_TIMEOUT_MILLIS);

            int statusCode = con.getResponseCode();
            Log.d(TAG, "statusCode = " + statusCode);
            if (statusCode == HTTP_PROXY_AUTH) {
                return RESULT_PROXY_AUTHENTICATION;
            }
            if (statusCode >= 200 && statusCode < 400) {
                return RESULT_SUCCEEDED;
            }
            return RESULT_FAILED;
        } catch (IOException e) {
            Log.d(TAG, "connection failed: " + e);
            // For an https URL the proxy answers the CONNECT request; a 407 there surfaces as an
            // IOException ("... 407 ..." on the JVM, "Failed to authenticate with proxy" on Android).
            String message = e.getMessage();
            if (viaProxy && message != null
                    && (message.contains(" 407") || message.contains("authenticate with proxy"))) {
                return RESULT_PROXY_AUTHENTICATION;
            }
            return RESULT_FAILED;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        switch (result) {
            case RESULT_SUCCEEDED:
                _callback.onCheckHttpConnectionSucceeded();
                break;
            case RESULT_PROXY_AUTHENTICATION:
                _callback.onCheckHttpConnectionRequiredProxyAuthentication();
                break;
            default:
                _callback.onCheckHttpConnectionFailed();
                break;
        }
    }
}
