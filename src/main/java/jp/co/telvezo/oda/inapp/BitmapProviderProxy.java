/*
 * Hands size, drawing and dirty checks on to a provider that can be swapped at any time. Every
 * method holds the same instance lock, so a swap never lands in the middle of a forwarded call.
 */
package jp.co.telvezo.oda.inapp;

import android.graphics.Canvas;
import android.graphics.Point;

/**
 * 差し替えられる IBitmapProvider に処理を渡す IBitmapProvider。
 * 供給元が無い間は大きさ 0x0、画像無しとして振る舞う
 */
public class BitmapProviderProxy implements IBitmapProvider
{
	private IBitmapProvider mProvider = null;

	/**
	 * @param provider 供給元。null で外す
	 */
	public synchronized void setProvider(IBitmapProvider provider)
	{
		mProvider = provider;
	}

	@Override
	public synchronized Point getSize()
	{
		// A new Point is made on each call.
		return mProvider != null ? mProvider.getSize() : new Point(0, 0);
	}

	@Override
	public synchronized boolean draw(Canvas canvas)
	{
		return mProvider != null && mProvider.draw(canvas);
	}

	@Override
	public synchronized boolean isDirty()
	{
		return mProvider != null && mProvider.isDirty();
	}
}
