package com.pellelia.earthquake;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows stand in for the platform's tabs, and its TabHost calls the tab listener on every setCurrentTab, even for the tab
 * already shown, where the platform returns at once; this one leaves the platform's TabHost as it
 * is, and ShadowPlatformTabSpec its TabSpec.
 */
@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowPlatformTabSpec {
    }
}
