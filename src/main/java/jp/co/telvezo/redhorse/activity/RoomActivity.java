/*
 * Runs the room screen of a remote-support session: a camera view sits under a pager of
 * still-image, document and (with the eyeglass camera) eyeglass-camera pages, all wired to the
 * application-wide RedHorseEngine. Engine callbacks arrive off the UI thread, are packed into
 * WHAT_ codes with a Bundle and are handled in handleUIEvent. The first preview frame connects the
 * engine and creates the bitmap provider that feeds it camera frames or screen captures. Captures
 * run through takingPicture, onTakePicture and optionally the EXIF rotate loader, and updateMenu
 * recomputes button states from shared flags. Optional voice recognition decodes engine audio on a
 * worker thread and can trigger a capture.
 */
package jp.co.telvezo.redhorse.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telvezo.base.X509Cert;
import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.ocam.FujitsuHmdSpeechRecognizer;
import jp.co.telvezo.oda.inapp.IBitmapProvider;
import jp.co.telvezo.oview.ActivityObserver;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.fragment.CameraFragment;
import jp.co.telvezo.redhorse.fragment.DocumentFragment;
import jp.co.telvezo.redhorse.fragment.FileUploadStatusFragment;
import jp.co.telvezo.redhorse.fragment.SmartEyeglassCameraFragment;
import jp.co.telvezo.redhorse.fragment.StillImageFragment;
import jp.co.telvezo.redhorse.gadget.DatabaseAdapter;
import jp.co.telvezo.redhorse.gadget.LockableViewPager;
import jp.co.telvezo.redhorse.gadget.TransferFrameLayout;
import jp.co.telvezo.redhorse.loader.ExifJpgRotateLoader;
import jp.co.telvezo.redhorse.net.RequestInfo;
import jp.co.telvezo.redhorse.opencv.ARRecognizer;
import jp.co.telvezo.redhorse.or.BitmapProviderFactory;
import jp.co.telvezo.redhorse.or.BitmapProviderWrapper;
import jp.co.telvezo.redhorse.or.RedHorseEngine;
import jp.co.telvezo.redhorse.or.RedHorseRoomActivity;
import jp.co.telvezo.redhorse.pocketsphinx.RedHorseRecognizer;
import jp.co.telvezo.redhorse.smarteyeglass.RedHorseControlExtension;
import jp.co.telvezo.redhorse.util.CacheFileUtils;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.FileUtils;
import jp.co.telvezo.redhorse.util.LogUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

/**
 * Red Horse ルーム画面。
 */
