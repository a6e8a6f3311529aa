/*
 * Turns a push payload into a RequestInfo and picks a reaction from the push type and the
 * application's current state: open an activity, post a notification, or send a refusal to the
 * server. getRequestInfo has to run first, because it needs the saved login values and the payload
 * keys, and it also records the push type on the application. handleChangeState drops pushes aimed
 * at another number. It reopens ConnectActivity or LobbyActivity on a "refuse" response. For
 * "call" and "call-win" it either shows the lobby with a notification or, in a busy state, refuses
 * a different caller. Remaining helpers cancel that notification, persist the last subscribe URL
 * and choose the small icon.
 */
package jp.co.telvezo.redhorse.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.activity.ConnectActivity;
import jp.co.telvezo.redhorse.activity.LobbyActivity;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;

public class PushUtils {

    private static final String TAG = PushUtils.class.getSimpleName();
    // プッシュ通知 送信種別
    public static final String TYPE_CALL = "call";
    public static final String TYPE_CALL_WIN = "call-win";
    /**
     * getRequestInfo's switch has no case for this value, so a push of this type yields a null
     * request.
     */
    public static final String TYPE_AUTOMATIC = "automatic";
    public static final String TYPE_RESPONSE = "response";
    // プッシュ通知 遷移先
    static public final String CONTENT_REFUSE = "refuse";

    /** プッシュタイプ.* */
    private static final String TYPE = "type";
    /** 発信番号.* */
    private static final String ORG_NUMBER = "originatorNumber";
    /** 着信番号.* */
    private static final String DEST_NUMBER = "destinationNumber";
    /** 拒否応答.* */
    private static final String CONTENT = "content";
    /** 自動応答サーバーURL.* */
    private static final String SERVER_URL = "connectionUrl";
    /** セッションID.* */
    private static final String SESSION_ID = "sessionId";
    /** 証明書キー.* */
    private static final String CERTIF_KEY = "key";

    /**
     * プッシュ通知からの起動で、ユーザー情報とプッシュ通知データからリクエスト情報を生成する.
     * 
     * @param context アプリケーションのコンテキスト
     * @param data プッシュ通知データ
     * @return リクエスト情報
     * @see RequestInfo
     */
    public static RequestInfo getRequestInfo(Context context, Bundle data) {
        // Login values come from the default shared preferences. If any of the four is missing,
        // the method returns null, and handleChangeState treats null as nothing to do.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String companyCode = pref.getString("X-Oss-Company-Code", null);
        final String userId = pref.getString("X-Oss-User-Id", null);
        final String passwd = pref.getString("X-Oss-Password", null);
        final String apiKey = pref.getString("X-Oss-Api-Key", null);
        if (companyCode == null || userId == null || passwd == null || apiKey == null) {
            // ログインしていない
            return null;
        }

        String originatorNumber = data.getString(ORG_NUMBER);
        if (originatorNumber == null) {
            // 通知がおかしい
            return null;
        }
        String destinationNumber = data.getString(DEST_NUMBER);
        if (destinationNumber == null) {
            return null;
        }
        String type = data.getString(TYPE);
        if (type == null) {
            return null;
        }

        // The numbers are swapped here: the push's destination (this user) becomes the request's
        // source and the originator becomes its destination. Later requests are then addressed
        // back to the caller.
        RequestInfo info = new RequestInfo(companyCode, userId, passwd);
        info.setApiKey(apiKey);
        info.setSrcNumber(destinationNumber);
        info.setDestNumber(originatorNumber);
        // The type is stored on the request and on the application before the switch, so even a
        // type that ends up returning null is still recorded on the application.
        info.setPushType(type);
        ((RedHorseApplication) context.getApplicationContext()).setPushType(type);
        // Only "call", "call-win" and "response" produce a request. For "call-win" the server URL,
        // session id and key are copied as they are, so each is null when the payload lacks it.
        switch (type) {
            case TYPE_CALL:
                break;
            case TYPE_CALL_WIN:
                info.setWindowsServerUrl(data.getString(SERVER_URL));
                info.setWindowsSessionId(data.getString(SESSION_ID));
                info.setCertificateKey(data.getString(CERTIF_KEY));
                break;
            case TYPE_RESPONSE:
                info.setPushContent(data.getString(CONTENT));
                break;
            default:
                info = null;
                break;
        }
        return info;
    }

