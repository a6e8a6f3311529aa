/*
 * Runs the login screen: it reads company code, user id and password, then drives a chain of
 * server tasks from onResponse (login, optional FCM registration, API key, device registration),
 * each started only when the previous one answered HTTP 200. _reqInfo is built on the login click
 * and filled along the chain with unique id, cookie, registration id, API key and connection
 * number. It is then handed to the application object, partly saved to default SharedPreferences,
 * and the screen finishes with RESULT_OK. Failures become dialogs: show helpers pack a Bundle and
 * send a WHAT_ code that handleUIEvent turns into a fragment, and the dialog callbacks onAccept
 * and onDismiss restart login or open another screen. When cached items exist and the typed user
 * id differs from the saved one, a warning is shown first, and accepting it deletes the cache
 * before logging in.
 */
package jp.co.telvezo.redhorse.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.AlertDialogFragment;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.redhorse.gadget.DialogMessageHelper;
import jp.co.telvezo.redhorse.gadget.FeatureXmlParser;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.ApiKeyTask;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.DeviceRegisterTask;
import jp.co.telvezo.redhorse.net.task.FcmRegisterTask;
import jp.co.telvezo.redhorse.net.task.LoginTask;
import jp.co.telvezo.redhorse.util.FileUtils;
import jp.co.telvezo.redhorse.util.PushUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

/**
 * ログイン画面アクティビティ
 */
