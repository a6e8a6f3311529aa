// Stand-in for the maker's EGL context wrapper (graphics.gpu). Robolectric's EGL does nothing, so
// this only marks which surface is current on each thread for the software pipeline in SoftGl.
package jp.co.telvezo.graphics.gpu;

public class GpuContext
{
	private boolean mReleased;

	/**
	 * @param sharedContext context whose textures are shared, or null
	 * @param flags         EGL context flags (3 asks for a GLES3-capable config)
	 */
	public GpuContext(GpuContext sharedContext, int flags)
	{
	}

	/**
	 * Leaves this thread with no current surface and no framebuffer bound.
	 */
	public void makeCurrentNothing()
	{
		SoftGl.makeCurrentNothing();
	}

	public void release()
	{
		if (!mReleased) {
			mReleased = true;
			SoftGl.makeCurrentNothing();
		}
	}
}
