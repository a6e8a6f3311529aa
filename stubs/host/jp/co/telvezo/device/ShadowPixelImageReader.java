// Robolectric shadow standing in for the native buffers of android.media.ImageReader. Robolectric's
// own shadow (ShadowImageReader) counts queued frames but keeps no pixels: its surface's canvas has
// no bitmap and its images have no planes. This one gives the reader's surface a canvas over a
// bitmap of the reader's size, keeps the last frame posted with unlockCanvasAndPost, and gives an
// acquired image one plane holding that frame as RGBA bytes (pixel stride 4, row stride width * 4),
// as an RGBA_8888 reader does (test and start builds only). Register it, with its nested
// PixelSurfaceImage, through robolectric.properties shadows= or @Config(shadows = ...).
package jp.co.telvezo.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(ImageReader.class)
public class ShadowPixelImageReader extends ShadowImageReader {

    private static final int ACQUIRE_NO_BUFS = 1;

    @RealObject private ImageReader reader;
    private PixelSurface pixelSurface;
    private volatile int[] lastFrame;
    private volatile int lastWidth;
    private volatile int lastHeight;
    private volatile boolean closed;

    /**
     * Robolectric's close() leaves the reader's own valid flag set, so an image-available callback
     * queued before the close still reaches acquire; Android answers it with no image (null).
     */
    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    @Override
    protected int nativeImageSetupFromU(Image image) {
        return closed ? ACQUIRE_NO_BUFS : super.nativeImageSetupFromU(image);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        if (pixelSurface == null) {
            pixelSurface = new PixelSurface(super.nativeGetSurface());
        }
        return pixelSurface;
    }

    private final class PixelSurface extends Surface {
        private final Surface counter;
        private Bitmap buffer;

        PixelSurface(Surface counter) {
            this.counter = counter;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (buffer == null) {
                buffer = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(buffer);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            int w = buffer.getWidth();
            int h = buffer.getHeight();
            int[] pixels = new int[w * h];
            buffer.getPixels(pixels, 0, w, 0, 0, w, h);
            lastWidth = w;
            lastHeight = h;
            lastFrame = pixels;
            // Robolectric's surface counts the buffer and calls the reader's listener.
            counter.unlockCanvasAndPost(counter.lockCanvas(null));
        }
    }

    ByteBuffer frameAsRgba() {
        int[] pixels = lastFrame;
        ByteBuffer bytes = ByteBuffer.allocateDirect(reader.getWidth() * reader.getHeight() * 4).order(ByteOrder.nativeOrder());
        if (pixels != null && lastWidth == reader.getWidth() && lastHeight == reader.getHeight()) {
            for (int argb : pixels) {
                bytes.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        bytes.rewind();
        return bytes;
    }

    /**
     * The planes of an image the reader acquired: the last frame posted.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class PixelSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws Exception {
            Field outer = image.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            ImageReader owner = (ImageReader) outer.get(image);
            ShadowPixelImageReader shadow = Shadow.extract(owner);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true, image.getClass().getClassLoader());
            Constructor<?> create = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            create.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, create.newInstance(image, owner.getWidth() * 4, 4, shadow.frameAsRgba()));
            return planes;
        }
    }
}
