// Stand-in for the maker's EGLImage binding of a GraphicBuffer to a GL texture (graphics.hardware).
// The texture lives in the software GL pipeline of the graphics.gpu stand-ins, so copyInto reads
// its pixels from there, as a CPU read of the bound GraphicBuffer would.
package jp.co.telvezo.graphics.hardware;

import android.graphics.Bitmap;

import jp.co.telvezo.graphics.gpu.SoftGl;

public class EGLImage
{
	private int mTextureName;

	/**
	 * @param textureName the texture (a framebuffer's colour texture) the buffer backs
	 */
	public EGLImage(GraphicBuffer buffer, int textureName)
	{
		mTextureName = textureName;
	}

	/**
	 * Copies the buffer into bitmap.
	 *
	 * @param flip true to turn the rows over, so a rendered picture (row 0 at the bottom) comes out
	 *             upright
	 * @return bitmap, or a new one when bitmap is null or of another size; bitmap unchanged when the
	 * image is closed
	 */
	public Bitmap copyInto(Bitmap bitmap, boolean flip)
	{
		if (mTextureName == 0) {
			return bitmap;
		}
		Bitmap result = SoftGl.copyTexture(mTextureName, bitmap, flip);
		return (result == null) ? bitmap : result;
	}

	public void close()
	{
		mTextureName = 0;
	}
}
