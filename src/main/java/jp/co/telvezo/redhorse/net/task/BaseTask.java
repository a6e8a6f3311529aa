/*
 * Base class for the app's HTTP calls, run as an AsyncTask. Subclasses supply the URL, method,
 * headers, an optional body and a flag, and doInBackground performs the request on a worker thread
 * and packs the status, the headers and, optionally, a parsed body into a ResponseInfo. The
 * ICallback is called twice on the UI thread: first onProgress as the task starts, then onResponse
 * with the result, both tagged with the subclass flag so one callback can serve several tasks.
 * Failures are not thrown but recorded as error code 1 for I/O problems and 2 for anything else.
 */
package jp.co.telvezo.redhorse.net.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;

import org.xml.sax.SAXException;

public abstract class BaseTask extends AsyncTask<Void, Void, ResponseInfo> {

	/**
	 * Values passed to ICallback. Each subclass returns one of them from getFlag, and they must
	 * stay distinct so that callbacks can tell the responses apart.
	 */
	public static final int FLAG_FCM_REGISTER			= 0;
	public static final int FLAG_LOGIN					= 1;
	public static final int FLAG_LOGOUT					= 2;
	public static final int FLAG_API_KEY				= 3;
	public static final int FLAG_CONNECT_NUMBER			= 4;
	public static final int FLAG_DEVICE_REGISTER		= 5;
	public static final int FLAG_SUPPORT_REQUEST		= 6;
	public static final int FLAG_SUPPORT_ACCEPT			= 7;
	public static final int FLAG_SUPPORT_REJECT			= 8;
	public static final int FLAG_CERTIFICATE_KEY		= 9;
	public static final int FLAG_GET_CONNECTION_NUMBER	= 10;
	public static final int FLAG_DECRYPTION				= 11;
	public static final int FLAG_SERVER_INFO			= 12;
	public static final int FLAG_VERSION_GLASS			= 13;

	/**
	 * Header names that subclasses use for request headers and for reading response headers.
	 */
	public static final String OR_PROTOCOL_VERSION                   = "X-Optimal-Remote-Protocol-Version";
	public static final String OR_FORCE_LOGIN                        = "X-Optimal-Remote-Force-Login";
	public static final String OR_GALAXY_CODE                        = "X-Optimal-Remote-Galaxy-Code";
	public static final String OR_OPERATOR_ID                        = "X-Optimal-Remote-Operator-Id";
	public static final String OR_OPERATOR_PASSWORD                  = "X-Optimal-Remote-Operator-Password";
	public static final String OR_OPERATOR_COMPUTER_OS_NAME          = "X-Optimal-Remote-Operator-Computer-OS-Name";
	public static final String OR_ERROR_CODE                         = "X-Optimal-Remote-Error-Code";
	public static final String OSS_COMPANY_CODE                      = "X-Oss-Company-Code";
	public static final String OSS_USER_ID                           = "X-Oss-User-Id";
	public static final String OSS_PASSWORD                          = "X-Oss-Password";
	public static final String OSS_API_KEY                           = "X-Oss-Api-Key";
	public static final String OSS_ERROR_CODE                        = "X-Oss-Error-Code";
	public static final String OSS_SERVER_INFO_ACCEPT                = "X-Oss-Server-Info-Accept";
	public static final String OSS_REGISTRATION_ID                   = "X-Oss-Registration-Id";
	public static final String OSS_OS                                = "X-Oss-Os";
	public static final String OSS_APP_VERSION                       = "X-Oss-App-Version";
	public static final String OSS_DEVELOPMENT                       = "X-Oss-Development";
	public static final String OSS_CONNECTION_NUMBER                 = "X-Oss-Connection-Number";
	public static final String OSS_CERTIFICATE_GET_KEY               = "X-Oss-Certificate-Get-Key";
	public static final String OSS_SUBSCRIBE_URL                     = "X-Oss-Subscribe-Url";
	public static final String OSS_SERIAL_NUMBER                     = "X-Oss-Serial-Number";
	public static final String OSS_SRC_CONNECTION_NUMBER             = "X-Oss-Src-Connection-Number";
	public static final String OSS_DEST_CONNECTION_NUMBER            = "X-Oss-Dest-Connection-Number";
	public static final String OSS_RECEIPT_NUMBER                    = "X-Oss-Receipt-Number";
	public static final String OSS_VERSION                           = "X-Oss-Version";
	public static final String OSS_NOTIFICATION_SOUND                = "X-Oss-Notification-Sound";
	public static final String OSS_BIZ_PUSH                          = "X-Oss-Biz-Push";
	public static final String OSS_GLASS_APK_TYPE                    = "X-Oss-Glass-Apk-Type";
	public static final String OSS_RESULT                            = "X-Oss-Result";
	public static final String OSS_DEVICE                            = "X-Oss-Device";
	private static final String TAG = "BaseTask";
	/**
	 * Connect timeout in milliseconds, that is 10 seconds.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Zero makes HttpURLConnection wait indefinitely for data once it is connected.
	 */
	private static final int READ_TIMEOUT = 0;
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String PUT = "PUT";
	public static final String COOKIE = "Cookie";
	public static final String SET_COOKIE = "Set-Cookie";
	public static final String DATE = "Date";
	private ICallback _callback = null;
	protected String _url = null;
	protected RequestInfo _reqInfo = null;

