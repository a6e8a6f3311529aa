/*
 * Enumerates window root views on API 19 and later by reaching into the window manager's global
 * object with reflection. The constructor resolves mGlobal from the WindowManagerImpl, then that
 * object's mLock and mViews, and keeps the lock and the list itself. enumerate synchronizes on
 * that lock and reports each list entry to the callback in order between begin and end calls.
 */
package jp.co.telvezo.oview;

import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ViewEnumeratorKitkat extends ViewEnumerator {
	/**
	 * The framework object's own monitor, so enumeration is mutually exclusive with any other
	 * holder of that same monitor.
	 */
	private final Object mLock;
	/**
	 * The list reference read from the field, not a snapshot, so each enumerate sees its contents
	 * at that moment.
	 */
	private final ArrayList<View> mViews;
	
	public ViewEnumeratorKitkat(final WindowManager windowManager) {
		super();
		try {
			final Class<?> clazz1 = Class.forName("android.view.WindowManagerImpl");
			final Field mGlobal = clazz1.getDeclaredField("mGlobal");
			mGlobal.setAccessible(true);
			final Object owner = mGlobal.get(windowManager);
			// Each lookup fails at once, so an enumerator is never built with a missing owner,
			// lock or list.
			if (owner == null) {
				throw new IllegalStateException("mGlobal is null.");
			}
		
			final Class<?> clazz2 = Class.forName("android.view.WindowManagerGlobal");
			final Field mLock = clazz2.getDeclaredField("mLock");
			mLock.setAccessible(true);
			final Object lock = mLock.get(owner);
			if (lock == null) {
				throw new IllegalStateException("mLock is null.");
			}

			final Field mViews = clazz2.getDeclaredField("mViews");
			mViews.setAccessible(true);
			@SuppressWarnings("unchecked")
			final ArrayList<View> views = (ArrayList<View>)mViews.get(owner);
			if (views == null) {
				throw new IllegalStateException("mViews is null.");
			}
		
			this.mLock = lock;
			this.mViews = views;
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

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean enumerate(final ICallback callback) {
		synchronized (mLock) {
			return enumerateLocked(callback);
		}
	}

	@SuppressWarnings("synthetic-access")
	private boolean enumerateLocked(final ICallback callback) {
		callback.onFindViewBegin(mViews.size());
		
		// The for-each gives no position, so the index is counted by hand, starting at 0 for the
		// first view.
		int index = 0;
		for (final View view : mViews) {
			callback.onFindViewProgress(index, view);
			++index;
		}
		
		callback.onFindViewEnd();
		return true;
	}
}
