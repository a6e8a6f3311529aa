package jp.co.telvezo.graphics.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;

/**
 * One camera session (built-in or USB). init runs first. The int results are 0 for success, -1
 * failed, 1 bad camera id, 3 permission request failed, 4 unsupported, 6 permission request
 * already pending, 9 not initialised.
 */
public interface ICameraCaptureSessionBase {
    int init(IUsbDeviceConnectionListener usbDeviceConnectionListener, GpuContext gpuContext);

    int open(String cameraId);

    int getCaptureMethod();

    boolean isFaster();

    Handler getHandler();

    int runOnGLThread(Runnable runnable);

    int setShutterSoundEnabled(boolean enabled);

    int setTorch(boolean enabled);

    int quit();

    int release();

    int startPreview(int width, int height, float scale);

    int stopPreview();

    int resumePreview();

    int pausePreview();

    int setDisplayOrientation(int degrees);

    int setZoom(int percent);

    int takePicture();

    int takePicture(boolean needsAutoFocus);

    int setRenderingTarget(SurfaceTexture surfaceTexture, int width, int height);

    int setRenderCallback(GpuRenderCallback callback);

    int requestRender();

    int setCameraStatusCallback(ICameraStatusCallback callback);
}