	/**
	 * All three arguments are required, and they are checked here so that a missing one fails at
	 * construction rather than inside the worker thread.
	 */
	public BaseTask(ICallback callback, String url, RequestInfo reqInfo) {
		if (callback == null) {
			throw new IllegalArgumentException("Callback must be not null.");
		}

		if (url == null) {
			throw new IllegalArgumentException("URL must be not null.");
		}

		if (reqInfo == null) {
			throw new IllegalArgumentException("Request Info must be not null.");
		}

		_reqInfo = reqInfo;
		_url = url;
		_callback = callback;
	}

	@Override
	protected ResponseInfo doInBackground(Void... nothing) {
		Log.d(TAG, "doInBackground");

		// Triggers onProgressUpdate on the UI thread, which is how callers learn that the request
		// has started.
		publishProgress();

		ResponseInfo result = new ResponseInfo();

		HttpURLConnection con = null;
		try {
			URL url = new URL(getUrl());
			Log.d(TAG, "URL = " + "...");
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod(getRequestMethod());
			// Redirects are not followed, so a 3xx status reaches the callback as is.
			con.setInstanceFollowRedirects(false);
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);

			Map<String, String> reqheaders = getRequestHeaders();
			// A null map from getRequestHeaders means no extra headers are sent.
			if (reqheaders != null) {
				for(Map.Entry<String, String> entry : reqheaders.entrySet()) {
					con.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			Log.d(TAG, "request header = " + "...");

			String params = getRequestParameters();
			// A non-null body switches the connection to output mode and is written before connect
			// and before the response code is read, as HttpURLConnection requires.
			if (params != null) {
				con.setDoOutput(true);
				PrintWriter pw = new PrintWriter(con.getOutputStream());
				pw.print(params);
				pw.close();
			}

			con.connect();

			// getResponseCode blocks until the reply arrives. Status and headers are stored even
			// for error statuses.
			result.setStatusCode(con.getResponseCode());
			result.setHeaders(con.getHeaderFields());
			Log.d(TAG, "response header =" + "...");
			// The body is parsed only when the subclass asks for it and the status is 200;
			// otherwise the ResponseInfo holds only the status and headers.
			if (needsResponseData() && con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Map<String, String> resData = getResponseData(con.getInputStream());
				Log.d(TAG, "resData = " + "...");
				// Each map entry becomes a body field under the same key.
				for(Map.Entry<String, String> entry : resData.entrySet()) {
					result.setBody(entry.getKey(), entry.getValue());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Error code 1 covers network and stream failures, including timeouts and malformed
			// URLs.
			result.setErrorCode(1);
		} catch (Exception e) {
			e.printStackTrace();
			// Error code 2 covers any other exception, such as XML or Base64 errors thrown from a
			// subclass's getResponseData.
			result.setErrorCode(2);
		} finally {
			// Runs on every path, so the connection is released after success or failure.
			if (con != null) {
				con.disconnect();
			}
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Void... nothing) {
		Log.d(TAG, "onProgressUpdate");

		// Runs on the UI thread, so the callback may touch views.
		_callback.onProgress(getFlag());
	}

	@Override
	protected void onPostExecute(ResponseInfo result) {
		Log.d(TAG, "onPostExecute");

		// Runs on the UI thread with whatever doInBackground returned, including results that
		// carry only an error code.
		_callback.onResponse(getFlag(), result);
	}

	/**
	 * URLを返す
	 * @return URL
	 */
	protected abstract String getUrl();

	/**
	 * リクエストヘッダをMapに格納し返す
	 * @return ヘッダのMap
	 */
	protected Map<String, String> getRequestHeaders() {
		return null;
	}

	/**
	 * リクエストボディを返す
	 * @return リクエストボディの文字列
	 */
	protected String getRequestParameters() {
		return null;
	}

	/**
	 * レスポンスボディを解析しMapに格納して返す
	 * @return レスポンスボディのMap
	 */
	protected Map<String, String> getResponseData(InputStream is) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {

		// Joins the lines without separators, so a body of "a\nb" becomes "ab". Bytes are decoded
		// with the platform default charset, and the whole text is stored under the key "body".
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String resData = new String();
		String line;
		while((line = br.readLine()) != null) {
			resData += line;
		}
		br.close();

		Map<String, String> map = new HashMap<>();
		map.put("body", resData);

		return map;
	}

	/**
	 * Taskを識別するフラグを返す(各サブクラスはこのメソッドを実装し、各Taskで一意になる値を返す)
	 * @return このTaskを識別するフラグ
	 */
	protected abstract int getFlag();

	/**
	 * リクエストメソッド(POST,GET等)を返す
	 * @return リクエストメソッド
	 */
	protected abstract String getRequestMethod();

	/**
	 * レスポンスボディの解析を行うか返す
	 * @return true:解析する false:解析しない
	 */
	protected boolean needsResponseData() {
		// Defaults to false, so subclasses that do not override this get only the status and
		// headers.
		return false;
	}

	/**
	 * Both methods are called on the UI thread, onProgress first and onResponse once afterwards,
	 * each with the task's flag.
	 */
	public interface ICallback {
		void onProgress(int flag);

		void onResponse(int flag, ResponseInfo result);
	}
}
