package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import ch.quanorex.android.isdt.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

/** Test helper: opens a start-screen entry as a user would; checks a screen's tabs. */
final class ScreenChecks {

	/** Taps the entry titled title on the start screen and returns the Intent it starts. */
	static Intent fromMain(String title) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int position = main.titles.indexOf(title);
		main.getListView().performItemClick(null, position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Checks the three tabs of a screen's TabHost: their labels and content views tab1..tab3. */
	static void assertTabs(Activity activity, String... labels) {
		ShadowTabHost host = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
		int[] contents = { R.id.tab1, R.id.tab2, R.id.tab3 };
		for (int i = 0; i < contents.length; i++) {
			TabHost.TabSpec spec = host.getSpecByTag("tag" + (i + 1));
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertEquals(contents[i], shadowOf(spec).getContentViewId());
			assertNotNull(activity.findViewById(contents[i]));
		}
	}
}
