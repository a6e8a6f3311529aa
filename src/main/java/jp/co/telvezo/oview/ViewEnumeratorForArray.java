/*
 * Enumerates root views held in a View[] field that a ViewArrayAccessor locates by reflection.
 * enumerate takes the accessor's lock, reads the array from the accessor's owner and feeds each
 * element to the callback in index order, between begin and end calls.
 */
package jp.co.telvezo.oview;

import android.view.View;

public class ViewEnumeratorForArray extends ViewEnumerator {
	private final ViewArrayAccessor mAccessor;
	
	public ViewEnumeratorForArray(final ViewArrayAccessor accessor) {
		super();
		// Rejected here so enumerate never has to check for a missing accessor.
		if (accessor == null) {
			throw new IllegalArgumentException("accessor must be not null.");
		}
		mAccessor = accessor;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean enumerate(final ICallback callback) {
		// The array reference and its elements are read under the accessor's monitor for the whole
		// walk.
		synchronized (mAccessor.getLock()) {
			return enumerateLocked(callback);
		}
	}

	@SuppressWarnings("synthetic-access")
	private boolean enumerateLocked(final ICallback callback) {
		try {
			final View[] views = (View[])mAccessor.getViewsField().get(mAccessor.getOwner());
			if (views != null) {
				callback.onFindViewBegin(views.length);
				for (int i = 0; i < views.length; i++) {
					callback.onFindViewProgress(i, views[i]);
				}
				callback.onFindViewEnd();
			}
			else {
				// A null array is reported as zero views, so the callback still sees a begin and
				// an end.
				callback.onFindViewBegin(0);
				callback.onFindViewEnd();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
