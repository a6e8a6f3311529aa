/*
 * Runs a USB (UVC) camera behind the ICameraCaptureSessionBase interface, doing all camera and
 * OpenGL ES work on one dedicated looper thread. Most public methods post a message through
 * CameraHandler and return a status code at once, so their effects happen later on that thread.
 * init() must come first: it starts the thread, waits for its handler, and registers the USB
 * monitor, whose attach events fill the device map that open() looks up. Camera frames land in an
 * OES texture, are drawn into a back framebuffer, then copied to an optional rendering surface and
 * to an ImageReader whose images become preview Bitmaps. Still pictures are built from the
 * library's RGB565 frame callback and compressed to JPEG.
 */
package jp.co.telvezo.redhorse.sdk;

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
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.graphics.BitmapUtils;
import jp.co.telvezo.graphics.camera.CameraCaptureSession;
import jp.co.telvezo.graphics.camera.ICameraCaptureSessionBase;
import jp.co.telvezo.graphics.camera.ICameraStatusCallback;
import jp.co.telvezo.graphics.camera.IUsbDeviceConnectionListener;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils;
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

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue", "SpellCheckingInspection" })
public class ExternalCameraCaptureSession implements ICameraCaptureSessionBase {
	private static final String TAG = "ExternalCameraCaptureSession";

	// Capture method values. The constructor argument is stored and handed to CameraThread, but
	// getCaptureMethod() reports whatever the thread returns.
	public static final int CAPTURE_METHOD_NONE = -1;
	public static final int CAPTURE_METHOD_GL_READ_PIXELS = 0;
	public static final int CAPTURE_METHOD_EGL_IMAGE = 1;
	public static final int CAPTURE_METHOD_IMAGE_READER = 2;

	// Read only by init(), which passes it to CameraThread for the WindowManager and the
	// USBMonitor.
	private Context mContext;

	private Callback mCallback;

	private CameraThread mThread;

	// CAPTURE_METHOD_IMAGE_READER when the two-argument constructor is used.
	private int mCaptureMethod;

	// Uptime in milliseconds of the last requestRender() call that passed the throttle. It starts
	// at 0, so the first call always passes.
	private long mRequestRenderTime;

	private boolean mShutterSoundEnabled = false;

	// onCameraConfigure receives the parameter object before openCamera pushes its values to the
	// device, so values changed there are the ones applied.
	public interface Callback {
		void onCameraConfigure(ExternalCameraParameter params);

		void onCameraOpenFailed(Exception e);

		/**
		 * orientation is the current mDisplayOrientation; data is a quality-100 JPEG of one RGB565
		 * camera frame.
		 */
		void onCameraJpegPicture(int orientation, byte[] data);

		/**
		 * The same Bitmap instance (mBitmap) arrives on every call and is recycled when the GL
		 * resources are released, so a receiver that keeps pixels must copy them.
		 */
		void onCameraPreviewFrame(Bitmap bitmap);

		void onCameraAutoFocus(boolean success);

		/**
		 * Attach and detach are reported only when the connection listener returns a non-empty
		 * name; connect, disconnect and cancel are always forwarded.
		 */
		void onUsbDeviceAttached(String result);

		void onUsbDeviceConnected(String result);

		void onUsbDeviceCanceled(String result);

		void onUsbDeviceDisconnected(String result);

		void onUsbDeviceDettached(String result);
	}

	public interface DbgCallback {
		void showDebugMessage(String s);
	}

	// Forwarded to the camera thread only inside open(), so a callback set after open() takes
	// effect at the next open().
	public DbgCallback _dbgCallback;

	public void setDebugCallback( DbgCallback dbgCallback) {
		_dbgCallback = dbgCallback;
	}

	// Formats eagerly with String.format, so the arguments must match the format specifiers.
	private static void LOGD(String format, Object ... args) {
		String msg = String.format(format, args);
		Log.d(TAG, msg);
	}

	public ExternalCameraCaptureSession(Context context,
			Callback callback, int captureMethod) {
		mContext = context;
		mCallback = callback;
		mCaptureMethod = captureMethod;
	}

	public ExternalCameraCaptureSession(Context context,
			Callback callback) {
		this(context, callback, CAPTURE_METHOD_IMAGE_READER);
	}
	// cameraId must be the decimal USB device id that onAttach stored in mUsbDevices. The camera
	// itself is opened later, on the camera thread, when the monitor reports onConnect. Returns
	// the thread's permission result, or 1 if parsing fails or anything else throws, including
	// when init() has not run and mThread is null.
	@Override
	public int open(String cameraId) {
		int res ;
		try {
			int deviceId = Integer.parseInt(cameraId);
			res = mThread.requestPermission(deviceId);
			mThread.setDbgCallback(_dbgCallback);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			res = 1;
		}

		return res;
	}

	// Needs init() first, because it dereferences mThread.
	@Override
	public int getCaptureMethod() {
		return mThread.getCaptureMethod();
	}

	/**
	 * @return true if the capture method is CAPTURE_METHOD_EGL_IMAGE or CAPTURE_METHOD_IMAGE_READER
	 */
	@Override
	public boolean isFaster() {
		int captureMethod = getCaptureMethod();
		return captureMethod == CAPTURE_METHOD_EGL_IMAGE
				|| captureMethod == CAPTURE_METHOD_IMAGE_READER;
	}

