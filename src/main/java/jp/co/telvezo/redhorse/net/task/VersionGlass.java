/*
 * Issues a GET to the base URL plus /version/glass, choosing an APK-type header from the device's
 * Android version, asks BaseTask for response data and reports under FLAG_VERSION_GLASS.
 */
package jp.co.telvezo.redhorse.net.task;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class VersionGlass extends BaseTask {

    @Override
    protected String getUrl() {
        return this._url + "/version/glass";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Below LOLLIPOP (API 21) the type is "lts", otherwise "master"; e.g. API 19 sends lts,
        // API 21 sends master.
        headers.put("X-Oss-Glass-Apk-Type", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "lts" : "master");
        return headers;
    }

    @Override
    protected int getFlag() {
        return FLAG_VERSION_GLASS;
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }

    @Override
    protected boolean needsResponseData() {
        return true;
    }

    public VersionGlass(ICallback callback, String baseUrl, RequestInfo reqInfo) {
        super(callback, baseUrl, reqInfo);
    }
}
