/*
 * Sends start and stop requests for voice recognition as broadcasts and turns the indication
 * broadcasts that come back into Command values for a callback. start() broadcasts the start
 * request, then registers the receiver and handles any sticky indication at once. stop()
 * unregisters first and then broadcasts the stop request. Both requests carry a short command code
 * and this app's package name. Incoming codes are matched against the enum table, and codes
 * outside it go to onUnknownCommand, so every indication reaches the callback in one form or the
 * other.
 */
package jp.co.telvezo.ocam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class FujitsuHmdSpeechRecognizer {
    /**
     * 音声認識コマンドのリクエストのアクション。
     */
    public static final String ACTION_REQUEST = "com.fujitsu.wearable.actionoperate.REQUEST";

    /**
     * 音声認識コマンドの通知のアクション。
     */
    public static final String ACTION_INDICATION = "com.fujitsu.wearable.actionoperate.INDICATION";

    /**
     * リクエストに添付する Extra のキー。
     * 値の型は short。
     */
    public static final String EXTRA_KEY_COMMAND = "Command";

    /**
     * リクエストに添付する Extra のキー。
     * 値の型は文字列。
     */
    public static final String EXTRA_KEY_PACKAGE_NAME = "PackageName";

    /**
     * 音声認識コマンドの種類。
     */
    public enum Command {
        /** 音声認識の開始に成功。 */
        START_SUCCEEDED((short) 0x8801),

        /** 音声認識の開始に失敗。 */
        START_FAILED_NOT_CONNECTED((short) 0x9801),

        /** 音声認識の開始に失敗。 */
        START_FAILED_INVALID_STATE((short) 0xA801),

        /** 音声認識の終了に成功。 */
        STOP_SUCCEEDED((short) 0x8811),

        /** 音声認識の終了に失敗。 */
        STOP_FAILED_NOT_CONNECTED((short) 0x9811),

        /** 音声認識の終了に失敗。 */
        STOP_FAILED_INVALID_STATE((short) 0xA811),

        /** 端末切断。 */
        EVENT_DISCONNECTED((short) 0x0C02),

        /** 端末接続。 */
        EVENT_CONNECTED((short) 0x0C03),

        /** 認定音声コマンド"YES"。 */
        VOICE_COMMAND_YES((short) 0x01),

        /** 認定音声コマンド"NO"。 */
        VOICE_COMMAND_NO((short) 0x02),

        /** 認定音声コマンド"ONE"。 */
        VOICE_COMMAND_NUMBER_ONE((short) 0x04),

        /** 認定音声コマンド"TWO"。 */
        VOICE_COMMAND_NUMBER_TWO((short) 0x05),

        /** 認定音声コマンド"THREE"。 */
        VOICE_COMMAND_NUMBER_THREE((short) 0x06),

        /** 認定音声コマンド"FOUR"。 */
        VOICE_COMMAND_NUMBER_FOUR((short) 0x07),

        /** 認定音声コマンド"FIVE"。 */
        VOICE_COMMAND_NUMBER_FIVE((short) 0x08),

        /** 認定音声コマンド"SIX"。 */
        VOICE_COMMAND_NUMBER_SIX((short) 0x09),

        /** 認定音声コマンド"SEVEN"。 */
        VOICE_COMMAND_NUMBER_SEVEN((short) 0x0A),

        /** 認定音声コマンド"EIGHT"。 */
        VOICE_COMMAND_NUMBER_EIGHT((short) 0x0B),

        /** 認定音声コマンド"NINE"。 */
        VOICE_COMMAND_NUMBER_NINE((short) 0x0C),

        /** 認定音声コマンド"ZERO"。 */
        VOICE_COMMAND_NUMBER_ZERO((short) 0x0D),

        /** 認定音声コマンド"CLOSE"。 */
        VOICE_COMMAND_CLOSE((short) 0x0E),

        /** 認定音声コマンド"CLOSE_FILE"。 */
        VOICE_COMMAND_CLOSE_FILE((short) 0x0F),

        /** 認定音声コマンド"ZOOM_IN"。 */
        VOICE_COMMAND_ZOOM_IN((short) 0x10),

        /** 認定音声コマンド"EXPAND"。 */
        VOICE_COMMAND_EXPAND((short) 0x11),

        /** 認定音声コマンド"ZOOM_OUT"。 */
        VOICE_COMMAND_ZOOM_OUT((short) 0x12),

        /** 認定音声コマンド"REDUCE"。 */
        VOICE_COMMAND_REDUCE((short) 0x13),

        /** 認定音声コマンド"PREVIOUS"。 */
        VOICE_COMMAND_PREVIOUS((short) 0x14),

        /** 認定音声コマンド"NEXT"。 */
        VOICE_COMMAND_NEXT((short) 0x15),

        /** 認定音声コマンド"TOP"。 */
        VOICE_COMMAND_TOP((short) 0x16),

        /** 認定音声コマンド"BOTTOM"。 */
        VOICE_COMMAND_BOTTOM((short) 0x17),

        /** 認定音声コマンド"UP"。 */
        VOICE_COMMAND_UP((short) 0x19),

        /** 認定音声コマンド"DOWN"。 */
        VOICE_COMMAND_DOWN((short) 0x1A),

        /** 認定音声コマンド"RIGHT"。 */
        VOICE_COMMAND_RIGHT((short) 0x1B),

        /** 認定音声コマンド"LEFT"。 */
        VOICE_COMMAND_LEFT((short) 0x1C),

        /** 認定音声コマンド"PHOTO"。 */
        VOICE_COMMAND_PHOTO((short) 0x1D),

        /** 認定音声コマンド"EXIT"。 */
        VOICE_COMMAND_EXIT((short) 0x23),

        /** 認定音声コマンド"ENTER"。 */
        VOICE_COMMAND_ENTER((short) 0x24),

        /** 認定音声コマンド"FREEZE"。 */
        VOICE_COMMAND_FREEZE((short) 0x25),

        /** 認定音声コマンド"PROCEED"。 */
        VOICE_COMMAND_PROCEED((short) 0x26),

        /** 認定音声コマンド"MENU"。 */
        VOICE_COMMAND_MENU((short) 0x28),

        /** 認定音声コマンド"SETTINGS"。 */
        VOICE_COMMAND_SETTINGS((short) 0x29),

        /** 認定音声コマンド"BACK"。 */
        VOICE_COMMAND_BACK((short) 0x2A),

        /** 認定音声コマンド"OK"。 */
        VOICE_COMMAND_OK((short) 0x2B),

        /** 認定音声コマンド"CANCEL"。 */
        VOICE_COMMAND_CANCEL((short) 0x2C),

        /** 認定音声コマンド"ABORT"。 */
        VOICE_COMMAND_ABORT((short) 0x2D),

        /** 認定音声コマンド"HELP"。 */
        VOICE_COMMAND_HELP((short) 0x2E),

        /** 認定音声コマンド"VIEW"。 */
        VOICE_COMMAND_VIEW((short) 0x2F),

        /** 認定音声コマンド"VIDEO"。 */
        VOICE_COMMAND_VIDEO((short) 0x30),

        /** 認定音声コマンド"STOP"。 */
        VOICE_COMMAND_STOP((short) 0x31),

        /** 認定音声コマンド"FAST_FORWARD"。 */
        VOICE_COMMAND_FAST_FORWARD((short) 0x32),

        /** 認定音声コマンド"FAST_REWIND"。 */
        VOICE_COMMAND_FAST_REWIND((short) 0x33),

        /** 認定音声コマンド"BRIGHT"。 */
        VOICE_COMMAND_BRIGHT((short) 0x35),

        /** 認定音声コマンド"DARK"。 */
        VOICE_COMMAND_DARK((short) 0x36),

        /** 認定音声コマンド"VOLUME_UP"。 */
        VOICE_COMMAND_VOLUME_UP((short) 0x37),

        /** 認定音声コマンド"VOLUME_DOWN"。 */
        VOICE_COMMAND_VOLUME_DOWN((short) 0x38),

        /** 認定音声コマンド"VOICE_CMD"。 */
        VOICE_COMMAND_VOICE_CMD((short) 0x39),

        /** 認定音声コマンド"KEYBOARD_OP"。 */
        VOICE_COMMAND_KEYBOARD_OP((short) 0x3A),

        /** 認定音声コマンド"SWITCH_CAMERA_MODE"。 */
        VOICE_COMMAND_SWITCH_CAMERA_MODE((short) 0x3B),

        /** 認定音声コマンド"PHOTO_RESOLUTION"。 */
        VOICE_COMMAND_PHOTO_RESOLUTION((short) 0x3C),

        /** 認定音声コマンド"VIDEO_RESOLUTION"。 */
        VOICE_COMMAND_VIDEO_RESOLUTION((short) 0x3D),

        /** 認定音声コマンド"LOCATION"。 */
        VOICE_COMMAND_LOCATION((short) 0x3E),

        /** 認定音声コマンド"STORAGE"。 */
        VOICE_COMMAND_STORAGE((short) 0x3F),

        /** 認定音声コマンド"BACK_SPACE"。 */
        VOICE_COMMAND_BACK_SPACE((short) 0x40),
        /**
         * The lone semicolon ends the constant list so that the field, constructor and getter can
         * follow.
         */
        ;

        /**
         * Holds the short code carried in the Command extra, which handleIntent compares with the
         * received value by plain equality. Codes above 0x7FFF wrap to negative shorts, for
         * example (short) 0x8801 is -30719, and they still match because both sides are shorts.
         * The constants' codes are all distinct, so at most one can match.
         */
        private short mValue;

        Command(short value) {
            mValue = value;
        }

        /**
         * This value is only compared against incoming indications; no request built here carries
         * it.
         */
        public short getValue() {
            return mValue;
        }
    }

    /**
     * リクエストする音声認識コマンドの種類。
     */
    private static final short EXTRA_VALUE_REQUEST_START = 0x0801;
    /**
     * broadcastRequest writes this into the Command extra: start() sends the START value and
     * stop() sends the STOP value. Neither value appears in the Command table.
     */
    private static final short EXTRA_VALUE_REQUEST_STOP = 0x0811;

    /**
     * 音声認識コマンドを受け取った時に呼ばれるコールバックインターフェース。
     */
    public interface Callback {
        /**
         * 音声認識コマンドを受け取った時に呼ばれる。
         * @param command 音声認識コマンド。
         */
        void onCommand(Command command);

        /**
         * 未知のコマンドを受け取った時に呼ばれる。
         * このインターフェースでは音声認識コマンドの enum に含まれない値が通知される。
         * @param unknownCommandValue 未知のコマンドの値。
         */
        void onUnknownCommand(short unknownCommandValue);
    }

    /**
     * インスタンスを生成する。
     * コンストラクタの呼び出しだけでは音声認識コマンドの通知は開始されない。
     * {@link #start()} を呼び出す事で通知が開始される。
     * @param context コンテキスト。
     * @param callback 音声認識コマンドを受け取った時に呼ばれるコールバックインターフェース。
     */
    public FujitsuHmdSpeechRecognizer(Context context, Callback callback) {
        // Both arguments are checked here, so a null fails at construction instead of later inside
        // start() or a broadcast.
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }

        if (callback == null) {
            throw new NullPointerException("callback must be not null.");
        }

        mContext = context;
        mCallback = callback;
    }

    /**
     * 音声認識コマンドの通知を開始。
     */
    public void start() {
        // The start request goes out before the receiver is registered. An indication broadcast in
        // between is seen only if it is sticky and returned by the registration.
        if (!mStarted) {
            broadcastRequest(EXTRA_VALUE_REQUEST_START);
            startIndication();
            mStarted = true;
        }
    }

    /**
     * 音声認識コマンドの通知を終了。
     */
    public void stop() {
        if (mStarted) {
            // The receiver is removed before the stop request goes out, so no indication arriving
            // after this call, including any reply to the stop request, reaches the callback.
            mContext.unregisterReceiver(mReceiver);
            broadcastRequest(EXTRA_VALUE_REQUEST_STOP);
            mStarted = false;
        }
    }

    private void broadcastRequest(short command) {
        Intent intent = new Intent(ACTION_REQUEST);
        // The code goes through the short overload of putExtra, so a receiver must read it as a
        // short. The package name tells the receiver which app sent the request.
        intent.putExtra(EXTRA_KEY_COMMAND, command);
        intent.putExtra(EXTRA_KEY_PACKAGE_NAME, mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void startIndication() {
        // インテントフィルタの設定
        IntentFilter filter = new IntentFilter(ACTION_INDICATION);

        // ブロードキャストの登録とスティッキーインテントの処理
        Intent stickyIntent = mContext.registerReceiver(mReceiver, filter);
        // A null result means there is no sticky indication, and handleIntent ignores it.
        // Otherwise the callback runs synchronously inside start(), before mStarted is set.
        handleIntent(stickyIntent);
    }

    private void handleIntent(Intent intent) {
        // Any intent whose action is not the indication action is dropped without calling either
        // callback method.
        if (intent != null && ACTION_INDICATION.equals(intent.getAction())) {
            // A missing Command extra reads as 0, which no constant uses, so it is reported as
            // onUnknownCommand(0).
            short commandValue = intent.getShortExtra(EXTRA_KEY_COMMAND, (short) 0);

            // Linear search over all constants, with each values() call returning a fresh array.
            // The return after the first match keeps onUnknownCommand from also firing.
            for (Command command : Command.values()) {
                if (command.getValue() == commandValue) {
                    mCallback.onCommand(command);
                    return;
                }
            }

            mCallback.onUnknownCommand(commandValue);
        }
    }

    private final Context mContext;
    private final Callback mCallback;
    private boolean mStarted = false;
    /**
     * Forwards every delivered broadcast to handleIntent. Because registration passes no Handler,
     * delivery happens on the main thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };
}
