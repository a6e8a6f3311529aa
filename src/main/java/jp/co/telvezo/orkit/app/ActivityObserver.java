/*
 * Forwards draw and global-layout events from an Activity's root view tree to the callbacks set
 * here. On API 16 and above, draw events come from an OnDrawListener that is added on attach and
 * removed on detach. Below API 16, an OnPreDrawListener is added in resume and removed in pause
 * instead. The global-layout listener is added in resume and removed in pause. Callbacks must be
 * set before attach or resume, because each add is skipped while its callback is null.
 */
package jp.co.telvezo.orkit.app;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class ActivityObserver {
	
	private final Activity mActivity;

	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	private ViewTreeObserver.OnDrawListener mOnDrawListener;
	private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
	/**
	 * Read when each event fires rather than captured by the listener, so a replacement callback
	 * takes effect on the next event.
	 */
	private DrawCallback mDrawCallback;
	private GlobalLayoutCallback mGlobalLayoutCallback;
	
	public ActivityObserver(Activity activity) {
		mActivity = activity;
	}
	
	public void setDrawCallback(DrawCallback callback) {
		mDrawCallback = callback;
	}
	
	public void setGlobalLayoutCallback(GlobalLayoutCallback callback) {
		mGlobalLayoutCallback = callback;
	}
	
	public void onAttachedToWindow() {
		ViewTreeObserver vto = getViewTreeObserver();
		// Only on API 16 and above; older levels get the pre-draw hook in resume instead.
		if (mDrawCallback != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				addOnDrawListener(vto);
			}
		}
	}
	
	public void onDetachedFromWindow() {
		ViewTreeObserver vto = getViewTreeObserver();
		if (mDrawCallback != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				removeOnDrawListener(vto);
			}
		}
	}

	public void resume() {
		
		ViewTreeObserver vto = getViewTreeObserver();
		if (mDrawCallback != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				addOnPreDrawListener(vto);
			}
		}
		
		if (mGlobalLayoutCallback != null) {
			// The listener field acts as a guard, so calling resume twice registers only one
			// listener.
			addOnGlobalLayoutListener(vto);
		}
	}
	
	public void pause() {
		
		ViewTreeObserver vto = getViewTreeObserver();
		
		// Runs whether or not callbacks are set; each remove helper does nothing when its listener
		// field is null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			removeOnPreDrawListener(vto);
			// Below API 16 only the older removeGlobalOnLayoutListener name exists, hence the
			// split.
			removeGlobalOnLayout(vto);
		} else {
			removeOnGlobalLayout(vto);
		}
	}
	
	private void addOnPreDrawListener(ViewTreeObserver vto) {
		if (mOnPreDrawListener == null) {
			vto.addOnPreDrawListener(mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The callback's result becomes onPreDraw's result, so returning false cancels
					// the current draw pass.
					return mDrawCallback.onActivityDraw();
				}
			});
		}
	}
	
	private void addOnDrawListener(ViewTreeObserver vto) {
		if (mOnDrawListener == null) {
			vto.addOnDrawListener(mOnDrawListener = new ViewTreeObserver.OnDrawListener() {
				@Override
				public void onDraw() {
					// OnDrawListener has no return value, so the callback's boolean is discarded
					// on this path.
					mDrawCallback.onActivityDraw();
				}
			});
		}
	}
	
	private void addOnGlobalLayoutListener(ViewTreeObserver vto) {
		if (mOnGlobalLayoutListener == null) {
			vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mGlobalLayoutCallback.onActivityGlobalLayout();
				}
			});
		}
	}
	
	private void removeOnPreDrawListener(ViewTreeObserver vto) {
		if (mOnPreDrawListener != null) {
			vto.removeOnPreDrawListener(mOnPreDrawListener);
			// Clearing the field lets a later resume register a fresh listener.
			mOnPreDrawListener = null;
		}
	}
	
	private void removeGlobalOnLayout(ViewTreeObserver vto) {
		if (mOnGlobalLayoutListener != null) {
			vto.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
			mOnGlobalLayoutListener = null;
		}
	}
	
	private void removeOnDrawListener(ViewTreeObserver vto) {
		if (mOnDrawListener != null) {
			vto.removeOnDrawListener(mOnDrawListener);
			mOnDrawListener = null;
		}
	}
	
	private void removeOnGlobalLayout(ViewTreeObserver vto) {
		if (mOnGlobalLayoutListener != null) {
			vto.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
			mOnGlobalLayoutListener = null;
		}
	}
	
	private ViewTreeObserver getViewTreeObserver() {
		// The root view and its observer are looked up on every call rather than cached.
		View view = ActivityUtils.getRootView(mActivity);
		return view.getViewTreeObserver();
	}
	
	public interface DrawCallback {
		boolean onActivityDraw();
	}
	
	public interface GlobalLayoutCallback {
		void onActivityGlobalLayout();
	}
}
