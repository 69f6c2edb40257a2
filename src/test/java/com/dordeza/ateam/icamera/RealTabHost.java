package com.dordeza.ateam.icamera;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost and TabSpec run under Robolectric, whose default shadows keep tabs
 * apart from the views and look the tab widget up in the activity, where a fragment's view being
 * built is not attached yet.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
