/*
 * Runs the screen shown while a support connection is set up, and picks the call from the connect
 * type extra. Type 1 sends a support request and plays a looping ringtone with vibration. Type 2
 * sends an accept for a push of type "call", or fetches a certificate key for "call-win". Each
 * task reports back through onResponse, where a non-200 reply or a network error swaps the
 * ConnectingFragment for a FailedFragment whose message is built from the error codes. Both
 * fragments sit under one tag in R.id.layout_content, and _needsRequest or _needsResponse let a
 * call wait until onNewIntent brings a RequestInfo with a receipt number.
 */
package jp.co.telvezo.redhorse.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;

import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.CertificateKeyTask;
import jp.co.telvezo.redhorse.net.task.SupportAcceptTask;
import jp.co.telvezo.redhorse.net.task.SupportRequestTask;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.LogUtils;

/**
 * 接続中画面
 * 
 */
public class ConnectActivity extends Activity implements BaseTask.ICallback
{

    /**
     * パラメータ sccess
     */
    public static final String SUCCESS = "success";

    /**
     * パラメータ connect type
     */
    public static final String CONNECT_TYPE = "connect_type";

    private static final String TAG = ConnectActivity.class.getName();

    /**
     * One tag shared by ConnectingFragment and FailedFragment, so findFragmentByTag returns
     * whichever one currently fills the content area; replace() keeps only one there at a time.
     */
    private static final String FRAGMENT_TAG = "fragment";

    private TextView _toolbarTitle = null;
    private Button _btnCancel = null;
    private ImageView _iconCancel = null;

    /**
     * Set when a type 1 start had no receipt number yet; onNewIntent clears it and sends the
     * request with the newly delivered RequestInfo.
     */
    private boolean _needsRequest = false;
    /**
     * Same as _needsRequest but for a type 2 "call" push that is waiting for its receipt number
     * before the accept is sent.
     */
    private boolean _needsResponse = false;
    /**
     * True once a support request or accept got HTTP 200; reported through the SUCCESS extra when
     * the user cancels, and reset by retry().
     */
    private boolean _succeedsServerResponse = false;

    /**
     * Connect type from the CONNECT_TYPE extra: 0, 1 or 2 select the toolbar title in
     * getToolbarTitle and the branch taken in startSupport and disconnect.
     */
    private int _typeId = 0;

    private RequestInfo _reqInfo = null;

    private MediaPlayer _mediaPlayer = null;
    private Vibrator _vibrator = null;

    /**
     * Read from the AUTOMATIC_CALL extra only when the application's task-record flag is set, and
     * echoed back in setCancelResult under the same condition.
     */
    private boolean isAutomaticCall = false;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Marks the application as being in the connecting state before any view is built.
        RedHorseApplication redHorseApplication = (RedHorseApplication) this.getApplication();
        redHorseApplication.setChangeState(RedHorseApplication.STATE_CONNECT);

        setContentView(R.layout.activity_connect);

        _toolbarTitle = (TextView) findViewById(R.id.title_toolbar);
        _iconCancel = (ImageView) findViewById(R.id.icon_cancel);
        _btnCancel = (Button) findViewById(R.id.btn_cancel);

