// Stand-in for the maker's textured-quad GL program (graphics.gpu): render() draws the texture as a
// triangle strip into the current target of the software pipeline in SoftGl.
package jp.co.telvezo.graphics.gpu;

import java.nio.FloatBuffer;

public class GpuSimpleProgram
{
	private final boolean mExternalTexture;

	/**
	 * A program for 2D textures.
	 */
	public GpuSimpleProgram()
	{
		this(false);
	}

	/**
	 * @param externalTexture true for an external (OES) texture such as a camera's
	 */
	public GpuSimpleProgram(boolean externalTexture)
	{
		mExternalTexture = externalTexture;
	}

	/**
	 * @param textureName texture to draw
	 * @param vertices    x, y pairs in normalized device coordinates (a triangle strip)
	 * @param texCoords   s, t pairs, one per vertex
	 */
	public void render(int textureName, FloatBuffer vertices, FloatBuffer texCoords)
	{
		SoftGl.Texture texture = SoftGl.texture(textureName);
		if (texture == null || texture.external != mExternalTexture) {
			return;
		}
		SoftGl.drawTriangleStrip(texture.pixels, vertices, texCoords, null);
	}

	public void close()
	{
	}
}
