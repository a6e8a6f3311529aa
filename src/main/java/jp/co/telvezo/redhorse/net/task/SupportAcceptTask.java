/*
 * Sends a POST to the base URL plus /support/guest/response/start with the API key, version 1,
 * source and destination connection numbers and the receipt number, reported under
 * FLAG_SUPPORT_ACCEPT.
 */
package jp.co.telvezo.redhorse.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class SupportAcceptTask extends BaseTask {

    @Override
    protected String getUrl() {
        return this._url + "/support/guest/response/start";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        // Same header set as SupportRejectTask plus the receipt number; the two tasks otherwise
        // differ only in path and flag.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Oss-Api-Key"                , this._reqInfo.getApiKey());
        headers.put("X-Oss-Version"                , "1");
        headers.put("X-Oss-Src-Connection-Number"  , this._reqInfo.getSrcNumber());
        headers.put("X-Oss-Dest-Connection-Number" , this._reqInfo.getDestNumber());
        headers.put("X-Oss-Receipt-Number"         , this._reqInfo.getReceiptNumber());
        headers.put("X-Oss-Notification-Sound"     , "");

        return headers;
    }

    @Override
    protected int getFlag() {
        return FLAG_SUPPORT_ACCEPT;
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    public SupportAcceptTask(ICallback callback, String baseUrl, RequestInfo reqInfo) {
        super(callback, baseUrl, reqInfo);

    }
}
