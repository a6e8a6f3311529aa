/*
 * Forwards each session call to one CameraCaptureSession that init builds from the context and
 * callback held since construction, plus the GPU context that init receives. Whether a capture
 * method was given at construction decides which CameraCaptureSession constructor init uses. The
 * USB listener passed to init is not used here, so this session never adds or removes camera
 * entries. Calling init again replaces the underlying session object.
 */
package jp.co.telvezo.graphics.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;

import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;

/**
 * Adapter from the session interface onto CameraCaptureSession. init must run first, because every
 * other method dereferences mCameraCaptureSession. Most calls report 0 whatever the underlying
 * result.
 */
public class InternalCameraCaptureSession implements ICameraCaptureSessionBase {
  private static final String TAG = InternalCameraCaptureSession.class.getSimpleName();

  /**
   * True only after the constructor that takes captureMethod runs. Otherwise mCaptureMethod stays
   * 0 and is never read.
   */
  private boolean mIsSetCaptureMethod;
  private int mCaptureMethod;
  private CameraCaptureSession mCameraCaptureSession;
  private Context mContext;
  private jp.co.telvezo.graphics.camera.CameraCaptureSession.Callback mCallback;

  public InternalCameraCaptureSession(Context context, jp.co.telvezo.graphics.camera.CameraCaptureSession.Callback callback) {
    mContext = context;
    mCallback = callback;
    // Without a capture method, init uses the CameraCaptureSession constructor that takes none.
    mIsSetCaptureMethod = false;
  }

  public InternalCameraCaptureSession(Context context, jp.co.telvezo.graphics.camera.CameraCaptureSession.Callback callback, int captureMethod) {
    mContext = context;
    mCallback = callback;
    mIsSetCaptureMethod = true;
    mCaptureMethod = captureMethod;
  }

  @Override
  public int quit() {
    Log.d(TAG, "quit");
    mCameraCaptureSession.quit();
    return 0;
  }

  @Override
  public int open(String cameraId) {
    try {
      // The id must be decimal text. A NumberFormatException or any failure from open is logged
      // and returns 1.
      int id = Integer.parseInt(cameraId);
      // Ids come from CameraCapability, so "1" opens built-in camera 1. Non-numeric text such as
      // "abc" throws in parseInt before this line and gives 1 instead of 0.
      mCameraCaptureSession.open(id);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      return 1;
    }
    return 0;
  }

  @Override
  public int release() {
    mCameraCaptureSession.release();
    return 0;
  }

  @Override
  public int startPreview(int width, int height, float scale) {
    mCameraCaptureSession.startPreview(width, height, scale);
    return 0;
  }

  @Override
  public int stopPreview() {
    mCameraCaptureSession.stopPreview();
    return 0;
  }

  @Override
  public int resumePreview() {
    mCameraCaptureSession.resumePreview();
    return 0;
  }

  @Override
  public int pausePreview() {
    mCameraCaptureSession.pausePreview();
    return 0;
  }

  @Override
  public int setZoom(int value) {
    mCameraCaptureSession.setZoom(value);
    return 0;
  }

  @Override
  public int takePicture() {
    mCameraCaptureSession.takePicture();
    return 0;
  }

  @Override
  public int takePicture(boolean needsAutoFocus) {
    mCameraCaptureSession.takePicture(needsAutoFocus);
    return 0;
  }

  @Override
  public int setDisplayOrientation(int value) {
    mCameraCaptureSession.setDisplayOrientation(value);
    return 0;
  }

  @Override
  public int requestRender() {
    mCameraCaptureSession.requestRender();
    return 0;
  }

  @Override
  public int setRenderCallback(GpuRenderCallback gpuRenderCallback) {
    mCameraCaptureSession.setRenderCallback(gpuRenderCallback);
    return 0;
  }

  @Override
  public int setCameraStatusCallback(final ICameraStatusCallback cameraStatusCallback) {
    // Wraps the interface callback in the session's own callback type and forwards each status
    // unchanged.
    CameraCaptureSession.CameraStatusCallback c = new CameraCaptureSession.CameraStatusCallback() {
      @Override
      public void onCameraStatus(int cameraStatus) {
        cameraStatusCallback.onCameraStatus(cameraStatus);
      }
    };
    mCameraCaptureSession.setCameraStatusCallback(c);
    return 0;
  }

  @Override
  public int setRenderingTarget(SurfaceTexture texture, int width, int height) {
    // The manager's clearRenderingTarget passes null with -1 sizes, and they reach the session
    // here unchanged.
    mCameraCaptureSession.setRenderingTarget(texture, width, height);
    return 0;
  }

  @Override
  public int getCaptureMethod() {
    // Reports the session's method, not mCaptureMethod.
    return mCameraCaptureSession.getCaptureMethod();
  }

  @Override
  public boolean isFaster() {
    return mCameraCaptureSession.isFaster();
  }

  @Override
  public int setShutterSoundEnabled(boolean enableShutterSound) {
    mCameraCaptureSession.setShutterSoundEnabled(enableShutterSound);
    return 0;
  }

  @Override
  public Handler getHandler() {
    return mCameraCaptureSession.getHandler();
  }

  @Override
  public int runOnGLThread(final Runnable runnable) {
    mCameraCaptureSession.runOnGLThread(runnable);
    return 0;
  }

  @Override
  public int setTorch(boolean torch) {
    mCameraCaptureSession.setTorch(torch);
    return 0;
  }

  @Override
  public int init(IUsbDeviceConnectionListener usbDeviceConnectionListener, GpuContext gpuContext) {

    // With the flag set, the stored method goes to the four-argument CameraCaptureSession
    // constructor. Otherwise the three-argument one runs without it.
    if (mIsSetCaptureMethod) {
      mCameraCaptureSession = new CameraCaptureSession(mContext, mCallback, mCaptureMethod, gpuContext);
    } else {
      mCameraCaptureSession = new CameraCaptureSession(mContext, mCallback, gpuContext);
    }

    // The result is 0 on every return. An exception from the CameraCaptureSession constructor is
    // not caught, so it reaches the caller.
    return 0;
  }
}
