/*
 * Forwards add, move and remove to the current PointViewContainerViewGroup and answers false while
 * none is set. PointView calls it from its handler's thread.
 */
package jp.co.telvezo.ore1.host.widget;

import android.view.View;

/**
 * PointView とポインタを置くコンテナをつなぐクラス。コンテナは後から差し替えられる。
 * コンテナが無い間は何もせず false を返す。UI スレッドから呼ぶ
 */
public class PointViewContainerProxy
{
	private PointViewContainerViewGroup mContainer = null;

	public PointViewContainerProxy()
	{
	}

	/**
	 * @param container ポインタを置くコンテナ。null で外す
	 */
	public void setContainer(PointViewContainerViewGroup container)
	{
		// Views left in a previous container stay there. On the next show, PointView finds
		// moveView false, and addView takes the view from its old parent.
		mContainer = container;
	}

	public boolean addView(View view, int x, int y)
	{
		return mContainer != null && mContainer.addView(view, x, y);
	}

	public boolean moveView(View view, int x, int y)
	{
		return mContainer != null && mContainer.moveView(view, x, y);
	}

	public boolean removeView(View view)
	{
		return mContainer != null && mContainer.removeView(view);
	}
}
