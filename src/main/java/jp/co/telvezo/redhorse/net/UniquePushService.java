/*
 * Runs a repeating long-poll against a subscribe URL and passes each pushed JSON message,
 * converted through a Bundle into a RequestInfo, to PushUtils.handleChangeState. onCreate starts a
 * background HandlerThread. Either onStartCommand, which uses the last stored subscribe URL, or
 * the bound connectPushServer call, which uses the URL and date from the bind intent, posts a
 * GetRunnable onto that thread. Each run sends one GET, keeps the Last-Modified reply for the next
 * If-Modified-Since and reposts itself when finished, until onDestroy removes it and nulls the
 * handler. Error replies are reported to the bound callback on the main thread.
 */
package jp.co.telvezo.redhorse.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.util.LogUtils;
import jp.co.telvezo.redhorse.util.NotificationHelper;
import jp.co.telvezo.redhorse.util.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各アプリ固有のSubscribeUrlを取得して接続するService.
 */
public class UniquePushService extends Service {

	public static final String ACTION_NAME = "jp.co.telvezo.redhorse.net.UniquePushService.ACTION_BIND";
	private static final String TAG = UniquePushService.class.getSimpleName();
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;
	/**
	 * A read timeout of 0 means no read timeout, so a request waits for as long as the server
	 * holds the connection open.
	 */
	private static final int READ_TIMEOUT_MILLIS = 0;

	private static final String REQUEST_HEADER_MODIFIED_SINCE = "If-Modified-Since"; //$NON-NLS-0$
	private static final String REQUEST_HEADER_ACCEPT = "Accept"; //$NON-NLS-0$
	private static final String REQUEST_HEADER_ACCEPT_VALUE = "application/x-method-call+xml"; //$NON-NLS-0$
	private static final String RESPONSE_HEADER_LAST_MODIFIED = "Last-Modified"; //$NON-NLS-0$
	private static final String RESPONSE_HEADER_OSS_ERROR_CODE = "X-Oss-Error-Code"; //$NON-NLS-0$

	private static final String DATE_FORMAT_GMT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";    //$NON-NLS-1$

	private Context mContext;
	private volatile Handler mHandler;
	/**
	 * Both start paths post a new loop only while this is null. It is volatile because onDestroy
	 * clears it on the main thread while the connect thread reads it.
	 */
	private volatile GetRunnable mGetRunnable;
	private String mSubscribeUrl;
	private String mModifiedSince;
	private String mLoginDate;

	/**
	 * Receives error reports. setCallback only stores non-null listeners, so a null argument keeps
	 * the previous callback.
	 */
	IPushServiceCallback mCallback;

