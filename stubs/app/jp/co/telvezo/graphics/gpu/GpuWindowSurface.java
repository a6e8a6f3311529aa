// Stand-in for the maker's EGL window surface (graphics.gpu) over a Surface or a SurfaceTexture
// (an ImageReader's surface, a TextureView's texture). Like an EGL window surface it dequeues a
// buffer at the first drawing after makeCurrent or a swap: here Surface.lockCanvas, whose canvas
// gives the buffer's size. The software pipeline (SoftGl) draws into a pixel store of that size,
// and swapBuffers draws the frame, upright, into the canvas and posts it with
// unlockCanvasAndPost, which is how any producer queues a frame to the consumer. A surface whose
// canvas has no size (a consumer that keeps no pixels) takes no drawing and posts nothing.
package jp.co.telvezo.graphics.gpu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

public class GpuWindowSurface implements SoftGl.Surface
{
	private final Surface mSurface;
	private final boolean mReleaseSurface;
	private Canvas mCanvas;
	private SoftGl.Pixels mPixels;
	private Bitmap mFrame;
	private boolean mUnusable;

	public GpuWindowSurface(GpuContext context, SurfaceTexture surfaceTexture)
	{
		this(context, new Surface(surfaceTexture), true);
	}

	/**
	 * @param releaseSurface true to release the Surface with this surface
	 */
	public GpuWindowSurface(GpuContext context, Surface surface, boolean releaseSurface)
	{
		mSurface = surface;
		mReleaseSurface = releaseSurface;
	}

	public void makeCurrent()
	{
		SoftGl.makeCurrent(this);
	}

	public void swapBuffers()
	{
		if (mCanvas == null) {
			return;
		}
		if (mFrame == null || mFrame.getWidth() != mPixels.width || mFrame.getHeight() != mPixels.height) {
			mFrame = Bitmap.createBitmap(mPixels.width, mPixels.height, Bitmap.Config.ARGB_8888);
		}
		// Row 0 of a render target is its bottom; the buffer's first row is the top.
		SoftGl.toBitmap(mPixels, mFrame, true);
		mCanvas.drawBitmap(mFrame, 0, 0, null);
		Canvas canvas = mCanvas;
		mCanvas = null;
		mSurface.unlockCanvasAndPost(canvas);
	}

	public void release()
	{
		SoftGl.releaseSurface(this);
		// A frame drawn but not swapped is dropped, as when an EGL surface is destroyed.
		mCanvas = null;
		if (mReleaseSurface) {
			mSurface.release();
		}
		mPixels = null;
		mFrame = null;
	}

	@Override
	public SoftGl.Pixels target()
	{
		if (mCanvas == null && !mUnusable) {
			dequeue();
		}
		return (mCanvas == null) ? null : mPixels;
	}

	private void dequeue()
	{
		Canvas canvas;
		try {
			canvas = mSurface.lockCanvas(null);
		} catch (RuntimeException e) {
			mUnusable = true;
			return;
		}
		if (canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0) {
			// Left locked: posting an empty buffer would hand the consumer a frame without pixels.
			mUnusable = true;
			return;
		}
		if (mPixels == null || mPixels.width != canvas.getWidth() || mPixels.height != canvas.getHeight()) {
			mPixels = new SoftGl.Pixels(canvas.getWidth(), canvas.getHeight());
		}
		mCanvas = canvas;
	}
}
