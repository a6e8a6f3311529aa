package jp.co.telvezo.oview;

import android.graphics.Canvas;

/**
 * Canvasに対するレンダリングのインターフェースです．
 *
 */
public interface CanvasRenderer
{

	/**
	 * キャンバスに描画します．
	 *
	 * @param canvas
	 *			描画先バッファのキャンバス
	 */
	public void draw(final Canvas canvas);

}
