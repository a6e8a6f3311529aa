/*
 * Injects pointer events into the topmost shown, touchable window of this process. It finds that
 * window's root view by reading the private view list of WindowManagerGlobal through reflection.
 * It then copies the event, marks the copy as touchscreen input and posts it to the root view, so
 * dispatch and recycling run on that view's thread.
 */
package jp.co.telvezo.oda.inapp;

import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.telvezo.android.userinput.IUserInput;

/**
 * このアプリの最前面のウィンドウにポインタイベントを注入する IUserInput。
 * どのスレッドから呼んでもよい。イベントはウィンドウの UI スレッドで配られる
 */
public class OdaInAppUserInput implements IUserInput
{
	private static final String TAG = OdaInAppUserInput.class.getSimpleName();

	/**
	 * @param event ウィンドウ座標のイベント。呼び出し側が持ち続けてよい(複製して配る)
	 * @return 受け付けた場合 true。タッチを受けるウィンドウが無い場合 false
	 */
	@Override
	public boolean injectPointerEvent(MotionEvent event)
	{
		// The window is looked up on every call, so windows that open or close between events are
		// followed.
		final View root = findTopRootView();
		if (root == null)
		{
			Log.w(TAG, "no window to inject into.");
			return false;
		}
		// The copy is needed because dispatch runs later while the caller keeps the original. The
		// copy is recycled only after it has been dispatched.
		final MotionEvent copy = MotionEvent.obtain(event);
		copy.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		// The result tells only whether the post was queued, not whether any view consumed the
		// event.
		return root.post(new Runnable()
		{
			@Override
			public void run()
			{
				root.dispatchTouchEvent(copy);
				copy.recycle();
			}
		});
	}

	/**
	 * WindowManagerGlobal が持つウィンドウのうち、表示中でタッチを受ける最後(最前面)のルートビューを返す
	 */
	@SuppressWarnings("unchecked")
	private static View findTopRootView()
	{
		try
		{
			// Hidden API, reached by reflection as oview's view enumerators do.
			Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
			Object global = clazz.getMethod("getInstance").invoke(null);
			Field lockField = clazz.getDeclaredField("mLock");
			lockField.setAccessible(true);
			Field viewsField = clazz.getDeclaredField("mViews");
			viewsField.setAccessible(true);
			// Locking the same object WindowManagerGlobal uses keeps the list from changing while
			// it is walked.
			synchronized (lockField.get(global))
			{
				List<View> views = (List<View>) viewsField.get(global);
				// Walking from the end picks the most recently added window first, which is the
				// topmost one.
				for (int i = views.size() - 1; i >= 0; i--)
				{
					View view = views.get(i);
					if (view.isShown() && isTouchable(view))
					{
						return view;
					}
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			// On reflection failure null is returned, so injectPointerEvent logs and returns
			// false.
			Log.e(TAG, e.toString());
		}
		return null;
	}

	private static boolean isTouchable(View root)
	{
		ViewGroup.LayoutParams lp = root.getLayoutParams();
		// A root whose params are not WindowManager.LayoutParams counts as touchable.
		return !(lp instanceof WindowManager.LayoutParams) ||
				(((WindowManager.LayoutParams) lp).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
	}
}
