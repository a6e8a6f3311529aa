/*
 * Builds the bitmap provider for an activity, preferring a wrapper around a view-enumerator
 * renderer and falling back to drawing the activity window directly.
 */
package jp.co.telvezo.redhorse.or;

import android.app.Activity;
import android.graphics.Point;

import jp.co.telvezo.oda.inapp.IBitmapProvider;
import jp.co.telvezo.oview.CanvasRenderForViewEnuerator;
import jp.co.telvezo.oview.ViewEnumerator;
import jp.co.telvezo.oview.ViewEnumeratorFactory;

public class BitmapProviderFactory {
    public static IBitmapProvider create(Activity activity, long updateIntervalMilliSeconds, Point size) {
        boolean initSuccess = false;

        IBitmapProvider bp = null;

        // Any RuntimeException while creating the enumerator, the renderer or the wrapper is
        // swallowed and leads to the fallback; only the wrapper uses the size argument.
        try {
            ViewEnumerator ve = ViewEnumeratorFactory.create(activity);
            CanvasRenderForViewEnuerator renderer = new CanvasRenderForViewEnuerator(ve, activity);

            bp = new BitmapProviderWrapper(renderer, updateIntervalMilliSeconds, size);

            initSuccess = true;
        } catch (RuntimeException e) {
        }

        if (!initSuccess) {
            bp = new ActivityBitmapProvider(activity, updateIntervalMilliSeconds);
        }

        return bp;
    }
}
