// Stand-in for the maker's GL framebuffer object with a colour texture (graphics.gpu), kept as a
// pixel store of the software pipeline in SoftGl; it starts transparent black.
package jp.co.telvezo.graphics.gpu;

public class GpuFramebuffer
{
	private final int mWidth;
	private final int mHeight;
	private SoftGl.Texture mTexture;
	private int mName;

	public GpuFramebuffer(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		mTexture = SoftGl.newTexture(false);
		mTexture.pixels = new SoftGl.Pixels(width, height);
		mName = SoftGl.newFramebuffer(mTexture);
	}

	/**
	 * Makes this the draw target of the current thread.
	 *
	 * @return the framebuffer bound before (0 for the current surface), for unbind(int)
	 */
	public int bind()
	{
		return SoftGl.bindFramebuffer(mName);
	}

	/**
	 * Draws go to the current surface again.
	 */
	public void unbind()
	{
		SoftGl.bindFramebuffer(0);
	}

	/**
	 * @param previous what bind() returned
	 */
	public void unbind(int previous)
	{
		SoftGl.bindFramebuffer(previous);
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public int getTextureName()
	{
		return (mTexture == null) ? 0 : mTexture.name;
	}

	public void close()
	{
		if (mTexture != null) {
			SoftGl.deleteFramebuffer(mName);
			SoftGl.deleteTexture(mTexture.name);
			mTexture = null;
			mName = 0;
		}
	}
}
