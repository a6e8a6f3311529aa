// Robolectric shadow that gives the app the platform's own TabHost (test and start builds only).
// Robolectric's default TabHost shadow keeps the tabs in a list: no tab indicators in the TabWidget
// and no tab content in the window, so the lobby's tabs could be neither seen nor tapped. This
// shadow and its TabSpec shadow implement nothing, so every TabHost call runs the real code. Register it through
// robolectric.properties shadows= or @Config(shadows = ...).
package jp.co.telvezo.device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
