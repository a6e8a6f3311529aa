// Stand-in for the maker's system screenshot client (a native/system-level capture of the whole
// screen). This one draws the app's own top window into the bitmap; only orkit/ScreenCapturer uses it.
package jp.co.telvezo.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

public class ScreenshotClient
{
	private int mLastOrientation = 0;

	/**
	 * Draws the top window, scaled, into bitmap (reused when it has the right size, otherwise
	 * recycled and replaced).
	 *
	 * @return the frame, or null when no window is shown
	 */
	public Bitmap update(Bitmap bitmap, float scale)
	{
		View root = findTopRootView();
		if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
			return null;
		}
		int width = Math.max(1, Math.round(root.getWidth() * scale));
		int height = Math.max(1, Math.round(root.getHeight() * scale));
		if (bitmap == null || bitmap.isRecycled()
				|| bitmap.getWidth() != width || bitmap.getHeight() != height) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.scale((float) width / root.getWidth(), (float) height / root.getHeight());
		root.draw(canvas);
		Display display = root.getDisplay();
		mLastOrientation = display != null ? display.getRotation() : 0;
		return bitmap;
	}

	/**
	 * @return the display rotation in quarter turns at the last update
	 */
	public int getLastOrientation()
	{
		return mLastOrientation;
	}

	public void close()
	{
	}

	@SuppressWarnings("unchecked")
	private static View findTopRootView()
	{
		try {
			Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
			Object global = clazz.getMethod("getInstance").invoke(null);
			Field lockField = clazz.getDeclaredField("mLock");
			lockField.setAccessible(true);
			Field viewsField = clazz.getDeclaredField("mViews");
			viewsField.setAccessible(true);
			synchronized (lockField.get(global)) {
				List<View> views = (List<View>) viewsField.get(global);
				for (int i = views.size() - 1; i >= 0; i--) {
					if (views.get(i).isShown()) {
						return views.get(i);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
		return null;
	}
}
