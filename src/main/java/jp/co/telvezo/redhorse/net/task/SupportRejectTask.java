/*
 * Sends a POST to the base URL plus /support/guest/response/refuse with the API key, version 1 and
 * the source and destination connection numbers, reported under FLAG_SUPPORT_REJECT.
 */
package jp.co.telvezo.redhorse.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class SupportRejectTask extends BaseTask {

    @Override
    protected String getUrl() {
        return this._url + "/support/guest/response/refuse";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        // Unlike SupportAcceptTask, no receipt number is sent, so the RequestInfo need not carry
        // one for a refusal.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Oss-Api-Key"                , this._reqInfo.getApiKey());
        headers.put("X-Oss-Version"                , "1");
        headers.put("X-Oss-Src-Connection-Number"  , this._reqInfo.getSrcNumber());
        headers.put("X-Oss-Dest-Connection-Number" , this._reqInfo.getDestNumber());
        headers.put("X-Oss-Notification-Sound"     , "");

        return headers;
    }

    @Override
    protected int getFlag() {
        return FLAG_SUPPORT_REJECT;
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    public SupportRejectTask(ICallback callback, String baseUrl, RequestInfo reqInfo) {
        super(callback, baseUrl, reqInfo);

    }
}
