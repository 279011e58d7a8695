/*
 * Builds the main list, taps the "News" entry at the position found by its title so the test does
 * not depend on entry order, and checks that the news screen starts with an APPIOFURL containing
 * "iof.php?".
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithAnEntryPerSectionThatOpensItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		shadowOf(list).performItemClick(main.titles.indexOf("News"));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("ch.quanorex.android.iof.APPIOFURL").contains("iof.php?"));
	}
}
