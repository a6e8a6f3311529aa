/*
 * Drives a USB camera from one looper thread that owns the GL context and every camera and GPU
 * object. Public session methods only queue messages on CameraHandler, which calls the matching
 * CameraThread method on that thread, so init must run first: it starts the thread, waits for its
 * handler and registers the USB monitor. USB attach and connect events fill a device map, open the
 * camera and forward strings to the callbacks. Each camera frame goes from a SurfaceTexture into
 * an OES texture and is drawn into a back framebuffer. From there it is drawn onto an optional
 * display surface and into an ImageReader, whose images are copied to a Bitmap for
 * onCameraPreviewFrame; takePicture instead flags the next raw frame for JPEG encoding.
 */
package jp.co.telvezo.graphics.externalcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.graphics.BitmapUtils;
import jp.co.telvezo.graphics.camera.ICameraCaptureSessionBase;
import jp.co.telvezo.graphics.camera.ICameraStatusCallback;
import jp.co.telvezo.graphics.camera.IUsbDeviceConnectionListener;
import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuFillMode;
import jp.co.telvezo.graphics.gpu.GpuFramebuffer;
import jp.co.telvezo.graphics.gpu.GpuOesTexture;
import jp.co.telvezo.graphics.gpu.GpuOffscreenSurface;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.graphics.gpu.GpuRotationMode;
import jp.co.telvezo.graphics.gpu.GpuSimpleProgram;
import jp.co.telvezo.graphics.gpu.GpuUtils;
import jp.co.telvezo.graphics.gpu.GpuWindowSurface;

/**
 * The command methods below return 9 when no thread exists (before init or after quit), -1 when
 * the message could not be queued, 0 once it is queued, and 4 for features this camera path does
 * not offer. A 0 only means queued: the work and any status callback happen later on the camera
 * thread.
 */
@SuppressWarnings("unused")
public class ExternalCameraCaptureSession implements ICameraCaptureSessionBase {

    private static final String TAG = "ExternalCameraCaptureSession";
    /**
     * Values reported by getCaptureMethod; the thread reports CAPTURE_METHOD_IMAGE_READER whatever
     * value is passed in here.
     */
    public static final int CAPTURE_METHOD_GL_READ_PIXELS = 0;
    public static final int CAPTURE_METHOD_EGL_IMAGE = 1;
    public static final int CAPTURE_METHOD_IMAGE_READER = 2;
    public static final int CAPTURE_METHOD_NONE = -1;
    private Callback mCallback;
    private Context mContext;
    private CameraThread mThread;
    /**
     * Uptime in milliseconds of the last requestRender call that was let through; used for the 16
     * ms throttle.
     */
    private long mRequestRenderTime;
    private int mCaptureMethod;
    private boolean mShutterSoundEnabled = false;

    /**
     * Only stores its arguments; no thread exists until init, so the commands return 9 and open
     * returns 1 before then.
     */
    public ExternalCameraCaptureSession(Context context, Callback callback,
                                        int method) {
        mContext = context;
        mCallback = callback;
        mCaptureMethod = method;
    }

    /**
     * Defaults the capture method to CAPTURE_METHOD_IMAGE_READER.
     */
    public ExternalCameraCaptureSession(Context context, Callback callback) {
        this(context, callback, CAPTURE_METHOD_IMAGE_READER);
    }