        // 戻るボタンの処理
        _btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The result is set before finish() so the caller receives the cancel data.
                setCancelResult();
                finish();
            }
        });

        Intent intent = getIntent();
        _typeId = 0;

        if (intent != null)
        {
            // Extra attributes
            _typeId = intent.getIntExtra(CONNECT_TYPE, 0);
            // May stay null when no RequestInfo extra was passed; the destination number below
            // then falls back to null and the fragment shows no number.
            _reqInfo = (RequestInfo) intent.getSerializableExtra(RequestInfo.KEY);

            //実行されているのがタスクリスト
            if (((RedHorseApplication) getApplication()).getTaskRecord())
            {
                //自動発信化をチェック
                isAutomaticCall = getIntent().getBooleanExtra("AUTOMATIC_CALL", false);
            }
        }

        // 接続中画面表示
        String destNumber = (_reqInfo != null) ? _reqInfo.getDestNumber() : null;
        // The fragment starts its countdown inside getInstance, so the timer begins as soon as the
        // screen is created.
        Fragment fragment = ConnectingFragment.getInstance(destNumber);
        getFragmentManager().beginTransaction().add(R.id.layout_content, fragment, FRAGMENT_TAG).commit();

        _toolbarTitle.setText(getToolbarTitle(_typeId));

        // サポート接続
        startSupport(_typeId, _reqInfo);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // Stops vibration and pauses the player first; the player is then released and cleared so
        // no later call touches a released instance.
        stopRingtone();

        if (_mediaPlayer != null)
        {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d(TAG, LogUtils.getCurrentMethodName());

        // Sound and vibration keep running while the screen is only paused, and stop only when the
        // activity is actually finishing.
        if (this.isFinishing())
        {
            stopRingtone();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "onKeyDown");

        switch (keyCode)
        {
            // Back sets the cancel result and still falls through to the default key handling, so
            // the activity closes with that result already in place.
            case KeyEvent.KEYCODE_BACK:
                // 戻るボタンの処理
                setCancelResult();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /** {@inheritDoc} */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(TAG, "onNewIntent");

        // A new intent may bring an updated RequestInfo, such as one carrying the receipt number,
        // or a push response.
        RequestInfo newReqInfo = (RequestInfo) intent.getSerializableExtra(RequestInfo.KEY);
        if (newReqInfo != null)
        {
            // A push of type "response" with content "refuse" is handled apart: it shows the
            // rejection screen only when its destination number matches the current request, and
            // otherwise the intent is dropped without touching _reqInfo.
            String pushTypeStr = newReqInfo.getPushType();
            String pushContentStr = newReqInfo.getPushContent();

            //PUSHに拒絶要素が含まれているか
            if (pushTypeStr != null && pushTypeStr.equals("response")
                    && pushContentStr != null && pushContentStr.equals("refuse"))
            {
                //リクエスト情報と着信先が同一の場合は"失敗"表示
                if (newReqInfo.getDestNumber().equals(_reqInfo.getDestNumber()))
                {
                    //失敗画面を表示
                    reject();
                }
                return;
            }

            // Any other RequestInfo replaces the current one, so a later retry uses it too.
            _reqInfo = newReqInfo;

            // At most one deferred send runs per intent: the request flag is checked before the
            // response flag, and each is cleared before sending so a repeated intent does not send
            // twice.
            if (_needsRequest)
            {
                _needsRequest = false;
                // If the failure screen is already up the deferred send is dropped; the flag stays
                // cleared, and a retry goes through startSupport again with the updated _reqInfo.
                if (isShowConnecting())
                {
                    supportRequestSend(_reqInfo);
                }
                return;
            }

            if (_needsResponse)
            {
                _needsResponse = false;
                if (isShowConnecting())
                {
                    supportAcceptSend(_reqInfo);
                }
                return;
            }
        }

        // Reached when there was no RequestInfo or no deferred send was pending; a SUCCESS=true
        // extra ends the screen with RESULT_OK and no data.
        if (intent.getBooleanExtra(SUCCESS, false))
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onProgress(int flag)
    {
        // 未使用
    }

    /** {@inheritDoc} */
    @Override
    public void onResponse(int flag, ResponseInfo resInfo)
    {
        Log.d(TAG, "onResponse: flag=" + flag);

        // Responses that arrive after the activity started finishing are ignored, so they cannot
        // show a failure screen or change the result.
        if (isFinishing())
        {
            return;
        }

        switch (flag)
        {
            case BaseTask.FLAG_SUPPORT_REQUEST:
            {
                // Error code 0 means the call itself went through; any other code is a transport
                // failure, passed on with -1 for status and server error so the detail text comes
                // from the socket or generic branch.
                if (resInfo.getErrorCode() != 0)
                {
                    //ネットワークエラーが発生
                    failedRequest(resInfo.getErrorCode(), -1, -1);
                }
                else
                {
                    if (resInfo.getStatusCode() != HttpURLConnection.HTTP_OK)
                    {
                        // For a non-200 reply the server's own error code is read from the
                        // X-Oss-Error-Code header to pick the detail text; errorCode is 0 here.
                        failedRequest(resInfo.getErrorCode(), resInfo.getStatusCode(),
                                resInfo.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                    else
                    {
                        // On success the connecting screen stays up and the activity keeps
                        // waiting, for example for a new intent with SUCCESS or for the user to
                        // cancel.
                        _succeedsServerResponse = true;
                    }
                }
            }
                break;
            case BaseTask.FLAG_SUPPORT_ACCEPT:
            {
                if (resInfo.getErrorCode() != 0)
                {
                    //ネットワークエラーが発生
                    failedAccept(resInfo.getErrorCode(), -1, -1);
                }
                else
                {
                    if (resInfo.getStatusCode() != HttpURLConnection.HTTP_OK)
                    {
                        failedAccept(resInfo.getErrorCode(), resInfo.getStatusCode(),
                                resInfo.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                    else
                    {
                        _succeedsServerResponse = true;
                    }
                }
            }
                break;
            case BaseTask.FLAG_CERTIFICATE_KEY:
            {
                if (resInfo.getErrorCode() != 0)
                {
                    //ネットワークエラーが発生
                    failedCertificate(resInfo.getErrorCode(), -1, -1);
                }
                else
                {
                    if (resInfo.getStatusCode() != HttpURLConnection.HTTP_OK)
                    {
                        failedCertificate(resInfo.getErrorCode(), resInfo.getStatusCode(),
                                resInfo.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                    else
                    {
                        //VN取得時の場合は情報をリクエスト情報に格納しインテントにセット
                        // 証明書セット
                        _reqInfo.setRelayCertificate(resInfo.getBody("relay"));
                        _reqInfo.setDirectCertificate(resInfo.getBody("direct"));

                        // The certificate reply is the only response here that closes the screen
                        // by itself: _reqInfo, now carrying both certificates, goes back to the
                        // caller under RequestInfo.KEY with RESULT_OK.
                        Intent data = new Intent();
                        data.putExtra(RequestInfo.KEY, _reqInfo);

                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
            }
                break;
        }
    }

    /**
     * ボタン表示可否
     * 
     * @param visible
     *            true:表示, false:非表示
     */
    public void setButtonVisible(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the space of the cancel controls, so the toolbar layout
        // does not shift when they disappear.
        _iconCancel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        _btnCancel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 取り消し結果
     */
    public void setCancelResult()
    {
        // The result is always RESULT_CANCELED, but SUCCESS tells the caller whether the server
        // had already answered 200 to the request or accept, so a cancel after a sent request can
        // be told apart from one before it.
        Intent intent = new Intent();
        intent.putExtra(SUCCESS, _succeedsServerResponse);
        //実行されているのがタスクリスト
        if (((RedHorseApplication) getApplication()).getTaskRecord())
        {
            intent.putExtra("AUTOMATIC_CALL", isAutomaticCall);
        }

        setResult(Activity.RESULT_CANCELED, intent);
    }

    /**
     * リクエストエラー
     * 
     * @param errorCode
     *            エラーコード
     * @param statusCode
     *            ステータスコード
     * @param ossError
     *            OSS独自エラーコード
     */
    public void failedRequest(int errorCode, int statusCode, int ossError)
    {
        // The message is a title line plus one detail line, chosen by errorCode first: 0 selects
        // by HTTP status and then by server error code, 1 gives the socket text, anything else the
        // generic text. For example errorCode 0, status 400, ossError 4003 gives
        // err_sprt_req_400_4003, while status 500 falls to err_sprt_req_other whatever ossError
        // is.
        String message;
        String title = getString(R.string.err_sprt_req_title);
        String detail;

        if (errorCode == 0)
        {
            switch (statusCode)
            {
                // Only statuses 400 and 403 are looked up in detail, each with its own fallback
                // for unlisted server codes, so 400 with ossError 4002 gives
                // err_sprt_req_400_other.
                case 400:
                    switch (ossError)
                    {
                        case 3000:
                            detail = getString(R.string.err_sprt_req_400_3000);
                            break;
                        case 3001:
                            detail = getString(R.string.err_sprt_req_400_3001);
                            break;
                        case 4001:
                            detail = getString(R.string.err_sprt_req_400_4001);
                            break;
                        case 4003:
                            detail = getString(R.string.err_sprt_req_400_4003);
                            break;
                        case 5000:
                            detail = getString(R.string.err_sprt_req_400_5000);
                            break;
                        case 5001:
                            detail = getString(R.string.err_sprt_req_400_5001);
                            break;
                        case 9000:
                            detail = getString(R.string.err_sprt_req_400_9000);
                            break;
                        default:
                            detail = getString(R.string.err_sprt_req_400_other);
                            break;
                    }
                    break;
                case 403:
                    switch (ossError)
                    {
                        case 1000:
                            detail = getString(R.string.err_sprt_req_403_1000);
                            break;
                        case 1001:
                            detail = getString(R.string.err_sprt_req_403_1001);
                            break;
                        default:
                            detail = getString(R.string.err_sprt_req_403_other);
                            break;
                    }
                    break;
                default:
                    detail = getString(R.string.err_sprt_req_other);
                    break;
            }
        }
        else if (errorCode == 1)
        {
            // errorCode 1 is also what disconnect(1) passes when no network is available at start.
            detail = getString(R.string.err_sprt_req_socket);
        }
        else
        {
            detail = getString(R.string.err_sprt_req_other);
        }

        message = String.format("%s\n%s", title, detail);
        showFailed(message);
    }

    /**
     * 回答エラー
     * 
     * @param errorCode
     *            エラーコード
     * @param statusCode
     *            ステータスコード
     * @param ossError
     *            OSS独自エラーコード
     */
    public void failedAccept(int errorCode, int statusCode, int ossError)
    {
        // Same mapping as failedRequest but with accept strings; this 400 table has no 9000 entry,
        // so 400 with ossError 9000 gives err_sprt_res_ac_400_other.
        String message;
        String title = getString(R.string.err_sprt_res_ac_title);
        String detail;

        if (errorCode == 0)
        {
            switch (statusCode)
            {
                case 400:
                    switch (ossError)
                    {
                        case 3000:
                            detail = getString(R.string.err_sprt_res_ac_400_3000);
                            break;
                        case 3001:
                            detail = getString(R.string.err_sprt_res_ac_400_3001);
                            break;
                        case 4001:
                            detail = getString(R.string.err_sprt_res_ac_400_4001);
                            break;
                        case 4003:
                            detail = getString(R.string.err_sprt_res_ac_400_4003);
                            break;
                        case 5000:
                            detail = getString(R.string.err_sprt_res_ac_400_5000);
                            break;
                        case 5001:
                            detail = getString(R.string.err_sprt_res_ac_400_5001);
                            break;
                        default:
                            detail = getString(R.string.err_sprt_res_ac_400_other);
                            break;
                    }
                    break;
                case 403:
                    switch (ossError)
                    {
                        case 1000:
                            detail = getString(R.string.err_sprt_res_ac_403_1000);
                            break;
                        case 1001:
                            detail = getString(R.string.err_sprt_res_ac_403_1001);
                            break;
                        default:
                            detail = getString(R.string.err_sprt_res_ac_403_other);
                            break;
                    }
                    break;
                default:
                    detail = getString(R.string.err_sprt_res_ac_other);
                    break;
            }
        }
        else if (errorCode == 1)
        {
            // Reached from disconnect(2) as well as from an accept task that failed with error
            // code 1.
            detail = getString(R.string.err_sprt_res_ac_socket);
        }
        else
        {
            detail = getString(R.string.err_sprt_res_ac_other);
        }

        message = String.format("%s\n%s", title, detail);
        showFailed(message);
    }

    /**
     * 証明書エラー
     * 
     * @param errorCode
     *            エラーコード
     * @param statusCode
     *            ステータスコード
     * @param ossError
     *            OSS独自エラーコード
     */
    public void failedCertificate(int errorCode, int statusCode, int ossError)
    {
        // Certificate errors use a smaller 400 table (3000 and 4005) and the same 403 codes; for
        // example status 400 with ossError 3001 gives err_certif_400_other.
        String message;
        String title = getString(R.string.err_certif_title);
        String detail;

        if (errorCode == 0)
        {
            switch (statusCode)
            {
                case 400:
                    switch (ossError)
                    {
                        case 3000:
                            detail = getString(R.string.err_certif_400_3000);
                            break;
                        case 4005:
                            detail = getString(R.string.err_certif_400_4005);
                            break;
                        default:
                            detail = getString(R.string.err_certif_400_other);
                            break;
                    }
                    break;
                case 403:
                    switch (ossError)
                    {
                        case 1000:
                            detail = getString(R.string.err_certif_403_1000);
                            break;
                        case 1001:
                            detail = getString(R.string.err_certif_403_1001);
                            break;
                        default:
                            detail = getString(R.string.err_certif_403_other);
                            break;
                    }
                    break;
                default:
                    detail = getString(R.string.err_certif_other);
                    break;
            }
        }
        else if (errorCode == 1)
        {
            detail = getString(R.string.err_certif_socket);
        }
        else
        {
            detail = getString(R.string.err_certif_other);
        }

        message = String.format("%s\n%s", title, detail);
        showFailed(message);
    }

    /**
     * ネットワーク切断
     * 
     * @param state
     */
    public void disconnect(int state)
    {
        Log.d(TAG, "disconnect");

        // state is the connect type: 0 shows the plain disconnected message, while 1 and 2 reuse
        // the request and accept builders with errorCode 1 so the socket text appears under the
        // matching title; other values do nothing and leave the connecting screen up.
        switch (state)
        {
            case 0:
                showFailed(getString(R.string.network_disconnected_message));
                break;
            case 1:
                failedRequest(1, -1, -1);
                break;
            case 2:
                failedAccept(1, -1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * 接続有効期限切れ
     */
    public void expired()
    {
        Log.d(TAG, "expired");

        // Called by ConnectingFragment when its countdown reaches the timeout.
        showFailed(getString(R.string.time_limit_connection_message));
    }

    /**
     * 接続拒否
     */
    public void reject()
    {
        Log.d(TAG, "reject");

        // Called from onNewIntent when a refuse push matches the current destination number.
        showFailed(getString(R.string.support_rejected_message));
    }

    /**
     * 再実行
     */
    public void retry()
    {
        Log.d(TAG, "retry");

        // Cleared because the new attempt has not been answered yet.
        _succeedsServerResponse = false;

        //ボタンを表示
        setButtonVisible(true);

        // A fresh ConnectingFragment replaces the failure screen, so the countdown starts again
        // from zero with its own counter.
        Fragment connectFragment = ConnectingFragment.getInstance((_reqInfo != null) ? _reqInfo.getDestNumber() : null);
        getFragmentManager().beginTransaction().replace(R.id.layout_content, connectFragment, FRAGMENT_TAG).commit();

        // For type 1 this restarts the ringtone that showFailed had paused, and sends again or
        // re-arms the deferred flag.
        startSupport(_typeId, _reqInfo);
    }

    /**
     * 失敗画面表示
     * 
     * @param message
     */
    private void showFailed(String message)
    {
        // Stop ringtone
        stopRingtone();

        // The cancel controls are hidden because the failure fragment has its own retry and back
        // buttons.
        setButtonVisible(false);
        // The countdown is halted at once so its pending tick cannot call expired() after the
        // failure screen is shown.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof ConnectingFragment)
        {
            ((ConnectingFragment) fragment).stopTimer();
        }
        Fragment failedFragment = FailedFragment.getInstance(message);
        // commitAllowingStateLoss lets the swap happen even when a task callback or new intent
        // triggers it after the activity state was saved, where commit() would throw.
        getFragmentManager().beginTransaction().replace(R.id.layout_content, failedFragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * ツールバータイトル取得
     * 
     * @param id
     *            PopupFragmentのタイプID
     * @return ツールバータイトル
     */
    private String getToolbarTitle(int id)
    {
        // 0 maps to the tab_onetime string, 1 to outgoing and 2 to incoming; any other id gives an
        // empty title.
        switch (id)
        {
            case 0:
                return getString(R.string.tab_onetime);
            case 1:
                return getString(R.string.outgoing);
            case 2:
                return getString(R.string.incoming);
            default:
                break;
        }
        return "";
    }

    /**
     * サポート接続
     * 
     * @param id
     *            PopupFragmentのタイプID
     * @param reqInfo
     *            リクエスト情報
     */
    private void startSupport(int id, RequestInfo reqInfo)
    {
        // ネットワークチェック
        if (!DeviceUtils.isConnected(getApplicationContext()))
        {
            // Without a network the matching failure screen is shown and nothing is sent; _typeId
            // equals id for both callers.
            disconnect(_typeId);
            return;
        }

        switch (id)
        {
            // Type 1 starts sound and vibration before sending so they run while waiting; the
            // request needs a receipt number, and without one _needsRequest makes onNewIntent send
            // it later.
            case 1:
            {
                // Ringtone
                startRingtone();

                // サポートリクエスト発信
                // レシートNo.が取得された場合は発信を、そうでない場合には次回取得時に発信
                if (reqInfo.getReceiptNumber() != null)
                {
                    supportRequestSend(reqInfo);
                }
                else
                {
                    _needsRequest = true;
                }
            }
                break;
            case 2:
            {
                // サポートリクエストの種別を判別
                String pushType = reqInfo.getPushType();

                // For type 2 the push type picks the call: "call" sends an accept, deferred like
                // type 1 when the receipt number is missing, and "call-win" fetches the
                // certificate key; other push types, and type 0, send nothing.
                switch (pushType)
                {
                    case "call":
                        if (reqInfo.getReceiptNumber() != null)
                        {
                            supportAcceptSend(reqInfo);
                        }
                        else
                        {
                            _needsResponse = true;
                        }
                        break;
                    case "call-win":
                        certificateKeySend(reqInfo);
                        break;
                }
            }
                break;

        }
    }

    /**
     * サポートリクエスト送信
     * 
     * @param reqInfo
     *            リクエスト情報
     */
    private void supportRequestSend(RequestInfo reqInfo)
    {
        Log.d(TAG, "supportRequestSend");

        // FLAG_DEBUGGABLE has the value 2, so this test holds only for debuggable builds and
        // request details are logged only there.
        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 2)
        {
            Log.d(TAG, String.format("code=%s, id=%s", reqInfo.getCompanyCode(), reqInfo.getUserId()));
            Log.d(TAG, String.format("srcNumber=%s, destNumber=%s, receiptNumber=%s", reqInfo.getSrcNumber(),
                    reqInfo.getDestNumber(), reqInfo.getReceiptNumber()));
            Log.d(TAG, "regID=" + reqInfo.getRegistrationId());
        }

        // The task reports back through onResponse with FLAG_SUPPORT_REQUEST; the server URL comes
        // from the application object.
        new SupportRequestTask(this, ((RedHorseApplication) getApplication()).getSecondSightServerURL(), reqInfo)
                .execute();
    }

    /**
     * サポートアクセプト送信
     * 
     * @param reqInfo
     *            リクエスト情報
     */
    private void supportAcceptSend(RequestInfo reqInfo)
    {
        Log.d(TAG, "supportAcceptSend");

        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 2)
        {
            Log.d(TAG, String.format("code=%s, id=%s", reqInfo.getCompanyCode(), reqInfo.getUserId()));
            Log.d(TAG, String.format("srcNumber=%s, destNumber=%s, receiptNumber=%s", reqInfo.getSrcNumber(),
                    reqInfo.getDestNumber(), reqInfo.getReceiptNumber()));
            Log.d(TAG, "regID=" + reqInfo.getRegistrationId());
        }

        // Its reply arrives in onResponse under FLAG_SUPPORT_ACCEPT.
        new SupportAcceptTask(this, ((RedHorseApplication) getApplication()).getSecondSightServerURL(), reqInfo)
                .execute();
    }

    /**
     * 証明書キー送信
     * 
     * @param reqInfo
     *            リクエスト情報
     */
    private void certificateKeySend(RequestInfo reqInfo)
    {
        Log.d(TAG, "certificateKeySend");

        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 2)
        {
            Log.d(TAG, String.format("code=%s, id=%s", reqInfo.getCompanyCode(), reqInfo.getUserId()));
            Log.d(TAG, String.format("srcNumber=%s, destNumber=%s, receiptNumber=%s", reqInfo.getSrcNumber(),
                    reqInfo.getDestNumber(), reqInfo.getReceiptNumber()));
            Log.d(TAG, "regID=" + reqInfo.getRegistrationId());
        }

        // Its reply arrives under FLAG_CERTIFICATE_KEY, and on success the certificates it returns
        // close this screen.
        new CertificateKeyTask(this, ((RedHorseApplication) getApplication()).getSecondSightServerURL(), reqInfo)
                .execute();
    }

    /**
     * リングトーン開始
     */
    private void startRingtone()
    {
        Log.d(TAG, "startRingtone");

        // Returns early when already playing, so a second start neither restarts the tone nor
        // creates another player.
        if (_mediaPlayer != null && _mediaPlayer.isPlaying())
        {
            return;
        }

        // Vibrate
        final long[] pattern = { 500, 1000 };
        // With repeat index 0 the pattern {500, 1000} waits 500 ms, vibrates 1000 ms and loops
        // from the start until cancel() is called.
        _vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        _vibrator.vibrate(pattern, 0);

        // Ring tone
        if (_mediaPlayer == null)
        {
            // The player is created once and reused; stopRingtone only pauses it, and onDestroy
            // releases it.
            _mediaPlayer = MediaPlayer.create(this, R.raw.ring_tone);
            _mediaPlayer.setLooping(true);
        }
        _mediaPlayer.start();
    }

    /**
     * リングトーン終了
     */
    private void stopRingtone()
    {
        Log.d(TAG, "stopRingtone");

        //バイブレータをストップ
        if (_vibrator != null)
        {
            // The reference is dropped so a second stop skips the vibrator and the next start
            // fetches it again.
            _vibrator.cancel();
            _vibrator = null;
            Log.d(TAG, "stop vibrator");
        }

        //リングトーンを再生しているプレイヤがあるか判定、あれば停止
        if (_mediaPlayer != null && _mediaPlayer.isPlaying())
        {
            // Pausing and seeking to 0 instead of stopping keeps the player usable, so the next
            // startRingtone replays the tone from the beginning.
            _mediaPlayer.pause();
            _mediaPlayer.seekTo(0);
            Log.d(TAG, "stop ring tone");
        }
    }

    private boolean isShowConnecting()
    {
        // Deferred sends in onNewIntent use this check to run only while the connecting screen,
        // not the failure screen, is current.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        return (fragment instanceof ConnectingFragment);
    }

    /**
     * 接続中Fragment
     * 
     */
    public static class ConnectingFragment extends Fragment
    {
        private static final String TAG = ConnectingFragment.class.getName();

        /**
         * Argument key for the destination number shown on the screen.
         */
        private static final String DEST_NUMBER = "dest_number";

        /** 矢印移動量 */
        private static final int ANIMATION_COORD = 40;

        /** 矢印移動時間 */
        private static final int ANIMATION_TIME = 1000;

        /**
         * These references are replaced each time getViewCondition inflates a new layout, so timer
         * and arrows update the views currently shown.
         */
        private TextView _textDestNumber = null;
        private TextView _textTimer = null;
        private ImageView _leftArrow = null;
        private ImageView _rightArrow = null;

        /** タイムアウト時間 */
        private int TIMEOUT = -1;

        /** タイマ停止フラグ */
        private boolean _stopTimer = true;

        //アニメーション(左用外向き)
        private TranslateAnimation _outwardLeft = null;

        //アニメーション(右用外向き)
        private TranslateAnimation _outwardRight = null;

        //アニメーション(左用内向き)
        private TranslateAnimation _inwardLeft = null;

        //アニメーション(右用内向き)
        private TranslateAnimation _inwardRight = null;

        /**
         * インスタンスを取得する。
         * 
         * @param destNumber
         *            着信先番号
         * @return ConnectingFragment
         */
        public static Fragment getInstance(String destNumber)
        {
            // The timer starts here, before the fragment is attached; its first tick is posted one
            // second later on a Handler bound to the creating thread's looper.
            ConnectingFragment instance = new ConnectingFragment();
            Bundle arguments = new Bundle();
            arguments.putString(DEST_NUMBER, destNumber);

            instance.setArguments(arguments);
            instance.startTimer();
            return instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Retained across activity recreation, so the same instance with its running counter
            // and animations is kept.
            setRetainInstance(true);

            // TIMEOUT stays -1 until this resource value is loaded; setTimer and each tick compare
            // against it.
            TIMEOUT = getResources().getInteger(R.integer.connect_time_expired_seconds);

            //1秒間でCOORDだけ移動する(左用外向き)
            _outwardLeft = new TranslateAnimation(0, -ANIMATION_COORD, 0, 0);
            // Each animation lasts 1000 ms, the same as a timer tick, and moves 40 pixels; outward
            // ones start at the rest position and inward ones end there, so alternating them
            // swings the arrows out and back.
            _outwardLeft.setDuration(ANIMATION_TIME);

            //1秒間でCOORDだけ移動する(右用外向き)
            _outwardRight = new TranslateAnimation(0, ANIMATION_COORD, 0, 0);
            _outwardRight.setDuration(ANIMATION_TIME);

            //1秒間でCOORDだけ移動する(左用内向き)
            _inwardLeft = new TranslateAnimation(-ANIMATION_COORD, 0, 0, 0);
            _inwardLeft.setDuration(ANIMATION_TIME);

            //1秒間でCOORDだけ移動する(右用内向き)
            _inwardRight = new TranslateAnimation(ANIMATION_COORD, 0, 0, 0);
            _inwardRight.setDuration(ANIMATION_TIME);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            Log.d(TAG, "onCreateView()");

            // The inflated content is wrapped in a FrameLayout so onConfigurationChanged can swap
            // the inner view without replacing the fragment's root view.
            FrameLayout layout = new FrameLayout(getActivity().getApplicationContext());
            View view = getViewCondition(inflater);
            layout.addView(view);
            Log.d(TAG, "FrameLayout: " + layout);

            return layout;
        }

        /*
         * (非 Javadoc)
         * 
         * @see android.app.Fragment#onDestroy()
         */
        @Override
        public void onDestroy()
        {
            // タイマー停止
            stopTimer();

            // Stopping the timer ends the tick chain, since the next run sees _stopTimer and does
            // not post again.
            super.onDestroy();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig)
        {
            Log.d(TAG, "onConfigurationChanged");

            // Runs only when the activity receives configuration changes itself; the inner view is
            // re-inflated so resources for the new configuration are used, and the field
            // references move to the new views.
            FrameLayout layout = (FrameLayout) getView();
            layout.removeAllViews();

            LayoutInflater presentInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View presentLayout = getViewCondition(presentInflater);
            layout.addView(presentLayout);

            super.onConfigurationChanged(newConfig);
        }

        /** タイマを開始する。 */
        public void startTimer()
        {
            // Each call posts another tick; the counter lives in _run, so it continues from its
            // current value rather than from zero.
            _stopTimer = false;
            _handler.postDelayed(_run, 1000);
        }

        /** タイマを終了する。 */
        public void stopTimer()
        {
            // Only sets the flag; a tick already posted still runs once and then returns without
            // posting again.
            _stopTimer = true;
        }

        /** ハンドラー */
        private final Handler _handler = new Handler();

        /** Runnable */
        private final Runnable _run = new Runnable()
        {
            // Seconds elapsed for this fragment instance; a new fragment from retry() starts again
            // at 0.
            private int _currentTime = 0;

            @Override
            public void run()
            {
                if (_stopTimer)
                {
                    return;
                }

                // The count goes up before the display, so the text after the first tick shows
                // TIMEOUT - 1.
                _currentTime++;

                Log.i(TAG, "Left " + _currentTime + " sec.");

                setTimer(_currentTime);

                // At exactly TIMEOUT the chain ends without reposting and the activity shows its
                // expiry screen; before that the arrows move and the next tick is posted one
                // second ahead.
                if (_currentTime == TIMEOUT)
                {
                    // 接続中に既定の時間をオーバーしたときの処理
                    Activity activity = getActivity();
                    // The instanceof check also skips the call when the fragment is detached and
                    // getActivity() returns null.
                    if (activity instanceof ConnectActivity)
                    {
                        ((ConnectActivity) activity).expired();
                    }
                }
                else
                {
                    animationArrow(_currentTime);
                    _handler.postDelayed(_run, 1000);
                }
            }
        };

        /**
         * Inflated with no parent; the caller adds the result to the wrapping FrameLayout.
         */
        private View getViewCondition(LayoutInflater inflater)
        {
            // ViewをXMLから生成
            View view = inflater.inflate(R.layout.view_connecting, null);

            _textDestNumber = (TextView) view.findViewById(R.id.text_dest_number);
            _textTimer = (TextView) view.findViewById(R.id.text_timer);
            _leftArrow = (ImageView) view.findViewById(R.id.arrow_left);
            _rightArrow = (ImageView) view.findViewById(R.id.arrow_right);

            // パラメータ取得
            Bundle arguments = getArguments();

            // The label is the access_point string followed by the number, or empty when no number
            // was given.
            String text = "";
            if ((arguments != null) && (arguments.getString(DEST_NUMBER) != null))
            {
                text = getString(R.string.access_point) + arguments.getString(DEST_NUMBER);
            }

            _textDestNumber.setText(text);
            return view;
        }

        private void setTimer(int count)
        {
            if (_textTimer != null)
            {
                // d is the remaining seconds shown as minutes and seconds; for example with
                // TIMEOUT 90 and count 5, d is 85 and the text is 01:25.
                int d = (TIMEOUT - count);

                String str = String.format("%02d:%02d", d / 60, d % 60);
                _textTimer.setText(str);
            }
        }

        private void animationArrow(int time)
        {
            // Before the view exists there is nothing to animate, so early ticks only count.
            if (_leftArrow == null || _rightArrow == null)
            {
                return;
            }

            //1秒毎のアニメーション(外向き)
            if (time % 2 == 1)
            {
                // Odd seconds swing the arrows outward and even seconds bring them back, so second
                // 1 is outward and second 2 inward.
                _leftArrow.startAnimation(_outwardLeft);
                _rightArrow.startAnimation(_outwardRight);
            }
            //1秒毎のアニメーション(内向き)
            else
            {
                _leftArrow.startAnimation(_inwardLeft);
                _rightArrow.startAnimation(_inwardRight);
            }
        }
    }

    /**
     * 接続失敗Fragment
     * 
     */
    public static class FailedFragment extends Fragment
    {
        private static final String TAG = FailedFragment.class.getName();

        /**
         * Argument key for the full title-and-detail message built by showFailed.
         */
        public static final String TEXT_ERROR = "text_error";

        private TextView _textError = null;
        private Button _btnRetry = null;
        private Button _btnCancel = null;

        /**
         * インスタンスを取得する。
         * 
         * @param textError
         *            エラーメッセージ
         * @return FailedFragment
         */
        public static Fragment getInstance(String textError)
        {
            FailedFragment instance = new FailedFragment();
            Bundle arguments = new Bundle();
            arguments.putString(TEXT_ERROR, textError);

            instance.setArguments(arguments);
            return instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Retained like ConnectingFragment, so the same instance and its message arguments are
            // kept across activity recreation.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            Log.d(TAG, "onCreateView()");

            // Wrapped like ConnectingFragment so a configuration change can replace only the inner
            // view.
            FrameLayout layout = new FrameLayout(getActivity().getApplicationContext());
            View view = getViewCondition(inflater);
            layout.addView(view);
            Log.d(TAG, "FrameLayout: " + layout);

            return layout;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig)
        {
            Log.d(TAG, "onConfigurationChanged");

            FrameLayout layout = (FrameLayout) getView();
            // The re-inflated view_failed gets its text and both click listeners set again by
            // getViewCondition.
            layout.removeAllViews();

            LayoutInflater presentInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View presentLayout = getViewCondition(presentInflater);
            layout.addView(presentLayout);

            super.onConfigurationChanged(newConfig);
        }

        private View getViewCondition(LayoutInflater inflater)
        {
            // ViewをXMLから生成
            View view = inflater.inflate(R.layout.view_failed, null);

            _textError = (TextView) view.findViewById(R.id.text_error);

            // パラメータ取得
            Bundle arguments = getArguments();

            String text = "";
            if ((arguments != null) && (arguments.getString(TEXT_ERROR) != null))
            {

                text = arguments.getString(TEXT_ERROR);
            }

            _textError.setText(text);

            // 再試行ボタン
            _btnRetry = (Button) view.findViewById(R.id.btn_retry);
            // Retry goes back to the activity, which swaps in a new ConnectingFragment and starts
            // the support call again.
            _btnRetry.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 再試行の処理
                    Activity activity = getActivity();
                    if (activity instanceof ConnectActivity)
                    {
                        ((ConnectActivity) activity).retry();
                    }
                }
            });

            // 戻るボタン
            _btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            // Back mirrors the activity's own cancel button: the cancel result with SUCCESS is set
            // before the activity finishes.
            _btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 戻るボタンの処理
                    Activity activity = getActivity();
                    if (activity instanceof ConnectActivity)
                    {
                        ((ConnectActivity) activity).setCancelResult();
                    }
                    activity.finish();
                }
            });

            return view;
        }
    }
}
