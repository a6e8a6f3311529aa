/*
 * Looks up an activity's content view by android.R.id.content and climbs to the top of its view
 * hierarchy; each failure is logged and returned as null.
 */
package jp.co.telvezo.oview;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/**
 * Activityに簡単にアクセスするためのユーティリティクラス
 *
 */
public class ActivityUtils
{

	private static final String TAG = "ActivityUtils";

	public static View getRootView(final Activity activity)
	{
		final View contentView = ActivityUtils.getContentView(activity);
		if (null == contentView) {
			return null;
		}

		// Walks from the content view up to the topmost view of its hierarchy, which is the view
		// whose ViewTreeObserver ActivityObserver uses.
		final View rootView = contentView.getRootView();
		if (null == rootView) {
			String message = "getRootView()";
			Log.e(TAG, message + " failed.");
			return null;
		}

		return rootView;
	}

	public static View getContentView(final Activity activity)
	{
		final View contentView = activity.findViewById(android.R.id.content);
		if (null == contentView) {
			String message = "findViewById(android.R.id.content)";
			Log.e(TAG, message + " failed.");
			return null;
		}

		return contentView;
	}
}
