/*
 * Base Activity that routes UI work through a Handler so it runs only while the activity is in the
 * foreground. Subclasses post events with sendUIEvent, and UIHandler calls handleUIEvent at once
 * when not paused. Between onPause and onResume it copies and holds each message instead, then
 * resends the held messages in arrival order on resume. dismissDlgFragment uses the same channel
 * with a reserved event id, so a dialog close requested in the background takes effect after the
 * next onResume. The handler references the activity weakly and drops messages once it has been
 * collected.
 */
package jp.co.telvezo.redhorse.gadget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * アクティビティのフォアグランドとバックグランド切り換え時をハンドリングできる抽象クラスを定義。<br>
 * 本-Activityを継承するアクティビティでのUI操作に伴う全処理は、本クラスで定義するsendUIEvent()を経由しhandleUIEvent(int, Bundle)で処理すること。<br>
 * フォアグランドのときはUI処理が即時に呼び出され、バックグランドのときはキューイングされフォアグランドになったときに呼び出される。<br>
 */
public abstract class CustomActivity extends Activity {

    private static final String DLG_HANDLE_KEY_TAG = "tag";  // ダイアログを識別するためのハンドルメッセージ用キー
    private static final int WHAT_DISMISS_DLG = -1;
    /**
     * Created in the field initializer, so the Handler binds to the looper of the thread
     * constructing the activity.
     */
    private UIHandler _uiHandler = new UIHandler(CustomActivity.this);  // UIイベントハンドラ
    static public interface ISTM {
        public void execute();
    }

    /**
     * @{ オーバーライドメソッド<br>
     */
    @Override
    protected void onResume() {
        super.onResume();

        // ----------------------------------------
        // UI保留処理要求されたメッセージを一括送信
        // ----------------------------------------
        _uiHandler.resume();
    }

    @Override
    protected void onPause() {

        // 以降のUI処理は保留状態へ
        _uiHandler.pause();

        // Pausing before super.onPause means any message handled from this point on is held rather
        // than run.
        super.onPause();
    }
    /** @} */

    /**
     * @{ テンプレートメソッド<br>
     */

    /**
     * UIイベント送信。
     * @param what イベント識別ID
     * @see #handleUIEvent(int, Bundle)
     */
    protected void sendUIEvent(final int what) {
        Message message = _uiHandler.obtainMessage(what);
        // When sent without data, Message.getData creates an empty Bundle on demand, so
        // handleUIEvent receives an empty Bundle rather than null.
        _uiHandler.sendMessage(message);
    }

    /**
     * UIイベント送信。
     * @param what イベント識別ID
     * @param data UIデータ
     * @see #handleUIEvent(int, Bundle)
     */
    protected void sendUIEvent(final int what, final Bundle data) {
        Message message = _uiHandler.obtainMessage(what);
        message.setData(data);
        _uiHandler.sendMessage(message);
    }


    /**
     * DialogFragmentの表示有無を判定する。
     * @param tag （非空）
     * @return true: 表示中
     */
    protected boolean isDlgFragmentShowing(String tag) {
        boolean result = false;
        Fragment dlgFragment = getFragmentManager().findFragmentByTag(tag);
        if (dlgFragment != null) {
            // The cast throws ClassCastException if the tag belongs to a fragment that is not a
            // DialogFragment; a fragment with no dialog yet counts as not showing.
            Dialog dlg = ((DialogFragment)dlgFragment).getDialog();
            result = ((dlg != null) && dlg.isShowing());
        }
        return result;
    }


    /**
     * DialogFragmentを終了する。
     * @param tag （非空）
     */
    protected void dismissDlgFragment(String tag) {
        Bundle arguments = new Bundle();
        arguments.putString(DLG_HANDLE_KEY_TAG, tag);
        // Dismissal is queued like any other event instead of being done directly, so it obeys the
        // pause state.
        sendUIEvent(WHAT_DISMISS_DLG, arguments);
    }

    /**
     * UIイベント処理。<br>
     * 本クラスを継承したActivityは、本メソッドを定義しUIイベント発生に対する処理を実装すること。<br>
     * 当メソッドは、sendUIEvent(int, Bundle)で送られたメッセージにより呼び出される。<br>
     * パラメータは、Message.setData(Bundle)を経由して設定可能。<br>
     * @param eventId イベント識別ID (WHAT_XXXXを定義)
     * @param data 汎用データバンドル
     * @see Message#setData(Bundle)
     */
    protected abstract void handleUIEvent(int eventId, Bundle data);

    /** } */

    /**
     * @{ 内部クラス。<br>
     */

    /**
     * UIイベント通知用イベントハンドラ
     * ※本クラスを継承する子Activityは、UI処理の全イベントを以下handleMessage()で処理する。<br>
     * ※フォアグランド及びバックグランドの状態の振り分けや、保留メッセージの再開処理を<br>
     *   Activityライフサイクルのonpause(), onResume()で実装
     */
    static private class UIHandler extends Handler {
        private final List<Message> _queue = Collections.synchronizedList(new ArrayList<Message>());
        private final WeakReference<CustomActivity> _parent;
        protected boolean _isPaused;

        public UIHandler(CustomActivity activity) {
            _parent = new WeakReference<CustomActivity>(activity);
        }

        public final void resume() {
            _isPaused = false;
            // Each held message goes back to the end of the looper queue, so they run after resume
            // returns and keep their original order; if the activity pauses again first,
            // handleMessage simply holds them once more.
            while (_queue.size() > 0)
                sendMessage(_queue.remove(0));  // 中断中のUIメッセージを再キューイング
        }
        public final void pause()      {   _isPaused = true; }

        @Override
        public void handleMessage(Message msg) {
            if (_isPaused) {
                Message message = new Message();  // 処理後に再利用されるメッセージがあるので、
                message.copyFrom(msg);          // キューに保持する場合は毎回新しいオブジェクトを作るようにする
                _queue.add(message);
            } else {
                CustomActivity parent = _parent.get();
                if (parent == null) {
                    return;
                }

                // ------------------------------------------------------------
                // ダイアログフラグメントのダイアログインスタンスのイベント処理を子より優先実装
                // ------------------------------------------------------------
                if (msg.what == WHAT_DISMISS_DLG) {
                    String tag = msg.getData().getString(DLG_HANDLE_KEY_TAG);
                    DialogFragment dlgFragment = (DialogFragment)parent.getFragmentManager().findFragmentByTag(tag);
                    if (dlgFragment != null) {
                        Dialog dlg = dlgFragment.getDialog();
                        if (dlg != null)
                            dlgFragment.onDismiss(dlg);
                    }
                }

                // ---------------------------------------------------------------
                // UIスレッド専用に個別実装した処理はこのメソッド内で呼び出すこと。
                // startActivity()などコンテキスト参照のある処理を格納できる。
                // ---------------------------------------------------------------
                parent.handleUIEvent(msg.what, msg.getData());
            }
        }
    }

    /** } */
}
