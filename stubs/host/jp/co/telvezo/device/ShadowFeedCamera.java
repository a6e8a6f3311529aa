// Robolectric shadow standing in for the camera device behind android.hardware.Camera (test and
// start builds only). Robolectric's ShadowCamera opens the cameras the run registers with
// ShadowCamera.addCameraInfo, but setPreviewTexture is a native no-op and takePicture hands the
// JPEG callback an empty array. Here the preview texture is kept, feedFrame(bitmap) is what the
// camera sees: while the preview runs it is queued into the preview SurfaceTexture (through the
// software GL pipeline of the graphics.gpu stand-ins, SoftGl.queueFrame), and takePicture hands
// the JPEG callback that picture, JPEG-encoded. Register it through robolectric.properties
// shadows= or @Config(shadows = ...).
package jp.co.telvezo.device;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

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

    /**
     * What the camera sees from now on.
     *
     * @return true when a running preview took the frame
     */
    public static synchronized boolean feedFrame(Bitmap frame) {
        sPicture = frame.copy(Bitmap.Config.ARGB_8888, false);
        ShadowFeedCamera shadow = sPreviewCamera;
        return shadow != null && !shadow.isReleased() && shadow.isPreviewing()
                && shadow.previewTexture != null && SoftGl.queueFrame(shadow.previewTexture, frame);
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
