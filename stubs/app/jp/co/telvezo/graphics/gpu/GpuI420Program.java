// Stand-in for the maker's I420 video GL program (graphics.gpu): the frame's Y, U and V planes are
// turned into RGB (BT.601, limited range) and drawn as a triangle strip into the current target of
// the software pipeline in SoftGl. postFrame may be called on any thread; updateTextures and
// render run on the GL thread.
package jp.co.telvezo.graphics.gpu;

import android.graphics.PointF;

import java.nio.FloatBuffer;

import jp.co.telvezo.orcp1.common.RtcVideoFrame;

public class GpuI420Program
{
	private final Object mLock = new Object();
	private RtcVideoFrame mPendingFrame;
	private SoftGl.Pixels mTexture;

	/**
	 * Copies the frame's planes; the frame may be reused afterwards.
	 */
	public void postFrame(RtcVideoFrame frame)
	{
		RtcVideoFrame copy = new RtcVideoFrame(frame.getWidth(), frame.getHeight(),
			frame.getDataY().clone(), frame.getDataU().clone(), frame.getDataV().clone(),
			frame.getRotation(), frame.getTimestampNanos());
		synchronized (mLock) {
			mPendingFrame = copy;
		}
	}

	/**
	 * Turns the last posted frame into the texture.
	 */
	public void updateTextures()
	{
		RtcVideoFrame frame;
		synchronized (mLock) {
			frame = mPendingFrame;
			mPendingFrame = null;
		}
		if (frame != null) {
			mTexture = toPixels(frame);
		}
	}

	public boolean hasTextures()
	{
		return mTexture != null;
	}

	/**
	 * @return the texture's width and height, 0 x 0 before the first frame
	 */
	public PointF getTextureSize()
	{
		SoftGl.Pixels texture = mTexture;
		return (texture == null) ? new PointF(0, 0) : new PointF(texture.width, texture.height);
	}

	/**
	 * @param vertices  x, y pairs in normalized device coordinates (a triangle strip)
	 * @param texCoords s, t pairs; t = 0 is the frame's top row
	 */
	public void render(FloatBuffer vertices, FloatBuffer texCoords)
	{
		SoftGl.drawTriangleStrip(mTexture, vertices, texCoords, null);
	}

	private static SoftGl.Pixels toPixels(RtcVideoFrame frame)
	{
		int width = frame.getWidth();
		int height = frame.getHeight();
		int chromaStride = (width + 1) / 2;
		byte[] dataY = frame.getDataY();
		byte[] dataU = frame.getDataU();
		byte[] dataV = frame.getDataV();
		SoftGl.Pixels pixels = new SoftGl.Pixels(width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int luma = (dataY[y * width + x] & 0xff) - 16;
				int chroma = (y / 2) * chromaStride + x / 2;
				int u = (dataU[chroma] & 0xff) - 128;
				int v = (dataV[chroma] & 0xff) - 128;
				int r = clamp((298 * luma + 409 * v + 128) >> 8);
				int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * luma + 516 * u + 128) >> 8);
				pixels.argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return pixels;
	}

	private static int clamp(int value)
	{
		return (value < 0) ? 0 : Math.min(value, 255);
	}
}
