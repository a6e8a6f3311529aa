// Robolectric shadow standing in for GLSurfaceView's GL thread and window surface (test and start
// builds only). Under Robolectric a SurfaceView never gets a surface and EGL does nothing, so the
// renderer would never be called. Here the renderer runs on a thread of its own, as on the GL
// thread, and draws through the software GL pipeline of the graphics.gpu stand-ins (SoftGl) into a
// pixel store of the view's size: onSurfaceCreated when the view is first attached to a window,
// onSurfaceChanged when its size changes, onDrawFrame on each requestRender; queueEvent runs on the
// same thread. lastFrame() is what the view shows. Register it through robolectric.properties
// shadows= or @Config(shadows = ...).
package jp.co.telvezo.device;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.telvezo.graphics.gpu.GpuFramebuffer;
import jp.co.telvezo.graphics.gpu.SoftGl;

@Implements(GLSurfaceView.class)
public class ShadowSoftGLSurfaceView extends ShadowLaidOutSurfaceView {

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private ExecutorService glThread;
    private boolean created;
    // Touched on the GL thread only.
    private GpuFramebuffer surface;
    private volatile Bitmap lastFrame;

    /** What the view showed after its last drawn frame, upright; null before the first one. */
    public Bitmap lastFrame() {
        return lastFrame;
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void setEGLConfigChooser(boolean needDepth) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        glThread = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "GLThread");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The surface is made once, on the GL thread; the window waits for it as for a real one. */
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (glThread == null || created) {
            return;
        }
        created = true;
        try {
            glThread.submit(() -> renderer.onSurfaceCreated(null, null)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        glThread.execute(event);
    }

    @Implementation
    protected void requestRender() {
        glThread.execute(this::draw);
    }

    private void draw() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (surface == null || surface.getWidth() != width || surface.getHeight() != height) {
            if (surface != null) {
                surface.close();
            }
            surface = new GpuFramebuffer(width, height);
            surface.bind();
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
        lastFrame = SoftGl.copyTexture(surface.getTextureName(), null, true);
    }
}
