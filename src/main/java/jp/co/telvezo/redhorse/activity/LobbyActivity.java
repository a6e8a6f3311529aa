/*
 * Runs the app's main lobby screen. It restores saved credentials, logs in automatically through a
 * chain of network tasks, and shows history, contact, phone-call, one-time and menu tabs. Login
 * runs LoginTask, then FCM registration when used, then ApiKeyTask and DeviceRegisterTask; each
 * reply arrives in onResponse, which starts the next step and at the end enables the tabs and
 * starts push handling. An incoming push rings, vibrates and asks to accept or reject, while
 * outgoing and accepted calls pass through ConnectActivity to RoomActivity, and onActivityResult
 * resets state afterwards. Dialogs are raised by posting WHAT codes to handleUIEvent and answered
 * through tag-based callbacks, and _reqInfo carries credentials, keys and call numbers between all
 * of these steps.
 */
package jp.co.telvezo.redhorse.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.orkit.ui.ORLobbyViewAdaptor;
import jp.co.telvezo.redhorse.BuildConfig;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.AlertDialogFragment;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.dialog.VersionDialogFragment;
import jp.co.telvezo.redhorse.gadget.ContactListView;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.gadget.CustomLobbyView;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.redhorse.gadget.DialogMessageHelper;
import jp.co.telvezo.redhorse.gadget.FeatureXmlParser;
import jp.co.telvezo.redhorse.gadget.HistoryView;
import jp.co.telvezo.redhorse.gadget.OneTimeView;
import jp.co.telvezo.redhorse.gadget.PhoneCallView;
import jp.co.telvezo.redhorse.gadget.SettingAdapter;
import jp.co.telvezo.redhorse.net.IPushServiceCallback;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.ApiKeyTask;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.DeviceRegisterTask;
import jp.co.telvezo.redhorse.net.task.FcmRegisterTask;
import jp.co.telvezo.redhorse.net.task.LoginTask;
import jp.co.telvezo.redhorse.net.task.SupportRejectTask;
import jp.co.telvezo.redhorse.pocketsphinx.RedHorseRecognizer;
import jp.co.telvezo.redhorse.smarteyeglass.RedHorseControlExtension;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.FileUtils;
import jp.co.telvezo.redhorse.util.LogUtils;
import jp.co.telvezo.redhorse.util.PushUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

/**
 * Implements the callbacks of the lobby view adaptor, the custom lobby view, the one-time view,
 * the network tasks, the inquiry dialogs and the pocketsphinx recognizer, so all of those
 * components report back into this single activity.
 */
public class LobbyActivity extends CustomActivity implements ORLobbyViewAdaptor.ICallback, CustomLobbyView.ICallback, OneTimeView.ICallback, BaseTask.ICallback, InquireDialogFragment.ICallback, RecognitionListener {
    private static final String TAG = LobbyActivity.class.getName();

    /**
     * Fragment tags for the dialogs. The same strings come back as the tag argument of onAccept,
     * onReject and onDismiss, so a change here must also be made in those switches.
     */
    private static final String DLG_TAG_LOGIN = "login";
    private static final String DLG_TAG_RETRY_LOGIN = "RetryLogin";
    private static final String DLG_TAG_PROGRESS = "progress";
    private static final String DLG_TAG_REQUEST = "request";
    private static final String DLG_TAG_RESPONSE = "response";
    private static final String DLG_TAG_FAILED = "failed";
    private static final String DLG_TAG_VERSION = "version";
    private static final String DLG_TAG_OTHER_USERS = "other_users";
    private static final String DLG_TAG_NONE = "none";

    /**
     * Message codes passed to sendUIEvent and dispatched in handleUIEvent. Each code selects one
     * dialog and the tag above that it is shown under.
     */
    private static final int WHAT_SHOW_NONE = 0;
    private static final int WHAT_SHOW_LOGIN = 1;
    private static final int WHAT_SHOW_PROGRESS = 2;
    private static final int WHAT_SHOW_REQUEST = 3;
    private static final int WHAT_SHOW_RESPONSE = 4;
    private static final int WHAT_SHOW_FAILED = 5;
    private static final int WHAT_SHOW_VERSION = 6;
    private static final int WHAT_SHOW_OTHER_USERS = 7;
    private static final int WHAT_SHOW_RETRY_LOGIN = 8;

    /**
     * Bundle key under which the progress text travels from showProgress to handleUIEvent.
     */
    private static final String DLG_HANDLE_KEY_MSG = "msg";

    /**
     * Request codes used with startActivityForResult and onActivityStarted. onActivityResult
     * switches on the same values, so each must stay distinct.
     */
    public static final int ROOM_ACTIVITY = 1000;
    public static final int LOGIN_ACTIVITY = 1001;
    public static final int EDIT_ACTIVITY = 1010;
    public static final int CONTACT_DETAIL_ACTIVITY = 1011;
    public static final int HISTORY_DETAIL_ACTIVITY = 1100;
    public static final int MENU_ACTIVITY = 1101;
    public static final int CONNECT_ACTIVITY = 1110;
    public static final int SCAN_QR_ACTIVITY = 1111;

    /**
     * Extra checked on login and connect results and forwarded to ConnectActivity in record mode.
     * When a login result carries it, the armed automatic call is placed.
     */
    public static final String AUTOMATIC_CALL = "AUTOMATIC_CALL";
    public static final String LOGIN_DATE = "LOGIN_DATE";

    /**
     * Tab tags registered with the TabHost. getToolbarTitle and the tab-change listener compare
     * against these strings.
     */
    private static final String TAB_TAG_HISTORY = "history";
    private static final String TAB_TAG_CONTACT = "contact";
    private static final String TAB_TAG_PHONECALL = "phonecall";
    private static final String TAB_TAG_ONETIME = "onetime";
    private static final String TAB_TAG_MENU = "menu";
    /**
     * When this extra is true, onCreate builds the logged-in view and skips auto-login.
     */
    public static final String RESTART = "RESTART";

    /**
     * Both permission request codes equal 1. Every permission result from this activity, whether
     * for notifications, audio or Bluetooth, therefore enters the first branch of
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CODE = 0x01;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    private TextView _toolbarTitle = null;
    private ImageButton _toolbarAddBtn = null;
    private TextView _textUserInfo = null;

    private TabHost _tabHost = null;
    private PhoneCallView _phoneCallView = null;
    private ContactListView _contactListView = null;
    private HistoryView _historyView = null;
    private OneTimeView _oneTimeView = null;
    private ImageButton _upBtn = null;

    /**
     * Connection kind that is written to history and sent to ConnectActivity. It is 0 while idle,
     * 1 after supportRequest starts an outgoing call, and 2 when a push announces an incoming
     * call.
     */
    private int _connectType = 0;

    /**
     * One-shot flag. It is armed on a fresh start without an API key, or by a login result that
     * asks for a call, and doAutomaticCall clears it once acted on.
     */
    private boolean _doAutomaticCall;
    /**
     * True between onResume and onPause. It gates the resume-time login check, and it tells
     * hideLicense whether the lobby must be brought to the front.
     */
    private boolean _isResumed = false;
    private boolean _needsRestart = false;
    /**
     * _needsRequest and _needsResponse mark a call that is waiting for a receipt ticket from
     * OneTimeView. onResolveTicket opens ConnectActivity only while one of them is set, and
     * onConnect(false) clears both.
     */
    private boolean _needsRequest = false;
    private boolean _needsResponse = false;
    /**
     * Request data shared with the application object. It holds the credentials, API key, operator
     * id, cookie, connection, destination and receipt numbers, and the push fields.
     */
    private RequestInfo _reqInfo = null;

    private DatabaseAdapter _dbAdapter = null;
    private SettingAdapter _settingAdapter = null;
    /**
     * Item opened in the edit or detail screen. onActivityResult compares the returned item with
     * it to choose between add, update and delete; it is null while adding.
     */
    private DatabaseAdapter.ContactItem _selectedItem = null;
    private DatabaseAdapter.HistoryItem _selectedHistoryItem = null;
    private MediaPlayer _mediaPlayer = null;
    private Vibrator _vibrator = null;
    /**
     * First word of the last partial speech result. onPartialResult acts only when a new first
     * word differs from it, and onResult resets it.
     */
    private String _tmpWord = "";
    private RedHorseRecognizer _recognizer = null;
    private Ringtone _ringtone = null;

    /**
     * _loginDate holds the server's Date header, which is later passed to the push service.
     * _loginDateForCheck holds the local login time string that isLoginRequired parses.
     */
    private String _loginDate;
    private String _loginDateForCheck;

    /**
     * Set when ConnectActivity returns without success, so that the next onDidFail goes back to
     * idle instead of finishing the lobby.
     */
    private boolean _connectFailed = false;
    /**
     * Keeps doAutoLogin from starting a second LoginTask while one is running. It is cleared in
     * the finally block of the login response.
     */
    private boolean _isLoggingIn = false;

    /**
     * Re-login threshold compared in isLoginRequired against elapsed whole minutes. With 20 * 60 =
     * 1200, a new login is needed once 1200 minutes have passed.
     */
    private final int SPAN_NEED_LOGIN = 20 * 60;

