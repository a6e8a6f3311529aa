// Robolectric shadow standing in for GLES20's clear calls (test and start builds only). GLES20 does
// nothing under Robolectric; the graphics.gpu stand-ins draw in software (SoftGl), so code that
// clears with GLES20 directly (multiEP PaintRenderer clearing its strokes) has glClear handed on to
// the software target, with the clear colour set on that thread. Register it through
// robolectric.properties shadows= or @Config(shadows = ...).
package jp.co.telvezo.device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import jp.co.telvezo.graphics.gpu.SoftGl;

@Implements(GLES20.class)
public class ShadowSoftGLES20 extends ShadowGLES20 {

    private static final ThreadLocal<float[]> sClearColor = new ThreadLocal<float[]>() {
        @Override
        protected float[] initialValue() {
            return new float[] { 0f, 0f, 0f, 0f };
        }
    };

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        float[] color = sClearColor.get();
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    @Implementation
    protected static void glClear(int mask) {
        if ((mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
            float[] color = sClearColor.get();
            SoftGl.clearCurrentTarget(color[0], color[1], color[2], color[3]);
        }
    }
}
