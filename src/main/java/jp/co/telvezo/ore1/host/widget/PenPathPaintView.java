/*
 * Each pen call locks mPenPath, applies the change, and notifies the listener after releasing the
 * lock. draw takes the same lock, so a drawing never sees a half-applied change. press and clear
 * always report true, while move and release pass on PenPath's false when no stroke is in
 * progress.
 */
package jp.co.telvezo.ore1.host.widget;

import android.graphics.Canvas;

/**
 * PenPath にペン操作を記録する IPaintViewCanvas。
 * 操作は任意のスレッドから、描画は UI スレッドから呼ばれるので PenPath は自身で排他する
 */
public class PenPathPaintView implements IPaintViewCanvas
{
	private final PenPath mPenPath;
	private volatile IListener mListener = null;

	public PenPathPaintView(PenPath penPath)
	{
		mPenPath = penPath;
	}

	@Override
	public boolean press(int x, int y)
	{
		synchronized (mPenPath)
		{
			mPenPath.start(x, y);
		}
		// Notifying outside the lock keeps the listener from running while mPenPath is held.
		notifyChanged();
		return true;
	}

	@Override
	public boolean move(int x, int y)
	{
		boolean ret;
		synchronized (mPenPath)
		{
			ret = mPenPath.lineTo(x, y);
		}
		notifyChanged();
		return ret;
	}

	@Override
	public boolean release(int x, int y)
	{
		boolean ret;
		synchronized (mPenPath)
		{
			ret = mPenPath.end(x, y);
		}
		notifyChanged();
		return ret;
	}

	@Override
	public boolean clear()
	{
		synchronized (mPenPath)
		{
			mPenPath.clear();
		}
		notifyChanged();
		return true;
	}

	@Override
	public void setListener(IListener listener)
	{
		mListener = listener;
	}

	@Override
	public void draw(Canvas canvas)
	{
		synchronized (mPenPath)
		{
			mPenPath.draw(canvas);
		}
	}

	private void notifyChanged()
	{
		IListener listener = mListener;
		if (listener != null)
		{
			listener.onChanged();
		}
	}
}
