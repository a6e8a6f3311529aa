/*
 * Runs a camera screen that saves each captured photo into a capped local cache and hands cached
 * files to an upload service once the device is signed in. On creation it either reuses request
 * info already held by the application object or starts an automatic login chain whose network
 * tasks report back through onResponse: login, then optional push registration, then API key, then
 * device registration, ending in startUploadingFiles. Camera callbacks, button clicks and
 * permission results all update shared boolean flags, which updateButtons turns into button
 * states. Failures become dialogs raised with sendUIEvent and switched on in handleUIEvent;
 * dismissing them either retries login after a delay or leaves for the priority login screen. An
 * optional speech recognizer maps spoken words to the one-time access transition or to a shutter
 * press.
 */
package jp.co.telvezo.redhorse.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.redhorse.BuildConfig;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.dialog.AlertDialogFragment;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.fragment.CameraFragment;
import jp.co.telvezo.redhorse.fragment.FileUploadStatusFragment;
import jp.co.telvezo.redhorse.fragment.PermissionsRequestFragment;
import jp.co.telvezo.redhorse.gadget.CustomFragmentActivity;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.redhorse.gadget.DialogMessageHelper;
import jp.co.telvezo.redhorse.gadget.FeatureXmlParser;
import jp.co.telvezo.redhorse.net.IPushServiceCallback;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.net.ResponseInfo;
import jp.co.telvezo.redhorse.net.task.ApiKeyTask;
import jp.co.telvezo.redhorse.net.task.BaseTask;
import jp.co.telvezo.redhorse.net.task.DeviceRegisterTask;
import jp.co.telvezo.redhorse.net.task.FcmRegisterTask;
import jp.co.telvezo.redhorse.net.task.LoginTask;
import jp.co.telvezo.redhorse.opencv.ARRecognizer;
import jp.co.telvezo.redhorse.pocketsphinx.RedHorseRecognizer;
import jp.co.telvezo.redhorse.util.CacheFileUtils;
import jp.co.telvezo.redhorse.util.FileUtils;
import jp.co.telvezo.redhorse.util.LogUtils;
import jp.co.telvezo.redhorse.util.PushUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;

/**
 * 撮影画面のActivity
 */
