// Stand-in for the maker's GL 2D texture made from a Bitmap (graphics.gpu): the pixels are copied
// at construction, as glTexImage2D does, so the Bitmap may be recycled afterwards.
package jp.co.telvezo.graphics.gpu;

import android.graphics.Bitmap;

public class GpuBitmapTexture
{
	private SoftGl.Texture mTexture;
	private final int mWidth;
	private final int mHeight;

	public GpuBitmapTexture(Bitmap bitmap)
	{
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		mTexture = SoftGl.newTexture(false);
		mTexture.pixels = SoftGl.fromBitmap(bitmap);
	}

	public int getName()
	{
		return (mTexture == null) ? 0 : mTexture.name;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void close()
	{
		if (mTexture != null) {
			SoftGl.deleteTexture(mTexture.name);
			mTexture = null;
		}
	}
}
