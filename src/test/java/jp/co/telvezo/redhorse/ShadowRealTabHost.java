package jp.co.telvezo.redhorse;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list, adds the indicators to the TabHost
 * itself and never attaches a tab's content, so the lobby's tab pages are not on the screen. These
 * empty shadows replace it (and its TabSpec shadow) so that the framework's TabHost runs.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
