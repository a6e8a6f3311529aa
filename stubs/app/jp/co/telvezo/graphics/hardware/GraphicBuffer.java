// Stand-in for the maker's wrapper of the platform's private GraphicBuffer (graphics.hardware, a
// native buffer GL can render into and the CPU can read). No native buffer exists here: the
// texture it backs lives in the software GL pipeline of the graphics.gpu stand-ins, and EGLImage
// reads the pixels from there.
package jp.co.telvezo.graphics.hardware;

public class GraphicBuffer
{
	private GraphicBuffer()
	{
	}

	/**
	 * A width x height RGBA buffer that a texture is rendered into and the CPU reads.
	 */
	public static GraphicBuffer createForReadFromTextureRGBA(int width, int height)
	{
		return new GraphicBuffer();
	}
}
