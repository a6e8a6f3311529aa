/*
 * Scans a QR code and uses the scanned auth code to run a chain of asynchronous server tasks that
 * log the device in. The chain is decryption, then login, then an optional FCM registration, then
 * an API key request, then device registration. Each task reports back to onResponse under a flag.
 * That handler fills the shared _reqInfo from response headers and starts the next task. On a
 * failure it dismisses the progress dialog and posts a dialog code through sendUIEvent to
 * handleUIEvent; the dialog callbacks then restart scanning or resume the chain. closeActivity
 * sets the result, which names the next screen, chosen from the task-record flag and the decrypted
 * auto-call data.
 */
package jp.co.telvezo.redhorse.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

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
import jp.co.telvezo.redhorse.gadget.ScanQrCameraView;
import jp.co.telvezo.redhorse.gadget.SettingAdapter;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.ApiKeyTask;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.DecryptionTask;
import jp.co.telvezo.redhorse.net.task.DeviceRegisterTask;
import jp.co.telvezo.redhorse.net.task.FcmRegisterTask;
import jp.co.telvezo.redhorse.net.task.LoginTask;
import jp.co.telvezo.redhorse.util.FileUtils;
import jp.co.telvezo.redhorse.util.PushUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three callback interfaces feed this activity: task progress and results from BaseTask, button
 * and dismiss events from the dialog fragments, and decoded strings and rotation events from
 * ScanQrCameraView.
 */
