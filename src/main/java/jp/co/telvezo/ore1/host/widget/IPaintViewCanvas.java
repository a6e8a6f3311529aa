package jp.co.telvezo.ore1.host.widget;

import android.graphics.Canvas;

/**
 * ペン操作を保持し、Canvas に描ける IPaintView。PaintView が表示する
 */
public interface IPaintViewCanvas extends IPaintView
{
	/**
	 * 描く内容が変わったことの通知先
	 */
	public interface IListener
	{
		public abstract void onChanged();
	}

	/**
	 * @param listener 通知先。null で解除
	 */
	public abstract void setListener(IListener listener);

	public abstract void draw(Canvas canvas);
}
