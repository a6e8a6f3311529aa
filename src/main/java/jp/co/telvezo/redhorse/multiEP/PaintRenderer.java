/*
 * Records freehand strokes as polylines of normalized points and draws them as evenly spaced
 * point-sprite stamps into an offscreen framebuffer that keeps its content across frames. It then
 * composites that framebuffer over the current target. press, move, release and clear change the
 * stroke queue under mLock, and only while started with a texture set. render turns the queued
 * points into a vertex buffer under the same lock, so each point is stamped once and accumulates
 * in the framebuffer. After each conversion the open stroke's last point is queued again as its
 * new start, so the next segment joins it.
 */
package jp.co.telvezo.redhorse.multiEP;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.telvezo.graphics.gpu.GpuFramebuffer;
import jp.co.telvezo.graphics.gpu.GpuPointSprite;
import jp.co.telvezo.graphics.gpu.GpuSimpleProgram;
import jp.co.telvezo.graphics.gpu.GpuUtils;

public class PaintRenderer extends GpuPointSprite
    implements GpuPointSprite.VertexBufferProvider
{
    /**
     * Maximum pixel spacing between consecutive stamps along a segment.
     */
    private float mBrushStep = 8;
    private final Object mLock = new Object();
    private boolean mStarted;
    private Polyline mPolyline;
    /**
     * Strokes whose points are not yet stamped; createVertexBuffer empties it on every render.
     */
    private LinkedList<Polyline> mPolylines = new LinkedList<>();
    private GpuFramebuffer mFramebuffer;
    /**
     * Set by clear or by creating a framebuffer, and consumed once inside render under the lock.
     */
    private boolean mNeedsClear;
    /**
     * Built on each render and handed back by setupVertexBuffer; it is null when no new points
     * were queued.
     */
    private float[] mVertexBuffer;

    @Override
    public void close()
    {
        if (mFramebuffer != null) {
            mFramebuffer.close();
            mFramebuffer = null;
        }
        super.close();
    }

    public boolean isStarted()
    {
        synchronized (mLock) {
            return mStarted;
        }
    }

    public void start()
    {
        synchronized (mLock) {
            mStarted = true;
        }
    }

    public void stop()
    {
        synchronized (mLock) {
            mStarted = false;
        }
    }

    public void press(float x, float y)
    {
        synchronized (mLock) {
            if (!canRender()) return;
            // A press while a stroke is open is ignored, and that stroke simply continues.
            if (mPolyline == null) {
                mPolyline = new Polyline(x, y);
                mPolylines.add(mPolyline);
            }
        }
    }

    public void move(float x, float y)
    {
        synchronized (mLock) {
            if (!canRender()) return;
            if (mPolyline != null) mPolyline.add(x, y);
        }
    }

    public void release(float x, float y)
    {
        synchronized (mLock) {
            if (!canRender()) return;
            if (mPolyline != null) {
                mPolyline.add(x, y);
                // Ending the stroke leaves its final points queued, so the next render still
                // stamps them.
                mPolyline = null;
            }
        }
    }

    public void clear()
    {
        synchronized (mLock) {
            if (!canRender()) return;
            mNeedsClear = true;
            mPolylines.clear();
            // The open stroke stays queued so its further moves are still drawn.
            if (mPolyline != null) {
                mPolylines.add(mPolyline);
            }
        }
    }

    private final GpuSimpleProgram mProgram = new GpuSimpleProgram();
    /**
     * Corners of clip space, each paired with the entry at the same index in sTextureCoordinates,
     * e.g. top-left (-1, 1) with (0, 0).
     */
    private static final FloatBuffer sVertices = GpuUtils.directNativeFloatBuffer(new float[]{
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f,
    });
    private static final FloatBuffer sTextureCoordinates = GpuUtils.directNativeFloatBuffer(new float[]{
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    });

    public void render(float width, float height)
    {
        // Unlike the input methods, this check reads mStarted without taking mLock.
        if (!canRender()) return;

        int sw = (int)width;
        int sh = (int)height;

        if (mFramebuffer != null) {
            // A size change discards the old framebuffer, and the new one is cleared, so strokes
            // drawn before a resize are lost.
            if (mFramebuffer.getWidth() != sw || mFramebuffer.getHeight() != sh) {
                mFramebuffer.close();
                mFramebuffer = null;
            }
        }
        if (mFramebuffer == null) {
            mFramebuffer = new GpuFramebuffer(sw, sh);
            mNeedsClear = true;
        }
        // bind returns the previous binding, which unbind restores after stamping.
        int prev = mFramebuffer.bind();

        synchronized (mLock) {
            // Built under the lock because the input methods change mPolylines and mPolyline from
            // other threads.
            mVertexBuffer = createVertexBuffer(width, height, mBrushStep);
            if (mNeedsClear) {
                mNeedsClear = false;
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }

        // Passes this as the vertex buffer provider, whose setupVertexBuffer returns the
        // mVertexBuffer just built.
        render(width, height, this);

        mFramebuffer.unbind(prev);

        setBlendMode();
        // Draws the accumulated framebuffer texture across the full clip-space quad defined by
        // sVertices.
        mProgram.render(mFramebuffer.getTextureName(), sVertices, sTextureCoordinates);
    }

    private float[] createVertexBuffer(float width, float height, float brushStep)
    {
        float[] vbuf = null;
        if (!mPolylines.isEmpty()) {
            ArrayList<Float> list = new ArrayList<>();
            for (Polyline p : mPolylines) {
                p.dump(list, width, height, brushStep);
            }
            mPolylines.clear();
            // The open stroke is queued again with its last stamped point added back, so the next
            // frame's segment starts where this one ended.
            if (mPolyline != null) {
                mPolyline.addLastToFirst();
                mPolylines.add(mPolyline);
            }
            // The list can be empty even when strokes were queued, e.g. when the only entry was a
            // lone seed point that was already stamped.
            if (list.isEmpty()) {
                return null;
            }
            vbuf = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                vbuf[i] = list.get(i);
            }
        }
        return vbuf;
    }

    /**
     * Points are stored in normalized units and scaled by width and height only in dump.
     */
    private class Polyline {
        private LinkedList<PointF> mPoints = new LinkedList<>();
        PointF mLast;
        /**
         * True when the last dump stamped a lone point; the next dump uses it to avoid stamping
         * that point again when nothing new was added.
         */
        private boolean mLastStamped;

        public Polyline(float x, float y)
        {
            add(x, y);
        }

        public void add(float x, float y)
        {
            mPoints.add(new PointF(x, y));
        }

        public void dump(ArrayList<Float> list, float width, float height, float brushStep)
        {
            PointF cp = mPoints.peek();
            if (cp != null) {
                // A lone seed point that an earlier dump already stamped is not stamped again.
                if (mPoints.size() == 1 && cp == mLast && mLastStamped) {
                    mPoints.poll();
                    return;
                }
                // The first polled point equals cp, so a lone point gives a zero-length segment,
                // which still produces one stamp.
                mLastStamped = mPoints.size() == 1;
                while (true) {
                    PointF np = mPoints.poll();
                    if (np == null) {
                        break;
                    }
                    float cx = cp.x * width;
                    float cy = cp.y * height;
                    float nx = np.x * width;
                    float ny = np.y * height;

                    float vx = nx - cx;
                    float vy = ny - cy;
                    // E.g. a 20 px segment with step 8 gives ceil(2.5) = 3 stamps, at r = 0, 1/3
                    // and 2/3. The end point is left out and becomes the next segment's start; a
                    // zero length still gives 1 stamp.
                    int frames = Math.max((int)Math.ceil(Math.sqrt((vx*vx)+(vy*vy)) / brushStep), 1);
                    for (int i = 0; i < frames; i++) {
                        float r = (float)i / frames;
                        list.add(vx * r + cx);
                        list.add(vy * r + cy);
                    }
                    mLast = np;
                    cp = np;
                }
            }
        }

        public void addLastToFirst()
        {
            if (mLast != null) {
                // mLast was already polled by dump, so adding it here makes it the first point of
                // the next dump.
                mPoints.add(mLast);
            }
        }
    }

    @Override
    public float[] setupVertexBuffer(GpuPointSprite sprite, float width, float height) 
    {
        return mVertexBuffer;
    }

    @Override
    protected void setBlendMode()
    {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colors are added unscaled and the destination is reduced by source alpha, which
        // composites premultiplied-alpha content.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private boolean canRender()
    {
        return mStarted && getTexture() != null;
    }
}
