// Stand-in for the maker's camera-texture orientation (graphics.gpu): texture coordinates that
// turn a camera frame clockwise by the display orientation, front cameras mirrored first as
// Camera.setDisplayOrientation describes. A camera texture's row 0 is the frame's top row.
package jp.co.telvezo.graphics.gpu;

import java.nio.FloatBuffer;

public enum GpuRotationMode
{
	Rotation0(0, false),
	Rotation90(90, false),
	Rotation180(180, false),
	Rotation270(270, false),
	Rotation0Mirrored(0, true),
	Rotation90Mirrored(90, true),
	Rotation180Mirrored(180, true),
	Rotation270Mirrored(270, true);

	private final int mDegrees;
	private final boolean mMirrored;

	GpuRotationMode(int degrees, boolean mirrored)
	{
		mDegrees = degrees;
		mMirrored = mirrored;
	}

	/**
	 * @param degrees clockwise display orientation; rounded down to a multiple of 90
	 * @param facing  true for a front (mirrored) camera
	 */
	public static GpuRotationMode fromDisplayOrientation(int degrees, boolean facing)
	{
		int normalized = (((degrees % 360) + 360) % 360) / 90 * 90;
		for (GpuRotationMode mode : values()) {
			if (mode.mDegrees == normalized && mode.mMirrored == facing) {
				return mode;
			}
		}
		return Rotation0;
	}

	/**
	 * True for 90 and 270 degrees: the frame's width becomes the picture's height.
	 */
	public boolean needsSwapWidthAndHeight()
	{
		return mDegrees == 90 || mDegrees == 270;
	}

	/**
	 * For GpuUtils' vertex order: top-left, bottom-left, top-right, bottom-right.
	 */
	public FloatBuffer getTextureCoordinatesFloatBuffer()
	{
		float[][] corners = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 1 } };
		float[] coordinates = new float[8];
		for (int i = 0; i < corners.length; i++) {
			float x = corners[i][0];
			float y = corners[i][1];
			float u;
			float v;
			switch (mDegrees) {
				case 90:
					u = y;
					v = 1 - x;
					break;
				case 180:
					u = 1 - x;
					v = 1 - y;
					break;
				case 270:
					u = 1 - y;
					v = x;
					break;
				default:
					u = x;
					v = y;
					break;
			}
			coordinates[i * 2] = mMirrored ? 1 - u : u;
			coordinates[i * 2 + 1] = v;
		}
		return GpuUtils.directNativeFloatBuffer(coordinates);
	}
}
