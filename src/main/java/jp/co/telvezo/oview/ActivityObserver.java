/*
 * Attaches draw and global-layout listeners to the activity's root ViewTreeObserver and forwards
 * their events to the callbacks set by the caller. On API 16 and above the draw listener is an
 * OnDrawListener, added in onAttachedToWindow and removed in onDetachedFromWindow. Below 16 it is
 * an OnPreDrawListener, added in resume and removed in pause. The global-layout listener is added
 * in resume and removed in pause, using the removal method each API level provides. The callbacks
 * must be set before these lifecycle calls, because each add step checks that its callback is
 * non-null.
 */
package jp.co.telvezo.oview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnDrawListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;

/**
 * Activityのイベントをハンドリングするユーティリティクラス
 *
 */
public class ActivityObserver
{

	/**
	 * Below API 16 the returned value becomes the pre-draw result, and false cancels the current
	 * draw pass; on API 16 and above the value is ignored.
	 */
	public interface DrawCallback
	{

		boolean onActivityDraw();
	}

	public interface GlobalLayoutCallback
	{

		void onActivityGlobalLayout();
	}

	private final Activity mActivity;

	private GlobalLayoutCallback mGlobalLayoutCallback;
	private DrawCallback mDrawCallback;

	private OnPreDrawListener mOnPreDrawListener;
	private OnDrawListener mOnDrawListener;
	private OnGlobalLayoutListener mOnGlobalLayoutListener;

	public ActivityObserver(final Activity activity)
	{

		mActivity = activity;
	}

	public void setDrawCallback(final DrawCallback callback)
	{

		mDrawCallback = callback;
	}

	public void setGlobalLayoutCallback(final GlobalLayoutCallback callback)
	{

		mGlobalLayoutCallback = callback;
	}

	/**
	 * Only registers on API 16 and above; older levels register the pre-draw listener from
	 * resume() instead.
	 */
	public void onAttachedToWindow()
	{
		final ViewTreeObserver observer = getViewTreeObserver();

		if (mDrawCallback != null && Build.VERSION.SDK_INT >= 16) {
			addOnDrawListener(observer);
		}
	}

	public void onDetachedFromWindow()
	{

		final ViewTreeObserver observer = getViewTreeObserver();

		if (mDrawCallback != null && Build.VERSION.SDK_INT >= 16) {
			removeOnDrawListener(observer);
		}
	}

	/**
	 * Calling this repeatedly is harmless, because each add method registers only when its
	 * listener field is null.
	 */
	public void resume()
	{

		final ViewTreeObserver observer = getViewTreeObserver();

		if (mDrawCallback != null && Build.VERSION.SDK_INT < 16) {
			addOnPreDrawListener(observer);
		}

		if (mGlobalLayoutCallback != null) {
			addOnGlobalLayoutListener(observer);
		}
	}

	/**
	 * Removes the pre-draw listener and the global-layout listener. On API 16 and above the draw
	 * listener is left registered, since onDetachedFromWindow removes it.
	 */
	public void pause()
	{

		final ViewTreeObserver observer = getViewTreeObserver();

		if (Build.VERSION.SDK_INT < 16) {
			removeOnPreDrawListener(observer);
			removeGlobalOnLayout(observer);
		} else {
			removeOnGlobalLayout(observer);
		}
	}

	@SuppressWarnings("deprecation")
	private void addOnPreDrawListener(final ViewTreeObserver observer)
	{

		// The listener field doubles as the "registered" marker; the remove methods reset it to
		// null, so the next resume() registers a new listener.
		if (mOnPreDrawListener == null) {
			mOnPreDrawListener = new OnPreDrawListener()
			{

				@Override
				public boolean onPreDraw()
				{

					// The callback is read at event time, so replacing it with setDrawCallback
					// takes effect without re-registering.
					return mDrawCallback.onActivityDraw();
				}

			};
			observer.addOnPreDrawListener(mOnPreDrawListener);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void addOnDrawListener(final ViewTreeObserver observer)
	{

		if (mOnDrawListener == null) {
			mOnDrawListener = new OnDrawListener()
			{

				@Override
				public void onDraw()
				{

					// OnDrawListener cannot cancel a draw, so the callback's result is discarded.
					mDrawCallback.onActivityDraw();
				}

			};
			observer.addOnDrawListener(mOnDrawListener);
		}
	}

	private void addOnGlobalLayoutListener(final ViewTreeObserver observer)
	{

		if (mOnGlobalLayoutListener == null) {
			mOnGlobalLayoutListener = new OnGlobalLayoutListener()
			{

				@Override
				public void onGlobalLayout()
				{

					mGlobalLayoutCallback.onActivityGlobalLayout();
				}

			};
			observer.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		}
	}

	@SuppressWarnings("deprecation")
	private void removeOnPreDrawListener(final ViewTreeObserver observer)
	{

		if (mOnPreDrawListener != null) {
			observer.removeOnPreDrawListener(mOnPreDrawListener);
			mOnPreDrawListener = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void removeGlobalOnLayout(final ViewTreeObserver observer)
	{

		if (mOnGlobalLayoutListener != null) {
			observer.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
			mOnGlobalLayoutListener = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void removeOnDrawListener(final ViewTreeObserver observer)
	{

		if (mOnDrawListener != null) {
			observer.removeOnDrawListener(mOnDrawListener);
			mOnDrawListener = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void removeOnGlobalLayout(final ViewTreeObserver observer)
	{

		if (mOnGlobalLayoutListener != null) {
			observer.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
			mOnGlobalLayoutListener = null;
		}
	}

	/**
	 * Resolves the observer on every call rather than caching it. The activity's content view must
	 * exist, since a null root view from ActivityUtils is dereferenced here.
	 */
	private ViewTreeObserver getViewTreeObserver()
	{

		return ActivityUtils.getRootView(mActivity)
				.getViewTreeObserver();
	}
}
