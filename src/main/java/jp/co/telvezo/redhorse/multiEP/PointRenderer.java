/*
 * Draws a single point sprite, for instance a pointer marker, at a position held in normalized
 * units. Each setPosition overload divides its inputs by a scale: the stored coordinate scale, a
 * single given scale, or separate x and y scales. render draws only when started, not hidden and
 * with a texture set. setupVertexBuffer then converts the normalized position into one pixel-space
 * vertex.
 */
package jp.co.telvezo.redhorse.multiEP;

import android.graphics.PointF;

import jp.co.telvezo.graphics.gpu.GpuPointSprite;

public class PointRenderer extends GpuPointSprite
    implements GpuPointSprite.VertexBufferProvider
{
    private boolean mStarted;
    private boolean mHidden;
    private PointF mPosition;
    private float mCoordinateScale;
    /**
     * One vertex that setupVertexBuffer overwrites on every call.
     */
    private final float[] mVertexBuffer = new float[] { 0, 0 };

    public PointRenderer(float coordinateScale)
    {
        // Gives the field a valid value before setCoordinateScale validates the argument and
        // possibly throws.
        mCoordinateScale = 1.0f;
        setCoordinateScale(coordinateScale);
        mPosition = new PointF();
    }

    public PointRenderer()
    {
        this(1.0f);
    }

    public void setCoordinateScale(float scale)
    {
        // Rejects zero and negative scales as well as tiny ones, since setPosition divides by this
        // value.
        if (scale < 0.001f) {
            throw new IllegalArgumentException("too small coordinateScale.");
        }
        mCoordinateScale = scale;
    }

    public boolean isStarted()
    {
        return mStarted;
    }

    public boolean isHidden()
    {
        return mHidden;
    }

    public PointF getPosition()
    {
        // Returns the live object, so changing it moves the rendered point.
        return mPosition;
    }

    public void start()
    {
        mStarted = true;
    }

    public void stop()
    {
        mStarted = false;
    }

    public void show()
    {
        mHidden = false;
    }

    public void hide()
    {
        mHidden = true;
    }

    public void setPosition(float x, float y)
    {
        mPosition.set(x / mCoordinateScale, y / mCoordinateScale);
    }

    public void setPosition(float x, float y, float scale)
    {
        mPosition.set(x / scale, y / scale);
    }

    public void setPosition(float x, float y, float sx, float sy)
    {
        mPosition.set(x / sx, y / sy);
    }

    public void render(float width, float height)
    {
        if (!mStarted) return;
        if (mHidden) return;

        if (getTexture() == null) return;

        render(width, height, this);
    }

    @Override
    public float[] setupVertexBuffer(GpuPointSprite sprite, float width, float height) 
    {
        float cx = mPosition.x * width;
        float cy = mPosition.y * height;
        float hs = sprite.getSize() * sprite.getScale() / 2.0f;
        // Shifts by half the sprite size and flips y. E.g. 1000×1000 at (0.1, 0.2) with size 32
        // and scale 1 gives hs 16, cx 116 and cy 1000 − 200 − 16 = 784.
        cx = (1.0f * cx) + hs;
        cy = ((-1.0f) * cy) - hs + height;
        mVertexBuffer[0] = cx;
        mVertexBuffer[1] = cy;
        return mVertexBuffer;
    }
}
