/*
 * Base activity that runs a camera capture session and exposes it as an RTC video capturer, with
 * size and frame-rate limits taken from a CPU score. onCreate builds VideoPerformance from
 * CpuInfo.computePerformanceScore, whose maxPixels caps preview size and whose maxFps sets the
 * capture interval. Three anonymous adapters keep a back reference to this activity and forward
 * calls to overridable methods, so subclasses override those hooks instead of the interfaces.
 * mCameraCaptureSession is never created here, so a subclass must assign it before openCamera or
 * any preview method runs.
 */
package jp.co.telvezo.redhorse.multiEP;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import jp.co.telvezo.graphics.camera.CameraCaptureSession;
import jp.co.telvezo.graphics.camera.CameraUtils;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal;
import jp.co.telvezo.orcp1.common.RtcVideoFormat;
import jp.co.telvezo.redhorse.gadget.CustomActivity;
import jp.co.telvezo.redhorse.util.DeviceUtils;

abstract public class RemoteConnectionActivityBase extends CustomActivity {
    private static final String TAG = "RemoteConnectionActivityBase";

    /**
     * Assigned by subclasses; openCamera, getPreviewScale and the preview methods use it without a
     * null check.
     */
    protected CameraCaptureSession mCameraCaptureSession;
    /**
     * Signal given by the RTC side on start; whether it is non-null is the capturer's running
     * state.
     */
    protected RtcVideoCaptureSignal mSignal;
    protected VideoPerformance mVideoPerformance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Computed once per creation, and reading sysfs each time.
        mVideoPerformance = new VideoPerformance(CpuInfo.computePerformanceScore());
    }

    @Override
    protected void onDestroy()
    {
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.quit();
            mCameraCaptureSession = null;
        }

        super.onDestroy();
    }

    /**
     * init(this) runs during field initialization and binds the back reference before any callback
     * can arrive.
     */
    protected CameraCaptureSession.CameraStatusCallback mCameraStatusCallback = new CameraCaptureSession.CameraStatusCallback() {
        private RemoteConnectionActivityBase activity;
        @Override
        public void onCameraStatus(int event) {
            Log.d(TAG, String.format("onCameraStatus: %d", event));
            activity.onCameraStatus(event);
        }
        public CameraCaptureSession.CameraStatusCallback init(RemoteConnectionActivityBase a) {
            activity = a;
            return this;
        }
    }.init(this);

    protected void onCameraStatus(int event) {
    }

    protected CameraCaptureSession.Callback mCameraCaptureSessionCallback = new CameraCaptureSession.Callback() {
        private RemoteConnectionActivityBase activity;

        @Override
        public void onCameraOpenFailed(Exception e) {
            Log.d(TAG, "onCameraOpenFailed");
            e.printStackTrace();
            activity.onCameraOpenFailed(e);
        }

        @Override
        public void onCameraConfigure(Camera.Parameters params) {
            Log.d(TAG, "onCameraConfigure(): " + params.flatten());
            // Unless DeviceUtils.isTelepathyJapan() is true, continuous video focus is preferred,
            // then continuous picture focus; if neither is supported, the focus mode is left
            // unchanged.
            if (!DeviceUtils.isTelepathyJapan()) {
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }
            // The subclass hook runs after the focus choice, so it can still override it.
            activity.onCameraConfigure(params);
        }

        @Override
        public void onCameraPreviewFrame(Bitmap bitmap) {
            activity.onCameraPreviewFrame(bitmap);
        }

        @Override
        public void onCameraAutoFocus(boolean success) {
            activity.onCameraAutoFocus(success);
        }

        @Override
        public void onCameraJpegPicture(int rotation, byte[] jpeg) {
            activity.onCameraJpegPicture(rotation, jpeg);
        }

        public CameraCaptureSession.Callback set(RemoteConnectionActivityBase a) {
            activity = a;
            return this;
        }
    }.set(this);

    protected boolean mUseBackCamera = false;

    public void onCameraOpenFailed(Exception e) {
    }

    public void onCameraAutoFocus(boolean success) {
    }

    public void onCameraConfigure(Camera.Parameters params) {
    }

    public void onCameraPreviewFrame(Bitmap bitmap) {
    }

    public void onCameraJpegPicture(int rotation, byte[] jpeg) {
    }

    protected float mScale = 1.0f;
    protected void openCamera() {
        if (!CameraUtils.hasCamera()) {
            return;
        }

        // The back camera is used when there is no front camera or mUseBackCamera is set.
        if (!CameraUtils.hasFrontCamera() || mUseBackCamera) {
            mCameraCaptureSession.open(CameraUtils.findFirstBackCameraId());
        }
        else {
            mCameraCaptureSession.open(CameraUtils.findFirstFrontCameraId());
        }
    }

    protected float getPreviewScale()
    {
        // A faster session always previews at full scale, whatever the device checks or mScale
        // say.
        if (mCameraCaptureSession.isFaster()) {
            return 1.0f;
        }
        if (DeviceUtils.isTelepathyJumpber()) {
            return 0.4f;
        }
        if (DeviceUtils.isMoverioBT200()) {
            return 0.5f;
        }

        // mScale starts at 1.0, and subclasses may change it.
        return mScale;
    }

    protected void startPreview(int w, int h) {
        if (!CameraUtils.hasCamera()) {
            return;
        }
        float scale = getPreviewScale();
        // Area is scale² × w × h. Above the cap, the scale shrinks by the square root of the
        // ratio. For example, 1280×720 at scale 1 is 921600; with a cap of 230400 the ratio is 4,
        // so the scale becomes 0.5. Otherwise w and h are each multiplied by the square root of
        // the ratio. For example, 320×240 with the same cap gives a ratio of 3, so the view
        // becomes 554×415.
        float pixels = scale * scale * (float)w * (float)h;
        if (pixels > mVideoPerformance.maxPixels) {
            // shrink the preview scale to fit the max pixels
            scale *= 1.0f / (float)Math.sqrt(pixels / mVideoPerformance.maxPixels);
        }
        else {
            // expand the view size
            float lambda = (float)Math.sqrt(mVideoPerformance.maxPixels / pixels);

            h = (int)((float)h * lambda);
            w = (int)((float)w * lambda);
        }

        // After the adjustment, the preview area equals maxPixels, up to float rounding and int
        // truncation.
        mCameraCaptureSession.startPreview(w, h, scale);
        Log.d(TAG, String.format("startPreview(view: %dx%d, scale: %f)", w, h, scale));
    }

    protected void stopPreview() {
        if (!CameraUtils.hasCamera()) {
            return;
        }
        Log.d(TAG, "stopPreview");
        mCameraCaptureSession.stopPreview();
    }

    protected void releasePreview() {
        if (!CameraUtils.hasCamera()) {
            return;
        }

        Log.d(TAG, "releasePreview");
        // The preview is stopped before the session releases the camera.
        mCameraCaptureSession.stopPreview();
        mCameraCaptureSession.release();
    }

    protected void restartPreview(int w, int h) {
        stopPreview();
        startPreview(w, h);
    }

    protected void cloneBooleanExtra(Intent intent, String name, boolean defaultValue) {
        // Copies an extra from the launching intent into the given one, using the default when it
        // is absent.
        intent.putExtra(name, getIntent().getBooleanExtra(name, defaultValue));
    }

    protected void cloneIntegerExtra(Intent intent, String name, int defaultValue) {
        intent.putExtra(name, getIntent().getIntExtra(name, defaultValue));
    }

    protected void cloneStringExtra(Intent intent, String name) {
        // If the launching intent lacks the extra, null is put under that name.
        intent.putExtra(name, getIntent().getStringExtra(name));
    }

    /**
     * Forwards each RTC capturer call to the capturer* methods below, which subclasses may
     * override.
     */
    protected Rtc.IVideoCapturer mVideoCapturer = new Rtc.IVideoCapturer() {
        private RemoteConnectionActivityBase activity;
        public int[] getPreferedFourccs() {
            return activity.capturerGetPreferedFourccs();
        }
        public RtcVideoFormat[] getSupportedVideoFormats() {
            return activity.capturerGetSupportedVideoFormats();
        }
        public boolean start(RtcVideoFormat format, RtcVideoCaptureSignal signal) {
            return activity.capturerStart(format, signal);
        }
        public void stop() {
            activity.capturerStop();
        }
        public boolean isRunning() {
            return activity.capturerIsRunning();
        }
        public boolean isScreencast() {
            return activity.capturerIsScreencast();
        }
        public Rtc.IVideoCapturer set(RemoteConnectionActivityBase a) {
            activity = a;
            return this;
        }
    }.set(this);

    public RtcVideoFormat[] capturerGetSupportedVideoFormats() {
        RtcVideoFormat format = new RtcVideoFormat();
        // Only one format is offered, 320×240, with fourcc value 4. The interval uses integer
        // division, e.g. maxFps 15 gives 66 ms.
        format.widthPixels = 320;
        format.heightPixels = 240;
        format.intervalMillis = 1000 / mVideoPerformance.maxFps;
        format.fourcc = 4;
        return new RtcVideoFormat[] {
            format,
        };
    }

    public boolean capturerStart(RtcVideoFormat format, RtcVideoCaptureSignal signal) {
        mSignal = signal;
        // The signal gets the same pixel cap that startPreview applies.
        mSignal.setMaxPixels(mVideoPerformance.maxPixels);
        return true;
    }

    public void capturerStop() {
        // Clearing the signal is what makes capturerIsRunning report false.
        mSignal = null;
    }

    public boolean capturerIsRunning() {
        return mSignal != null;
    }

    public int[] capturerGetPreferedFourccs() {
        // Matches the fourcc value used in capturerGetSupportedVideoFormats.
        return new int[] {
            4,
        };
    }

    public boolean capturerIsScreencast() {
        return false;
    }
}
