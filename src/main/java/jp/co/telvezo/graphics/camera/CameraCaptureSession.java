/*
 * Runs a legacy android.hardware.Camera on a dedicated Looper thread that also owns an EGL
 * context, and turns its preview into Bitmaps and optional on-screen output. Public methods post
 * messages through CameraHandler, so all camera and GL work runs in order on CameraThread. Each
 * camera frame lands in a SurfaceTexture backed by an OES texture. The thread latches it, draws it
 * rotated and scaled into a back framebuffer, optionally copies that to a caller's SurfaceTexture,
 * and reads it into a reused Bitmap by glReadPixels, an EGLImage or an ImageReader. Callers open
 * the camera before startPreview; stopPreview frees GL objects, and quit ends the loop and tears
 * everything down.
 */
package jp.co.telvezo.graphics.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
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
import android.view.WindowManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.telvezo.graphics.BitmapUtils;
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
import jp.co.telvezo.graphics.hardware.EGLImage;
import jp.co.telvezo.graphics.hardware.GraphicBuffer;

/**
 * Most public methods only enqueue a message and return at once, so their effects happen later on
 * the camera thread; the constructors and quit are the calls that block the caller.
 */
public class CameraCaptureSession {

    /**
     * Also used as the camera thread's name and as the log tag for LOGD.
     */
    private static final String TAG = CameraCaptureSession.class.getSimpleName();

    /**
     * Set to null by quit; after that, the methods that check it do nothing.
     */
    private CameraThread mThread;
    /**
     * Uptime in milliseconds of the last render request that was forwarded. It starts at zero, so
     * the first request goes through once uptime reaches 16 ms.
     */
    private long mRequestRenderTime;

    /**
     * Invalid Method
     */
    public static final int CAPTURE_METHOD_NONE = -1;

    /**
     * Use glReadPixels.
     */
    public static final int CAPTURE_METHOD_GL_READ_PIXELS = 0;

    /**
     * Use EGLImage.
     */
    public static final int CAPTURE_METHOD_EGL_IMAGE = 1;

    /**
     * Use ImageReader on API level 19 or later.
     */
    public static final int CAPTURE_METHOD_IMAGE_READER = 2;

    /**
     * Status values handed to CameraStatusCallback on the camera thread after the matching action.
     * At shutdown QUIT is reported first, then RELEASE when the thread's teardown calls
     * releaseCamera.
     */
    public static final int CAMERA_STATUS_QUIT = -1;
    public static final int CAMERA_STATUS_OPEN = 0;
    public static final int CAMERA_STATUS_RELEASE = 1;
    public static final int CAMERA_STATUS_START_PREVIEW = 2;
    public static final int CAMERA_STATUS_STOP_PREVIEW = 3;
    public static final int CAMERA_STATUS_RESUME_PREVIEW = 4;
    public static final int CAMERA_STATUS_PAUSE_PREVIEW = 5;
    public static final int CAMERA_STATUS_TAKE_PICTURE = 6;

    /**
     * Invoked on the camera thread, from the handler methods that carry out each action.
     */
    public interface CameraStatusCallback {
        void onCameraStatus(int status);
    }

    /**
     * Every method is called on the camera thread. The preview Bitmap is reused for each frame
     * and recycled when the preview stops.
     */
    public interface Callback {
        /**
         * Reported when Camera.open throws or returns null, or when setParameters rejects the
         * configured parameters; in the last case the camera has already been released again.
         */
        void onCameraOpenFailed(Exception e);

        /**
         * Receives the parameters before they are applied, so changes made here take effect. The
         * preview size read afterwards drives the aspect ratio used in rendering.
         */
        void onCameraConfigure(Camera.Parameters params);

        /**
         * The Bitmap has the startPreview frame size times the scale, rounded down to multiples of
         * 4. It is recycled by stopPreview, so it must not be kept past that.
         */
        void onCameraPreviewFrame(Bitmap bitmap);

        /**
         * Carries the auto-focus result; a picture is taken only when it is true.
         */
        void onCameraAutoFocus(boolean success);

        /**
         * The rotation is the current display orientation, mirrored as 360 minus it for a
         * front-facing camera.
         */
        void onCameraJpegPicture(int rotation, byte[] jpeg);
    }

    /**
     * Read on the caller's thread when takePicture is called and copied into the message, so a
     * later change does not affect a request already sent.
     */
    private boolean mShutterSoundEnabled = true;

