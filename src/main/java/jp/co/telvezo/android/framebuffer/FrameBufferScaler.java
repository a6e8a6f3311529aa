package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.WindowManager;

/**
 * 画面を転送するときの縮小率を決めるユーティリティ
 */
public class FrameBufferScaler
{
	/** 転送画像の長辺の上限(ピクセル) */
	private static final int MAX_LONG_SIDE = 640;

	/** 縮小率の下限 */
	private static final float MIN_SCALE = 0.1f;

	/** 1.0 を表す固定小数点値(16.16) */
	private static final float FIXED_ONE = 65536f;

	/**
	 * 画面の長辺が MAX_LONG_SIDE 以下になる縮小率を返す。
	 * 例えば 1920x1080 なら 1/3、640 以下の画面なら 1.0。
	 *
	 * @param wm WindowManager
	 * @return 0.1 から 1.0 の縮小率
	 */
	public static float getReasonableScale(WindowManager wm)
	{
		Point size = new Point();
		wm.getDefaultDisplay().getRealSize(size);
		int longSide = Math.max(size.x, size.y);
		if (longSide <= MAX_LONG_SIDE) {
			return 1.0f;
		}
		return Math.max(MIN_SCALE, (float) MAX_LONG_SIDE / longSide);
	}

	/**
	 * getReasonableScale を 16.16 固定小数点にした値を返す(0.5 なら 32768)。
	 * 1.0 は 16 ビットに収まる最大の 65535 にする。
	 *
	 * @param wm WindowManager
	 * @return 固定小数点の縮小率
	 */
	public static float getScaledReasonableScale(WindowManager wm)
	{
		return Math.min(FIXED_ONE - 1, getReasonableScale(wm) * FIXED_ONE);
	}
}
