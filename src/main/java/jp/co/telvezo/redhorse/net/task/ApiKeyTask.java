/*
 * Posts company code, user ID and password as request headers to the base URL plus "/get_api_key".
 * It keeps BaseTask's needsResponseData of false, so the callback receives only the status code
 * and response headers, tagged with FLAG_API_KEY.
 */
package jp.co.telvezo.redhorse.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.redhorse.net.RequestInfo;

public class ApiKeyTask extends BaseTask {

	public ApiKeyTask(BaseTask.ICallback callback, String url, RequestInfo reqInfo) {
		super(callback, url, reqInfo);
	}

	//<editor-fold desc="BaseTask imprements">
	@Override
	protected String getUrl() {
		return _url + "/get_api_key";
	}

	@Override
	protected Map<String, String> getRequestHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put(OSS_COMPANY_CODE, _reqInfo.getCompanyCode());
		headers.put(OSS_USER_ID, _reqInfo.getUserId());
		headers.put(OSS_PASSWORD, _reqInfo.getPassword());
		return headers;
	}

	@Override
	protected int getFlag() {
		return FLAG_API_KEY;
	}

	@Override
	protected String getRequestMethod() {
		return POST;
	}
	//</editor-fold>
}
