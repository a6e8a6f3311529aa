/*
 * A lobby tab that gets a one-time number from the engine, shows it with a ten-minute countdown,
 * asks the user whether to let in the operator who arrives with it, and then hands the session on.
 * The button starts an attempt from idle or otherwise asks whether to cancel. startEngine
 * registers this view with the engine, which calls onReserve, onNeedAccept and onError, and the
 * handler given through setHandler carries accept, decline, retry, giveUp and cancel back. _state
 * drives the texts and the button. _isRegistered, _isEntered and _isStopRequested track whether
 * the lobby session is still held, so release waits for the adaptor's enter() and callbacks for a
 * session already given back are dropped.
 */
package jp.co.telvezo.redhorse.gadget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.telvezo.orkit.ui.ORLobbyView;
import jp.co.telvezo.orkit.ui.ORLobbyViewAdaptor;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.net.OkHttpManager;
import jp.co.telvezo.redhorse.or.RedHorseEngine;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * ロビー画面の単発接続タブ<br>
 * エンジンから受付番号(チケット)を取って表示し、その番号で接続してきたオペレーターを受け入れるか利用者に尋ねる。
 * 受け入れた後はルーム画面がセッションを引き継ぐ。
 */
public class OneTimeView extends CustomLobbyView implements ORLobbyView {

    private static final String TAG = "jp.co.telvezo.redhorse.gadget.OneTimeView";

    /** How long a number on display waits for an operator before it is given back. */
    private static final long TICKET_EXPIRED_MILLIS = 10 * 60 * 1000;
    /** How long stopping waits for the engine thread to give the number back. */
    private static final long RELEASE_WAIT_MILLIS = 2000;

    /**
     * No number is held and no attempt is running; the button starts a new one.
     */
    private static final int STATE_IDLE = 0;
    /** Waiting for a number. */
    private static final int STATE_STARTING = 1;
    /** Number shown, waiting for the operator. */
    private static final int STATE_RESERVED = 2;
    /** Operator let in: the session goes on to the room. */
    private static final int STATE_CONNECTING = 3;
    /** The attempt failed: retry or give up. */
    private static final int STATE_ERROR = 4;

    /**
     * アクティビティへのコールバックインターフェース
     */
    public interface ICallback {
        /**
         * Called on every accept, whether one-time or not.
         */
        void onUpdateHistory();
        /**
         * true once a one-time operator was accepted; false after cancel, decline or expiry.
         */
        void onConnect(boolean connect);
        /**
         * Called with each new number right after its countdown starts.
         */
        void onResolveTicket(String ticket);
    }

    /**
     * グループ一覧(group_list)の項目
     */
    public static class GroupInfo {
        private final String _name;
        private final String _id;

        public GroupInfo(String name, String id) {
            _name = name;
            _id = id;
        }

        public String get_name() {
            return _name;
        }

        public String get_id() {
            return _id;
        }

        /**
         * ArrayAdapter shows toString in each row, so the list shows the group name while the id
         * stays in the object.
         */
        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Bound to the main looper, so the countdown ticks, the post after registration and group-list
     * updates all run on the UI thread where views may be changed.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private ICallback _oneTimeCallback = null;
    private final TextView _textTicket;
    private final TextView _textStatus;
    private final Button _button;
    private final ArrayAdapter<GroupInfo> _groupAdapter;

    /**
     * Changed only through setState, which also rewrites the ticket text and the button label.
     */
    private int _state = STATE_IDLE;
    /** The state a retry goes back to. */
    private int _retryState = STATE_STARTING;
    /**
     * Set through setHandler and used for accept, decline, retry, giveUp and cancel. The dialog
     * handlers call it without a null check.
     */
    private ORLobbyView.IHandler _lobbyHandler = null;
    /** This view is registered with the engine and its lobby session is not given back yet. */
    private boolean _isRegistered = false;
    /** The adaptor's enter() (posted at registration) has run. */
    private boolean _isEntered = false;
    /** stopEngine() came before enter(): the session is given back right after it. */
    private boolean _isStopRequested = false;
    /**
     * True only while the countdown for a number shown by this tab is running. onNeedAccept reads
     * it to tell a one-time session from one that came with a request.
     */
    private boolean _isTimerRunning = false;
    /**
     * Deadline on the uptime clock, which ignores changes to the wall clock and stops during deep
     * sleep.
     */
    private long _expiresAt = 0;
    /**
     * The dialogs are kept so that showIdle and finish can close them and a new one never stacks
     * on an old one.
     */
    private AlertDialog _cancelDialog = null;
    private AlertDialog _errorDialog = null;
    private AlertDialog _acceptDialog = null;