public class RoomActivity extends RedHorseRoomActivity
        implements RedHorseEngine.IRedHorseEngineListener,
        LoaderManager.LoaderCallbacks<Boolean>,
        CameraFragment.ICameraCallback,
        DocumentFragment.IDocumentCallback,
        SmartEyeglassCameraFragment.ISmartEyeglassCameraCallback,
        RecognitionListener,
        ARRecognizer.ILimitTargetCallback {

    // Constants
    private static final String TAG = RoomActivity.class.getName();
    /**
     * One request code serves every permission request made in this class (the full set, the
     * eyeglass set and phone state), so onRequestPermissionsResult tells results apart by
     * permission name, not by code.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Keys for the four flags that onSaveInstanceState stores and onCreate reads back on
     * recreation; changing a key's value means that flag is lost on the next restore.
     */
    private static final String BUNDLE_KEY_TORCH_ON = "toach_on";
    private static final String BUNDLE_KEY_MIC_ENABLED = "mic_enabled";
    private static final String BUNDLE_KEY_PREVIEW_VISIBLE = "preview_visible";
    private static final String BUNDLE_KEY_REQUESTED_PERMISSIONS = "requested_permissions";
    /**
     * These indexes are used both as _selectMode values and as ViewPager positions in
     * setCurrentItem, so they must stay equal to the positions that RoomPagerAdapter.getItem maps
     * to each fragment.
     */
    private static final int IDX_STILLIMAGE = 0;
    private static final int IDX_DOCUMENT = 1;
    private static final int IDX_CAMERA = 2;

    // handler
    private static final int WHAT_SHOW_VERSION = 1;
    /**
     * Message codes posted with sendUIEvent or sendUIEventForceRun and dispatched in
     * handleUIEvent; each code must be distinct because handleUIEvent switches on the code alone.
     */
    private static final int WHAT_SHOW_DIRECTION = 2;
    private static final int WHAT_SHOW_MESSAGE = 3;
    private static final int WHAT_SHOW_QUESTION = 4;
    private static final int WHAT_RCV_URL = 5;
    private static final int WHAT_RCV_FILE = 6;
    private static final int WHAT_RCV_INVALID = 7;
    private static final int WHAT_ALPHA_OVERLAY = 8;
    private static final int WHAT_ROTATE_CHECK = 9;
    private static final int WHAT_CACHE_SIZE_LIMIT_OVER = 10;
    private static final int WHAT_SHOW_TOAST = 11;

    /**
     * Bundle keys for UI event payloads; the question event does not use these and passes the
     * literal key "message" in both showQuestionDialog and handleUIEvent.
     */
    private static final String UI_BUNDLE_KEY_DIRECTION = "ui_key_direction";
    private static final String UI_BUNDLE_KEY_MSG = "ui_key_msg";
    private static final String UI_BUNDLE_KEY_URL = "ui_key_url";
    private static final String UI_BUNDLE_KEY_FILE = "ui_key_file";

    // Dialog tag
    private static final String DLG_TAG_VERSION = "version";
    /**
     * Dialog tags let the show methods skip a dialog that is already on screen, and let onAccept
     * and onReject route button presses; only the question tag sends an answer to the engine.
     */
    private static final String DLG_TAG_QUESTION = "question";
    private static final String DLG_TAG_LIMIT_OVER = "limit_over";

    // Member variables
    private File _photoFile;
    /**
     * Derived from _photoFile (the raw capture both camera fragments write) either by a plain copy
     * or by the EXIF rotate loader; it is what the still-image page previews and the sender
     * uploads, and its existence decides whether updateMenu enables the sender.
     */
    private File _stillImageFile;
    private StillImageMode _stillImageMode;
    /**
     * Set by takingPicture or by the pause button before each capture, and read in onTakePicture
     * to choose between the cache-upload path and the still-image path.
     */
    private TakePictureMode _takePictureMode;
    /**
     * Allowed extensions for received files; isSupportedFile compares each one against a file's
     * extension with exact string equality.
     */
    private String[] _supportExts;
    /**
     * Together with _isMicEnabled and _isPreviewVisible, this flag survives recreation through the
     * saved bundle; updateMenu mirrors the three flags onto the flash button, the mic button and
     * the camera check box.
     */
    private boolean _isTorchOn;
    private boolean _isMicEnabled;
    private boolean _isPreviewVisible;
    private Timer _wdt;
    private boolean _isRequestedPermissions;    // ユーザーパーミッション要求済みか否か
    private int _initialRotation;                  // 起動時の画面回転
    private Handler _recognizeHandler;          // 音声認識スレッドハンドラ
    private HandlerThread _workerThread;        // 音声認識用スレッド
    private RedHorseRecognizer _recognizer;     // 音声認識エンジン
    /**
     * Created in onCreate only when DeviceUtils reports a matching device; it is started in
     * onResume and stopped in onPause, and its commands are forwarded only in document mode.
     */
    private FujitsuHmdSpeechRecognizer _speechRecognizer;

    // UI コントロール
    private LockableViewPager _pager = null;
    private FrameLayout _front = null;
    /**
     * Created in getViewHandle and placed in R.id.container, outside the pager; cameraFragment()
     * simply returns this field.
     */
    private CameraFragment _cameraFragment = null;
    private LinearLayout _layoutOverlay = null;
    private ImageView _imgOverlay = null;
    private TextView _txtChatTitle = null;
    private TextView _txtOverlay = null;
    private TransferFrameLayout _transferLayout = null;
    private LinearLayout _menuLayout = null;

    private LinearLayout _header = null;
    private Button _btnModeCamera = null;
    private Button _btnModeStillImage = null;
    private Button _btnModeDocument = null;

    private LinearLayout _regionRightTop = null;
    /**
     * Found in the layout rather than created here; it receives the upload service callback
     * between onResume and onPause and shows the reconnecting state in task-record mode.
     */
    private FileUploadStatusFragment _fileUploadStatus = null;
    private ImageButton _btnPause = null;

    private FrameLayout _footer = null;
    private ImageButton _tbFlash = null;
    private ImageButton _tbMic = null;
    private LinearLayout _layoutSender = null;
    private TextView _txtSender = null;
    private FrameLayout _layoutProgress = null;
    private ProgressBar _progressSender = null;
    private TextView _txtProgress = null;
    private Button _btnBack = null;
    private Button _btnForward = null;
    private Button _btnRefresh = null;
    private ImageButton _btnShutter = null;
    private ImageButton _btnMenu = null;

    private Button _itemCamera = null;
    private Button _itemDisconnect = null;
    private Button _itemVersion = null;

    private CheckBox _checkBox = null;

    private RedHorseApplication _app = null;
    private RoomPagerAdapter _pagerAdapter = null;
    /**
     * _isInitial makes initViewCondition run only on the first onResume after onCreate; _isResumed
     * is read by hideLicense and by the rotation check to tell whether the activity is in the
     * foreground.
     */
    private boolean _isInitial = false;
    private boolean _isResumed = false;
    /**
     * Non-null only while an overlay is fading; startOverlay replaces it, and endOverlay cancels
     * and clears it.
     */
    private Timer _alphaTimer = null;
    /**
     * Set in onCreate to false and by onCameraOpen to true; together with _hasTorch it gates the
     * shutter, pause and flash buttons in updateMenu.
     */
    private boolean _isCameraOpened = false;
    private boolean _hasTorch = false;
    /**
     * True from the start of a capture until onTakePicture or onLoadFinished ends it; while it is
     * true, updateMenu disables the shutter, pause and sender.
     */
    private boolean _isTakingPicture = false;
    /**
     * Toggled by onPreviewViewClicked and reset to true in getViewHandle.
     */
    private boolean _areHeaderAndFooterVisible = true;
    /**
     * Null until the first camera preview frame; onCameraPreviewFrame treats null as the sign that
     * the engine still has to be connected.
     */
    private IBitmapProvider _bitmapProvider;
    private ActivityObserver _observer;

    private DatabaseAdapter _dbAdapter;
    private RequestInfo _reqInfo;

    private String _tmpWord = ""; //音声認識した単語の保持

    /**
     * The starting mode is camera; initViewCondition applies it through setCurrentItem on the
     * first resume.
     */
    private int _selectMode = IDX_CAMERA;
    /**
     * Read once in onCreate from CameraUtils; the selection decides which fragment takes pictures,
     * whether torch and zoom apply, and how many pager pages exist.
     */
    private int _selectedCamera = 0;

    /**
     * Assigned only when the limit-target feature is on; it covers the camera view until
     * onRecognized reports a recognized target.
     */
    private FrameLayout _curtainLayout;

    // ヘッダーのモードボタンにフォーカスが当たったらモードを切り替える
    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus acts: moving focus onto a mode button switches the mode at once,
            // then rewires the mic button's left neighbour so D-pad travel goes to flash only when
            // a torch exists.
            if (hasFocus) {
                switch (v.getId()) {
                case R.id.btn_mode_camera:
                    setCurrentItem(IDX_CAMERA, false);
                    if (_hasTorch) {
                        _tbMic.setNextFocusLeftId(_tbFlash.getId());
                    } else {
                        _tbMic.setNextFocusLeftId(_btnModeDocument.getId());
                    }
                    break;
                case R.id.btn_mode_document:
                    setCurrentItem(IDX_DOCUMENT, false);
                    _tbMic.setNextFocusLeftId(_btnModeDocument.getId());
                    // Picks flash as the document button's right neighbour only while flash is
                    // enabled, otherwise the mic button.
                    if (_tbFlash.isEnabled()) {
                        _btnModeDocument.setNextFocusRightId(_tbFlash.getId());
                    } else {
                        _btnModeDocument.setNextFocusRightId(_tbMic.getId());
                    }
                    break;
                case R.id.btn_mode_stillimage:
                    setCurrentItem(IDX_STILLIMAGE, false);
                    _tbMic.setNextFocusLeftId(_btnModeDocument.getId());
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Moves focus to a touched view before normal handling; returning false leaves the touch to
     * the view's own touch and click processing.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.requestFocusFromTouch();
            return false;
        }
    };

    // インナークラス，列挙クラス
    // -------------------------------------------------------------------------
    public class FadeoutTask extends TimerTask {
        /**
         * Runs on the timer thread, so it only posts WHAT_ALPHA_OVERLAY and leaves the alpha
         * change to handleUIEvent on the UI thread; the force-run variant is chosen once
         * permissions have been requested.
         */
        @Override
        public void run() {
            if (_isRequestedPermissions) {
                sendUIEventForceRun(WHAT_ALPHA_OVERLAY);
            } else {
                sendUIEvent(WHAT_ALPHA_OVERLAY);
            }
        }
    }

    /**
     * WORK_ROCODE sends a capture to the upload cache and database, while STILLIMAGE puts it on
     * the still-image page; the pause button always uses STILLIMAGE, even in task-record mode.
     */
    private enum TakePictureMode {
        WORK_ROCODE, STILLIMAGE
    }

    /**
     * The pager holds the still image and document pages, and with camera 2 (SmartEyeglass) the
     * SmartEyeglass camera page at IDX_CAMERA (2).
     */
    public class RoomPagerAdapter extends FragmentPagerAdapter {
        public RoomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Two pages unless the eyeglass camera is selected; with two pages, position IDX_CAMERA is
         * never requested, because setCurrentItem then hides the pager in camera mode instead of
         * moving it.
         */
        @Override
        public int getCount() {
            return _selectedCamera == Constants.SMART_EYEGLASS ? 3 : 2;
        }

        /**
         * Returns null for positions outside the three indexes; getCount keeps the pager from
         * asking for them.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
            case IDX_STILLIMAGE:
                return new StillImageFragment();
            case IDX_DOCUMENT:
                return new DocumentFragment();
            case IDX_CAMERA:
                return new SmartEyeglassCameraFragment();
            default:
                return null;
            }
        }
    }

    /**
     * Chosen by index from the integer resource still_image_mode in onCreate: 0 copies the capture
     * unchanged, and 1 runs the EXIF rotate loader.
     */
    private enum StillImageMode {
        NO_CONVERT, ROTATE_CONVERT
    }

    /**
     * Without these flags, a recreation would reset the torch to off, the mic to enabled and the
     * preview to visible, and would ask for permissions again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_KEY_TORCH_ON, _isTorchOn);
        outState.putBoolean(BUNDLE_KEY_MIC_ENABLED, _isMicEnabled);
        outState.putBoolean(BUNDLE_KEY_PREVIEW_VISIBLE, _isPreviewVisible);
        outState.putBoolean(BUNDLE_KEY_REQUESTED_PERMISSIONS, _isRequestedPermissions);

        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locks rotation before super.onCreate when camera permission is already held;
        // onCameraOpen or onCameraOpenFailed releases the lock. Without the permission, rotation
        // stays unlocked until onRequestPermissionsResult grants the camera.
        if (UserPermissionUtils.hasCameraPermission(this)) {
            setRotateLock(true);
        } else {
            setRotateLock(false);
        }
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        _app = (RedHorseApplication) getApplication();
        // Routes the hardware volume keys to the voice-call stream for the session; onDestroy
        // restores the default stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_room);

        // Must be read before getViewHandle, because the pager adapter created there takes its
        // page count from this value, and updateMenu depends on it too.
        _selectedCamera = CameraUtils.getSelectedCamera(getApplicationContext());
        _isCameraOpened = false;

        getViewHandle();

        // Indexes into the enum, so a resource value of 0 gives NO_CONVERT and 1 gives
        // ROTATE_CONVERT; any other value throws ArrayIndexOutOfBoundsException.
        _stillImageMode = StillImageMode.values()[getResources().getInteger(
                R.integer.still_image_mode)];

        _isInitial = true;
        File rcvDir = new File(getCacheDir(), getString(R.string.dir_rcv));
        File cameraDir = new File(getCacheDir(), getString(R.string.dir_camera));

        _photoFile = new File(cameraDir, getString(R.string.file_photo));
        _stillImageFile = new File(cameraDir, getString(R.string.file_stillimage));
        _supportExts = getResources().getStringArray(R.array.support_extension);

        // On recreation the flags come from the bundle and the cache directories are left as they
        // are, so an earlier capture file remains; only a fresh start resets the flags and calls
        // FileUtils.initialDir on both directories.
        if (savedInstanceState != null) {
            _isTorchOn = savedInstanceState.getBoolean(BUNDLE_KEY_TORCH_ON);
            _isMicEnabled = savedInstanceState.getBoolean(BUNDLE_KEY_MIC_ENABLED);
            _isPreviewVisible = savedInstanceState.getBoolean(BUNDLE_KEY_PREVIEW_VISIBLE);
            _isRequestedPermissions = savedInstanceState.getBoolean(BUNDLE_KEY_REQUESTED_PERMISSIONS);
        } else {
            _isTorchOn = false;
            _isMicEnabled = true;
            _isPreviewVisible = true;
            _isRequestedPermissions = false;
            FileUtils.initialDir(rcvDir);
            FileUtils.initialDir(cameraDir);
        }

        // Baseline that the WHAT_ROTATE_CHECK case compares against.
        _initialRotation = getWindowManager().getDefaultDisplay().getRotation();
        // Every second, starting after one second, this posts a rotation check to the UI handler.
        // The timer is cancelled in finish() or onDestroy().
        _wdt = new Timer();
        _wdt.schedule(new TimerTask() {
            @Override
            public void run() {
                sendUIEvent(WHAT_ROTATE_CHECK);
            }
        }, 1000, 1000);

        // The draw callback feeds screen captures of the transfer layout to the provider whenever
        // camera frames are not the source; onCameraPreviewFrame covers the camera-mode case, so
        // the engine gets one of the two.
        _observer = new ActivityObserver(this);
        _observer.setDrawCallback(new ActivityObserver.DrawCallback() {
            @Override
            public boolean onActivityDraw() {
                // カメラモード以外、またはプレビュー非表示の場合は画面から更新する
                if (_selectMode != IDX_CAMERA || !_isPreviewVisible) {
                    if (_bitmapProvider instanceof BitmapProviderWrapper) {
                        ((BitmapProviderWrapper) _bitmapProvider)
                                .setBitmap(_transferLayout.getBitmap());
                    }
                }
                return true;
            }
        });

        // Commands are passed to the document page only while _selectMode is 1 (IDX_DOCUMENT); in
        // every other mode they are dropped.
        if (DeviceUtils.isFujitsuHmd()) {
            _speechRecognizer = new FujitsuHmdSpeechRecognizer(this, new FujitsuHmdSpeechRecognizer.Callback() {
                @Override
                public void onCommand(FujitsuHmdSpeechRecognizer.Command command) {
                    Log.d("FHMD", "onCommand: " + command);
                    if (_selectMode == 1)
                    {
                        ((DocumentFragment)documentFragment()).getFHMDSpeechCallback().onCommand(command);
                    }
                }

                @Override
                public void onUnknownCommand(short commandCode) {
                    if (_selectMode == 1)
                    {
                        ((DocumentFragment)documentFragment()).getFHMDSpeechCallback().onUnknownCommand(commandCode);
                    }
                }
            });
        }

        // The request info from the starting intent supplies the company code, unique id and API
        // key used for cache entries in onTakePicture; connectEngine reads the intent again on its
        // own.
        Intent intent = getIntent();
        if (intent != null) {
            _reqInfo = (RequestInfo) intent.getSerializableExtra(RequestInfo.KEY);
        }

        // The listener is registered here, registered again whenever READ_PHONE_STATE is granted,
        // and unregistered in onDestroy.
        _dbAdapter = new DatabaseAdapter(getApplicationContext());
        registerPhoneStateListener();

        // Voice recognition starts only if the application setting enables it; otherwise
        // _recognizer and the worker thread stay null, and terminateBufferDecoder does nothing.
        if (_app.getRecognizerSetting()) {
            initRecognizer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Asks at most once per activity, since the flag is saved across recreation: selections 0
        // and 1 need the full permission set, and selection 2 needs the eyeglass set. The answer
        // arrives in onRequestPermissionsResult.
        switch (_selectedCamera) {
        case 0:
        case 1:
            if (!_isRequestedPermissions && !UserPermissionUtils.hasAllPermissions(this)) {
                UserPermissionUtils.requestDeniedPermissions(this, REQUEST_PERMISSIONS);
                _isRequestedPermissions = true;
            }
            break;
        case 2:
            if (!_isRequestedPermissions && !UserPermissionUtils.hasSmartEyeglassPermissions(this, true)) {
                UserPermissionUtils.requestDeniedSonySmartEyeglassPermissions(this, REQUEST_PERMISSIONS, true);
                _isRequestedPermissions = true;
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The flag is set before initViewCondition, which on the first resume registers the
        // listeners and enters the starting mode.
        _isResumed = true;
        if (_isInitial) {
            initViewCondition();
            _isInitial = false;
        }
        _observer.resume();

        if (_speechRecognizer != null)
        {
            _speechRecognizer.start();
        }

        // In task-record mode, the upload status fragment receives upload progress only between
        // onResume and onPause.
        if (_app.getTaskRecord()) {
            _app.getCacheUploadServiceClient().setCallback(_fileUploadStatus.getServiceCallback());
        }
    }

    @Override
    protected void onPause() {
        // Cleared before anything else, so hideLicense and the rotation check treat the activity
        // as backgrounded from this point on.
        _isResumed = false;
        super.onPause();
        Log.d(TAG, "onPause");

        if (_speechRecognizer != null)
        {
            _speechRecognizer.stop();
        }

        _observer.pause();

        if (_app.getTaskRecord()) {
            _app.getCacheUploadServiceClient().setCallback(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // The engine belongs to the application and outlives this activity, so its callbacks,
        // views and bitmap provider are detached here.
        _app.getEngine().clearCallbacks();
        _app.getEngine().detachPointView();
        _app.getEngine().detachPaintView();
        _app.getEngine().setBitmapProvider(null);
        if (_bitmapProvider instanceof BitmapProviderWrapper) {
            ((BitmapProviderWrapper) _bitmapProvider).destroy();
        }
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        unregisterPhoneStateListener();

        // Stops the overlay fade timer and the rotation timer, and quits the recognizer thread, so
        // none of them keeps posting work for this activity after destruction.
        endOverlay();
        _wdt.cancel();
        terminateBufferDecoder();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged");
        // Passes window focus changes to the camera fragment, whichever camera is selected.
        cameraFragment().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void finish() {
        // Cancels the rotation timer as soon as the activity starts finishing; the second
        // Timer.cancel in onDestroy then has no further effect.
        _wdt.cancel();
        super.finish();
        Log.d(TAG, "finish");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow");
        _observer.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow");
        _observer.onDetachedFromWindow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
        case REQUEST_PERMISSIONS:
            // Results are matched by permission name because one code covers every request;
            // permissions and grantResults are parallel arrays indexed together.
            for (int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                case Manifest.permission.CAMERA:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "CAMERA permission is granted.");
                        setRotateLock(true);
                        // Only the two phone cameras need the camera fragment told; the eyeglass
                        // camera is started after the loop instead.
                        if (_selectedCamera == Constants.OUT_CAMERA || _selectedCamera ==Constants.IN_CAMERA) {
                            cameraFragment().grantedToUseCamera();
                        }
                    } else {
                        Log.d(TAG, "CAMERA permission is denied.");
                        setRotateLock(false);
                    }
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "RECORD_AUDIO permission is granted.");
                    } else {
                        Log.d(TAG, "RECORD_AUDIO permission is denied.");
                    }

                    // Runs whether audio was granted or denied, so the engine accepts the peer's
                    // open once the dialog is answered; a failure is only logged.
                    if (!_app.getEngine().acceptFromPeerOpen()) {
                        Log.e(TAG, "Failed to acceptFromPeerOpen()");
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                	if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						registerPhoneStateListener();
					} else if (!UserPermissionUtils.shouldShowRequestReadPhoneState(this)) {
                        showPhoneStatePermissionOrigin();
                    }
                	break;
                }
            }
            // After any permission result, starts the eyeglass camera once its permissions
            // (checked with the flag set to false) are present.
            if (_selectedCamera == Constants.SMART_EYEGLASS && UserPermissionUtils.hasSmartEyeglassPermissions(this,
                    false)) {
                smartEyeglassCameraFragment().startCamera();
            }
            return;
        default:
            Log.e(TAG,
                    String.format("Unexpected requestCode: %d", requestCode));
            return;
        }
    }

    // LoaderManager.LoaderCallbacks<Boolean>
    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        return new ExifJpgRotateLoader(this, args);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    /**
     * Called when the EXIF rotate loader finishes. It ends the capture that takingPicture or the
     * pause button began, restores the sender area from the converting state set in
     * rotatePhotoImage, and puts focus on the sender.
     */
    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
        Log.d(TAG, "onLoadFinished");

        // A false result only shows a toast; updateMenu still enables the sender based on whether
        // _stillImageFile exists.
        if (result == false) {
            Toast.makeText(this, getString(R.string.err_image_convert),
                    Toast.LENGTH_LONG).show();
        }

        _isTakingPicture = false;
        updateMenu();

        // 送信ボタンにフォーカスを当てる
        _layoutSender.requestFocus();
        setRotateLock(false);
        _txtSender.setVisibility(View.VISIBLE);
        _progressSender.setVisibility(View.VISIBLE);
        _txtProgress.setText("");
        _layoutProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Back always closes the menu and is consumed: during a reconnect it asks to cancel, on the
     * still-image page it returns to camera mode, and otherwise it asks to disconnect.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            _menuLayout.setVisibility(View.GONE);
            if (_isReconnecting) { // 再接続中に戻るキーを押した
                showCancelDialog();
            } else { // 再接続中以外に戻るキーを押した
                if (_selectMode == IDX_STILLIMAGE) {
                    onClick(_btnModeCamera);
                } else {
                    showDisconnectDialog();
                }
            }
            return true;
        }

        // On this device model, F6 cycles the modes still image, document, camera and back to
        // still image, and F5 in camera mode acts as the shutter; other keys go to default
        // handling, skipping the menu rules below.
        if (DeviceUtils.isTelepathyJumpber()) {
            switch (_selectMode) {
            case IDX_STILLIMAGE:
                if (keyCode == KeyEvent.KEYCODE_F6) {
                    setCurrentItem(IDX_DOCUMENT, false);
                    return true;
                }
                break;
            case IDX_DOCUMENT:
                if (keyCode == KeyEvent.KEYCODE_F6) {
                    setCurrentItem(IDX_CAMERA, false);
                    return true;
                }
                break;
            case IDX_CAMERA:
                if (keyCode == KeyEvent.KEYCODE_F5) {
                    onClick(_btnShutter);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_F6) {
                    setCurrentItem(IDX_STILLIMAGE, false);
                    return true;
                }
                break;
            default:
                break;
            }
            return super.onKeyDown(keyCode, event);
        }
        // In task-record mode the menu focus rules below are skipped; on one model, down or left
        // from the pager or the camera mode button jumps to the shutter.
        if (_app.getTaskRecord()) {
            if (DeviceUtils.isMoverioBT300()) {
                if ((_pager.hasFocus() || _btnModeCamera.hasFocus())
                        && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                    _btnShutter.requestFocus();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        // Wraps D-pad focus at the ends of the menu: right from the camera item returns to the
        // menu button, left from the version item goes to the main control of the current mode,
        // and both close the menu.
        if (_itemCamera.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            _btnMenu.requestFocus();
            _menuLayout.setVisibility(View.GONE);
            return true;
        } else if (_itemVersion.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            switch (_selectMode) {
            case IDX_STILLIMAGE:
                _layoutSender.requestFocus();
                break;
            case IDX_DOCUMENT:
                _tbMic.requestFocus();
                break;
            case IDX_CAMERA:
                _btnShutter.requestFocus();
                break;
            default:
                break;
            }
            _menuLayout.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.btn_mode_camera:
            setCurrentItem(IDX_CAMERA, false);
            if (_btnShutter.isEnabled()) {
                _btnShutter.requestFocus();
            }else {
                _btnMenu.requestFocus();
            }
            break;
        case R.id.btn_mode_stillimage:
            setCurrentItem(IDX_STILLIMAGE, false);
            _btnMenu.requestFocus();
            break;
        case R.id.btn_mode_document:
            setCurrentItem(IDX_DOCUMENT, false);
            _btnMenu.requestFocus();
            break;
        // Captures like the shutter, but always as STILLIMAGE and without the phone-state check;
        // rotation stays locked until onTakePicture or onLoadFinished releases it.
        case R.id.btn_pause:
            _takePictureMode = TakePictureMode.STILLIMAGE;
            _isTakingPicture = true;
            updateMenu();
            setRotateLock(true);
            // スマートグラスカム使用時
            if (_selectedCamera == Constants.SMART_EYEGLASS) {
                smartEyeglassCameraFragment().takePicture(_photoFile);
            }else {
                cameraFragment().takePicture(_photoFile);
            }
            break;
        case R.id.btn_shutter:
            // 電話状態のパーミッションが無い場合は要求する
            if (!UserPermissionUtils.hasReadPhoneStatePermission(this)) {
                // Requesting the permission means this tap takes no picture; the shutter has to be
                // pressed again after the grant, because onRequestPermissionsResult does not
                // capture.
                UserPermissionUtils.requestPhoneStatePermission(this, REQUEST_PERMISSIONS);
            } else {
                takingPicture();
            }
            break;
        case R.id.toggle_flash:
            // Toggles from the button's selected state; setTorch stores the flag, drives the torch
            // only on the back camera and refreshes the menu.
            setTorch(!_tbFlash.isSelected());
            break;
        case R.id.toggle_mic:
            // The new state is the inverse of the button's selected state; it is stored, shown on
            // the button and passed to the engine, in that order.
            _isMicEnabled = !_tbMic.isSelected();
            _tbMic.setSelected(_isMicEnabled);
            _app.getEngine().setMicEnabled(_tbMic.isSelected());
            break;
        case R.id.btn_menu:
            if (_menuLayout.getVisibility() == View.VISIBLE) {
                _menuLayout.setVisibility(View.GONE);
            } else {
                _menuLayout.setVisibility(View.VISIBLE);
                _itemCamera.requestFocus();
            }
            break;
        case R.id.item_camera:
            // Flips the check box and uses it as the preview flag: showing the preview clears the
            // black background and resets the camera bitmap, while hiding it paints the layout
            // black and turns the torch off.
            _checkBox.setChecked(!_checkBox.isChecked());
            _isPreviewVisible = _checkBox.isChecked();

            if (_isPreviewVisible) {
                _transferLayout.setBackgroundColor(Color.TRANSPARENT);
                resetBitmap();
            } else {
                _transferLayout.setBackgroundColor(Color.BLACK);
                setTorch(false);
            }
            break;
        case R.id.item_disconnect:
            showDisconnectDialog();
            break;
        case R.id.layout_sender:
            // Sends the still image through the engine; while the engine reports a photo is
            // sending, updateMenu keeps the shutter, pause and sender disabled, and
            // onSenderProgress reports progress.
            _app.getEngine().sendPhotoFile(_stillImageFile.getAbsolutePath());
            updateMenu();
            break;
        case R.id.item_version:
            showVersionDialog();
            break;
        case R.id.btn_refresh:
            documentFragment().onRefresh();
            break;
        case R.id.btn_back:
            documentFragment().onBack();
            break;
        case R.id.btn_forward:
            documentFragment().onForward();
            break;
        default:
            break;
        }
    }

    @Override
    public void onAccept(String tag) {
        super.onAccept(tag);
        switch (tag) {
        case DLG_TAG_QUESTION:
            _app.getEngine().sendYes();
            break;
        default:
            break;
        }
    }

    @Override
    public void onReject(String tag) {
        super.onReject(tag);
        switch (tag) {
        case DLG_TAG_QUESTION:
            _app.getEngine().sendNo();
            break;
        default:
            break;
        }
    }

    @Override
    protected void handleUIEvent(int what, Bundle param) {
        super.handleUIEvent(what, param);

        String msg;
        String filename;

        // Runs on the UI thread for codes posted with sendUIEvent or sendUIEventForceRun, after
        // the base class handler has seen the same code.
        switch (what) {
        case WHAT_SHOW_VERSION:
            msg = getString(R.string.menu_activity_version) + " : "
                    + getString(R.string.appinfo_version) + System.getProperty("line.separator")
                    + getString(R.string.menu_copyright) + " : " + getString(R.string.appinfo_copyright);
            showDialog(DLG_TAG_VERSION, getString(R.string.app_name), msg, null,
                    getString(R.string.close));
            break;
        case WHAT_SHOW_DIRECTION:
            // The ordinal written in onDirections is turned back into the enum here, so both sides
            // rely on the same Directions order.
            int iDirections = param.getInt(UI_BUNDLE_KEY_DIRECTION);
            _txtChatTitle.setVisibility(View.GONE);
            Directions directions = Directions.values()[iDirections];
            switch (directions) {
            case UP:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_up);
                _txtOverlay.setText(R.string.arrow_up);
                break;
            case DOWN:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_down);
                _txtOverlay.setText(R.string.arrow_down);
                break;
            case LEFT:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_left);
                _txtOverlay.setText(R.string.arrow_left);
                break;
            case RIGHT:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_right);
                _txtOverlay.setText(R.string.arrow_right);
                break;
            case PANUP:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_panup);
                _txtOverlay.setText(R.string.arrow_pan_up);
                break;
            case PANDOWN:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_pandown);
                _txtOverlay.setText(R.string.arrow_pan_down);
                break;
            case PANLEFT:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_panleft);
                _txtOverlay.setText(R.string.arrow_pan_left);
                break;
            case PANRIGHT:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_panright);
                _txtOverlay.setText(R.string.arrow_pan_right);
                break;
            case BACK:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_back);
                _txtOverlay.setText(R.string.arrow_back);
                break;
            case POSITIONIN:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_positionin);
                _txtOverlay.setText(R.string.arrow_position_in);
                break;
            case POSITIONOUT:
                _imgOverlay.setImageResource(R.drawable.message_icon_arrow_positionout);
                _txtOverlay.setText(R.string.arrow_position_out);
                break;
            case STOP:
                // STOP hides the overlay at once and returns before startOverlay, so no new fade
                // timer is started.
                _layoutOverlay.setAlpha(0f);
                return;
            default:
                break;
            }
            // Each direction restarts the fade: the overlay stays fully opaque for 10 seconds,
            // then fades in 0.2 steps every 100 ms.
            startOverlay();
            break;
        case WHAT_SHOW_MESSAGE:
            // A message shows the chat title instead of an icon, and is mirrored to the eyeglass
            // control when the application has one.
            _imgOverlay.setImageDrawable(null);
            msg = param.getString(UI_BUNDLE_KEY_MSG);
            _txtChatTitle.setVisibility(View.VISIBLE);
            _txtOverlay.setText(msg);
            _layoutOverlay.setAlpha(1f);
            RedHorseControlExtension controll = _app.getSmartEyeglassControl();
            if (controll != null) {
                controll.showMessageOnSmartEyeglass(msg);
            }
            startOverlay();
            break;
        case WHAT_SHOW_QUESTION:
            msg = param.getString("message");
            showDialog(DLG_TAG_QUESTION, null, msg, getString(R.string.no),
                    getString(R.string.yes));
            break;
        case WHAT_RCV_URL:
            // ドキュメントモードに切替
            setCurrentItem(IDX_DOCUMENT, false);
            String url = param.getString(UI_BUNDLE_KEY_URL);
            documentFragment().onRcvUrl(url);
            break;
        case WHAT_RCV_FILE:
            // ドキュメントモードに切替
            setCurrentItem(IDX_DOCUMENT, false);
            filename = param.getString(UI_BUNDLE_KEY_FILE);
            documentFragment().onRcvDocument(filename);
            break;
        case WHAT_RCV_INVALID:
            // ドキュメントモードに切替
            setCurrentItem(IDX_DOCUMENT, false);
            Toast.makeText(RoomActivity.this, R.string.err_rcv_invalid, Toast.LENGTH_SHORT).show();
            break;
        case WHAT_ALPHA_OVERLAY:
            // Fade step: from 1.0 the alpha goes to 0.8, 0.6, 0.4, 0.2 and then close to zero; the
            // first step that would drop below zero stops the timer and hides the eyeglass
            // message. At 100 ms per step, that is about half a second after the 10-second delay.
            float alpha = _layoutOverlay.getAlpha() - 0.2f;
            if (alpha >= 0) {
                _layoutOverlay.setAlpha(alpha);
            } else {
                endOverlay();
                RedHorseControlExtension controll2 = _app.getSmartEyeglassControl();
                if (controll2 != null) {
                    controll2.hideMessageOnSmartEyeglass();
                }
            }
            break;
        case WHAT_ROTATE_CHECK:		// 1s ごとに
            // Records a new rotation only while the activity is resumed and not reconnecting;
            // while paused the old value is kept, so the change is seen again on a later tick.
            // Nothing else reacts to the change here.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (!_isReconnecting) {
                if (_initialRotation != rotation) {
                    // レジューム中でない場合、処理しない.
                    if (!_isResumed) {
                        return;
                    }
                    _initialRotation = rotation;
                }
            }
            break;
        case WHAT_CACHE_SIZE_LIMIT_OVER:
            // Reached through showCacheSizeLimitOver after onTakePicture has deleted the
            // over-limit cache file.
            showDialog(DLG_TAG_LIMIT_OVER,
                    getString(R.string.cache_size_limit_over_title),
                    getString(R.string.cache_size_limit_over_message),
                    null, getString(R.string.ok));
            break;
        case WHAT_SHOW_TOAST:
            msg = param.getString(UI_BUNDLE_KEY_MSG);
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(RoomActivity.this, msg, Toast.LENGTH_LONG).show();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Engine callbacks arrive off the UI thread, so this one posts to the UI thread and packs the
     * enum as its ordinal; when permissions have not been requested, it also brings this activity
     * back to the front through hideLicense.
     */
    @Override
    public void onDirections(final Directions directions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt(UI_BUNDLE_KEY_DIRECTION, directions.ordinal());
                if (_isRequestedPermissions) {
                    sendUIEventForceRun(WHAT_SHOW_DIRECTION, bundle);
                } else {
                    sendUIEvent(WHAT_SHOW_DIRECTION, bundle);
                    hideLicense();// ライセンス画面を元に戻す
                }
            }
        });
    }

    /**
     * Zoom applies only to the back camera; requests for any other camera are ignored.
     */
    @Override
    public void onZoomIn() {
        if (_selectedCamera == Constants.OUT_CAMERA) {
            cameraFragment().zoomIn();
        }
    }

    @Override
    public void onZoomOut() {
        if (_selectedCamera == Constants.OUT_CAMERA) {
            cameraFragment().zoomOut();
        }
    }

    @Override
    public void onMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(UI_BUNDLE_KEY_MSG, msg);
                if (_isRequestedPermissions) {
                    sendUIEventForceRun(WHAT_SHOW_MESSAGE, bundle);
                } else {
                    sendUIEvent(WHAT_SHOW_MESSAGE, bundle);
                    hideLicense();// ライセンス画面を元に戻す
                }
            }
        });
    }

    @Override
    public void onQuestion(final String message) {
        // De-duplication and dispatch happen in showQuestionDialog; the answer goes back to the
        // engine through onAccept or onReject.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showQuestionDialog(message);
                if (!_isRequestedPermissions) {
                    hideLicense();// ライセンス画面を元に戻す
                }
            }
        });
    }

    @Override
    public void onUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(UI_BUNDLE_KEY_URL, url);
                sendUIEvent(WHAT_RCV_URL, bundle);
                if (!_isRequestedPermissions) {
                    hideLicense();// ライセンス画面を元に戻す
                }
            }
        });
    }

    @Override
    public void onFile(final String filename) {
        // Unsupported files are deleted at once and reported with a toast; supported ones switch
        // the pager to document mode and open in the document page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File rcvFile = new File(filename);
                if (isSupportedFile(rcvFile)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(UI_BUNDLE_KEY_FILE, filename);
                    sendUIEvent(WHAT_RCV_FILE, bundle);
                } else {
                    FileUtils.deleteFiles(rcvFile);
                    sendUIEvent(WHAT_RCV_INVALID);
                }
                if (!_isRequestedPermissions) {
                    hideLicense();// ライセンス画面を元に戻す
                }
            }
        });
    }

    @Override
    public void onSenderProgress(final int progress) {
        // updateMenu runs first, so the buttons follow isPhotoSending. A progress of 100 restores
        // the sender label; any other value shows the bar and a percent text, so 42 becomes "42%".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMenu();
                if (progress == 100) {
                    _txtSender.setVisibility(View.VISIBLE);
                    _layoutProgress.setVisibility(View.INVISIBLE);
                } else {
                    _txtSender.setVisibility(View.INVISIBLE);
                    _progressSender.setProgress(progress);
                    _txtProgress.setText(String.format("%d%%", progress));
                    _layoutProgress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // CameraFragment.ICameraCallback
    @Override
    public boolean isTorchOn() {
        return _isTorchOn;
    }

    @Override
    public boolean isPreviewVisible() {
        return _isPreviewVisible;
    }

    /**
     * The camera fragment reports it is ready: updateMenu enables the capture buttons, focus moves
     * to the shutter, and the rotation lock taken in onCreate or on permission grant is released.
     */
    @Override
    public void onCameraOpen(boolean hasFlash) {
        Log.d(TAG, "onCameraOpen");
        _isCameraOpened = true;
        _hasTorch = hasFlash;

        updateMenu();
        _btnShutter.requestFocus();

        setRotateLock(false);
    }

    @Override
    public void onCameraOpenFailed() {
        Log.d(TAG, "onCameraOpenFailed");
        setRotateLock(false);
    }

    /**
     * Branches on the result and the capture mode: a failure only resets the capture state;
     * task-record WORK_ROCODE captures go to the upload cache; everything else becomes the still
     * image shown on the pager.
     */
    @Override
    public void onTakePicture(boolean result) {
        if (result) {
            if (_app.getTaskRecord()
                    && _takePictureMode.equals(TakePictureMode.WORK_ROCODE)) {
                // The capture is copied, not moved, into a new cache file named by CacheFileUtils
                // with the same extension; a failed copy ends the capture without touching the
                // database.
                File cacheFile = CacheFileUtils.makeCacheFile(
                        this, 0,
                        FileUtils.getExtension(_photoFile));

                if (!FileUtils.copyFile(_photoFile, cacheFile)) {
                    Log.d(TAG, "Make cache file failed!");
                    _isTakingPicture = false;
                    updateMenu();
                    setRotateLock(false);
                    return;
                }

                // The copy exists before the limit check, so an over-limit file has to be deleted
                // afterwards. A database row needs both a company code and a unique id, and the
                // upload service is notified only when an API key is present.
                if (CacheFileUtils.limitCheck(this)) {
                    if (_reqInfo != null && _reqInfo.getCompanyCode() != null
                            && _reqInfo.getUniqueId() != null) {
                        _dbAdapter.addCache(new DatabaseAdapter.CacheItem(_reqInfo.getCompanyCode(),
                                _reqInfo.getUniqueId(), cacheFile.getAbsolutePath()));
                    } else {
                        Log.d(TAG, "Failed add cache.");
                    }
                    if (_reqInfo != null && _reqInfo.getApiKey() != null) {
                        String file = cacheFile.getAbsolutePath();
                        if (!_app.getCacheUploadServiceClient().notifyUpdating()) {
                            Log.e(TAG, String.format("CacheUploadServiceClient#notifyUpdating(): %s", file));
                        }
                    }
                } else {
                    // 上限超え- 写真は消す
                    cacheFile.delete();
                    showCacheSizeLimitOver();
                }

                _isTakingPicture = false;
                updateMenu();
                setRotateLock(false);
            } else {
                // ROTATE_CONVERT hands off to the loader and leaves _isTakingPicture set and
                // rotation locked until onLoadFinished; NO_CONVERT copies at once and deletes a
                // partial copy if the copy fails.
                if (_stillImageMode == StillImageMode.ROTATE_CONVERT) {
                    rotatePhotoImage();
                } else {
                    if (!FileUtils.copyFile(_photoFile, _stillImageFile)) {
                        FileUtils.deleteFiles(_stillImageFile);
                    }
                    _isTakingPicture = false;
                    updateMenu();
                    setRotateLock(false);
                }
                // In both still-image modes, the pager switches to the still-image page and its
                // preview is refreshed right after the capture.
                setCurrentItem(IDX_STILLIMAGE, false);
                stillImageFragment().updatePreview();
            }
        } else {
            _isTakingPicture = false;
            updateMenu();
            setRotateLock(false);
        }
    }

    @Override
    public void onPreviewViewClicked(View v) {
        // 画面のタップでヘッダーとフッターの表示を切り替える
        if (_areHeaderAndFooterVisible) {
            _header.setVisibility(View.INVISIBLE);
            // Hiding slides each bar off its own edge over 300 ms after it is already marked
            // invisible: the header moves up by its height, the top-right area right by its width
            // and the footer down by its height. Showing has no animation.
            TranslateAnimation header_anim = new TranslateAnimation(
                    0.0F, 0.0F, 0.0F, -_header.getHeight()
            );
            header_anim.setDuration(300L);
            _header.startAnimation(header_anim);
            _regionRightTop.setVisibility(View.INVISIBLE);
            TranslateAnimation top_right_anim = new TranslateAnimation(
                    0.0F, _regionRightTop.getWidth(), 0.0F, 0.0F
            );
            top_right_anim.setDuration(300L);
            _regionRightTop.startAnimation(top_right_anim);
            _footer.setVisibility(View.INVISIBLE);
            TranslateAnimation ani = new TranslateAnimation(
                    0.0F, 0.0F, 0.0F, _footer.getHeight()
            );
            ani.setDuration(300L);
            _footer.startAnimation(ani);
        } else {
            _header.setVisibility(View.VISIBLE);
            _regionRightTop.setVisibility(View.VISIBLE);
            _footer.setVisibility(View.VISIBLE);
        }
        _menuLayout.setVisibility(View.GONE);
        _areHeaderAndFooterVisible = !_areHeaderAndFooterVisible;
    }

    @Override
    public void onCameraPreviewFrame(Bitmap bitmap) {
        Point size = new Point(bitmap.getWidth(), bitmap.getHeight());

        // The first frame connects the engine and creates the provider with the resource interval.
        // The engine scale is the layout bitmap width over the frame width, so a 1280-wide layout
        // and a 640-wide frame give 2.0.
        if (_bitmapProvider == null) {
            connectEngine();
            _bitmapProvider = BitmapProviderFactory.create(
                    this,
                    getResources().getInteger(R.integer.bitmap_provide_interval_millis),
                    size);
            _app.getEngine().setBitmapProvider(_bitmapProvider);

            float scale = (float) _transferLayout.getBitmap().getWidth() / size.x;
            _app.getEngine().setScale(scale);
        }

        // Outside camera mode, frames are dropped here, and the activity draw callback supplies
        // screen captures instead.
        if (_selectMode != IDX_CAMERA) {
            return;
        }

        if (_bitmapProvider instanceof BitmapProviderWrapper) {
            BitmapProviderWrapper provider = (BitmapProviderWrapper) _bitmapProvider;
            // The size is updated on every frame, so a change in preview resolution reaches the
            // provider before the bitmap does.
            provider.updateSize(size);
            provider.setBitmap(bitmap, _transferLayout.getBitmap());
        }
    }

    // ドキュメントフラグメント関連
    @Override
    public void onImageMode() {
        // In image mode, back, forward and refresh are disabled; focusability follows the enabled
        // state, so D-pad navigation skips them.
        _btnBack.setEnabled(false);
        _btnForward.setEnabled(false);
        _btnRefresh.setEnabled(false);
        _btnBack.setFocusable(_btnBack.isEnabled());
        _btnForward.setFocusable(_btnForward.isEnabled());
        _btnRefresh.setFocusable(_btnRefresh.isEnabled());
    }

    @Override
    public void onWebMode(boolean canBack, boolean canForward) {

        // Web mode shows the three buttons, enables back and forward from the flags and always
        // enables refresh; updateMenu later sets their visibility again from the document page's
        // mode.
        _btnBack.setVisibility(View.VISIBLE);
        _btnForward.setVisibility(View.VISIBLE);
        _btnRefresh.setVisibility(View.VISIBLE);

        _btnBack.setEnabled(canBack);
        _btnForward.setEnabled(canForward);
        _btnRefresh.setEnabled(true);
        _btnBack.setFocusable(_btnBack.isEnabled());
        _btnForward.setFocusable(_btnForward.isEnabled());
        _btnRefresh.setFocusable(_btnRefresh.isEnabled());
    }

    @Override
    public void onPdfFragmentClicked(View v) {
        // Taps on the document view toggle the bars in the same way as taps on the camera preview.
        onPreviewViewClicked(v);
    }

    // インターフェース処理 スマートグラスカム関連
    @Override
    public void onSmartEyeglassCameraConnected() {
    }

    @Override
    public void onSmartEyeglassCameraDisconnected() {
    }

    // ARRecognizer.ILimitTargetCallback
    @Override
    public void onRecognized(boolean isRecognized) {
        // Ignored outside camera mode, where updateMenu keeps the curtain hidden. In camera mode
        // the result is posted to the UI thread: it shows or hides the curtain, is stored in the
        // application, and enables or disables the shutter and pause together.
        if (_selectMode != IDX_CAMERA) {
            return;
        }

        final boolean result = isRecognized;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    _curtainLayout.setVisibility(View.INVISIBLE);
                } else {
                    _curtainLayout.setVisibility(View.VISIBLE);
                }

                _app.setRecognizedResult(result);

                _btnShutter.setEnabled(result);
                _btnPause.setEnabled(result);
            }
        });
    }

    @Override
    protected void onGiveUp() {
        // Giving up on reconnecting ends the room through terminate, just as a closed session does
        // in onClose.
        Log.d(TAG, "onGiveUp");
        terminate();
    }

    @Override
    protected void onDisconnect() {
        // On disconnect the torch is turned off and the mic flag cleared; task-record mode keeps
        // the screen and marks the upload status as reconnecting, and otherwise the pager and bars
        // are hidden and an open question dialog is dismissed.
        Log.d(TAG, "onDisconnect");

        setTorch(false);
        _isMicEnabled = false;

        if (_app.getTaskRecord()) {
            _fileUploadStatus.setReconnecting(true);
        } else {
            _pager.setVisibility(View.GONE);

            _header.setVisibility(View.GONE);
            _footer.setVisibility(View.GONE);

            dismissDlgFragment(DLG_TAG_QUESTION);
        }
    }

    @Override
    protected void onReconnect() {
        // Re-enables the mic flag and refreshes the menu; outside task-record mode, the header and
        // footer become visible again.
        _isMicEnabled = true;
        updateMenu();

        if (_app.getTaskRecord()) {
            _fileUploadStatus.setReconnecting(false);
        } else {
            _header.setVisibility(View.VISIBLE);
            _footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClose() {
        Log.d(TAG, "onClose");
        terminate();
    }

    @Override
    protected void onExpireToConnect() {
    }

    @Override
    protected void onShowReconnectView() {
        if (_app.getTaskRecord()) {
            _fileUploadStatus.setReconnecting(true);
        }
    }

    private void getViewHandle() {
        // When this device check is true, the mode buttons, flash, mic, menu button and camera
        // menu item become focusable, and the listed controls get explicit left and right
        // neighbours for D-pad use; on other devices those controls are not focusable.
        boolean isVuzix = DeviceUtils.isVuzixM300()
                || DeviceUtils.isVuzixM400();

        _layoutOverlay = findViewById(R.id.layout_overlay);
        _imgOverlay = findViewById(R.id.img_overlay);
        _txtChatTitle = findViewById(R.id.text_chat_title);
        _txtOverlay = findViewById(R.id.text_overlay);
        _transferLayout = findViewById(R.id.transfer_layout);

        _header = findViewById(R.id.layout_header);
        _btnModeCamera = findViewById(R.id.btn_mode_camera);
        if(isVuzix)
        {
            _btnModeCamera.setNextFocusLeftId(R.id.btn_menu);
        }
        _btnModeCamera.setFocusable(isVuzix);
        _btnModeCamera.setFocusableInTouchMode(isVuzix);
        _btnModeStillImage = findViewById(R.id.btn_mode_stillimage);
        _btnModeDocument = findViewById(R.id.btn_mode_document);
        if(isVuzix)
        {
            _btnModeDocument.setNextFocusRightId(R.id.toggle_flash);
        }
        _btnModeDocument.setFocusable(isVuzix);
        _btnModeDocument.setFocusableInTouchMode(isVuzix);

        _regionRightTop = findViewById(R.id.layout_region_top_right);
        FragmentManager fm = getSupportFragmentManager();
        _fileUploadStatus = ((FileUploadStatusFragment)fm.findFragmentById(R.id.frg_file_upload_status));

        _btnPause = findViewById(R.id.btn_pause);

        _footer = findViewById(R.id.layout_footer);
        _tbFlash = findViewById(R.id.toggle_flash);
        if(isVuzix)
        {
            _tbFlash.setNextFocusLeftId(R.id.btn_mode_document);
        }
        _tbFlash.setFocusable(isVuzix);
        _tbFlash.setFocusableInTouchMode(isVuzix);
        _tbMic = findViewById(R.id.toggle_mic);
        _tbMic.setFocusable(isVuzix);
        _tbMic.setFocusableInTouchMode(isVuzix);
        _layoutSender = findViewById(R.id.layout_sender);
        _txtSender = findViewById(R.id.text_sender);
        _areHeaderAndFooterVisible = true;

        _layoutProgress = findViewById(R.id.layout_progress);
        _progressSender = findViewById(R.id.progress_sender);
        _txtProgress = findViewById(R.id.text_progress);

        _btnBack = findViewById(R.id.btn_back);
        _btnBack.setEnabled(false);
        _btnBack.setFocusable(false);
        _btnForward = findViewById(R.id.btn_forward);
        _btnForward.setEnabled(false);
        _btnForward.setFocusable(false);
        _btnRefresh = findViewById(R.id.btn_refresh);
        _btnRefresh.setEnabled(false);
        _btnRefresh.setFocusable(false);
        _btnShutter = findViewById(R.id.btn_shutter);
        _btnMenu = findViewById(R.id.btn_menu);
        if(isVuzix)
        {
            _btnMenu.setNextFocusRightId(R.id.btn_mode_camera);
        }
        _btnMenu.setFocusable(isVuzix);
        _btnMenu.setFocusableInTouchMode(isVuzix);

        _menuLayout = findViewById(R.id.menu_layout);
        _checkBox = findViewById(R.id.cb_camera);
        _itemCamera = findViewById(R.id.item_camera);
        if(isVuzix) {
            _itemCamera.setNextFocusRightId(R.id.btn_menu);
            _itemCamera.setNextFocusLeftId(R.id.item_disconnect);
        }
        _itemCamera.setFocusable(isVuzix);
        _itemCamera.setFocusableInTouchMode(isVuzix);
        _itemDisconnect = findViewById(R.id.item_disconnect);
        if(isVuzix) {
            _itemDisconnect.setNextFocusRightId(R.id.item_camera);
            _itemDisconnect.setNextFocusLeftId(R.id.item_version);
        }
        _itemVersion = findViewById(R.id.item_version);
        if(isVuzix) {
            _itemVersion.setNextFocusRightId(R.id.item_disconnect);
        }

        // The root view of the layout is kept for getContentFrameLayout, which hands it to the
        // base class.
        _front = (FrameLayout) findViewById(R.id.layout_or).getRootView();

        // Marks the application as being in the support state. With the limit-target feature, the
        // room starts with the curtain shown and the capture buttons disabled until onRecognized
        // reports a target; without it, the recognized result is preset to true.
        _app.setChangeState(RedHorseApplication.STATE_SUPPORT);
        if (_app.getLimitTargetFeature()) {
            _curtainLayout = findViewById(R.id.curtain_layout);
            _curtainLayout.setVisibility(View.VISIBLE);

            _btnShutter.setEnabled(false);
            _btnPause.setEnabled(false);
        } else {
            _app.setRecognizedResult(true);
        }

        // The camera fragment lives in its own container under the pager, not as a pager page.
        // Camera mode works by hiding the pager, but for camera 2 (see setCurrentItem).
        _cameraFragment = new CameraFragment();
        // commit() is asynchronous, so the camera fragment is attached after getViewHandle returns
        // rather than during it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, _cameraFragment).commit();

        _pager = findViewById(R.id.pager_remote);
        _pagerAdapter = new RoomPagerAdapter(getSupportFragmentManager());
        _pager.setAdapter(_pagerAdapter);
        // An offscreen limit of 2 keeps all pages alive, so the fragment accessors find the
        // existing fragments; setLock(true) is applied, and modes are changed through
        // setCurrentItem.
        _pager.setOffscreenPageLimit(2);
        _pager.setLock(true);
    }

    private boolean requestInfoIsForWindowsOperator(RequestInfo reqInfo) {
        // True only when all four operator fields (server URL, session id, relay and direct
        // certificates) are present; a null request info counts as false.
        if (reqInfo == null) {
            return false;
        }
        return reqInfo.getWindowsServerUrl() != null
                && reqInfo.getWindowsSessionId() != null
                && reqInfo.getRelayCertificate() != null
                && reqInfo.getDirectCertificate() != null;
    }

    private void initViewCondition() {
        // Runs once on the first resume: it registers this activity as the click listener, shows
        // the top-right upload area only in task-record mode and refreshes the menu on every page
        // change.
        _btnModeCamera.setOnClickListener(this);
        _btnModeStillImage.setOnClickListener(this);
        _btnModeDocument.setOnClickListener(this);
        _btnPause.setOnClickListener(this);

        _regionRightTop.setVisibility(_app.getTaskRecord() ? View.VISIBLE : View.GONE);

        _tbFlash.setOnClickListener(this);
        _tbMic.setOnClickListener(this);
        _layoutSender.setOnClickListener(this);
        _btnBack.setOnClickListener(this);
        _btnForward.setOnClickListener(this);
        _btnRefresh.setOnClickListener(this);
        _btnShutter.setOnClickListener(this);
        _btnMenu.setOnClickListener(this);
        _itemCamera.setOnClickListener(this);
        _itemDisconnect.setOnClickListener(this);
        _itemVersion.setOnClickListener(this);
        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateMenu();
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The starting mode (camera) is entered as a mode button enters it; this updates the menu.
        setCurrentItem(_selectMode, false);
    }

    @Override
    protected FrameLayout getContentFrameLayout() {
        return _front;
    }

    private void updateMenu() {
        // Recomputes the header and footer states from the shared flags, so it is called after
        // each change of mode, capture, torch, preview or send state. Shutter and pause need an
        // opened camera, a visible preview, no capture in progress and no photo being sent; flash
        // needs a torch, camera mode and a visible preview.
        boolean isVuzix = DeviceUtils.isVuzixM300()
                                || DeviceUtils.isVuzixM400();

        _btnModeCamera.setSelected((_selectMode == IDX_CAMERA));
        _btnModeStillImage.setSelected((_selectMode == IDX_STILLIMAGE));
        _btnModeDocument.setSelected((_selectMode == IDX_DOCUMENT));
        _tbFlash.setFocusable((_hasTorch && isVuzix));
        _tbFlash.setSelected(_isTorchOn);
        _tbFlash.setEnabled(_hasTorch && (_selectMode == IDX_CAMERA) && _isPreviewVisible);
        _tbMic.setSelected(_isMicEnabled);
        if (_app.getTaskRecord()) {
            // The pause button appears only in task-record mode, and there only in camera mode.
            _btnPause.setVisibility(_selectMode == IDX_CAMERA ? View.VISIBLE : View.GONE);
            _btnPause.setEnabled(
                    _isCameraOpened
                            && _isPreviewVisible
                            && !_isTakingPicture
                            && !_app.getEngine().isPhotoSending()
            );
        } else {
            _btnPause.setVisibility(View.GONE);
        }
        _btnShutter.setVisibility(_selectMode == IDX_CAMERA ? View.VISIBLE : View.GONE);
        _btnShutter.setEnabled(
                _isCameraOpened
                        && _isPreviewVisible
                        && !_isTakingPicture
                        && !_app.getEngine().isPhotoSending()
        );
        // The sender area is hidden entirely for camera selection 2; otherwise it is shown on the
        // still-image page and enabled only when a still image exists and nothing is being
        // captured or sent.
        if (CameraUtils.getSelectedCamera(getApplicationContext()) == 2) {
            _layoutSender.setVisibility(View.GONE);
        } else {
            _layoutSender.setVisibility(_selectMode == IDX_STILLIMAGE ? View.VISIBLE : View.GONE);
            _layoutSender.setEnabled(
                    _stillImageFile.exists()
                            && !_isTakingPicture
                            && !_app.getEngine().isPhotoSending()
            );
            _layoutSender.setFocusable((_layoutSender.isEnabled() && isVuzix));
        }

        // ドキュメントモードの Web 表示 (mode 3) の場合のみナビゲーションボタンを表示
        boolean isWebMode = (_selectMode == IDX_DOCUMENT && documentFragment() != null && documentFragment().getMode() == 3);
        // onWebMode may set these buttons visible, but this recomputation hides them again unless
        // the document page reports web mode.
        _btnBack.setVisibility(isWebMode ? View.VISIBLE : View.INVISIBLE);
        _btnForward.setVisibility(isWebMode ? View.VISIBLE : View.INVISIBLE);
        _btnRefresh.setVisibility(isWebMode ? View.VISIBLE : View.INVISIBLE);

        // The curtain is used only in camera mode; leaving camera mode hides it, and onRecognized
        // shows it again on the next result in camera mode.
        if (_app.getLimitTargetFeature() && _selectMode != IDX_CAMERA) {
            _curtainLayout.setVisibility(View.INVISIBLE);
        }
        _checkBox.setChecked(_isPreviewVisible);
    }

    private void setHeaderFocus(int selectMode) {
        switch (selectMode) {
        case IDX_STILLIMAGE:
            _btnModeStillImage.requestFocus();
            break;
        case IDX_DOCUMENT:
            _btnModeDocument.requestFocus();
            break;
        case IDX_CAMERA:
            _btnModeCamera.requestFocus();
            break;
        default:
            break;
        }
    }

    @Override
    public void onControlExtensionDestroy() {
        // Posts the toast as a UI event, so it is shown on the UI thread; handleUIEvent skips the
        // toast when the message is empty.
        Bundle b = new Bundle();
        b.putString(UI_BUNDLE_KEY_MSG, getString(R.string.leave_extension_control));
        sendUIEvent(WHAT_SHOW_TOAST, b);
    }

    private boolean isSupportedFile(File file) {
        // Compares the extension with each supported entry by exact, case-sensitive equality; a
        // file with no matching entry makes onFile delete it and show the invalid-file toast.
        String ext = FileUtils.getExtension(file);
        for (String support : _supportExts) {
            if (TextUtils.equals(ext, support)) {
                return true;
            }
        }
        return false;
    }

    private void showQuestionDialog(String question) {
        // Does nothing while a question dialog is open, so a second question that arrives
        // meanwhile is dropped, not queued.
        if (isDlgFragmentShowing(DLG_TAG_QUESTION)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", question);
        if (_isRequestedPermissions) {
            sendUIEventForceRun(WHAT_SHOW_QUESTION, bundle);
        } else {
            sendUIEvent(WHAT_SHOW_QUESTION, bundle);
        }
    }

    /**
     * 端末情報へのアクセス拒否後、再要求する場合のアラートサンプル。
     * Android端末設定の権限設定を案内する
     */
    protected void showPhoneStatePermissionOrigin() {
        // Cancel only closes the dialog, and the other button opens the app's details settings
        // screen; with setCancelable(false), back and outside touches do not dismiss it.
        new AlertDialog.Builder(this).setMessage(R.string.read_phone_state_permission_is_required)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.taking_pictures_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UserPermissionUtils.startDetailsSettingsActivity(RoomActivity.this);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showEula() {
        Intent it = new Intent(this, EulaActivity.class);
        startActivity(it);
    }

    private void showVersionDialog() {
        if (isDlgFragmentShowing(DLG_TAG_VERSION)) {
            return;
        }
        sendUIEvent(WHAT_SHOW_VERSION);
    }

    private void showCacheSizeLimitOver() {
        if (isDlgFragmentShowing(DLG_TAG_LIMIT_OVER)) {
            return;
        }
        sendUIEvent(WHAT_CACHE_SIZE_LIMIT_OVER, null);
    }

    private void showLicense() {
        Intent it = new Intent(getApplicationContext(), LicenseActivity.class);
        startActivity(it);
    }

    private void hideLicense() {
        // Brings this activity back to the front when an engine event arrives while it is not
        // resumed; with CLEAR_TOP, activities stacked above an existing instance are closed, and
        // the request info is passed again.
        if (!_isResumed) {
            Intent it = new Intent(this, RoomActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (_reqInfo != null) {
                it.putExtra(RequestInfo.KEY, _reqInfo);
            }
            startActivity(it);
        }
    }

    private void startOverlay() {
        // Cancels any running fade first so only one timer exists; the new fade begins 10 seconds
        // after this call and ticks every 100 ms.
        endOverlay();
        _layoutOverlay.setAlpha(1f);
        _alphaTimer = new Timer();
        _alphaTimer.schedule(new FadeoutTask(), 10000, 100);
    }

    private void endOverlay() {
        if (_alphaTimer != null) {
            _alphaTimer.cancel();
            _alphaTimer = null;
        }
    }

    private void setTorch(boolean torchOn) {
        // The flag is stored for every camera, but only the back camera's torch is driven;
        // updateMenu then shows the flag on the flash button.
        _isTorchOn = torchOn;
        if (_selectedCamera == Constants.OUT_CAMERA) {
            cameraFragment().setTorchOn(_isTorchOn);
        }
        updateMenu();
    }

    private void resetBitmap() {
        // Only the two phone cameras have a bitmap to reset, but the menu is refreshed for every
        // camera.
        if (_selectedCamera == Constants.IN_CAMERA || _selectedCamera == Constants.OUT_CAMERA) {
            cameraFragment().resetBitmap();
        }
        updateMenu();
    }

    private void rotatePhotoImage() {
        // Shows a converting message in the sender area and restarts the EXIF rotate loader with
        // the source and destination paths; restartLoader drops any earlier run with the same id,
        // and onLoadFinished ends the capture.
        _txtSender.setVisibility(View.INVISIBLE);
        _progressSender.setVisibility(View.INVISIBLE);
        _txtProgress.setText(R.string.image_converting);
        _layoutProgress.setVisibility(View.VISIBLE);
        Bundle args = new Bundle();
        args.putString("src_path", _photoFile.getAbsolutePath());
        args.putString("dst_path", _stillImageFile.getAbsolutePath());
        getSupportLoaderManager().restartLoader(R.id.loader_exif_jpg_rotate, args, this);
    }

    private void terminate() {
        // Stops recognition and, when the eyeglass camera is in use and its fragment exists, stops
        // that camera and ends its extension before finishing the activity.
        terminateBufferDecoder();

        if (_selectedCamera == Constants.SMART_EYEGLASS) {
            SmartEyeglassCameraFragment fragment = smartEyeglassCameraFragment();
            if (fragment != null) {
                fragment.stopCamera();
                RedHorseControlExtension.endSmartEyeglassExtension(this);
            }
        }

        finish();
    }

    private CameraFragment cameraFragment() {
        return _cameraFragment;
    }

    private StillImageFragment stillImageFragment() {
        // Pager fragments are fetched with instantiateItem, which returns the fragment the adapter
        // already added at that position or has getItem create it; the cast relies on getItem's
        // position mapping.
        return (StillImageFragment) _pagerAdapter.instantiateItem(_pager, IDX_STILLIMAGE);
    }

    private DocumentFragment documentFragment() {
        return (DocumentFragment) _pagerAdapter.instantiateItem(_pager, IDX_DOCUMENT);
    }

    private SmartEyeglassCameraFragment smartEyeglassCameraFragment() {
        return (SmartEyeglassCameraFragment) _pagerAdapter.instantiateItem(_pager, IDX_CAMERA);
    }

    private void takingPicture() {
        // This is the capture path shared by the shutter and the voice command. It picks the mode
        // from the task-record setting, marks a capture in progress and locks rotation before the
        // selected camera writes _photoFile, and onTakePicture receives the result.
        Log.d(TAG, "RoomActivity#takingPicture");
        // タスク記録モード時の処理
        if (_app.getTaskRecord()) {
            _takePictureMode = TakePictureMode.WORK_ROCODE;
        } else {
            _takePictureMode = TakePictureMode.STILLIMAGE;
        }
        _isTakingPicture = true;
        updateMenu();
        setRotateLock(true);

        // スマートグラスカム使用時
        if (_selectedCamera == Constants.SMART_EYEGLASS) {
            smartEyeglassCameraFragment().takePicture(_photoFile);
        }else {
            cameraFragment().takePicture(_photoFile);
        }
    }

    private void initRecognizer() {

        // Builds the recognizer in buffer-input mode with a dedicated decode thread; audio reaches
        // it only through the engine's VoIP listener registered below.
        _recognizer = RedHorseRecognizer.createInstance(this);

        // バッファ入力モードに変更
        _recognizer.changeBufferInputMode();

        //_recognizerのdecoder処理を行う子スレッドを作成し起動
        _workerThread = new HandlerThread("recognize thread");
        _workerThread.start();
        _recognizeHandler = new Handler(_workerThread.getLooper());

        _app.getEngine().setVoIPListener(new RedHorseEngine.VoIPListener() {

            @Override
            public void onRecord(final byte[] buffer, final int samplerate) {
                // The fields are copied to locals first, so a terminateBufferDecoder call that
                // nulls them cannot break the check or the posted task; buffers that arrive after
                // termination are dropped.
                final Handler recognizeHandler = _recognizeHandler;
                final RedHorseRecognizer recognizer = _recognizer;
                if (_workerThread != null && _workerThread.isAlive() && recognizeHandler != null && recognizer != null) {
                    //start bufferDecode
                    recognizeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Decoding runs on the worker thread, so onPartialResult runs there as
                            // well, not on the UI thread.
                            Hypothesis partialResultBuffer = recognizer.decode(buffer, samplerate);
                            //音声認識された単語を取得し処理を行う。
                            onPartialResult(partialResultBuffer);
                        }
                    });
                }
            }

            @Override
            public void onPlay(byte[] d, int s) {
            }
        });
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    //認識スレッドを終了させる
    private void terminateBufferDecoder() {

        // Quits the decode thread before destroying the recognizer, and quit discards tasks still
        // queued; the fields are cleared so that a second call from terminate or onDestroy does
        // nothing.
        if (_workerThread != null) {
            //HandlerThreadの終了
            _workerThread.quit();
            _workerThread = null;
            _recognizeHandler = null;
        }
        if (_recognizer != null) {
            _recognizer.destroy();
            _recognizer = null;
        }
    }

    private boolean isFocusImageMode() {
        // True when focus is on the menu button, the document mode button, the flash button or the
        // mic button.
        return _btnMenu.hasFocus() ||
                _btnModeDocument.hasFocus() ||
                _tbFlash.hasFocus() ||
                _tbMic.hasFocus();
    }

    private boolean isFocusWebMode() {
        // Adds the three web navigation buttons to the set checked by isFocusImageMode.
        return isFocusImageMode() || _btnBack.hasFocus() ||
                _btnForward.hasFocus() ||
                _btnRefresh.hasFocus();
    }

    private void setCurrentItem(int selectMode, boolean isSmoothSlide) {
        // Stores the new mode first, so updateMenu at the end and any fragment callbacks already
        // see the new value.
        _selectMode = selectMode;
        switch (_selectMode) {
        // Camera mode hides the pager so the camera container shows through, except with camera 2
        // (SmartEyeglass), whose camera page is the pager's. The other modes move the pager.
        case IDX_CAMERA:
            if (_selectedCamera != Constants.SMART_EYEGLASS) {
                _pager.setVisibility(View.INVISIBLE);
                break;
            }
        case IDX_STILLIMAGE:
        case IDX_DOCUMENT:
            _pager.setVisibility(View.VISIBLE);
            _pager.setCurrentItem(selectMode, isSmoothSlide);
        }
        updateMenu();
    }

    private void connectEngine() {
        RequestInfo reqInfo = null;
        Intent intent = getIntent();
        if (intent != null) {
            reqInfo = (RequestInfo) intent.getSerializableExtra(RequestInfo.KEY);
        }
        if (requestInfoIsForWindowsOperator(reqInfo)) {
            // The session fields, certificates included, are logged only when the application is
            // built as debuggable.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                    == ApplicationInfo.FLAG_DEBUGGABLE) {
                Log.d(TAG, "serverURL=" + reqInfo.getWindowsServerUrl());
                Log.d(TAG, "sessionID=" + reqInfo.getWindowsSessionId());
                Log.d(TAG, "relayCertif=" + reqInfo.getRelayCertificate());
                Log.d(TAG, "directCertif=" + reqInfo.getDirectCertificate());
            }
            // Each side gets a one-element certificate array built from the request's certificate
            // value.
            X509Cert[] relayCertif = new X509Cert[]{
                    new X509Cert(reqInfo.getRelayCertificate())
            };
            X509Cert[] directCertif = new X509Cert[]{
                    new X509Cert(reqInfo.getDirectCertificate())
            };
            _app.getEngine().startSession(
                    reqInfo.getWindowsServerUrl(), reqInfo.getWindowsSessionId(),
                    relayCertif, directCertif
            );
        } else {
            // Without the four operator fields, the engine resumes its existing state instead of
            // starting a session; in both cases it is then connected, given this activity as
            // listener, and attached to the transfer layout for painting and pointing.
            _app.getEngine().resume();
        }
        _app.getEngine().connectEngine(this);
        _app.getEngine().setListener(RoomActivity.this);
        _app.getEngine().attachPaintView(_transferLayout);
        _app.getEngine().attachPointView(_transferLayout);
    }

    @Override
    protected boolean showDialog(String tag, String title, String msg,
            String negativeText, String positiveText) {
        // Every dialog shown through this class closes the menu first.
        _menuLayout.setVisibility(View.GONE);
        return super.showDialog(tag, title, msg, negativeText, positiveText);
    }

    @Override
    protected void dismissDlgFragment(String tag) {
        super.dismissDlgFragment(tag);
        // After a dialog is dismissed, focus returns to the menu button.
        _btnMenu.requestFocus();
    }

    private void showDbgMsg(final String msg) {
        // Shows a short toast on the UI thread, whichever thread calls it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // RecognitionListener
    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        // Called from the decode task on the worker thread. Only the first space-separated word of
        // the hypothesis is examined, and only when it differs from _tmpWord, so a keyword fires
        // again only after some other first word has been recognized in between.
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (hypothesis == null) {
            return;
        }
        String readSpeech = hypothesis.getHypstr(); //認識の結果を取得
        Log.d(TAG, "現在認識中の単語=" + readSpeech);
        if (!readSpeech.isEmpty()) {
            String[] split_result = readSpeech.split(" ", 0);
            String finalResult = split_result[0];
            if (!(_tmpWord.equals(finalResult))) {
                Log.d(TAG, "Recognize: " + finalResult);
                _tmpWord = finalResult;
                // The first keyword only logs the words and resets the decoder. The two photo
                // keywords post takingPicture to the main looper, because it changes views and
                // starts the camera, and then reset the decoder.
                switch (finalResult) {
                case "作業開始":
                    for (String text : split_result) {
                        Log.d(TAG, "recognizerをstopするまでに認識した単語= " + text);
                    }
                    if ((split_result.length > 1) && (split_result[1].equals("録画"))) {
                        Log.d(TAG, "「作業開始」の前に認識した単語が「録画」の場合の処理");
                    }
                    // 認識エンジンをリセットさせる
                    _recognizer.decoderReset();
                    break;
                case "オプティム撮影":
                case "オプティム撮影(2)":
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            takingPicture();
                        }
                    });
                    _recognizer.decoderReset();
                    break;
                default:
                    break;
                }
            }
        }
        //メモリを解放
        hypothesis.delete();
    }

    /**
     * Final results, timeouts and errors are only logged; commands are acted on in onPartialResult
     * alone.
     */
    @Override
    public void onResult(Hypothesis hypothesis) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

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