	private IPushService.Stub mBinder = new IPushService.Stub() {

		@Override
		public void setCallback(IPushServiceCallback listener) throws RemoteException {
			if (listener != null) {
				mCallback = listener;
			}
		}

		@Override
		public void connectPushServer() throws RemoteException {
			// Starts polling only when onBind supplied both the login date and the subscribe URL
			// and no loop exists; otherwise the call does nothing.
			if (mLoginDate != null && mSubscribeUrl != null && mGetRunnable == null) {
				mGetRunnable = new GetRunnable();
				mHandler.post(mGetRunnable);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			mLoginDate = bundle.getString("Date"); //$NON-NLS-0$
			mSubscribeUrl = bundle.getString("X-Oss-Subscribe-Url"); //$NON-NLS-0$
		}

		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");

		super.onCreate();

		mContext = this;

		// Every GetRunnable is posted to this single thread, so requests run one after another and
		// never overlap.
		HandlerThread handlerThread = new HandlerThread("connect"); //$NON-NLS-0$
		handlerThread.start();

		mHandler = new Handler(handlerThread.getLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, LogUtils.getCurrentMethodName());
		// Android 8.0 (API 26) requires a started service to call startForeground soon after
		// starting, so notification id 1 is posted first.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationHelper helper = new NotificationHelper(this);
			NotificationCompat.Builder builder = helper.getNotification();
			helper.notify(1, builder);
			startForeground(1, builder.build());
		}
		// A running loop is left alone. With no stored subscribe URL the service stops and asks
		// not to be recreated; otherwise START_STICKY asks the system to recreate it after it is
		// killed.
		if (mGetRunnable == null) {
			String subscribeUrl = PushUtils.getLastSubscribeUrl((RedHorseApplication) getApplication());
			if (subscribeUrl == null) {
				Log.d(TAG, "service stopself");
				stopSelf();
				return START_NOT_STICKY;
			}
			Log.d(TAG, "startService");
			mSubscribeUrl = subscribeUrl;

			mGetRunnable = new GetRunnable();
			mHandler.post(mGetRunnable);
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		Log.d(TAG, LogUtils.getCurrentMethodName());

		// Removes a queued run only; a run already in progress still finishes, and its finally
		// block then finds the handler null and does not repost.
		mHandler.removeCallbacks(mGetRunnable);
		mGetRunnable = null;

		mHandler = null;
	}

	private class GetRunnable implements Runnable {

		@Override
		public void run() {
			HttpURLConnection con = null;
			try {
				final URL url = new URL(mSubscribeUrl);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET"); //$NON-NLS-0$

				// If-Modified-Since falls back in order to the last Last-Modified reply, then the
				// login date from the bind intent, then the current time as a GMT HTTP date.
				if (!TextUtils.isEmpty(mModifiedSince)) {
					con.setRequestProperty(REQUEST_HEADER_MODIFIED_SINCE, mModifiedSince);
				} else if (!TextUtils.isEmpty(mLoginDate)) {
					con.setRequestProperty(REQUEST_HEADER_MODIFIED_SINCE, mLoginDate);
				} else {
					DateFormat httpDateFormat = new SimpleDateFormat(DATE_FORMAT_GMT, Locale.ENGLISH);
					httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-0$
					con.setRequestProperty(REQUEST_HEADER_MODIFIED_SINCE, httpDateFormat.format(new Date()));
				}

				con.setRequestProperty(REQUEST_HEADER_ACCEPT, REQUEST_HEADER_ACCEPT_VALUE);
				con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
				con.setReadTimeout(READ_TIMEOUT_MILLIS);
				con.setInstanceFollowRedirects(true);

				Log.d(TAG, "Connect");
				con.connect();

				final int statusCode = con.getResponseCode();
				final String ossErrorCode = con.getHeaderField(RESPONSE_HEADER_OSS_ERROR_CODE);
				// This is overwritten after every response, errors included. When a reply has no
				// Last-Modified, the value becomes null and the next request falls back to the
				// login date or the current time.
				mModifiedSince = con.getHeaderField(RESPONSE_HEADER_LAST_MODIFIED);

				Log.d(TAG, "StatusCode = " + statusCode + ", ossErrorCode = " + ossErrorCode);

				// A 200 reply carries a push message and a 302 reply is ignored. Any other status
				// reaches the callback only if the reply carried a numeric X-Oss-Error-Code
				// header.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					// ---------
					// get push message
					// ---------
					StringBuilder sb = new StringBuilder();
					String line = null;
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n"); //$NON-NLS-0$
					}
					reader.close();

					try {
						// A body that is not valid JSON is printed and skipped, and the loop still
						// reposts.
						JSONObject jsonObject = new JSONObject(sb.toString());
						Bundle bundle = toBundle(jsonObject);
						RequestInfo requestInfo = PushUtils.getRequestInfo(mContext, bundle);
						PushUtils.handleChangeState(mContext, requestInfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (mCallback != null && !TextUtils.isEmpty(ossErrorCode)) {
								try {
									mCallback.onErrorResponse(statusCode, Integer.parseInt(ossErrorCode));
								} catch (RemoteException | NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			} catch (SocketTimeoutException e) {
				Log.d(TAG, "Timeout!! " + e.toString());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (con != null) {
					con.disconnect();
				}
				// Keep polling until the service is destroyed. The handler is read once, as
				// onDestroy may null it on the main thread meanwhile.
				final Handler handler = mHandler;
				if (handler != null) {
					handler.post(mGetRunnable);
				}
			}
		}
	}

	/**
	 * Takes the "data" object inside "BizPush", which may be a nested object or a string of JSON
	 * text since it is reparsed from its string form, and copies each key into a Bundle as a
	 * String. JSON null becomes a null string, and booleans and numbers go through String.valueOf,
	 * so true becomes "true" and 3 becomes "3". Nested objects and arrays are left out. A missing
	 * or malformed "BizPush" or "data" throws before any key is copied, so an empty Bundle is
	 * returned.
	 */
	private Bundle toBundle(final JSONObject jsonObject) {
		Bundle bundle = new Bundle();
		try {
			String rpcObj = jsonObject.get("BizPush").toString(); //$NON-NLS-0$

			JSONObject rpcJson = new JSONObject(rpcObj);

			JSONObject json = rpcJson.getJSONObject("data"); //$NON-NLS-0$
			Iterator<?> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (json.isNull(key)) {
					bundle.putString(key, null);
				} else {
					Object value = json.opt(key);
					if (value instanceof Boolean) {
						bundle.putString(key, String.valueOf(value));
					} else if (value instanceof String) {
						bundle.putString(key, (String) value);
					} else if (value instanceof Integer) {
						bundle.putString(key, String.valueOf(value));
					} else if (value instanceof Long) {
						bundle.putString(key, String.valueOf(value));
					} else if (value instanceof Double) {
						bundle.putString(key, String.valueOf(value));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}
}
