package com.braranex.nearme.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's own TabHost run, so tab indicators and contents are real views. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