public class TakingPicturesActivity extends CustomFragmentActivity
        implements CameraFragment.ICameraCallback, ARRecognizer.ILimitTargetCallback, View.OnClickListener,
        BaseTask.ICallback, InquireDialogFragment.ICallback, RecognitionListener {
    /**
     * Log用のタグ
     */
    private static final String TAG = "TakingPicturesActivity";

    /**
     * パーミッション要求コード
     */
    private static final int REQUEST_PERMISSION_CODE = 1;

    /**
     * 失敗時ダイアログのタグ名
     */
    private static final String DLG_TAG_FAILED = "failed";

    /**
     * キャッシュ最大数超過時ダイアログのタグ名
     */
    private static final String DLG_TAG_LIMIT_OVER = "limit_over";

    /**
     * 他ユーザーのキャッシュがある旨の警告ダイアログのタグ名
     */
    private static final String DLG_TAG_OTHER_USERS = "other_users";

    /**
     * ネットワーク失敗時ダイアログのタグ名
     */
    private static final String DLG_TAG_NETWORK_FAILED = "network_failed";

    /**
     * WorkerHandler用 失敗時MSG
     */
    private static final int WHAT_SHOW_FAILED = 0;

    /**
     * WorkerHandler用 キャッシュ最大数超過時MSG
     */
    private static final int WHAT_CACHE_SIZE_LIMIT_OVER = 1;

    /**
     * WorkerHandler用 他ユーザーのキャッシュがある旨の警告MSG
     */
    private static final int WHAT_SHOW_OTHER_USERS = 2;

    /**
     * WorkerHandler用 ネットワーク失敗時MSG
     */
    private static final int WHAT_SHOW_NETWORK_FAILED = 3;

    // インスタンス状態保存用のキー
    private static final String BUNDLE_KEY_REQUESTING_PERMISSION   = "requesting_permission";
    /**
     * Only the permission-request flag and the torch flag are read back in onCreate; the camera
     * fragment key is used only by onSaveInstanceState and onRestoreInstanceState to reattach the
     * existing fragment instance.
     */
    private static final String BUNDLE_KEY_TORCH_IS_ON             = "torch_is_on";
    private static final String BUNDLE_KEY_CAMERA_FRAGMENT         = "camera_fragment";

    // システムサービス
    private Ringtone mRingtone = null;

    /**
     * Set first thing in onCreate and read by nearly every method for the shared request info,
     * feature switches and the upload service client.
     */
    private RedHorseApplication	  _app					      = null;
    /**
     * Set when onStart asks for camera permission and never cleared in this class, so within one
     * instance onStart asks at most once; saving it keeps a recreated activity from asking a
     * second time.
     */
    private boolean               _isRequestingPermission     = false;
    /**
     * Flipped by the flash button and read by the camera fragment through isTorchOn; onPause turns
     * the lamp off without clearing this flag, so the saved value still holds the user's choice.
     */
    private boolean               _torchIsOn                  = false;
    /**
     * Copied from onCameraOpen; it is the only input that enables the torch button.
     */
    private boolean               _hasTorch                   = false;
    /**
     * True only after the camera opened and the temporary file path was resolved; together with
     * _takingPicture it decides whether the shutter is enabled.
     */
    private boolean               _cameraIsOpened             = false;
    /**
     * Set by takePicture and cleared by every camera callback, so the shutter stays disabled while
     * one capture is pending.
     */
    private boolean               _takingPicture              = false;
    /**
     * Non-null only while the permission fragment occupies the content area; showCamera clears it,
     * and onResume checks it so the fragment is added only once.
     */
    private PermissionsRequestFragment  _permissionsRequestFragment = null;
    /**
     * Null while the permission fragment is shown; every camera call is guarded by a null check on
     * this field.
     */
    private CameraFragment        _cameraFragment             = null;
    private FileUploadStatusFragment        _fileUploadStatusFragment    = null;
    /**
     * Covers the preview while the limit-target feature is on, until onRecognized reports a match.
     */
    private FrameLayout                     _curtainLayout     = null;
    private Button                _btnTorch                   = null;
    private Button                _btnShutter                 = null;
    private Button                _btnOneTime                 = null;
    /**
     * Fixed capture target inside the cache directory; each shot overwrites it before
     * onTakePicture copies it to a new cache file.
     */
    private File                  _temporaryFile              = null;
    private DatabaseAdapter       _dbAdapter                  = null;
    /**
     * Filled step by step as responses arrive (unique id, cookie, API key, registration id,
     * connection number) and published back to the application after device registration succeeds.
     */
    private RequestInfo			  _reqInfo					  = null;
    /**
     * Routes phone-state permission results to their own branch in onRequestPermissionsResult.
     */
    private static final int REQUEST_PHONE_STATE_PERMISSION_CODE = 2;

    /**
     * 再ログインをリクエストする間隔 = 15秒（ミリ秒）
     */
    private static final int RETRY_LOGIN_INTERVAL	= 15000;

    /**
     * Raw Date header of the login response; passed to the push service when HTTP push is started.
     */
    private String				  _loginDate	= null;
    /**
     * Local time formatted at login and stored in the application; it is null when this instance
     * reused existing request info instead of logging in, and transitionToOneTime passes it on as
     * is.
     */
    private String				  _loginDateForCheck = null;
    /**
     * First word of the last partial result that was acted on; reset to empty in onResult so the
     * same command can be recognized again after a final result.
     */
    private String     _tmpWord = "";
    private RedHorseRecognizer _recognizer;					// 音声認識用インスタンス

    // 音声認識のパーミッション
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    /**
     * 再ログインをリクエストするためのHandler
     */
    private Handler _retryLoginHandler = null;

    /**
     * 再ログインをリクエストするためのRunnable
     */
    private Runnable _retryLoginRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Must come before initViews, which reads the limit-target feature from the application
        // object.
        _app = (RedHorseApplication) getApplication();
        if (savedInstanceState != null) {
            _isRequestingPermission     = savedInstanceState.getBoolean(BUNDLE_KEY_REQUESTING_PERMISSION, false);
            _torchIsOn                  = savedInstanceState.getBoolean(BUNDLE_KEY_TORCH_IS_ON, false);
        } else {
            _isRequestingPermission     = false;
            _torchIsOn                  = false;
        }

        initViews();

        try {
            // If a lookup throws here, _temporaryFile stays null, onCameraOpen then leaves
            // _cameraIsOpened false and the shutter can never be enabled.
            File	temporaryDir = new File(getCacheDir(), getString(R.string.dir_camera));
            _temporaryFile = new File(temporaryDir, getString(R.string.file_photo));
        } catch (NullPointerException e) {
            e.printStackTrace();
            _temporaryFile = null;
        }

        getIntent();
        _reqInfo = _app.getRequestInfo();

        _dbAdapter = new DatabaseAdapter(getApplicationContext());

        // With no request info or no connection number, registration is incomplete, so the login
        // chain starts and the status fragment is hooked up early to show the logging-in state;
        // otherwise uploads start at once with the stored key, company code and unique id.
        if (_reqInfo == null || _reqInfo.getConnectionNumber() == null) {
            doAutoLogin();
            _app.getCacheUploadServiceClient().setCallback(_fileUploadStatusFragment.getServiceCallback());
            _fileUploadStatusFragment.setLoggingInStatus(true);
        } else {
            // The one-time access button is enabled only once a connection number exists.
            tggleOneTimeButtonColor(true);
            startUploadingFiles(_reqInfo.getApiKey(), _reqInfo.getCompanyCode(), _reqInfo.getUniqueId());
        }

        // Push service errors reach mPushServiceCallback, which raises the cache limit dialog.
        _app.setPushServiceCallback(mPushServiceCallback);

        //音声認識器をセットする
        setRecognizerListener();
    }

    /**
     * Viewを初期化する
     */
    private void initViews() {
        Log.d(TAG, "initViews");
        // The layout has to be set before any findViewById or fragment lookup below, or they
        // return null.
        setContentView(R.layout.activity_taking_pictures);
        _fileUploadStatusFragment = (FileUploadStatusFragment) getSupportFragmentManager().findFragmentById(R.id.frg_file_upload_status);

        _btnTorch = (Button) findViewById(R.id.btn_flash);
        _btnShutter = (Button) findViewById(R.id.btn_shutter);
        _btnOneTime = (Button) findViewById(R.id.btn_onetime);
        _curtainLayout = findViewById(R.id.curtain_layout);

        // updateButtons disables the shutter again on every call while this feature is on, so the
        // shutter is usable only between an onRecognized(true) and the next button refresh.
        if (_app.getLimitTargetFeature()) {
            _curtainLayout.setVisibility(View.VISIBLE);
            _btnShutter.setEnabled(false);
        }

        _btnTorch.setOnClickListener(this);
        _btnShutter.setOnClickListener(this);
        _btnOneTime.setOnClickListener(this);

        // Starts disabled; a completed device registration or connection number response enables
        // it.
        tggleOneTimeButtonColor(false);

        showReadPhoneStatePermissionIfNeed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Asks for camera permission at most once per instance; onResume shows the permission
        // fragment in the meantime.
        boolean shouldRequestPermission = !_isRequestingPermission && !UserPermissionUtils.hasCameraPermission(this);
        if (shouldRequestPermission) {
            UserPermissionUtils.requestCameraPermissions(this, REQUEST_PERMISSION_CODE);
            _isRequestingPermission = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // スクリーンオフ抑制
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With permission the camera fragment is created (once), otherwise the permission fragment
        // is shown (once), so the two swap places as permission changes.
        if (UserPermissionUtils.hasCameraPermission(this)) {
            showCamera();
        } else if (_permissionsRequestFragment == null) {
            showPermissionRequest();
        }

        // _recognizer is null when setRecognizerListener asked for a permission instead of
        // creating it, hence the extra null check.
        if (_app.getRecognizerSetting() && UserPermissionUtils.hasRecordAudioPermission(this)) {
            if(_recognizer != null) {
                _recognizer.start();
            }
        }

        updateButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // スクリーンオフ抑制解除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the lamp is switched off; _torchIsOn is kept.
        setTorchOff();
        if(_recognizer != null) {
            _recognizer.pause();
        }

        // After a call push has been received, the screen finishes itself when paused and clears
        // the push type so later pauses do not repeat this.
        if (_app.getPushType() != null && _app.getPushType().equals("call") | _app.getPushType().equals("call-win")) {
            Log.d(TAG, "pushType=" + _app.getPushType());
            _app.setPushType(null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Cancels a pending retry so doAutoLogin cannot run after destruction, then detaches the
        // upload status callback.
        unscheduleRetryLogin();
        _app.getCacheUploadServiceClient().setCallback(null);
    }

    @Override
    protected void handleUIEvent(int what, Bundle data) {
        Log.d(TAG, "handleUIEvent");
        AlertDialogFragment alertDialogFragment;
        InquireDialogFragment inquireDialogFragment;
        switch (what) {
            // A generic failure also closes the camera and fixes the orientation, because
            // dismissing this dialog leaves the screen through onDismiss.
            case WHAT_SHOW_FAILED:
                alertDialogFragment = new AlertDialogFragment();
                alertDialogFragment.setCancelable(true);
                alertDialogFragment.show(getFragmentManager(), DLG_TAG_FAILED, data, null);
                if (_cameraFragment != null) {
                    _cameraFragment.closeCamera();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                break;

            case WHAT_CACHE_SIZE_LIMIT_OVER:
                alertDialogFragment = new AlertDialogFragment();
                alertDialogFragment.setCancelable(true);
                alertDialogFragment.show(getFragmentManager(), DLG_TAG_LIMIT_OVER, data, null);
                break;

            // The answer comes back through onAccept or onReject with the same tag.
            case WHAT_SHOW_OTHER_USERS:
                inquireDialogFragment = new InquireDialogFragment();
                inquireDialogFragment.setCancelable(true);
                inquireDialogFragment.show(getFragmentManager(), DLG_TAG_OTHER_USERS, data, null);
                break;

            // Dismissing this dialog schedules a login retry in onDismiss instead of leaving the
            // screen.
            case WHAT_SHOW_NETWORK_FAILED:
                alertDialogFragment = new AlertDialogFragment();
                alertDialogFragment.setCancelable(true);
                alertDialogFragment.show(getFragmentManager(), DLG_TAG_NETWORK_FAILED, data, null);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        switch (keyCode) {
            // バックキー操作
            case KeyEvent.KEYCODE_BACK:
                // Back asks for confirmation; Yes shuts down uploading before finishing, and
                // returning true keeps the default back handling from closing the screen without
                // asking.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.taking_pictures_finish_app_dialog_message)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 何もしない
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RedHorseApplication app = (RedHorseApplication) getApplication();

                                app.getCacheUploadServiceClient().shutdownUploading();

                                finish();
                            }
                        }).show();

                return true;

            // その他
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The camera fragment needs focus changes to manage its preview.
        if (_cameraFragment != null) {
            _cameraFragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // Flags go into the bundle before super so they are saved with the rest of the state.
        outState.putBoolean(BUNDLE_KEY_REQUESTING_PERMISSION, _isRequestingPermission);
        outState.putBoolean(BUNDLE_KEY_TORCH_IS_ON, _torchIsOn);
        super.onSaveInstanceState(outState);

        // Storing the fragment reference lets onRestoreInstanceState reattach the same instance;
        // without it _cameraFragment would be null and showCamera would add a second camera
        // fragment.
        if (_cameraFragment != null) {
            getSupportFragmentManager().putFragment(outState,
                    BUNDLE_KEY_CAMERA_FRAGMENT, _cameraFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        if (_cameraFragment == null) {
            _cameraFragment = (CameraFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, BUNDLE_KEY_CAMERA_FRAGMENT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        // PERMISSIONS_REQUEST_RECORD_AUDIO also equals 1, so microphone and Bluetooth results from
        // setRecognizerListener arrive in this branch too; the loop acts on the first known
        // permission it meets and then stops.
        if (requestCode == REQUEST_PERMISSION_CODE) { //カメラとオーディオを一緒に取得した後
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        cameraPermissionIsGranted();
                        showReadPhoneStatePermissionIfNeed();
                    } else {
                        cameraPermissionIsDenied();
                    }
                    break;
                } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // 権限許可であれば再度、音声認識処理の実行
                            setRecognizerListener();
                        }
                        break;
                } else if (android.Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // 権限許可であれば再度、音声認識処理の実行
                        setRecognizerListener();
                    }
                    break;
                }
            }
        } else if (requestCode == REQUEST_PHONE_STATE_PERMISSION_CODE) {
            // An empty result array, as on a cancelled request, is ignored; a denial that can no
            // longer be asked again leads to the settings guidance dialog.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 端末情報へのアクセス権限が許可されず、再要求もできない場合は設定画面への案内を表示する
                if (!UserPermissionUtils.shouldShowRequestReadPhoneState(this)) {
                    showPhoneStatePermissionOrigin();
                }
            }
        } else {
            Log.e(TAG, "Unexpected requestCode: " + requestCode);
        }
    }
    /**
     * パーミッションのリクエストを処理する
     */
    public void cameraPermissionIsGranted() {
        Log.d(TAG, "cameraPermissionIsGranted");
        // Rotation stays locked until onCameraOpen or onCameraOpenFailed unlocks it.
        if (_cameraFragment != null) {
            setRotationLock(true);
            _cameraFragment.grantedToUseCamera();
        }
        updateButtons();
    }

    /**
     * パーミッションが許可されなかった場合を処理する
     */
    public void cameraPermissionIsDenied() {
        Log.d(TAG, "cameraPermissionIsDenied");
        _cameraIsOpened = false;
        updateButtons();
    }


    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        int viewId = v.getId();
        switch (viewId) {
            // LED操作
            case R.id.btn_flash:
                // The flag flips even with no camera fragment; setTorch then only forwards it when
                // a fragment exists.
                _torchIsOn = !_torchIsOn;
                setTorch(_torchIsOn);
                updateButtons();
                break;

            //撮影
            case R.id.btn_shutter:
                // Without phone-state permission the press only triggers the request and no
                // picture is taken; the user has to press again after granting.
                if (!UserPermissionUtils.hasReadPhoneStatePermission(this)) {
                    UserPermissionUtils.requestPhoneStatePermission(this, REQUEST_PHONE_STATE_PERMISSION_CODE);
                } else {
                    takePicture();
                }
                break;

            //ワンタイムアクセス画面に移動する
            case R.id.btn_onetime:
                transitionToOneTime();
                break;

            default:
                break;
        }

    }

    @Override
    public boolean isPreviewVisible() {
        Log.d(TAG, "isPreviewVisible");
        // プレビューは常に表示とする
        return true;
    }

    @Override
    public boolean isTorchOn() {
        Log.d(TAG, "isTorchOn");
        return _torchIsOn;
    }

    @Override
    public void onCameraOpen(boolean hasFlashUnit) {
        Log.d(TAG, "onCameraOpen");
        _hasTorch = hasFlashUnit;
        // A null temporary file means no capture target, so the camera counts as not ready even
        // though it opened.
        _cameraIsOpened = _temporaryFile != null;
        _takingPicture = false;
        // Releases the lock taken by showCamera or cameraPermissionIsGranted while the camera was
        // opening.
        setRotationLock(false);
        updateButtons();
    }

    @Override
    public void onCameraOpenFailed() {
        Log.d(TAG, "onCameraOpenFailed");
        _cameraIsOpened = false;
        _takingPicture = false;
        setRotationLock(false);
        updateButtons();
    }

    @Override
    public void onTakePicture(boolean result) {
        Log.d(TAG, "onTakePicture");
        // On a failed capture, only the capture state is reset and the photo is dropped.
        if (!result) {
            _takingPicture = false;
            setRotationLock(false);
            updateButtons();
            return;
        }

        // The fixed temporary file is reused for the next shot, so its content must be copied out
        // before anything else.
        File file = CacheFileUtils.makeCacheFile(
                this, 0, FileUtils.getExtension(_temporaryFile));
        if (!FileUtils.copyFile(_temporaryFile, file)) {
            Log.d(TAG, "Make cache file failed!");
            _takingPicture = false;
            setRotationLock(false);
            updateButtons();
            return;
        }

        // A true result keeps the new cache file; false deletes it again and shows the limit
        // dialog.
        if (CacheFileUtils.limitCheck(this)) {
            // A database row is written only when company code and unique id are known; before
            // login finishes the file stays on disk without a row.
            if (_reqInfo == null || _reqInfo.getCompanyCode() == null || _reqInfo.getUniqueId() == null) {
                Log.d(TAG, "Failed add cache.");
            } else {
                _dbAdapter.addCache(new DatabaseAdapter.CacheItem(_reqInfo.getCompanyCode(), _reqInfo.getUniqueId(),
                        file.getAbsolutePath()));
            }

            // The upload service is only notified once an API key exists; otherwise it has not
            // been registered yet.
            if (_reqInfo != null && _reqInfo.getApiKey() != null) {
                String fileName = file.getAbsolutePath();
                if (!_app.getCacheUploadServiceClient().notifyUpdating()) {
                    Log.e(TAG, String.format("CacheUploadServiceClient#notifyUpdating(): %s", fileName));
                }
            }

        } else {
            file.delete();
            showCacheSizeLimitOver();
        }

        // Reached after both the kept and the discarded branch, so the shutter is re-enabled
        // either way.
        _takingPicture = false;
        setRotationLock(false);
        updateButtons();
    }

    @Override
    public void onPreviewViewClicked(View view) {
        Log.d(TAG, "onPreviewViewClicked");
    }

    @Override
    public void onCameraPreviewFrame(Bitmap bitmap) {
        Log.d(TAG, "onCameraPreviewFrame");
    }

    /**
     * トーチを設定する
     */
    private void setTorch(boolean on) {
        Log.d(TAG, "setTorch");
        // When the fragment is null the flag is left unchanged here.
        if (_cameraFragment != null) {
            _torchIsOn = on;
            _cameraFragment.setTorchOn(_torchIsOn);
        }
    }

    /**
     * トーチをオフにする
     */
    private void setTorchOff() {
        Log.d(TAG, "setTorchOnLeaving");
        if (_cameraFragment != null) {
            _cameraFragment.setTorchOn(false);
        }
    }

    /**
     * ボタンの状態を更新する
     */
    private void updateButtons() {
        Log.d(TAG, "updateButtons");
        _btnTorch.setEnabled(_hasTorch);
        _btnTorch.setSelected(_torchIsOn);
        // Example: camera open and no capture pending gives an enabled shutter; during a capture
        // (_takingPicture true) it is disabled.
        _btnShutter.setEnabled(_cameraIsOpened && !_takingPicture);

        if (_app.getLimitTargetFeature()) {
            _btnShutter.setEnabled(false);
        }
    }

    /**
     * 撮影処理を行う
     */
    private void takePicture() {
        Log.d(TAG, "takePicture" + _cameraFragment);
        // With no camera fragment nothing happens and no flag is set, so the shutter state stays
        // as it was.
        if (_cameraFragment != null) {
            setRotationLock(true);
            _cameraFragment.takePicture(_temporaryFile);
            _takingPicture = true;
            updateButtons();
        }
    }

    /**
     * ワンタイムアクセス画面に移行する
     */
    private void transitionToOneTime() {
        Log.d(TAG, "transitionToOneTime");
        // The upload callback is detached before finishing so the status fragment of this screen
        // no longer receives updates.
        _app.getCacheUploadServiceClient().setCallback(null);

        Intent intent = new Intent(getApplicationContext(), LobbyActivity.class);
        intent.putExtra("RESTART", true);
        intent.putExtra("LOGIN_DATE", _loginDateForCheck);//次画面用
        startActivity(intent);
        finish();
    }

    /** 優先ログイン画面に移行する */
    private void transitionToPriorityLogin() {
        Log.d(TAG, "transitionToPriorityLogin");
        _app.getCacheUploadServiceClient().setCallback(null);

        // The target screen class comes from the build configuration.
        Intent intent = new Intent(getApplicationContext(), BuildConfig.LOGIN_PRIORITY);
        startActivity(intent);
        finish();
    }

    /**
     * 画面の向きの回転ロックを設定する
     *
     * @param lock ロックする場合true
     */
    private void setRotationLock(boolean lock) {
        Log.d(TAG, "setRotationLock");
        ActivityRotationLocker.setRotationLock(this, lock);
    }

    /**
     * パーミッションリクエストFragmentを表示する
     */
    private void showPermissionRequest() {
        Log.d(TAG, "showPermissionRequest");
        if (_permissionsRequestFragment == null) {
            _permissionsRequestFragment = PermissionsRequestFragment
                    .newInstance(REQUEST_PERMISSION_CODE);
            replaceFragment(_permissionsRequestFragment);
        }

        // Dropping the camera reference makes showCamera create a fresh fragment once permission
        // is granted.
        _cameraFragment = null;
    }

    /**
     * 端末情報へのアクセス権限がない場合、権限の許可を求める。
     */
    private void showReadPhoneStatePermissionIfNeed() {
        // A request is made only when the permission is missing.
        if (!UserPermissionUtils.hasReadPhoneStatePermission(this)) {
            UserPermissionUtils.requestPhoneStatePermission(this, REQUEST_PHONE_STATE_PERMISSION_CODE);
        }
    }

    private void showPhoneStatePermissionOrigin() {
        // Shown when phone-state permission was denied and cannot be asked again; it cannot be
        // dismissed by tapping outside, and the positive button opens the app's settings page.
        new AlertDialog.Builder(this)
                .setMessage(R.string.read_phone_state_permission_is_required)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                })
                .setPositiveButton(R.string.taking_pictures_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserPermissionUtils.startDetailsSettingsActivity(TakingPicturesActivity.this);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * カメラを表示する
     */
    private void showCamera() {
        Log.d(TAG, "showCamera");
        // Called before the camera fragment is created.
        loadJniLibrary();

        if (_cameraFragment == null) {
            // Locked while the camera opens; the open callbacks unlock it.
            setRotationLock(true);
            _cameraFragment = new CameraFragment();
            replaceFragment(_cameraFragment);
        }
        _permissionsRequestFragment = null;
    }

    /**
     * フラグメントを置き換える
     *
     * @param fragment 新しいフラグメント
     */
    private void replaceFragment(Fragment fragment) {
        Log.d(TAG, "replaceFragment");
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // Replaces whatever occupies the main content area, so only one of the camera and
        // permission fragments is attached at a time.
        transaction.replace(R.id.main_content, fragment);
        transaction.commit();
    }

    /**
     * JNIライブラリーをロードする
     */
    private void loadJniLibrary() {
        // The return value is discarded.
        Host.isAvailable();
    }

    /**
     * 自動ログインを行う
     */
    private void doAutoLogin() {
        Log.d(TAG, "doAutoLogin");
        // The result arrives in onResponse with FLAG_LOGIN.
        LoginTask loginTask = new LoginTask(this, ((RedHorseApplication)getApplication()).getBaseServerURL(), _reqInfo, true);
        loginTask.execute();
    }

    /**
     * FCM対応端末かどうかを返す
     */
    private boolean isFcmEnable() {
        RedHorseApplication app = (RedHorseApplication) getApplication();
        return app.isFcmEnable();
    }

    @Override
    public void onProgress(int requestFlag) {
        Log.d(TAG, "onProgress");
    }

    @Override
    public void onResponse(int requestFlag, ResponseInfo resInfo) {
        Log.d(TAG, "onResponse: flag="+requestFlag);
        RedHorseApplication app = (RedHorseApplication) getApplication();

        switch (requestFlag){
        case BaseTask.FLAG_LOGIN: // ログイン
            Log.d(TAG, "FLAG_LOGIN");
            if(resInfo.getErrorCode() == 0){
                if(resInfo.getStatusCode() == 200) {
                    // Feature settings carried by the response are applied before getLoginClient
                    // is read.
                    FeatureXmlParser.setInputXml(resInfo, getApplication());
                    // When the client check fails, the task record flag is cleared and a failure
                    // dialog with fixed codes is shown.
                    if (!app.getLoginClient()) {
                        // 作業中連絡に失敗した場合、ステータスコードをエラーとして失敗ダイアログを表示する
                        app.setTaskRecord(false);
                        showLoginFailed(0, 400, 3403);
                    } else {
                        // The operator id and cookie from the response headers are kept in the
                        // request info for later requests.
                        _reqInfo.setUniqueId(resInfo.getHeaderField("X-Optimal-Remote-Operator-Id"));
                        _reqInfo.setCookie(resInfo.getHeaderField("Set-Cookie"));
                        _loginDate = resInfo.getHeaderField("Date");
                        // Formatted as year/month/day hour:minute:second from the device clock.
                        app.setLoginDate(_loginDateForCheck = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                        // ログイン後に別ユーザーのキャッシュ情報確認→APIキー取得へ移行
                        if (_dbAdapter.getCacheOtherUser(_reqInfo.getUniqueId()).size() != 0) {
                            showOtherUsersCacheWarning();
                        } else {
                            // FCM registration runs first only when unique push is off and the
                            // device supports FCM; otherwise the API key is requested directly.
                            if (!app.getUniquePush() && isFcmEnable()) {
                                FcmRegisterTask fcmRegistTask = new FcmRegisterTask(this, this);
                                fcmRegistTask.execute();
                            } else {
                                ApiKeyTask apiKeyTask = new ApiKeyTask(this, app.getSecondSightServerURL(), _reqInfo);
                                apiKeyTask.execute();
                            }
                        }
                    }
                }else {
                    // 電波有り、且つログイン失敗
                    _fileUploadStatusFragment.setLoggingInStatus(false);
                    showLoginFailed(resInfo.getErrorCode(), resInfo.getStatusCode(),
                            resInfo.getHeaderFieldInteger("X-Optimal-Remote-Error-Code"));
                }
            }else if(resInfo.getErrorCode() == 1 && app.getTaskRecord()){
                retryLoginLater();
            }else{
                // ログイン失敗時に強制的にログイン優先画面に戻す
                Intent intent = new Intent(getApplicationContext(), BuildConfig.LOGIN_PRIORITY);
                startActivity(intent);
                finish();
            }
            break;
        case BaseTask.FLAG_API_KEY: // APIキー取得
            Log.d(TAG, "FLAG_API_KEY");
            if(resInfo.getErrorCode() == 0){
                if(resInfo.getStatusCode() == 200){
                    _reqInfo.setApiKey(resInfo.getHeaderField("X-Oss-Api-Key"));
                    DeviceRegisterTask devRegTask = new DeviceRegisterTask(getApplicationContext(), this, app.getSecondSightServerURL(), _reqInfo);
                    devRegTask.execute();
                }else{
                    _fileUploadStatusFragment.setLoggingInStatus(false);
                    showApiKeyFailed(resInfo.getErrorCode(), resInfo.getStatusCode(),
                            resInfo.getHeaderFieldInteger("X-Oss-Error-Code"));
                }
            }else{
                _fileUploadStatusFragment.setLoggingInStatus(false);
                retryLoginLater();
            }
            break;
        case BaseTask.FLAG_DEVICE_REGISTER: // 端末登録
            Log.d(TAG, "FLAG_DEVICE_REGISTER");
            if(resInfo.getErrorCode() == 0){
                if (resInfo.getStatusCode() == 200){
                    _reqInfo.setConnectionNumber(resInfo.getHeaderField("X-Oss-Connection-Number"));
                    String subscribeUrl = resInfo.getHeaderField("X-Oss-Subscribe-Url");
                    // The identity and the new API key are persisted before the request info is
                    // published to the application.
                    writePreference();
                    tggleOneTimeButtonColor(true);

                    // リクエスト情報をグローバル変数に入れておく
                    app.setRequestInfo(_reqInfo);

                    // HTTP Push用接続先をSharedPreferencesに保存
                    if (!app.getUniquePush() && isFcmEnable()) {
                        PushUtils.saveSubscribeUrl(null, app);
                    } else {
                        PushUtils.saveSubscribeUrl(subscribeUrl, app);
                        // プッシュサービス スタート
                        app.startPushService(_loginDate, subscribeUrl);
                    }

                    startUploadingFiles(_reqInfo.getApiKey(), _reqInfo.getCompanyCode(), _reqInfo.getUniqueId());
                } else {
                    _fileUploadStatusFragment.setLoggingInStatus(false);
                    showRegisterDeviceFailed(resInfo.getErrorCode(), resInfo.getStatusCode(),
                            resInfo.getHeaderFieldInteger("X-Oss-Error-Code"));
                }
            } else if(resInfo.getErrorCode() != 0){
                _fileUploadStatusFragment.setLoggingInStatus(false);
                showRegisterDeviceFailed(resInfo.getErrorCode(), resInfo.getStatusCode(),
                        resInfo.getHeaderFieldInteger("X-Oss-Error-Code"));
            }
            break;
        case BaseTask.FLAG_GET_CONNECTION_NUMBER: // 接続番号取得
            Log.d(TAG, "FLAG_GET_CONNECTION_NUMBER");
            // Only the status code is checked here; any non-200 result shows the device
            // registration failure with -1 for the missing codes.
            if(resInfo.getStatusCode() == 200){
                _reqInfo.setConnectionNumber(resInfo.getHeaderField("X-Oss-Connection-Number"));
                writePreference();
                tggleOneTimeButtonColor(true);
                startUploadingFiles(_reqInfo.getApiKey(), _reqInfo.getCompanyCode(), _reqInfo.getUniqueId());
            } else{
                _fileUploadStatusFragment.setLoggingInStatus(false);
                showRegisterDeviceFailed(resInfo.getErrorCode(), -1, -1);
            }
            break;
        case BaseTask.FLAG_FCM_REGISTER: // FCM登録
            Log.d(TAG, "FLAG_FCM_REGISTER");
            // Any failure switches unique push on and still requests the API key, so the device
            // registration response then takes the HTTP push branch.
            if (resInfo.getErrorCode() == 0) {
                if (resInfo.getStatusCode() == 200) {
                    String regId = resInfo.getBody();
                    _reqInfo.setRegistrationId(regId);
                    // 次にAPIキー取得リクエスト
                    ApiKeyTask apiKeyTask = new ApiKeyTask(this, app.getSecondSightServerURL(), _reqInfo);
                    apiKeyTask.execute();
                } else {
                    _fileUploadStatusFragment.setLoggingInStatus(false);
                    app.setUniquePush(true);
                    ApiKeyTask apiKeyTask = new ApiKeyTask(this, app.getSecondSightServerURL(), _reqInfo);
                    apiKeyTask.execute();
                }
            } else {
                //失敗時はUniquePush設定を切替
                _fileUploadStatusFragment.setLoggingInStatus(false);
                app.setUniquePush(true);
                ApiKeyTask apiKeyTask = new ApiKeyTask(this, app.getSecondSightServerURL(), _reqInfo);
                apiKeyTask.execute();
            }
            break;
        }
    }

    private void showFcmFailed(int errorCode) {
        Bundle data = DialogMessageHelper.makeArgsForFcmFailed(this, errorCode);
        data.putInt("ok_title", R.string.not_reachable_dialog_button_retry);

        // Error code 1 picks the network dialog, whose dismissal retries login; other codes pick
        // the generic failure dialog, whose dismissal leaves the screen.
        if (errorCode == 1) {
            sendUIEvent(WHAT_SHOW_NETWORK_FAILED, data);
        } else {
            sendUIEvent(WHAT_SHOW_FAILED, data);
        }
    }

    private void showLoginFailed(int serverError, int httpErrorCode, int ossErrorCode) {
        // Like the API key and device registration variants, this raises WHAT_SHOW_FAILED, so
        // dismissing it leads to the priority login screen.
        Bundle data = DialogMessageHelper.makeArgsForLoginFailed(this, serverError, httpErrorCode, ossErrorCode);
        sendUIEvent(WHAT_SHOW_FAILED, data);
    }

    private void showApiKeyFailed(int serverError, int httpErrorCode, int ossErrorCode) {
        Bundle data = DialogMessageHelper.makeArgsForApiKeyFailed(this, serverError, httpErrorCode, ossErrorCode);
        sendUIEvent(WHAT_SHOW_FAILED, data);
    }

    private void showRegisterDeviceFailed(int serverError, int httpErrorCode, int ossErrorCode) {
        Bundle data = DialogMessageHelper.makeArgsForRegisterDeviceFailed(this, serverError, httpErrorCode, ossErrorCode);
        sendUIEvent(WHAT_SHOW_FAILED, data);
    }

    private void showRequestRejectFailed(int serverError, int httpErrorCode) {
        android.app.Fragment dialog = getFragmentManager().findFragmentByTag(DLG_TAG_LIMIT_OVER);
        // Repeated push errors would otherwise stack one limit dialog on another; onDismiss has no
        // case for this tag.
        if (dialog != null) {
            // すでにダイアログ表示中の場合は何もしない。
            return;
        }
        Bundle data = DialogMessageHelper.makeArgsForRequestRejectFailed(this, serverError, httpErrorCode);
        sendUIEvent(WHAT_CACHE_SIZE_LIMIT_OVER, data);
    }

    private void showResponseRejectFailed(int serverError, int httpErrorCode, int ossErrorCode) {
        Bundle data = DialogMessageHelper.makeArgsForResponseRejectFailed(this, serverError, httpErrorCode, ossErrorCode);
        sendUIEvent(WHAT_SHOW_FAILED, data);
    }

    private void showFailed(String title, String message) {
        // The bundle carries only title and message, like showCacheSizeLimitOver.
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        sendUIEvent(WHAT_SHOW_FAILED, data);
    }

    private void showCacheSizeLimitOver() {
        Bundle data = new Bundle();
        data.putString("title", getString(R.string.cache_size_limit_over_title));
        data.putString("message", getString(R.string.cache_size_limit_over_message));
        sendUIEvent(WHAT_CACHE_SIZE_LIMIT_OVER, data);
    }

    private void showOtherUsersCacheWarning() {
        Bundle data = DialogMessageHelper.makeArgsForOtherUsersCacheWarning(this);

        sendUIEvent(WHAT_SHOW_OTHER_USERS, data);
    }

    /**
     * 設定情報を保存する
     */
    private void writePreference() {
        Log.d(TAG, "writePreference");
        // Written with commit, so the values are stored before the method returns.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preference.edit();

        editor.putString("X-Optimal-Remote-Operator-Id", _reqInfo.getUniqueId());
        editor.putString("X-Oss-Company-Code", _reqInfo.getCompanyCode());
        editor.putString("X-Oss-User-Id", _reqInfo.getUserId());
        editor.putString("X-Oss-Password", _reqInfo.getPassword());
        editor.putString("X-Oss-Api-Key", _reqInfo.getApiKey());
        editor.commit();
    }

    /**
     * ワンタイムアクセスボタンの状態を切り替える
     *
     * @param enabled : true=ボタン有効／ false=ボタン無効
     */
    private void tggleOneTimeButtonColor(boolean enabled) {
        // Only the enabled state is set.
        _btnOneTime.setEnabled(enabled);
    }

    @Override
    public void onReject(String tag) {
        Log.d(TAG, "onReject: " + tag);
        switch (tag) {
            // Declining to discard other users' cached data abandons this login and leaves for the
            // priority login screen.
            case DLG_TAG_OTHER_USERS:
                // 端末のプライオリティログイン画面に遷移する
                transitionToPriorityLogin();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccept(String tag) {
        Log.d(TAG, "onAccept: " + tag);
        switch (tag) {
            case DLG_TAG_OTHER_USERS: {
                // 他ユーザーのキャッシュファイルを削除し、このユーザーのキャッシュのみ存続する
                for (DatabaseAdapter.CacheItem elem : new DatabaseAdapter(this).getCacheOtherUser(_reqInfo.getUniqueId())) {
                    FileUtils.deleteFiles(new File(elem.getCacheName()));
                }
                new DatabaseAdapter(this).removeCacheOtherUser(_reqInfo.getUniqueId());

                // APIキー取得処理に移行する（指定されたユーザーIDでのアップロードを開始するために必要）
                ApiKeyTask apiKeyTask = new ApiKeyTask(this, ((RedHorseApplication) getApplication()).getSecondSightServerURL(), _reqInfo);
                apiKeyTask.execute();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDismiss(String tag) {
        Log.d(TAG, "onDismiss: " + tag);
        switch (tag) {
            // Any generic failure dialog ends at the priority login screen when dismissed.
            case DLG_TAG_FAILED:
                // 失敗ダイアログで戻る場合は、優先ログイン画面に戻す
                transitionToPriorityLogin();
                break;
            // A network failure dialog schedules another login attempt instead.
            case DLG_TAG_NETWORK_FAILED:
                // 再リトライ
                retryLoginLater();
                break;
            default:
                break;
        }
    }

    /** ログイン失敗時、再リクエストを登録する */
    private void retryLoginLater() {
        Log.d(TAG, "retryLoginLater");

        // 再トライ処理を停止する（処理を追加する前に停止処理を挟むことで、再トライ処理の開始が２重に処理されることを回避する）
        // 既に再トライ処理が停止している場合は、何もしない
        unscheduleRetryLogin();

        // オフライン状態を表示
        _fileUploadStatusFragment.setOfflineStatus(true);

        // 再ログインをリクエストする
        _retryLoginHandler = new Handler(getMainLooper());
        _retryLoginRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Retry login.");
                // The fields are cleared before logging in again, so a new failure can schedule
                // the next retry and unscheduleRetryLogin no longer sees this finished run.
                _retryLoginHandler = null;
                _retryLoginRunnable = null;

                // ログイン中状態を表示
                _fileUploadStatusFragment.setLoggingInStatus(true);

                doAutoLogin();
            }
        };
        // Retries every 15 seconds for as long as each new login attempt fails the same way.
        _retryLoginHandler.postDelayed(_retryLoginRunnable, RETRY_LOGIN_INTERVAL);
    }

    private IPushServiceCallback mPushServiceCallback = new IPushServiceCallback.Stub() {

        @Override
        public void onErrorResponse(final int error, final int responseCode) throws RemoteException {
            // Every error reported by the push service is shown as the request-reject dialog under
            // the cache limit tag.
            showRequestRejectFailed(error, responseCode);
        }
    };

    /** 再ログインをしないようにして、もしログインをリクエストしている場合は、中止する */
    private void unscheduleRetryLogin() {
        Log.d(TAG, "unscheduleRetryLogin");
        // Does nothing when no retry is pending, so it is called freely from onDestroy and
        // retryLoginLater.
        if (_retryLoginHandler != null && _retryLoginRunnable != null) {
            Log.d(TAG, "Unscheduling _retryLoginRunnable from _retryLoginHandler.");
            _retryLoginHandler.removeCallbacks(_retryLoginRunnable);

            _retryLoginRunnable = null;
            _retryLoginHandler = null;
        }
    }

    private void startUploadingFiles(String apikey, String company_code, String unique_id) {
        Log.d(TAG, "startUploadingFiles");

        // アップロードを開始する
        _app.getCacheUploadServiceClient().registerForInformation(apikey, company_code, unique_id);

        // アップロードコールバックを設定する。
        _app.getCacheUploadServiceClient().setCallback(
                _fileUploadStatusFragment.getServiceCallback());
    }

    @Override
    public void onRecognized(boolean flag) {
        // Views are changed only on the UI thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag) {
                    _curtainLayout.setVisibility(View.INVISIBLE);
                } else {
                    _curtainLayout.setVisibility(View.VISIBLE);
                }
                // A match uncovers the preview and enables the shutter; a lost match covers it and
                // disables the shutter again.
                _btnShutter.setEnabled(flag);
            }
        });
    }

    /**
     * 音声認識処理セット
     */
    private void setRecognizerListener(){
        // Each missing permission is requested in turn (microphone first, then Bluetooth), both
        // with request code 1; each grant calls this method again from onRequestPermissionsResult
        // until the recognizer can be created.
        if(_app.getRecognizerSetting()) {
            //パーミッションリクエスト確認
            if (!UserPermissionUtils.hasRecordAudioPermission(this)) {
                // マイクのパーミッションが許可されていなければリクエストし、終了する。
                final String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.RECORD_AUDIO
                };
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else if (!UserPermissionUtils.hasBluetoothConnectPermission(this)) {
                UserPermissionUtils.requestBluetoothConnectPermission(this, PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else {
                // Creating the recognizer does not start it; onResume and onResult call start.
                _recognizer = RedHorseRecognizer.createInstance(this);
                _recognizer.setListener(this);
                // システム標準の通知音設定を取得
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mRingtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            }
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if(hypothesis == null) {
            return;
        }

        String text = hypothesis.getHypstr();
        Log.d(TAG, "現在認識中の単語=" + text);
        // Only the first word counts: a hypothesis of "a b" yields "a", and it is skipped when it
        // equals the last word handled.
        if(!text.isEmpty()){
            // 一番はじめのpartialResultのみ取得
            String str = text.split(" ",0)[0];
            // 二重処理防止の為1度読込した単語は処理をスキップする
            if (!_tmpWord.equals(str)) {
                Log.d(TAG, "Recognize: " + str);

                _tmpWord = str;
                switch (str) {
                    case "オプティムサポート":
                    case "オプティムサポート(2)":
                        //ワンタイムボタンが有効な場合のみ実行する
                        if(_btnOneTime.isEnabled()){
                            Toast.makeText(this,R.string.voice_recognizer_success,Toast.LENGTH_SHORT).show();
                            mRingtone.play();
                            transitionToOneTime();
                        }
                        _recognizer.stop();
                        break;
                    case "オプティム撮影(2)":
                    case "オプティム撮影":
                        Toast.makeText(this,R.string.voice_recognizer_success, Toast.LENGTH_SHORT).show();
                        mRingtone.play();
                        // takePicture does nothing without a camera fragment, but the sound and
                        // toast still play.
                        takePicture();
                        //連続処理を止める為音声認識は停止
                        _recognizer.stop();
                        break;
                    default:
                        // Any other word also stops listening until the final result restarts it.
                        _recognizer.stop();
                        break;
                }
            }
        }
        //終了処理
        hypothesis.delete();
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        //一度処理が終わったら変数を初期化
        _tmpWord = "";
        _recognizer.start();
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, LogUtils.getCurrentMethodName(), e);
    }

    @Override
    public void onTimeout() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }
}
