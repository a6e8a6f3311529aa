// Robolectric shadow standing in for the window system's part of android.view.SurfaceView (test and
// start builds only). Robolectric's ShadowSurfaceView gives the view a holder without a surface and
// never calls the holder's callbacks, so nothing drawn on a SurfaceView (a camera preview shown on
// it) ever starts. Here, as on a device, once the attached view is laid out with a size its holder
// has a surface and the callbacks hear surfaceCreated and surfaceChanged (surfaceChanged again on a
// new size), and surfaceDestroyed when the view leaves the window. Register it through
// robolectric.properties shadows= or @Config(shadows = ...).
package jp.co.telvezo.device;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SurfaceView.class)
public class ShadowLaidOutSurfaceView extends ShadowSurfaceView {

    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        final ViewTreeObserver.OnGlobalLayoutListener layout = holder::layout;
        view.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
                holder.destroy();
            }
        });
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    private final class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private SurfaceTexture texture;
        private Surface surface;
        private int width;
        private int height;

        void layout() {
            int w = view.getWidth();
            int h = view.getHeight();
            if (w <= 0 || h <= 0 || (surface != null && w == width && h == height)) {
                return;
            }
            width = w;
            height = h;
            if (surface == null) {
                texture = new SurfaceTexture(0);
                texture.setDefaultBufferSize(w, h);
                surface = new Surface(texture);
                for (Callback callback : callbacks) {
                    callback.surfaceCreated(this);
                }
            }
            for (Callback callback : callbacks) {
                callback.surfaceChanged(this, PixelFormat.RGB_565, w, h);
            }
        }

        void destroy() {
            if (surface == null) {
                return;
            }
            for (Callback callback : callbacks) {
                callback.surfaceDestroyed(this);
            }
            surface.release();
            texture.release();
            surface = null;
            texture = null;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            view.setKeepScreenOn(screenOn);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return surface == null ? null : surface.lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            surface.unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