    /**
     * Binder callback handed to the application's push service. Request errors it receives are
     * shown as a failed dialog through showRequestRejectFailed.
     */
    private IPushServiceCallback mPushServiceCallback = new IPushServiceCallback.Stub() {
        @Override
        public void onErrorResponse(int errorCode, int httpCode) throws RemoteException {
            showRequestRejectFailed(errorCode, httpCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // If the application engine is missing and init fails, the device is reported unsupported
        // and the activity ends before any view is built.
        RedHorseApplication application = (RedHorseApplication)getApplication();
        if (application.getEngine() == null) {
            if (!application.init()) {
                Toast.makeText(getApplicationContext(), R.string.err_device_not_supported, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // Ends any smart-eyeglass extension session before the lobby takes over.
        RedHorseControlExtension.endSmartEyeglassExtension(this);

        // 画面状態変更
        application.setChangeState(RedHorseApplication.STATE_NORMAL);

        boolean needsRestart = false;
        Intent intent = getIntent();
        // If an API key is already present, the current credentials are persisted. Otherwise the
        // application receives the credentials read from preferences, while _reqInfo keeps the
        // object fetched here.
        _reqInfo = ((RedHorseApplication)getApplication()).getRequestInfo();

        if (_reqInfo.getApiKey() != null) {
            writePreference(_reqInfo);
        } else {
            application.setRequestInfo(readPreference());
        }

        if (intent != null) {
            // A push intent that arrives while an API key exists is re-sent with startActivity
            // from a Handler post, so it runs after onCreate returns. Without a key, only its call
            // fields are copied into _reqInfo, to be used when the login chain finishes.
            RequestInfo requestInfo = (RequestInfo)intent.getSerializableExtra(RequestInfo.KEY);
            if (requestInfo != null && requestInfo.getPushType() != null) {
                if (_reqInfo.getApiKey() != null) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    });
                } else {
                    // タスクの再開ではない
                    _reqInfo.setDestNumber(requestInfo.getDestNumber());
                    _reqInfo.setPushType(requestInfo.getPushType());

                    //Push通知のwindowsurlを設定
                    _reqInfo.setWindowsServerUrl(requestInfo.getWindowsServerUrl());
                    _reqInfo.setWindowsSessionId(requestInfo.getWindowsSessionId());
                    _reqInfo.setCertificateKey(requestInfo.getCertificateKey());
                }

            } else {
                getIntent().getBooleanExtra(AUTOMATIC_CALL, false);
            }
            // needsRestart becomes true either from the RESTART extra or when isLoginRequired
            // finds the stored login still valid. In both cases the tabs start enabled and no
            // auto-login runs.
            needsRestart = getIntent().getBooleanExtra(RESTART, false);
            _loginDateForCheck = application.getLoginDate();
            if(!isLoginRequired(_reqInfo, _loginDateForCheck)){
                needsRestart = true;
            }
        }

        // DatabaseAdapter
        _dbAdapter = new DatabaseAdapter(getApplicationContext());
        _settingAdapter = new SettingAdapter(getApplicationContext());

        // Push通知用コールバック設定
        application.setPushServiceCallback(mPushServiceCallback);

        // The view is built before doAutoLogin runs, because the login responses use the tabs,
        // buttons and text views created here.
        setViewCondition(needsRestart);

        setRecognizerListener();

        // 通知許可設定ダイアログ
        setPostNotificationAvailable();

        // 再開でなければ自動ログインとオートコールの準備
        if (!needsRestart) {
            // A missing API key means a fresh session, so an automatic call is armed for when the
            // chain ends. Auto-login needs company code, user id and password all to be present.
            if (_reqInfo.getApiKey() == null) {
                _doAutomaticCall = true;
            }

            if (_reqInfo.getCompanyCode() != null && _reqInfo.getUserId() != null && _reqInfo.getPassword() != null) {
                // 自動ログイン
                doAutoLogin();
            }
        }

        // Tapping a group row opens GroupDetailActivity with the group's name and id as extras.
        mListView = findViewById(R.id.group_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                OneTimeView.GroupInfo item = (OneTimeView.GroupInfo)(mListView.getAdapter().getItem(i));
                Intent intent = new Intent(getApplicationContext(), GroupDetailActivity.class);
                intent.putExtra("GROUP_NAME", item.get_name());
                intent.putExtra("GROUP_ID", item.get_id());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // When returning from a stopped state with saved credentials, a login starts only if
        // isLoginRequired reports a missing key or an aged login. _isLoggingIn keeps this from
        // doubling an auto-login already started in onCreate.
        if (!_isResumed && _reqInfo.getCompanyCode() != null && _reqInfo.getUserId() != null && _reqInfo.getPassword() != null) {
            // 停止状態から復帰
            _loginDateForCheck = ((RedHorseApplication)getApplication()).getLoginDate();
            if(isLoginRequired(_reqInfo, _loginDateForCheck)){
                // 自動ログイン
                doAutoLogin();
            }
        }

        // The group list loads only with a non-empty API key; without one, the list is cleared.
        if(_oneTimeView != null) {
            if (_reqInfo.getApiKey() != null && !Objects.equals(_reqInfo.getApiKey(), "")) {
                _oneTimeView.getGroupList();
            } else {
                _oneTimeView.clearGroupList();
            }
        }

        _isResumed = true;

        // Recognition resumes only when it is enabled in settings and audio permission is granted.
        // The listener is re-attached if another one was set last.
        if (((RedHorseApplication)getApplication()).getRecognizerSetting() && UserPermissionUtils.hasRecordAudioPermission(this)) {
            if (_recognizer != null) {
                if (_recognizer.getLatestListener() != this) {
                    _recognizer.setListener(this);
                }
                _recognizer.start();
            }
        }

        // ボタンフォーカス
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _oneTimeView.setButtonFocus();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Pausing the recognizer here pairs with the start call in onResume.
        _isResumed = false;
        if (_recognizer != null) {
            _recognizer.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // stopRingtone keeps the player between rings; it is released only here.
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");
        // OneTimeView can keep the activity open. When its finish returns false, nothing closes,
        // and this also applies to the finish calls made elsewhere in this class.
        if (_oneTimeView != null && !_oneTimeView.finish()) {
            return;
        }
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        // Back stops recognition, then either switches to picture-taking in record mode or asks
        // OneTimeView to show its cancel dialog. After that, the default back handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_recognizer != null) {
                _recognizer.stop();
            }
            if (((RedHorseApplication)getApplication()).getTaskRecord()) {
                showTakingPictures();
            } else {
                _oneTimeView.showCancelDialog();
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Log.d(TAG, "onNewIntent");
        RedHorseApplication application = (RedHorseApplication)getApplication();
        // Push intents delivered to the running lobby. "call-win" and "call" announce an incoming
        // support call; a "response" with content "refuse" for the current destination number
        // withdraws it.
        RequestInfo requestInfo = (RequestInfo)newIntent.getSerializableExtra(RequestInfo.KEY);

        if (requestInfo != null) {
            final String NOTIFY_PUSH = "call-win";
            final String REQUEST_PUSH = "call";
            final String REFUSE_PUSH = "response";
            final String REFUSE_CONTENT = "refuse";
            String pushType = requestInfo.getPushType();
            String pushContent = requestInfo.getPushContent();
            // An incoming call copies its fields into _reqInfo. If the login is still valid, the
            // lobby records history, shows the accept dialog and rings at once; otherwise it logs
            // in first, and the DEVICE_REGISTER response performs the same steps.
            if (pushType.equals(NOTIFY_PUSH) || pushType.equals(REQUEST_PUSH)) {
                // 画面状態変更
                application.setChangeState(RedHorseApplication.STATE_INCOMING);

                _reqInfo.setDestNumber(requestInfo.getDestNumber());
                _reqInfo.setPushType(requestInfo.getPushType());

                //Push通知のwindowsurlを設定
                _reqInfo.setWindowsServerUrl(requestInfo.getWindowsServerUrl());
                _reqInfo.setWindowsSessionId(requestInfo.getWindowsSessionId());
                _reqInfo.setCertificateKey(requestInfo.getCertificateKey());

                _connectType = 2;
                _loginDateForCheck = application.getLoginDate();
                if(isLoginRequired(_reqInfo,_loginDateForCheck)){
                    // 自動ログイン
                    doAutoLogin();
                }
                else {
                    updateHistory(_reqInfo.getDestNumber(), _connectType);
                    showResponseConfig();
                    startRingtone();
                }
            } else if (pushType.equals(REFUSE_PUSH) && pushContent != null && pushContent.equals(REFUSE_CONTENT) && requestInfo.getDestNumber().equals(_reqInfo.getDestNumber())) {
                dismissDlgFragment(DLG_TAG_PROGRESS);
                dismissDlgFragment(DLG_TAG_RESPONSE);

                if (isFcmEnable()) {
                    PushUtils.removeNotification(this);
                }
                Log.d(TAG, "1");
                stopRingtone();
				
                // 画面状態変更
                application.setChangeState(RedHorseApplication.STATE_NORMAL);
            }
        }

        // Runs recognizer setup again after each new intent, which recreates the recognizer with
        // this activity as its listener when voice commands are enabled.
        setRecognizerListener();
    }

    @Override
    public void onDidSuccess() {
        Log.d(TAG, "onDidSuccess");

        // hideLicense first brings the lobby to the front if it is not resumed. Then the ring
        // stops, recognition stops and RoomActivity starts; in record mode the request data goes
        // along.
        hideLicense();
        Log.d(TAG, "2");
        stopRingtone();
        _connectType = 0;
        Intent intent = new Intent(getApplicationContext(), RoomActivity.class);
        if (_recognizer != null) {
            _recognizer.stop();
        }
        if (((RedHorseApplication)getApplication()).getTaskRecord() && _reqInfo != null) {
            intent.putExtra(RequestInfo.KEY, _reqInfo);
        }
    
        startActivityForResult(intent, ROOM_ACTIVITY);
    }

    @Override
    public void onDidGiveUp() {
        Log.d(TAG, "onDidGiveUp");
        // Giving up is handled like a disconnect: the ring stops and call state is reset.
        onConnect(false);
    }

    @Override
    public void onDidFail() {
        Log.d(TAG, "onDidFail");
        // A failure right after ConnectActivity returned unsuccessfully only resets call state.
        // Any other failure closes the lobby.
        if (_connectFailed) {
            _connectFailed = false;
            onConnect(false);
        } else {
            finish();
        }
    }

    /**
     * Turns each WHAT code into its dialog fragment, shown under the matching tag so that the
     * answer callbacks can tell the dialogs apart. The progress and response dialogs cannot be
     * cancelled, so an incoming call must be accepted or rejected explicitly.
     */
    @Override
    protected void handleUIEvent(int what, Bundle data) {
        Log.d(TAG,"handleUIEvent");
        switch (what) {
            case WHAT_SHOW_LOGIN: {
                InquireDialogFragment fragment = new InquireDialogFragment();
                fragment.setCancelable(true);
                fragment.show(getFragmentManager(), DLG_TAG_LOGIN, data, null);
                break;
            }
            case WHAT_SHOW_PROGRESS: {
                String msg = data.getString(DLG_HANDLE_KEY_MSG);
                ProgressDialogFragment fragment = new ProgressDialogFragment();
                fragment.setCancelable(false);
                fragment.show(getFragmentManager(), DLG_TAG_PROGRESS, msg);
                break;
            }
            case WHAT_SHOW_REQUEST: {
                InquireDialogFragment fragment = new InquireDialogFragment();
                fragment.setCancelable(true);
                fragment.show(getFragmentManager(), DLG_TAG_REQUEST, data, null);
                break;
            }
            case WHAT_SHOW_RESPONSE: {
                InquireDialogFragment fragment = new InquireDialogFragment();
                fragment.setCancelable(false);
                fragment.show(getFragmentManager(), DLG_TAG_RESPONSE, data, null);
                break;
            }
            case WHAT_SHOW_FAILED: {
                AlertDialogFragment fragment = new AlertDialogFragment();
                fragment.setCancelable(true);
                fragment.show(getFragmentManager(), DLG_TAG_FAILED, data, null);
                break;
            }
            case WHAT_SHOW_VERSION: {
                VersionDialogFragment fragment = new VersionDialogFragment();
                fragment.setCancelable(true);
                fragment.show(getFragmentManager(), DLG_TAG_VERSION, null);
                break;
            }
            case WHAT_SHOW_OTHER_USERS: {
                Log.d(TAG,DLG_TAG_OTHER_USERS);
                InquireDialogFragment fragment = new InquireDialogFragment();
                fragment.setCancelable(true);
                fragment.show(getFragmentManager(), DLG_TAG_OTHER_USERS, data, null);
                break;
            }
            case WHAT_SHOW_RETRY_LOGIN: {
                Log.d(TAG,DLG_TAG_RETRY_LOGIN);
                InquireDialogFragment fragment = new InquireDialogFragment();
                fragment.setCancelable(true);
                fragment.show(getFragmentManager(), DLG_TAG_RETRY_LOGIN, data, null);
                break;
            }
            default:
                break;
        }
    }

    // Push通知許可のダイアログ（TIRAMISU＝API33以上のOSで動作）
    private void setPostNotificationAvailable() {
        // Notification permission exists only from API 33, so older systems skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            UserPermissionUtils.requestPostNotificationPermission(this, REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * 録音許可
     */
    private void setRecognizerListener() {
        // Prepares voice commands when they are enabled. A missing audio or Bluetooth permission
        // triggers a request and returns, and onRequestPermissionsResult calls back here after a
        // grant. Several passes may therefore happen before the recognizer and the feedback sound
        // exist.
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // 音声認証モードを有効にする
        if (((RedHorseApplication)getApplication()).getRecognizerSetting()) {

            // 録音許可
            if (!UserPermissionUtils.hasRecordAudioPermission(this)) {
                // 権限リクエスト
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.RECORD_AUDIO
                        },
                        PERMISSIONS_REQUEST_RECORD_AUDIO);
                return;
            }

            // BlueTooth許可
            if (!UserPermissionUtils.hasBluetoothConnectPermission(this)) {
                UserPermissionUtils.requestBluetoothConnectPermission(this, PERMISSIONS_REQUEST_RECORD_AUDIO);
                return;
            }

            // 音声認証を準備する
            _recognizer = RedHorseRecognizer.createInstance(this);
            _recognizer.setListener(this);
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            _ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        // Walks the returned permissions. A RECORD_AUDIO entry ends the method after its handling,
        // while a Bluetooth grant retries recognizer setup and the loop goes on.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                    // RECORD_AUDIO が許可された場合の処理
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "GRANTED");
                        setRecognizerListener();
                    }
                    return;
                } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i])) {
                    // 許可結果を取得して PERMISSION_GRANTED の場合は認証再開始
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "GRANTED");
                        setRecognizerListener();
                    } else {
                        Log.d(TAG, "DENTED");
                    }
                }
            }
        } else {
            Log.e(TAG, "Unexpected requestCode: " + requestCode);
        }
    }

    private void setViewCondition(boolean needsRestart) {
        Log.d(TAG, "setViewCondition");
        // Keeps the screen on for as long as the lobby window is shown.
        setContentView(R.layout.view_lobby);

        // スリープしない！
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _upBtn = (ImageButton)findViewById(R.id.btn_up);
        // The up button is shown only in record mode; it stops recognition and switches to
        // picture-taking.
        boolean taskRecord = ((RedHorseApplication)getApplication()).getTaskRecord();
        _upBtn.setVisibility(taskRecord ? View.VISIBLE : View.GONE);
        if (taskRecord) {
            _upBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_recognizer != null) {
                        _recognizer.stop();
                    }
                    showTakingPictures();
                }
            });
        }

        _toolbarTitle = (TextView) findViewById(R.id.title_toolbar);
        _toolbarAddBtn = (ImageButton) findViewById(R.id.btn_add_toolbar);
        // Opens EditActivity without a contact. onActivityResult treats the result as an addition
        // because _selectedItem is null at that point.
        _toolbarAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EditActivity.class);
                intent.putExtra("X-Optimal-Remote-Operator-Id", _reqInfo.getUniqueId());
                startActivityForResult(intent, EDIT_ACTIVITY);
            }
        });

        final FrameLayout layout = (FrameLayout) findViewById(R.id.layout_content);

        // The tab content views are created before the TabHost exists; each tab's factory returns
        // one of them.
        _phoneCallView = new PhoneCallView(this);
        _contactListView = new ContactListView(this);
        _historyView = new HistoryView(this);
        _oneTimeView = new OneTimeView(this, needsRestart);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View tabLayout = inflater.inflate(R.layout.view_tab, null);
        layout.addView(tabLayout);

        // Starts from idle: no ring, connect type 0, no pending request or response, and no
        // receipt number.
        onConnect(false);

        _tabHost = (TabHost) tabLayout.findViewById(R.id.tabHost);
        _tabHost.setup();

        // 履歴タブ
        TabHost.TabSpec tabSpecHistory = _tabHost.newTabSpec(TAB_TAG_HISTORY);
        tabSpecHistory.setIndicator(View.inflate(getApplication(), R.layout.tab_history, null));
        tabSpecHistory.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String arg0) {
                return _historyView.getView();
            }
        });
        _tabHost.addTab(tabSpecHistory);

        // 連絡先タブ
        TabHost.TabSpec tabSpecContact = _tabHost.newTabSpec(TAB_TAG_CONTACT);
        tabSpecContact.setIndicator(View.inflate(getApplication(), R.layout.tab_contact, null));
        tabSpecContact.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String arg0) {
                return _contactListView.getView();
            }
        });
        _tabHost.addTab(tabSpecContact);

        // VuzixM300のときのみタブの連絡先押下に反応
        // 1個以上のときは連絡先リストの先頭にフォーカスを移す
        // 1個もないときはヘッダのadd_toolbarボタンにフォーカスを移す
        if(DeviceUtils.isVuzixM300()){
            // On the device model checked here, tapping the contact tab moves focus to the first
            // contact, or to the add button when the list is empty.
            _tabHost.getTabWidget().getChildTabViewAt(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"viewContact onClick");
                    if (_contactListView.size() > 0){
                        _contactListView.setFocus();
                    }else {
                        _toolbarAddBtn.requestFocus();
                    }
                }
            });
        }

        // 電話リストタブ
        TabHost.TabSpec tabSpecPhoneCall = _tabHost.newTabSpec(TAB_TAG_PHONECALL);
        tabSpecPhoneCall.setIndicator(View.inflate(getApplication(), R.layout.tab_phonecall, null));
        tabSpecPhoneCall.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String arg0) {
                // The phone-call and one-time views are each wrapped in a scroll layout before
                // being used as tab content.
                View scrollLayout = inflater.inflate(R.layout.view_scroll, null);
                FrameLayout frame = (FrameLayout)scrollLayout.findViewById(R.id.layout_content);
                frame.addView(_phoneCallView.getView());
                return scrollLayout;
            }
        });
        _tabHost.addTab(tabSpecPhoneCall);

        // 単発タブ
        TabHost.TabSpec tabSpecOneTime = _tabHost.newTabSpec(TAB_TAG_ONETIME);
        tabSpecOneTime.setIndicator(View.inflate(getApplication(), R.layout.tab_onetime, null));
        tabSpecOneTime.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String arg0) {
                View scrollLayout = inflater.inflate(R.layout.view_scroll, null);
                FrameLayout frame = (FrameLayout)scrollLayout.findViewById(R.id.layout_content);
                frame.addView(_oneTimeView.getView());
                return scrollLayout;
            }
        });
        _tabHost.addTab(tabSpecOneTime);

        // メニュータブ
        TabHost.TabSpec tabSpecMenu = _tabHost.newTabSpec(TAB_TAG_MENU);
        tabSpecMenu.setIndicator(View.inflate(getApplication(), R.layout.tab_menu, null));
        tabSpecMenu.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String arg0) {
                return inflater.inflate(R.layout.view_empty, null); // ただの空レイアウト
            }
        });
        _tabHost.addTab(tabSpecMenu);

        // タブが切り替わった時
        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // Remembers the previous tab. A setCurrentTabByTag call inside this listener fires it
            // again: reverting from the menu tab re-enters with the menu as previous and refreshes
            // the toolbar, and the login redirect re-enters with the one-time tab as target and
            // falls through to the last branch.
            private String currentTabId = null;
            @Override
            public void onTabChanged(String tabId) {
                String previousTabId = currentTabId;
                currentTabId = tabId;

                if (previousTabId == null) {
                    // 初回は無条件で切り替える
                    _toolbarAddBtn.setVisibility(tabId.equals(TAB_TAG_CONTACT) ? View.VISIBLE : View.INVISIBLE);
                    _toolbarTitle.setText(getToolbarTitle(tabId));
                }
                else if (previousTabId.equals(TAB_TAG_MENU)) {
                    // 前がメニュータブ＝メニュー画面から当画面に戻ってきた時
                    _toolbarAddBtn.setVisibility(tabId.equals(TAB_TAG_CONTACT) ? View.VISIBLE : View.INVISIBLE);
                    _toolbarTitle.setText(getToolbarTitle(tabId));
                }
                else if (tabId.equals(TAB_TAG_MENU)) {
                    // メニュータブが選択された時
                    // 元のタブの選択に戻して、メニュー画面に遷移する
                    _tabHost.setCurrentTabByTag(previousTabId);
                    Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, MENU_ACTIVITY);
                }
                else if (_textUserInfo.getText().toString().isEmpty() && !tabId.equals(TAB_TAG_ONETIME)) {
                    // ログインしていないのに、登録済タブが選択された時
                    // 単発に戻して、ログイン画面に飛ぶ
                    _tabHost.setCurrentTabByTag(TAB_TAG_ONETIME);
                    // An empty user-info text marks a logged-out state here, because
                    // setTabEnabled(false) blanks it and setTabEnabled(true) fills it.
                    showLoginConfig();
                }
                else {
                    // 上記以外
                    _toolbarAddBtn.setVisibility(tabId.equals(TAB_TAG_CONTACT) ? View.VISIBLE : View.INVISIBLE);
                    _toolbarTitle.setText(getToolbarTitle(tabId));
                }
            }
        });

        // Assigned before setTabEnabled runs below, because that call writes to this view.
        _textUserInfo = (TextView) findViewById(R.id.text_user_info);
        _textUserInfo.setVisibility(View.GONE);

        if (needsRestart) {
            // userInfoと連絡先リストの表示
            setTabEnabled(true);
        } else {
            // userInfoと連絡先リストを非表示
            setTabEnabled(false);
        }
    }

    /**
     * Group list view, assigned in onCreate once the content view exists.
     */
    private ListView mListView;
    @Override
    public void onConnectionConfigured(String number) {
        // Stores the chosen number as the destination and asks for confirmation; accepting that
        // dialog leads to supportRequest.
        _reqInfo.setDestNumber(number);
        showRequestConfig();
    }

    @Override
    public void onActivityStarted(int requestCode, Serializable arg1) {
        // Opens the edit, contact-detail or history-detail screen for the item given and remembers
        // the item, so the result can be applied to it. Unknown codes are ignored.
        switch (requestCode) {
            case EDIT_ACTIVITY: {
                _selectedItem = (DatabaseAdapter.ContactItem)arg1;
                Intent intent = new Intent(getApplicationContext(), EditActivity.class);
                intent.putExtra("X-Optimal-Remote-Operator-Id", _reqInfo.getUniqueId());
                intent.putExtra(DatabaseAdapter.ContactItem.KEY, arg1);
                startActivityForResult(intent, EDIT_ACTIVITY);
            } break;

            case CONTACT_DETAIL_ACTIVITY: {
                _selectedItem = (DatabaseAdapter.ContactItem)arg1;
                Intent intent = new Intent(getApplicationContext(), ContactDetailActivity.class);
                intent.putExtra("X-Optimal-Remote-Operator-Id", _reqInfo.getUniqueId());
                intent.putExtra(DatabaseAdapter.ContactItem.KEY, arg1);
                startActivityForResult(intent, CONTACT_DETAIL_ACTIVITY);
            } break;

            case HISTORY_DETAIL_ACTIVITY:
                _selectedHistoryItem = (DatabaseAdapter.HistoryItem)arg1;
                Intent intent = new Intent(getApplicationContext(), HistoryDetailActivity.class);
                intent.putExtra("X-Optimal-Remote-Operator-Id", _reqInfo.getUniqueId());
                intent.putExtra(DatabaseAdapter.HistoryItem.KEY, arg1);
                startActivityForResult(intent, HISTORY_DETAIL_ACTIVITY);
                break;

            default:
                break;
        }
    }

    @Override
    public void onUpdateHistory() {
        Log.d(TAG, "type=" + _connectType);
        // Only while idle, at type 0, is an entry recorded, and it has an empty number.
        if (_connectType == 0) {
            updateHistory(new String(), 0);
        }
    }

    @Override
    public void onConnect(boolean connect) {
        // true launches ConnectActivity with the connect type and request data, forwarding the
        // AUTOMATIC_CALL extra in record mode. false returns to idle: the ring stops, the type and
        // pending flags reset, and the receipt number is cleared.
        if (connect) {
            Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("connect_type", _connectType);
            intent.putExtra(RequestInfo.KEY, _reqInfo);
            if (((RedHorseApplication)getApplication()).getTaskRecord()) {
                intent.putExtra(AUTOMATIC_CALL, getIntent().getBooleanExtra(AUTOMATIC_CALL, false));
            }
            startActivityForResult(intent, CONNECT_ACTIVITY);
        } else {
            Log.d(TAG, "遠隔支援から戻った際には、ここを通過しているconnect:" + connect);
            stopRingtone();
            _connectType = 0;
            _needsRequest = false;
            _needsResponse = false;
            _reqInfo.setReceiptNumber(null);
        }
    }

    @Override
    public void onResolveTicket(String ticket) {
        // The ticket is always stored, but ConnectActivity opens only while a request or response
        // is pending. CLEAR_TOP with SINGLE_TOP lets this launch reach a ConnectActivity already
        // on top from onConnect(true) instead of stacking a second one.
        _reqInfo.setReceiptNumber(ticket);
        if (_needsRequest || _needsResponse) {
            _oneTimeView.stopTimer();
            Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(RequestInfo.KEY, _reqInfo);
            startActivityForResult(intent, CONNECT_ACTIVITY);
        }
    }

    @Override
    public void onProgress(int what) {
        // Only the login step shows a progress dialog. Later steps keep it until a result
        // dismisses it.
        switch (what) {
            case BaseTask.FLAG_LOGIN:
                Log.d(TAG, "onProgress: FLAG_LOGIN");
                showProgress(getString(R.string.progress_login));
                break;
        }
    }

    @Override
    public void onResponse(int what, ResponseInfo retObj) {
        Log.d(TAG, "onResponse: flag=" + what);
        RedHorseApplication application = (RedHorseApplication)getApplication();
        // Each task reply arrives here by flag. The login chain runs LOGIN, then FCM_REGISTER when
        // FCM is used, then API_KEY and DEVICE_REGISTER, with each case starting the next task; an
        // error code of 1 means the offline path.
        switch (what) {
            case BaseTask.FLAG_LOGIN:
                Log.d(TAG, "FLAG_LOGIN");
                // Login reply. Error 0 with status 200 parses the feature header, then either
                // reports a non-client login as failed with code 3403, or stores the operator id
                // and cookie and continues. Error 1 goes offline; any other error leaves record
                // mode, selects the outer camera and shows the failure.
                try {
                    // ログインの応答を元にAPIキーを取得する
                    if (retObj.getErrorCode() == 0) {
                        if (retObj.getStatusCode() == 200) {
                            //Featureヘッダーを解析
                            FeatureXmlParser.setInputXml(retObj,getApplication());

                            if(!application.getLoginClient()) {
                                // クライアント端末以外からのログイン(遠隔用)
                                application.setTaskRecord(false);
                                CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                                dismissDlgFragment(DLG_TAG_PROGRESS);

                                showLoginFailed(0, 400, 3403);

                            }else {
                                // クライアント端末からのログイン終了
                                _reqInfo.setUniqueId(retObj.getHeaderField("X-Optimal-Remote-Operator-Id"));
                                _reqInfo.setCookie(retObj.getHeaderField("Set-Cookie"));

                                // ログイン日付取得
                                _loginDate = retObj.getHeaderField("Date");
                                // The check time comes from the local clock, in the same pattern
                                // that isLoginRequired parses. The server's Date header is kept
                                // separately in _loginDate.
                                application.setLoginDate(_loginDateForCheck =
                                        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                                        .format(new Date(System.currentTimeMillis())));

                                DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
                                //キャッシュ
                                List<DatabaseAdapter.CacheItem> otherUsersCache
                                        = databaseAdapter.getCacheOtherUser(_reqInfo.getUniqueId());

                                // Cached data left by other users stops the chain with a warning.
                                // Accepting it in onAccept deletes that cache and resumes at the
                                // API key step.
                                if (otherUsersCache.size() != 0) {
                                    application.setTaskRecord(false);
                                    CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                                    dismissDlgFragment(DLG_TAG_PROGRESS);

                                    showOtherUsersCacheWarning();
                                } else {
                                    // プッシュ通知用
                                    if (application.getUniquePush() || !isFcmEnable()) {
                                        // Without FCM, or once FCM registration has failed, the
                                        // API key is requested directly. Otherwise FCM
                                        // registration comes first, and its reply moves on to
                                        // ApiKeyTask.
                                        new ApiKeyTask(this, application.getSecondSightServerURL(), _reqInfo).execute();
                                    } else {
                                        // FCMにプッシュ通知に対応するデバイス情報の登録依頼
                                        new FcmRegisterTask(this, this).execute();
                                    }
                                }
                            }
                        } else {
                            // ログイン失敗
                            application.setTaskRecord(false);
                            CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                            dismissDlgFragment(DLG_TAG_PROGRESS);

                            showLoginFailed(retObj.getErrorCode(), retObj.getStatusCode(),
                                    retObj.getHeaderFieldInteger("X-Optimal-Remote-Error-Code"));
                        }
                    } else if (retObj.getErrorCode() == 1) {
                        ifStartTakingPicturesForOffline();
                    } else {
                        application.setTaskRecord(false);
                        CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);
                        dismissDlgFragment(DLG_TAG_PROGRESS);

                        showLoginFailed(retObj.getErrorCode(), -1, -1);
                    }
                } finally {
                    // Runs on every outcome, including an exception, so that a later doAutoLogin
                    // can start again.
                    _isLoggingIn = false;
                }
                break;
            case BaseTask.FLAG_FCM_REGISTER: {
                Log.d(TAG, "FLAG_FCM_REGISTER");
                // Either way the chain moves on to ApiKeyTask. A failed registration sets
                // uniquePush, so push is later handled by the app's own push service instead of
                // FCM.
                if(retObj.getErrorCode() == 0 && retObj.getStatusCode() == 200) {
                    _reqInfo.setRegistrationId(retObj.getBody());
                    new ApiKeyTask(this, application.getSecondSightServerURL(), _reqInfo).execute();
                }else{
                    application.setUniquePush(true);
                    new ApiKeyTask(this, application.getSecondSightServerURL(), _reqInfo).execute();
                }
            } break;

            case BaseTask.FLAG_API_KEY: {
                Log.d(TAG, "FLAG_API_KEY");
                if (retObj.getErrorCode() == 0) {
                    if (retObj.getStatusCode() == 200) {
                        // With the key stored, the group list can load, and device registration
                        // follows.
                        _reqInfo.setApiKey(retObj.getHeaderField("X-Oss-Api-Key"));
                        if(_oneTimeView != null) {
                            if (_reqInfo.getApiKey() != null && !Objects.equals(_reqInfo.getApiKey(), "")) {
                                _oneTimeView.getGroupList();
                            } else {
                                _oneTimeView.clearGroupList();
                            }
                        }
                        new DeviceRegisterTask(
                                getApplicationContext(),
                                this,
                                application.getSecondSightServerURL(),
                                _reqInfo).execute();
                    } else {
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        showApiKeyFailed(retObj.getErrorCode(), retObj.getStatusCode(),
                                retObj.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                } else if (retObj.getErrorCode() == 1) {
                    ifStartTakingPicturesForOffline();
                } else {
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showApiKeyFailed(retObj.getErrorCode(), -1, -1);
                }
            } break;

            case BaseTask.FLAG_DEVICE_REGISTER: {
                Log.d(TAG, "FLAG_DEVICE_REGISTER");
                if (retObj.getErrorCode() == 0) {
                    // Final step of the chain. It stores the connection number, closes the
                    // progress dialog, enables the tabs, persists the credentials and, in record
                    // mode, starts uploads.
                    if (retObj.getStatusCode() == 200) {
                        // プッシュ通知バックグランドタスク起動
                        _reqInfo.setConnectionNumber(retObj.getHeaderField("X-Oss-Connection-Number"));
                        String subscribeUrl = retObj.getHeaderField("X-Oss-Subscribe-Url");
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        setTabEnabled(true);

                        _upBtn.setVisibility(application.getTaskRecord() ? View.VISIBLE : View.GONE);

                        // 念のため、保存
                        writePreference(_reqInfo);
                        application.setRequestInfo(_reqInfo);
                        if (application.getTaskRecord()) {
                            startUploadingFiles(_reqInfo.getApiKey(), _reqInfo.getCompanyCode(), _reqInfo.getUniqueId());
                        }

                        // プッシュ通知時
                        String pushType = _reqInfo.getPushType();
                        // An incoming push saved in onCreate or onNewIntent is presented now;
                        // otherwise any armed automatic call is placed.
                        if (_reqInfo.getDestNumber() != null && pushType != null && (pushType.equals("call-win") || pushType.equals("call"))) {
                            // 画面状態変更
                            application.setChangeState(RedHorseApplication.STATE_INCOMING);
                            startRingtone();
                            _connectType = 2;
                            updateHistory(_reqInfo.getDestNumber(), _connectType);
                            showResponseConfig();
                            setRecognizerListener();
                        } else {
                            doAutomaticCall();
                        }
                        // The app's own push service starts only when FCM is not used, after the
                        // subscribe URL is saved. With FCM, the saved URL is cleared instead.
                        if(application.getUniquePush() || !isFcmEnable()) {
                            PushUtils.saveSubscribeUrl(subscribeUrl, application);
                            application.startPushService(_loginDate, subscribeUrl);
                            application.setPushServiceCallback(mPushServiceCallback);
                        }else{
                            PushUtils.saveSubscribeUrl(null, application);
                        }
                    } else {
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        showRegisterDeviceFailed(retObj.getErrorCode(), retObj.getStatusCode(),
                                retObj.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                } else {
                    if (retObj.getErrorCode() == 1) {
                        ifStartTakingPicturesForOffline();
                    } else {
                        // その他エラー
                        dismissDlgFragment(DLG_TAG_PROGRESS);
                        showRegisterDeviceFailed(retObj.getErrorCode(), -1, -1);
                    }
                }
                break;
            }

            case BaseTask.FLAG_SUPPORT_REJECT: {
                Log.d(TAG, "FLAG_SUPPORT_REJECT");
                // Reject reply: only a failure shows a dialog, and a 200 status passes silently.
                if (retObj.getErrorCode() == 0) {
                    if (retObj.getStatusCode() != 200) {
                        showResponseRejectFailed(retObj.getErrorCode(), retObj.getStatusCode(),
                                retObj.getHeaderFieldInteger("X-Oss-Error-Code"));
                    }
                } else {
                    showResponseRejectFailed(retObj.getErrorCode(), -1, -1);
                }
                break;
            }

            case BaseTask.FLAG_GET_CONNECTION_NUMBER: {
                // On status 200 this completes like device registration but without push handling;
                // any other status is reported as a registration failure.
                if (retObj.getStatusCode() == 200) {
                    _reqInfo.setConnectionNumber(retObj.getHeaderField("X-Oss-Connection-Number"));
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    setTabEnabled(true);
                    writePreference(_reqInfo);
                    if (application.getTaskRecord()) {
                        startUploadingFiles(_reqInfo.getApiKey(), _reqInfo.getCompanyCode(), _reqInfo.getUniqueId());
                    }
                    doAutomaticCall();
                } else {
                    dismissDlgFragment(DLG_TAG_PROGRESS);
                    showRegisterDeviceFailed(retObj.getErrorCode(), -1, -1);
                }
                break;
            }
        }
    }

    @Override
    public void onAccept(String tag) {
        // Positive answers. The login dialog opens LoginActivity, the request and response dialogs
        // start the call, and retry repeats auto-login. The other-users warning deletes each
        // cached directory and its database rows, then requests the API key again.
        switch (tag) {
            case DLG_TAG_LOGIN:
                showLogin();
                break;
            case DLG_TAG_REQUEST:
                Log.d(TAG, "onAccept: DLG_TAG_REQUEST");
                supportRequest();
                break;
            case DLG_TAG_RESPONSE:
                Log.d(TAG, "onAccept: DLG_TAG_RESPONSE");
                supportAccept();
                break;
            case DLG_TAG_RETRY_LOGIN:// オフライン時のリトライログイン（自動ログイン）
                doAutoLogin();
                break;

            case DLG_TAG_OTHER_USERS :
                DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
                List<DatabaseAdapter.CacheItem> otherUsersCache = databaseAdapter.getCacheOtherUser(_reqInfo.getUniqueId());
                for (DatabaseAdapter.CacheItem items : otherUsersCache) {
                    File outDir = new File(items.getCacheName());
                    FileUtils.deleteFiles(outDir);
                }
                databaseAdapter.removeCacheOtherUser(_reqInfo.getUniqueId());
                // APIキーを再取得する
                new ApiKeyTask(this, ((RedHorseApplication)getApplication()).getSecondSightServerURL(), _reqInfo).execute();

                break;
        }
    }

    @Override
    public void onReject(String tag) {
        // Negative answers. Rejecting a call sends the rejection, clears the destination and saves
        // that to the application. Declining retry closes the lobby, and declining the other-users
        // warning goes to QR scanning.
        switch (tag) {
            case DLG_TAG_RESPONSE:
                Log.d(TAG, "onReject: DLG_TAG_RESPONSE");
                supportReject();
                _reqInfo.setDestNumber(null);
                ((RedHorseApplication)getApplication()).setRequestInfo(_reqInfo);
                break;
            case DLG_TAG_RETRY_LOGIN :
                finish();
                break;
            case DLG_TAG_OTHER_USERS :
                showScanQr();
                break;
        }
    }

    @Override
    public void onDismiss(String tag) {
        Log.d(TAG, "onDismiss");
        // The listed tags need nothing on dismiss. Any other tag acts only in record mode: "0" or
        // "1" switches to picture-taking, and "2" opens whichever login screen the build's
        // LOGIN_PRIORITY names.
        switch (tag) {
            case DLG_TAG_LOGIN:
            case DLG_TAG_REQUEST:
            case DLG_TAG_RESPONSE:
            case DLG_TAG_PROGRESS:
            case DLG_TAG_FAILED:
            case DLG_TAG_VERSION:
            case DLG_TAG_RETRY_LOGIN:
                break;
            default:
                // 撮影モード時
                if (((RedHorseApplication)getApplication()).getTaskRecord()) {
                    if (tag.equals(String.valueOf(0))
                            || tag.equals(String.valueOf(1))) {
                        showTakingPictures();
                    } else if (tag.equals(String.valueOf(2))) {
                        // ログイン画面へ
                        if (BuildConfig.LOGIN_PRIORITY == ScanQrActivity.class) {
                           showScanQr();
                        } else if (BuildConfig.LOGIN_PRIORITY == LoginActivity.class){
                            showLogin();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every returning screen first puts the application state back to normal.
        RedHorseApplication application = (RedHorseApplication)getApplication();
        // 画面状態変更
        application.setChangeState(RedHorseApplication.STATE_NORMAL);
        switch (requestCode) {
            case ROOM_ACTIVITY: {
                // After a room session, call state resets and the destination is cleared, in the
                // application's stored copy as well.
                onConnect(false);
                _oneTimeView.setDisconnected();
                _reqInfo.setDestNumber(null);

                application.setRequestInfo(_reqInfo);
            } break;

            case LOGIN_ACTIVITY:
            case MENU_ACTIVITY: {
                // A successful login or menu result reloads _reqInfo from the application before
                // the tabs are enabled and the data is saved.
                if (resultCode == RESULT_OK && (_reqInfo = application.getRequestInfo()) != null) {
                    // ログイン成功後に連絡先リストと履歴のリストを生成
                    setTabEnabled(true);
                    _upBtn.setVisibility(application.getTaskRecord() ? View.VISIBLE : View.GONE);

                    // 念のため、保存（apiKeyまで含む）
                    writePreference(_reqInfo);
                    // Credentials and numbers are logged only in debuggable builds.
                    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                        Log.d(TAG, String.format("code=%s, id=%s, number=%s", _reqInfo.getCompanyCode(), _reqInfo.getUserId(), _reqInfo.getConnectionNumber()));
                    }

                    // When the login was started in order to place a call, the setting adapter is
                    // rebuilt and the armed call is placed. Otherwise, record mode goes to
                    // picture-taking.
                    if (intent.getBooleanExtra(AUTOMATIC_CALL, false)) {
                        // ログイン完了後に発信したい場合
                        _doAutomaticCall = true;
                        _settingAdapter = new SettingAdapter(getApplication());
                        doAutomaticCall();
                    } else if (application.getTaskRecord()) {
                        showTakingPictures();
                    }
                } else {
                    // On any other result, recognizer state follows the current setting. If the
                    // saved credentials are incomplete, the tabs are disabled and the application
                    // gets an empty RequestInfo.
                    if (!application.getRecognizerSetting() && _recognizer != null) {
                        _recognizer.stop();
                    }else if(application.getRecognizerSetting() && _recognizer == null){
                        setRecognizerListener();
                    }
                    RequestInfo requestInfo = readPreference();
                    if (requestInfo.getCompanyCode() == null || requestInfo.getUserId() == null || requestInfo.getPassword() == null) {
                        setTabEnabled(false);
                        application.setRequestInfo(new RequestInfo());
                    }
                    _upBtn.setVisibility(application.getTaskRecord() ? View.VISIBLE : View.GONE);
                }
                break;
            }

            case EDIT_ACTIVITY: {
                if (resultCode == RESULT_OK && intent != null) {
                    Log.i(TAG, "EditActivity Result: RESULT_OK");
                    DatabaseAdapter.ContactItem resultItem = (DatabaseAdapter.ContactItem)intent.getSerializableExtra(DatabaseAdapter.ContactItem.KEY);
                    // The returned and selected items together choose the change: both present
                    // means update, only the returned item means add with the new database id, and
                    // only the selected item means delete. Add and delete re-check the contact
                    // limit, so a list at the limit disables the add button and one below it
                    // enables the button.
                    if (resultItem != null && _selectedItem != null) {
                        // 更新
                        _dbAdapter.updateContact(resultItem);
                        _contactListView.update(_selectedItem, resultItem);
                    }
                    else if (resultItem != null && _selectedItem == null) {
                        // 追加
                        int id = _dbAdapter.addContact(resultItem);
                        resultItem.setId(id);
                        _contactListView.add(resultItem);
                        // 上限件数に達したら追加ボタンを無効化
                        _toolbarAddBtn.setEnabled(_contactListView.size() >= getResources().getInteger(R.integer.contact_max_record_number) ? false : true);
                    }
                    else if(resultItem == null && _selectedItem != null){
                        // 削除
                        _contactListView.remove(_selectedItem);
                        _dbAdapter.removeContact(_selectedItem);
                        // 上限件数に達したら追加ボタンを無効化
                        _toolbarAddBtn.setEnabled(_contactListView.size() >= getResources().getInteger(R.integer.contact_max_record_number) ? false : true);
                    }

                }
                // Cleared in every case so that the next add is not mistaken for an edit.
                _selectedItem = null;
                break;
            }

            case CONTACT_DETAIL_ACTIVITY: {
                if (resultCode == RESULT_OK && intent != null) {
                    Log.i(TAG, "ContactDetailActivity Result: RESULT_OK");
                    DatabaseAdapter.ContactItem resultItem = (DatabaseAdapter.ContactItem)intent.getSerializableExtra(DatabaseAdapter.ContactItem.KEY);
                    // A null item means the contact was deleted, and a changed item is saved. A
                    // REQUEST extra then starts a call to the item's number.
                    if (resultItem == null) {
                        _contactListView.remove(_selectedItem);
                        _dbAdapter.removeContact(_selectedItem);
                        // 上限件数に達したら追加ボタンを無効化
                        _toolbarAddBtn.setEnabled(_contactListView.size() >= getResources().getInteger(R.integer.contact_max_record_number) ? false : true);
                    }

                    if (resultItem != null && (!resultItem.equals(_selectedItem))) {
                        _dbAdapter.updateContact(resultItem);
                        _contactListView.update(_selectedItem, resultItem);
                    }
                    if (resultItem != null && intent.getBooleanExtra("REQUEST", false)) {
                        _reqInfo.setDestNumber(resultItem.getDestNumber());
                        supportRequest();
                    }
                }
                _selectedItem = null;
                break;
            }

            case HISTORY_DETAIL_ACTIVITY: {
                if (resultCode == RESULT_OK && intent != null) {
                    DatabaseAdapter.HistoryItem resultItem = (DatabaseAdapter.HistoryItem)intent.getSerializableExtra(DatabaseAdapter.HistoryItem.KEY);
                    // A null item means the entry was deleted from the detail screen. A REQUEST
                    // extra starts a call to that history entry's number.
                    if (resultItem == null) {
                        Log.d(TAG, "del");
                        _dbAdapter.removeHistory(_selectedHistoryItem);
                        _historyView.remove(_selectedHistoryItem);
                    }
                    if (resultItem != null && intent.getBooleanExtra("REQUEST", false)) {
                        _reqInfo.setDestNumber(resultItem.getDestNumber());
                        supportRequest();
                    }
                }
                break;
            }

            case CONNECT_ACTIVITY: {
                Log.d(TAG, "CONNECT_ACTIVITY");
                // Success with request data goes on to RoomActivity after recognition stops.
                // Otherwise the call resets, a rejection is sent when the "success" extra is set,
                // _connectFailed is set for the next onDidFail, and the destination and receipt
                // numbers are cleared.
                if (resultCode == RESULT_OK && intent != null) {
                    RequestInfo reqInfo = (RequestInfo)intent.getSerializableExtra(RequestInfo.KEY);
                    if (reqInfo != null) {
                        Intent roomIntent = new Intent(getApplicationContext(), RoomActivity.class);
                        if (_recognizer != null) {
                            _recognizer.stop();
                        }
                        roomIntent.putExtra(RequestInfo.KEY, reqInfo);

                        startActivityForResult(roomIntent, ROOM_ACTIVITY);
                    }
                } else {
                    onConnect(false);
                    _oneTimeView.setDisconnected();
                    if (intent != null && intent.getBooleanExtra("success", false)) {
                        supportRejectSend();
                    }
                    _connectFailed = true;
                    _reqInfo.setDestNumber(null);
                    _reqInfo.setReceiptNumber(null);
                    if (((RedHorseApplication)getApplication()).getTaskRecord()
                            && intent != null && intent.getBooleanExtra(AUTOMATIC_CALL, false)) {
                        showTakingPictures();
                    }
                }
                break;
            }
        }
    }

    private void setTabEnabled(boolean enable) {
        // Enabling needs an operator id. The contact and history lists then load for that id, the
        // user-info line is filled and the add button follows the contact limit. Otherwise every
        // list is cleared, the user-info text is blanked and the add button is disabled. Both
        // paths select the one-time tab.
        if (enable && _reqInfo != null && _reqInfo.getUniqueId() != null) {
            String uniqueId = _reqInfo.getUniqueId();
            _contactListView.create(_dbAdapter.getContact(uniqueId));
            _historyView.create(_dbAdapter.getHistory(uniqueId));
            _textUserInfo.setText(String.format(getString(R.string.title_user_info), _reqInfo.getUserId(), _reqInfo.getConnectionNumber()));
            _toolbarAddBtn.setEnabled(_contactListView.size() >= getResources().getInteger(R.integer.contact_max_record_number) ? false : true);
            _tabHost.setCurrentTabByTag(TAB_TAG_ONETIME);
        } else {
            _phoneCallView.clear();
            _contactListView.clear();
            _historyView.clear();
            _textUserInfo.setText("");
            _toolbarAddBtn.setEnabled(false);
            _tabHost.setCurrentTabByTag(TAB_TAG_ONETIME);
        }
    }

    /**
     *
     * @param destNumber 接続先番号
     * @param type 接続種別
     */
    private void updateHistory(String destNumber, int type) {
        Log.d(TAG, "updateHistory: destNumber=" + destNumber + ", type=" + type);
        // Adds the entry to the database and the view and stores the new id on the item. When the
        // count then exceeds the history limit, the entry at the last index is removed from both,
        // so the size returns to the limit.
        DatabaseAdapter.HistoryItem item = new DatabaseAdapter.HistoryItem(_reqInfo.getUniqueId(),
                destNumber, type, getString(R.string.history_date_format));

        int id = _dbAdapter.addHistory(item);
        item.setId(id);
        _historyView.add(item);

        // 履歴の上限を超えた場合は、古い履歴を削除する
        if (_historyView.size() > getResources().getInteger(R.integer.history_max_record_number)) {
            DatabaseAdapter.HistoryItem remove = _historyView.get(_historyView.size() - 1);
            _dbAdapter.removeHistory(remove);
            _historyView.remove(remove);
        }
    }

    private void supportRequest() {
        // Outgoing call, recorded in history as type 1. Without a receipt number, the call is
        // marked pending and OneTimeView starts its engine, and onResolveTicket reopens
        // ConnectActivity when the ticket arrives; with a receipt number, the timer stops.
        _connectType = 1;

        updateHistory(_reqInfo.getDestNumber(), _connectType);
        if (_reqInfo.getReceiptNumber() == null) {
            _needsRequest = true;
            _oneTimeView.startEngine();
        } else {
            _oneTimeView.stopTimer();
        }
        onConnect(true);
    }

    /**
     * 支援応答の対応
     */
    private void supportAccept() {
        dismissDlgFragment(DLG_TAG_PROGRESS);

        if (isFcmEnable()) {
            PushUtils.removeNotification(this);
        }
        Log.d(TAG, "4");
        stopRingtone();
        // "call-win" connects at once, while "call" first needs a receipt, just like an outgoing
        // request. Any other push type only gets the dialog closed and the ring stopped.
        String pushType = _reqInfo.getPushType();
        switch (pushType) {
            case "call-win":
                _oneTimeView.setDisconnected();
                onConnect(true);
                break;

            case "call":
                if (_reqInfo.getReceiptNumber() == null) {
                    _needsResponse = true;
                    _oneTimeView.startEngine();
                } else {
                    _oneTimeView.stopTimer();
                }
                onConnect(true);
                break;
        }
    }

    /**
     * 支援応答の拒否
     */
    private void supportReject() {
        dismissDlgFragment(DLG_TAG_PROGRESS);
        if (isFcmEnable()) {
            PushUtils.removeNotification(this);
        }
        Log.d(TAG, "5");
        stopRingtone();

        // 画面状態変更
        ((RedHorseApplication)getApplication()).setChangeState(RedHorseApplication.STATE_NORMAL);
        // A rejection is sent to the server only for the two incoming-call push types.
        String pushType = _reqInfo.getPushType();
        if (pushType.equals("call-win") || pushType.equals("call")) {
            supportRejectSend();
        }
    }

    private void supportRejectSend() {
        Log.d(TAG, "supportRejectSend");
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            Log.d(TAG, String.format("code=%s, id=%s", _reqInfo.getCompanyCode(), _reqInfo.getUserId()));
            Log.d(TAG, String.format("srcNumber=%s, destNumber=%s, receiptNumber=%s", _reqInfo.getSrcNumber(), _reqInfo.getDestNumber(), _reqInfo.getReceiptNumber()));
        }
        // The task is given a RequestInfo constructed from _reqInfo. onReject clears the
        // destination number right after calling here.
        new SupportRejectTask(this, ((RedHorseApplication)getApplication()).getSecondSightServerURL(), new RequestInfo(_reqInfo)).execute();
    }

    private void showRequestConfig() {
        // Each show helper returns early if its dialog is already showing, so repeated triggers
        // produce a single dialog.
        if (isDlgFragmentShowing(DLG_TAG_REQUEST)) {
            return;
        }
        Bundle arg = new Bundle();
        // The message text is formatted with the destination number.
        arg.putString("message",
                String.format(getString(R.string.config_support_request_message), _reqInfo.getDestNumber()));
        sendUIEvent(WHAT_SHOW_REQUEST, arg);
    }

    private void showResponseConfig() {
        if (isDlgFragmentShowing(DLG_TAG_RESPONSE)) {
            return;
        }
        Bundle arg = new Bundle();
        arg.putString("message",
                String.format(getString(R.string.config_support_response_message), _reqInfo.getDestNumber()));
        sendUIEvent(WHAT_SHOW_RESPONSE, arg);
    }

    private void showLoginConfig() {
        if (isDlgFragmentShowing(DLG_TAG_LOGIN)) {
            return;
        }
        Bundle arg = new Bundle();
        arg.putString("message", getString(R.string.login_config_message));
        sendUIEvent(WHAT_SHOW_LOGIN, arg);
    }

    // オフライン時のリトライログイン
    private void showRetryLogin() {
        if (isDlgFragmentShowing(DLG_TAG_RETRY_LOGIN)) {
            return;
        }

        Bundle arg = new Bundle();
        // Button labels are set to retry and exit. onAccept and onReject map them to a new
        // auto-login or to closing the lobby.
        arg.putString("message", getString(R.string.err_login_socket));
        arg.putInt("yes_title", R.string.not_reachable_dialog_button_retry);
        arg.putInt("no_title", R.string.not_reachable_dialog_button_exit);
        sendUIEvent(WHAT_SHOW_RETRY_LOGIN, arg);
    }

    private void showProgress(String message) {
        if (isDlgFragmentShowing(DLG_TAG_PROGRESS)) {
            return;
        }
        Bundle arg = new Bundle();
        arg.putString(DLG_HANDLE_KEY_MSG, message);
        sendUIEvent(WHAT_SHOW_PROGRESS, arg);
    }

    private void showFcmFailed(int errorCode) {
        Bundle arg = DialogMessageHelper.makeArgsForFcmFailed(this, errorCode);
        // In record mode the raw error code is added to the dialog arguments; the other failure
        // helpers below do the same.
        if (((RedHorseApplication)getApplication()).getTaskRecord()) {
            arg.putString("error_code", String.valueOf(errorCode));
        }
        sendUIEvent(WHAT_SHOW_FAILED, arg);
    }

    private void showLoginFailed(int errorCode, int httpCode, int httpErrorCode) {
        Bundle arg = DialogMessageHelper.makeArgsForLoginFailed(this, errorCode, httpCode, httpErrorCode);
        if (((RedHorseApplication)getApplication()).getTaskRecord()) {
            arg.putString("error_code", String.valueOf(errorCode));
        }
        sendUIEvent(WHAT_SHOW_FAILED, arg);
    }

    private void showApiKeyFailed(int errorCode, int httpCode, int httpErrorCode) {
        Bundle arg = DialogMessageHelper.makeArgsForApiKeyFailed(this, errorCode, httpCode, httpErrorCode);
        if (((RedHorseApplication)getApplication()).getTaskRecord()) {
            arg.putString("error_code", String.valueOf(errorCode));
        }
        sendUIEvent(WHAT_SHOW_FAILED, arg);
    }

    private void showRegisterDeviceFailed(int errorCode, int httpCode, int httpErrorCode) {
        Bundle arg = DialogMessageHelper.makeArgsForRegisterDeviceFailed(this, errorCode, httpCode, httpErrorCode);
        if (((RedHorseApplication)getApplication()).getTaskRecord()) {
            arg.putString("error_code", String.valueOf(errorCode));
        }
        sendUIEvent(WHAT_SHOW_FAILED, arg);
    }

    private void showRequestRejectFailed(int errorCode, int httpCode) {
        // Returns when a failed dialog is already attached, so repeated errors from the push
        // service show only one dialog.
        if (getFragmentManager().findFragmentByTag(DLG_TAG_FAILED) != null) {
            return;
        }

        Bundle data = DialogMessageHelper.makeArgsForRequestRejectFailed(this, errorCode, httpCode);
        sendUIEvent(WHAT_SHOW_FAILED, data);
    }

    private void showResponseRejectFailed(int errorCode, int httpCode, int httpErrorCode) {
        Bundle data = DialogMessageHelper.makeArgsForResponseRejectFailed(this, errorCode, httpCode, httpErrorCode);
        if (((RedHorseApplication)getApplication()).getTaskRecord()) {
            data.putString("error_code", String.valueOf(errorCode));
        }
        sendUIEvent(WHAT_SHOW_FAILED, data);
    }

    private void showFailed(String title, String message) {
        showFailed(title, message, null);
    }

    private void showFailed(String title, String message, String errorCode) {
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putString("message", message);
        if (errorCode != null) {
            arg.putString("error_code", errorCode);
        }
        sendUIEvent(WHAT_SHOW_FAILED, arg);
    }

    private void showOtherUsersCacheWarning(){
        Bundle arg = DialogMessageHelper.makeArgsForOtherUsersCacheWarning(this);
        sendUIEvent(WHAT_SHOW_OTHER_USERS, arg);
    }

    private void showLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_ACTIVITY);
    }

    /**
     * EULA表示
     */
    private void showEula() {
        Intent intent = new Intent(this, EulaActivity.class);
        startActivity(intent);
    }

    private void showVersionDialog() {
        if (isDlgFragmentShowing(DLG_TAG_VERSION)) {
            return;
        }
        sendUIEvent(WHAT_SHOW_VERSION);
    }

    private void showLicense() {
        Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
        startActivity(intent);
    }

    private void hideLicense() {
        // When the lobby is not in front, a CLEAR_TOP start brings the existing lobby forward
        // before RoomActivity opens.
        if (!_isResumed) {
            // LobbyActivityをTopにする
            Intent intent = new Intent(this, LobbyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void showScanQr() {
        // Stops the one-time engine before leaving. The lobby then finishes, but OneTimeView can
        // still keep it open through finish.
        if(_oneTimeView.isEngineStarted()) {
            _oneTimeView.stopEngine();
        }
        Intent intent = new Intent(getApplicationContext(), ScanQrActivity.class);
        startActivity(intent);
        finish();
    }

    private void showTakingPictures() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if(_oneTimeView.isEngineStarted()) {
            // stopEngine is posted to the main looper, so it runs after this method has started
            // the picture screen and called finish.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _oneTimeView.stopEngine();
                }
            });
        }
        Intent intent = new Intent(getApplicationContext(), TakingPicturesActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * オフライン時の処理
     */
    private void ifStartTakingPicturesForOffline() {
        // Offline reply: the outer camera is selected and the progress dialog closed. Record mode
        // goes on offline with picture-taking; otherwise a retry-or-exit dialog appears.
        CameraUtils.setSelectedCamera(getApplicationContext(), Constants.OUT_CAMERA);

        dismissDlgFragment(DLG_TAG_PROGRESS);
        if (((RedHorseApplication)getApplication()).getTaskRecord()) {
            showTakingPictures();
        } else {
            showRetryLogin();
        }
    }

    /*
     * ベル（通話）を再生（＋バイブレーション）
     */
    private void startRingtone() {
        Log.d(TAG, "startRingtone");
        // A ring that is already playing is left alone, so repeated calls do not restart it.
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            return;
        }

        // The pattern is 500 ms off, then 1000 ms on. Repeat index 0 loops it until stopRingtone
        // cancels it.
        long[] pattern = {500, 1000};   // OFF/ON
        // バイブレータの振動を開始
        // パターンと繰り返しを渡して、振動を開始する
        _vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        _vibrator.vibrate(pattern, 0);

        // The looping player is created once and reused for later rings.
        if (_mediaPlayer == null) {
            _mediaPlayer = MediaPlayer.create(this, R.raw.ring_tone);
            _mediaPlayer.setLooping(true);
        }
        _mediaPlayer.start();
    }

    private void stopRingtone() {
        Log.d(TAG, "stopRingtone");
        // バイブレーションを停止
        if (_vibrator != null) {
            _vibrator.cancel();
            _vibrator = null;
        }

        // ベルを停止
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            // Pausing and rewinding keeps the player for the next ring; it is released in
            // onDestroy.
            _mediaPlayer.pause();
            _mediaPlayer.seekTo(0);
        }
    }

    private RequestInfo readPreference() {
        Log.d(TAG, "readPreference");
        // Reads operator id, company code, user id and password. The returned RequestInfo carries
        // no API key.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        RequestInfo reqInfo = new RequestInfo();
        reqInfo.setUniqueId(pref.getString("X-Optimal-Remote-Operator-Id", null));
        reqInfo.setCompanyCode(pref.getString("X-Oss-Company-Code", null));
        reqInfo.setUserId(pref.getString("X-Oss-User-Id", null));
        reqInfo.setPassword(pref.getString("X-Oss-Password", null));
        return reqInfo;
    }

    private void writePreference(RequestInfo reqInfo) {
        Log.d(TAG, "writePreference");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("X-Optimal-Remote-Operator-Id", reqInfo.getUniqueId());
        editor.putString("X-Oss-Company-Code", reqInfo.getCompanyCode());
        editor.putString("X-Oss-User-Id", reqInfo.getUserId());
        editor.putString("X-Oss-Password", reqInfo.getPassword());
        editor.putString("X-Oss-Api-Key", reqInfo.getApiKey());
        // commit writes synchronously, so the saved values are in place before the caller
        // continues.
        editor.commit();
    }

    private void removePreference() {
        Log.d(TAG, "removePreference");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("X-Oss-Company-Code");
        editor.remove("X-Oss-User-Id");
        editor.remove("X-Oss-Password");
        editor.commit();
    }


    private String getToolbarTitle(String tabTag) {
        // An unknown tag gives an empty title.
        switch (tabTag) {
            case TAB_TAG_ONETIME:    return getString(R.string.tab_onetime);
            case TAB_TAG_PHONECALL:  return getString(R.string.tab_phone_call);
            case TAB_TAG_CONTACT:    return getString(R.string.tab_contact);
            case TAB_TAG_HISTORY:    return getString(R.string.tab_history);
            case TAB_TAG_MENU:       return getString(R.string.tab_menu);
        }
        return "";
    }

    private void doAutomaticCall() {
        // The automatic call runs once per arming. With the setting on and at least one number,
        // the first number is called, and in record mode without a number the screen switches to
        // picture-taking; the flag is cleared either way. When no call is armed, record mode also
        // goes to picture-taking.
        RedHorseApplication application = (RedHorseApplication)getApplication();
        // オート送出
        if (_doAutomaticCall && _settingAdapter.isAutomaticCall()) {
            String[] automaticCallingNumbers = _settingAdapter.getAutomaticCallingNumbers();
            if (automaticCallingNumbers != null && automaticCallingNumbers.length > 0) {
                _reqInfo.setDestNumber(automaticCallingNumbers[0]);
                supportRequest();
            } else if (application.getTaskRecord()) {
                showTakingPictures();
            }
            _doAutomaticCall = false;
        } else if (application.getTaskRecord()) {
            showTakingPictures();
        }
    }

    private void doAutoLogin() {
        // Starts a LoginTask only when none is running. The flag is reset when the login reply
        // arrives in onResponse.
        if (!_isLoggingIn) {
            Log.d(TAG, "AUTO LOGIN");
            _isLoggingIn = true;
            new LoginTask(this,
                    ((RedHorseApplication)getApplication()).getBaseServerURL(),
                    _reqInfo,
                    true).execute();
        }
    }

    /*
     * 受け取ったログイン時刻からのログインが必要かどうかを判別する
     * @param reqInfo リクエスト情報
     * @param loginDate ログイン時刻
     * @return ログインが必要ならtrue
     */
    private boolean isLoginRequired(RequestInfo reqInfo, String loginDate){
        // Returns true when there is no API key, no login time, an unparsable time, or an elapsed
        // time of at least SPAN_NEED_LOGIN minutes. For example, 1199 minutes gives false and 1200
        // gives true; integer division makes 59 seconds count as 0 minutes.
        boolean result = false;
        if(reqInfo.getApiKey() == null){
            //ApiKeyがない
            Log.d(TAG,"isLoginRequired API key is null.");
            result = true;
        }
        else {
            if(loginDate == null || "".equals(loginDate)){
                Log.d(TAG,"isLoginRequired Login date is null");
                result = true;
            }
            else {
                try {
                    // ログインしてからの経過分数をローカル変数にセット
                    SimpleDateFormat dtf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    long diffMinutes;
                    Date now = new Date(System.currentTimeMillis());
                    Date loginDateObj = dtf.parse(loginDate);
                    diffMinutes =  (now.getTime() - loginDateObj.getTime())/1000/60;
                    Log.d(TAG, "isLoginRequired Login:" + loginDateObj.toString() + "  now:" + now.toString());
                    Log.d(TAG, "DiffMinutes:" + String.valueOf(diffMinutes) + "  LimitSpan:" + String.valueOf(SPAN_NEED_LOGIN / 60));

                    // ログインしてからSPAN_NEED_LOGIN分以上経過した場合
                    if (diffMinutes >= SPAN_NEED_LOGIN) {
                        result = true;
                    }
                }catch (Exception e){
                    // Any parse or other failure is treated as needing a new login.
                    Log.d(TAG,e.getMessage());
                    e.printStackTrace();
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * FCMが使用可能かどうか
     */
    private boolean isFcmEnable() {
        return ((RedHorseApplication)getApplication()).isFcmEnable();
    }

    private void startUploadingFiles(String apiKey, String companyCode, String uniqueId) {
        Log.d(TAG,"startUploadingFiles");
        RedHorseApplication application = (RedHorseApplication)getApplication();
        // Upload registration happens only in record mode.
        if(!application.getTaskRecord()){
            return;
        }
        application.getCacheUploadServiceClient().registerForInformation(apiKey,companyCode,uniqueId);
    }

// 音声認識 ↓ここから//
    /**
     * ログ出力
     */
    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    /**
     * ログ出力
     */
    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    /**
     * リアルタイムで音声認識結果の最初の単語を取得し、対応する処理を行う
     * @param hypothesis 認識結果
     */
    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // A null hypothesis is ignored.
        if (hypothesis == null)
            return;

        String currentWord = hypothesis.getHypstr();
        Log.d(TAG, "現在認識中の単語=" + currentWord);
        if(!currentWord.isEmpty()){
            /*認識された単語群から最初の単語だけを抜き出す*/
            String[] words = currentWord.split(" ",0);
            // Only the first space-separated word counts: "A B" gives "A". The same first word is
            // ignored until onResult resets _tmpWord, and any new first word stops recognition.
            // The listed command words also switch to picture-taking or the cancel dialog, with a
            // toast and the feedback sound.
            String word = words[0];
            if(!_tmpWord.equals(word)) {
                // 認識した単語がこれまで認識したものと異なる場合
                Log.d(TAG,"Recognize: "+word);
                _tmpWord = word;
                switch (word){
                    case "オプティム作業記録":
                    case "オプティム作業記録(2)":
                    case "オプティム戻る":
                        if (((RedHorseApplication)getApplication()).getTaskRecord()) {
                            showTakingPictures();
                        } else {
                            _oneTimeView.showCancelDialog();
                        }
                        Toast.makeText(this,R.string.voice_recognizer_success,Toast.LENGTH_SHORT).show();
                        _ringtone.play();
                        _recognizer.stop();
                        break;
                }
                /*音声認証を終了する*/
                _recognizer.stop();
            }
        }

        // Releases the native hypothesis object once it has been read.
        hypothesis.delete();
    }

    /**
     * 認識結果をリセットして音声認識を再開する
     */
    @Override
    public void onResult(Hypothesis hypothesis) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Clearing _tmpWord lets the same command be recognized again after the restart.
        _tmpWord = "";

        _recognizer.start();
    }

    /**
     * ログ出力
     */
    @Override
    public void onError(Exception e) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    /**
     * ログ出力
     */
    @Override
    public void onTimeout() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

// 音声認識 ↓ここまで//
}
