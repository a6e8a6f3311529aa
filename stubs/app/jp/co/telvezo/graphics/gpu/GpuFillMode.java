// Stand-in for the maker's picture fitting modes (graphics.gpu). getScale gives the part of the
// target's half-width and half-height (in normalized device coordinates) a picture spans.
package jp.co.telvezo.graphics.gpu;

import android.graphics.PointF;

public enum GpuFillMode
{
	/**
	 * The whole picture is shown, aspect ratio kept (letterboxed).
	 */
	PreserveAspectRatio,

	/**
	 * The target is filled, aspect ratio kept (the picture is cropped).
	 */
	PreserveAspectRatioAndFill;

	public PointF getScale(int width, int height, int sourceWidth, int sourceHeight)
	{
		if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
			return new PointF(1.0f, 1.0f);
		}
		float targetAspect = (float) width / height;
		float sourceAspect = (float) sourceWidth / sourceHeight;
		boolean sourceWider = sourceAspect > targetAspect;
		if (this == PreserveAspectRatio ? sourceWider : !sourceWider) {
			return new PointF(1.0f, targetAspect / sourceAspect);
		}
		return new PointF(sourceAspect / targetAspect, 1.0f);
	}

	public PointF getScale(PointF size, PointF sourceSize)
	{
		return getScale(Math.round(size.x), Math.round(size.y), Math.round(sourceSize.x), Math.round(sourceSize.y));
	}
}
