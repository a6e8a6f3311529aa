/*
 * Sends an authentication code to "/authentication_code/decryption" with OkHttp instead of
 * BaseTask's HttpURLConnection flow, posting it as a form field named "authentication_code". It
 * keeps BaseTask's callback order by calling publishProgress first, and it returns a ResponseInfo
 * with the same error codes: 1 for I/O failures and 2 for others.
 */
package jp.co.telvezo.redhorse.net.task;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DecryptionTask extends BaseTask {

	private static final String TAG = DecryptionTask.class.getName();
	private String _authentication_code;

	public DecryptionTask(BaseTask.ICallback callback, String url, RequestInfo reqInfo,
	                      String authentication_code) {
		super(callback, url, reqInfo);
		_authentication_code = authentication_code;
	}

	//<editor-fold desc="BaseTask imprements">
	@Override
	protected String getUrl() {
		return _url + "/authentication_code/decryption";
	}

	@Override
	protected ResponseInfo doInBackground(Void... nothing) {
		// Needed so that onProgressUpdate still fires, because BaseTask's doInBackground is
		// overridden here.
		publishProgress();

		ResponseInfo result = new ResponseInfo();

		OkHttpClient client = new OkHttpClient();
		FormBody body = new FormBody.Builder()
				.add("authentication_code", _authentication_code)
				.build();
		Request request = new Request.Builder()
				.url(getUrl())
				.post(body)
				.build();
		Response response = null;
		try {
			response = client.newCall(request).execute();
			result.setStatusCode(response.code());
			result.setHeaders(response.headers().toMultimap());
			Log.d(TAG, "response header =" + response.headers().toString());

			// The body is read whatever the status, but it is stored only for 200, under the same
			// "body" key that BaseTask's default parsing uses.
			String resData = response.body().string();
			if (response.code() == HttpURLConnection.HTTP_OK) {
				result.setBody("body", resData);
			}
			Log.d(TAG, "resData = " + "...");
		} catch (IOException e) {
			e.printStackTrace();
			result.setErrorCode(1);
		} catch (Exception e) {
			e.printStackTrace();
			result.setErrorCode(2);
		} finally {
			if (null != response) {
				// Closing the Response on every path releases its connection and body.
				response.close();
			}
		}

		return result;
	}

	@Override
	protected int getFlag() {
		return FLAG_DECRYPTION;
	}

	@Override
	protected String getRequestMethod() {
		return POST;
	}

	//</editor-fold>
}
