/*
 * Wraps a Context to post notifications on one channel, whose id comes from a string resource. The
 * constructor registers that channel on Android O and later. getNotification returns a builder
 * preset with the app name, a common text and the small icon from PushUtils. notify builds the
 * notification and posts it through a NotificationManager that is fetched lazily and cached.
 */
package jp.co.telvezo.redhorse.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.co.telvezo.redhorse.R;

public class NotificationHelper extends ContextWrapper {

    private Context mContext;
    private NotificationManager manager;

    public NotificationHelper(Context context) {
        super(context);
        mContext = context;

        // Notification channels exist only from API 26, so older devices skip registration and the
        // builder's channel id has no effect there.
        if (isOreoOrLater()) {
            NotificationChannel channel = new NotificationChannel(mContext.getString(R.string.notify_channel_id),
                    mContext.getString(R.string.notify_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(channel);
        }
    }

    public NotificationCompat.Builder getNotification() {
        return new NotificationCompat.Builder(this, mContext.getString(R.string.notify_channel_id))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_channel_common))
                .setSmallIcon(PushUtils.getSmallIcon());
    }

    public void notify(int id, NotificationCompat.Builder notification) {
        Notification build = notification.build();
        // The flags are assigned rather than OR-ed, so whatever flags the builder produced are
        // replaced and only the ongoing flag remains set.
        build.flags = Notification.FLAG_ONGOING_EVENT;
        // Posting again with the same id replaces the notification already shown under that id.
        getManager().notify(id, build);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