	// waitUntilReady() must come before mThread.init(): registering the monitor can trigger
	// onConnect, which posts through getHandler(), and the handler is created only inside run(). A
	// null gpuContext is allowed; the thread then builds its own.
	@Override
	public int init(IUsbDeviceConnectionListener listener, GpuContext gpuContext) {
		mThread = new CameraThread(mContext, mCallback, mCaptureMethod, gpuContext);
		mThread.setName(TAG);
		mThread.start();
		mThread.waitUntilReady();
		return mThread.init(listener);
	}

	@Override
	public Handler getHandler() {
		return mThread.getHandler();
	}

	// The runnable runs on the camera thread, where the thread's EGL context is in use. Returns -1
	// when the handler rejects the post.
	@Override
	public int runOnGLThread(Runnable runnable) {
		if (!getHandler().post(runnable)) {
			return -1;
		}
		return 0;
	}

	// Returns 4 and changes no state; neither shutter sound nor torch is driven for this camera.
	@Override
	public int setShutterSoundEnabled(boolean enabled) {
		return 4;
	}

	@Override
	public int setTorch(boolean enabled) {
		return 4;
	}

	// Order matters: unregistering the monitor first stops USB callbacks from posting to the
	// handler, the quit message then ends the loop, and join() waits until run() has released the
	// camera, GL objects and context. Returns 9 when init() never ran or quit() already finished.
	@Override
	public int quit() {
		LOGD("quit");
		if (mThread == null) {
			return 9;
		}
		if (mThread.unregister() != 0) {
			return -1;
		}

		if (!mThread.getHandler().sendQuit()) {
			return -1;
		}

		try {
			mThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage(), e);
			return -1;
		}

