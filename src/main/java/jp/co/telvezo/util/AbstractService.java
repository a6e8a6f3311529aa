/*
 * Base service that tracks whether foreground mode is on, so start and stop calls act only when
 * that state changes. onCreate must run first, because it fetches the NotificationManager that
 * both methods use. startForegroundCompat shows the given notification, or a minimal one if none
 * is given.
 */
package jp.co.telvezo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * サービス継承用ベースクラス
 *
 */
public abstract class AbstractService extends Service {
    // ログ用タグ
    private final static String TAG = AbstractService.class.getSimpleName();

    // Notification管理
    private NotificationManager mNotificationManager = null;
    // フォアグラウンド実行状態
    private boolean mStartForegroundState = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Subclasses that override onCreate must call super first, or the manager stays null when
        // the compat methods use it.
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * フォアグラウンド実行開始
     * 
     * @param notificationId 通知ID
     * @param notification 通知
     */
    @SuppressWarnings("deprecation")
    protected void startForegroundCompat(int notificationId, Notification notification) {

        // While already in foreground, later calls are ignored, so a new notification passed then
        // is not shown.
        if (!mStartForegroundState) {
            Log.d(TAG, "startForeground");
            // フォアグラウンド実行の開始
            if (notification != null) {
                startForeground(notificationId, notification);
                // The same notification is also posted through the manager under the same id.
                mNotificationManager.notify(notificationId, notification);
            }
            else {
                // When no notification is given, a minimal Notification is passed because
                // startForeground needs one; from Android 8 it must carry a channel.
                Notification emptyNotification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "foreground";
                    // IMPORTANCE_MIN keeps the placeholder quiet. Creating a channel whose id
                    // already exists does not add a second one.
                    mNotificationManager.createNotificationChannel(new NotificationChannel(
                            channelId, channelId, NotificationManager.IMPORTANCE_MIN));
                    emptyNotification = new Notification.Builder(this, channelId)
                            .setSmallIcon(android.R.drawable.sym_def_app_icon)
                            .build();
                } else {
                    emptyNotification = new Notification();
                }
                startForeground(notificationId, emptyNotification);
            }
            mStartForegroundState = true;
        }
    }

    /**
     * フォアグラウンド実行終了
     * 
     * @param notificationId 通知ID
     * @param isRemoveNotification 表示している通知を削除するか
     */
    protected void stopForegroundCompat(int notificationId, boolean isRemoveNotification) {
        if (mStartForegroundState) {
            // フォアグラウンド実行の停止
            if (isRemoveNotification) {
                // The notification is cancelled by id, and the same flag also tells stopForeground
                // to remove it.
                mNotificationManager.cancel(notificationId);
            }
            stopForeground(isRemoveNotification);
            // Cleared so that a later startForegroundCompat call can enter foreground again.
            mStartForegroundState = false;
        }
    }

}
