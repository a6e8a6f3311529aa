package jp.co.telvezo.redhorse.smarteyeglass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The extension receiver receives the intents the SmartEyeglass host app broadcasts (registration
 * requests, accessory connection changes and the control lifecycle) and hands each on to the
 * extension service, starting it when needed.
 */
public class RedHorseExtensionReceiver extends BroadcastReceiver {

    private static final String TAG = RedHorseExtensionReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        intent.setClass(context, RedHorseExtensionService.class);
        context.startService(intent);
    }
}
