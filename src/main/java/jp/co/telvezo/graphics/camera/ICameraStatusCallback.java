package jp.co.telvezo.graphics.camera;

/**
 * Status reports of a camera session: -1 quit, 0 open, 1 release, 2 start preview, 3 stop
 * preview, 4 resume preview, 5 pause preview, 6 take picture.
 */
public interface ICameraStatusCallback {
    void onCameraStatus(int status);
}
