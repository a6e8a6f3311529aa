/*
 * Sends a POST to the base URL plus /operators/logout carrying only the protocol version and the
 * cookie stored in the RequestInfo, reported under FLAG_LOGOUT. Every hook and the constructor log
 * their own name at debug level, which traces the order in which they are called.
 */
package jp.co.telvezo.redhorse.net.task;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class LogoutTask extends BaseTask {
    private static final String TAG = LogoutTask.class.getSimpleName();

    @Override
    protected int getFlag() {
        Log.d(TAG, "getFlag");
        return FLAG_LOGOUT;
    }

    @Override
    protected String getUrl() {
        Log.d(TAG, "getUrl");
        return this._url + "/operators/logout";
    }

    @Override
    protected String getRequestMethod() {
        Log.d(TAG, "getRequestMethod");
        return "POST";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Log.d(TAG, "getRequestHeaders");
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("X-Optimal-Remote-Protocol-Version", "1.7.0.0");
        // The cookie is the only value taken from RequestInfo here; no credentials are sent.
        headers.put("Cookie"                           , this._reqInfo.getCookie());

        return headers;
    }

    public LogoutTask(BaseTask.ICallback callback, String baseUrl, RequestInfo reqInfo) {
        super(callback, baseUrl, reqInfo);
        Log.d(TAG, "<init>");
    }
}