		mThread = null;
		return 0;
	}

	// Posts MSG_RELEASE, which frees the camera and some surfaces but keeps the thread and its
	// looper running.
	@Override
	public int release() {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendRelease()) {
			return -1;
		}
		return 0;
	}

	// width and height size the back framebuffer; scale sizes the ImageReader and preview Bitmap.
	// If the camera is not open yet, the thread stores these values and replays them once
	// openCamera finishes.
	@Override
	public int startPreview(int width, int height, float scale) {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendStartPreview(width, height, scale)) {
			return -1;
		}
		return 0;
	}

	@Override
	public int stopPreview() {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendStopPreview()) {
			return -1;
		}
		return 0;
	}

	@Override
	public int resumePreview() {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendResumePreview()) {
			return -1;
		}
		return 0;
	}

	@Override
	public int pausePreview() {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendPausePreview()) {
			return -1;
		}
		return 0;
	}

	@Override
	public int setDisplayOrientation(int orientation) {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendSetDisplayOrientation(orientation)) {
			return -1;
		}
		return 0;
	}

	@Override
	public int setZoom(int percent) {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendSetZoom(percent)) {
			return -1;
		}
		return 0;
	}

	@Override
	public int takePicture() {
		return takePicture(true);
	}

	// needAutoFocus travels as arg1, 1 for true and 0 for false.
	@Override
	public int takePicture(boolean needAutoFocus) {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendTakePicture(needAutoFocus)) {
			return -1;
		}
		return 0;
	}

	@Override
	public int setRenderingTarget(SurfaceTexture surfaceTexture, int width, int height) {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendSetRenderingTarget(surfaceTexture, width, height)) {
			return -1;
		}

		return 0;
	}

	@Override
	public int setRenderCallback(GpuRenderCallback callback) {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendSetRenderCallback(callback)) {
			return -1;
		}

		return 0;
	}

	// Throttles to about one request per 16 ms. Example: a call accepted at uptime 1000 rejects a
	// call at 1010 (10 < 16) and accepts one at 1016. The timestamp is updated before sending, so
	// an accepted call whose send fails still starts a new window.
	@Override
	public int requestRender() {
		if (mThread == null) {
			return 9;
		}

		long currentTime = SystemClock.uptimeMillis();
		if (currentTime - mRequestRenderTime < 16) {
			return -1;
		}
		mRequestRenderTime = currentTime;

		if (!mThread.getHandler().sendRequestRender()) {
			return -1;
		}

		return 0;
	}

	@Override
	public int setCameraStatusCallback(ICameraStatusCallback callback) {
		if (mThread == null) {
			return 9;
		}

		if (!mThread.getHandler().sendSetCameraStatusCallback(callback)) {
			return -1;
		}

		return 0;
	}

	// Owns the looper, EGL context, USB monitor and UVC camera. requestPermission, init,
	// unregister and setDbgCallback are called from the caller's thread; the private methods run
	// on this thread through CameraHandler.
	private static class CameraThread extends Thread {

		private CameraHandler mHandler;

		/**
		 * Selectors for setParams. openCamera applies them in this order, ending with preview size
		 * and frame rate, which also allocates the JPEG bitmap.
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

		/**
		 * Guarded by mStartLock; true from the moment the handler exists until run() finishes
		 * cleanup.
		 */
		private boolean mReady = false;

		private GpuContext mGpuContext;

		private SurfaceTexture mSurfaceTexture;

		private DbgCallback _cb;
		private GpuWindowSurface mRenderingSurface;
		private int mRenderingWidth;
		private int mRenderingHeight;
		private float[] mRenderingProjectionMatrix;


		/**
		 * Full-image texture coordinates, used when copying the back framebuffer unchanged onto an
		 * output surface.
		 */
		private static final FloatBuffer sTextureCoords =
				GpuUtils.getDefaultImageVertices();

		/**
		 * Intermediate render target sized by startPreview; both output surfaces sample its
		 * texture.
		 */
		private GpuFramebuffer mBackFramebuffer;
		private GpuRenderCallback mRenderCallback;

		/**
		 * Assigned only after every parameter has been applied, so null means the camera is not
		 * configured; takePicture checks it before touching focus.
		 */
		private ExternalCameraParameter mParams;
		private int mCameraPreviewWidth;
		private int mCameraPreviewHeight;
		private UVCCamera mUVCCamera;
		private int mCameraId;

		private ICameraStatusCallback mCameraStatusCallback;

		/**
		 * Drawing zoom in percent; renderToBackFramebuffer divides by 100, so 150 gives a factor
		 * of 1.5.
		 */
		private int mSizePercent = 100;

		/**
		 * A 1x1 pbuffer surface made current so GL calls work before any window surface exists.
		 */
		private GpuOffscreenSurface mGpuOffscreenSurface;

		/**
		 * EGL surface on the ImageReader's surface. Non-null means the preview has started, which
		 * isPreviewStarted() tests.
		 */
		private GpuWindowSurface mWindowSurface;
		private ImageReader mImageReader;

		private GpuOesTexture mTexture;

		private GpuSimpleProgram mTextureProgram;

		/**
		 * Receives UVC frames through the OES texture name of mTexture.
		 */
		private SurfaceTexture mCameraTexture;

		private GpuSimpleProgram mProgram;
		/**
		 * System orientation captured in startPreviewImpl; used when setDisplayOrientation gets a
		 * value that is not a multiple of 90. It stays 0 until the first preview starts.
		 */
		private int mDisplayOrientationDefault;
		private int mDisplayOrientation;
		private final WindowManager mWM;
		private final int mCaptureMethod;
		private final Callback mCallback;

		/**
		 * Volatile because takePicture() writes it and the library's frame callback reads and
		 * clears it.
		 */
		private volatile boolean needTakePicture = false;
		/**
		 * ARGB_8888 bitmap at the scaled preview size, filled from ImageReader images and passed
		 * to onCameraPreviewFrame.
		 */
		private Bitmap mBitmap = null;
		/**
		 * RGB_565 bitmap at the camera preview size, filled by the frame callback for JPEG
		 * capture; reallocated each time the preview size parameter is applied.
		 */
		private Bitmap bitmap;

		private ByteBuffer mPictureByteBuffer = null;

		private IUsbDeviceConnectionListener mListener;

		private final Object mStartLock;

		/**
		 * Set when startPreview arrives before the camera is open; the cached size and scale below
		 * are replayed by openCamera. stopPreview, resumePreview and quit clear it.
		 */
		private boolean mStartPreviewCalledAndNotExecuted;

		private int mCachedWidth;
		private int mCachedHeight;
		private float mCachedScale;

		/**
		 * USB devices by device id, filled on attach and removed on detach; requestPermission
		 * looks ids up here.
		 */
		private Map<Integer, UsbDevice> mUsbDevices;
		private USBMonitor mUSBMonitor;
		/**
		 * Blocks a second permission request until onConnect or onCancel clears it.
		 */
		private boolean isRequestingPermission;

		/**
		 * Each event goes first to the app's IUsbDeviceConnectionListener, whose returned name is
		 * then passed to the session Callback.
		 */
		private USBMonitor.OnDeviceConnectListener mOnDeviceConnectionListener = new USBMonitor.OnDeviceConnectListener() {


			@Override
			public void onAttach(UsbDevice usbDevice) {

				// Stored before the camera check, so non-camera devices are also in the map.
				mUsbDevices.put(usbDevice.getDeviceId(), usbDevice);

				// callback
				String deviceName = mListener.onAttach(usbDevice);
				// An empty name means the device is not a camera, so the Callback is not told.
				if (deviceName.equals("")) {
					LOGD("The device %s is not Camera", usbDevice.getDeviceName());
					return;
				}
				mCallback.onUsbDeviceAttached(deviceName);
			}

			@Override
			public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock
					, boolean create) {
				// Clears the pending-request flag and posts MSG_OPEN, so the camera is opened on
				// the camera thread rather than in this callback.
				isRequestingPermission = false;
				getHandler().sendOpen(usbControlBlock);

				// callback
				String deviceName = mListener.onConnect(usbDevice);
				mCallback.onUsbDeviceConnected(deviceName);
			}

			@Override
			public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock) {
				// callback
				String deviceName = mListener.onDisConnect(usbDevice);
				mCallback.onUsbDeviceDisconnected(deviceName);
			}

			@Override
			public void onDettach(UsbDevice usbDevice) {
				// Removed before the camera check, matching onAttach.
				mUsbDevices.remove(usbDevice.getDeviceId());

				// callback
				String deviceName = mListener.onDettach(usbDevice);
				if (deviceName.equals("")) {
					LOGD("The device %s is not Camera", usbDevice.getDeviceName());
					return;
				}
				mCallback.onUsbDeviceDettached(deviceName);
			}

			@Override
			public void onCancel(UsbDevice usbDevice) {
				isRequestingPermission = false;

				// callback
				String deviceName = mListener.onCancel(usbDevice);
				mCallback.onUsbDeviceCanceled(deviceName);
			}
		};

		/**
		 * Runs on the caller's thread. The USBMonitor is created here but delivers nothing until
		 * init() registers it.
		 */
		public CameraThread(Context context,
				final Callback callback,
				final  int captureMethod, GpuContext gpuContext) {
			mCallback = callback;
			mCaptureMethod = captureMethod;
			mGpuContext = gpuContext;
			mRenderingProjectionMatrix = new float[16];

			mWM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			mStartLock = new Object();
			mStartPreviewCalledAndNotExecuted = false;
			mUSBMonitor = new USBMonitor(context, mOnDeviceConnectionListener);
			mUsbDevices = new HashMap<>();
			isRequestingPermission = false;
		}

		/**
		 * mHandler must already exist, which holds once waitUntilReady() has returned.
		 */
		public void setDbgCallback(DbgCallback cb) {
			_cb = cb;
			mHandler.setDbgCallback(cb);
		}

		/**
		 * Returns 6 while a request is pending, 3 when USBMonitor.requestPermission returns true,
		 * and 0 otherwise. The pending flag is set before the lookup and stays set until onConnect
		 * or onCancel.
		 */
		public int requestPermission(int deviceId) {
			if (isRequestingPermission) {
				LOGD("permission has already been requesting");
				return 6;
			}

			isRequestingPermission = true;

			UsbDevice udev = mUsbDevices.get(deviceId);

			// Request permission to OS.
			boolean requested = mUSBMonitor.requestPermission(udev);
			if (requested) {
				return 3;
			}
			return 0;
		}

		/**
		 * Returns 0 once the monitor is registered, or 9 if registration throws.
		 */
		public int init(IUsbDeviceConnectionListener listener) {

			try {
				mListener = listener;
				mUSBMonitor.register();

				return 0;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return 9;
			}
		}

		public int unregister() {
			Log.d(TAG, "unregister");
			mUSBMonitor.unregister();
			return 0;
		}

		/**
		 * Looper.prepare() must run before the CameraHandler is built, because a Handler binds to
		 * the current thread's looper. The thread releases mGpuContext at exit whether it created
		 * it here or received it from init().
		 */
		@Override
		public void run() {
			Looper.prepare();
			if (mGpuContext == null) {
				int eglContextFlags;
				if (Build.VERSION.SDK_INT >= 18) {
					eglContextFlags = 3;
				} else {
					eglContextFlags = 0;
				}
				mGpuContext = new GpuContext(null, eglContextFlags);
			}

			// Makes the offscreen surface current before the handler is published, so the first
			// messages can already issue GL calls.
			preStart();

			mHandler = new CameraHandler(this);
			synchronized (mStartLock) {
				mReady = true;
				mStartLock.notify();    // signal waitUntilReady()
			}

			LOGD("loop start.");
			Looper.loop();
			LOGD("loop done.");

			// Cleanup order after the loop ends: the render callback stops, then camera and GL
			// objects are freed while the context still exists, and only then is the context
			// released.
			if (mRenderCallback != null) {
				mRenderCallback.onRenderStop();
			}

			releaseCamera();

			releaseGl();

			mGpuContext.release();
			mGpuContext = null;

			synchronized (mStartLock) {
				mReady = false;
			}
		}


		/**
		 * Waits until the camera thread is ready to receive messages.
		 */
		private void waitUntilReady() {
			// The loop guards against spurious wakeups; an interrupt is logged and waiting
			// continues.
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

		/**
		 * Returns the handler used to send messages.
		 */
		private CameraHandler getHandler() {
			return mHandler;
		}

		/**
		 * Looper.quit() ends loop() once this message returns and discards messages still queued.
		 * Destroying the camera here leaves mUVCCamera null, so releaseCamera in run() skips the
		 * device and releases only textures and surfaces.
		 */
		private void quit() {
			LOGD("CameraThread quit");
			Looper looper = Looper.myLooper();
			if (looper != null) {
				looper.quit();
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_QUIT);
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
		 * Creates the surface once; releaseCamera nulls it, so a later call builds a fresh one.
		 */
		private void preStart() {
			if (mGpuOffscreenSurface == null) {
				mGpuOffscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
				mGpuOffscreenSurface.makeCurrent();
			}
		}

		/**
		 * Runs for MSG_OPEN. A second open while a camera is held is ignored; on an open failure
		 * the app gets onCameraOpenFailed and mUVCCamera stays null.
		 */
		private void openCamera(USBMonitor.UsbControlBlock usbControlBlock) {
			if (mUVCCamera != null) {
				LOGD("camera is already opened.");
				return;
			}

			UVCCamera camera = new UVCCamera();
			try {
				camera.open(usbControlBlock);
			} catch (RuntimeException e) {
				Log.e(TAG, e.getMessage(), e);
				mCallback.onCameraOpenFailed(e);
				return;
			}

			try {
				// short wait after opening before configuring the camera
				Thread.sleep(100);
			} catch (InterruptedException e) {
				System.err.println(e.toString());
			}

			ExternalCameraParameter params = new ExternalCameraParameter(camera);
			mCallback.onCameraConfigure(params);

			// mUVCCamera must be assigned before the setParams calls, because setParams does
			// nothing while it is null.
			mCameraId = usbControlBlock.getDeviceId();
			mUVCCamera = camera;

			// set parameters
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
			setParams(CAMERA_PARAM_PREVIEW_SIZE_AND_FPS, params);

			// Preview dimensions come from the parameters after the app's onCameraConfigure
			// changes, so the rendering math matches what the device was told.
			mParams = params;

			Pair<Integer, Integer> previewSize = mParams.getPreviewSize();
			mCameraPreviewWidth = previewSize.first;
			mCameraPreviewHeight = previewSize.second;

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_OPEN);
			}

			// Runs for every frame the library delivers, but does work only after takePicture()
			// has set needTakePicture. The flag is cleared first, then one JPEG is produced per request.
			// The RGB_565 format matches the bitmap that setParams allocates for
			// CAMERA_PARAM_PREVIEW_SIZE_AND_FPS.
			camera.setFrameCallback(new IFrameCallback() {
				@Override
				public void onFrame(ByteBuffer frame) {

					if (!needTakePicture) return;
					needTakePicture = false;

					frame.clear();

					bitmap.copyPixelsFromBuffer(frame);

					ByteArrayOutputStream bo = new ByteArrayOutputStream();

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bo);

					mCallback.onCameraJpegPicture(mDisplayOrientation,bo.toByteArray());


				}
			}, UVCCamera.PIXEL_FORMAT_RGB565);

			// Replays a startPreview that came in before the camera was open, posted as a new
			// message with the cached values.
			if (mStartPreviewCalledAndNotExecuted) {
				getHandler().sendStartPreview(mCachedWidth, mCachedHeight, mCachedScale);
			}

		}

		/**
		 * Stops and destroys the device, then frees the camera texture, rendering surface and
		 * offscreen surface. GL programs, textures, the ImageReader and its window surface are
		 * left to releaseGl.
		 */
		private void releaseCamera() {
			if (mUVCCamera != null) {
				mUVCCamera.stopPreview();
				mUVCCamera.destroy();
				mUVCCamera = null;
			}

			if (mCameraTexture != null) {
				mCameraTexture.release();
				mCameraTexture = null;
			}

			if (mRenderingSurface != null) {
				mRenderingSurface.release();
				mRenderingSurface = null;
			}

			if (mGpuOffscreenSurface != null) {
				mGpuOffscreenSurface.release();
				mGpuOffscreenSurface = null;
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_RELEASE);
			}

			if (mParams != null) {
				mParams = null;
			}
		}

		private boolean isPreviewStarted() {
			return mWindowSurface != null;
		}

		/**
		 * With the camera open and no preview yet, this rebuilds a previously set rendering
		 * target, then makes a temporary 1x1 surface current for GL object creation. That surface
		 * is released once startPreviewImpl has made mWindowSurface current.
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

			if (mSurfaceTexture != null) {
				setRenderingTarget(mSurfaceTexture, mRenderingWidth, mRenderingHeight);
			}

			// create off screen surface and make current
			GpuOffscreenSurface surface = new GpuOffscreenSurface(mGpuContext, 1, 1);
			surface.makeCurrent();

			startPreviewImpl(width, height, scale);

			surface.release();
		}

		/**
		 * Back framebuffer uses width and height as given; the bitmap and ImageReader use the
		 * scaled size truncated to a multiple of 4. Example: 1280x720 with scale 0.33 gives 422
		 * and 237, truncated to 420 and 236.
		 */
		private void startPreviewImpl(int width, int height, final float scale) {
			mBackFramebuffer = new GpuFramebuffer(width, height);
			mProgram = new GpuSimpleProgram();

			int offscreenWidth = ((int) (width * scale)) & ~3;    // truncate to multiple of 4
			int offscreenHeight = ((int) (height * scale)) & ~3;    // truncate to multiple of 4

			mBitmap = Bitmap.createBitmap(offscreenWidth, offscreenHeight, Bitmap.Config.ARGB_8888);

			mTexture = new GpuOesTexture();

			mTextureProgram = new GpuSimpleProgram(true);

			// create camera's surface texture
			mCameraTexture = new SurfaceTexture(mTexture.getName());
			// Only posts MSG_FRAME_AVAILABLE, so updateTexImage and drawing happen on the camera
			// thread.
			mCameraTexture.setOnFrameAvailableListener(
					new SurfaceTexture.OnFrameAvailableListener() {
						@Override
						public void onFrameAvailable(SurfaceTexture surfaceTexture) {
							mHandler.sendFrameAvailable();
						}
					});

			// Two buffers; images are closed in the listener's finally block so a slot is free for
			// the next swap.
			mImageReader = ImageReader.newInstance(
					offscreenWidth, offscreenHeight, PixelFormat.RGBA_8888, 2);
			// Registered with mHandler, so image handling runs on the camera thread.
			mImageReader.setOnImageAvailableListener(
					new ImageReader.OnImageAvailableListener() {
						@Override
						public void onImageAvailable(ImageReader imageReader) {
							Image image = null;
							try {
								try {
									// acquireLatestImage skips older queued images and keeps only
									// the newest.
									image = imageReader.acquireLatestImage();
								} catch (UnsupportedOperationException e) {
									if (mImageReader == null
											|| mImageReader.getImageFormat() != PixelFormat.RGBA_8888) {
										Log.e(TAG, "ImageReader failed to load image.");
										throw new RuntimeException(e);
									} else {
										Log.w(TAG, "ImageReader failed to load image for RGBA. " +
												"Retry load image with RGBX.");
										// retry with RGBX 8888 mode
										mImageReader = ImageReader.newInstance(
												mImageReader.getWidth(), mImageReader.getHeight(),
												PixelFormat.RGBX_8888, 2);
										// The same listener is reused for the replacement reader,
										// and the window surface is rebuilt on its surface so
										// draw() feeds the new reader. The old window surface is
										// then released, and the old reader's listener is cleared
										// before that reader is closed.
										mImageReader.setOnImageAvailableListener(this, mHandler);
										GpuWindowSurface oldSurface = mWindowSurface;
										mWindowSurface = new GpuWindowSurface(mGpuContext,
												mImageReader.getSurface(), false);
										mWindowSurface.makeCurrent();
										oldSurface.release();
										imageReader.setOnImageAvailableListener(null, null);
										imageReader.close();
										return;
									}
								}

								// Frames whose size differs from mBitmap are dropped rather than
								// copied. rowStride is passed because image rows can be padded
								// beyond width times 4 bytes.
								if (image != null) {
									int width = image.getWidth();
									int height = image.getHeight();
									Image.Plane plane = image.getPlanes()[0];
									ByteBuffer pixels = plane.getBuffer();
									int rowStride = plane.getRowStride();

									if (mBitmap != null && mBitmap.getWidth() == width &&
											mBitmap.getHeight() == height) {
										BitmapUtils.copyPixelsToBitmap(
												mBitmap, pixels, rowStride, true, GLES20.GL_RGBA);
										mCallback.onCameraPreviewFrame(mBitmap);
									}
								}
							} finally {
								if (image != null) {
									image.close();
								}
							}
						}
					}, mHandler);

			// Each swapBuffers on this surface in draw() hands one frame to the ImageReader, which
			// triggers the listener above.
			mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
			mWindowSurface.makeCurrent();

			// Matches the back framebuffer size given to startPreviewImpl.
			GLES20.glViewport(0, 0, width, height);

			// get system display orientation
			mDisplayOrientation = mDisplayOrientationDefault = ExternalCameraUtils.getDisplayOrientation(mWM);

			// start preview
			mUVCCamera.setPreviewTexture(mCameraTexture);
			mUVCCamera.startPreview();

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_START_PREVIEW);
			}
		}


		/**
		 * Frees the camera texture and every GL object, including the ImageReader and window
		 * surface, so isPreviewStarted() becomes false. The device stays open, so startPreview can
		 * run again.
		 */
		private void stopPreview() {
			if (_cb != null) {
				_cb.showDebugMessage("stopPreview " + "isPreviewStarted:" + isPreviewStarted());
			}
			if (isPreviewStarted()) {
				mUVCCamera.stopPreview();
			}

			if (mCameraTexture != null) {
				mCameraTexture.release();
				mCameraTexture = null;
			}

			releaseGl();

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_STOP_PREVIEW);
			}
			mStartPreviewCalledAndNotExecuted = false;
		}

		/**
		 * Restarts streaming only while the window surface still exists, that is after
		 * pausePreview but not after stopPreview.
		 */
		private void resumePreview() {
			if (isPreviewStarted()) {
				mUVCCamera.startPreview();
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_RESUME_PREVIEW);
			}

			mStartPreviewCalledAndNotExecuted = false;
		}

		/**
		 * Stops streaming but keeps all GL resources, so resumePreview can restart it directly.
		 */
		private void pausePreview() {
			if (isPreviewStarted()) {
				mUVCCamera.stopPreview();
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_PAUSE_PREVIEW);
			}
		}

		/**
		 * Affects only how large the camera image is drawn in the back framebuffer; the device
		 * zoom is not changed.
		 */
		private void setZoom(int percent) {
			mSizePercent = percent;
		}

		/**
		 * The flag is raised first; the next frame delivered by the library becomes the JPEG. Auto
		 * focus is pushed to the device only when the parameters report that it exists.
		 */
		private void takePicture(boolean needAutoFocus) {

			needTakePicture = true;

			if (mParams != null && mParams.getHasAutoFocus()) {
				mParams.setAutoFocus(needAutoFocus);
				setParams(CAMERA_PARAM_AUTO_FOCUS, mParams);
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CameraCaptureSession.CAMERA_STATUS_TAKE_PICTURE);
			}

		}

		/**
		 * Any multiple of 90 is accepted, including negative values or values such as 450; 45
		 * falls back to the system default.
		 */
		private void setDisplayOrientation(int orientation) {
			if (orientation % 90 == 0) {
				mDisplayOrientation = orientation;
			} else {
				// set system default orientation when unexpected orientation is set
				mDisplayOrientation = mDisplayOrientationDefault;
			}
		}

		/**
		 * Holds the same lock sendSetRenderingTarget takes, so enqueueing a target change waits
		 * while a frame is latched and drawn. updateTexImage loads the newest camera frame into
		 * the OES texture.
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
		 * A null texture or non-positive size releases the rendering surface. A valid call creates
		 * the surface only when none exists; otherwise only the stored size and projection change.
		 * preStart() restores the offscreen surface that releaseCamera may have released.
		 */
		private void setRenderingTarget(SurfaceTexture surfaceTexture, int width, int height) {
			// go back to OpenGL ES ready state (no current surface)
			if (surfaceTexture == null || width <= 0 || height <= 0) {
				mSurfaceTexture = null;
				if (mRenderingSurface != null) {
					Log.d(TAG, "release rendering surface...");
					mRenderingSurface.release();
					mRenderingSurface = null;
				}
			}

			if (surfaceTexture != null && width > 0 && height > 0) {
				preStart();
				mSurfaceTexture = surfaceTexture;

				if (mRenderingSurface == null) {
					Log.d(TAG, String.format("create rendering surface(%dx%d)...", width, height));
					mRenderingSurface = new GpuWindowSurface(mGpuContext, surfaceTexture);
				} else {
					Log.d(TAG, String.format("change rendering size(%dx%d)...", width, height));
				}

				mRenderingWidth = width;
				mRenderingHeight = height;

				Matrix.orthoM(mRenderingProjectionMatrix, 0,
						0, width, 0, height, -1, 1);
			}
		}

		/**
		 * onRenderStart fires immediately on the camera thread; onRenderStop fires only when the
		 * thread exits.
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
		 * The window surface is released before the ImageReader because that surface is built on
		 * the reader's surface. Ends with no surface current, so the next startPreview supplies
		 * its own temporary surface.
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
		 * Example: a 640x480 preview with a rotation that swaps width and height is fitted as
		 * 480x640. Vertices keep the aspect ratio while filling the framebuffer, scaled by
		 * mSizePercent / 100. onPostRender draws while the framebuffer is still bound, and
		 * glFinish blocks until all of this drawing has finished before unbind.
		 */
		private void renderToBackFramebuffer() {
			GpuUtils.checkGlError("draw start (back)");

			int width = mBackFramebuffer.getWidth();
			int height = mBackFramebuffer.getHeight();
			GLES20.glViewport(0, 0, width, height);

			mBackFramebuffer.bind();

			// clear display
			GpuUtils.clearColorBuffer();

			GpuRotationMode rotation = GpuRotationMode.fromDisplayOrientation(
					mDisplayOrientation, false);

			int textureWidth = rotation.needsSwapWidthAndHeight()
					? mCameraPreviewHeight : mCameraPreviewWidth;
			int textureHeight = rotation.needsSwapWidthAndHeight()
					? mCameraPreviewWidth : mCameraPreviewHeight;

			float percentToFactor = mSizePercent / 100.0f;
			FloatBuffer vertices
					= GpuUtils.createVerticesWithPreserveAspectRatioAndFill(
					width, height, textureWidth, textureHeight, percentToFactor);

			// draw the image to the off-screen
			mTextureProgram.render(
					mTexture.getName(), vertices, rotation.getTextureCoordinatesFloatBuffer());

			if (mRenderCallback != null) {
				mRenderCallback.onPostRender(width, height);
			}

			GLES20.glFinish();

			mBackFramebuffer.unbind();

			GpuUtils.checkGlError("draw done (back)");
		}

		/**
		 * Does nothing until a rendering target with a positive size has been set.
		 */
		private void renderToRenderingSurface() {
			if (mRenderingSurface == null || mRenderingWidth <= 0 || mRenderingHeight <= 0) {
				return;
			}
			GpuUtils.checkGlError("draw start (rendering)");

			int width = mRenderingWidth;
			int height = mRenderingHeight;
			GLES20.glViewport(0, 0, width, height);

			mRenderingSurface.makeCurrent();

			// clear display
			GpuUtils.clearColorBuffer();

			// draw the off-screen texture to the screen as it is
			mProgram.render(
					mBackFramebuffer.getTextureName(), createVertices(width, height), sTextureCoords);

			mRenderingSurface.swapBuffers();

			GpuUtils.checkGlError("draw done (rendering)");
		}

		/**
		 * Three passes: camera to back framebuffer, back framebuffer to the optional rendering
		 * surface, then to the ImageReader surface. Requires a started preview because it
		 * dereferences mBitmap and mWindowSurface; both callers check isPreviewStarted().
		 */
		private void draw() {
			renderToBackFramebuffer();

			renderToRenderingSurface();

			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			GLES20.glViewport(0, 0, width, height);

			GpuUtils.checkGlError("draw start (surface)");
			mWindowSurface.makeCurrent();

			// clear display
			GpuUtils.clearColorBuffer();

			// draw the off-screen texture to the screen as it is
			mProgram.render(
					mBackFramebuffer.getTextureName(), createVertices(width, height), sTextureCoords);

			mWindowSurface.swapBuffers();

			GpuUtils.checkGlError("draw done (surface)");
		}

		/**
		 * Fits the back framebuffer into a width by height target using the fill mode and turns
		 * the resulting scale into a quad.
		 */
		private FloatBuffer createVertices(int width, int height) {
			PointF scale = GpuFillMode.PreserveAspectRatioAndFill.getScale(
					width, height, mBackFramebuffer.getWidth(), mBackFramebuffer.getHeight());
			return GpuUtils.createVertices(scale.x, scale.y);
		}

		/**
		 * Does nothing before a camera is assigned. The preview size case also reallocates the
		 * RGB565 JPEG bitmap so it matches the frames the callback copies.
		 */
		private void setParams(int type, ExternalCameraParameter params) {
			if (mUVCCamera == null) {
				return;
			}

			switch (type) {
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
				case CAMERA_PARAM_PREVIEW_SIZE_AND_FPS:
					Pair<Integer, Integer> previewSize = params.getPreviewSize();
					Pair<Integer, Integer> fps = params.getFps();
					mUVCCamera.setPreviewSize(previewSize.first, previewSize.second, fps.first,
							fps.second, 1, 1.0f);
					bitmap = Bitmap.createBitmap(previewSize.first, previewSize.second, Bitmap.Config.RGB_565);
					break;
				default:
					LOGD("Unknown type (%d)", type);
					break;
			}
		}

		/**
		 * Returns CAPTURE_METHOD_IMAGE_READER whatever value mCaptureMethod holds, matching the
		 * ImageReader path startPreviewImpl builds.
		 */
		public int getCaptureMethod() {
			return CAPTURE_METHOD_IMAGE_READER;
		}

		/**
		 * Handler for CameraThread.  Used for messages sent to the camera thread.
		 */
		private static class CameraHandler extends Handler {
			/**
			 * Message codes; handleMessage maps each to the CameraThread method with the same
			 * purpose.
			 */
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
			private static final int MSG_SET_RENDERING_TARGET = 10;
			private static final int MSG_FRAME_AVAILABLE = -2;
			private static final int MSG_SET_POST_RENDER_CALLBACK = 11;
			private static final int MSG_REQUEST_RENDER = 12;
			private static final int MSG_SET_CAMERA_STATUS_CALLBACK = 13;


			/**
			 * Weak, so queued messages do not keep the thread object alive; if it has been
			 * collected, messages are dropped.
			 */
			private final WeakReference<CameraThread> mThread;
			private DbgCallback _cb;
			private Object renderingTargetLock = new Object();

			public CameraHandler(CameraThread th) {
				mThread = new WeakReference<CameraThread>(th);
			}

			public Object getRenderingTargetLock() {
				return renderingTargetLock;
			}

			public void setDbgCallback(DbgCallback cb) {
				_cb = cb;
			}

			public boolean sendQuit() {
				return sendMessage(obtainMessage(MSG_QUIT));
			}

			public boolean sendOpen(USBMonitor.UsbControlBlock usbControlBlock) {
				return sendMessage(obtainMessage(MSG_OPEN, usbControlBlock));
			}

			public boolean sendRelease() {
				return sendMessage(obtainMessage(MSG_RELEASE));
			}

			/**
			 * scale is boxed into msg.obj as a Float and unboxed in handleMessage.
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

			public boolean sendSetZoom(int percent) {
				return sendMessage(obtainMessage(MSG_SET_ZOOM, percent, 0));
			}

			public boolean sendTakePicture(boolean needAutoFocus) {
				return sendMessage(obtainMessage(MSG_TAKE_PICTURE, needAutoFocus ? 1 : 0, 0));
			}

			public boolean sendSetDisplayOrientation(int orientation) {
				return sendMessage(obtainMessage(MSG_SET_DISPLAY_ORIENTATION, orientation, 0));
			}

			public boolean sendFrameAvailable() {
				return sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
			}

			public boolean sendSetRenderingTarget(SurfaceTexture surfaceTexture,
												  int width, int height) {
				// Holding the rendering-target lock while enqueueing makes the call wait for an
				// in-progress frameAvailable() to finish.
				synchronized (getRenderingTargetLock()) {
					return sendMessage(obtainMessage(MSG_SET_RENDERING_TARGET,
							width, height, surfaceTexture));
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
			 * Runs on the camera thread, so every dispatched method touches GL and camera state
			 * from that single thread.
			 */
			@Override  // runs on CameraThread
			public void handleMessage(Message msg) {
				CameraThread thread = mThread.get();
				if (thread == null) {
					LOGD("thread is already null.");
					return;
				}

				int what = msg.what;
				switch (what) {
					case MSG_OPEN:
						thread.openCamera((USBMonitor.UsbControlBlock) msg.obj);
						break;
					case MSG_RELEASE:
						thread.releaseCamera();
						break;
					case MSG_START_PREVIEW:
						thread.startPreview(msg.arg1, msg.arg2, (Float) msg.obj);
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
					case MSG_SET_TORCH:
						break;
					case MSG_TAKE_PICTURE:
						thread.takePicture(msg.arg1 != 0);
						break;
					case MSG_SET_DISPLAY_ORIENTATION:
						thread.setDisplayOrientation(msg.arg1);
						break;
					case MSG_QUIT:
						thread.quit();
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
					// Redraws the last latched texture without calling updateTexImage, so no new
					// camera frame is consumed.
					case MSG_REQUEST_RENDER:
						if (thread.isPreviewStarted()) {
							thread.draw();
						}
						break;
					case MSG_SET_CAMERA_STATUS_CALLBACK:
						thread.setCameraCaptureCallback((ICameraStatusCallback) msg.obj);
						break;
					default:
						LOGD("Unknown message (%d)", msg.what);
						break;
				}
			}
		}
	}
}
