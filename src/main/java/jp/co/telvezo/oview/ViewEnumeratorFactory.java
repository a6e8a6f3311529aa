/*
 * Chooses a ViewEnumerator by platform API level and hands it the window manager, so callers get
 * one enumeration interface whatever framework layout holds the window root views.
 */
package jp.co.telvezo.oview;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class ViewEnumeratorFactory {
	public static ViewEnumerator create(final Context context) throws RuntimeException {
		return create((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
	}
	
	public static ViewEnumerator create(final WindowManager windowManager) throws RuntimeException {
		// Tests run from newest to oldest, so a level of 18 fails the first check and gets the
		// JellyBeanMR1 accessor.
		if (Build.VERSION.SDK_INT >= 19) {
			return new ViewEnumeratorKitkat(windowManager);
		}
		else if (Build.VERSION.SDK_INT >= 17) {
			return new ViewEnumeratorForArray(new ViewArrayAccessorJellyBeanMR1(windowManager));
		}
		else if (Build.VERSION.SDK_INT >= 14) {
			return new ViewEnumeratorForArray(new ViewArrayAccessorIceCreamSandwitch(windowManager));
		}
		else if (Build.VERSION.SDK_INT >= 9) {
			return new ViewEnumeratorForArray(new ViewArrayAccessorGingerbread(windowManager));
		}
		else {
			// Levels below 9 throw instead of returning null.
			throw new IllegalStateException("not supported platform.");
		}
	}
}
