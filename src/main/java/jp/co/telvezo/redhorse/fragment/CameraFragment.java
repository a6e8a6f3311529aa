/*
 * Runs a camera preview inside a fragment: it opens a front, back or USB external camera through a
 * CameraCaptureSessionManager, draws preview frames into a CameraBitmapView, and reports camera
 * opening, frames, shots and AR recognition results to the host Activity. onResume opens the
 * camera picked from the saved selection with fallbacks, then a Timer polls every 500 ms until
 * onWindowFocusChanged has recorded a nonzero view size, and only then starts the preview; onPause
 * stops the preview and closes the camera. The internal and external session callbacks both feed
 * shared cmnOn* handlers, which post UI work with runOnUiThread. A USB attach or disconnect
 * releases the current camera, and the reopen happens when the release status is reported back.
 * Zoom is kept as a scale from 1.0 to 3.0 and sent to the manager as a percentage.
 */
package jp.co.telvezo.redhorse.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telvezo.graphics.camera.CameraCaptureSession;
import jp.co.telvezo.graphics.camera.CameraCaptureSessionManager;
import jp.co.telvezo.graphics.camera.ICameraStatusCallback;
import jp.co.telvezo.graphics.camera.InternalCameraCaptureSession;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils;
import jp.co.telvezo.ocam.CameraBitmapView;
import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.ocam.FujitsuHmdDominantEyeChangeObserver;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.opencv.ARRecognizer;
import jp.co.telvezo.redhorse.sdk.ExternalCameraCaptureSession;
import jp.co.telvezo.redhorse.util.DeviceUtils;
import jp.co.telvezo.redhorse.util.FileUtils;
import jp.co.telvezo.redhorse.util.UserPermissionUtils;
import jp.co.telvezo.redhorse.smarteyeglass.Constants;

/**
 * Serves as the ARRecognizer result sink and the debug sink for the camera sessions. The host
 * Activity is expected to implement ICameraCallback, because several paths (initViewCondition,
 * startPreview, the open-failure, frame and picture handlers) call _parent without a null check.
 */
