package jp.co.telvezo.ore1.host.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup にポインタのビューを置くコンテナ。ビューの左上を (x, y) に合わせる
 */
public class PointViewContainerViewGroup
{
	private final ViewGroup mParent;

	public PointViewContainerViewGroup(ViewGroup parent)
	{
		mParent = parent;
	}

	/**
	 * view を最前面に追加して (x, y) に置く。別の親にあれば先に外す
	 */
	public boolean addView(View view, int x, int y)
	{
		if (view.getParent() instanceof ViewGroup)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
		mParent.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return moveView(view, x, y);
	}

	/**
	 * @return view がこのコンテナに無い場合 false
	 */
	public boolean moveView(View view, int x, int y)
	{
		if (view.getParent() != mParent)
		{
			return false;
		}
		// Translation is added to the laid-out position, which is the parent's top-left corner
		// for a FrameLayout child with no gravity.
		view.setTranslationX(x);
		view.setTranslationY(y);
		return true;
	}

	/**
	 * @return view がこのコンテナに無い場合 false
	 */
	public boolean removeView(View view)
	{
		if (view.getParent() != mParent)
		{
			return false;
		}
		mParent.removeView(view);
		return true;
	}
}
