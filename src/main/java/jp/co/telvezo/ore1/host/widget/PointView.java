package jp.co.telvezo.ore1.host.widget;

import android.os.Handler;
import android.view.View;

/**
 * 与えられたポインタのビューのうち 1 つを、指定の位置に表示する IPointView。
 * ビューの操作は handler のスレッドで行う
 */
public class PointView implements IPointView
{
	private final PointViewContainerProxy mProxy;
	private final View[] mViews;
	private final Handler mHandler;
	/** Touched only on the handler's thread. */
	private View mShown = null;

	/**
	 * @param proxy ビューを置くコンテナ
	 * @param views 種類ごとのポインタのビュー。添字が show の type
	 * @param handler UI スレッドの Handler
	 */
	public PointView(PointViewContainerProxy proxy, View[] views, Handler handler)
	{
		mProxy = proxy;
		mViews = views;
		mHandler = handler;
	}

	@Override
	public boolean show(final int x, final int y, final int type)
	{
		if (type < 0 || type >= mViews.length)
		{
			return false;
		}
		return mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				View view = mViews[type];
				if (mShown != null && mShown != view)
				{
					mProxy.removeView(mShown);
				}
				// moveView fails when the view is not in the current container (first show, or
				// after the container changed), so it is added there instead.
				if (!mProxy.moveView(view, x, y))
				{
					mProxy.addView(view, x, y);
				}
				mShown = view;
			}
		});
	}

	@Override
	public boolean hide()
	{
		return mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mShown != null)
				{
					mProxy.removeView(mShown);
					mShown = null;
				}
			}
		});
	}
}
