/*
 * Uses reflection to reach the WindowManagerImpl behind a Window's LocalWindowManager and the
 * private mViews field of WindowManagerImpl. The impl object serves as both the owner of that
 * field and the lock for reading it.
 */
package jp.co.telvezo.oview;

import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Android 2.3以降で利用できる{@link ViewArrayAccessor}です．
 *
 */
public class ViewArrayAccessorGingerbread implements ViewArrayAccessor
{

	private final Field mViewsField;
	private final Object mImpl;

	/**
	 * コンストラクタです．
	 *
	 * @param windowManager
	 *			WindowManager
	 */
	public ViewArrayAccessorGingerbread(final WindowManager windowManager)
	{

		try {
			// The passed WindowManager must be a Window$LocalWindowManager; otherwise Field.get
			// throws IllegalArgumentException, which is wrapped in a RuntimeException.
			Field windowManagerField = Class.forName("android.view.Window$LocalWindowManager").getDeclaredField("mWindowManager");
			windowManagerField.setAccessible(true);
			Object impl = windowManagerField.get(windowManager);
			// This IllegalStateException is not one of the caught types, so it propagates
			// unwrapped.
			if (impl == null) {
				throw new IllegalStateException("mWindowManager is null.");
			}

			Field viewsField = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mViews");
			viewsField.setAccessible(true);

			mImpl = impl;
			mViewsField = viewsField;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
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

		// The WindowManagerImpl instance itself is returned as the lock, so callers synchronize on
		// the same object that owns mViews.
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
