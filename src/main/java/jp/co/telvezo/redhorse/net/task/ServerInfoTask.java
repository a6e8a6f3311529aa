/*
 * Issues a GET to the base URL plus /server_settings/info with a single fixed accept header, asks
 * BaseTask for response data and reports under FLAG_SERVER_INFO.
 */
package jp.co.telvezo.redhorse.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class ServerInfoTask extends BaseTask {

    @Override
    protected String getUrl() {
        return this._url + "/server_settings/info";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        // No RequestInfo field is read, so the headers are identical on every call.
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("X-Oss-Server-Info-Accept", "1");

        return headers;
    }

    @Override
    protected int getFlag() {
        return FLAG_SERVER_INFO;
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }

    @Override
    protected boolean needsResponseData() {
        return true;
    }

    public ServerInfoTask(ICallback callback, String baseUrl, RequestInfo reqInfo) {
        super(callback, baseUrl, reqInfo);

    }

}