public class CameraFragment extends Fragment implements ARRecognizer.ICallback,
        ExternalCameraCaptureSession.DbgCallback{
    private static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * Zoom limits and step, all in preview-scale units. Each scale is multiplied by 100 and
     * rounded before setZoom, so the manager only ever receives values from 100 to 300, moving in
     * steps of 20 for the buttons.
     */
    private final float PREVIEW_SCALE_STEP = 0.2f;
    private final float PREVIEW_SCALE_MIN = 1.0f;
    private final float PREVIEW_SCALE_MAX = 3.0f;

    private Context                       _context;
    private CameraCaptureSessionManager   _cameraMgr = null;
    /**
     * UUID of the camera this fragment opened, or null when none is open. Every manager call
     * (preview, torch, zoom, picture, release) is keyed by it, and switchCamera uses it to tell
     * whether a release status will arrive.
     */
    private String _currentCameraUUID = null;
    private boolean _hasAutoFocus;
    /**
     * Current zoom as a scale factor, shared by zoomIn, zoomOut and the pinch listener so the
     * three stay in step. It is kept inside PREVIEW_SCALE_MIN..PREVIEW_SCALE_MAX.
     */
    private float   _previewScale = 1.0f;

    private ICameraCallback _parent = null;
    /**
     * When false, incoming preview frames are not drawn, and the bitmap already shown is cleared
     * once. It is seeded from the parent in initViewCondition and changed by setPreviewVisible.
     */
    private boolean _previewVisible = false;
    /**
     * Target of the full-resolution JPEG; cmnOnCameraJpegPicture only writes the shot when this
     * has been set by takePicture.
     */
    private File    _pictureFile;
    /**
     * Cache file that receives the preview bitmap on every shot; its path is built in onCreate
     * from the cache directory and two string resources.
     */
    private File    _previewFile = null;
    private FujitsuHmdDominantEyeChangeObserver _dominantEyeChangeObserver = null;

    private boolean       _isInitial = false;
    private CameraBitmapView _previewBitmapView = null;
    private FrameLayout   _layoutProgress = null;
    private Timer         _timer;
    private TimerTask     _task;
    /**
     * Pixel size of the preview view, recorded in setPreviewBitmapViewParams. Both stay 0 until a
     * window focus change after layout, and isViewSizeConfirmed needs both to be above 0 before
     * any preview starts.
     */
    private float  _previewBitmapViewFloatWidth;
    private float  _previewBitmapViewFloatHeight;

    private final Object  _startPreviewLock = new Object();
    private boolean       _readyToStartPreview = true;
    /**
     * Set by switchCamera when it released an open camera; the release status callback reads it to
     * decide whether to reopen and restart the preview, then clears it.
     */
    private boolean _cameraChangeButtonClicked = false;
    /**
     * True between onPause and onResume; switchCamera returns early while it is set, so USB events
     * cannot reopen a camera for a paused fragment.
     */
    private boolean _isPausing = false;

    // AR Ship
    private ARRecognizer _arRecognizer;
    private ARRecognizer.ILimitTargetCallback _arCallback;

    public CameraFragment()
    {
    }

    private void switchCamera(String newUuid, boolean isForce)
    {
        Log.d(TAG, "switchCamera _isPausing:" + _isPausing + " forceSwitch:" + isForce + " uuid:" + newUuid);
        // A paused fragment ignores camera switches entirely; nothing is queued to replay on
        // resume.
        if(_isPausing)
            return ;
        // An attach that names the camera already in use is a no-op. A disconnect passes null with
        // isForce true, so it always goes through and reselects.
        if(TextUtils.equals(_currentCameraUUID, newUuid) && !isForce)
            return ;

        // The next camera comes from the saved selection in getCameraUUID, not from newUuid.
        // newUuid only serves the early exit above. When a camera was open, the reopen and preview
        // restart happen later, in _cameraStatusCallback, when the release status arrives with
        // _cameraChangeButtonClicked set. With no camera open, no release status arrives, so the
        // camera is opened here.
        boolean wasOpen = !TextUtils.isEmpty(_currentCameraUUID);
        // Stops and releases the old camera before the new UUID is read; for an open camera this
        // is what later triggers the release status that finishes the switch.
        releasePreview(_currentCameraUUID);
        _currentCameraUUID = getCameraUUID();
        if (wasOpen) {
            _cameraChangeButtonClicked = true;
        } else if (_currentCameraUUID != null) {
            openCamera(_currentCameraUUID);
            // Until the view has a size, StartPreviewTask starts the preview.
            if (isViewSizeConfirmed()) {
                startPreview();
            }
        }
    }

    /**
     * Tears down one camera in two steps: release runs only if stopPreview returned 0. A nonzero
     * stop result is logged and leaves the camera held. It does nothing when there is no manager,
     * the manager reports no camera, or the uuid is null or empty.
     */
    protected void releasePreview(String uuid) {
        boolean hasCamera = _cameraMgr != null && _cameraMgr.hasCamera();
        if (!hasCamera) {
            return;
        }
        if (uuid == null || "".equals(uuid)) {
            return;
        }
        if (_cameraMgr.stopPreview(uuid) != 0) {
            Log.e(TAG, String.format("Camera(%s) stopPreview failed.", uuid));
            return;
        }
        if (_cameraMgr.release(uuid) != 0) {
            Log.e(TAG, String.format("Camera(%s) release failed.", uuid));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Log.d(TAG, "onSaveInstanceState");
    }

    /**************************************************************************
     * フラグメントライフサイクル
     **************************************************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "onAttach");

        // Keeps the application context, which outlives the Activity; it is needed in onCreate for
        // the cache directory and later for toasts.
        _context = activity.getApplicationContext();
        // Each callback is taken only if the Activity implements that interface; otherwise the
        // field stays null.
        if (activity instanceof ICameraCallback) {
            _parent = (ICameraCallback) activity;
        }
        if (activity instanceof ARRecognizer.ILimitTargetCallback) {
            _arCallback = (ARRecognizer.ILimitTargetCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Must run after onAttach, because it reads _context to build the preview file path.
        initDataCondition(savedInstanceState);

        // On Fujitsu HMDs the preview orientation follows the dominant eye: right eye gives 0
        // degrees and left eye gives 180. The observer is started from startPreview and ignores
        // changes while no camera is open.
        _dominantEyeChangeObserver = new FujitsuHmdDominantEyeChangeObserver(getActivity(), new FujitsuHmdDominantEyeChangeObserver.Callback() {
            @Override
            public void onDominantEyeChange(boolean isRight) {
                if(_cameraMgr != null && _currentCameraUUID != null) {
                    int degrees = isRight ? 0 : 180;
                    _cameraMgr.setDisplayOrientation(_currentCameraUUID, degrees);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(
                R.layout.pager_fragment_camera, container, false);

        initViewCondition(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d(TAG, "onStart");
        // Clears any unfinished camera switch, so a release status that arrives after a restart
        // does not trigger a reopen.
        _cameraChangeButtonClicked = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        _isPausing = false;
        Log.d(TAG, "onResume");

        // closeCamera destroys the view and nulls this field, so after every pause the view is
        // looked up again and its pinch and click listeners are re-attached.
        if (_previewBitmapView == null) {
            _previewBitmapView = (CameraBitmapView) getView().findViewById(R.id.bitmap_view_preview);
            _previewBitmapView.setScaleListener(mScaleListener);
            _previewBitmapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_parent != null) {
                        _parent.onPreviewViewClicked(view);
                    }
                }
            });
        }

        // Without camera permission the fragment stops here with no camera and no timer;
        // grantedToUseCamera covers the camera and recognizer setup once permission is given.
        if (!UserPermissionUtils.hasCameraPermission(getActivity())) {
            return;
        }

        initCameraManager();
        // Opens the camera chosen from the saved selection; null means no camera was available or
        // the open failed.
        _currentCameraUUID = openCamera();

        // AR Ship
        _arRecognizer = new ARRecognizer(getActivity(), this);

        // A Timer cannot schedule again once cancelled, and releaseTimerTasks nulls the field
        // after cancelling it, so a fresh Timer is made whenever the old one has been released.
        if (_timer == null) {
            _timer = new Timer();
        }
        _task = null;
        _task = new StartPreviewTask(this);
        // Polls from time 0 every 500 ms on the Timer thread until the view size is known.
        // StartPreviewTask then starts the preview and cancels the timer.
        _timer.scheduleAtFixedRate(_task, 0L, 500L);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        _isPausing = true;
        Log.d(TAG, "onPause");

        // Stops the preview before closeCamera quits and releases the same UUID.
        if(_cameraMgr != null)
            _cameraMgr.stopPreview(_currentCameraUUID);
        closeCamera();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        Log.d(TAG, "onDetach");
    }

    /**************************************************************************
     * パブリックインターフェース
     **************************************************************************/

    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The only place the preview view size is recorded; the Activity must forward its focus
        // changes here, or StartPreviewTask never starts the preview.
        setPreviewBitmapViewParams();
    }

    public boolean isViewSizeConfirmed() {
        Log.d(TAG, "isViewSizeConfirmed");

        return (0.0f < _previewBitmapViewFloatWidth
                && (0.0f < _previewBitmapViewFloatHeight));
    }

    /**
     * Cancels both the timer and the task, then drops both references so onResume builds new ones.
     */
    public void releaseTimerTasks()
    {
        Log.d(TAG, "releaseTimerTasks");

        if( _timer != null )
            _timer.cancel() ;
        if( _task != null )
            _task.cancel() ;
        _timer = null ;
        _task = null ;
    }

    /**
     * Quits and releases the current camera, then discards the manager and destroys the preview
     * view. Both fields are nulled even when they were already null, so later calls that check
     * _cameraMgr or _previewBitmapView become no-ops until onResume rebuilds them.
     */
    public synchronized void closeCamera() {
        if (_cameraMgr != null) {
            _cameraMgr.quit(_currentCameraUUID);
            _cameraMgr.release(_currentCameraUUID);
        }
        _cameraMgr = null;

        if (_previewBitmapView != null) {
            _previewBitmapView.destroy();
        }
        _previewBitmapView = null;
    }

    /**
     * Camera setup for the case where permission arrives after onResume returned early: it builds
     * the manager if needed, opens the selected camera and creates the AR recognizer.
     */
    public void grantedToUseCamera() {
        if( _cameraMgr == null ) {
            initCameraManager();
        }

        _currentCameraUUID = openCamera();

        // AR Ship
        _arRecognizer = new ARRecognizer(getActivity(), this);
    }

    public void setPreviewVisible(boolean visible) {
        _previewVisible = visible;
    }

    public void setTorchOn(boolean torchOn)
    {
        if(_cameraMgr != null)
            _cameraMgr.setTorch(_currentCameraUUID, torchOn) ;
    }

    public void zoomIn()
    {
        if(_cameraMgr == null)
            return ;

        // Example: from 2.9, one step gives 3.1, which is clamped to 3.0, so setZoom receives 300.
        _previewScale += PREVIEW_SCALE_STEP ;
        if(_previewScale > PREVIEW_SCALE_MAX)
            _previewScale = PREVIEW_SCALE_MAX ;

        // Math.round absorbs float drift, so 1.0 plus one step (about 1.2000000476) becomes
        // exactly 120.
        int zoom = Math.round(_previewScale * 100.0f);
        _cameraMgr.setZoom(_currentCameraUUID, zoom);

    }

    public void zoomOut()
    {
        if(_cameraMgr == null)
            return ;

        // Example: from 1.1, one step gives about 0.9, which is clamped to 1.0, so setZoom
        // receives 100.
        _previewScale -= PREVIEW_SCALE_STEP ;
        if(_previewScale < PREVIEW_SCALE_MIN)
            _previewScale = PREVIEW_SCALE_MIN ;
        int zoom = Math.round(_previewScale * 100.0f);
        _cameraMgr.setZoom(_currentCameraUUID, zoom);
    }

    public void resetBitmap() {
    }

    /**
     * Starts a shot and records where the full-size JPEG goes. The result comes back
     * asynchronously through onCameraJpegPicture, and the parent is told through onTakePicture. A
     * null path, or no open manager, is ignored with no callback.
     */
    public void takePicture(File picturePath)
    {
        if(picturePath == null || _cameraMgr == null)
            return ;

        _pictureFile = picturePath;

        _cameraMgr.takePicture(_currentCameraUUID, false);
    }

    /**
     * Callbacks from the built-in camera session; each one forwards to the cmnOn* handler it
     * shares with the external session.
     */
    private final CameraCaptureSession.Callback _internalCameraCaptureSessionCallback =
            new CameraCaptureSession.Callback() {
                @Override
                public void onCameraOpenFailed(Exception e) {
                    cmnOnCameraOpenFailed(e);
                }

                @Override
                public void onCameraConfigure(Camera.Parameters params) {
                    cmnOnCameraConfigure(params);
                }

                @Override
                public void onCameraPreviewFrame(Bitmap bmp) {
                    cmnOnCameraPreviewFrame(bmp);
                }

                @Override
                public void onCameraAutoFocus(boolean success) {
                    cmnOnCameraAutoFocus(success);
                }

                @Override
                public void onCameraJpegPicture(int orientation, byte[] bytes) {
                    cmnOnCameraJpegPicture(orientation, bytes);
                }
            };

    /**
     * Callbacks from the USB camera session. Besides the frame, focus and picture events it shares
     * with the internal session, it turns attach and disconnect events into camera switches.
     */
    private final ExternalCameraCaptureSession.Callback _externalCameraCaptureSessionCallback =
            new ExternalCameraCaptureSession.Callback() {

                @Override
                public void onUsbDeviceAttached(String newUuid) {
                    Log.d(TAG, "onUsbDeviceAttached");
                    // Passes the attached UUID only for the same-camera check; the camera actually
                    // opened comes from getCameraUUID.
                    switchCamera(newUuid, false);
                }

                @Override
                public void onUsbDeviceConnected(String uuid) {
                    Log.d(TAG, "onUsbDeviceConnected");
                }

                @Override
                public void onUsbDeviceDisconnected(String uuid) {
                    Log.d(TAG, "onUsbDeviceDisconnected");
                    // A null UUID with force makes switchCamera release the current camera and
                    // reselect from what is still available.
                    switchCamera(null, true);
                }

                @Override
                public void onUsbDeviceDettached(String uuid) {
                    Log.d(TAG, "onUsbDeviceDettached");
                }

                @Override
                public void onUsbDeviceCanceled(String uuid) {
                    Log.d(TAG, "onUsbDeviceCanceled");
                }

                @Override
                public void onCameraOpenFailed(Exception e) {
                    Log.d(TAG, "onCameraOpenFailed");
                    cmnOnCameraOpenFailed(e);
                }

                @Override
                public void onCameraConfigure(ExternalCameraParameter params) {
                    Log.d(TAG, "onCameraConfigure");
                    cmnOnExtCameraConfigure(params);
                }

                @Override
                public void onCameraPreviewFrame(Bitmap bmp) {
                    cmnOnCameraPreviewFrame(bmp);
                }

                @Override
                public void onCameraAutoFocus(boolean success) {
                    Log.d(TAG, "onCameraAutoFocus");
                    cmnOnCameraAutoFocus(success);
                }

                @Override
                public void onCameraJpegPicture(int orientation, byte[] bytes) {
                    Log.d(TAG, "onUsbDeviceAttached");
                    cmnOnCameraJpegPicture(orientation, bytes);
                }
            };


    /**
     * Builds the camera manager. On API 23 (Marshmallow) and above it combines the internal
     * session with an external USB session. Below that, only the internal session is used. Either
     * way, this fragment becomes the manager's debug callback.
     */
    private void initCameraManager() {
        Log.d(TAG, "initCameraManager Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        Context ctx = this.getContext();
        Log.d(TAG, "context:" + ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow以降
            ExternalCameraCaptureSession extCs = new ExternalCameraCaptureSession(
                    ctx, _externalCameraCaptureSessionCallback);
            extCs.setDebugCallback(this);
            _cameraMgr = new CameraCaptureSessionManager(
                    new InternalCameraCaptureSession(ctx, _internalCameraCaptureSessionCallback), extCs);
        }
        else {
            // Marshmallow以前
            _cameraMgr = new CameraCaptureSessionManager(
                    new InternalCameraCaptureSession(ctx, _internalCameraCaptureSessionCallback));
        }
        _cameraMgr.setDbgCallback(this);
    }

    /**************************************************************************
     * ローカルメソッド
     **************************************************************************/

    // 属性初期化（State無しで開始）
    private void initDataCondition(Bundle savedInstanceState) {
        File dirCacheCamera = new File(
                _context.getCacheDir(),
                getString(R.string.dir_camera));
        // Path of the preview snapshot: <cacheDir>/<dir_camera>/<file_preview>, with both names
        // taken from string resources.
        _previewFile = new File(dirCacheCamera,
                getString(R.string.file_preview));
    }

    // View初期化
    private void initViewCondition(View v) {
        _layoutProgress = (FrameLayout) v.findViewById(R.id.layout_camera_progress);
        // Dereferences _parent without a check, so the Activity must implement ICameraCallback
        // before the view is created.
        _previewVisible = _parent.isPreviewVisible();

    }
    /**
     * Chooses the camera from the saved selection, registers the status callback and opens it. It
     * returns the opened UUID, or null when there are no cameras, the choice maps to no camera, or
     * open returns nonzero. It builds the manager first if needed.
     */
    private String openCamera()
    {
        Log.d(TAG, "openCamera() _cameraMgr:" + _cameraMgr);
        if( _cameraMgr == null )
            initCameraManager();
        String newUuid = null ;
        boolean hasFront = _cameraMgr.hasFrontCamera();
        boolean hasBack = _cameraMgr.hasBackCamera();
        boolean hasExternal = _cameraMgr.hasExternalCamera();
        if (hasFront || hasBack || hasExternal) {
            // The fallbacks run in a fixed order: external to back, back to front, front to back.
            // Example: external is selected, with no external and no back camera but a front one:
            // EXTERNAL becomes OUT, which becomes IN, and IN is kept because a front camera
            // exists.
            int selcam = CameraUtils.getSelectedCamera(getContext());

            // 外付けカメラが無ければリアカメラを選ぶ
            if (selcam == Constants.EXTERNAL_CAMERA && !hasExternal) {
                selcam = Constants.OUT_CAMERA;
            }
            // リアカメラが無ければフロントカメラを選ぶ
            if (selcam == Constants.OUT_CAMERA && !hasBack) {
                selcam = Constants.IN_CAMERA;
            }
            // フロントカメラも無ければリアカメラを選ぶ
            if (selcam == Constants.IN_CAMERA && !hasFront) {
                selcam = Constants.OUT_CAMERA;
            }
            switch (selcam) {
                case Constants.IN_CAMERA:
                    newUuid = _cameraMgr.findFirstFrontCameraUuid();
                    break;
                case Constants.SMART_EYEGLASS:
                    newUuid = null;
                    break;
                case Constants.EXTERNAL_CAMERA:
                    newUuid = _cameraMgr.findFirstExternalCameraUuid();
                    break;
                case Constants.OUT_CAMERA:
                default:
                    newUuid = _cameraMgr.findFirstBackCameraUuid();
                    break;
            }

            // This is a reference comparison: it skips reopening only when the manager returns the
            // same String object, or when both values are null, as for SMART_EYEGLASS with no
            // camera open.
            if (_currentCameraUUID == newUuid)
                return _currentCameraUUID;

            _cameraMgr.setCameraStatusCallback(newUuid, _cameraStatusCallback);
            // The manager reports success as 0; any other value makes this method return null.
            int result = _cameraMgr.open(newUuid);
            if (result == 0) {
                return newUuid;
            }
            else {
                newUuid = null;
            }
        }

        return newUuid;
    }

    /**
     * Opens a given UUID without choosing it and ignores the open result. Callers must set
     * _currentCameraUUID themselves.
     */
    private void openCamera(String newUuid) {
        Log.d(TAG, "openCamera(String uuid)");
        if( _cameraMgr == null )
            initCameraManager();
        _cameraMgr.setCameraStatusCallback(newUuid, _cameraStatusCallback);
        _cameraMgr.open(newUuid);
    }

    /**
     * Runs the same selection and fallback chain as openCamera but opens nothing. It returns null
     * when the manager is missing, there are no cameras, or SMART_EYEGLASS is selected.
     */
    private String getCameraUUID() {
        String newUuid = null;

        if (_cameraMgr == null)
            return null;

        boolean hasFront = _cameraMgr.hasFrontCamera();
        boolean hasBack = _cameraMgr.hasBackCamera();
        boolean hasExternal = _cameraMgr.hasExternalCamera();
        if (hasFront || hasBack || hasExternal) {
            int selcam = CameraUtils.getSelectedCamera(getContext());

            // 外付けカメラが無ければリアカメラを選ぶ
            if (selcam == Constants.EXTERNAL_CAMERA && !hasExternal) {
                selcam = Constants.OUT_CAMERA;
            }
            // リアカメラが無ければフロントカメラを選ぶ
            if (selcam == Constants.OUT_CAMERA && !hasBack) {
                selcam = Constants.IN_CAMERA;
            }
            // フロントカメラも無ければリアカメラを選ぶ
            if (selcam == Constants.IN_CAMERA && !hasFront) {
                selcam = Constants.OUT_CAMERA;
            }
            switch (selcam) {
                case Constants.IN_CAMERA:
                    newUuid = _cameraMgr.findFirstFrontCameraUuid();
                    break;
                case Constants.SMART_EYEGLASS:
                    newUuid = null;
                    break;
                case Constants.EXTERNAL_CAMERA:
                    newUuid = _cameraMgr.findFirstExternalCameraUuid();
                    break;
                case Constants.OUT_CAMERA:
                default:
                    newUuid = _cameraMgr.findFirstBackCameraUuid();
                    break;
            }
        }

        return newUuid;
    }

    private static final float PREVIEW_SCALE_FASTER = 1.0f;
    private static final float PREVIEW_SCALE_TLPA30 = 0.4f;
    /**
     * Scale passed to startPreview. A camera the manager reports as faster gets 1.0, and a
     * Telepathy Japan device gets 0.4. Any other device gets the inverse of the display density,
     * for example density 3.0 gives about 0.333. It requires a non-null manager.
     */
    private float getPreviewScale() {
        if( _cameraMgr.isFaster(_currentCameraUUID) ) {
            return PREVIEW_SCALE_FASTER;
        }

        if (DeviceUtils.isTelepathyJapan()) {
            return PREVIEW_SCALE_TLPA30;
        }

        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return 1.0f / dm.density;
    }

    // カメラプレビュー開始
    private synchronized void startPreview() {
        // Called from the Timer thread by StartPreviewTask and from the UI thread by the status
        // callback; synchronized, the same as closeCamera.
        if( _cameraMgr == null )
            return ;
        String newUuid = _currentCameraUUID;
        // Applies the parent's torch state before each preview start, so a reopened camera keeps
        // the torch as the user last set it.
        boolean torchOn = _parent.isTorchOn();
        _cameraMgr.setTorch(_currentCameraUUID, torchOn) ;
        float scale = getPreviewScale();
        int preview_width;
        int preview_height;

        // Vuzix M300/M400では固定サイズでプレビューする
        boolean useFixedPreviewSize = false;
        if( DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()){
            useFixedPreviewSize = true;
        }

        if( useFixedPreviewSize )
        {
            preview_width = 1920;
            preview_height = 1080;
        }
        else
        {
            // Casting to int truncates the measured float size; the size is at least 1 here, since
            // the preview only starts after isViewSizeConfirmed.
            preview_width = (int) _previewBitmapViewFloatWidth ;
            preview_height = (int)_previewBitmapViewFloatHeight ;
        }

        // Vuzix M300 and M400 always request 1920x1080. Other devices request the view's own pixel
        // size, scaled by getPreviewScale.
        _cameraMgr.startPreview(newUuid, preview_width, preview_height, scale);

        if (DeviceUtils.isFujitsuHmd()) {
            _dominantEyeChangeObserver.start();
        }
    }

    /**************************************************************************
     * 内部クラス
     **************************************************************************/

    //
    // ・Viewのサイズを計測するタイマ（ViewGroup#getWidth(), getHeight()用）
    //
    private class StartPreviewTask extends TimerTask
    {
        /**
         * Cleared after the preview starts, so any further run cancels itself instead of starting
         * a second preview.
         */
        private CameraFragment _fragment;
        public StartPreviewTask(CameraFragment fragment)
        {
            super();
            _fragment = fragment;
        }

        @Override
        public void run()
        {
            if( _fragment == null )
            {
                this.cancel() ;
                return ;
            }
            // The fragment's preview view size is written on the UI thread by
            // setPreviewBitmapViewParams and read here on the Timer thread.
            boolean isViewSizeConfirmed = _fragment.isViewSizeConfirmed();
            Log.d(TAG, "isViewSizeConfirmed:" + isViewSizeConfirmed);
            if( isViewSizeConfirmed )
            {
                _fragment.startPreview();
                // Only the first run that sees a confirmed size starts the preview;
                // releaseTimerTasks then cancels the timer so polling ends.
                _fragment.releaseTimerTasks() ;
                _fragment = null ;
            }

        }
    }

    /**************************************************************************
     * 親Activityパブリックインターフェース
     **************************************************************************/

    /**
     * 親Activityインターフェース
     * 親Activityはこのクラスを実装する必要がある。
     */
    public interface ICameraCallback {

        /**
         * カメラのオープンに失敗した場合に呼び出される。
         */
        public void onCameraOpenFailed();

        /**
         * カメラのオープンに成功した場合に呼び出される。
         *
         * @param hasTorch　懐中電灯の有無（trueはある、falseはない）
         */
        public void onCameraOpen(boolean hasTorch);

        /**
         * Cameraプレビューのフレームごとに呼び出される。
         *
         * @param bitmap Cameraプレビューに表示されるBitmap
         */
        public void onCameraPreviewFrame(Bitmap bitmap);

        /**
         * 写真撮影が終了した場合に呼び出される。
         *
         * @param isSuccess 撮影の結果が成功ならtrue、失敗ならfalse
         */
        void onTakePicture(boolean isSuccess);

        /**
         * 懐中電灯の状態を取得する。
         *
         * @return 状態（trueは点灯中、falseは消灯中を表す）
         */
        boolean isTorchOn();

        /**
         * Cameraプレビューがユーザーに表示されているかどうかを取得する。
         *
         * @return 表示されているか（trueは表示、falseは非表示を表す）
         */
        boolean isPreviewVisible();

        /**
         * Cameraプレビューが選択された場合に呼び出される。
         */
        void onPreviewViewClicked(View view);
    }

    //
    // コールバック
    //
    private void cmnOnCameraOpenFailed(Exception e) {
        Log.d(TAG, "onCameraOpenFailed");

        // Shows the error toast and notifies the parent on the UI thread; getActivity() must still
        // be non-null when the callback arrives.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, getString(R.string.err_camera_open),
                        Toast.LENGTH_LONG).show();
                _parent.onCameraOpenFailed();
            }
        });
    }

    private void cmnOnCameraConfigure(Camera.Parameters params)
    {
        Log.d(TAG, "onCameraConfigure");

        // The Moverio Pro BT-2000 is treated as having no autofocus, whatever its parameters
        // report.
        _hasAutoFocus = CameraUtils.hasAutoFocus(params);
        if (DeviceUtils.isMoverioProBT2000()) {
            _hasAutoFocus = false;
        }
        // Read before posting, because the Runnable needs a value that is not reassigned.
        boolean hasTorch = CameraUtils.hasTorch(params);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _layoutProgress.setVisibility(View.GONE);
                if (_parent != null) {
                    _parent.onCameraOpen(hasTorch);
                }
            }
        });

        // The Camera.Parameters object is edited in place after the parent is notified. The frame
        // rate always gets the maximum supported range, and the preview size is raised to the
        // maximum only for cameras the manager reports as faster.
        CameraUtils.selectMaximumFpsRange(params);
        if(_cameraMgr.isFaster(_currentCameraUUID))
            CameraUtils.selectMaximumPreviewSize(params);

        // Picture size: 1920x1080 on Telepathy Japan, 1600x1200 on Optinvent ORA-1, otherwise the
        // largest size supported.
        if (DeviceUtils.isTelepathyJapan()) {
            params.setPictureSize(1920, 1080);
        }
        else if (DeviceUtils.isOptinventOra1()) {
            params.setPictureSize(1600, 1200);
        }
        else {
            CameraUtils.selectMaximumPictureSize(params);
        }

        // Focus mode is left alone on Telepathy Japan. The BT-2000 gets only continuous-picture
        // focus. Other devices prefer continuous-video focus and fall back to continuous-picture,
        // each set only when supported.
        if (!DeviceUtils.isTelepathyJapan()) {
            if (DeviceUtils.isMoverioProBT2000()) {
                if (params.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }
            else {
                if (params.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (params.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }
        }
    }

    //
    // コールバック
    //
    private void cmnOnExtCameraConfigure(ExternalCameraParameter params)
    {
        Log.d(TAG, "onCameraConfigure");

        _hasAutoFocus = ExternalCameraUtils.hasAutoFocus(params);
        if (DeviceUtils.isMoverioProBT2000()) {
            _hasAutoFocus = false;
        }
        // The external camera's own parameters carry the autofocus flag, so the BT-2000 override
        // reaches the device as well.
        params.setAutoFocus(_hasAutoFocus);

        if(_cameraMgr.isFaster(_currentCameraUUID))
        {
            ExternalCameraUtils.selectMaximumPreviewSize(params);
        }
    }

    private void cmnOnCameraPreviewFrame(final Bitmap bmp)
    {
        // View updates run on the UI thread. A visible preview draws each frame and forwards it to
        // the parent. A hidden preview clears the shown bitmap, once only, since later frames find
        // it already null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_previewBitmapView == null) {
                    Log.d(TAG, "_previewBitmapView is null.");
                } else if (_previewVisible) {
                    _previewBitmapView.setBitmap(bmp);
                    _parent.onCameraPreviewFrame(bmp);
                } else if (_previewBitmapView.getBitmap() != null) {
                    _previewBitmapView.setBitmap(null);
                }
            }
        });

        // AR recognition runs only while the application's limit-target feature is on. It is
        // started from the calling thread, with the same bitmap given to the view.
        if (((RedHorseApplication)_context.getApplicationContext()).getLimitTargetFeature()) {
            _arRecognizer.recognizeOnThread(bmp);
        }
    }

    private void cmnOnCameraAutoFocus(final boolean success)
    {
        Log.d(TAG, "onCameraAutoFocus: " + String.valueOf(success));

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!success) {
                    Toast.makeText(_context, getString(R.string.err_camera_focus),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Handles a finished shot. First the bitmap currently shown in the preview view is saved to
     * _previewFile; if the view or bitmap is missing, or the save fails, the parent gets
     * onTakePicture(false) and the JPEG is dropped. Then, if a target file was set, the JPEG bytes
     * are written through the manager and the result is reported.
     */
    private void cmnOnCameraJpegPicture(int orientation, byte[] bytes)
    {
        Log.d(TAG, "cmnOnCameraJpegPicture: " + String.valueOf(orientation));

        try {
            if (_previewBitmapView == null) {
                Log.e(TAG, "_previewBitmapView is null");
                invokeOnTakePicture(false);
                return;
            }

            Bitmap previewBitmap = _previewBitmapView.getBitmap();
            // A recycled bitmap can no longer be compressed, so it counts as missing.
            if (previewBitmap == null || previewBitmap.isRecycled()) {
                Log.e(TAG, "no preview bitmap.");
                invokeOnTakePicture(false);
                return;
            }

            long s1 = SystemClock.uptimeMillis();
            boolean previewSaved = saveBitmapAsJpeg(
                    previewBitmap, _previewFile);
            long s2 = SystemClock.uptimeMillis();
            Log.d(TAG, String.format(
                    "saveBitmapAsJpeg() takes %d [msec].", s2 - s1));
            if (!previewSaved) {
                Log.e(TAG, "saveBitmapAsJpeg() failed.");
                invokeOnTakePicture(false);
                return;
            }
        } finally {
            // The finally block resumes the preview on every path, including the early returns, so
            // a failed preview save never leaves an open camera stopped after a shot.
            CameraCaptureSessionManager cameraMgr = _cameraMgr;
            if (cameraMgr != null) {
                cameraMgr.resumePreview(_currentCameraUUID);
            }
        }

        // 写真を撮影した状態で呼び出される場合のみ処理する。
        if( _pictureFile != null )
        {
            FileUtils.initialFile(_pictureFile);
            boolean result ;
            {
                long s1 = SystemClock.uptimeMillis();
                CameraCaptureSessionManager cameraMgr = _cameraMgr;
                // Counts as a failure when the camera was closed while the shot was in flight.
                result = cameraMgr != null && cameraMgr.saveJpegPicture( _pictureFile,
                        orientation, bytes);
                long s2 = SystemClock.uptimeMillis();
                Log.d(TAG, String.format("CameraUtils.saveJpegPicture() takes %d [msec].", s2-s1));
                if (!result) {
                    Log.e(TAG, "CameraUtils.saveJpegPicture() failed.");
                }
            }

            invokeOnTakePicture(result);
        }
    }

    //
    // リアルタイムAR結果コールバック
    //
    @Override
    public void onRecognized(boolean isRecognized) {
        // Forwards AR results only when the Activity implements ILimitTargetCallback; otherwise
        // they are dropped.
        if (_arCallback != null) {
            _arCallback.onRecognized(isRecognized);
        }
    }

    //
    // 静止画写真撮影終了コール
    //
    private void invokeOnTakePicture(final boolean isSucceeded)
    {
        Log.d(TAG, "invokeOnTakePicture");

        // The parent always receives the shot result on the UI thread, whichever thread delivered
        // the JPEG.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _parent.onTakePicture(isSucceeded);
            }
        });
    }

    //
    // ビットマップjpeg保存ロジック
    //
    private boolean saveBitmapAsJpeg(Bitmap bitmap, File file)
    {
        FileOutputStream fos = null;
        try {
            FileUtils.initialFile(file);

            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Closed here so that a close failure counts as a failure. The close in finally then
            // has no effect, because closing an already closed stream does nothing.
            fos.close();

            return true;
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    //
    // ・プレビューViewのサイズ取得
    //
    private void setPreviewBitmapViewParams()
    {
        Log.d(TAG, "setPreviewBitmapViewParams _previewBitmapView:" + _previewBitmapView);
        if( _previewBitmapView == null )
            return ;

        // View width and height are 0 before layout. Both must be positive for
        // isViewSizeConfirmed, so a focus change that comes too early leaves the preview waiting
        // for the next one.
        _previewBitmapViewFloatWidth = _previewBitmapView.getWidth() ;
        _previewBitmapViewFloatHeight = _previewBitmapView.getHeight() ;
    }

    // Optimiser Debug
    private void showDbgMsg(final String msg)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Reacts to camera status codes on the UI thread. Only the release status matters, and only
     * while a camera switch is pending: the camera that switchCamera stored in _currentCameraUUID
     * is opened and previewed, and then the pending flag is cleared.
     */
    private final ICameraStatusCallback _cameraStatusCallback = new ICameraStatusCallback() {
        @Override
        public void onCameraStatus(int nStatus) {
            Log.d(TAG, "onCameraStatus: " + nStatus);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 1: カメラ解放
                    if(nStatus == CameraCaptureSession.CAMERA_STATUS_RELEASE)
                    {
                        Log.d(TAG, "ICameraStatusCallback.CAMERA_STATUS_RELEASE _cameraChangeButtonClicked:" + _cameraChangeButtonClicked);
                        if (_cameraChangeButtonClicked)
                        {
                            openCamera(_currentCameraUUID);
                            Log.d(TAG, "openCamera called");
                            // startPreview runs without checking the view size here, so it uses
                            // the last size recorded; in this path a camera was already open, so
                            // that size was normally measured earlier.
                            startPreview();
                            Log.d(TAG, "startPreview called");
                            _cameraChangeButtonClicked = false;
                        }
                    }
                }
            });
        }
    };

    /**
     * ピンチアウト処理
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // The zoom scale at the start of the gesture; each onScale multiplies it by the detector's
        // factor, instead of multiplying the current scale.
        private float _previousScale;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            _previousScale = _previewScale;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (_cameraMgr != null) {
                float ratio = detector.getScaleFactor();
                float scale = _previousScale * ratio;
                float minScale = PREVIEW_SCALE_MIN;
                float maxScale = PREVIEW_SCALE_MAX;
                // Clamps to the zoom range. Example: a start value of 2.5 with a factor of 1.4
                // gives 3.5, which is clamped to 3.0, so setZoom receives 300.
                scale = Math.min(Math.max(scale, minScale), maxScale);
                _previewScale = scale;
                int zoom = Math.round(_previewScale * 100.0f);
                _cameraMgr.setZoom(_currentCameraUUID, zoom);
            }
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    @Override
    public void showDebugMessage(String message) {

    }
}
