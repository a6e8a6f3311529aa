/*
 * Watches for dominant-eye change broadcasts and reports each one to the callback as a
 * left-or-right flag. start() registers a receiver and at once handles the sticky intent that the
 * registration returns, so the current setting is reported when watching begins if one has been
 * broadcast. stop() unregisters the receiver. mStarted makes repeated start or stop calls do
 * nothing.
 */
package jp.co.telvezo.ocam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class FujitsuHmdDominantEyeChangeObserver {
    /**
     * 利き目変更設定通知ブロードキャストのアクション。
     */
    public static final String ACTION_CHANGE_DOMINANT_EYE
            = "com.fujitsu.wearable.hmd.dominanteyesetting.CHANGE_DOMINANT_EYE";

    /**
     * 利き目設定を表している Intent の数値の Extra のキー。
     * 値の型は int で、0 が利き目設定左目、1 が右目を意味する。
     */
    public static final String EXTRA_KEY_EYE_SETTING = "eyeSetting";

    /**
     * 利き目が変更されたときに呼ばれるコールバックのインターフェース。
     */
    public interface Callback {
        /**
         * 利き目が変更された時に呼ばれる。
         * @param isLeftEye 利き目が左目の場合は true を、右目の場合は false を渡す。
         */
        void onDominantEyeChange(boolean isLeftEye);
    }

    /**
     * インスタンスを生成する。
     *
     * @param context  コンテキスト。
     * @param callback 利き目が変更された時に呼ばれるコールバックインターフェース。
     */
    public FujitsuHmdDominantEyeChangeObserver(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * 利き目変更の監視を開始する。
     */
    public void start() {
        if (!mStarted) {
            // インテントフィルタの設定
            IntentFilter filter = new IntentFilter(ACTION_CHANGE_DOMINANT_EYE);

            // ブロードキャストの登録とスティッキーインテントの処理
            Intent stickyIntent = mContext.registerReceiver(mReceiver, filter);
            // A null sticky intent means no setting has been broadcast yet, and handleIntent then
            // does nothing. Otherwise the callback runs synchronously here, before mStarted is
            // set.
            handleIntent(stickyIntent);

            mStarted = true;
        }
    }

    /**
     * 利き目変更の監視を終了する。
     */
    public void stop() {
        if (mStarted) {
            // The mStarted guard matters because unregistering a receiver that is not registered
            // throws IllegalArgumentException.
            mContext.unregisterReceiver(mReceiver);
            mStarted = false;
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_KEY_EYE_SETTING)) {
            // Only 0 maps to the left eye, and any other value, for example 1 or 7, reports the
            // right eye. An intent without the extra is ignored rather than read as the default 0.
            if (intent.getIntExtra(EXTRA_KEY_EYE_SETTING, 0) == 0) {
                mCallback.onDominantEyeChange(true);
            } else {
                mCallback.onDominantEyeChange(false);
            }
        }
    }

    private final Context mContext;
    private final Callback mCallback;
    private boolean mStarted;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };
}
