// Stand-in for the maker's GL point-sprite renderer (graphics.gpu): draws its texture, modulated by
// a colour, as a square centred on each point a VertexBufferProvider gives, into the current target
// of the software pipeline in SoftGl. The sprite's side is getSize() * getScale() pixels.
package jp.co.telvezo.graphics.gpu;

import android.opengl.GLES20;

public class GpuPointSprite
{
	/**
	 * Gives the points to draw: x, y pairs in pixels of a width x height target, y going up.
	 */
	public interface VertexBufferProvider
	{
		float[] setupVertexBuffer(GpuPointSprite sprite, float width, float height);
	}

	private GpuBitmapTexture mTexture;
	private final float[] mColor = { 1.0f, 1.0f, 1.0f, 1.0f };
	private float mScale = 1.0f;

	/**
	 * The sprite takes the texture over and closes it with itself.
	 */
	public void setTexture(GpuBitmapTexture texture)
	{
		if (mTexture != null && mTexture != texture) {
			mTexture.close();
		}
		mTexture = texture;
	}

	public GpuBitmapTexture getTexture()
	{
		return mTexture;
	}

	/**
	 * Factors the texture's premultiplied colour is multiplied by.
	 */
	public void setColor(float r, float g, float b, float a)
	{
		mColor[0] = r;
		mColor[1] = g;
		mColor[2] = b;
		mColor[3] = a;
	}

	public void setScale(float scale)
	{
		mScale = scale;
	}

	public float getScale()
	{
		return mScale;
	}

	/**
	 * @return the texture's larger side in pixels, 0 without a texture
	 */
	public float getSize()
	{
		return (mTexture == null) ? 0 : Math.max(mTexture.getWidth(), mTexture.getHeight());
	}

	/**
	 * Draws a sprite at every point the provider gives for a width x height target.
	 */
	public void render(float width, float height, VertexBufferProvider provider)
	{
		if (mTexture == null || provider == null) {
			return;
		}
		float[] points = provider.setupVertexBuffer(this, width, height);
		if (points == null || points.length < 2) {
			return;
		}
		setBlendMode();
		SoftGl.Texture texture = SoftGl.texture(mTexture.getName());
		if (texture != null) {
			SoftGl.drawPoints(texture.pixels, points, width, height, getSize() * mScale, mColor);
		}
	}

	public void close()
	{
		if (mTexture != null) {
			mTexture.close();
			mTexture = null;
		}
	}

	/**
	 * Sets GL blending for the sprites; the software pipeline always blends premultiplied
	 * source-over.
	 */
	protected void setBlendMode()
	{
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
}
