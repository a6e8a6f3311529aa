// Stand-in for the maker's GL render hooks (graphics.gpu): called on the rendering thread.
package jp.co.telvezo.graphics.gpu;

public interface GpuRenderCallback
{
	/**
	 * The GL thread is ready; GL objects may be created.
	 */
	void onRenderStart();

	/**
	 * A frame was drawn into the bound target of width x height; overlays drawn now land on it.
	 */
	void onPostRender(int width, int height);

	/**
	 * Rendering ends; GL objects are to be released.
	 */
	void onRenderStop();
}
