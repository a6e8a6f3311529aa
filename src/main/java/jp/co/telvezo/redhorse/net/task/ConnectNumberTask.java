/*
 * Fetches a connection number with a GET to "/device/get_connection_number", sending the API key,
 * company code and user ID as headers. No body parsing is requested, so the callback receives only
 * the status and response headers, tagged with FLAG_CONNECT_NUMBER.
 */
package jp.co.telvezo.redhorse.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class ConnectNumberTask extends BaseTask {
	public ConnectNumberTask(ICallback callback, String url, RequestInfo reqInfo) {
		super(callback, url, reqInfo);
	}

	@Override
	protected String getUrl() {
		return _url + "/device/get_connection_number";
	}

	@Override
	protected Map<String, String> getRequestHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(OSS_API_KEY, _reqInfo.getApiKey());
		headers.put(OSS_COMPANY_CODE, _reqInfo.getCompanyCode());
		headers.put(OSS_USER_ID, _reqInfo.getUserId());
		return headers;
	}

	@Override
	protected int getFlag() {
		return FLAG_CONNECT_NUMBER;
	}

	@Override
	protected String getRequestMethod() {
		return GET;
	}
}
