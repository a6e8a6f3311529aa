// Robolectric shadow standing in for the camera device behind android.hardware.Camera (test and
// start builds only). Robolectric's ShadowCamera opens the cameras the run registers with
// ShadowCamera.addCameraInfo, but setPreviewTexture is a native no-op and takePicture hands the
// JPEG callback an empty array. Here the preview texture is kept, feedFrame(bitmap) is what the
// camera sees: while the preview runs it is queued into the preview SurfaceTexture (through the
// software GL pipeline of the graphics.gpu stand-ins, SoftGl.queueFrame), or, for a preview shown
// on a SurfaceHolder, handed to the preview callback as an NV21 frame of the preview size (a
// one-shot callback once), and takePicture hands the JPEG callback that picture, JPEG-encoded.
// Register it through robolectric.properties shadows= or @Config(shadows = ...).
package jp.co.telvezo.device;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

import jp.co.telvezo.graphics.gpu.SoftGl;

@Implements(Camera.class)
public class ShadowFeedCamera extends ShadowCamera {

    private static ShadowFeedCamera sPreviewCamera;
    private static Bitmap sPicture;

    @RealObject private Camera camera;
    private SurfaceTexture previewTexture;
    private Camera.PreviewCallback previewCallback;
    private boolean oneShot;

    /**
     * What the camera sees from now on.
     *
     * @return true when a running preview took the frame
     */
    public static synchronized boolean feedFrame(Bitmap frame) {
        sPicture = frame.copy(Bitmap.Config.ARGB_8888, false);
        ShadowFeedCamera shadow = sPreviewCamera;
        if (shadow == null || shadow.isReleased() || !shadow.isPreviewing()) {
            return false;
        }
        if (shadow.previewTexture != null) {
            return SoftGl.queueFrame(shadow.previewTexture, frame);
        }
        Camera.PreviewCallback callback = shadow.previewCallback;
        if (callback == null) {
            return false;
        }
        if (shadow.oneShot) {
            shadow.setPreviewCallback(null);
        }
        Camera.Size size = shadow.camera.getParameters().getPreviewSize();
        callback.onPreviewFrame(toNv21(frame, size.width, size.height), shadow.camera);
        return true;
    }

    /** The frame scaled to width x height as NV21: the luma plane, then interleaved V and U at half size. */
    private static byte[] toNv21(Bitmap frame, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        int[] argb = new int[width * height];
        scaled.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0 && uv + 1 < nv21.length) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Resetter
    public static synchronized void reset() {
        sPreviewCamera = null;
        sPicture = null;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        synchronized (ShadowFeedCamera.class) {
            previewTexture = surfaceTexture;
            sPreviewCamera = this;
        }
    }

    @Implementation
    @Override
    protected void setPreviewDisplay(SurfaceHolder holder) {
        super.setPreviewDisplay(holder);
        synchronized (ShadowFeedCamera.class) {
            previewTexture = null;
            sPreviewCamera = this;
        }
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewCallback = callback;
        oneShot = false;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        previewCallback = callback;
        oneShot = true;
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        previewCallback = callback;
        oneShot = false;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap picture;
            synchronized (ShadowFeedCamera.class) {
                picture = sPicture;
            }
            if (picture != null) {
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
