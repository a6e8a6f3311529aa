/*
 * Chooses a ViewEnumerator for the running platform level. KitKat and above get
 * ViewEnumeratorKitkat. Jelly Bean MR1, Ice Cream Sandwich and Gingerbread each wrap their own
 * array accessor in ViewEnumeratorForArray. Anything older throws IllegalStateException.
 */
package jp.co.telvezo.orkit.capture;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class ViewEnumeratorFactory {

	public static ViewEnumerator create(Context context) throws RuntimeException {
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		return create(wm);
	}
	
	public static ViewEnumerator create(WindowManager wm) throws RuntimeException {
			
		// Checks run newest first, so for example API 18 fails this test and takes the
		// JELLY_BEAN_MR1 branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return new ViewEnumeratorKitkat(wm);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return new ViewEnumeratorForArray(new ViewArrayAccessorJellyBeanMR1(wm));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new ViewEnumeratorForArray(new ViewArrayAccessorIceCreamSandwitch(wm));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return new ViewEnumeratorForArray(new ViewArrayAccessorGingerbread(wm));
		}
		
		throw new IllegalStateException("not supported platform.");
	}
}
