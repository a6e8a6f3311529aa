/*
 * Sends a POST to the base URL plus /support/host/start with the same headers as SupportAcceptTask
 * and a fixed JSON body, reported under FLAG_SUPPORT_REQUEST.
 */
package jp.co.telvezo.redhorse.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class SupportRequestTask extends BaseTask {

    @Override
    protected String getUrl() {
        return this._url + "/support/host/start";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Oss-Api-Key", this._reqInfo.getApiKey());
        headers.put("X-Oss-Version", "1");
        headers.put("X-Oss-Src-Connection-Number", this._reqInfo.getSrcNumber());
        headers.put("X-Oss-Dest-Connection-Number", this._reqInfo.getDestNumber());
        headers.put("X-Oss-Receipt-Number", this._reqInfo.getReceiptNumber());
        headers.put("X-Oss-Notification-Sound", "");

        return headers;
    }

    @Override
    protected String getRequestParameters() {
        // The only task among these that overrides getRequestParameters; the body is constant, so
        // nothing request-specific goes into it.
        return "{\"loc-key\":\"SupportedRequestMessage\"}";
    }

    @Override
    protected int getFlag() {
        return FLAG_SUPPORT_REQUEST;
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    public SupportRequestTask(ICallback callback, String baseUrl, RequestInfo reqInfo) {
        super(callback, baseUrl, reqInfo);

    }
}