    private final Runnable _timerTask = new Runnable() {
        @Override
        public void run() {
            final long left = _expiresAt - SystemClock.uptimeMillis();
            // At or past the deadline, the number is given back instead of showing 0:00.
            if (left <= 0) {
                expire();
                return;
            }
            // The remaining seconds are rounded up. For example, left = 65,400 ms gives 66
            // seconds, shown as "1:06", and the next tick comes 65,400 - 65,000 = 400 ms later,
            // when 65 seconds remain.
            final long seconds = (left + 999) / 1000;
            _textStatus.setText(_activity.getString(R.string.onetime_reserved,
                    String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)));
            // Next tick when the shown second changes.
            _handler.postDelayed(this, left - (seconds - 1) * 1000);
        }
    };

    /**
     * @param activity ロビー画面(ICallbackとORLobbyViewAdaptor.ICallbackを実装する)
     * @param needsRestart trueなら単発接続をすぐに始める
     */
    public OneTimeView(Activity activity, boolean needsRestart) {
        super(activity);
        // An activity without ICallback gets no calls, but startEngine still needs it to implement
        // ORLobbyViewAdaptor.ICallback.
        if (activity instanceof ICallback) {
            _oneTimeCallback = (ICallback) activity;
        }

        LayoutInflater inflater
                = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = inflater.inflate(R.layout.view_onetime, null);
        _textTicket = _view.findViewById(R.id.text_ticket);
        _textStatus = _view.findViewById(R.id.text_onetime_status);
        _button = _view.findViewById(R.id.btn_onetime_start);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_state == STATE_IDLE) {
                    startEngine();
                } else {
                    showCancelDialog();
                }
            }
        });

        // Filled by getGroupList() once the lobby holds an API key.
        _groupAdapter = new ArrayAdapter<>(_activity, android.R.layout.simple_list_item_1);
        // The list is looked up in the activity, not in this tab's view. Without it the adapter
        // still fills, but nothing shows it.
        ListView groupList = _activity.findViewById(R.id.group_list);
        if (groupList != null) {
            groupList.setAdapter(_groupAdapter);
        }

        showIdle(R.string.onetime_guide);
        // An immediate start passes through the same idle check as a button press.
        if (needsRestart) {
            startEngine();
        }
    }

    /**
     * アカウントのグループ一覧をWeb APIから取得して表示する(失敗したら空のまま)
     */
    public void getGroupList() {
        RedHorseApplication apl = (RedHorseApplication) _activity.getApplication();
        HashMap<String, String> headerMap = new HashMap<String, String>();
        // The API key from the application's request info goes in a header, and the body is an
        // empty JSON object.
        headerMap.put("X-Oss-Api-Key", apl.getRequestInfo().getApiKey());

        OkHttpManager.Builder.newInstance()
                .setUrl(apl.getSecondSightServerURL() + "/room/get_group_list")
                .setHeaders(headerMap)
                .setJSONObject(new JSONObject())
                .setTag("TAG_GET_GROUP_LIST")
                .setCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "getGroupList: " + e);
                        // A network failure shows an empty list, replacing any groups shown
                        // before.
                        showGroups(new ArrayList<GroupInfo>());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        List<GroupInfo> groups = new ArrayList<>();
                        try {
                            // The body is read as an object with a "groups" array whose items have
                            // "name" and "id". A non-success status is logged with the server's
                            // error-code header and yields an empty list.
                            if (response.isSuccessful()) {
                                JSONArray array = new JSONObject(response.body().string()).getJSONArray("groups");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject group = array.getJSONObject(i);
                                    groups.add(new GroupInfo(group.getString("name"), group.getString("id")));
                                }
                            } else {
                                Log.e(TAG, "getGroupList: " + response.code() + " " + response.header("X-Oss-Error-Code", ""));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getGroupList: " + e);
                            // One malformed entry empties the whole list instead of keeping the
                            // entries parsed before it.
                            groups.clear();
                        } finally {
                            // The response is closed on every path. An IOException from reading
                            // the body leaves before showGroups runs, so the list keeps its old
                            // rows.
                            response.close();
                        }
                        showGroups(groups);
                    }
                })
                .build()
                .postEnqueue();
    }

    /** Shows the groups in the list, on the UI thread. */
    private void showGroups(final List<GroupInfo> groups) {
        // The network callbacks run off the main thread, so the adapter is changed through the
        // handler.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _groupAdapter.clear();
                _groupAdapter.addAll(groups);
            }
        });
    }

    public void clearGroupList() {
        // Clears at once without posting, so it must be called on the UI thread.
        _groupAdapter.clear();
    }

    public void setButtonFocus() {
        _button.requestFocus();
    }

    /**
     * ロビー画面を閉じてよいか
     *
     * @return false while the cancel dialog asks whether to give the number back
     */
    public boolean finish() {
        // While the user is still answering the cancel question, the screen stays open. Otherwise
        // the countdown stops and the other dialogs close so none outlives the activity; the
        // number itself is not given back here.
        if (_cancelDialog != null && _cancelDialog.isShowing()) {
            return false;
        }
        _handler.removeCallbacks(_timerTask);
        dismiss(_errorDialog);
        dismiss(_acceptDialog);
        return true;
    }

    /**
     * 接続中なら中止するか確認する
     */
    public void showCancelDialog() {
        // Nothing to cancel when idle, no dialog on a finishing activity, and no second copy.
        if (_state == STATE_IDLE || _activity.isFinishing()
                || (_cancelDialog != null && _cancelDialog.isShowing())) {
            return;
        }
        _cancelDialog = new AlertDialog.Builder(_activity)
                .setMessage(R.string.sdp_cancel_dialog_message)
                .setPositiveButton(R.string.sdp_cancel_dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes gives the number back and tells the activity that no connection will
                        // follow.
                        stopEngine();
                        if (_oneTimeCallback != null) {
                            _oneTimeCallback.onConnect(false);
                        }
                    }
                })
                .setNegativeButton(R.string.sdp_cancel_dialog_button_no, null)
                .show();
    }

    /**
     * 受付番号の取得を始める
     */
    public void startEngine() {
        // Only an idle tab starts; calls during an attempt or an error are ignored.
        if (_state != STATE_IDLE) {
            return;
        }
        setState(STATE_STARTING);
        // Here an earlier session is still registered but its enter() has not run. Clearing the
        // flag stops the posted task from releasing it, so no second registration is made.
        if (_isRegistered) {
            // Stopped before the engine took it up: that session goes on.
            _isStopRequested = false;
            return;
        }
        Log.d(TAG, "startEngine");
        RedHorseEngine engine = ((RedHorseApplication) _activity.getApplication()).getEngine();
        // _isRegistered is set before registering, so callbacks are accepted from now on;
        // _isEntered stays false until the task posted below runs.
        _isRegistered = true;
        _isEntered = false;
        // The activity must implement ORLobbyViewAdaptor.ICallback, or this cast throws
        // ClassCastException.
        engine.setupLobbyView(this, (ORLobbyViewAdaptor.ICallback) _activity);
        // Posted after the adaptor's enter(), so it runs right after it.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _isEntered = true;
                if (_isStopRequested) {
                    release();
                }
            }
        });
    }

    /**
     * 受付番号を返して待機状態に戻る
     */
    public void stopEngine() {
        Log.d(TAG, "stopEngine");
        // If nothing is registered, only the screen goes idle. If enter() has run, the session is
        // given back now; otherwise the release waits for the posted task.
        if (_isRegistered) {
            if (_isEntered) {
                release();
            } else {
                _isStopRequested = true;
            }
        }
        // The screen goes idle at once, even when the release is still pending.
        showIdle(R.string.onetime_guide);
    }

    public boolean isEngineStarted() {
        // True in every state but idle, including error.
        return _state != STATE_IDLE;
    }

    /**
     * 受付番号の有効期限のカウントダウンを止める(番号は有効なまま)
     */
    public void stopTimer() {
        _handler.removeCallbacks(_timerTask);
        // The status changes only if a countdown was running and a number is shown; the number
        // stays valid and the operator can still arrive.
        if (_isTimerRunning) {
            _isTimerRunning = false;
            if (_state == STATE_RESERVED) {
                _textStatus.setText(R.string.onetime_waiting);
            }
        }
    }

    /**
     * 接続が終わった(またはこのタブの番号を使わない)ので待機状態に戻る
     */
    public void setDisconnected() {
        Log.d(TAG, "setDisconnected: state=" + _state);
        // Any state but connecting falls to stopEngine, which gives a held number back.
        if (_state == STATE_CONNECTING) {
            // The operator was let in and the session belongs to the room, which may be starting
            // right now: it is left running.
            _isRegistered = false;
            showIdle(R.string.onetime_guide);
        } else {
            stopEngine();
        }
    }

    @Override
    public void setHandler(ORLobbyView.IHandler handler) {
        _lobbyHandler = handler;
    }

    @Override
    public void onReserve(String ticket) {
        // Callbacks that come after release, giveUp or handover to the room are dropped.
        if (!_isRegistered) {
            return;
        }
        Log.d(TAG, "onReserve: " + ticket);
        setState(STATE_RESERVED);
        _textTicket.setText(ticket);
        // Example: the deadline is 600,000 ms away, so the first tick shows "10:00" and the next
        // one comes 1,000 ms later.
        _expiresAt = SystemClock.uptimeMillis() + TICKET_EXPIRED_MILLIS;
        _isTimerRunning = true;
        // Run directly so the countdown text appears now; the task then posts itself.
        _timerTask.run();
        // The activity may stop the timer from here, when it has a request waiting for a number.
        if (_oneTimeCallback != null) {
            _oneTimeCallback.onResolveTicket(ticket);
        }
    }

    @Override
    public void onNeedAccept(String displayName) {
        if (!_isRegistered) {
            return;
        }
        Log.d(TAG, "onNeedAccept: " + displayName);
        // A null name is shown as empty text.
        final String name = (displayName != null) ? displayName : "";
        // A number still counting down was handed out from this tab, not sent with a request:
        // this is a one-time session, and the user decides whether to let the operator in. With
        // a request or an accepted call the user has already agreed.
        final boolean isOneTime = _isTimerRunning;
        // Must come after the flag is read, because stopTimer clears it.
        stopTimer();
        if (!isOneTime) {
            accept(name, false);
            return;
        }
        // The question is shown in the status even when a finishing activity can get no dialog.
        _textStatus.setText(_activity.getString(R.string.onetime_need_accept, name));
        if (_activity.isFinishing()) {
            return;
        }
        dismiss(_acceptDialog);
        // The dialog cannot be cancelled, so the user must accept or decline; any older accept
        // dialog is closed first.
        _acceptDialog = new AlertDialog.Builder(_activity)
                .setMessage(_activity.getString(R.string.onetime_need_accept, name))
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The state checks ignore a tap on a dialog that outlived a cancel, error
                        // or expiry.
                        if (_state == STATE_RESERVED) {
                            accept(name, true);
                        }
                    }
                })
                .setNegativeButton(R.string.onetime_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_state != STATE_RESERVED) {
                            return;
                        }
                        // The operator is turned away and the number given back.
                        _lobbyHandler.decline();
                        stopEngine();
                        if (_oneTimeCallback != null) {
                            _oneTimeCallback.onConnect(false);
                        }
                    }
                })
                .show();
    }

    /**
     * Lets the operator in; a one-time session opens the connecting screen.
     */
    private void accept(String name, boolean isOneTime) {
        // In the connecting state, a later setDisconnected leaves the session running for the room
        // instead of releasing it.
        setState(STATE_CONNECTING);
        _textStatus.setText(_activity.getString(R.string.onetime_connecting, name));
        _lobbyHandler.accept();
        if (_oneTimeCallback != null) {
            _oneTimeCallback.onUpdateHistory();
            if (isOneTime) {
                _oneTimeCallback.onConnect(true);
            }
        }
    }

    @Override
    public void onError(final int error) {
        if (!_isRegistered) {
            return;
        }
        Log.d(TAG, "onError: " + error);
        stopTimer();
        // A failure while connecting retries the connection. A failure while waiting for or
        // showing a number retries from STARTING, so a new number is awaited.
        _retryState = (_state == STATE_CONNECTING) ? STATE_CONNECTING : STATE_STARTING;
        setState(STATE_ERROR);
        // The error code is put into the message, which appears both in the status and in the
        // dialog.
        final String message = _activity.getString(R.string.onetime_failed, error);
        _textStatus.setText(message);
        if (_activity.isFinishing()) {
            return;
        }
        dismiss(_errorDialog);
        _errorDialog = new AlertDialog.Builder(_activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.onetime_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap on a dialog that outlived the error, for example after a cancel,
                        // does nothing.
                        if (_state != STATE_ERROR) {
                            return;
                        }
                        // The state is restored before retry, so callbacks from the retried
                        // attempt find the tab out of the error state.
                        setState(_retryState);
                        _lobbyHandler.retry();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_state != STATE_ERROR) {
                            return;
                        }
                        // The adaptor ends here and tells the activity onDidGiveUp.
                        _isRegistered = false;
                        showIdle(R.string.onetime_guide);
                        _lobbyHandler.giveUp();
                    }
                })
                .show();
    }

    /**
     * The number was not used in time: it is given back.
     */
    private void expire() {
        Log.d(TAG, "expire");
        // The countdown is over, so the stopTimer call inside stopEngine does not rewrite the
        // status. The expired text then replaces the idle guide that stopEngine sets.
        _isTimerRunning = false;
        stopEngine();
        _textStatus.setText(R.string.onetime_expired);
        if (_oneTimeCallback != null) {
            _oneTimeCallback.onConnect(false);
        }
    }

    /**
     * Gives the lobby session back to the engine and waits until the engine thread has done so.
     * The callbacks are cleared first: the session's close must not reach LobbyActivity, which
     * takes a closed lobby for a failure and finishes.
     */
    private void release() {
        // The flags are cleared first, so callbacks arriving during the wait below are dropped.
        _isRegistered = false;
        _isStopRequested = false;
        RedHorseEngine engine = ((RedHorseApplication) _activity.getApplication()).getEngine();
        engine.clearCallbacks();
        if (_lobbyHandler != null) {
            _lobbyHandler.cancel();
        }
        // A timeout is only logged; the view is idle either way.
        if (!engine.progress(RELEASE_WAIT_MILLIS)) {
            Log.w(TAG, "release: the engine did not answer in time.");
        }
    }

    /**
     * Closes every dialog and the countdown before going idle, so no leftover dialog acts on the
     * old attempt.
     */
    private void showIdle(int statusResId) {
        stopTimer();
        dismiss(_cancelDialog);
        dismiss(_errorDialog);
        dismiss(_acceptDialog);
        setState(STATE_IDLE);
        _textStatus.setText(statusResId);
    }

    /**
     * STATE_RESERVED uses the default branch and changes only the button; onReserve sets the
     * ticket and countdown itself.
     */
    private void setState(int state) {
        _state = state;
        switch (state) {
            case STATE_IDLE:
                _textTicket.setText("");
                _button.setText(R.string.onetime_start);
                break;
            case STATE_STARTING:
                _textTicket.setText("");
                _textStatus.setText(R.string.onetime_reserving);
                _button.setText(R.string.cancel);
                break;
            case STATE_CONNECTING:
                // The name is blank here; accept overwrites this text with the operator's name.
                _textStatus.setText(_activity.getString(R.string.onetime_connecting, ""));
                _button.setText(R.string.cancel);
                break;
            case STATE_ERROR:
                _textTicket.setText("");
                _button.setText(R.string.cancel);
                break;
            default:
                _button.setText(R.string.cancel);
                break;
        }
    }

    private static void dismiss(AlertDialog dialog) {
        // Accepts null and skips dialogs that are already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