    /**
     * The id is parsed as a decimal USB device id and looked up among the devices seen by
     * onAttach; the result is the thread's permission code (0, 3 or 6). A non-numeric id, or a
     * call before init, lands in the catch and returns 1. The camera is opened later, when the
     * monitor reports onConnect.
     */
    public int open(String cameraId) {
        try {
            int deviceId = Integer.parseInt(cameraId);
            return mThread.requestPermission(deviceId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return 1;
        }
    }

    /**
     * CameraThread.getCaptureMethod returns CAPTURE_METHOD_IMAGE_READER, so isFaster is true
     * whenever the thread exists.
     */
    public int getCaptureMethod() {
        return mThread.getCaptureMethod();
    }

    public boolean isFaster() {
        int method = getCaptureMethod();
        return method == CAPTURE_METHOD_EGL_IMAGE || method == CAPTURE_METHOD_IMAGE_READER;
    }

    public Handler getHandler() {
        return mThread.getHandler();
    }

    /**
     * Posts the task to the camera thread's looper, so it runs in order with queued commands and
     * on the thread that holds the GL context; returns -1 if the looper refused the post, 0
     * otherwise.
     */
    public int runOnGLThread(Runnable r) {
        boolean result = getHandler().post(r);
        return !result ? -1 : 0;
    }

    /**
     * Shuts down in order. The USB monitor is unregistered first so no further attach or connect
     * events queue work, then MSG_QUIT goes behind any pending messages, and join waits until run
     * has finished its cleanup and released the GL context. An interrupted join returns -1 and
     * leaves mThread set.
     */
    public int quit() {
        if (mThread == null) {
            return 9;
        }
        if (mThread.unregister() != 0) {
            return -1;
        }
        if (!mThread.getHandler().sendQuit()) {
            return -1;
        }

        // join is attempted once: success clears retry, and an interrupt returns from the method.
        boolean retry = true;
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
                return -1;
            }
        }
        // Clearing the reference makes every later command return 9 until init runs again.
        mThread = null;
        return 0;
    }

    /**
     * Queues releaseCamera, which tears down the camera and GL objects but leaves the thread and
     * its looper running; a later onConnect can open a camera again because mUVCCamera is null
     * afterwards.
     */
    public int release() {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendRelease();
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * width and height size the back framebuffer, while scale shrinks the preview bitmap and
     * ImageReader. If no camera is open yet, the thread caches these values and replays them once
     * openCamera succeeds.
     */
    public int startPreview(int width, int height, float scale) {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendStartPreview(width, height, scale);
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * Releases all preview GL objects, unlike pausePreview, so resumePreview cannot restart the
     * stream afterwards; startPreview must be sent again.
     */
    public int stopPreview() {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendStopPreview();
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * The camera stream restarts only when the preview surfaces still exist, that is after
     * pausePreview and not after stopPreview.
     */
    public int resumePreview() {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendResumePreview();
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * Stops the camera stream but keeps the GL objects, so resumePreview can restart it.
     */
    public int pausePreview() {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendPausePreview();
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * A value that is not a multiple of 90 makes the thread fall back to the orientation read from
     * the display when the preview started.
     */
    public int setDisplayOrientation(int displayOrientation) {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendSetDisplayOrientation(displayOrientation);
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * zoom is a percentage applied only when rendering (100 means factor 1.0); the camera's own
     * zoom control is not changed by this call.
     */
    public int setZoom(int zoom) {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendSetZoom(zoom);
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns 4 without touching the thread.
     */
    public int setTorch(boolean newSetting) {
        // not supported
        return 4;
    }

    public int setShutterSoundEnabled(boolean enabled) {
        // not supported
        return 4;
    }

    /**
     * Requests autofocus by default.
     */
    public int takePicture() {
        return takePicture(true);
    }

    /**
     * Flags the next raw camera frame for JPEG encoding; the picture arrives through
     * Callback.onCameraJpegPicture, not through this return value.
     */
    public int takePicture(boolean autoFocus) {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendTakePicture(autoFocus);
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * A null texture or a non-positive size removes the display target; the message is queued
     * while holding the rendering-target lock that frame drawing also holds.
     */
    public int setRenderingTarget(SurfaceTexture texture, int width, int height) {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendSetRenderingTarget(texture, width, height);
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * On the camera thread the callback's onRenderStart fires when the message is handled,
     * onPostRender after each back-framebuffer draw, and onRenderStop when the thread's loop ends.
     */
    public int setRenderCallback(GpuRenderCallback callback) {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendSetRenderCallback(callback);
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * Status codes sent on the camera thread: 0 opened, 1 released, 2 preview started, 3 stopped,
     * 4 resumed, 5 paused, 6 picture requested, -1 quit.
     */
    public int setCameraStatusCallback(ICameraStatusCallback callback) {
        if (mThread == null) {
            return 9;
        }
        boolean result = mThread.getHandler().sendSetCameraStatusCallback(callback);
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * Throttled to one accepted request per 16 ms of uptime. With the last accepted call at 1000
     * ms, a call at 1010 returns -1 without moving the timestamp, and a call at 1016 is queued.
     * The queued draw reuses the texture's last latched frame rather than fetching a new one.
     */
    public int requestRender() {
        if (mThread == null) {
            return 9;
        }
        long time = SystemClock.uptimeMillis();
        if (time - mRequestRenderTime < 16) {
            return -1;
        }
        mRequestRenderTime = time;
        boolean result = mThread.getHandler().sendRequestRender();
        if (!result) {
            return -1;
        }
        return 0;
    }

    /**
     * Must be called before any other command. Creates and starts the camera thread, blocks until
     * its looper and handler exist, then registers the USB monitor so attach events begin to
     * arrive. A null gpuContext makes the thread create its own context.
     */
    public int init(IUsbDeviceConnectionListener listener, GpuContext gpuContext) {
        mThread = new CameraThread(mContext, mCallback, mCaptureMethod, gpuContext);
        mThread.setName(TAG);
        mThread.start();
        mThread.waitUntilReady();
        return mThread.init(listener);
    }

    /**
     * onCameraConfigure receives the parameters before they are pushed to the device, so values
     * changed there are what gets applied. The USB methods receive the strings returned by the
     * IUsbDeviceConnectionListener passed to init.
     */
    public interface Callback {
        void onCameraConfigure(ExternalCameraParameter params);

        void onCameraOpenFailed(Exception e);

        /**
         * orientation is the current display orientation value, set by setDisplayOrientation or
         * read at preview start; data is a JPEG at quality 100.
         */
        void onCameraJpegPicture(int orientation, byte[] data);

        /**
         * The same Bitmap instance is passed for every frame and overwritten in place; releaseGl
         * recycles it, so it must not be kept past stopPreview or release.
         */
        void onCameraPreviewFrame(Bitmap bitmap);

        void onCameraAutoFocus(boolean success);

        void onUsbDeviceAttached(String result);

        void onUsbDeviceConnected(String result);

        void onUsbDeviceCanceled(String result);

        void onUsbDeviceDisconnected(String result);

        void onUsbDeviceDettached(String result);
    }

    /**
     * Owns the looper, the GL context and all camera and GPU objects. Apart from the public init,
     * requestPermission, unregister and getCaptureMethod and the USB listener, its methods are
     * invoked from CameraHandler on this thread.
     */
    private static class CameraThread extends Thread {
        /**
         * Shared texture coordinates for copying the back framebuffer's texture onto the display
         * and ImageReader surfaces.
         */
        private static final FloatBuffer sTextureCoords
                = GpuUtils.getDefaultImageVertices();

        private final WindowManager mWM;
        private CameraHandler mHandler;
        private final Callback mCallback;
        private final int mCaptureMethod;
        /**
         * Display target requested through setRenderingTarget; it survives releaseCamera so
         * startPreview can rebuild mRenderingSurface on it.
         */
        private SurfaceTexture mSurfaceTexture;
        /**
         * Receives camera frames into mTexture; its frame listener posts MSG_FRAME_AVAILABLE.
         */
        private SurfaceTexture mCameraTexture;
        /**
         * EGL surface over the ImageReader; its presence is what isPreviewStarted tests.
         */
        private GpuWindowSurface mWindowSurface;
        private boolean mReady = false;
        /**
         * Arguments of a startPreview that arrived before the camera was opened; openCamera
         * replays them.
         */
        private int mCachedWidth;
        private int mCachedHeight;
        private float mCachedScale;
        private int mCameraId;
        private int mDisplayOrientation;
        /**
         * Render-time zoom in percent; 100 means factor 1.0.
         */
        private int mSizePercent = 100;
        private UVCCamera mUVCCamera;
        private ExternalCameraParameter mParams;

        /**
         * Selectors for setParams; openCamera pushes each of them once after opening.
         */
        private final int CAMERA_PARAM_AUTO_FOCUS = 0;
        private final int CAMERA_PARAM_FOCUS = 1;
        private final int CAMERA_PARAM_AUTO_WHITE_BALANCE = 2;
        private final int CAMERA_PARAM_WHITE_BALANCE = 3;
        private final int CAMERA_PARAM_BRIGHTNESS = 4;
        private final int CAMERA_PARAM_CONTRAST = 5;
        private final int CAMERA_PARAM_SHARPNESS = 6;
        private final int CAMERA_PARAM_GAIN = 7;
        private final int CAMERA_PARAM_GAMMA = 8;
        private final int CAMERA_PARAM_SATURATION = 9;
        private final int CAMERA_PARAM_HUE = 10;
        private final int CAMERA_PARAM_POWER_LINE_FREQUENCY = 11;
        private final int CAMERA_PARAM_ZOOM = 12;
        private final int CAMERA_PARAM_PREVIEW_SIZE_AND_FPS = 13;
        private GpuOesTexture mTexture;
        private GpuSimpleProgram mTextureProgram;
        private GpuSimpleProgram mProgram;
        /**
         * Full-size intermediate target: each frame the camera texture is drawn here once and then
         * copied to the display and ImageReader surfaces.
         */
        private GpuFramebuffer mBackFramebuffer;
        private ImageReader mImageReader;

        private int mCameraPreviewWidth;
        private int mCameraPreviewHeight;
        /**
         * Set by takePicture and cleared by the frame callback under needTakePictureLock, so one
         * request yields at most one JPEG.
         */
        private boolean needTakePicture = false;
        private final Object needTakePictureLock = new Object();
        /**
         * ARGB preview bitmap at the scaled ImageReader size, filled from each ImageReader image.
         */
        private Bitmap mBitmap = null;
        private ICameraStatusCallback mCameraStatusCallback;
        private ByteBuffer mPictureByteBuffer = null;
        private GpuOffscreenSurface mGpuOffscreenSurface;
        private GpuWindowSurface mRenderingSurface;
        private int mRenderingWidth;
        private int mRenderingHeight;
        private float[] mRenderingProjectionMatrix = new float[16];
        private GpuRenderCallback mRenderCallback;
        /**
         * Guards mReady for the handshake between run and waitUntilReady.
         */
        private final Object mStartLock = new Object();
        /**
         * True while a startPreview waits for openCamera; stopPreview, resumePreview and quit
         * clear it.
         */
        private boolean mStartPreviewCalledAndNotExecuted = false;
        private GpuContext mGpuContext;
        private USBMonitor mUSBMonitor;
        /**
         * Set when a permission request starts and cleared only by onConnect or onCancel; while it
         * is set, requestPermission returns 6.
         */
        private boolean isRequestingPermission = false;
        /**
         * Devices seen by onAttach, keyed by UsbDevice id, so open can find them from a numeric
         * string.
         */
        private Map<Integer, UsbDevice> mUsbDevices;
        private IUsbDeviceConnectionListener mListener;
        /**
         * Orientation read from the window manager at preview start; the fallback for
         * setDisplayOrientation values that are not a multiple of 90.
         */
        private int mDisplayOrientationDefault;
        /**
         * RGB_565 bitmap at the camera preview size, created when the preview size is applied and
         * reused by the frame callback for JPEG pictures.
         */
        private Bitmap bitmap;

        /**
         * Runs on the caller's thread. The USB monitor is built here with
         * mOnDeviceConnectionListener, which is already assigned because field initializers run
         * before the constructor body; the monitor is not registered until init.
         */
        public CameraThread(Context context, Callback callback, int captureMethod,
                            GpuContext gpuContext) {
            super();
            mCallback = callback;
            mCaptureMethod = captureMethod;
            mGpuContext = gpuContext;
            mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mUSBMonitor = new USBMonitor(context, mOnDeviceConnectionListener);
            mUsbDevices = new HashMap<>();
        }

        /**
         * The device comes from mUsbDevices by id, so an id that was never attached gives null.
         * Returns 6 while an earlier request is pending, 3 when the monitor's requestPermission
         * returns true, and 0 otherwise. The pending flag stays set on the 3 path, since only
         * onConnect or onCancel clears it.
         */
        public int requestPermission(int deviceId) {
            if (isRequestingPermission) {
                LOGD("permission has already been requesting");
                return 6;
            }
            isRequestingPermission = true;
            UsbDevice device = mUsbDevices.get(deviceId);
            if (mUSBMonitor.requestPermission(device)) {
                return 3;
            }
            return 0;
        }

        /**
         * Registering the monitor starts attach and connect callbacks; a registration failure
         * returns 9 with the listener already stored.
         */
        public int init(IUsbDeviceConnectionListener listener) {
            try {
                mListener = listener;
                mUSBMonitor.register();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return 9;
            }
            return 0;
        }

        /**
         * Stops USB event delivery; the session calls this before sending MSG_QUIT.
         */
        public int unregister() {
            mUSBMonitor.unregister();
            return 0;
        }

        @Override
        public void run() {

            // The looper is prepared before the handler is constructed, so CameraHandler binds to
            // this thread's queue.
            Looper.prepare();

            // Without a shared context, one is created here; the flag value passed depends on the
            // API level.
            if (mGpuContext == null) {
                int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ?
                        3 : 0;
                mGpuContext = new GpuContext(null, flags);
            }

            // A 1x1 offscreen surface is made current so GL calls have a context before any
            // preview exists.
            preStart();

            mHandler = new CameraHandler(this);
            // waitUntilReady is signalled only after mHandler is assigned, so getHandler does not
            // return null to init's caller.
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify();    // signal waitUntilReady()
            }

            LOGD("loop start.");
            // Dispatches messages until quit() calls looper.quit().
            Looper.loop();
            LOGD("loop done.");

            // Cleanup after the loop runs on this thread, so GL objects are destroyed while their
            // context is still alive; the context itself is released last.
            if (mRenderCallback != null) {
                mRenderCallback.onRenderStop();
            }

            // releaseCamera already calls releaseGl, so the releaseGl that follows finds its
            // fields null and only checks GL errors and makes nothing current.
            releaseCamera();
            releaseGl();

            mGpuContext.release();
            mGpuContext = null;

            synchronized (mStartLock) {
                mReady = false;
            }
        }

        /**
         * Blocks the caller until run sets mReady. An interrupt is logged and the wait resumes, so
         * this returns only once the thread is ready.
         */
        private void waitUntilReady() {
            synchronized (mStartLock) {
                while (!mReady) {
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        private CameraHandler getHandler() {
            return mHandler;
        }

        /**
         * Runs as MSG_QUIT on this thread, so myLooper is this thread's looper; quitting it lets
         * run continue to its cleanup after this method returns. Status -1 is reported here,
         * before run's releaseCamera reports 1. The camera is destroyed here without a stopPreview
         * call.
         */
        private void quit() {
            LOGD("quit");
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
            if (mCameraStatusCallback != null) {
                mCameraStatusCallback.onCameraStatus(-1);
            }
            if (mUSBMonitor != null) {
                mUSBMonitor.destroy();
                mUSBMonitor = null;
            }
            if (mUVCCamera != null) {
                mUVCCamera.destroy();
                mUVCCamera = null;
            }
            if (mUsbDevices != null) {
                mUsbDevices = null;
            }
            if (mParams != null) {
                mParams = null;
            }
            mStartPreviewCalledAndNotExecuted = false;
        }

        /**
         * Creates the 1x1 surface only when none exists, so repeated calls keep the current one;
         * releaseCamera clears it and the next call builds a new one.
         */
        private void preStart() {
            if (mGpuOffscreenSurface == null) {
                mGpuOffscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
                mGpuOffscreenSurface.makeCurrent();
            }
        }

        /**
         * Runs on this thread from MSG_OPEN. A second open while a camera exists is ignored. An
         * open failure is reported through onCameraOpenFailed and leaves mUVCCamera null.
         */
        private void openCamera(USBMonitor.UsbControlBlock ctrlblock) {
            if (mUVCCamera != null) {
                LOGD("camera is already opened.");
                return;
            }
            final UVCCamera camera = new UVCCamera();
            try {
                camera.open(ctrlblock);
            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
                mCallback.onCameraOpenFailed(e);
                return;
            }
            // Waits 100 ms between opening the device and reading its parameters.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                System.err.println(e.toString());
            }
            // The callback may adjust params before they are pushed. mUVCCamera must be assigned
            // before the setParams calls, because setParams returns early while it is null.
            ExternalCameraParameter params = new ExternalCameraParameter(camera);
            mCallback.onCameraConfigure(params);
            mCameraId = ctrlblock.getDeviceId();
            mUVCCamera = camera;
            setParams(CAMERA_PARAM_AUTO_FOCUS, params);
            setParams(CAMERA_PARAM_FOCUS, params);
            setParams(CAMERA_PARAM_AUTO_WHITE_BALANCE, params);
            setParams(CAMERA_PARAM_WHITE_BALANCE, params);
            setParams(CAMERA_PARAM_BRIGHTNESS, params);
            setParams(CAMERA_PARAM_CONTRAST, params);
            setParams(CAMERA_PARAM_SHARPNESS, params);
            setParams(CAMERA_PARAM_GAIN, params);
            setParams(CAMERA_PARAM_GAMMA, params);
            setParams(CAMERA_PARAM_SATURATION, params);
            setParams(CAMERA_PARAM_HUE, params);
            setParams(CAMERA_PARAM_POWER_LINE_FREQUENCY, params);
            setParams(CAMERA_PARAM_ZOOM, params);
            // Applied last; it also sets the stream size and frame rate and creates the RGB_565
            // picture bitmap at that size.
            setParams(CAMERA_PARAM_PREVIEW_SIZE_AND_FPS, params);
            mParams = params;
            // The preview size stored here sets the source aspect used in renderToBackFramebuffer.
            Pair<Integer, Integer> previewSize = params.getPreviewSize();
            mCameraPreviewWidth = previewSize.first;
            mCameraPreviewHeight = previewSize.second;
            if (mCameraStatusCallback != null) {
                mCameraStatusCallback.onCameraStatus(0);
            }
            // Raw frames arrive here, with 2 passed as the format argument. Frames are dropped
            // unless a picture is pending, and the flag is tested and cleared under the lock so
            // only one frame per request is encoded. The buffer is reset to position 0, copied
            // into the preview-size RGB_565 bitmap and compressed to JPEG.
            camera.setFrameCallback(new IFrameCallback() {
            @Override
            public void onFrame(ByteBuffer frame) {
                synchronized (needTakePictureLock) {
                    if (!needTakePicture) {
                        return;
                    }
                    needTakePicture = false;
                }
                ((Buffer) frame).clear();
                bitmap.copyPixelsFromBuffer(frame);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                mCallback.onCameraJpegPicture(mDisplayOrientation, outputStream.toByteArray());
            }
        }, 2);
        // A startPreview that arrived before this open is replayed as a new message with its
        // cached size and scale.
        if (mStartPreviewCalledAndNotExecuted) {
            getHandler().sendStartPreview(mCachedWidth, mCachedHeight, mCachedScale);
        }

    }
    /**
     * USB events from the monitor. They only update the device map, the pending-permission flag
     * and the callbacks, and they hand the actual open to the camera thread through MSG_OPEN.
     */
    private USBMonitor.OnDeviceConnectListener mOnDeviceConnectionListener =
            new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            // The device is stored even when the listener says it is not a camera, so its id can
            // still be passed to open.
            mUsbDevices.put(device.getDeviceId(), device);
            String result = mListener.onAttach(device);
            // An empty string from the listener marks a device that is not a camera; it is logged
            // and not reported.
            if (result.equals("")) {
                LOGD("The device %s is not Camera", device.getDeviceName());
                return;
            }
            mCallback.onUsbDeviceAttached(result);
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock,
                              boolean createNew) {
            isRequestingPermission = false;
            // Opening is queued, so openCamera runs on the camera thread whichever thread delivers
            // this callback.
            getHandler().sendOpen(ctrlBlock);
            String cameraId = mListener.onConnect(device);
            mCallback.onUsbDeviceConnected(cameraId);

        }


        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            String result = mListener.onDisConnect(device);
            mCallback.onUsbDeviceDisconnected(result);
        }

        @Override
        public void onDettach(UsbDevice device) {
            // Removing the entry means a later open with this id looks up null.
            mUsbDevices.remove(device.getDeviceId());
            String result = mListener.onDettach(device);
            if (result.equals("")) {
                LOGD("The device %s is not Camera", device.getDeviceName());
                return;
            }
            mCallback.onUsbDeviceDettached(result);
        }

        @Override
        public void onCancel(UsbDevice device) {
            // A denied request clears the pending flag so open can ask again.
            isRequestingPermission = false;
            String result;
            result = mListener.onCancel(device);
            mCallback.onUsbDeviceCanceled(result);
        }
    };

    /**
     * This stops and destroys the camera and releases the texture, rendering and 1x1 surfaces,
     * then reports status 1. Objects created by startPreviewImpl are released through releaseGl.
     */
    private void releaseCamera() {
        // The stream is stopped before destroy, so it ends before the device is closed.
        if (mUVCCamera != null) {
            mUVCCamera.stopPreview();
            mUVCCamera.destroy();
            mUVCCamera = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        // releaseGl ends by making nothing current; the display and 1x1 surfaces are released
        // after that.
        releaseGl();
        if (mRenderingSurface != null) {
            mRenderingSurface.release();
            mRenderingSurface = null;
        }
        if (mGpuOffscreenSurface != null) {
            mGpuOffscreenSurface.release();
            mGpuOffscreenSurface = null;
        }
        if (mCameraStatusCallback != null) {
            mCameraStatusCallback.onCameraStatus(1);
        }
        // With params cleared, takePicture skips its autofocus step until the next open.
        if (mParams != null) {
            mParams = null;
        }
    }

    /**
     * The preview counts as started while the ImageReader window surface exists; stopPreview and
     * releaseCamera clear it, pausePreview does not.
     */
    private boolean isPreviewStarted() {
        return mWindowSurface != null;
    }

    /**
     * The only path that builds preview GL objects. Before a camera is open the call is deferred,
     * and while a preview is running it is ignored, so a new size needs stopPreview first.
     */
    private void startPreview(int width, int height, float scale) {
        if (mUVCCamera == null) {
            LOGD("camera is not opened.");
            mStartPreviewCalledAndNotExecuted = true;
            mCachedWidth = width;
            mCachedHeight = height;
            mCachedScale = scale;
            return;
        }

        if (isPreviewStarted()) {
            LOGD("preview is already started.");
            return;
        }

        // Rebuilds the display surface on a target remembered from before releaseCamera, which
        // released the surface but kept the texture.
        if (mSurfaceTexture != null) {
            setRenderingTarget(mSurfaceTexture, mRenderingWidth, mRenderingHeight);
        }

        // A temporary 1x1 surface is made current so the framebuffer, programs and textures below
        // are created with a current context; startPreviewImpl makes the ImageReader surface
        // current before this one is released.
        GpuOffscreenSurface gpuOffscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
        gpuOffscreenSurface.makeCurrent();

        startPreviewImpl(width, height, scale);

        gpuOffscreenSurface.release();
    }

    /**
     * Builds the frame pipeline: the back framebuffer at full size, the preview bitmap and
     * ImageReader at the scaled size, the OES texture behind a SurfaceTexture that the camera
     * writes into, and the window surface over the reader; then it starts the stream.
     */
    private void startPreviewImpl(int width, int height, float scale) {

        mBackFramebuffer = new GpuFramebuffer(width, height);
        mProgram = new GpuSimpleProgram();

        // The scaled size is truncated and rounded down to a multiple of 4: 1000 x 0.33 gives 330,
        // then 328, while 1280 x 0.5 gives 640, already a multiple of 4. The bitmap and reader
        // share this size, so images pass the size check below.
        int imageWidth = ((int) (width * scale)) & ~3;
        int imageHeight = ((int) (height * scale)) & ~3;
        mBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        mTexture = new GpuOesTexture();
        mTextureProgram = new GpuSimpleProgram(true);
        mCameraTexture = new SurfaceTexture(mTexture.getName());
        // Nothing is drawn in this listener; it queues MSG_FRAME_AVAILABLE so updateTexImage and
        // drawing happen on the camera thread, where the context lives.
        mCameraTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mHandler.sendFrameAvailable();
            }
        });
        // At most two images are held at once; acquireLatestImage drops older ones.
        mImageReader = ImageReader.newInstance(imageWidth, imageHeight, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image;
                try {
                    // This listener is also re-registered on the replacement reader below, so it
                    // runs on the camera thread for either reader. If the reader rejects RGBA, a
                    // new RGBX reader of the same size takes over, and a window surface on it is
                    // made current. The old reader and its window surface are released and this
                    // frame is dropped. A second failure, on the RGBX reader, is rethrown.
                    image = reader.acquireLatestImage();
                } catch (UnsupportedOperationException e) {
                    if (mImageReader != null && mImageReader.getImageFormat()
                            == PixelFormat.RGBA_8888) {
                        Log.w(TAG, "ImageReader failed to load image" +
                                " for RGBA. " + "Retry load image with RGBX.");
                        mImageReader = ImageReader.newInstance(mImageReader.getWidth(),
                                mImageReader.getHeight(), PixelFormat.RGBX_8888, 2);
                        mImageReader.setOnImageAvailableListener(this, mHandler);
                        if (mWindowSurface != null) {
                            mWindowSurface.release();
                        }
                        mWindowSurface = new GpuWindowSurface(mGpuContext,
                                mImageReader.getSurface(), false);
                        mWindowSurface.makeCurrent();
                        reader.setOnImageAvailableListener(null, null);
                        reader.close();
                        return;
                    }
                    Log.e(TAG, "ImageReader failed to load image.");
                    throw new RuntimeException(e);
                }
                // Only the first plane is read, and rowPitch lets the copy skip row padding. An
                // image whose size differs from mBitmap is skipped. The finally block closes each
                // image, so the reader can deliver more.
                if (image != null) {
                    try {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        Image.Plane plane = image.getPlanes()[0];
                        ByteBuffer buffer = plane.getBuffer();
                        int rowPitch = plane.getRowStride();
                        if (mBitmap != null) {
                            if (mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
                                    BitmapUtils.copyPixelsToBitmap(mBitmap, buffer, rowPitch,
                                            true, GLES20.GL_RGBA);
                                    mCallback.onCameraPreviewFrame(mBitmap);
                            }
                        }
                    } finally {
                        image.close();
                    }
                }
            }
        }, mHandler);
        // Drawing into this surface feeds the reader; it stays current after startPreviewImpl
        // returns.
        mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
        mWindowSurface.makeCurrent();
        GLES20.glViewport(0, 0, width, height);
        // The display rotation at this moment becomes both the current and the fallback
        // orientation.
        int displayOrientation = ExternalCameraUtils.getDisplayOrientation(mWM);
        mDisplayOrientationDefault = displayOrientation;
        mDisplayOrientation = displayOrientation;
        // The texture is attached before the stream starts, so the first frames reach mTexture.
        mUVCCamera.setPreviewTexture(mCameraTexture);
        mUVCCamera.startPreview();
        if (mCameraStatusCallback != null) {
            mCameraStatusCallback.onCameraStatus(2);
        }
    }

    /**
     * releaseGl drops the window surface, so afterwards isPreviewStarted is false and
     * resumePreview does nothing until a new startPreview.
     */
    private void stopPreview() {

        if (isPreviewStarted()) {
            mUVCCamera.stopPreview();
        }
        releaseGl();
        if (mCameraStatusCallback != null) {
            mCameraStatusCallback.onCameraStatus(3);
        }
        mStartPreviewCalledAndNotExecuted = false;
    }

    /**
     * Also cancels a startPreview that is still waiting for the camera to open.
     */
    private void resumePreview() {

        if (isPreviewStarted()) {
            mUVCCamera.startPreview();
        }
        if (mCameraStatusCallback != null) {
            mCameraStatusCallback.onCameraStatus(4);
        }
        mStartPreviewCalledAndNotExecuted = false;
    }

    private void pausePreview() {

        if (isPreviewStarted()) {
            mUVCCamera.stopPreview();
        }
        if (mCameraStatusCallback != null) {
            mCameraStatusCallback.onCameraStatus(5);
        }
    }

    /**
     * Only stored; renderToBackFramebuffer turns it into the aspect factor on the next draw.
     */
    private void setZoom(int zoom) {
        mSizePercent = zoom;
    }

    /**
     * The flag is set before autofocus is applied, and nothing waits for focus, so the picture is
     * whichever raw frame the callback receives next. With autofocus support, the requested mode
     * is written into params and pushed to the camera.
     */
    private void takePicture(boolean requestAutoFocus) {

        synchronized (needTakePictureLock) {
            needTakePicture = true;
        }
        if (mParams != null && mParams.getHasAutoFocus()) {
            mParams.setAutoFocus(requestAutoFocus);
            setParams(CAMERA_PARAM_AUTO_FOCUS, mParams);
        }
        if (mCameraStatusCallback != null) {
            mCameraStatusCallback.onCameraStatus(6);
        }
    }

    /**
     * A multiple of 90, such as 0, 270 or -90, is kept; any other value, such as 45, restores the
     * default.
     */
    private void setDisplayOrientation(int displayOrientation) {
        if (displayOrientation % 90 == 0) {
            mDisplayOrientation = displayOrientation;
        } else {
            mDisplayOrientation = mDisplayOrientationDefault;
        }
    }

    /**
     * Holds the rendering-target lock while latching and drawing. updateTexImage pulls the newest
     * camera frame into mTexture. It is skipped once the preview has stopped, when mCameraTexture
     * is gone.
     */
    private void frameAvailable() {
        synchronized (mHandler.getRenderingTargetLock()) {
            if (isPreviewStarted()) {
                mCameraTexture.updateTexImage();
                draw();
            }
        }
    }

    /**
     * A null texture or a non-positive size drops the target and releases its surface. Otherwise
     * an existing surface for the same texture is reused, and only the size and projection
     * change.
     */
    private void setRenderingTarget(SurfaceTexture texture, int width, int height) {
        if (texture == null || width <= 0 || height <= 0) {
            mSurfaceTexture = null;
            if (mRenderingSurface != null) {
                Log.d(TAG, "release rendering surface...");
                mRenderingSurface.release();
                mRenderingSurface = null;
            }
        }

        if (texture != null && width > 0 && height > 0) {

            // Makes sure a context is current before a window surface is created, rebuilding the
            // 1x1 surface after releaseCamera.
            preStart();

            // A different texture needs a new surface; the same texture keeps its surface.
            if (mRenderingSurface != null && texture != mSurfaceTexture) {
                mRenderingSurface.release();
                mRenderingSurface = null;
            }
            mSurfaceTexture = texture;

            if (mRenderingSurface == null) {
                Log.d(TAG, String.format("create rendering surface(%dx%d)...", width, height));
                mRenderingSurface = new GpuWindowSurface(mGpuContext, mSurfaceTexture);
            } else {
                Log.d(TAG, String.format("change rendering size(%dx%d)...", width, height));
            }
            mRenderingWidth = width;
            mRenderingHeight = height;
            // Orthographic projection in pixel units of the new target size.
            Matrix.orthoM(mRenderingProjectionMatrix, 0, 0, width, 0, height, -1, 1);
        }
    }

    /**
     * onRenderStart is called at once for a non-null callback; a replaced callback receives no
     * onRenderStop here.
     */
    private void setRenderCallback(GpuRenderCallback callback) {
        mRenderCallback = callback;
        if (mRenderCallback != null) {
            mRenderCallback.onRenderStart();
        }
    }

    private void setCameraCaptureCallback(ICameraStatusCallback callback) {
        mCameraStatusCallback = callback;
    }

    /**
     * Releases what startPreviewImpl created, each object null-checked and cleared so a repeated
     * call skips it, then makes no surface current. mBitmap is recycled here, so a preview bitmap
     * already handed out can no longer be used.
     */
    private void releaseGl() {
        GpuUtils.checkGlError("releaseGl start");
        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mTextureProgram != null) {
            mTextureProgram.close();
            mTextureProgram = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mTexture != null) {
            mTexture.close();
            mTexture = null;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mProgram != null) {
            mProgram.close();
            mProgram = null;
        }
        if (mBackFramebuffer != null) {
            mBackFramebuffer.close();
            mBackFramebuffer = null;
        }
        GpuUtils.checkGlError("releaseGl done");
        mGpuContext.makeCurrentNothing();
    }

    /**
     * First pass of draw: clears the back framebuffer and draws the OES camera texture into it
     * with the display rotation and zoom, then lets the render callback draw on top.
     */
    private void renderToBackFramebuffer() {
        GpuUtils.checkGlError("draw start (back)");

        int width = mBackFramebuffer.getWidth();
        int height = mBackFramebuffer.getHeight();
        GLES20.glViewport(0, 0, width, height);
        mBackFramebuffer.bind();
        GpuUtils.clearColorBuffer();

        GpuRotationMode rotationMode =
                GpuRotationMode.fromDisplayOrientation(mDisplayOrientation, false);
        // When the rotation mode swaps axes, the preview's width and height are swapped, so a
        // 640x480 preview is fitted as 480x640.
        int srcWidth = (rotationMode.needsSwapWidthAndHeight())
                ? mCameraPreviewHeight : mCameraPreviewWidth;
        int srcHeight = (rotationMode.needsSwapWidthAndHeight())
                ? mCameraPreviewWidth : mCameraPreviewHeight;
        // mSizePercent becomes a factor, so 150 gives 1.5, which is passed to the fill vertex
        // builder.
        float aspectRatio = (float) (mSizePercent) / 100.0F;
        mTextureProgram.render(mTexture.getName(),
                GpuUtils.createVerticesWithPreserveAspectRatioAndFill(width, height, srcWidth,
                        srcHeight, aspectRatio),
                rotationMode.getTextureCoordinatesFloatBuffer());

        // The callback draws into the bound back framebuffer at its size, so its output reaches
        // both the display and the ImageReader.
        if (mRenderCallback != null) {
            mRenderCallback.onPostRender(width, height);
        }

        // glFinish blocks until drawing completes, before the later passes sample this
        // framebuffer's texture.
        GLES20.glFinish();
        mBackFramebuffer.unbind();
        GpuUtils.checkGlError("draw done (back)");
    }

    /**
     * Second pass: copies the back framebuffer texture to the display surface with
     * aspect-preserving fill and presents it; skipped when there is no valid target.
     */
    private void renderToRenderingSurface() {
        if (mRenderingSurface != null && mRenderingWidth > 0 && mRenderingHeight > 0) {
            GpuUtils.checkGlError("draw start (rendering)");

            int width = mRenderingWidth;
            int height = mRenderingHeight;
            GLES20.glViewport(0, 0, width, height);
            mRenderingSurface.makeCurrent();
            GpuUtils.clearColorBuffer();
            mProgram.render(mBackFramebuffer.getTextureName(),
                    createVertices(width,height), sTextureCoords);
            mRenderingSurface.swapBuffers();

            GpuUtils.checkGlError("draw done (rendering)");
        }
    }

    /**
     * One full frame: back framebuffer, then display target, then the ImageReader surface at the
     * bitmap size. Swapping the ImageReader surface delivers an image to onImageAvailable, which
     * leads to onCameraPreviewFrame. Both callers check isPreviewStarted first.
     */
    private void draw() {
        renderToBackFramebuffer();
        renderToRenderingSurface();

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        GLES20.glViewport(0, 0, width, height);
        GpuUtils.checkGlError("draw start (surface)");
        mWindowSurface.makeCurrent();
        GpuUtils.clearColorBuffer();
        mProgram.render(mBackFramebuffer.getTextureName(),
                createVertices(width,height), sTextureCoords);
        mWindowSurface.swapBuffers();

        GpuUtils.checkGlError("draw done (surface)");
    }
        /**
         * Fill scale for a width x height target relative to the back framebuffer's size, turned
         * into a quad by GpuUtils.createVertices.
         */
        private FloatBuffer createVertices(int width, int height) {
            PointF scale = GpuFillMode.PreserveAspectRatioAndFill
                    .getScale(width, height, mBackFramebuffer.getWidth(),
                            mBackFramebuffer.getHeight());
            return GpuUtils.createVertices(scale.x, scale.y);
        }

        /**
         * Copies one value from params to the open camera; does nothing while no camera is open.
         * Unknown selectors are logged.
         */
        private void setParams(int param, ExternalCameraParameter params) {
            if (mUVCCamera == null) {
                return;
            }
            switch (param) {
                case CAMERA_PARAM_AUTO_FOCUS:
                    mUVCCamera.setAutoFocus(params.getAutoFocus());
                    break;
                case CAMERA_PARAM_FOCUS:
                    mUVCCamera.setFocus(params.getFocus());
                    break;
                case CAMERA_PARAM_AUTO_WHITE_BALANCE:
                    mUVCCamera.setAutoWhiteBlance(params.getAutoWhiteBalance());
                    break;
                case CAMERA_PARAM_WHITE_BALANCE:
                    mUVCCamera.setWhiteBlance(params.getWhiteBalance());
                    break;
                case CAMERA_PARAM_BRIGHTNESS:
                    mUVCCamera.setBrightness(params.getBrightness());
                    break;
                case CAMERA_PARAM_CONTRAST:
                    mUVCCamera.setContrast(params.getContrast());
                    break;
                case CAMERA_PARAM_SHARPNESS:
                    mUVCCamera.setSharpness(params.getSharpness());
                    break;
                case CAMERA_PARAM_GAIN:
                    mUVCCamera.setGain(params.getGain());
                    break;
                case CAMERA_PARAM_GAMMA:
                    mUVCCamera.setGamma(params.getGamma());
                    break;
                case CAMERA_PARAM_SATURATION:
                    mUVCCamera.setSaturation(params.getSaturation());
                    break;
                case CAMERA_PARAM_HUE:
                    mUVCCamera.setHue(params.getHue());
                    break;
                case CAMERA_PARAM_POWER_LINE_FREQUENCY:
                    mUVCCamera.setPowerlineFrequency(params.getPowerlineFrequency());
                    break;
                case CAMERA_PARAM_ZOOM:
                    mUVCCamera.setZoom(params.getZoom());
                    break;
                // Besides the size and the min and max fps, the two trailing arguments are passed
                // as given. The RGB_565 bitmap used for pictures is recreated at the same size.
                case CAMERA_PARAM_PREVIEW_SIZE_AND_FPS:
                    Pair<Integer, Integer> preview = params.getPreviewSize();
                    Pair<Integer, Integer> minMaxFps = params.getFps();
                    mUVCCamera.setPreviewSize(preview.first, preview.second,
                            minMaxFps.first, minMaxFps.second, 1, 1.0f);
                    bitmap = Bitmap.createBitmap(preview.first, preview.second,
                            Bitmap.Config.RGB_565);
                    break;
                default:
                    LOGD("Unknown type (%d)", param);
                    break;
            }

        }


        /**
         * Always the ImageReader method, the path by which preview frames are read back.
         */
        public int getCaptureMethod() {
            return CAPTURE_METHOD_IMAGE_READER;
        }
    }

    /**
     * Turns session commands into messages on the camera thread's looper and dispatches them to
     * CameraThread one at a time, so those methods do not run concurrently with each other.
     */
    private static class CameraHandler extends Handler {
        private static final int MSG_QUIT = -1;
        private static final int MSG_OPEN = 0;
        private static final int MSG_RELEASE = 1;
        private static final int MSG_START_PREVIEW = 2;
        private static final int MSG_STOP_PREVIEW = 3;
        private static final int MSG_RESUME_PREVIEW = 4;
        private static final int MSG_PAUSE_PREVIEW = 5;
        private static final int MSG_SET_ZOOM = 6;
        private static final int MSG_SET_TORCH = 7;
        private static final int MSG_TAKE_PICTURE = 8;
        private static final int MSG_SET_DISPLAY_ORIENTATION = 9;
        private static final int MSG_FRAME_AVAILABLE = -2;
        private static final int MSG_SET_RENDERING_TARGET = 10;
        private static final int MSG_SET_POST_RENDER_CALLBACK = 11;
        private static final int MSG_REQUEST_RENDER = 12;
        private static final int MSG_SET_CAMERA_STATUS_CALLBACK = 13;


        /**
         * Weak reference, so queued messages do not keep the thread object alive; once it is gone,
         * messages are dropped.
         */
        private final WeakReference<CameraThread> mThread;
        /**
         * Shared by sendSetRenderingTarget and frameAvailable.
         */
        private Object renderingTargetLock = new Object();

        public CameraHandler(CameraThread thread) {
            mThread = new WeakReference<>(thread);
        }

        public Object getRenderingTargetLock() {
            return renderingTargetLock;
        }

        public boolean sendQuit() {
            return sendMessage(obtainMessage(MSG_QUIT));
        }

        public boolean sendOpen(USBMonitor.UsbControlBlock ctrlblock) {
            return sendMessage(obtainMessage(MSG_OPEN, ctrlblock));
        }

        public boolean sendRelease() {
            return sendMessage(obtainMessage(MSG_RELEASE));
        }

        /**
         * scale travels in obj as a boxed Float and is unboxed by the (float) cast in
         * handleMessage.
         */
        public boolean sendStartPreview(int width, int height, float scale) {
            return sendMessage(obtainMessage(MSG_START_PREVIEW, width, height, scale));
        }

        public boolean sendStopPreview() {
            return sendMessage(obtainMessage(MSG_STOP_PREVIEW));
        }

        public boolean sendResumePreview() {
            return sendMessage(obtainMessage(MSG_RESUME_PREVIEW));
        }

        public boolean sendPausePreview() {
            return sendMessage(obtainMessage(MSG_PAUSE_PREVIEW));
        }

        public boolean sendSetZoom(int zoom) {
            return sendMessage(obtainMessage(MSG_SET_ZOOM, zoom, 0));
        }

        public boolean sendTakePicture(boolean autoFocus) {
            return sendMessage(obtainMessage(MSG_TAKE_PICTURE, autoFocus ? 1 : 0, 0));
        }

        public boolean sendSetDisplayOrientation(int displayOrientation) {
            return sendMessage(obtainMessage(MSG_SET_DISPLAY_ORIENTATION, displayOrientation, 0));
        }

        public boolean sendFrameAvailable() {
            return sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
        }

        /**
         * Enqueued while holding the lock, so the call waits while a frame is being latched and
         * drawn.
         */
        public boolean sendSetRenderingTarget(SurfaceTexture target,
                                              int width, int height) {
            synchronized (getRenderingTargetLock()) {
                return sendMessage(obtainMessage(MSG_SET_RENDERING_TARGET, width, height, target));
            }
        }

        public boolean sendSetRenderCallback(GpuRenderCallback callback) {
            return sendMessage(obtainMessage(MSG_SET_POST_RENDER_CALLBACK, callback));
        }

        public boolean sendRequestRender() {
            return sendMessage(obtainMessage(MSG_REQUEST_RENDER));
        }

        public boolean sendSetCameraStatusCallback(ICameraStatusCallback callback) {
            return sendMessage(obtainMessage(MSG_SET_CAMERA_STATUS_CALLBACK, callback));
        }

        /**
         * Runs on the camera thread.
         */
        @Override
        public void handleMessage(Message msg) {
            CameraThread thread = mThread.get();
            if (thread == null) {
                LOGD("thread is already null.");
                return;
            }
            int what = msg.what;
            switch (what) {
                case MSG_QUIT:
                    thread.quit();
                    break;
                case MSG_OPEN:
                    thread.openCamera((USBMonitor.UsbControlBlock) msg.obj);
                    break;
                case MSG_RELEASE:
                    thread.releaseCamera();
                    break;
                case MSG_START_PREVIEW:
                    thread.startPreview(msg.arg1, msg.arg2, (float) msg.obj);
                    break;
                case MSG_STOP_PREVIEW:
                    thread.stopPreview();
                    break;
                case MSG_RESUME_PREVIEW:
                    thread.resumePreview();
                    break;
                case MSG_PAUSE_PREVIEW:
                    thread.pausePreview();
                    break;
                case MSG_SET_ZOOM:
                    thread.setZoom(msg.arg1);
                    break;
                // Torch is not supported; the message is accepted and ignored.
                case MSG_SET_TORCH:
                    break;
                case MSG_TAKE_PICTURE:
                    thread.takePicture(msg.arg1 != 0);
                    break;
                case MSG_SET_DISPLAY_ORIENTATION:
                    thread.setDisplayOrientation(msg.arg1);
                    break;
                case MSG_FRAME_AVAILABLE:
                    thread.frameAvailable();
                    break;
                case MSG_SET_RENDERING_TARGET:
                    thread.setRenderingTarget((SurfaceTexture) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_SET_POST_RENDER_CALLBACK:
                    thread.setRenderCallback((GpuRenderCallback) msg.obj);
                    break;
                // Redraws from the texture's last latched frame; nothing happens before the
                // preview starts.
                case MSG_REQUEST_RENDER:
                    if (thread.isPreviewStarted()) {
                        thread.draw();
                    }
                    break;
                case MSG_SET_CAMERA_STATUS_CALLBACK:
                    thread.setCameraCaptureCallback((ICameraStatusCallback) msg.obj);
                    break;
                default:
                    LOGD("Unknown message (%d)", what);
                    break;
            }
        }
    }

    /**
     * Formats args into the message with String.format before logging at debug level.
     */
    private static void LOGD(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
