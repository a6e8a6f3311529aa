/*
 * Returns an opacity for touch-obscuring windows. It starts from 0.8 and, on API 31 and above,
 * replaces that with the InputManager's maximum obscuring opacity, read by reflection. It then
 * returns the value minus 0.3. Reflection failures are printed and leave the default in place.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class TouchUtils {

    public static float getAdjustObscuringOpacityForTouch(Context context)
    {
        // Used below API 31 or when the lookup or call fails, so the result is 0.8 - 0.3 = 0.5.
        float maxOpacity = 0.8f;
        if (Build.VERSION.SDK_INT >= 31)
        {
            InputManager im = (InputManager)context.getSystemService("input");
            Method m = null;
            try
            {
                m = InputManager.class.getMethod("getMaximumObscuringOpacityForTouch");
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (m != null)
            {
                try
                {
                    Object ret = m.invoke(im);
                    // The method's Float result is unboxed into the float.
                    maxOpacity = (Float) ret;
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // No clamping is applied, so a maximum of 1.0 gives 0.7 and a maximum under 0.3 gives a
        // negative value.
        return maxOpacity - 0.3f;
    }
}
