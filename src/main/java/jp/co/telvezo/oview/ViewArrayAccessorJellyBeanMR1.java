/*
 * Uses reflection to reach the WindowManagerGlobal held in a WindowManagerImpl's mGlobal field,
 * its private mLock object and its mViews field. The global object owns the field, and mLock is
 * what callers synchronize on while reading it. Reflection failures are rethrown as
 * RuntimeException, and the null checks throw IllegalStateException unwrapped.
 */
package jp.co.telvezo.oview;

import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Android 4.2以降で利用できる{@link ViewArrayAccessor}です．
 *
 */
public class ViewArrayAccessorJellyBeanMR1 implements ViewArrayAccessor
{

	private final Object mGlobal;
	private final Object mLock;
	private final Field mViewsField;

	/**
	 * コンストラクタです．
	 *
	 * @param windowManager
	 *			WindowManager
	 */
	public ViewArrayAccessorJellyBeanMR1(final WindowManager windowManager)
	{

		try {
			// The passed WindowManager must be a WindowManagerImpl; otherwise Field.get throws
			// IllegalArgumentException, which is wrapped in a RuntimeException.
			Field globalField = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mGlobal");
			globalField.setAccessible(true);
			Object global = globalField.get(windowManager);
			if (global == null) {
				throw new IllegalStateException("mGlobal is null.");
			}

			Class<?> windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
			Field lockField = windowManagerGlobal.getDeclaredField("mLock");
			lockField.setAccessible(true);
			// Reads the lock object from the global instance, so callers synchronize on the same
			// object that instance uses when it changes mViews.
			Object lock = lockField.get(global);
			if (lock == null) {
				throw new IllegalStateException("mLock is null.");
			}

			Field viewsField = windowManagerGlobal.getDeclaredField("mViews");
			viewsField.setAccessible(true);

			mGlobal = global;
			mLock = lock;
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

		return mGlobal;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Object getLock()
	{

		// Unlike the Gingerbread accessor, the lock here is a separate object from the owner
		// returned by getOwner().
		return mLock;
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
