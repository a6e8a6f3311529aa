/*
 * On each broadcast it receives, it can open the main screen once the network is available, and it
 * always starts the push service. If the auto-start preference is on and there is no connection, a
 * runnable checks connectivity once a second on a Handler. It opens the main activity as soon as
 * the device is online or after ten retries.
 */
package jp.co.telvezo.redhorse.or;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.telvezo.redhorse.activity.MainActivity;
import jp.co.telvezo.redhorse.net.UniquePushService;

public class BootCompleteReceiver extends BroadcastReceiver {

    private OriginRunnable mRunnable;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 起動時自動起動を許可する場合
        if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting.start_application_on_bootup", false))) {
            if (isOnline(context)) {
                showMainActivity(context);
            } else {
                mRunnable = new OriginRunnable(context);
                Handler h = new Handler();
                // With no network, the first check runs after 1 s and each offline check posts
                // itself again, so the activity opens on the eleventh check, about 11 s after the
                // broadcast.
                h.postDelayed(mRunnable, 1000);
            }
        }

        Intent service = new Intent(context, UniquePushService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O onward, starting a service from the background requires
            // startForegroundService, and the service must then call startForeground shortly
            // afterwards.
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network and also when a network exists but is not
        // connected.
        return netInfo != null && netInfo.isConnected();
    }

    private class OriginRunnable implements Runnable {

        Context mContext;
        int mRetryCount;	//リトライ回数

        public OriginRunnable (Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            if (!isOnline(mContext) && mRetryCount < 10) {
                mRetryCount ++;

                Log.d("BootCompleteReceiver", "****mRetryCount = " + mRetryCount);
                Handler h = new Handler();
                // Posts the same instance again through the receiver field, so the retry count
                // carries over between checks.
                h.postDelayed(mRunnable, 1000);
            } else {
                showMainActivity(mContext);
            }
        }
    }

    private void showMainActivity(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
