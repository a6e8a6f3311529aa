/*
 * Issues a GET to the base URL plus /device/get_connection_number, identifying the caller with the
 * API key, company code and user id taken from the RequestInfo, and reports the result under
 * FLAG_GET_CONNECTION_NUMBER.
 */
package jp.co.telvezo.redhorse.net.task;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

/**
 * 接続番号取得を行うクラス
 */
public class GetConnectionNumberTask extends BaseTask {

    private Context _context = null;
    @Override
    protected String getUrl() {
        // Plain concatenation: the path starts with a slash, so a baseUrl ending in a slash
        // produces a doubled one.
        return _url + "/device/get_connection_number";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        // Values are read from _reqInfo on each call, so they reflect the RequestInfo as it is
        // when the headers are built.
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("X-Oss-Api-Key"        , _reqInfo.getApiKey());
        headers.put("X-Oss-Company-Code"   , _reqInfo.getCompanyCode());
        headers.put("X-Oss-User-Id"        , _reqInfo.getUserId());

        return headers;
    }

    @Override
    protected int getFlag() {
        return FLAG_GET_CONNECTION_NUMBER;
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }
    /**
     * コンストラクタ
     * @param callback  コールバック
     * @param baseUrl   接続先サーバーべースURL
     * @param reqInfo   リクエスト情報
     */
    public GetConnectionNumberTask(Context context, BaseTask.ICallback callback, String baseUrl, RequestInfo reqInfo) {
        super(callback, baseUrl, reqInfo);
        _context = context;
    }
}
