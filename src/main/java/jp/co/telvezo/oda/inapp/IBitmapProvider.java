package jp.co.telvezo.oda.inapp;

import android.graphics.Canvas;
import android.graphics.Point;

/**
 * ホストに送る画像の供給元
 */
public interface IBitmapProvider
{
	/**
	 * @return 画像の大きさ
	 */
	public abstract Point getSize();

	/**
	 * 新しい画像を canvas に描く
	 *
	 * @return 描いた場合 true
	 */
	public abstract boolean draw(Canvas canvas);

	/**
	 * @return 前回の draw 以降に画像が新しくなっていれば true
	 */
	public abstract boolean isDirty();
}
