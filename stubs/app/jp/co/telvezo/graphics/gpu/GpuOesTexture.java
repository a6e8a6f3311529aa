// Stand-in for the maker's external (GL_TEXTURE_EXTERNAL_OES) texture (graphics.gpu): the texture
// a SurfaceTexture is created for. Its content is the last frame queued into that SurfaceTexture
// with SoftGl.queueFrame (a camera's frames), which matches it by the thread this texture was
// created on.
package jp.co.telvezo.graphics.gpu;

public class GpuOesTexture
{
	private SoftGl.Texture mTexture;

	public GpuOesTexture()
	{
		mTexture = SoftGl.newTexture(true);
	}

	public int getName()
	{
		return (mTexture == null) ? 0 : mTexture.name;
	}

	public void close()
	{
		if (mTexture != null) {
			SoftGl.deleteTexture(mTexture.name);
			mTexture = null;
		}
	}
}