    /**
     * Get the best capture method depend on device model.
     *
     * @return best capture method.
     */
    private static int chooseCaptureMethod() {
        // Checks run top to bottom and the first match wins. Before ICE_CREAM_SANDWICH NONE is
        // returned, which the constructor rejects. A first list of model and manufacturer pairs
        // gets EGL_IMAGE on any API level. Any other device on API 19 or later gets IMAGE_READER,
        // so the second list is only reached below API 19. For example, an unlisted device on API
        // 21 gets IMAGE_READER, and an unlisted one on API 16 falls through to GL_READ_PIXELS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return CAPTURE_METHOD_NONE;
        else if ("HB-2000".equals(Build.MODEL) && "humaxdigital".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("Nexus 4".equals(Build.MODEL) && "LGE".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("Nexus 5".equals(Build.MODEL) && "LGE".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("AOSP on HammerHead".equals(Build.MODEL) && "LGE".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-02E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-03F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-04F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if("SH-01G".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if("SH-04G".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("P01MA".equals(Build.MODEL) && "asus".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("EMBT3C".equals(Build.MODEL) && "EPSON".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if (Build.VERSION.SDK_INT >= 19)
            return CAPTURE_METHOD_IMAGE_READER;
        else if ("SC-03D".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SC-06D".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SC-03E".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SCL21".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SC-04E".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-02D".equals(Build.MODEL) && "Sony Ericsson".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-03D".equals(Build.MODEL) && "Sony Ericsson".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-04D".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-05D".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-01E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-02E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-04E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-01F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SO-02F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-01E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-02E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-04E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-07D".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-09D".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-10D".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-06E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-01F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-07E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        else if ("SH-02F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
            return CAPTURE_METHOD_EGL_IMAGE;
        // Fallback for every device below API 19 that matched none of the pairs.
        return CAPTURE_METHOD_GL_READ_PIXELS;
    }

    /**
     * Constructor
     *
     * @param context         Life cycle is more long than CameraCaptureSession.<br>
     *                        Activity#getApplicationContext()
     * @param callback        Callback
     * @param preferredCaptureMethod Can be selected from "CAPTURE_METHOD_..."
     * @param gpuContext      Specify to share across other threads
     */
    public CameraCaptureSession(Context context, Callback callback, int preferredCaptureMethod, GpuContext gpuContext) {
        // Rejects NONE (-1). This means the auto-choosing constructors throw here on devices older
        // than ICE_CREAM_SANDWICH.
        if (preferredCaptureMethod < 0)
            throw new RuntimeException("Invalid captureMethod");
        // The thread is created and started here. The camera itself is not opened until open() is
        // called.
        mThread = new CameraThread(context, callback, preferredCaptureMethod, gpuContext);
        mThread.setName(TAG);
        mThread.start();
        // Blocks until run() has created the handler, so the send methods called right after
        // construction never see a null handler.
        mThread.waitUntilReady();
    }

    /**
     * Constructor
     *
     * @param context         Life cycle is more long than CameraCaptureSession.<br>
     *                        Activity#getApplicationContext()
     * @param callback        Callback
     * @param preferredCaptureMethod Can be selected from "CAPTURE_METHOD_..."
     */
    public CameraCaptureSession(Context context, Callback callback, int preferredCaptureMethod) {
        this(context, callback, preferredCaptureMethod, null);
    }

    /**
     * Constructor
     * Specify best capture method automatically.
     *
     * @param context  Life cycle is more long than CameraCaptureSession.<br>
     *                 Activity#getApplicationContext()
     * @param callback Callback
     */
    public CameraCaptureSession(Context context, Callback callback) {
        // chooseCaptureMethod is evaluated anew for each session, from the running device's Build
        // values.
        this(context, callback, chooseCaptureMethod(), null);
    }

    /**
     * Constructor
     * Specify best capture method automatically.
     *
     * @param context    Life cycle is more long than CameraCaptureSession.<br>
     *                   Activity#getApplicationContext()
     * @param callback   Callback
     * @param gpuContext Specify to share across other threads
     */
    public CameraCaptureSession(Context context, Callback callback, GpuContext gpuContext) {
        this(context, callback, chooseCaptureMethod(), gpuContext);
    }

    /**
     * @return selected capture method.
     */
    public int getCaptureMethod() {
        // Fixed for the whole life of the session once the thread is constructed.
        return mThread.getCaptureMethod();
    }

    /**
     * @return true if the selected capture method does not use glReadPixels.
     */
    public boolean isFaster() {
        // The EGLImage and ImageReader paths count as faster; GL_READ_PIXELS does not.
        int captureMethod = getCaptureMethod();
        return captureMethod == CAPTURE_METHOD_EGL_IMAGE || captureMethod == CAPTURE_METHOD_IMAGE_READER;
    }

    /**
     * Applies only to takePicture calls made after it.
     */
    public void setShutterSoundEnabled(boolean enabled) {
        mShutterSoundEnabled = enabled;
    }

    /**
     * @return internal Handler.
     */
    public Handler getHandler() {
        // The handler is bound to the camera thread's Looper, so anything posted to it runs
        // between camera messages, in order with them.
        return mThread.getHandler();
    }

    /**
     * Run Runnable on internal camera thread.
     *
     * @param runner Runnable to run.
     */
    public void runOnGLThread(Runnable runner) {
        // Runs between camera messages. Which EGL surface is current then depends on the last
        // operation; after stopPreview none is current, because releaseGl calls
        // makeCurrentNothing.
        getHandler().post(runner);
    }

    /**
     * Quit internal camera thread and wait for it to end.
     * Camera and GL resources are released when the thread ends.
     */
    public void quit() {
        if (mThread != null) {
            // The quit message queues behind any earlier messages, so those still run. Looper.quit
            // then drops whatever arrives after it.
            mThread.getHandler().sendQuit();
            try {
                // Waits until run() has finished its teardown: onRenderStop, camera release, GL
                // release and context release.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even when join was interrupted, so later calls become no-ops either way.
            mThread = null;
        }
    }

    /**
     * Open camera.
     *
     * @param cameraId (ex; 0, 1, ...)
     */
    public void open(int cameraId) {
        // Asynchronous. Success is reported as CAMERA_STATUS_OPEN, and failure through
        // Callback.onCameraOpenFailed.
        if (mThread != null)
            mThread.getHandler().sendOpen(cameraId);
    }

    /**
     * Release camera.
     *
     * @see #stopPreview()
     */
    public void release() {
        // Stops and releases the camera, the camera SurfaceTexture, the rendering surface and the
        // 1x1 offscreen surface. The preview's GL objects and Bitmap are only freed by stopPreview
        // or quit.
        if (mThread != null)
            mThread.getHandler().sendRelease();
    }

    /**
     * Start preview.
     * <p>The captured image send back asynchronously.</p>
     *
     * @param frameWidth  width of the rendered frame.
     * @param frameHeight height of the rendered frame.
     * @param scale       specify 1.0f to same camera captured scale.
     * @see jp.co.telvezo.graphics.camera.CameraCaptureSession.Callback#onCameraPreviewFrame(android.graphics.Bitmap)
     */
    public void startPreview(int frameWidth, int frameHeight, float scale) {
        // The scale is boxed into the message object and unboxed as a Float by the handler. The
        // request is ignored if the camera is not open or a preview is already running.
        if (mThread != null)
            mThread.getHandler().sendStartPreview(frameWidth, frameHeight, scale);
    }

    /**
     * Stop preview.
     */
    public void stopPreview() {
        // Besides stopping the camera preview, this frees every preview GL object and recycles the
        // preview Bitmap. The camera stays open, so startPreview can follow.
        if (mThread != null)
            mThread.getHandler().sendStopPreview();
    }

    /**
     * Call Camera#startPreview() and Start to accept preview callback.
     */

    public void resumePreview() {
        // Does nothing to the camera unless a preview was started and the camera is open. The
        // status is reported either way.
        if (mThread != null)
            mThread.getHandler().sendResumePreview();
    }

    /**
     * Call Camera#stopPreview() and Stop to accept preview callback.
     */
    public void pausePreview() {
        // Keeps the GL objects and Bitmap, unlike stopPreview, so resumePreview can continue with
        // the same setup.
        if (mThread != null)
            mThread.getHandler().sendPausePreview();
    }

    /**
     * Set the display orientation used for rendering and for the JPEG rotation.
     *
     * @param degrees the angle that the picture will be rotated clockwise. Valid<br>values are 0, 90, 180, and 270.
     *                Other values restore the default orientation.
     */
    public void setDisplayOrientation(int degrees) {
        // Takes effect on the next drawn frame and the next JPEG. startPreview resets it to the
        // device default, so it has to be set again after each start.
        if (mThread != null)
            mThread.getHandler().sendSetDisplayOrientation(degrees);
    }

    /**
     * Specify the drawing magnification of the preview
     *
     * @param percent 100 for same to camera image size.
     */
    public void setZoom(int percent) {
        // Stored as a ratio on the next draw: 100 gives 1.0f and 150 gives 1.5f when scaling the
        // camera image in the back framebuffer.
        if (mThread != null)
            mThread.getHandler().sendSetZoom(percent);
    }

    /**
     * Turn the torch on or off if the camera has one.
     *
     * @param isOn true to turn on
     */
    public void setTorch(boolean isOn) {
        // On the camera thread this does nothing unless CameraUtils.hasTorch reports a torch for
        // the open camera.
        mThread.getHandler().sendSetTorch(isOn);
    }

    /**
     * Take picture with auto focus after preview.
     */
    public void takePicture() {
        // Same as takePicture(true): focus first when the camera supports auto focus.
        takePicture(true);
    }

    /**
     * Take picture after preview.
     *
     * @param needsAutoFocus Focus if need.
     */
    public void takePicture(boolean needsAutoFocus) {
        // The current shutter-sound setting travels in arg1 and the focus flag in arg2.
        mThread.getHandler().sendTakePicture(mShutterSoundEnabled, needsAutoFocus);
    }

    /**
     * Set SurfaceTexture to rendering.
     *
     * @param surfaceTexture target surface or texture.
     * @param width          rendering width.
     * @param height         rendering height.
     */
    public void setRenderingTarget(SurfaceTexture surfaceTexture, int width, int height) {
        // A null target or a non-positive size releases the current rendering surface. Because
        // sending takes the rendering-target lock, the caller may wait briefly while the camera
        // thread draws a frame.
        mThread.getHandler().sendSetRenderingTarget(surfaceTexture, width, height);
    }

    /**
     * Set Callback for onRenderStart / onPostRender / onRenderStop.
     *
     * @param callback Callback
     */
    public void setRenderCallback(GpuRenderCallback callback) {
        // onRenderStart runs on the camera thread as soon as the message is handled, onPostRender
        // after each back-framebuffer draw, and onRenderStop at shutdown for whichever callback is
        // set then. Replacing a callback does not call onRenderStop on the old one.
        mThread.getHandler().sendSetRenderCallback(callback);
    }

    /**
     * Set Callback for camera status.
     *
     * @param callback Callback
     */
    public void setCameraStatusCallback(CameraStatusCallback callback) {
        // Applies to statuses reported after the message is handled; earlier events are not
        // replayed.
        mThread.getHandler().sendSetCameraStatusCallback(callback);
    }

    /**
     * Request redraw a texture to rendering target.
     */
    public void requestRender() {
        // Uses the uptime clock, so time spent in deep sleep does not count toward the 16 ms
        // window.
        long time = SystemClock.uptimeMillis();
        // Throttle render requests to about one per frame (16 ms).
        if (time - mRequestRenderTime >= 16) {
            // Dropped requests are not queued for later. With the last forwarded request at 100
            // ms, a call at 110 ms is dropped (10 < 16) and one at 120 ms is forwarded (20 >= 16).
            mRequestRenderTime = time;
            mThread.getHandler().sendRequestRender();
        }
    }

    /**
     * Created inside run() after Looper.prepare, so it is bound to the camera thread's looper.
     * Send methods may be called from any thread, but handleMessage always runs on the camera
     * thread. Holding the thread only through a WeakReference keeps the handler from keeping it
     * alive.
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
        /**
         * Internal only: sent by the camera SurfaceTexture's frame listener, never by a public
         * method.
         */
        private static final int MSG_FRAME_AVAILABLE = -2;
        private static final int MSG_SET_RENDERING_TARGET = 10;
        private static final int MSG_SET_POST_RENDER_CALLBACK = 11;
        private static final int MSG_REQUEST_RENDER = 12;
        private static final int MSG_SET_CAMERA_STATUS_CALLBACK = 13;

        private final WeakReference<CameraThread> mThread;

        /**
         * Held by the camera thread while it latches and draws a frame, and by callers while they
         * enqueue a new rendering target.
         */
        private Object renderingTargetLock = new Object();

        public CameraHandler(CameraThread thread) {
            mThread = new WeakReference<CameraThread>(thread);
        }

        public Object getRenderingTargetLock() {
            return renderingTargetLock;
        }

        public void sendQuit() {
            sendMessage(obtainMessage(MSG_QUIT));
        }

        public void sendOpen(int cameraId) {
            // The camera id travels in arg1; arg2 is unused.
            sendMessage(obtainMessage(MSG_OPEN, cameraId, 0));
        }

        public void sendRelease() {
            sendMessage(obtainMessage(MSG_RELEASE));
        }

        public void sendStartPreview(int frameWidth, int frameHeight, float scale) {
            // Width and height go in arg1 and arg2; the float scale is autoboxed into obj.
            sendMessage(obtainMessage(MSG_START_PREVIEW, frameWidth, frameHeight, scale));
        }

        public void sendStopPreview() {
            sendMessage(obtainMessage(MSG_STOP_PREVIEW));
        }

        public void sendResumePreview() {
            sendMessage(obtainMessage(MSG_RESUME_PREVIEW));
        }

        public void sendPausePreview() {
            sendMessage(obtainMessage(MSG_PAUSE_PREVIEW));
        }

        public void sendSetZoom(int percent) {
            sendMessage(obtainMessage(MSG_SET_ZOOM, percent, 0));
        }

        public void sendSetTorch(boolean isOn) {
            // Booleans are encoded as 1 or 0 in the int argument fields and decoded with != 0 in
            // handleMessage.
            sendMessage(obtainMessage(MSG_SET_TORCH, isOn ? 1 : 0, 0));
        }

        public void sendTakePicture(boolean needsSound, boolean needsAutoFocus) {
            sendMessage(obtainMessage(MSG_TAKE_PICTURE, needsSound ? 1 : 0, needsAutoFocus ? 1 : 0));
        }

        public void sendSetDisplayOrientation(int degrees) {
            sendMessage(obtainMessage(MSG_SET_DISPLAY_ORIENTATION, degrees, 0));
        }

        public void sendFrameAvailable() {
            // Moves the frame notification from the SurfaceTexture listener's thread onto the
            // camera thread, where the GL context lives.
            sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
        }

        public void sendSetRenderingTarget(SurfaceTexture surfaceTexture, int width, int height) {
            // Enqueueing under the lock means a caller cannot post a new target while a frame is
            // being latched and drawn.
            synchronized (getRenderingTargetLock()) {
                sendMessage(obtainMessage(MSG_SET_RENDERING_TARGET, width, height, surfaceTexture));
            }
        }

        public void sendSetRenderCallback(GpuRenderCallback callback) {
            sendMessage(obtainMessage(MSG_SET_POST_RENDER_CALLBACK, callback));
        }

        public void sendRequestRender() {
            sendMessage(obtainMessage(MSG_REQUEST_RENDER));
        }

        public void sendSetCameraStatusCallback(CameraStatusCallback callback) {
            sendMessage(obtainMessage(MSG_SET_CAMERA_STATUS_CALLBACK, callback));
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns null once the thread object has been garbage-collected; messages are then
            // only logged.
            CameraThread thread = mThread.get();
            if (thread == null) {
                LOGD("thread is already null.");
                return;
            }

            switch (msg.what) {
                case MSG_QUIT:
                    thread.quit();
                    break;
                case MSG_OPEN:
                    thread.openCamera(msg.arg1);
                    break;
                case MSG_RELEASE:
                    thread.releaseCamera();
                    break;
                case MSG_START_PREVIEW:
                    // Unboxes the Float that sendStartPreview stored in obj.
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
                    thread.setTorch(msg.arg1 != 0);
                    break;
                case MSG_TAKE_PICTURE:
                    thread.takePicture(msg.arg1 != 0, msg.arg2 != 0);
                    break;
                case MSG_SET_DISPLAY_ORIENTATION:
                    thread.setDisplayOrientation(msg.arg1);
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Latches the newest camera image and redraws every output.
                    thread.frameAvailable();
                    break;
                case MSG_SET_RENDERING_TARGET:
                    // The target arrives in obj and the size in arg1 and arg2, as packed by
                    // sendSetRenderingTarget.
                    thread.setRenderingTarget((SurfaceTexture) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_SET_POST_RENDER_CALLBACK:
                    thread.setRenderCallback((GpuRenderCallback) msg.obj);
                    break;
                case MSG_REQUEST_RENDER:
                    // Redraws the last latched camera texture while a preview runs. Unlike
                    // MSG_FRAME_AVAILABLE, it neither latches a new frame nor takes the rendering
                    // target lock.
                    if (thread.isPreviewStarted()) {
                        thread.draw();
                    }
                    break;
                case MSG_SET_CAMERA_STATUS_CALLBACK:
                    // Stores the status callback on the thread; it is used by every status report
                    // that follows.
                    thread.setCameraCaptureCallback((CameraStatusCallback) msg.obj);
                    break;
                default:
                    // Reached only by a code none of the send methods produces.
                    LOGD("Unknown message (%d)", msg.what);
                    break;
            }
        }
    }

    /**
     * Owns the camera and every GL object. Apart from the constructor, getCaptureMethod,
     * waitUntilReady and getHandler, its methods run only on this thread, reached through
     * CameraHandler messages or listeners posted to its handler. Its fields need no locking for
     * that reason.
     */
    private static class CameraThread extends Thread {
        /**
         * Static and shared by all instances. These are the unrotated coordinates used whenever
         * the back framebuffer is copied to another output.
         */
        private static final FloatBuffer sTextureCoords = GpuUtils.getDefaultImageVertices();

        /**
         * Guards mReady for the start handshake between the constructor and run().
         */
        private final Object mStartLock = new Object();
        private boolean mReady = false;
        /**
         * Assigned in run() before mReady is set, so it is non-null once waitUntilReady returns.
         */
        private CameraHandler mHandler;
        private final Callback mCallback;
        private final WindowManager mWM;
        /**
         * Non-null only between a successful openCamera and releaseCamera.
         */
        private Camera mCamera;
        private int mCameraId;
        private int mSizePercent = 100;
        /**
         * Allocated by startPreviewImpl and recycled by releaseGl. On the EGL path copyInto's
         * return value replaces it.
         */
        private Bitmap mBitmap = null;
        private final int mCaptureMethod;
        /**
         * Set only on the EGL_IMAGE path. Like mOffscreenSurface and mWindowSurface, its presence
         * marks a preview as started.
         */
        private EGLImage mImage = null;
        /**
         * Bitmap-sized target of the EGL_IMAGE path. Its texture is the one backing mImage.
         */
        private GpuFramebuffer mFramebuffer;
        /**
         * Frame-sized intermediate holding the rotated, scaled camera image. Every output copies
         * from it.
         */
        private GpuFramebuffer mBackFramebuffer;
        /**
         * Format passed to glReadPixels and to the pixel copy on the GL_READ_PIXELS path: GL_BGRA
         * or GL_RGBA.
         */
        private int mColorFormat;
        /**
         * The camera writes preview frames into this; it is backed by the OES texture in mTexture.
         */
        private SurfaceTexture mCameraTexture;
        private GpuOesTexture mTexture;
        /**
         * Built with the flag true and used to draw the camera's OES texture. mProgram draws the
         * back framebuffer's texture to the other outputs.
         */
        private GpuSimpleProgram mTextureProgram;
        private GpuSimpleProgram mProgram;
        /**
         * Bitmap-sized pbuffer for the GL_READ_PIXELS path.
         */
        private GpuOffscreenSurface mOffscreenSurface;
        /**
         * EGL surface over the ImageReader's Surface on the IMAGE_READER path.
         */
        private GpuWindowSurface mWindowSurface;
        private int mDisplayOrientation;
        /**
         * Orientation computed for the current camera at each startPreview. setDisplayOrientation
         * falls back to it for values that are not multiples of 90.
         */
        private int mDisplayOrientationDefault;
        /**
         * Preview size read right after configuration. Width and height are swapped for rotated
         * drawing.
         */
        private int mCameraPreviewWidth;
        private int mCameraPreviewHeight;
        private boolean mIsFrontFacing;
        /**
         * Non-null while a JPEG is pending, which keeps overlapping picture requests out.
         */
        private Camera.PictureCallback mJpegPictureCallback;
        private Camera.AutoFocusCallback mAutoFocusCallback;

        /**
         * Direct buffer of 4 bytes per Bitmap pixel for glReadPixels, e.g. 320x240 gives 307200
         * bytes.
         */
        private ByteBuffer mBuffer;
        private ImageReader mImageReader;
        /**
         * Last valid rendering target, kept so startPreview can attach it again after
         * releaseCamera dropped the surface.
         */
        private SurfaceTexture mSurfaceTexture;
        private GpuWindowSurface mRenderingSurface;
        /**
         * Orthographic projection mapping 0..width and 0..height to clip space, recomputed on each
         * valid setRenderingTarget.
         */
        private float[] mRenderingProjectionMatrix = new float[16];
        private int mRenderingWidth;
        private int mRenderingHeight;

        private GpuRenderCallback mRenderCallback;
        private CameraStatusCallback mCameraStatusCallback;
        /**
         * A 1x1 surface that gives the context something to be current on before any preview
         * surface exists. releaseCamera frees it, and preStart creates it again when needed.
         */
        private GpuOffscreenSurface mGpuOffscreenSurface;
        /**
         * Either supplied by the caller to share objects across threads, or created in run(). In
         * both cases it is released when the loop ends.
         */
        private GpuContext mGpuContext;

        public CameraThread(Context context, Callback callback, int captureMethod, GpuContext gpuContext) {
            mCallback = callback;
            mCaptureMethod = captureMethod;
            // The context is used only here, to get the WindowManager that is later used to
            // compute the display orientation.
            mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mGpuContext = gpuContext;
        }

        public int getCaptureMethod() {
            return mCaptureMethod;
        }

        /**
         * Needs a current GL context; it returns the first value written by glGetIntegerv.
         */
        private int glGetInteger(int name) {
            int[] value = new int[1];
            GLES20.glGetIntegerv(name, value, 0);
            return value[0];
        }

        /**
         * Does nothing if the 1x1 surface already exists. Otherwise it creates it and makes it
         * current, so later GL calls have a context.
         */
        private void preStart() {
            if (mGpuOffscreenSurface == null) {
                mGpuOffscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
                mGpuOffscreenSurface.makeCurrent();
            }
        }

        @Override
        public void run() {
            // Must run before the CameraHandler is created so that the handler binds to this
            // thread's looper.
            Looper.prepare();
            int flags = 0;
            // This flag value is passed only when the thread creates its own GpuContext; a
            // supplied context is used as is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                flags = 3;
            if (mGpuContext == null)
                mGpuContext = new GpuContext(null, flags);
            // Done before publishing the handler, so the first messages already find a current
            // context.
            preStart();

            mHandler = new CameraHandler(this);
            // Publishes readiness only after mHandler is assigned. notify wakes the constructor
            // blocked in waitUntilReady.
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify();
            }
            LOGD("loop start.");
            // Blocks here, handling messages, until quit() calls Looper.quit.
            Looper.loop();
            LOGD("loop done.");

            // Teardown order matters: onRenderStop first, then the camera, then the GL objects,
            // whose release ends with makeCurrentNothing on the context, and the context last.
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

        private void waitUntilReady() {
            synchronized (mStartLock) {
                // The loop guards against spurious wake-ups. An interrupt is printed and waiting
                // continues until mReady is true.
                while (!mReady) {
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private CameraHandler getHandler() {
            return mHandler;
        }

        private void quit() {
            LOGD("quit");
            // Looper.quit lets this message finish, then stops the loop without delivering any
            // messages still queued.
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
            // QUIT is reported before the teardown in run(). The RELEASE status from releaseCamera
            // comes after it.
            if (null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_QUIT);
            }
        }

        private void openCamera(int cameraId) {
            // A second open is ignored without any callback, even for a different camera id.
            if (mCamera != null) {
                LOGD("camera is already opened.");
                return;
            }

            Camera camera = null;
            try {
                // Camera.open throws RuntimeException when the camera is in use or cannot be
                // reached. The failure goes to the callback, and mCamera stays null.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                e.printStackTrace();
                mCallback.onCameraOpenFailed(e);
                return;
            }

            if (camera == null) {
                mCallback.onCameraOpenFailed(new RuntimeException("Camera#open() failed."));
                return;
            }

            // The callback edits the device's current parameters, which are then applied in one
            // call.
            Camera.Parameters parameters = camera.getParameters();
            mCallback.onCameraConfigure(parameters);
            try {
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                // The camera is released before reporting, so a rejected configuration leaves
                // nothing open.
                camera.release();
                mCallback.onCameraOpenFailed(e);
                return;
            }

            // Assigned only after every step succeeded, so mCamera is never a half-configured
            // camera.
            mCameraId = cameraId;
            mCamera = camera;

            // Read from the parameters as the callback left them, which is the size the camera was
            // configured with.
            Camera.Size size = parameters.getPreviewSize();
            mCameraPreviewWidth = size.width;
            mCameraPreviewHeight = size.height;
            if (null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_OPEN);
            }
        }

        /**
         * Each step is null-checked, so this can run repeatedly, as run()'s teardown does. RELEASE
         * is reported even when no camera was open.
         */
        private void releaseCamera() {
            if (mCamera != null) {
                // The preview is stopped before the camera is released.
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            if (mCameraTexture != null) {
                mCameraTexture.release();
                mCameraTexture = null;
            }
            if (mRenderingSurface != null) {
                mRenderingSurface.release();
                mRenderingSurface = null;
            }
            // After this the context has no 1x1 surface until preStart runs again, which
            // setRenderingTarget does.
            if (mGpuOffscreenSurface != null) {
                mGpuOffscreenSurface.release();
                mGpuOffscreenSurface  = null;
            }
            if(null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_RELEASE);
            }
        }

        /**
         * True when an output surface of any capture method exists: mOffscreenSurface, mImage or
         * mWindowSurface, depending on the method.
         */
        private boolean isPreviewStarted() {
            return mOffscreenSurface != null || mImage != null || mWindowSurface != null;
        }

        private void startPreview(int frameWidth, int frameHeight, float scale) {
            if (mCamera == null) {
                LOGD("camera is not opened.");
            } else if (isPreviewStarted()) {
                LOGD("preview is already started.");
            } else {
                // Attaches a target that was set earlier again, re-creating the rendering surface
                // if releaseCamera had released it.
                if (mSurfaceTexture != null) {
                    setRenderingTarget(mSurfaceTexture, mRenderingWidth, mRenderingHeight);
                }
                // A temporary 1x1 surface is made current so that startPreviewImpl can create GL
                // objects; it is released once they exist.
                final GpuOffscreenSurface surface = new GpuOffscreenSurface(mGpuContext, 1, 1);
                surface.makeCurrent();
                startPreviewImpl(frameWidth, frameHeight, scale);
                surface.release();
            }
        }

        private void startPreviewImpl(int frameWidth, int frameHeight, float scale) {

            // create texture
            mBackFramebuffer = new GpuFramebuffer(frameWidth, frameHeight);
            mProgram = new GpuSimpleProgram();
            // Clearing the two low bits rounds down to a multiple of 4. A 642x481 frame at scale
            // 0.5 gives 321 -> 320 and 240 -> 240.
            int width = (int) (frameWidth * scale) & ~3;
            int height = (int) (frameHeight * scale) & ~3;
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mTexture = new GpuOesTexture();
            mTextureProgram = new GpuSimpleProgram(true);
            // Replaces any camera SurfaceTexture left from an earlier start.
            if (mCameraTexture != null) {
                mCameraTexture.release();
            }
            mCameraTexture = new SurfaceTexture(mTexture.getName());

            // SurfaceTexture may call this on any thread, so it only posts a message.
            // updateTexImage then runs on the camera thread, which has the context.
            mCameraTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    mHandler.sendFrameAvailable();
                }
            });

            if (mCaptureMethod == CAPTURE_METHOD_GL_READ_PIXELS) {
                // The pbuffer is made current here; the glGetInteger queries below need a current
                // context.
                mOffscreenSurface = new GpuOffscreenSurface(mGpuContext, width, height);
                mOffscreenSurface.makeCurrent();
                mBuffer = ByteBuffer.allocateDirect(width * height * 4);
                mBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // determine color format
                final int GL_IMPLEMENTATION_COLOR_READ_FORMAT = 0x8B9B;
                final int GL_IMPLEMENTATION_COLOR_READ_TYPE = 0x8B9A;
                final int GL_BGRA = 0x80E1;
                // Asks the driver for its preferred read format. BGRA is used only when it comes
                // with unsigned bytes; otherwise RGBA, which GLES2 always accepts with unsigned
                // bytes.
                int format = glGetInteger(GL_IMPLEMENTATION_COLOR_READ_FORMAT);
                int type = glGetInteger(GL_IMPLEMENTATION_COLOR_READ_TYPE);
                if (format == GL_BGRA && type == GLES20.GL_UNSIGNED_BYTE)
                    mColorFormat = GL_BGRA;
                else
                    mColorFormat = GLES20.GL_RGBA;
            } else if (mCaptureMethod == CAPTURE_METHOD_EGL_IMAGE) {
                mFramebuffer = new GpuFramebuffer(width, height);
                // The EGLImage ties a GraphicBuffer to the framebuffer's texture, so drawing into
                // mFramebuffer fills memory that copyInto can read without glReadPixels.
                GraphicBuffer buffer = GraphicBuffer.createForReadFromTextureRGBA(width, height);
                mImage = new EGLImage(buffer, mFramebuffer.getTextureName());
            } else if (mCaptureMethod == CAPTURE_METHOD_IMAGE_READER) {
                // Holds at most 2 images. Its Surface is wrapped by mWindowSurface below, so each
                // swapBuffers in draw() queues a frame that arrives here.
                mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = null;
                        try {
                            // acquireLatestImage skips older queued images and returns only the
                            // newest, or null if none.
                            image = reader.acquireLatestImage();
                        } catch (UnsupportedOperationException e) {
                            // If the reader is gone or already RGBX, the failure is rethrown.
                            // Otherwise the reader is rebuilt once with RGBX, the same size and
                            // this listener. A new window surface is made current on it, and the
                            // old reader is detached and closed. The frame that failed is dropped.
                            if (mImageReader == null || mImageReader.getImageFormat() != PixelFormat.RGBA_8888) {
                                Log.e(TAG, "ImageReader failed to load image.");
                                throw new RuntimeException(e);
                            }
                            Log.w(TAG, "ImageReader failed to load image for RGBA. Retry load image with RGBX.");
                            if (mWindowSurface != null) {
                                mWindowSurface.release();
                            }
                            // The right-hand side reads the old reader's size before the field is
                            // replaced.
                            mImageReader = ImageReader.newInstance(mImageReader.getWidth(), mImageReader.getHeight(), PixelFormat.RGBX_8888, 2);
                            mImageReader.setOnImageAvailableListener(this, mHandler);
                            mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
                            mWindowSurface.makeCurrent();
                            reader.setOnImageAvailableListener(null, null);
                            reader.close();
                            return;
                        }
                        if (image != null) {
                            try {
                                int frameWidth = image.getWidth();
                                int frameHeight = image.getHeight();
                                Image.Plane plane = image.getPlanes()[0];
                                ByteBuffer pixels = plane.getBuffer();
                                // Rows may be padded, so the plane's row stride rather than width
                                // * 4 is passed to the copy.
                                int stride = plane.getRowStride();
                                // Frames whose size does not match the current Bitmap, or that
                                // arrive after it was released, are skipped without a callback.
                                if (mBitmap != null && mBitmap.getWidth() == frameWidth && mBitmap.getHeight() == frameHeight) {
                                    BitmapUtils.copyPixelsToBitmap(mBitmap, pixels, stride, true, GLES20.GL_RGBA);
                                    mCallback.onCameraPreviewFrame(mBitmap);
                                }
                            } finally {
                                // Always closed, even when skipped or when the callback throws.
                                // Otherwise the 2-image pool fills and the reader stalls.
                                image.close();
                            }
                        }
                    }
                }, mHandler);
                mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
                mWindowSurface.makeCurrent();
            }
            // Frame-size viewport for the first draw into the back framebuffer; draw() sets its
            // own viewport for each output anyway.
            GLES20.glViewport(0, 0, frameWidth, frameHeight);

            // set camera texture
            mDisplayOrientationDefault = CameraUtils.getDisplayOrientation(mCameraId, mWM);
            mDisplayOrientation = mDisplayOrientationDefault;
            mIsFrontFacing = CameraUtils.isFacingCamera(mCameraId);

            try {
                // The camera writes into mCameraTexture from here on, and each frame triggers the
                // frame-available listener.
                mCamera.setPreviewTexture(mCameraTexture);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mCamera.startPreview();

            if (null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_START_PREVIEW);
            }
        }

        private void stopPreview() {
            if (isPreviewStarted() && mCamera != null) {
                // The camera is touched only when a preview runs. releaseGl below runs either way
                // and leaves no surface current.
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
            }
            releaseGl();
            if(null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_STOP_PREVIEW);
            }
        }

        private void resumePreview() {
            if (isPreviewStarted() && mCamera != null) {
                // The GL objects from startPreview are still there, so frames resume into the same
                // texture.
                mCamera.startPreview();
            }
            if (null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_RESUME_PREVIEW);
            }
        }

        private void pausePreview() {
            if (isPreviewStarted() && mCamera != null) {
                mCamera.stopPreview();
            }
            if (null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_PAUSE_PREVIEW);
            }
        }

        private void setZoom(int percent) {
            // Only stored; the next back-framebuffer draw divides it by 100.
            mSizePercent = percent;
        }

        private void setTorch(boolean isOn) {
            if (CameraUtils.hasTorch(mCamera)) {
                if (isOn)
                    CameraUtils.turnOnLight(mCamera);
                else
                    CameraUtils.turnOffLight(mCamera);
            }
        }

        private void takePicture(boolean needsSound, boolean needsAutoFocus) {
            // The camera must be open; the focus path is taken only when requested and
            // CameraUtils.hasAutoFocus allows it.
            Camera.Parameters params = mCamera.getParameters();
            boolean needAutoFocusFeature = CameraUtils.hasAutoFocus(params);
            if (needsAutoFocus && needAutoFocusFeature)
                takePictureOnFocus(needsSound);
            else
                takePictureNow(needsSound);
            // TAKE_PICTURE is reported when the request is issued, not when the JPEG arrives.
            if (null != mCameraStatusCallback) {
                mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_TAKE_PICTURE);
            }

        }

        private void setDisplayOrientation(int degrees) {
            // Any multiple of 90 is stored as given, including 360 or -90. Anything else, such as
            // 45, falls back to the orientation computed at startPreview.
            if (degrees % 90 == 0)
                mDisplayOrientation = degrees;
            else
                mDisplayOrientation = mDisplayOrientationDefault;
        }

        /**
         * Empty. It is passed to Camera.takePicture only when a shutter sound is requested, and
         * null otherwise.
         */
        private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };

        private void takePictureNow(final boolean needsSound) {
            // The pending JPEG callback acts as the in-progress flag; a second request is dropped
            // with a warning.
            if (mJpegPictureCallback != null) {
                Log.w(TAG, "already taking picture now.");
                return;
            }

            mJpegPictureCallback = new Camera.PictureCallback() {
                private int getJpegOrientation(int orientation) {
                    // Mirrors the angle for a front-facing camera: 90 becomes 270, 270 becomes 90,
                    // and 0 becomes 360, which is not wrapped to 0.
                    return mIsFrontFacing ? (360 - orientation) : orientation;
                }

                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        int rotation = getJpegOrientation(mDisplayOrientation);
                        mCallback.onCameraJpegPicture(rotation, data);
                    } finally {
                        // Cleared in finally so a throwing callback still lets the next picture be
                        // taken.
                        mJpegPictureCallback = null;
                    }
                }
            };
            // Only the JPEG callback is supplied; the raw image callback is null.
            mCamera.takePicture(needsSound ? mShutterCallback : null, null, mJpegPictureCallback);
        }

        private void takePictureOnFocus(final boolean needsSound) {
            // The pending focus callback guards against overlapping focus-then-shoot requests.
            if (mAutoFocusCallback != null) {
                Log.w(TAG, "already taking picture now.");
                return;
            }

            mAutoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    try {
                        // The result is reported first. When focus failed, no picture is taken and
                        // only the guard is cleared.
                        mCallback.onCameraAutoFocus(success);

                        if (success) {
                            mCamera.autoFocus(null);
                            takePictureNow(needsSound);
                        }
                    } finally {
                        mAutoFocusCallback = null;
                    }
                }
            };
            mCamera.autoFocus(mAutoFocusCallback);
        }

        private void frameAvailable() {
            // Holding the lock keeps other threads from enqueueing a new rendering target while
            // this frame is latched and drawn.
            synchronized (mHandler.getRenderingTargetLock()) {
                if (isPreviewStarted()) {
                    // Latches the newest camera image into mTexture; draw() then samples it.
                    mCameraTexture.updateTexImage();
                    draw();
                }
            }
        }

        private void setRenderingTarget(SurfaceTexture surfaceTexture, int width, int height) {
            // An invalid target, meaning null or a non-positive size, clears the stored target and
            // releases the rendering surface. The second check then does nothing.
            if (surfaceTexture == null || width <= 0 || height <= 0) {
                mSurfaceTexture = null;
                if (mRenderingSurface != null) {
                    Log.d(TAG, "release rendering surface...");
                    mRenderingSurface.release();
                    mRenderingSurface = null;
                }
            }
            if (surfaceTexture != null && width > 0 && height > 0) {
                // Makes sure a surface is current before the window surface is created.
                preStart();
                mSurfaceTexture = surfaceTexture;
                // When a rendering surface already exists, only the stored size is updated and the
                // existing surface is kept.
                if (mRenderingSurface == null) {
                    Log.d(TAG, String.format("create rendering surface(%dx%d)...", width, height));
                    mRenderingSurface = new GpuWindowSurface(mGpuContext, mSurfaceTexture);
                } else
                    Log.d(TAG, String.format("change rendering size(%dx%d)...", width, height));
                mRenderingWidth = width;
                mRenderingHeight = height;
                // For a 1080x1920 target, x from 0 to 1080 and y from 0 to 1920 map to -1..1.
                Matrix.orthoM(mRenderingProjectionMatrix, 0, 0, width, 0, height, -1f, 1f);
            }
        }

        private void setRenderCallback(GpuRenderCallback callback) {
            mRenderCallback = callback;
            if (mRenderCallback != null) {
                // onRenderStart runs immediately, on the camera thread.
                mRenderCallback.onRenderStart();
            }
        }

        private void setCameraCaptureCallback(CameraStatusCallback callback) {
            mCameraStatusCallback = callback;
        }

        private void releaseGl() {
            // Each release is null-checked and the field cleared, so this can run more than once,
            // from stopPreview and from run()'s teardown.
            GpuUtils.checkGlError("releaseGl start");
            if (mWindowSurface != null) {
                mWindowSurface.release();
                mWindowSurface = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            if (mImage != null) {
                mImage.close();
                mImage = null;
            }
            if (mFramebuffer != null) {
                mFramebuffer.close();
                mFramebuffer = null;
            }
            if (mBuffer != null) {
                mBuffer.clear();
                mBuffer = null;
            }
            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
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
                // Recycling makes any Bitmap a callback still holds unusable.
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
            // Leaves no surface current, so GL work after this needs a surface made current first.
            mGpuContext.makeCurrentNothing();
        }

        private void renderToBackFramebuffer() {
            GpuUtils.checkGlError("draw start (back)");
            int width = mBackFramebuffer.getWidth();
            int height = mBackFramebuffer.getHeight();
            // Viewport and framebuffer match the frame size chosen at startPreview.
            GLES20.glViewport(0, 0, width, height);
            mBackFramebuffer.bind();
            GpuUtils.clearColorBuffer();
            GpuRotationMode rotMode = GpuRotationMode.fromDisplayOrientation(mDisplayOrientation, mIsFrontFacing);
            // When the rotation turns the image by 90 or 270 degrees, the preview's width and
            // height are swapped, so a 640x480 preview at 90 degrees is fitted as 480x640.
            int srcWidth = rotMode.needsSwapWidthAndHeight() ? mCameraPreviewHeight : mCameraPreviewWidth;
            int srcHeight = rotMode.needsSwapWidthAndHeight() ? mCameraPreviewWidth : mCameraPreviewHeight;
            float ratio = mSizePercent / 100.0f;
            // Fits the source into the framebuffer keeping its aspect ratio and filling it, then
            // scales by the zoom ratio.
            FloatBuffer vertices = GpuUtils.createVerticesWithPreserveAspectRatioAndFill(width, height, srcWidth, srcHeight, ratio);
            FloatBuffer texCoordinates = rotMode.getTextureCoordinatesFloatBuffer();
            // Samples the OES camera texture with the rotation's texture coordinates.
            mTextureProgram.render(mTexture.getName(), vertices, texCoordinates);
            if (mRenderCallback != null) {
                // Runs while the back framebuffer is still bound, so anything it draws becomes
                // part of every output.
                mRenderCallback.onPostRender(width, height);
            }
            GLES20.glFinish(); // wait for flush pipeline before render rendering surface.
            mBackFramebuffer.unbind();
            GpuUtils.checkGlError("draw done (back)");
        }

        /**
         * for mRenderingSurface
         * <p/>
         * 1st : OES Texture
         * to : Back-Framebuffer
         * <p/>
         * 2nd : Back-Framebuffer
         * to : Rendering-Surface
         * <p/>
         * 3rd : Back-Framebuffer
         * to : Back-Surface (Bitmap)
         */
        private void renderToRenderingSurface() {
            // Skipped when no valid target is set; the other outputs are still produced.
            if (mRenderingSurface != null && mRenderingWidth > 0 && mRenderingHeight > 0) {
                GpuUtils.checkGlError("draw start (rendering)");
                int width = mRenderingWidth;
                int height = mRenderingHeight;
                GLES20.glViewport(0, 0, width, height);
                mRenderingSurface.makeCurrent();
                GpuUtils.clearColorBuffer();
                // Fits the back framebuffer into the target's size with the aspect ratio kept and
                // the area filled.
                FloatBuffer vertices = createVertices(width, height);
                mProgram.render(mBackFramebuffer.getTextureName(), vertices, sTextureCoords);
                // Presents the frame on the caller's SurfaceTexture.
                mRenderingSurface.swapBuffers();
                GpuUtils.checkGlError("draw done (rendering)");
            }
        }

        /**
         * Callers invoke this only while a preview runs. The back framebuffer is drawn first
         * because every later copy samples it.
         */
        private void draw() {
            renderToBackFramebuffer();
            renderToRenderingSurface();
            // Every capture output uses the Bitmap's size, not the frame size.
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            GLES20.glViewport(0, 0, width, height);
            if (mCaptureMethod == CAPTURE_METHOD_GL_READ_PIXELS) {
                GpuUtils.checkGlError("draw start (off)");
                mOffscreenSurface.makeCurrent();
                GpuUtils.clearColorBuffer();
                FloatBuffer vertices = createVertices(width, height);
                mProgram.render(mBackFramebuffer.getTextureName(), vertices, sTextureCoords);
                mOffscreenSurface.swapBuffers();
                GpuUtils.checkGlError("draw done (off)");
                // The pbuffer is still current, so glReadPixels in captureTexture reads what was
                // just drawn.
                captureTexture();
            } else if (mCaptureMethod == CAPTURE_METHOD_EGL_IMAGE) {
                mFramebuffer.bind();
                GpuUtils.clearColorBuffer();
                FloatBuffer vertices = createVertices(width, height);
                mProgram.render(mBackFramebuffer.getTextureName(), vertices, sTextureCoords);
                // GPU writes must finish before copyInto reads the GraphicBuffer.
                GLES20.glFinish(); // wait for flush pipeline
                // copyInto's result replaces mBitmap, so the Bitmap handed to the callback is the
                // one that was filled.
                mBitmap = mImage.copyInto(mBitmap, true);
                mFramebuffer.unbind();
                mCallback.onCameraPreviewFrame(mBitmap);
            } else if (mCaptureMethod == CAPTURE_METHOD_IMAGE_READER) {
                GpuUtils.checkGlError("draw start (surface)");
                mWindowSurface.makeCurrent();
                GpuUtils.clearColorBuffer();
                FloatBuffer vertices = createVertices(width, height);
                mProgram.render(mBackFramebuffer.getTextureName(), vertices, sTextureCoords);
                // Queues the frame to the ImageReader. The Bitmap callback comes later, from its
                // image listener, not from here.
                mWindowSurface.swapBuffers();
                GpuUtils.checkGlError("draw done (surface)");
            }
        }

        private FloatBuffer createVertices(int width, int height) {
            // Scale for fitting the back framebuffer into a width x height output with the aspect
            // ratio kept.
            PointF scale = GpuFillMode.PreserveAspectRatioAndFill.getScale(width,
                    height,
                    mBackFramebuffer.getWidth(),
                    mBackFramebuffer.getHeight());
            return GpuUtils.createVertices(scale.x, scale.y);
        }

        private void captureTexture() {
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            // Rewound before the read so pixels are written from the start of the buffer, and
            // again after so the copy reads from the start.
            mBuffer.rewind();
            GLES20.glReadPixels(0, 0, w, h, mColorFormat, GLES20.GL_UNSIGNED_BYTE, mBuffer);
            GpuUtils.checkGlError("glReadPixels");
            mBuffer.rewind();
            // Rows are tightly packed at 4 bytes per pixel, so a 320-pixel-wide Bitmap uses a
            // 1280-byte stride.
            BitmapUtils.copyPixelsToBitmap(mBitmap, mBuffer, w * 4, false, mColorFormat);
            mCallback.onCameraPreviewFrame(mBitmap);
        }
    }

    /**
     * Formats with String.format on every call, so fmt must match args.
     */
    private static void LOGD(String fmt, Object... args) {
        Log.d(TAG, String.format(fmt, args));
    }
}