public class LoginActivity extends CustomActivity implements View.OnClickListener,
        BaseTask.ICallback, InquireDialogFragment.ICallback, TextWatcher {

    /** デバッグ用タグ */
    private static final String TAG = "LoginActivity";

    /** UIイベント定数 */
    private static final int WHAT_SHOW_PROGRESS = 1;
    /**
     * The show helpers pass these WHAT_ codes to sendUIEvent, and handleUIEvent switches on the
     * same codes, each mapping to one dialog type.
     */
    private static final int WHAT_SHOW_RETRY = 2;
    private static final int WHAT_SHOW_FAILED = 3;
    private static final int WHAT_SHOW_NETWORK_ERROR_FAILED = 4;
    private static final int WHAT_SHOW_OTHER_USERS = 5;

    /** DialogFragmentタグ */
    private static final String DLG_TAG_PROGRESS = "progress";
    /**
     * The same tag comes back in onAccept, onReject and onDismiss to tell which dialog the user
     * answered, and isDlgFragmentShowing checks it to avoid showing a dialog twice.
     */
    private static final String DLG_TAG_RETRY = "retry";
    private static final String DLG_TAG_FAILED = "failed";
    private static final String DLG_TAG_NETWORK_ERROR_FAILED = "network_failed";
    private static final String DLG_TAG_OTHER_USERS = "other_users";

    /** DialogFragmentのBundleキー */
    private static final String DLG_HANDLE_KEY_MSG = "msg";

    /** 入力フィールド */
    private EditText _editCode = null;
    private EditText _editId = null;
    private EditText _editPasswd = null;

    /** ボタンフィールド */
    private Button _btnLogin = null;
    private Button _btnCancel = null;

    /** ログイン日 */
    private String _loginDate;

    /** リクエスト情報フィールド */
    private RequestInfo _reqInfo = null;
    private String taskRecord = "true";

    /**
     * アクティビティ生成
     * @param savedInstanceState インスタンス状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // コンテントビューをセット
        setContentView(R.layout.activity_login);

        // ActionBarのロゴ・ホーム・タイトルを表示しない
        ActionBar actionBar = getActionBar();
        // getActionBar can return null when the theme has no action bar, so the display flags are
        // set only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // 入力フィールド
        // - 企業コード
        _editCode = (EditText) findViewById(R.id.editText_code);
        // All three fields report to this activity's TextWatcher, so afterTextChanged re-evaluates
        // the login button after any edit.
        _editCode.addTextChangedListener(this);
        // - ユーザID
        _editId = (EditText) findViewById(R.id.editText_id);
        _editId.addTextChangedListener(this);
        // - パスワード
        _editPasswd = (EditText) findViewById(R.id.editText_passwd);
        _editPasswd.addTextChangedListener(this);

        // ログインボタン
        _btnLogin = (Button) findViewById(R.id.btn_login);
        _btnLogin.setOnClickListener(this);
        // The login button starts disabled and is enabled only once afterTextChanged sees all
        // three fields non-empty.
        _btnLogin.setEnabled(false);

        // キャンセルボタン
        _btnCancel = (Button) findViewById(R.id.btn_cancel);
        _btnCancel.setOnClickListener(this);
    }

    /**
     * UIイベント処理
     * @param what　イベント
     * @param args　引数
     */
    @Override
    protected void handleUIEvent(int what, Bundle args) {
        Log.d(TAG, "handleUIEvent");
        // イベント別に処理を行う
        switch (what) {
        // Each case creates a new fragment and shows it under its tag. Only the progress dialog is
        // non-cancelable, so it stays until a response path calls
        // dismissDlgFragment(DLG_TAG_PROGRESS).
        case WHAT_SHOW_PROGRESS:
            Log.d(TAG, DLG_TAG_PROGRESS);
            // 進捗ダイアログ処理
            String msg = args.getString(DLG_HANDLE_KEY_MSG);
            ProgressDialogFragment progressFragment = new ProgressDialogFragment();
            progressFragment.setCancelable(false);
            progressFragment.show(getFragmentManager(), DLG_TAG_PROGRESS, msg);
            break;
        case WHAT_SHOW_RETRY:
            Log.d(TAG, DLG_TAG_RETRY);
            // 再送ダイアログ処理
            InquireDialogFragment retryFragment = new InquireDialogFragment();
            retryFragment.setCancelable(true);
            // args carries the title and message set by showRetry; the same fragment class serves
            // the other-users warning, and the two are told apart by tag in onAccept.
            retryFragment.show(getFragmentManager(), DLG_TAG_RETRY, args, null);
            break;
        case WHAT_SHOW_FAILED:
            Log.d(TAG, DLG_TAG_FAILED);
            // 失敗ダイアログ処理
            AlertDialogFragment fdFragment = new AlertDialogFragment();
            fdFragment.setCancelable(true);
            // args holds title, message and ok_title from showFailed; ok_title is R.string.close
            // for login failures and 0 for the other helpers.
            fdFragment.show(getFragmentManager(), DLG_TAG_FAILED, args, null);
            break;
        case WHAT_SHOW_NETWORK_ERROR_FAILED:
            Log.d(TAG, DLG_TAG_FAILED);
        // 失敗ダイアログ処理
            AlertDialogFragment fdNetWorkErrFragment = new AlertDialogFragment();
            fdNetWorkErrFragment.setCancelable(true);
            // Uses its own tag so that onDismiss can recognise this dialog and open
            // TakingPicturesActivity when it closes.
            fdNetWorkErrFragment.show(getFragmentManager(), DLG_TAG_NETWORK_ERROR_FAILED, args, null);
            break;
        case WHAT_SHOW_OTHER_USERS:
        // 問い合わせダイアログ処理
            InquireDialogFragment otherUsersFragment = new InquireDialogFragment();
            otherUsersFragment.setCancelable(true);
            otherUsersFragment.show(getFragmentManager(), DLG_TAG_OTHER_USERS, args, null);
            break;
        default:
            break;
        }
    }

    /**
     * クリックイベント処理
     *
     * @param v クリックされたビュー
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        // イベント別に処理を行う
        switch (v.getId()) {
        // ---------------------------------
        // ログインボタン
        case R.id.btn_login:
            // インテントを取得
            Intent intent = getIntent();

            // リクエスト情報を更新
            _reqInfo = new RequestInfo(_editCode.getText().toString(), _editId.getText().toString(),
                    _editPasswd.getText().toString());

            // 他ユーザのキャッシュ警告が必要かの判定
            Context context = LoginActivity.this;
            // These preferences are written by writePreference after an earlier full registration;
            // on first run X-Oss-User-Id is absent and oldUserId is null.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String oldUserId = pref.getString("X-Oss-User-Id", null);
            // - キャッシュ数を取得
            DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
            // The cache count is scoped by the saved company code and operator id, with empty
            // strings used when either is missing.
            long cacheCount = databaseAdapter.getCacheCount(
                    pref.getString("X-Oss-Company-Code", ""),
                    pref.getString("X-Optimal-Remote-Operator-Id", ""));

            // - キャッシュがあって、かつ今回のユーザが変わった場合
            if ((cacheCount != 0) && !(_editId.getText().toString().equals(oldUserId))) {
                // 警告を出す。
                RedHorseApplication redHorseApplication = (RedHorseApplication) getApplication();
                // Before warning, it clears the task record flag, selects the out camera and
                // closes any progress dialog, the same three steps the login failure paths take.
                redHorseApplication.setTaskRecord(false);
                CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                dismissDlgFragment(DLG_TAG_PROGRESS);
                // Login is not started here; it runs only if the user accepts the warning in
                // onAccept. Example: saved user "a" with 2 cached items and "b" typed shows the
                // warning, while "a" typed, or 0 cached items, goes straight to login.
                showOtherUsersCacheWarning();
            } else {
                // ログインタスク
                LoginTask loginTask = new LoginTask(LoginActivity.this,
                        ((RedHorseApplication) getApplication()).getBaseServerURL(), _reqInfo, false);
                // The last argument is false here and true for the runs started from onAccept. The
                // task reports back through onProgress and through onResponse with
                // BaseTask.FLAG_LOGIN.
                loginTask.execute();
            }
            break;
            // ---------------------------------
            // キャンセルボタン
        case R.id.btn_cancel:
            // アクティビティ結果を設定
            setResult(Activity.RESULT_CANCELED, null);
            // 終了
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 進捗通知
     *
     * @param number 進捗コード
     */
    @Override
    public void onProgress(int number) {
        Log.d(TAG, "onProgress");
        // The progress number is ignored and every call shows the same login message; showProgress
        // drops calls while the dialog is already up.
        String msg = getString(R.string.progress_login);
        showProgress(msg);
    }

    /**
     * サーバーレスポンス通知イベント
     *
     * @param flag 結果フラグ
     * @param res レスポンス情報
     */
    @Override
    public void onResponse(int flag, ResponseInfo res) {

        Log.d(TAG, "onResponse: flag=" + flag);
        RedHorseApplication redHorseApplication = (RedHorseApplication) getApplication();
        // flag identifies which task answered. Successful cases start the next task, and failing
        // cases close the progress dialog and show an error.
        switch (flag) {

        // ---------------------------------
        // ログイン
        case BaseTask.FLAG_LOGIN:
            Log.d(TAG, "FLAG_LOGIN");
            // エラー有り?
            if (res.getErrorCode() == 0) {
                // ステータスコードを判定
                switch (res.getStatusCode()) {

                    // 成功
                case HttpURLConnection.HTTP_OK:
                    // The response is handed to FeatureXmlParser before getLoginClient is read.
                    FeatureXmlParser.setInputXml(res, getApplication());
                    // When the application reports no login client, an HTTP 200 login is still
                    // shown as a failure, using status 400 with remote code 3403.
                    if (!redHorseApplication.getLoginClient()) {
                        redHorseApplication.setTaskRecord(false);
                        CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        showLoginFailed(0, HttpURLConnection.HTTP_BAD_REQUEST, 3403);
                    } else {
                        // 固有IDを設定
                        _reqInfo.setUniqueId(res.getHeaderField("X-Optimal-Remote-Operator-Id"));
                        _reqInfo.setCookie(res.getHeaderField("Set-Cookie"));
                        // _loginDate keeps the server's Date header for startPushService after
                        // device registration, while the application's login date is the device
                        // clock formatted as yyyy/MM/dd HH:mm:ss.
                        _loginDate = res.getHeaderField("Date");
                        redHorseApplication = (RedHorseApplication) getApplication();
                        redHorseApplication.setLoginDate(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                        // FCM registration runs only when unique push is off and FCM is enabled;
                        // otherwise the chain goes straight to the API key request.
                        if (redHorseApplication.getUniquePush() == false && isFcmEnable() == true) {
                            FcmRegisterTask fcmRegisterTask = new FcmRegisterTask(LoginActivity.this, LoginActivity.this);
                            fcmRegisterTask.execute();
                        } else {
                            ApiKeyTask apiKeyTask = new ApiKeyTask(LoginActivity.this, redHorseApplication.getSecondSightServerURL(), _reqInfo);
                            apiKeyTask.execute();
                        }
                    }
                    break;

                    // 失敗
                default:
                    // For any non-200 login status, it resets the task record, selects the out
                    // camera and closes the progress dialog. It then picks the message from the
                    // status and the X-Optimal-Remote-Error-Code header.
                    redHorseApplication.setTaskRecord(false);
                    CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showLoginFailed(0, res.getStatusCode(),
                            res.getHeaderFieldInteger("X-Optimal-Remote-Error-Code"));
                    break;
                }
            } else {
                // A nonzero errorCode means the request itself failed, so status and remote code
                // are passed as -1 and only errorCode chooses the message.
                redHorseApplication.setTaskRecord(false);
                CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                dismissDlgFragment(DLG_TAG_PROGRESS);
                showLoginFailed(res.getErrorCode(), -1, -1);
            }
            break;
        // ---------------------------------
        // FCM登録
        case BaseTask.FLAG_FCM_REGISTER:
            Log.d(TAG, "FLAG_FCM_REGISTER");
            // エラー有り?
            if (res.getErrorCode() == 0
                    && res.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // On success the response body becomes the registration id sent with the later
                // requests.
                _reqInfo.setRegistrationId(res.getBody());
                ApiKeyTask apiKeyTask = new ApiKeyTask(LoginActivity.this, redHorseApplication.getSecondSightServerURL(), _reqInfo);
                apiKeyTask.execute();
            } else {
                // An FCM failure shows no error. The application switches to unique push, which
                // later makes device registration start the push service, and the chain continues
                // with the API key request anyway.
                redHorseApplication.setUniquePush(true);
                ApiKeyTask apiKeyTask = new ApiKeyTask(LoginActivity.this, redHorseApplication.getSecondSightServerURL(), _reqInfo);
                apiKeyTask.execute();
            }
            break;
        // ---------------------------------
        // APIキー取得
        case BaseTask.FLAG_API_KEY:
            Log.d(TAG, "FLAG_API_KEY");
            // エラー有り?
            if (res.getErrorCode() == 0) {
                // ステータスコードを判定
                switch (res.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    // The API key header is stored in _reqInfo, and device registration then
                    // starts with that same object.
                    _reqInfo.setApiKey(res.getHeaderField("X-Oss-Api-Key"));
                    DeviceRegisterTask deviceRegisterTask = new DeviceRegisterTask(getApplicationContext(), this,
                            redHorseApplication.getSecondSightServerURL(), _reqInfo);
                    deviceRegisterTask.execute();
                    break;
                default:
                    // Unlike login failures, API key and device registration failures only close
                    // the progress dialog; they do not reset the task record or the camera.
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showApiKeyFailed(0, res.getStatusCode(),
                            res.getHeaderFieldInteger("X-Oss-Error-Code"));
                    break;
                }
            }
            // エラー有り
            else {
                dismissDlgFragment(DLG_TAG_PROGRESS);
                showApiKeyFailed(res.getErrorCode(), -1, -1);
            }
            break;

        // ---------------------------------
        // 機器登録
        case BaseTask.FLAG_DEVICE_REGISTER:
            Log.d(TAG, "FLAG_DEVICE_REGISTER");
            // エラー有り?
            if (res.getErrorCode() == 0) {
                // ステータスコードを判定
                switch (res.getStatusCode()) {

                // 成功
                case HttpURLConnection.HTTP_OK:
                    _reqInfo.setConnectionNumber(res.getHeaderField("X-Oss-Connection-Number"));
                    String subscribeUrl = res.getHeaderField("X-Oss-Subscribe-Url");
                    Intent intent = new Intent();
                    // The destination number is copied from the request info the application
                    // already holds before _reqInfo replaces it, so that number carries over to
                    // the new login.
                    _reqInfo.setDestNumber(redHorseApplication.getRequestInfo().getDestNumber());
                    redHorseApplication.setRequestInfo(_reqInfo);
                    // Preferences are written only here, so the values onClick reads on the next
                    // login belong to the last user who completed device registration.
                    writePreference();
                    setResult(Activity.RESULT_OK, intent);
                    // The push service starts with the subscribe URL only when unique push is on
                    // or FCM is disabled; otherwise a null subscribe URL is saved.
                    if (redHorseApplication.getUniquePush() || isFcmEnable() == false) {
                        PushUtils.saveSubscribeUrl(subscribeUrl, redHorseApplication);
                        redHorseApplication.startPushService(_loginDate, subscribeUrl);
                    } else {
                        PushUtils.saveSubscribeUrl(null, redHorseApplication);
                    }
                    finish();
                    break;

                // 失敗
                default:
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showRegisterDeviceFailed(0, res.getStatusCode(),
                            res.getHeaderFieldInteger("X-Oss-Error-Code"));
                    break;
                }
            } else {
                dismissDlgFragment(DLG_TAG_PROGRESS);
                showRegisterDeviceFailed(res.getErrorCode(), -1, -1);
            }
            break;
        // ---------------------------------
        // 接続番号の再取得
        case BaseTask.FLAG_GET_CONNECTION_NUMBER:
            // This case checks only the status code, not errorCode. On failure it reuses the login
            // failure dialog with status -1, so errorCode 0 yields err_login_other and 1 yields
            // the socket message.
            if (res.getStatusCode() == HttpURLConnection.HTTP_OK) {
                _reqInfo.setConnectionNumber(res.getHeaderField("X-Oss-Connection-Number"));
                _reqInfo.setDestNumber(redHorseApplication.getRequestInfo().getDestNumber());
                redHorseApplication.setRequestInfo(_reqInfo);
                dismissDlgFragment(DLG_TAG_PROGRESS);
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                dismissDlgFragment(DLG_TAG_PROGRESS);
                showLoginFailed(res.getErrorCode(), -1, -1);
            }
            break;
        default:
            break;
        }
    }

    /**
     * OKボタン押下イベント
     *
     * @param tag DialogFragmentのタグ
     */
    @Override
    public void onAccept(String tag) {
        Log.d(TAG, "onAccept: " + tag);
        // 画面回転後に復元されたダイアログでは、入力欄からリクエスト情報を作り直す
        if (_reqInfo == null) {
            _reqInfo = new RequestInfo(_editCode.getText().toString(), _editId.getText().toString(),
                    _editPasswd.getText().toString());
        }
        // Tags other than retry and other-users are ignored, so accepting a plain failure dialog
        // does nothing here.
        switch (tag) {
        case DLG_TAG_RETRY:
            // ログインタスク
            LoginTask loginTask2 = new LoginTask(LoginActivity.this,
                    ((RedHorseApplication) getApplication()).getBaseServerURL(), _reqInfo, true);
            loginTask2.execute();
            break;
        case DLG_TAG_OTHER_USERS:
            // 他ユーザのキャッシュを削除する
            DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
            // Files are deleted first because their paths come from the rows that removeCacheAll
            // clears next.
            for (DatabaseAdapter.CacheItem item: databaseAdapter.getCacheAll()) {
                File cacheFile = new File(item.getCacheName());
                FileUtils.deleteFiles(cacheFile);
            }
            databaseAdapter.removeCacheAll();
            // ログインタスク
            LoginTask loginTask = new LoginTask(LoginActivity.this,
                    ((RedHorseApplication) getApplication()).getBaseServerURL(), _reqInfo, true);
            // Login then proceeds without rechecking the cache, so the warning is not shown again.
            loginTask.execute();
            break;
        default:
            break;
        }
    }

    /**
     * キャンセルボタン押下イベント
     *
     * @param tag DialogFragmentのタグ
     */
    @Override
    public void onReject(String tag) {
        // Declining any inquiry dialog does nothing, so the user stays on the form and can edit
        // the fields and log in again.
        Log.d(TAG, "onReject: " + tag);
    }

    @Override
    public void onDismiss(String _tag) {
        Log.d(TAG, "onDismiss: " + _tag);
        // Only the network error dialog acts on dismissal; it opens TakingPicturesActivity without
        // finishing this activity.
        switch (_tag) {
        case DLG_TAG_NETWORK_ERROR_FAILED:
            startActivity(new Intent(getApplicationContext(), TakingPicturesActivity.class));
            break;
        default:
            break;
        }
    }

    /**
     * テキスト入力処理
     *
     * @param s 全文字列
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do.
    }

    /**
     * テキスト変更処理
     *
     * @param s 変化後文字列
     * @param start 変化前メッセージ開始位置
     * @param before 変化前メッセージ文字数
     * @param count 変化文字数
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do.
    }

    /**
     * テキスト入力後処理
     *
     * @param s 変化後文字列
     */
    @Override
    public void afterTextChanged(Editable s) {
        // 全項目が入力済みの場合のみログインボタンを有効にする
        _btnLogin.setEnabled(!_editCode.getText().toString().isEmpty()
                && !_editId.getText().toString().isEmpty() && !_editPasswd.getText().toString().isEmpty());
    }

    /**
     * オプションメニュー生成
     *
     * @param menu メニューオブジェクト
     * @return 処理成否
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        // Returning true lets the menu inflated from R.menu.login be shown.
        return true;
    }

    /**
     * オプションメニュー選択項目処理
     *
     * @param item 選択されたメニュー項目のアイテム
     * @return 処理成否
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        switch (item.getItemId()) {
        // Server settings open without waiting for a result, while the QR scan uses
        // LobbyActivity.SCAN_QR_ACTIVITY so that onActivityResult can recognise its answer.
        case R.id.item_remote_server:
            // リモートサーバ設定
            startActivity(new Intent(this, ServerSettingActivity.class));
            ret = true;
            break;

        case R.id.item_remote_qr_scan:
            // QRコードスキャン
            Intent scanQrIntent = new Intent(this, ScanQrActivity.class);
            startActivityForResult(scanQrIntent, LobbyActivity.SCAN_QR_ACTIVITY);
            ret = true;
            break;

        default:
            // Unhandled items go to the superclass, and its return value is passed on.
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    /**
     * Activity結果受信処理
     *
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data 結果データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // スキャン結果取得
        if (LobbyActivity.SCAN_QR_ACTIVITY == requestCode && resultCode == Activity.RESULT_OK) {
            // A successful scan returns its Intent unchanged as this activity's result and
            // finishes, skipping the login chain. Cancelled scans or other request codes leave the
            // form open.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /** ********************************************************************** */
    /** * ダイアログ表示 */
    /** ********************************************************************** */

    /**
     * 進捗ダイアログを表示
     *
     * @param msg 表示メッセージ
     */
    private void showProgress(String msg) {
        // Returns early while a progress dialog with this tag is showing, so repeated onProgress
        // calls never stack dialogs.
        if (isDlgFragmentShowing(DLG_TAG_PROGRESS)) {
            return;
        }

        Bundle args = new Bundle();
        args.putString(DLG_HANDLE_KEY_MSG, msg);

        sendUIEvent(WHAT_SHOW_PROGRESS, args);
    }

    /**
     * ログイン時再送ダイアログを表示
     */
    private void showRetry() {
        // 既に表示中なら表示しない
         if (isDlgFragmentShowing(DLG_TAG_RETRY)) {
             // Prevents a second retry dialog when one is already on screen.
             return;
         }
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.err_login_title));
        // The message is the 400/3401 text, because showLoginFailed calls this only for that
        // combination.
        args.putString("message", getString(R.string.err_login_400_3401));
        sendUIEvent(WHAT_SHOW_RETRY, args);
    }

    /**
     * FCM登録失敗ダイアログを表示
     *
     * @param errorCode エラーコード
     */
    private void showFcmFailed(int errorCode) {
        // errorCode 1 selects the socket message and any other value the generic one; the title
        // and label 0 go to showFailed.
        String msg = errorCode == 1 ?
                this.getString(R.string.err_reg_fcm_socket) : this.getString(R.string.err_reg_fcm_other);

        showFailed(this.getString(R.string.err_reg_fcm_title), msg, 0);
    }
    /**
     * ログイン処理失敗ダイアログを表示
     *
     * @param errorCode エラーコード
     * @param statusCode ステータスコード
     * @param remoteErrorCode エラーコード
     */
    private void showLoginFailed(int errorCode, int statusCode, int remoteErrorCode) {
        String title = getString(R.string.err_login_title);
        String msg;

        // The message is chosen in layers: errorCode first, then HTTP status, then remote code.
        // Example: errorCode 0 with 400/3401 shows the retry dialog and returns early, 400 with an
        // unlisted code gives err_login_400_other, and errorCode 1 gives the socket message.
        if (errorCode == 0) {
            // HTTPレベルのエラー
            // ステータスコードを判定
            switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                switch (remoteErrorCode) {
                case 3401:
                    showRetry();
                    return;
                case 3402:
                    msg = getString(R.string.err_login_400_3402);
                    break;
                case 3403:
                    msg = getString(R.string.err_login_400_3403);
                    break;
                case 3407:
                    msg = getString(R.string.err_login_400_3407);
                    break;
                case 3408:
                    msg = getString(R.string.err_login_400_3408);
                    break;
                default:
                    msg = getString(R.string.err_login_400_other);
                    break;
                }
                break;
            // A 403 status ignores the remote code and always uses the same message.
            case HttpURLConnection.HTTP_FORBIDDEN:
                msg = getString(R.string.err_login_403);
                break;
            default:
                msg = getString(R.string.err_login_other);
                break;
            }
        } else {
            // ネットワークレベルのエラー
            msg = (errorCode == 1
                    ? getString(R.string.err_login_socket)
                    : getString(R.string.err_login_other));
        }

        // Only login failures pass R.string.close as the button label. err_login_socket is not
        // among the texts showFailed compares, so this socket message does not trigger the network
        // error dialog.
        showFailed(title, msg, R.string.close);
    }
    /**
     * APIKEY取得失敗ダイアログを表示
     *
     * @param errorCode エラーコード
     * @param statusCode ステータスコード
     * @param remoteErrorCode エラーコード
     */
    private void showApiKeyFailed(int errorCode, int statusCode, int remoteErrorCode) {
        String title = getString(R.string.err_api_key_title);
        String msg;

        // Uses the same layering as showLoginFailed: 400 splits on remote codes 3000 and 4001, any
        // other status gives err_api_key_other, and so does any errorCode other than 1.
        if (errorCode == 0) {
            // HTTPレベルのエラー
            // ステータスコードを判定
            switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // 各種エラーコード
                switch (remoteErrorCode) {
                case 3000:
                    msg = getString(R.string.err_api_key_400_3000);
                    break;

                case 4001:
                    msg = getString(R.string.err_api_key_400_4001);
                    break;

                default:
                    msg = getString(R.string.err_api_key_400_other);
                    break;
                }
                break;
            default:
                msg = getString(R.string.err_api_key_other);
                break;
            }
        } else {
            // ネットワークレベルのエラー
            msg = (errorCode == 1
                    ? getString(R.string.err_api_key_socket)
                    : getString(R.string.err_api_key_other));
        }

        showFailed(title, msg, 0);
    }

    /**
     * 機器登録取得失敗ダイアログを表示
     *
     * @param errorCode エラーコード
     * @param statusCode ステータスコード
     * @param remoteErrorCode エラーコード
     */
    private void showRegisterDeviceFailed(int errorCode, int statusCode, int remoteErrorCode) {
        String title = getString(R.string.err_reg_dev_title);
        String msg;

        if (errorCode == 0) {
            // HTTPレベルのエラー
            // ステータスコードを判定
            switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // 各種エラーコード
                switch (remoteErrorCode) {

                case 3000:
                    msg = getString(R.string.err_reg_dev_400_3000);
                    break;

                case 4001:
                    msg = getString(R.string.err_reg_dev_400_4001);
                    break;

                default:
                    msg = getString(R.string.err_reg_dev_400_other);
                    break;
                }
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                switch (remoteErrorCode) {
                case 1000:
                    msg = getString(R.string.err_reg_dev_403_1000);
                    break;
                case 1001:
                    msg = getString(R.string.err_reg_dev_403_1001);
                    break;
                default:
                    msg = getString(R.string.err_reg_dev_403_other);
                    break;
                }
                break;
            default:
                msg = getString(R.string.err_reg_dev_other);
                break;
            }
        } else {
            // ネットワークレベルのエラー
            msg = (errorCode == 1
                    ? getString(R.string.err_reg_dev_socket)
                    : getString(R.string.err_reg_dev_other));
        }

        showFailed(title, msg, 0);
    }

    /**
     * 失敗ダイアログを表示
     *
     * @param title タイトル
     * @param msg 表示メッセージ
     * @param label ボタンラベル
     */
    private void showFailed(String title, String msg, int label) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", msg);
        // ok_title carries the button label resource id; every helper except showLoginFailed
        // passes 0.
        args.putInt("ok_title", label);

        // The dialog type is chosen by comparing the message text with the FCM, API key and device
        // socket strings. A match gets the network error dialog, whose dismissal opens
        // TakingPicturesActivity.
        if (msg.equals(getString(R.string.err_reg_fcm_socket)) ||
                msg.equals(getString(R.string.err_api_key_socket)) ||
                 msg.equals(getString(R.string.err_reg_dev_socket))
                 ) {
            sendUIEvent(WHAT_SHOW_NETWORK_ERROR_FAILED, args);
        } else {
            sendUIEvent(WHAT_SHOW_FAILED, args);
        }
    }

    private void showOtherUsersCacheWarning() {
        // Title and message come from DialogMessageHelper; the dialog's tag lets onAccept clear
        // the cache and then log in.
        Bundle args = DialogMessageHelper.makeArgsForOtherUsersCacheWarning(this);
        sendUIEvent(WHAT_SHOW_OTHER_USERS, args);
    }

    /**
     *
     * @return FCM登録が有効か否か
     */
    private boolean isFcmEnable() {
        RedHorseApplication redHorseApplication = (RedHorseApplication) getApplication();
        // Reads the FCM switch from the application object; onResponse checks it both before FCM
        // registration and when deciding whether to start push.
        return redHorseApplication.isFcmEnable();
    }

    /**
     * ログイン情報を永続化する。
     */
    private void writePreference() {
        Log.d(TAG, "writePreference");
        Context context = LoginActivity.this;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stores company code, user id, password and API key under these keys; onClick reads back
        // X-Oss-User-Id and X-Oss-Company-Code on the next login.
        editor.putString("X-Oss-Company-Code", _reqInfo.getCompanyCode());
        editor.putString("X-Oss-User-Id", _reqInfo.getUserId());
        editor.putString("X-Oss-Password", _reqInfo.getPassword());
        editor.putString("X-Oss-Api-Key", _reqInfo.getApiKey());
        // apply updates memory at once and writes to disk in the background, so the finish that
        // follows does not wait for the disk write.
        editor.apply();
    }
}
