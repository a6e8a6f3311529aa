/*
 * Supplies frames by drawing an activity's whole window view hierarchy onto the canvas that the
 * base provider passes to onDraw, at the given update interval.
 */
package jp.co.telvezo.redhorse.or;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import jp.co.telvezo.orkit.ui.BitmapProviderBase;

public class ActivityBitmapProvider extends BitmapProviderBase {

    public ActivityBitmapProvider(Activity activity, long updateIntervalMilliSeconds) {
        super(activity, updateIntervalMilliSeconds);
        mActivity = activity;
    }

    private static final String TAG = ActivityBitmapProvider.class.getSimpleName();
    private final Activity mActivity;

    @Override
    protected boolean onDraw(Canvas canvas) {
        // Returning false when the content view or its root view is missing tells the caller that
        // nothing was drawn.
        View contentView = mActivity.findViewById(android.R.id.content);
        if (contentView == null) {
            Log.e(TAG, "findViewById(android.R.id.content) failed.");
            return false;
        }

        View rootView = contentView.getRootView();
        if (rootView == null) {
            Log.e(TAG, "getRootView() failed.");
            return false;
        }

        rootView.draw(canvas);

        return true;
    }
}
