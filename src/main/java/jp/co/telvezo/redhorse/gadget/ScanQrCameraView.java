/*
 * Shows a camera preview on a SurfaceView, decodes QR codes from preview frames and reports each
 * decoded text through ICallBack.scanQrCode. The callback-taking constructor opens the camera, and
 * onMeasure picks the preview size. surfaceChanged applies that size with the display orientation
 * and starts the preview; stopPreview and releasePreview undo this. startPreview arms frame
 * capture either through an autofocus round that requests one frame or through a continuous
 * preview callback. mHandler doubles as a busy marker so that only one frame is decoded at a time
 * on a worker thread. While the preview runs, an orientation listener calls
 * changeCameraOrientation when the display rotation flips by a half turn.
 */
package jp.co.telvezo.redhorse.gadget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

import jp.co.telvezo.ocam.CameraUtils;
import jp.co.telvezo.redhorse.util.DeviceUtils;

/**
 * QRコード・スキャン用カメラのView
 */
public class ScanQrCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = ScanQrCameraView.class.getName();
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Context mContext;
    private List<Size> mSupportedPreviewSizes;
    private Size mPreviewSize;
    /**
     * True between startPreview and stopPreview or releasePreview; posted decode and autofocus
     * handlers check it before re-arming frame capture.
     */
    private boolean mIsCameraResume;
    private MultiFormatReader mMultiFormatReader;
    private QRCodeReader mQrCodeReader;
    private ICallBack mCallback;
    private int mCameraId;
    /**
     * Last display rotation constant (0–3) accepted by the orientation listener; surfaceChanged
     * sets its first value.
     */
    private int mLastRotation;
    private WindowManager mWindowManager;
    private OrientationEventListener mOrientationEventListener = null;
    /**
     * Non-null while a frame is being decoded; the preview callback skips frames until a posted
     * runnable sets it back to null.
     */
    Handler mHandler;

    /**
     * コールバック
     */
    public interface ICallBack {
        /**
         * QRコードをスキャン 
         * @param qrCode QRコード
         */
        void scanQrCode(String qrCode);
        
        /**
         * カメラの向きを変える
         */
        void changeCameraOrientation();
    }

    /**
     * コンストラクタ
     * @param context AndroidContext
     * @param attrs layoutからの各種パラメータ
     */
    public ScanQrCameraView(Context context, AttributeSet attrs) {
        // Sets up only the SurfaceView; only the other constructor opens the camera, creates the
        // readers, stores the callback and registers the surface callback.
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param context AndroidContext
     * @param callback コールバック
     */
    public ScanQrCameraView(Context context, ICallBack callback) {
        super(context);
        mContext = context;

        // On the device model checked here camera index 2 is opened, on others the default camera;
        // Camera.open throws a RuntimeException when the camera cannot be opened, so construction
        // then fails.
        if (DeviceUtils.isAceReal0100()) {
            mCamera = Camera.open(2);
        } else {
            mCamera = Camera.open();
        }
        mCallback = callback;
        mMultiFormatReader = new MultiFormatReader();
        mQrCodeReader = new QRCodeReader();
        // The supported sizes are kept for onMeasure, which must choose mPreviewSize before
        // surfaceChanged applies it.
        mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        for (Size s : mSupportedPreviewSizes) {
            Log.d(TAG, s.width + "/" + s.height);
        }

        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.e(TAG, "surfaceChanged => width=" + width + ", height=" + height);
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // set preview size and make any resize, rotate or
        // reformatting changes here
        // start preview with new settings
        try {
            // mPreviewSize must already be set by onMeasure; if it is null or any camera call
            // throws, the exception is only logged and the preview stays stopped.
            Parameters params = mCamera.getParameters();
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setParameters(params);
            // The orientation is computed for the first back-facing camera id from CameraUtils
            // rather than for the index opened in the constructor. The current rotation seeds
            // mLastRotation for the orientation listener.
            mCameraId = CameraUtils.findFirstBackCameraId();
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = mWindowManager.getDefaultDisplay();
            mLastRotation = display.getRotation();

            int orientation = CameraUtils.getDisplayOrientation(mCameraId, mWindowManager);
            Log.d(TAG, "******orientation=" + orientation);

            mCamera.setDisplayOrientation(orientation);
            mCamera.setPreviewDisplay(mHolder);
            startPreview();


        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    private void setOrientationEventListener() {
        if (mOrientationEventListener == null) {
            // The listener is created once and reused while non-null;
            // disableOrientationEventListener drops it, so every startPreview after a stop builds
            // a new one.
            mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // ORIENTATION_UNKNOWN の場合は何もしない
                    if (orientation == ORIENTATION_UNKNOWN)
                        return;

                    int rotation = mWindowManager.getDefaultDisplay().getRotation();

                    // Rotation constants run 0–3 in 90-degree steps, so a difference of 2 (0↔2 or
                    // 1↔3) is a half turn. mLastRotation is then left unchanged, so later sensor
                    // events keep calling back while the rotation stays a half turn away. A
                    // quarter turn, such as 3→0 (difference 3), just updates it.
                    if (Math.abs(rotation - mLastRotation) == 2) {
                        Log.d(TAG, "******onOrientationChanged：180 degrees");
                        mCallback.changeCameraOrientation();
                    } else {
                        // 180度回転以外の場合には rotation を保持する。
                        mLastRotation = rotation;
                    }
                }
            };
        }

        // When no orientation sensor is available, enabling is skipped and half-turn flips go
        // unreported.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    /**
     * QRコードのスキャンを開始する。
     */
    public void startPreview() {
        // Starts the camera preview before arming frame capture. mIsCameraResume is raised so that
        // decode and autofocus callbacks keep re-arming until stopPreview or releasePreview lowers
        // it.
        mCamera.startPreview();

        setOrientationEventListener();

        mIsCameraResume = true;
        setPreviewCallback();
    }

    /**
     * QRコードのスキャンを停止する。
     */
    public void stopPreview() {
        // The flag is cleared first, so a decode result posted afterwards sees it false and does
        // not re-arm capture; the camera itself stays open for a later startPreview.
        mIsCameraResume = false;

        disableOrientationEventListener();

        clearPreviewCallback();
        mCamera.stopPreview();
    }

    /**
     * QRコードのスキャンを終了する。
     */
    public void releasePreview() {
        // Nulling mCamera makes pending decode and autofocus handlers skip re-arming, and a
        // repeated call passes the null check without touching the camera.
        mIsCameraResume = false;

        disableOrientationEventListener();

        if (mCamera != null) {
            clearPreviewCallback();
            mCamera.release();
            mCamera = null;
        }
    }

    private void disableOrientationEventListener() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is resolved from the measure specs alone; the chosen preview size then only
        // scales these dimensions.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        if (mSupportedPreviewSizes != null) {
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
        }

        /// AceReal0100の場合には、カメラの回転が「0」でも、縦方向カメラとみなす。
        if (DeviceUtils.isAceReal0100()) {
            // カメラは、900x720 を指定
            mPreviewSize.height = 720;
            mPreviewSize.width = 900;
        }

        if (mPreviewSize != null) {
            float ratio;

            // The ratio is always preview height over width (0.8 for 900x720). A portrait
            // 1080x1920 view scales both sides to 864x1536, while a landscape 1920x1080 view
            // scales only the width, giving 1536x1080.
            if (height >= width) {
                ratio = (float)mPreviewSize.height / (float)mPreviewSize.width;
                setMeasuredDimension((int)(width * ratio), (int)(height * ratio));
            }
            else
            {
                ratio = (float)mPreviewSize.height / (float)mPreviewSize.width;
                setMeasuredDimension((int)(width * ratio), height);
            }
        }


    }

    /**
     * Picks the supported size whose height/width ratio is closest to the view's short side over
     * its long side, whatever the orientation; because of the strict <, the earliest of equally
     * close sizes wins. Example: a 1080x1920 view targets 0.5625, so 1280x720 (diff 0) beats
     * 640x480 (diff 0.1875). A null list yields null.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        double targetRatio;

        if (h >= w) {
            targetRatio = (double) w / h;
        } else {
            targetRatio = (double) h / w;
        }

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // The fallback instead matches one side to h: the size's width for a portrait view and
            // its height for a landscape view, again taking the first closest.
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (h >= w) {
                    if (Math.abs(size.width - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.width - targetHeight);
                    }
                } else {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
        }
        return optimalSize;
    }

    /**
     * Where the autofocus feature exists (except on one device model checked through DeviceUtils),
     * capture starts with an autofocus run whose callback requests a single frame. Otherwise every
     * preview frame is delivered to mPreviewCallback, subject to its busy check.
     */
    public void setPreviewCallback() {
        if (isAutoFocus() && !DeviceUtils.isMoverioProBT2000()) {
            mCamera.autoFocus(mAutoFocusCallback);
        } else {
            mCamera.setPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * Undoes whichever arming path setPreviewCallback chose, testing the same condition so that
     * the two stay paired.
     */
    private void clearPreviewCallback() {
        if (isAutoFocus() && !DeviceUtils.isMoverioProBT2000()) {
            mCamera.cancelAutoFocus();
        } else {
            mCamera.setPreviewCallback(null);
        }
    }

    private boolean isAutoFocus() {
        // Reports the device-wide autofocus camera feature, not whether the opened camera or its
        // current focus mode supports autofocus.
        return mContext.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(final byte[] data, final Camera camera) {

            if (mHandler != null) {
                // 前回のスキャン処理がまだ終わってないのでスキップ
                return;
            }

            // The Handler binds to the looper of the thread that delivers this frame, so the
            // runnables posted below run back on that thread. There mHandler is cleared and the
            // callback or re-arming happens.
            final Handler handler = new Handler();
            mHandler = handler;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isCollectResult = false;
                    try {
                        Camera.Size psize = camera.getParameters().getPreviewSize();
                        // The frame size comes from the current camera parameters. The luminance
                        // source reads the full width×height region from the start of the frame
                        // buffer without horizontal mirroring (the final false).
                        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, psize.width, psize.height, 0, 0, psize.width, psize.height, false);
                        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                        // QRコードのデコード
                        final Result rawResult = mQrCodeReader.decode(bitmap);
                        Log.d("barcodescanner","******rawResult=" + rawResult.toString());
                        final String qrCode = rawResult.toString();
                        if (!TextUtils.isEmpty(qrCode)) {
                            // Setting this before posting keeps the finally block from posting a
                            // second runnable. After a success nothing re-arms capture: in
                            // autofocus mode no further frame is requested until
                            // setPreviewCallback runs again, while a continuous preview callback
                            // stays set and resumes decoding once mHandler is cleared.
                            isCollectResult = true;
                            // コールバックを呼び出す（mHandlerをnullにクリアしてからコールバックを呼び出す。）
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler = null;
                                    mCallback.scanQrCode(qrCode);
                                }
                            });
                        } else {
                            Log.d(TAG, "rawResult is null.");
                        }
                    } catch (NotFoundException e) {
                        e.printStackTrace();
                    } catch (FormatException e) {
                        e.printStackTrace();
                    } catch (ChecksumException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        // On any failure, including runtime exceptions, a single posted runnable
                        // clears the busy marker and re-arms capture if the camera is still open
                        // and resumed; in autofocus mode this starts the next autofocus round.
                        if (!isCollectResult) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // スキャン処理が終わったので、mHandlerをnullにクリアする。
                                    mHandler = null;
                                    // カメラが開いていれば、次のスキャンに備えて setPreviewCallback する
                                    if (mCamera != null && mIsCameraResume) {
                                        setPreviewCallback();
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    };


    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // A successful focus requests exactly one preview frame, which mPreviewCallback
            // decodes. A failed focus retries through setPreviewCallback, which starts another
            // autofocus run, as long as the camera is open and resumed.
            if (success) {
                camera.setOneShotPreviewCallback(mPreviewCallback);
            } else {
                if (mCamera != null && mIsCameraResume) {
                    setPreviewCallback();
                }
            }
        }
    };
}
