// Stand-in for the maker's GL helper functions (graphics.gpu). Vertex lists are triangle strips in
// the order top-left, bottom-left, top-right, bottom-right.
package jp.co.telvezo.graphics.gpu;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GpuUtils
{
	/**
	 * Texture coordinates that show a render target's texture (whose row 0 is its bottom) upright
	 * over createVertices' quad.
	 */
	private static final float[] DEFAULT_IMAGE_TEXTURE_COORDINATES = {
		0.0f, 1.0f,
		0.0f, 0.0f,
		1.0f, 1.0f,
		1.0f, 0.0f,
	};

	public static FloatBuffer getDefaultImageVertices()
	{
		return directNativeFloatBuffer(DEFAULT_IMAGE_TEXTURE_COORDINATES);
	}

	public static FloatBuffer directNativeFloatBuffer(float[] values)
	{
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * A quad centred in the target spanning scaleX and scaleY of its half-width and half-height
	 * (1 fills it).
	 */
	public static FloatBuffer createVertices(float scaleX, float scaleY)
	{
		return directNativeFloatBuffer(new float[] {
			-scaleX, scaleY,
			-scaleX, -scaleY,
			scaleX, scaleY,
			scaleX, -scaleY,
		});
	}

	/**
	 * A quad that shows a sourceWidth x sourceHeight picture in a width x height target with its
	 * aspect ratio kept, filling the target (cropping the rest), then magnified by ratio.
	 */
	public static FloatBuffer createVerticesWithPreserveAspectRatioAndFill(int width, int height,
		int sourceWidth, int sourceHeight, float ratio)
	{
		PointF scale = GpuFillMode.PreserveAspectRatioAndFill.getScale(width, height, sourceWidth, sourceHeight);
		return createVertices(scale.x * ratio, scale.y * ratio);
	}

	/**
	 * Clears the current target to opaque black.
	 */
	public static void clearColorBuffer()
	{
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		SoftGl.clear(0xff000000);
	}

	/**
	 * @throws RuntimeException when GL reports an error
	 */
	public static void checkGlError(String op)
	{
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
		}
	}

	public static void checkNoGLES2Error()
	{
		checkGlError("GLES2");
	}
}
