/*
 * Declares calls that route each request to one camera session by its uuid, the string
 * CameraCapability derives from the camera's kind and identity. A caller picks a uuid through the
 * capability list or the find and has methods, and then calls open, startPreview and the other
 * per-camera methods. These mirror ICameraCaptureSessionBase, with the uuid in front.
 */
package jp.co.telvezo.graphics.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.io.File;
import java.util.List;

import jp.co.telvezo.graphics.gpu.GpuRenderCallback;

/**
 * Camera sessions keyed by camera uuid (see CameraCapability). Results follow
 * ICameraCaptureSessionBase, and -1 also stands for an unknown uuid.
 */
public interface ICameraCaptureSessionManager {
    int destroy();

    List<CameraCapability> getCameraCapabilityList();

    /**
     * These search by CameraCapability's lens facing, which is 0 front, 1 back and 2 external
     * (USB), not Camera.CameraInfo's values.
     */
    String findFirstFrontCameraUuid();

    String findFirstBackCameraUuid();

    String findFirstExternalCameraUuid();

    boolean hasCamera();

    boolean hasFrontCamera();

    boolean hasBackCamera();

    boolean hasExternalCamera();

    boolean saveJpegPicture(File out, int orientation, byte[] jpeg);

    int quit(String cameraUuid);

    int open(String cameraUuid);

    int release(String cameraUuid);

    int startPreview(String cameraUuid, int width, int height, float scale);

    int stopPreview(String cameraUuid);

    int resumePreview(String cameraUuid);

    int pausePreview(String cameraUuid);

    int setZoom(String cameraUuid, int percent);

    int takePicture(String cameraUuid);

    int takePicture(String cameraUuid, boolean needsAutoFocus);

    int setDisplayOrientation(String cameraUuid, int degrees);

    int requestRender(String cameraUuid);

    int setRenderingTarget(String cameraUuid, SurfaceTexture surfaceTexture, int width, int height);

    /**
     * Unlike setRenderingTarget, this takes no uuid.
     */
    int clearRenderingTarget();

    int setRenderCallback(String cameraUuid, GpuRenderCallback callback);

    int setCameraStatusCallback(String cameraUuid, ICameraStatusCallback callback);

    int getCaptureMethod(String cameraUuid);

    boolean isFaster(String cameraUuid);

    int setShutterSoundEnabled(String cameraUuid, boolean enabled);

    Handler getHandler(String cameraUuid);

    int runOnGLThread(String cameraUuid, Runnable runnable);

    int setTorch(String cameraUuid, boolean enabled);
}
