/*
 * Displays decoded I420 video frames on an OpenGL ES 2.0 surface and acts as its own renderer.
 * Callers push frames with postFrame, which copies the planes into the GPU program on the calling
 * thread. It then queues a texture upload onto the GL thread, and that task requests a render, so
 * a draw happens only when a frame arrives. onSurfaceCreated creates the program, so it must run
 * before postFrame. Each draw recomputes the margins around the picture from the fill mode, and
 * the touch-mapping helpers read those margins to turn view coordinates into picture coordinates.
 */
package jp.co.telvezo.redhorse.multiEP;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.telvezo.graphics.gpu.GpuFillMode;
import jp.co.telvezo.graphics.gpu.GpuI420Program;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.graphics.gpu.GpuUtils;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;

public class RtcVideoFrameView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    private static final String TAG = RtcVideoFrameView.class.getSimpleName();
    /**
     * Texture coordinates for a four-vertex triangle strip, in the same corner order as the vertex
     * array built in onDrawFrame, and shared by every draw.
     */
    private static final FloatBuffer sTextureCoords;

    private GpuI420Program mProgram;
    private GpuFillMode mFillMode = GpuFillMode.PreserveAspectRatio;
    private GpuRenderCallback mRenderCallback;
    private View.OnTouchListener mOnTouchEventListener;
    private final PointF mViewSize = new PointF();
    /**
     * Start of the current frame-rate window in nanoseconds; onDrawFrame restarts it, together
     * with mNumFramesSinceLastLog, about once per second.
     */
    private long mLastFPSLogTime = System.nanoTime();
    private long mNumFramesSinceLastLog = 0;
    private boolean mPerformanceLogEnabled;

    static
    {
        float[] textureCoords = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
        };
        sTextureCoords = GpuUtils.directNativeFloatBuffer(textureCoords);
    }

    public RtcVideoFrameView(Context context)
    {
        super(context);
        initializeEGL();
    }

    public RtcVideoFrameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeEGL();
    }

    public GpuFillMode getFillMode()
    {
        return mFillMode;
    }

    public void setFillMode(GpuFillMode fillMode)
    {
        mFillMode = fillMode;
    }

    public void setOnTouchEventListener(View.OnTouchListener listener)
    {
        mOnTouchEventListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A registered listener fully replaces the default handling, and its return value is
        // passed back unchanged.
        if (mOnTouchEventListener != null)
        {
            return mOnTouchEventListener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    public void setRenderCallback(GpuRenderCallback renderCallback)
    {
        mRenderCallback = renderCallback;
    }

    private void initializeEGL()
    {
        // Requests an ES 2.0 context and a config without a depth buffer. RENDERMODE_WHEN_DIRTY
        // means onDrawFrame runs only after requestRender, which mUpdateTextureTask issues once
        // per posted frame.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setPerformanceLogEnabled(boolean performanceLogEnabled)
    {
        mPerformanceLogEnabled = performanceLogEnabled;
    }

    public void postFrame(final RtcVideoFrame frame)
    {
        long time1 = SystemClock.uptimeMillis();
        // The copy happens on the calling thread, while the GPU upload is deferred to the GL
        // thread through queueEvent, because GL calls need the context that is current only there.
        mProgram.postFrame(frame);
        long time2 = SystemClock.uptimeMillis();
        if (mPerformanceLogEnabled)
        {
            Log.d(TAG, String.format("copy frame planes takes %d [msec].", time2 - time1));
        }

        queueEvent(mUpdateTextureTask);
    }

    /**
     * Runs on the GL thread, where the context is current, to upload the copied planes into
     * textures and then schedule one draw.
     */
    private final Runnable mUpdateTextureTask = new Runnable()
    {
        @Override
        public void run()
        {
            long time1 = SystemClock.uptimeMillis();
            mProgram.updateTextures();
            long time2 = SystemClock.uptimeMillis();
            if (mPerformanceLogEnabled)
            {
                Log.d(TAG, String.format("update texture takes %d [msec].", time2 - time1));
            }

            requestRender();
        }
    };

    /**
     * The first field holds the total empty space around the drawn picture in view pixels; the
     * second holds half of it, which is the picture's top-left offset. Both are written by
     * onDrawFrame and read by the touch helpers.
     */
    private final PointF mTextureSizeMargin = new PointF();
    private final PointF mTexturePositionMargin = new PointF();

    public PointF getTextureSizeMargin()
    {
        return mTextureSizeMargin;
    }

    public PointF getTexturePositionMargin()
    {
        return mTexturePositionMargin;
    }

    public PointF getLocationOnTexture(float x, float y)
    {
        // Shifts a view point by the left and top margin so that (0,0) is the picture's corner;
        // the result stays in view pixels.
        return new PointF(x - mTexturePositionMargin.x, y - mTexturePositionMargin.y);
    }

    public PointF getRelativeLocationOnTexture(float x, float y)
    {
        // Divides the offset by the picture's drawn size, so points inside the picture map into
        // 0..1. Example: a 1000x500 view with a 200 px horizontal margin maps x=600 to
        // (600-100)/800 = 0.625.
        return new PointF(
            (x - mTexturePositionMargin.x) / (mViewSize.x - mTextureSizeMargin.x),
            (y - mTexturePositionMargin.y) / (mViewSize.y - mTextureSizeMargin.y));
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Runs on the GL thread each time an EGL context is created, so the program and its GL
        // objects are built here; the render callback is told only afterwards.
        GLES20.glClearColor(0, 0, 0, 1);
        GpuUtils.checkNoGLES2Error();

        mProgram = new GpuI420Program();

        if (mRenderCallback != null)
        {
            mRenderCallback.onRenderStart();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // The viewport covers the whole surface, and mViewSize keeps the same size for the scale
        // and margin math in onDrawFrame.
        GLES20.glViewport(0, 0, width, height);
        GpuUtils.checkNoGLES2Error();

        mViewSize.set(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 1);

        if (mProgram.hasTextures())
        {
            // The fill mode gives a scale per axis for the picture relative to the view, and the
            // margins follow from it. Example: a 1000x500 view with scale (0.8, 1) gives a size
            // margin of (200, 0) and a position margin of (100, 0).
            PointF textureScale = mFillMode.getScale(mViewSize, mProgram.getTextureSize());
            mTextureSizeMargin.set(
                mViewSize.x * (1.0f - textureScale.x),
                mViewSize.y * (1.0f - textureScale.y));
            mTexturePositionMargin.set(mTextureSizeMargin.x * 0.5f, mTextureSizeMargin.y * 0.5f);

            // The quad spans plus or minus the scale in normalized device coordinates, so a scale
            // of 1 fills that axis.
            float[] squareVertices = {
                -textureScale.x, textureScale.y,
                -textureScale.x, -textureScale.y,
                textureScale.x, textureScale.y,
                textureScale.x, -textureScale.y
            };
            FloatBuffer vertexBuffer = GpuUtils.directNativeFloatBuffer(squareVertices);

            long time1 = SystemClock.uptimeMillis();
            {
                mProgram.render(vertexBuffer, sTextureCoords);
            }
            long time2 = SystemClock.uptimeMillis();
            if (mPerformanceLogEnabled)
            {
                Log.d(TAG, String.format("drawRectangle() takes %d [msec].", time2 - time1));
            }
        }
        else
        {
            // With no textures nothing is drawn, so the margins are zeroed and touch mapping
            // covers the whole view.
            mTexturePositionMargin.set(0, 0);
            mTextureSizeMargin.set(0, 0);
        }

        if (mRenderCallback != null)
        {
            // Called on every draw, even when no picture was drawn, with the view size in pixels
            // and after the picture has been rendered.
            mRenderCallback.onPostRender((int) mViewSize.x, (int) mViewSize.y);
        }

        // Blocks until every GL command issued for this frame has completed.
        GLES20.glFinish();
        GpuUtils.checkNoGLES2Error();

        ++mNumFramesSinceLastLog;

        long now = System.nanoTime();
        // Logs the average rate over a window just over one second long. Example: 31 frames in
        // 1.02e9 ns gives about 30.4 FPS, after which the counter and the window restart.
        if (mLastFPSLogTime == -1 || now - mLastFPSLogTime > 1e9)
        {
            double fps = ((double)mNumFramesSinceLastLog / (double)(now - mLastFPSLogTime)) * 1e9;
            Log.e(TAG, "Rendered FPS: " + fps);

            mLastFPSLogTime = now;
            mNumFramesSinceLastLog = 0;
        }
    }
}
