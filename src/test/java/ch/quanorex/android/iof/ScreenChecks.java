package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import org.robolectric.Robolectric;

/** Test helper: opens a start-screen entry as a user would; checks a screen's tabs. */
final class ScreenChecks {

	/** Taps the entry titled title on the start screen and returns the Intent it starts. */
	static Intent fromMain(String title) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int position = main.titles.indexOf(title);
		main.getListView().performItemClick(null, position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Checks the three tabs of a screen's TabHost: titles readable on the tab bar, each showing its content view tab1..tab3. */
	static void assertTabs(Activity activity, String... labels) {
		TabHost host = activity.findViewById(android.R.id.tabhost);
		int[] contents = { R.id.tab1, R.id.tab2, R.id.tab3 };
		int bar = ((ColorDrawable) host.getTabWidget().getBackground()).getColor();
		for (int i = 0; i < contents.length; i++) {
			TextView title = host.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(labels[i], title.getText().toString());
			assertTrue("title readable on the tab bar", Math.abs(Color.luminance(title.getCurrentTextColor()) - Color.luminance(bar)) > 0.5);
			host.setCurrentTab(i);
			assertEquals(View.VISIBLE, activity.findViewById(contents[i]).getVisibility());
		}
		host.setCurrentTab(0);
	}
}
