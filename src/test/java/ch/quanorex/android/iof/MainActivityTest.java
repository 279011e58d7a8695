package ch.quanorex.android.iof;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithItsEntriesAndFolders() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		assertNotNull(main.getActionBar());
		assertTrue(MainActivity.getDocumentsDir().isDirectory());
		assertNotNull(list);
	}
}
