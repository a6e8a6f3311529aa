/*
 * Passes host paint commands one-to-one to the IPaintView and returns its results unchanged. No
 * coordinate conversion or state is added here.
 */
package jp.co.telvezo.orb.host;

import jp.co.telvezo.ore1.host.widget.IPaintView;

/**
 * ホストのペイント(Paint)プロトコルから IPaintView へ操作を渡すアダプタ。
 * ホストのスレッドから呼ばれる。IPaintView はどのスレッドからでも呼べる
 */
public class PaintViewAdaptor
{
	private final IPaintView mView;

	public PaintViewAdaptor(IPaintView view)
	{
		mView = view;
	}

	public boolean press(int x, int y)
	{
		return mView.press(x, y);
	}

	public boolean move(int x, int y)
	{
		return mView.move(x, y);
	}

	public boolean release(int x, int y)
	{
		return mView.release(x, y);
	}

	public boolean clear()
	{
		return mView.clear();
	}
}
