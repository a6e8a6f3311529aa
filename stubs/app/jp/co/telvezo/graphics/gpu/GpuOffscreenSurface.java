// Stand-in for the maker's EGL pbuffer surface (graphics.gpu): a width x height pixel store of the
// software pipeline in SoftGl.
package jp.co.telvezo.graphics.gpu;

public class GpuOffscreenSurface implements SoftGl.Surface
{
	private SoftGl.Pixels mPixels;

	public GpuOffscreenSurface(GpuContext context, int width, int height)
	{
		mPixels = new SoftGl.Pixels(width, height);
	}

	public void makeCurrent()
	{
		SoftGl.makeCurrent(this);
	}

	/**
	 * A pbuffer has no consumer; the pixels stay where they were drawn.
	 */
	public void swapBuffers()
	{
	}

	public void release()
	{
		SoftGl.releaseSurface(this);
		mPixels = null;
	}

	@Override
	public SoftGl.Pixels target()
	{
		return mPixels;
	}
}
