/*
 * Registers the device with a PUT to "/device/a/register" and carries all of its data in headers:
 * API key, OS name, company code, user ID, app version, a development flag in debuggable builds,
 * and a push mode with its registration ID. The response body is not parsed.
 */
package jp.co.telvezo.redhorse.net.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.net.RequestInfo;

public class DeviceRegisterTask extends BaseTask {

	/**
	 * Must be the RedHorseApplication instance, because getRequestHeaders casts it to that class.
	 */
	private Context _context = null;

	public DeviceRegisterTask(Context context, ICallback callback, String url, RequestInfo reqInfo) {
		super(callback, url, reqInfo);
		_context = context;
	}

	@Override
	protected String getUrl() {
		return _url + "/device/a/register";
	}

	@Override
	protected Map<String, String> getRequestHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(OSS_API_KEY, _reqInfo.getApiKey());
		headers.put(OSS_REGISTRATION_ID, _reqInfo.getRegistrationId());
		headers.put(OSS_OS, Os.Name.get("Remote Cam"));
		headers.put(OSS_COMPANY_CODE, _reqInfo.getCompanyCode());
		headers.put(OSS_USER_ID, _reqInfo.getUserId());
		headers.put(OSS_APP_VERSION, _context.getString(R.string.appinfo_version));
		if ((_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			headers.put(OSS_DEVELOPMENT, "1");
		}

		RedHorseApplication app = (RedHorseApplication) _context;
		// When unique push is set or FCM is disabled, the push mode is "1" and the registration ID
		// becomes the device's ANDROID_ID. Otherwise the mode is "0" and the FCM registration ID
		// from the request info is used. Either way this replaces the registration ID put earlier.
		if (app.getUniquePush() || !app.isFcmEnable()) {
			headers.put(OSS_BIZ_PUSH, "1");
			headers.put(OSS_REGISTRATION_ID, Settings.Secure.getString(
					_context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} else {
			headers.put(OSS_BIZ_PUSH, "0");
			headers.put(OSS_REGISTRATION_ID, _reqInfo.getRegistrationId());
		}

		return headers;
	}

	@Override
	protected int getFlag() {
		return FLAG_DEVICE_REGISTER;
	}

	@Override
	protected String getRequestMethod() {
		return PUT;
	}
}
