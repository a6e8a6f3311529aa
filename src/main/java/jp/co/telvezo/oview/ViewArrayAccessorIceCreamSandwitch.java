package jp.co.telvezo.oview;

import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Android 4.0以降で利用できる{@link ViewArrayAccessor}です．
 *
 */
public class ViewArrayAccessorIceCreamSandwitch implements ViewArrayAccessor
{

	private final Object mImpl;
	private final Field mViewsField;

	/**
	 * コンストラクタです．
	 *
	 * @param windowManager
	 *			WindowManager
	 */
	public ViewArrayAccessorIceCreamSandwitch(final WindowManager windowManager)
	{

		// The views live in the process-wide WindowManagerImpl from getDefault(), which is also
		// the lock its readers take. Every reflection failure is rethrown as RuntimeException.
		try {
			Class<?> implClass = Class.forName("android.view.WindowManagerImpl");
			Object impl = implClass.getMethod("getDefault").invoke(null);
			if (impl == null) {
				throw new IllegalStateException("getDefault() returned null.");
			}

			Field viewsField = implClass.getDeclaredField("mViews");
			viewsField.setAccessible(true);

			mImpl = impl;
			mViewsField = viewsField;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Object getOwner()
	{

		return mImpl;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Object getLock()
	{

		return mImpl;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Field getViewsField()
	{

		return mViewsField;
	}
}
