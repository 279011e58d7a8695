package ch.quanorex.android.iof;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Test host setting: runs the framework's own TabHost and TabSpec, which show their tab titles, in place of Robolectric's ShadowTabHost. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
