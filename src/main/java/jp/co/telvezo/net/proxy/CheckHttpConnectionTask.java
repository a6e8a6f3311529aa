package jp.co.telvezo.net.proxy;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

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
        boolean viaProxy = false;
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        if (_proxyProperties != null && _proxyProperties.shouldPassProxy(urlString)) {
            viaProxy = true;
            client.proxy(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(_proxyProperties.host, _proxyProperties.port)));
            if (_proxyProperties.hasCredential()) {
                // Answers the proxy's 407 once, for a plain request and for the CONNECT of an
                // https URL alike.
                final String credential = Credentials.basic(_proxyProperties.userName, _proxyProperties.password);
                client.proxyAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) {
                        if (response.request().header("Proxy-Authorization") != null) {
                            return null;
                        }
                        return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                    }
                });
            }
        } else {
            // No proxy is given or enabled, or the URL's host is in the proxy's exclusion list.
            client.proxy(Proxy.NO_PROXY);
        }
        try (Response response = client.build().newCall(new Request.Builder().url(urlString).build()).execute()) {
            int statusCode = response.code();
            Log.d(TAG, "statusCode = " + statusCode);
            if (statusCode == HTTP_PROXY_AUTH) {
                return RESULT_PROXY_AUTHENTICATION;
            }
            if (statusCode >= 200 && statusCode < 400) {
                return RESULT_SUCCEEDED;
            }
            return RESULT_FAILED;
        } catch (IOException | IllegalArgumentException e) {
            Log.d(TAG, "connection failed: " + e);
            // For an https URL the proxy answers the CONNECT request; a 407 there that the
            // credentials (if any) did not settle ends as "Failed to authenticate with proxy".
            String message = e.getMessage();
            if (viaProxy && message != null && message.contains("authenticate with proxy")) {
                return RESULT_PROXY_AUTHENTICATION;
            }
            return RESULT_FAILED;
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
