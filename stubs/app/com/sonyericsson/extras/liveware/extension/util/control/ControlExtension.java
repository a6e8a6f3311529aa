// Stand-in for the Sony SmartExtension SDK's ControlExtension
// (com.sonyericsson.extras.liveware.extension.util.control): one extension's control of the glasses'
// screen. What it shows goes to the stand-in glasses' screen (SmartEyeglassDevice), where a run reads it.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.os.Bundle;

import com.sony.smarteyeglass.SmartEyeglassDevice;

import java.util.HashMap;
import java.util.Map;

public abstract class ControlExtension {
    private static final String KEY_LAYOUT_REFERENCE = "layout_reference";
    private static final String KEY_TEXT_FROM_EXTENSION = "text_from_extension";

    protected final Context mContext;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Shows a layout; each bundle of layoutData may set the text of one of its views.
     */
    protected void showLayout(int layoutId, Bundle[] layoutData) {
        Map<Integer, String> texts = new HashMap<>();
        if (layoutData != null) {
            for (Bundle data : layoutData) {
                if (data.containsKey(KEY_LAYOUT_REFERENCE) && data.containsKey(KEY_TEXT_FROM_EXTENSION)) {
                    texts.put(data.getInt(KEY_LAYOUT_REFERENCE), data.getString(KEY_TEXT_FROM_EXTENSION));
                }
            }
        }
        SmartEyeglassDevice.showLayout(layoutId, texts);
    }

    protected void sendText(int layoutReference, String text) {
        SmartEyeglassDevice.showText(layoutReference, text);
    }

    protected void setScreenState(int state) {
        SmartEyeglassDevice.setScreenState(state);
    }
}