    /**
     * アプリ状態に応じて遷移を制御する.
     *
     * @param context アプリケーションのコンテキスト
     * @param info プッシュ通知から得られたリクエスト情報
     */
    public static void handleChangeState(Context context, RequestInfo info) {
        // getRequestInfo returns null for missing login or a malformed payload, so this guard
        // covers both cases.
        if (info == null) {
            return;
        }
        RedHorseApplication application = (RedHorseApplication) context.getApplicationContext();
        // 自分宛以外の通知は無視する.
        String apiKey = application.getRequestInfo().getApiKey();
        // A null API key on the application's own request means login has not finished, and the
        // number check is skipped so the push is still handled. Otherwise the push's source, which
        // after the swap is the number it was sent to, must equal the logged-in source number.
        if (apiKey == null) {
            // まだ、ログインできていないがここを通過したとき.
        } else if (!info.getSrcNumber().equals(application.getRequestInfo().getSrcNumber())) {
            return;
        }
        // 現在のアクティビティ状態
        final int state = application.getChangeState();
        final String type = info.getPushType();
        final String content = info.getPushContent();

        // type cannot be null here, because getRequestInfo rejects pushes without one.
        if (type.equals(TYPE_RESPONSE)) {
            if (content == null) {
                return;
            }
            // A refusal while in the connect state returns to ConnectActivity, and one in the
            // incoming state returns to LobbyActivity, each carrying the request. Other states and
            // any other content value do nothing.
            if (content.equals(CONTENT_REFUSE)) {
                switch (state) {
                    case RedHorseApplication.STATE_CONNECT: {
                        Intent intent = new Intent(context, ConnectActivity.class);
                        // NEW_TASK is required because context may not be an activity. SINGLE_TOP
                        // delivers the intent to an instance already on top through onNewIntent
                        // instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(RequestInfo.KEY, info);
                        context.startActivity(intent);
                        break;
                    }
                    case RedHorseApplication.STATE_INCOMING: {
                        Intent intent = new Intent(context, LobbyActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(RequestInfo.KEY, info);
                        context.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }

        // Any type other than the two call types ends here without action.
        if (!type.equals(TYPE_CALL_WIN) && !type.equals(TYPE_CALL)) {
            return;
        }

        // 以下（call、call-win）は「着信通知」の制御.
        switch (state) {
            // When idle or in the normal state, the lobby opens with the request, and a
            // notification that leads to the lobby is posted too. The notification's own intent
            // carries no request extra.
            case RedHorseApplication.STATE_NONE:
            case RedHorseApplication.STATE_NORMAL:
                // 着信表示（通知バーにも表示）
                Intent intent = new Intent(context, LobbyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(RequestInfo.KEY, info);
                context.startActivity(intent);
                PushUtils.postNotification(context, new Intent(context, LobbyActivity.class));
                break;
            default:
                // In every other state, a push from the number already held as the current
                // destination is ignored, and one from a different number is refused.
                // TextUtils.equals also treats two nulls as equal.
                if (!TextUtils.equals(application.getRequestInfo().getDestNumber(), info.getDestNumber())) {
                    // 別のコンタクトからの着信にはビジー通知を返す.
                    sendSupportReject(context, info);
                }
                break;
        }
    }

    /**
     * サポートからのプッシュ着信への拒否送信を行う.
     * プッシュ通知の本文（リクエスト情報）から得られたID情報等を使って送信する.
     * @param context アプリケーションコンテキスト
     * @param info リクエスト情報
     */
    private static void sendSupportReject(final Context context, final RequestInfo info) {
        Log.d(TAG, "sendSupportReject");

        // Account ids and the registration id reach the log only when the app is built debuggable.
        final boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (isDebuggable) {
            Log.d(TAG, String.format("code=%s, id=%s", info.getCompanyCode(), info.getUserId()));
            Log.d(TAG, String.format("srcNumber=%s, destNumber=%s, receiptNumber=%s", info.getSrcNumber(), info.getDestNumber(), info.getReceiptNumber()));
            Log.d(TAG, "regID=" + info.getRegistrationId());
        }

        HttpURLConnection urlConnection = null;
        try {
            // URLを生成する
            String urlStr = ((RedHorseApplication) context.getApplicationContext()).getSecondSightServerURL() + "/support/guest/response/refuse";
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // HTTPメソッド、リダイレクト設定
            urlConnection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx status is returned as it is and only logged
            // below.
            urlConnection.setInstanceFollowRedirects(false);
            // ヘッダを設定
            urlConnection.setRequestProperty("X-Oss-Api-Key", info.getApiKey());
            urlConnection.setRequestProperty("X-Oss-Version", "1");
            urlConnection.setRequestProperty("X-Oss-Src-Connection-Number", info.getSrcNumber());
            urlConnection.setRequestProperty("X-Oss-Dest-Connection-Number", info.getDestNumber());
            urlConnection.setRequestProperty("X-Oss-Notification-Sound", "");
            // 接続する
            urlConnection.connect();

            ResponseInfo response = new ResponseInfo();
            // getResponseCode waits for the server's reply. For any status other than 200, the
            // server's error-code header is logged with it.
            response.setStatusCode(urlConnection.getResponseCode());
            response.setHeaders(urlConnection.getHeaderFields());
            switch (response.getStatusCode()) {
                case 200:
                    Log.d(TAG, "STATUS CODE: 200");
                    break;
                default:
                    Log.d(TAG, "STATUS CODE: "
                            + response.getStatusCode()
                            + ", SERVER ERROR CODE: "
                            + response.getHeaderFieldInteger("X-Oss-Error-Code"));
                    break;
            }
        } catch (IOException e) {
            // A network failure is only printed, and the caller gets no sign of whether the
            // refusal was delivered.
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection after success, a non-200 status or
            // an IOException alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static void postNotification(Context context, Intent intent) {
        Log.d(TAG, "sendNotification");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is available from API 23. Because the request code is always 0,
        // UPDATE_CURRENT makes each new pending intent for the same activity overwrite the extras
        // of the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notify_channel_id))
                .setSmallIcon(PushUtils.getSmallIcon())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.push_notification))
                .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        // The channel is registered here as well, so this method does not depend on
        // NotificationHelper having created it first. On O and later, a notification posted to an
        // unregistered channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.notify_channel_id),
                    context.getString(R.string.notify_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        // The app-name resource id is reused as the notification id. removeNotification cancels
        // the same value, so a newer call notification replaces an older one.
        manager.notify(R.string.app_name, builder.build());
    }

    public static void removeNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.string.app_name);
    }

    public static final String KEY_LAST_SUBSCRIBE_URL = "last.subscribe.url";

    /**
     * commit writes synchronously, and its success result is discarded.
     */
    public static void saveSubscribeUrl(String url, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(PushUtils.KEY_LAST_SUBSCRIBE_URL, url).commit();
    }

    /**
     * Returns null until saveSubscribeUrl has stored a value.
     */
    public static String getLastSubscribeUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PushUtils.KEY_LAST_SUBSCRIBE_URL, null);
    }

    /**
     * 小さなアイコンのリソースIDを取得する.
     * @return アイコンのリソースID
     */
    public static int getSmallIcon() {
        // From Lollipop on, a dedicated notification drawable is used, and earlier versions fall
        // back to the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_launcher_notification;
        } else {
            return R.drawable.ic_launcher;
        }
    }

}
