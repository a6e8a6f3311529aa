package jp.co.telvezo.orb.host;

import jp.co.telvezo.ore1.host.widget.IPointView;

/**
 * ホストのポインタ(Point)プロトコルから IPointView へ操作を渡すアダプタ。
 * ホストのスレッドから呼ばれる。IPointView はどのスレッドからでも呼べる
 */
public class PointViewAdaptor
{
	private final IPointView mView;

	public PointViewAdaptor(IPointView view)
	{
		mView = view;
	}

	/**
	 * @param type 0 通常のポインタ, 1 good
	 */
	public boolean show(int x, int y, int type)
	{
		return mView.show(x, y, type);
	}

	public boolean hide()
	{
		return mView.hide();
	}
}
