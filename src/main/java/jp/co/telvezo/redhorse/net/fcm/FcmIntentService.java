/*
 * Receives Firebase Cloud Messaging pushes and hands their data payload to PushUtils, which builds
 * request info from a Bundle and then changes state. Nothing happens when the message is null,
 * when the application reports FCM as disabled, or when the data payload is empty. A token refresh
 * is only logged, and only in debuggable builds, so payload and token contents stay out of release
 * logs.
 */
package jp.co.telvezo.redhorse.net.fcm;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.util.PushUtils;

public class FcmIntentService extends FirebaseMessagingService {

	private static final String TAG = FcmIntentService.class.getName();

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.d(TAG, "onMessageReceived");

		if (message == null) {
			return;
		}

		// getApplication is cast to RedHorseApplication, so the manifest must declare that class
		// as the application or this line throws ClassCastException.
		RedHorseApplication app = (RedHorseApplication) getApplication();
		if (!app.isFcmEnable()) {
			return;
		}

		Log.d(TAG, "From: " + message.getFrom());

		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
				Log.d(TAG, "[Message] body: " + message.getData());
			}

			PushUtils.handleChangeState(this
					,	PushUtils.getRequestInfo(this, toBundle(message.getData())));
		}
	}

	@Override
	public void onNewToken(String regId) {

		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			Log.d(TAG, "Refreshed token: " + regId);
		}
	}

	/**
	 * Copies each map entry into the Bundle as a string value under the same key; an empty map
	 * gives an empty Bundle.
	 */
	private Bundle toBundle(final Map<String, String> map) {
		Bundle bundle = new Bundle();
		Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> me = i.next();
			bundle.putString(me.getKey(), me.getValue());
		}
		return bundle;
	}

}