public class ScanQrActivity
        extends CustomActivity
        implements BaseTask.ICallback
        , InquireDialogFragment.ICallback
        , ScanQrCameraView.ICallBack{

    private static final String TAG = "ScanQrActivity";
    /**
     * Each dialog tag is used to show its fragment and to test isDlgFragmentShowing. It comes back
     * as the tag argument of onAccept, onReject and onDismiss, where the switch statements branch
     * on it.
     */
    private static final String DLG_TAG_PROGRESS = "progress";
    private static final String DLG_TAG_RETRY = "retry";
    private static final String DLG_TAG_FAILED = "failed";
    private static final String DLG_TAG_NETWORK_ERROR_FAILED = "network_failed";
    private static final String DLG_TAG_OTHER_USERS = "other_users";
    private static final String DLG_HANDLE_KEY_MSG = "msg";

    /**
     * Codes passed to sendUIEvent and decoded by handleUIEvent; each code opens the dialog under
     * the tag with the matching name.
     */
    private static final int WHAT_SHOW_PROGRESS = 1;
    private static final int WHAT_SHOW_RETRY = 2;
    private static final int WHAT_SHOW_FAILED = 3;
    private static final int WHAT_SHOW_OTHER_USERS = 4;
    private static final int WHAT_SHOW_NETWORK_ERROR_FAILED = 5;
    /**
     * Echoed back in onRequestPermissionsResult; results carrying any other request code are
     * logged and ignored.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Saves _isRequestingPermission across activity recreation, so a recreated activity does not
     * start a second permission request while one is still pending.
     */
    private static final String BUNDLE_KEY_REQUESTING_PERMISSION = "requesting_permission";

    /**
     * Created in onResume only when the camera permission is held and no progress dialog is up,
     * and recreated in changeCameraOrientation. onPause releases it and removes it from its parent
     * but keeps the reference.
     */
    private ScanQrCameraView mCameraView; // 画面の表示を行うビュー
    private FrameLayout mSurfaceView;
    private boolean  hasCameraPermission =  false;
    /**
     * Set to true once a camera permission request is issued and restored from the saved state;
     * nothing in this class sets it back to false afterwards.
     */
    private boolean _isRequestingPermission = false;

    /**
     * Request state shared by every step of the chain: each success branch in onResponse stores a
     * header value in it before starting the next task. After decryption it is replaced by a fresh
     * RequestInfo built from the decrypted credentials.
     */
    private RequestInfo _reqInfo = null;

    /**
     * Decrypted QR payload; stays null until FLAG_DECRYPTION parses it. closeActivity uses it to
     * choose the auto-call path, and writePreference reads a field from it, so that method needs
     * it non-null.
     */
    private AuthData authData = null;

    /**
     * Raw Date header from the login response, handed to startPushService after device
     * registration.
     */
    private String _loginDate;

    private ImageButton _backBtn = null;

    // QRコードリーダー画面用のアクティビティ
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the pending-request flag; a fresh start clears it.
        if (null != savedInstanceState) {
            _isRequestingPermission = savedInstanceState.getBoolean(BUNDLE_KEY_REQUESTING_PERMISSION, false);
        } else {
            _isRequestingPermission = false;
        }

        setContentView(R.layout.activity_scan_qr);
        mSurfaceView = (FrameLayout) findViewById(R.id.barcodeView);
        _backBtn = (ImageButton) findViewById(R.id.scan_qr_back_btn);
        // The back button opens LoginActivity for a result, and onActivityResult handles what it
        // returns under LobbyActivity.LOGIN_ACTIVITY.
        _backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent, LobbyActivity.LOGIN_ACTIVITY);
            }
        });

        // 表示URLを SecondSightServerURL から生成
        TextView txtPageUrl = (TextView) findViewById(R.id.txt_page_url);

        // The server URL is used both as the href and as the visible text of the anchor. The
        // anchor is substituted into the resource format string and rendered with Html.fromHtml.
        String serverUrl = ((RedHorseApplication)getApplication()).getSecondSightServerURL();
        //クリック時に、ブラウザのアクテビティへ遷移するリンクを生成
        String linkUrl = "<a href=\"" + serverUrl + "\">" + serverUrl + "</a>";

        //リンクを表示テキストにセット
        txtPageUrl.setText(Html.fromHtml(String.format(getString(R.string.scan_qr_page_url), linkUrl)));

        hasCameraPermission = UserPermissionUtils.hasCameraPermission(this);
        // Request the permission only when it is missing and no earlier request is still waiting
        // for an answer.
        if (!hasCameraPermission && !_isRequestingPermission) {
            UserPermissionUtils.requestCameraPermissions(this, REQUEST_PERMISSIONS);
            _isRequestingPermission = true;
        }

        _reqInfo = ((RedHorseApplication)getApplication()).getRequestInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission is checked again on every resume, because it may have been granted from the
        // settings screen opened by onPermissionRequest.
        hasCameraPermission = UserPermissionUtils.hasCameraPermission(this);
        if (hasCameraPermission) {
            showCodeReaderOrPermissionRequest(true);
            // While the progress dialog is up, a login chain is running, so no new camera view is
            // added and scanning cannot start a second chain.
            if (!isDlgFragmentShowing(DLG_TAG_PROGRESS)) {
                // Create an instance of Camera
                mCameraView = new ScanQrCameraView(this, this);
                // The camera view fills the frame and is centered in it; changeCameraOrientation
                // uses the same parameters.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                mCameraView.setLayoutParams(lp);
                mSurfaceView.addView(mCameraView);
            }
        } else {
            showCodeReaderOrPermissionRequest(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Frees the camera preview and detaches the view so that the next onResume can add a new
        // one.
        if (mCameraView != null) {
            mCameraView.releasePreview();
            mSurfaceView.removeView(mCameraView);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // Stored before the super call so the flag is written into the same bundle that onCreate
        // reads back.
        outState.putBoolean(BUNDLE_KEY_REQUESTING_PERMISSION, _isRequestingPermission);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void handleUIEvent(int msg, Bundle args) {
        Log.d(TAG, "handleUIEvent");
        switch (msg) {
            case WHAT_SHOW_PROGRESS: {
                Log.d(TAG, DLG_TAG_PROGRESS);
                // "msg" is the same key as DLG_HANDLE_KEY_MSG, which showProgress writes.
                String itemsMSG = args.getString("msg");
                ProgressDialogFragment progressDlg = new ProgressDialogFragment();
                // The progress dialog cannot be cancelled by the user; only the dismissDlgFragment
                // calls in onResponse close it.
                progressDlg.setCancelable(false);
                progressDlg.show(getFragmentManager(), DLG_TAG_PROGRESS, itemsMSG);
                break;
            }
            case WHAT_SHOW_RETRY: {
                Log.d(TAG, DLG_TAG_RETRY);
                InquireDialogFragment inquireDlg = new InquireDialogFragment();
                inquireDlg.setCancelable(true);
                inquireDlg.show(getFragmentManager(), DLG_TAG_RETRY, args, null);
                break;
            }
            case WHAT_SHOW_FAILED: {
                Log.d(TAG, DLG_TAG_FAILED);
                AlertDialogFragment alertDlg = new AlertDialogFragment();
                alertDlg.setCancelable(true);
                alertDlg.show(getFragmentManager(), DLG_TAG_FAILED, args, null);
                break;
            }
            case WHAT_SHOW_OTHER_USERS: {
                Log.d(TAG, DLG_TAG_OTHER_USERS);
                InquireDialogFragment inquireDlg = new InquireDialogFragment();
                inquireDlg.setCancelable(true);
                inquireDlg.show(getFragmentManager(), DLG_TAG_OTHER_USERS, args, null);
                break;
            }
            case WHAT_SHOW_NETWORK_ERROR_FAILED: {
                Log.d(TAG, DLG_TAG_NETWORK_ERROR_FAILED);
                AlertDialogFragment alertDlg = new AlertDialogFragment();
                alertDlg.setCancelable(true);
                alertDlg.show(getFragmentManager(), DLG_TAG_NETWORK_ERROR_FAILED, args, null);
                break;
            }
        }
    }

    /**
     * Shows either the reader frame or the permission pane, never both. The button listener is
     * attached again on every call.
     */
    private void showCodeReaderOrPermissionRequest(boolean isShowCodeReader) {
        FrameLayout codeReader = (FrameLayout) findViewById(R.id.codeReader);
        codeReader.setVisibility(isShowCodeReader ? View.VISIBLE : View.GONE);

        LinearLayout permissionRequest = (LinearLayout) findViewById(R.id.permissionRequest);
        permissionRequest.setVisibility(isShowCodeReader ? View.GONE : View.VISIBLE);

        Button btnPermissionRequest = (Button) findViewById(R.id.btn_permissionRequest);
        btnPermissionRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPermissionRequest();
            }
        });
    }

    private void onPermissionRequest() {
        // When the system says a rationale should be shown, the permission is requested again.
        // Otherwise the app details settings screen opens, and onResume re-checks the permission
        // on return.
        if (UserPermissionUtils.shouldShowRequestCameraPermissionRationale(this)) {
            UserPermissionUtils.requestCameraPermissions(this, REQUEST_PERMISSIONS);
        } else {
            UserPermissionUtils.startDetailsSettingsActivity(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made with REQUEST_PERMISSIONS is handled.
        if (REQUEST_PERMISSIONS != requestCode) {
            Log.e(TAG, String.format("Unexpected requestCode: %d", requestCode));
            return;
        }
        // Every returned entry is scanned, and only the CAMERA entry changes the UI. The camera
        // view itself is still built in onResume.
        int size = permissions.length;
        for (int i = 0; i < size; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "CAMERA permission is granted.");
                    showCodeReaderOrPermissionRequest(true);
                } else {
                    Log.d(TAG, "CAMERA permission is denied.");
                    showCodeReaderOrPermissionRequest(false);
                }
            }
        }
    }

    // QRコード取得後にログイン
    private void startLoggingIn(String code) {
        // The request info is read again because it may have changed since onCreate. The
        // decryption result arrives in onResponse as FLAG_DECRYPTION.
        _reqInfo = ((RedHorseApplication)getApplication()).getRequestInfo();
        new DecryptionTask(this, ((RedHorseApplication) getApplication()).getSecondSightServerURL(), _reqInfo, code).execute();
    }

    @Override
    public void onProgress(int flag) {
        Log.d(TAG, "onProgress");
        showProgress(getString(R.string.progress_login));
    }

    /**
     * タスクの処理が完了したときに呼ばれる。
     * @param flag 実行したタスクを特定するフラグ
     * @param result レスポンス
     */
    @Override
    public void onResponse(int flag, ResponseInfo result) {
        Log.d(TAG, "onResponse: flag=" + flag);
        RedHorseApplication app = (RedHorseApplication)getApplication();
        // Each case checks the transport error code first (0 means no error), then the HTTP
        // status. A full success runs DECRYPTION, LOGIN, optionally FCM_REGISTER, then API_KEY and
        // DEVICE_REGISTER, ending in closeActivity.
        switch (flag) {
            case BaseTask.FLAG_LOGIN: {
                Log.d(TAG, "FLAG_LOGIN");
                if (result.getErrorCode() == 0) {
                    if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        FeatureXmlParser.setInputXml(result, getApplication());
                        // HTTP 200 with getLoginClient false counts as a failure. It is reported
                        // as errCode 0, status 400, server code 3403, which showLoginFailed sends
                        // to the failed dialog rather than the retry dialog, because only 3401
                        // retries.
                        if (!app.getLoginClient()) {
                            // Every login failure branch clears the task-record flag and selects
                            // the OUT_CAMERA camera before the dialog is shown.
                            app.setTaskRecord(false);
                            CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                            dismissDlgFragment(DLG_TAG_PROGRESS);
                            showLoginFailed(0, HttpURLConnection.HTTP_BAD_REQUEST, 3403);
                        } else {
                            // The operator id, cookie and server date are all taken from response
                            // headers of the login call.
                            _reqInfo.setUniqueId(result.getHeaderField("X-Optimal-Remote-Operator-Id"));
                            _reqInfo.setCookie(result.getHeaderField("Set-Cookie"));
                            _loginDate = result.getHeaderField("Date");

                            // The stored login date comes from the device clock, formatted like
                            // 2024/01/31 09:05:00; the server Date header is kept apart in
                            // _loginDate.
                            SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            String loginDate = date.format(new Date(System.currentTimeMillis()));
                            app.setLoginDate(loginDate);
                            DatabaseAdapter db = new DatabaseAdapter(this);
                            // If the database holds cache entries of users other than this
                            // operator id, the chain stops here and a warning dialog opens.
                            // Accepting it in onAccept deletes those caches and resumes at
                            // ApiKeyTask.
                            if (db.getCacheOtherUser(_reqInfo.getUniqueId()).size() != 0) {
                                app.setTaskRecord(false);
                                CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                                dismissDlgFragment(DLG_TAG_PROGRESS);
                                showOtherUsersCacheWarning();
                            } else if (!app.getUniquePush() && isFcmEnable()) {
                                new FcmRegisterTask(this, this).execute();
                            } else {
                                new ApiKeyTask(this, app.getSecondSightServerURL(), _reqInfo).execute();
                            }
                        }
                    } else {
                        app.setTaskRecord(false);
                        CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        // On a non-200 status, the server's own error code is read from a response
                        // header and passed along for the message choice.
                        showLoginFailed(result.getErrorCode(), result.getStatusCode(), result.getHeaderFieldInteger("X-Optimal-Remote-Error-Code"));
                    }
                } else {
                    app.setTaskRecord(false);
                    CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    // A nonzero error code means no usable HTTP response, so -1 stands in for both
                    // the status and the server error code.
                    showLoginFailed(result.getErrorCode(), -1, -1);
                }
                break;
            }
            case BaseTask.FLAG_FCM_REGISTER: {
                Log.d(TAG, "FLAG_FCM_REGISTER");
                // On success the response body is the registration id. On failure, unique push is
                // switched on and the chain goes on, so the device-register step later takes the
                // branch that saves the subscribe URL and starts the push service.
                if (result.getErrorCode() == 0 && result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    _reqInfo.setRegistrationId(result.getBody());
                    new ApiKeyTask(this, app.getSecondSightServerURL(), _reqInfo).execute();
                } else {
                    // FCM登録失敗しても処理を継続
                    app.setUniquePush(true);
                    new ApiKeyTask(this, app.getSecondSightServerURL(), _reqInfo).execute();
                }
                break;
            }
            case BaseTask.FLAG_API_KEY: {
                Log.d(TAG, "FLAG_API_KEY");
                if (result.getErrorCode() == 0) {
                    if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // The API key arrives in a response header and is needed by
                        // DeviceRegisterTask, which receives the same _reqInfo.
                        _reqInfo.setApiKey(result.getHeaderField("X-Oss-Api-Key"));
                        new DeviceRegisterTask(getApplicationContext(), this, app.getSecondSightServerURL(), _reqInfo).execute();
                    } else {
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        // showApiKeyFailed shows the network-error dialog for errCode 1 and the
                        // general failed dialog for anything else.
                        showApiKeyFailed(result.getErrorCode(), result.getStatusCode(), result.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                } else {
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showApiKeyFailed(result.getErrorCode(), -1, -1);
                }
                break;
            }
            case BaseTask.FLAG_DEVICE_REGISTER: {
                Log.d(TAG, "FLAG_DEVICE_REGISTER");
                if (result.getErrorCode() == 0) {
                    if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // The connection number is stored before writePreference and
                        // setRequestInfo run, so both the preferences and the application see the
                        // complete request info.
                        _reqInfo.setConnectionNumber(result.getHeaderField("X-Oss-Connection-Number"));
                        final String subscribeUrl = result.getHeaderField("X-Oss-Subscribe-Url");
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        writePreference();
                        app.setRequestInfo(_reqInfo);

                        // ユニークPUSH対応
                        if (!app.getUniquePush() && isFcmEnable()) {
                            PushUtils.saveSubscribeUrl(null, app);
                        } else {
                            PushUtils.saveSubscribeUrl(subscribeUrl, app);
                            app.startPushService(_loginDate, subscribeUrl);
                        }
                        Intent intent = new Intent();
                        // closeActivity calls finish, but the method keeps running, so the
                        // upload-service registration below still happens when task recording is
                        // on.
                        closeActivity(RESULT_OK, intent);
                        // call to run the task recording service
                        if(app.getTaskRecord()) {
                            app.getCacheUploadServiceClient().registerForInformation(
                                    _reqInfo.getApiKey(),
                                    _reqInfo.getCompanyCode(),
                                    _reqInfo.getUniqueId());
                        }
                    } else {
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        showRegisterDeviceFailed(result.getErrorCode(), result.getStatusCode(), result.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                } else {
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showRegisterDeviceFailed(result.getErrorCode(), -1, -1);
                }
                break;
            }
            case BaseTask.FLAG_GET_CONNECTION_NUMBER: {
                // Same success handling as device registration, minus the push setup and upload
                // registration. This case ignores the transport error code and reports every
                // non-200 result with -1 placeholders.
                if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    _reqInfo.setConnectionNumber(result.getHeaderField("X-Oss-Connection-Number"));
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    writePreference();
                    app.setRequestInfo(_reqInfo);
                    closeActivity(RESULT_OK, new Intent());
                } else {
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showRegisterDeviceFailed(result.getErrorCode(), -1, -1);
                }
                break;
            }
            case BaseTask.FLAG_DECRYPTION: {
                Log.d(TAG, "FLAG_DECRYPTION");
                if (result.getErrorCode() == 0) {
                    if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        String value = result.getBody();
                        // A body that is not JSON, or that lacks any required key, raises
                        // JSONException and leaves authData null.
                        try {
                            authData = new AuthData(new JSONObject(value));
                        } catch (JSONException e) {
                            authData = null;
                            e.printStackTrace();
                        }

                        if (authData != null) {
                            // メイン画面のbaseUrlを上書き
                            ServerInformation serverInfo = authData.getValues().getSeverInfo();
                            if (serverInfo != null) {
                                app.writePreferenceBaseUrl(serverInfo.getBaseUrl());
                                app.writePreferenceSenderId(serverInfo.getSenderId());

                                if (serverInfo.getSecondSightUrl() != null) {
                                    app.writePreferenceSecondSightUrl(serverInfo.getSecondSightUrl());
                                }
                            }

                            UserInformation userInfo = authData.getValues().getUserInfo();
                            // The decrypted credentials replace the request info, which is
                            // published to the application before LoginTask starts. LoginTask
                            // takes the base server URL after the preference write above.
                            _reqInfo = new RequestInfo(userInfo.getCompanyCode(), userInfo.getId(), userInfo.getPassword());
                            ((RedHorseApplication)getApplication()).setRequestInfo(_reqInfo);
                            new LoginTask(this, app.getBaseServerURL(), _reqInfo, false).execute();
                        } else {
                            dismissDlgFragment(DLG_TAG_PROGRESS);
                            Toast.makeText(this, R.string.err_decrypt_auth_code_json, Toast.LENGTH_SHORT).show();
                            // 復号化に失敗した場合QRコード読み取り画面のスキャンを再スタートする。
                            mCameraView.startPreview();
                        }
                    } else {
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        // A non-200 decryption result is mapped to a message by the server error
                        // code read from the header.
                        showDecryptionFailed(result.getErrorCode(), result.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                } else {
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showDecryptionFailed(result.getErrorCode(), -1 );
                }
                break;
            }
            case BaseTask.FLAG_SUPPORT_REJECT: {
                Log.d(TAG, "FLAG_SUPPORT_REJECT");
                if (result.getErrorCode() == 0) {
                    // A successful reject is silent; only failures open a dialog.
                    if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
                        showResponseRejectFailed(result.getErrorCode(), result.getStatusCode(), result.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                } else {
                    showResponseRejectFailed(result.getErrorCode(), -1, -1);
                }
                break;
            }
        }
    }

    // インテントの受取
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginActivityから戻ってきた
        if(data == null) {
            setResult(resultCode, data);
            finish();
            return;
        }
        if (requestCode == LobbyActivity.LOGIN_ACTIVITY) {
            if (resultCode == RESULT_OK) {	// ログイン成功時
                RedHorseApplication app = (RedHorseApplication) getApplication();

                RequestInfo reqInfo = app.getRequestInfo();
                // If no request info is set, nothing happens and this activity stays open.
                if(reqInfo != null) {
                    _reqInfo = reqInfo;
                    closeActivity(resultCode, data);
                }
            } else if (resultCode == RESULT_CANCELED) {	// ログイン失敗(ユーザーが「キャンセル」を選択)
                setResult(RESULT_CANCELED, data);
                finish();
            }
        }

    }

    /**
     * Returns early while a progress dialog is showing, so repeated onProgress calls do not stack
     * dialogs.
     */
    private void showProgress(String msg) {
        if (isDlgFragmentShowing(DLG_TAG_PROGRESS)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString(DLG_HANDLE_KEY_MSG, msg);
        sendUIEvent(WHAT_SHOW_PROGRESS, args);
    }

    private boolean areDialogsShowing() {
        // The network-error dialog is not in this list, so a scan that arrives while it is showing
        // is still processed.
        return isDlgFragmentShowing(DLG_TAG_PROGRESS) || isDlgFragmentShowing(DLG_TAG_RETRY) || isDlgFragmentShowing(DLG_TAG_FAILED) || isDlgFragmentShowing(DLG_TAG_OTHER_USERS);

    }

    private void showRetry() {
        // Only one retry dialog at a time. Its title and message are fixed, since it is reached
        // only for the 400/3401 login result.
        if (isDlgFragmentShowing(DLG_TAG_RETRY)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.err_login_title));
        args.putString("message", getString(R.string.err_login_400_3401));
        sendUIEvent(WHAT_SHOW_RETRY, args);
    }

    private void showDecryptionFailed(int errorKind, int errCode) {
        // errorKind 0 means the server answered, and the message is chosen by errCode: for example
        // 3003 gives the 3003 string and 42 falls through to the "other" string. errorKind 1 gives
        // the socket message, and any other kind gives the generic one.
        String title  = getString(R.string.err_decrypt_auth_code_title);
        String message = null;
        if (errorKind == 0) {
            if (errCode == 3000) {
                message = getString(R.string.err_decrypt_auth_code_400_3000);
            } else if (errCode == 3003) {
                message = getString(R.string.err_decrypt_auth_code_400_3003);
            } else if (errCode == 3006) {
                message = getString(R.string.err_decrypt_auth_code_400_3006);
            } else if (errCode == 3100) {
                message = getString(R.string.err_decrypt_auth_code_400_3100);
            } else {
                message = getString(R.string.err_decrypt_auth_code_400_other);
            }
        } else if (errorKind == 1) {
            message = getString(R.string.err_decrypt_auth_code_socket);
        } else {
            message = getString(R.string.err_decrypt_auth_code_other);
        }
        // errorKind is passed on as the error code, so kind 1 opens the network-error dialog.
        showFailed(title, message, errorKind);
    }

    private void showFcmFailed(int errCode) {
        if (errCode == 1) {
            sendUIEvent(WHAT_SHOW_NETWORK_ERROR_FAILED, DialogMessageHelper.makeArgsForFcmFailed(this, errCode));
        } else {
            sendUIEvent(WHAT_SHOW_FAILED, DialogMessageHelper.makeArgsForFcmFailed(this, errCode));
        }
    }

    private void showLoginFailed(int errCode, int hCode, int statusErrCode) {
        // Only the exact triple (0, 400, 3401) opens the retry dialog. For example, (0, 400, 3403)
        // from the login-client check builds a failed dialog from DialogMessageHelper.
        if (errCode == 0 &&
                hCode == HttpURLConnection.HTTP_BAD_REQUEST && statusErrCode == 3401) {
            showRetry();
        } else {
            Bundle args = DialogMessageHelper.makeArgsForLoginFailed(this, errCode, hCode, statusErrCode);
            sendUIEvent(WHAT_SHOW_FAILED, args);
        }
    }

    /**
     * errCode 1 goes to the network-error dialog, whose dismissal can send a task-record session
     * back to its task list.
     */
    private void showApiKeyFailed(int errCode, int hCode, int ossErrCode) {
        if (errCode == 1) {
            sendUIEvent(WHAT_SHOW_NETWORK_ERROR_FAILED, DialogMessageHelper.makeArgsForApiKeyFailed(this, errCode, hCode, ossErrCode));
        } else {
            sendUIEvent(WHAT_SHOW_FAILED, DialogMessageHelper.makeArgsForApiKeyFailed(this, errCode, hCode, ossErrCode));
        }
    }

    private void showRegisterDeviceFailed(int errCode, int hCode, int ossErrCode) {
        // Device-register failures always open the general failed dialog, whatever the error kind.
        sendUIEvent(WHAT_SHOW_FAILED, DialogMessageHelper.makeArgsForRegisterDeviceFailed(this, errCode, hCode, ossErrCode));
    }

    private void showResponseRejectFailed(int errCode, int hCode, int ossErrCode) {
        // Reject failures also always use the general failed dialog.
        sendUIEvent(WHAT_SHOW_FAILED, DialogMessageHelper.makeArgsForResponseRejectFailed(this, errCode, hCode, ossErrCode));
    }

    private void showFailed(String title, String message, int errorCode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // Error code 1 selects the network-error dialog; every other value selects the general
        // failed dialog.
        if (errorCode == 1) {
            sendUIEvent(WHAT_SHOW_NETWORK_ERROR_FAILED, args);
        } else {
            sendUIEvent(WHAT_SHOW_FAILED, args);
        }
    }

    private void showOtherUsersCacheWarning() {
        // Opens the accept/reject dialog tagged DLG_TAG_OTHER_USERS, which onAccept handles.
        sendUIEvent(WHAT_SHOW_OTHER_USERS, DialogMessageHelper.makeArgsForOtherUsersCacheWarning(this));
    }

    // Activityの終了処理
    private void closeActivity(int resultCode, Intent intent) {
        // For RESULT_CANCELED this result is final. Otherwise it is overwritten below by an intent
        // that names the next screen for the caller.
        setResult(resultCode, intent);
        if (mCameraView != null) {
            mCameraView.releasePreview();
        }

        if (resultCode != RESULT_CANCELED) {
            // The request details are logged only in debuggable builds.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                Log.d(TAG, String.format(("code=%s, id=%s, number=%s"), _reqInfo.getCompanyCode(), _reqInfo.getUserId(), _reqInfo.getConnectionNumber()));
                Log.d(TAG, "regID=" + _reqInfo.getRegistrationId());
            }

            Log.d(TAG, "closeActivity");
            Intent moveIntent;

            // When task recording is on, the next screen is TakingPicturesActivity; otherwise it
            // is LobbyActivity.
            if(((RedHorseApplication)getApplication()).getTaskRecord()) {
                moveIntent = new Intent(getApplicationContext(), TakingPicturesActivity.class);
            } else {
                moveIntent = new Intent(getApplicationContext(), LobbyActivity.class);
            }

            AutomaticCall autoCall;

            // Without decrypted data, as after LoginActivity or the network-error dialog, the
            // AUTOMATIC_CALL extra of the incoming intent is forwarded and the method ends. Every
            // call in this class passes a non-null intent.
            if(authData != null){
                autoCall = authData.getValues().getAutoCall();
            } else {
                moveIntent.putExtra("AUTOMATIC_CALL", intent.getBooleanExtra("AUTOMATIC_CALL", false));
                setResult(RESULT_OK, moveIntent);
                finish();
                return;
            }

            boolean autoDial = autoCall.getAutoDial();
            String  number   = autoCall.getNumber();

            // Saved call settings are cleared first, so only this payload's auto-call flag and
            // number remain.
            SettingAdapter settings = new SettingAdapter(getApplicationContext());
            settings.clear();
            settings.setAutomaticCall(autoDial);
            // When auto dial is on and a number is given, the next screen becomes LobbyActivity
            // with AUTOMATIC_CALL set, even if task recording picked TakingPicturesActivity. With
            // no number, the earlier choice stays.
            if(autoDial && number != null) {
                moveIntent = new Intent(getApplicationContext(), LobbyActivity.class);
                moveIntent.putExtra("AUTOMATIC_CALL", true);
                settings.addNumber(number);
            }

            setResult(RESULT_OK, moveIntent);
        }
        finish();
    }

    // ユニークPUSH対応
    private boolean isFcmEnable() {
        // Reads the FCM switch from the application object.
        return ((RedHorseApplication)getApplication()).isFcmEnable();
    }

    private void writePreference() {
        // Stores the request info in the default preferences, using the header names as keys.
        // commit writes synchronously. authData must be non-null because the boot-start flag is
        // read from it.
        Log.d(TAG, "writePreference");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("X-Optimal-Remote-Operator-Id", _reqInfo.getUniqueId());
        editor.putString("X-Oss-Company-Code", _reqInfo.getCompanyCode());
        editor.putString("X-Oss-User-Id", _reqInfo.getUserId());
        editor.putString("X-Oss-Password", _reqInfo.getPassword());
        editor.putString("X-Oss-Api-Key", _reqInfo.getApiKey());
        editor.putBoolean("setting.start_application_on_bootup", authData.getValues().isStartApp());
        editor.commit();
    }

    @Override
    public void onReject(String tag) {
        Log.d(TAG, "onReject: " + tag);
        // キャンセルで戻ってきたときはスキャン再スタートする
        if (mCameraView != null) {
            mCameraView.startPreview();
        }
    }

    // ダイアログのOKボタン押下時の処理
    @Override
    public void onAccept(String tag) {
        Log.d(TAG, "onAccept: " + tag);
        switch (tag) {
            // Files of each cached entry of other users are deleted before their database rows are
            // removed. The chain then goes on at ApiKeyTask, without the FCM step that FLAG_LOGIN
            // would have run.
            case DLG_TAG_OTHER_USERS:
                // 他のユーザーのキャッシュを削除する
                DatabaseAdapter db = new DatabaseAdapter(this);
                List<DatabaseAdapter.CacheItem> list = db.getCacheOtherUser(_reqInfo.getUniqueId());
                for (DatabaseAdapter.CacheItem item : list) {
                    FileUtils.deleteFiles(new File(item.getCacheName()));
                }
                db.removeCacheOtherUser(_reqInfo.getUniqueId());
                new ApiKeyTask(this,
                        ((RedHorseApplication) getApplication()).getSecondSightServerURL(),
                        _reqInfo).execute();
                break;
            // Retries the login with the same request info, this time passing true as the last
            // LoginTask argument.
            case DLG_TAG_RETRY:
                new LoginTask(this, ((RedHorseApplication)getApplication()).getBaseServerURL(), _reqInfo, true).execute();
                break;
        }
    }

    @Override
    public void onDismiss(String tag) {
        Log.d(TAG, "onDismiss: " + tag);
        switch (tag) {
            case DLG_TAG_NETWORK_ERROR_FAILED:
                // スリープタスクリストから遷移してきて、ネットワーク失敗エラーの場合は再びタスクリストに戻す
                if(((RedHorseApplication) getApplication()).getTaskRecord()) {
                    Intent intent = new Intent();
                    intent.putExtra(RequestInfo.KEY, _reqInfo);
                    closeActivity(RESULT_OK, intent);
                } else {
                    // ネットワークエラー発生時はスキャン再スタートする
                    if (mCameraView != null) {
                        mCameraView.startPreview();
                    }
                }
                break;
            case DLG_TAG_FAILED:
                // エラー発生時はスキャン再スタートする
                if (mCameraView != null) {
                    mCameraView.startPreview();
                }
                break;
        }
    }

    //QRコード読み取り結果を受け取る
    @Override
    public void scanQrCode(String result) {
        // While any listed dialog is up, the scan result is ignored and the preview callback is
        // armed again, so scanning goes on without starting a login.
        if (areDialogsShowing()) {
            if (mCameraView != null) {
                mCameraView.setPreviewCallback();
            }
            return;
        }

        // 読み込み終了時にPreviewが停止するようにする（読み込み動作中はPreviewが止まる）
        mCameraView.stopPreview();

        // QRコードの読み取り結果をJSON形式に変換して解析する。
        try {
            // A payload shaped like {"server_url": U, "value": V} writes U as the server URL and
            // then logs in with V. The write comes before startLoggingIn reads the server URL.
            JSONObject countElem = new JSONObject(result);
            BarcodeResultData passData = new BarcodeResultData(countElem);

            RedHorseApplication app = (RedHorseApplication) getApplication();
            // QRコードの結果からサーバーURLを取得してSecondSightUrlに書き込み
            app.writePreferenceSecondSightUrl(passData.getServerUrl());

            // QRコードの結果から認証コードを取得して解析処理を行う
            startLoggingIn(passData.getValue());

        } catch (JSONException e) {
            // QRコードの読み取り文字列がJSON形式でない時は取得した文字列をそのまま認証コードとみなして処理を行う
            startLoggingIn(result);
        }
    }

    // QRコードリーダービュー回転対応
    @Override
    public void changeCameraOrientation() {
        // 画面切り替わり時のクリアレイアウト処理
        if (mCameraView != null) {
            mCameraView.releasePreview();
            mSurfaceView.removeView(mCameraView);

            mCameraView = new ScanQrCameraView(this, this);

            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            mCameraView.setLayoutParams(lp);
            mSurfaceView.addView(mCameraView);
        }
    }

    /**
     * All four keys are required; a missing key raises JSONException, which FLAG_DECRYPTION
     * catches and treats as a failed decrypt.
     */
    class AuthData {
        private String result = null;
        private String format = null;
        private int type = -1;
        private Values values = null;

        public AuthData(JSONObject json) throws JSONException {
            result = json.getString("result");
            format = json.getString("format");
            type = json.getInt("type");
            values = new Values(json.getJSONObject("values"));
        }

        public String getResult() {
            return result;
        }

        public String getFormat() {
            return format;
        }

        public int getType() {
            return type;
        }

        public Values getValues() {
            return values;
        }
    }

    /**
     * automatic_call and user_information are required. server_information and
     * start_application_on_bootup are optional, and an absent key or a JSON null leaves the
     * defaults null and false.
     */
    class Values {
        private ServerInformation serverInfo = null;
        private UserInformation userInfo = null;
        private AutomaticCall autoCall = null;
        private boolean startApp = false;

        public Values(JSONObject json) throws JSONException {
            autoCall = new AutomaticCall(json.getJSONObject("automatic_call"));
            userInfo = new UserInformation(json.getJSONObject("user_information"));
            if (!json.isNull("server_information")) {
                serverInfo = new ServerInformation(json.getJSONObject("server_information"));
            }
            if (!json.isNull("start_application_on_bootup")) {
                startApp = json.getBoolean("start_application_on_bootup");
            }
        }

        public AutomaticCall getAutoCall() {
            return autoCall;
        }

        public UserInformation getUserInfo() {
            return userInfo;
        }

        public ServerInformation getSeverInfo() {
            return serverInfo;
        }

        public boolean isStartApp() {
            return startApp;
        }
    }

    /**
     * All three keys are optional; an absent key or a JSON null leaves its field null, which
     * onResponse then checks for the second-sight URL.
     */
    class ServerInformation {
        private String baseUrl = null;              // JSON上のキーは"authentication_url"
        private String secondSightUrl = null;
        private String senderId = null;

        public ServerInformation(JSONObject json) throws JSONException {
            if (!json.isNull("authentication_url")) {
                baseUrl = json.getString("authentication_url");
            }
            if (!json.isNull("second_sight_url")) {
                secondSightUrl = json.getString("second_sight_url");
            }
            if (!json.isNull("sender_id")) {
                senderId = json.getString("sender_id");
            }
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getSecondSightUrl() {
            return secondSightUrl;
        }

        public String getSenderId() {
            return senderId;
        }
    }

    /**
     * Company code, id and password are all required; they become the new RequestInfo after
     * decryption.
     */
    class UserInformation {
        private String company_code = null;
        private String id = null;
        private String password = null;

        public UserInformation(JSONObject json) throws JSONException {
            company_code = json.getString("company_code");
            id = json.getString("id");
            password = json.getString("password");
        }

        public String getCompanyCode() {
            return company_code;
        }

        public String getId() {
            return id;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Both keys are required. closeActivity stores the number only when the auto flag is true and
     * the number is non-null.
     */
    class AutomaticCall {
        private boolean autoDial = false;
        private String number = null;

        public AutomaticCall(JSONObject json) throws JSONException {
            autoDial = json.getBoolean("auto");
            number = json.getString("number");
        }

        public boolean getAutoDial() {
            return autoDial;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * JSONに記述されたdataを抽出するクラスです。
     */
    class BarcodeResultData {
        /**
         * Both keys are required, so a QR payload missing either one falls back to being used
         * whole as the auth code.
         */
        private String serverUrl = null;
        private String value = null;

        public BarcodeResultData(JSONObject json) throws JSONException {
            serverUrl = json.getString("server_url");
            value = json.getString("value");
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getValue() {
            return value;
        }
    }

}
