/*
 * Tests ToolsToolActivity on a list passed in the Intent, not fetched from a server. start encodes
 * LIST with StandInServer.encodeToolFile, launches the screen with the flags under test, and waits
 * until rows appear. The tests check section headers and search filtering, and which activity each
 * kind of entry starts. A further test checks that rows stay readable while a restart parses a
 * long list again.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static ch.quanorex.android.iof.ScreenDriver.*;
import static ch.quanorex.android.iof.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ToolsToolActivityTest {

	static final String LIST = "<entry><section>Lieder</section><title>Hymne</title><file>hymne.mp3</file><filelink>http://127.0.0.1:9/hymne.mp3</filelink></entry>"
			+ "<entry><section>Lieder</section><title>Seite</title><link>http://127.0.0.1:9/seite.html</link></entry>"
			+ "<entry><section>Kontakte</section><title>Verein</title><subtitle>Gruppe</subtitle><command>iOf://Groups/7/Verein</command></entry>"
			+ "<entry><section>Kontakte</section><title>Merkblatt</title><text>Text</text><image>http://127.0.0.1:9/i.png</image><imagemode>wide</imagemode><file>m.pdf</file><filelink>http://127.0.0.1:9/m.pdf</filelink></entry>";

	static ToolsToolActivity start(String flags) {
		// Every extra key is prefixed with P; only TOOLSFLAGS varies between tests.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsToolActivity.class)
				.putExtra(P + "APPIOFURL", "http://127.0.0.1:9/iof.php?app=x").putExtra(P + "TOOLSID", "Suisse")
				.putExtra(P + "TOOLSNAME", "Schweiz").putExtra(P + "TOOLSTOOL", "Liste").putExtra(P + "TOOLSFLAGS", flags)
				.putExtra(P + "TOOLSFILE", StandInServer.encodeToolFile(LIST)).putExtra(P + "TOOLSTEMP", "").putExtra(P + "LOCATIONLLA", "-999.0;-999.0;-999.0");
		final ToolsToolActivity tool = Robolectric.buildActivity(ToolsToolActivity.class, intent).setup().get();
		// waitFor idles the main looper until the first rows have been posted to the adapter.
		waitFor(() -> tool.getListAdapter().getCount() > 0);
		return tool;
	}

	@Test
	public void listShowsSectionsAndSearchFilters() {
		ToolsToolActivity tool = start("lisi");
		ListAdapter rows = tool.getListAdapter();
		assertEquals("Liste", tool.getTitle().toString());
		// Six rows are four entries plus one header per section: Lieder 0, Hymne 1, Seite 2,
		// Kontakte 3, Verein 4, Merkblatt 5.
		assertEquals(6, rows.getCount());
		assertEquals("Lieder", ((TextView) rows.getView(0, null, null).findViewById(R.id.header)).getText().toString());
		assertEquals("Kontakte", ((TextView) rows.getView(3, null, null).findViewById(R.id.header)).getText().toString());
		// Verein's subtitle "Gruppe" is shown in the row's text view.
		assertEquals("Gruppe", ((TextView) rows.getView(4, null, null).findViewById(R.id.text)).getText().toString());
		SearchView search = (SearchView) menu(tool).findItem(R.id.action_search).getActionView();
		// The lower-case query "gruppe" matches the subtitle "Gruppe", leaving the Kontakte header
		// and Verein, which makes 2 rows.
		search.setQuery("gruppe", true);
		assertEquals(2, rows.getCount());
		assertEquals("Verein", ((TextView) rows.getView(1, null, null).findViewById(R.id.title)).getText().toString());
		// Clearing the query brings back all six rows.
		search.setQuery("", false);
		assertEquals(6, rows.getCount());
	}

	@Test
	public void tapOpensPlayerPageGroupAndEntry() {
		ToolsToolActivity tool = start("to");
		Menu menu = menu(tool);
		// With the flags "to", the search item is hidden; "lisi" in the test above showed it.
		assertFalse(menu.findItem(R.id.action_search).isVisible());

		// Taps skip the header rows at positions 0 and 3.
		Intent player = click(tool, tool.getListView(), 1);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getStringExtra(P + "ENTRYOPTIONS").contains("<file>hymne.mp3</file>"));

		Intent web = click(tool, tool.getListView(), 2);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:9/seite.html", web.getStringExtra(P + "WEBURL"));

		Intent group = click(tool, tool.getListView(), 4);
		assertEquals(GroupsGroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("7", group.getStringExtra(P + "GROUPSID"));
		assertEquals("Verein", group.getStringExtra(P + "GROUPSNAME"));

		Intent entry = click(tool, tool.getListView(), 5);
		assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
		// The entry's imagemode "wide" yields an image styled at 100 % width.
		assertTrue(entry.getStringExtra(P + "ENTRYCONTENT").contains("STYLE=\"width:100%;\""));
		assertTrue(entry.getStringExtra(P + "ENTRYOPTIONS").contains("<file>m.pdf</file>"));
		// Each tap starts exactly one activity, so the queue is empty afterwards.
		assertNull(shadowOf(tool).getNextStartedActivity());
	}

	// the shown rows stay readable while a restart parses the list again
	@Test
	public void restartKeepsRowsWhileTheListIsParsed() {
		StringBuilder list = new StringBuilder();
		// 3000 one-title entries make parsing take long enough for the restart's re-parse to be
		// seen while it is under way.
		for (int i = 0; i < 3000; i++) {
			list.append("<entry><title>T").append(i).append("</title></entry>");
		}
		// The Intent of a small "to" screen is reused, with TOOLSFILE replaced by the long list.
		Intent intent = start("to").getIntent().putExtra(P + "TOOLSFILE", StandInServer.encodeToolFile(list.toString()));
		org.robolectric.android.controller.ActivityController<ToolsToolActivity> screen = Robolectric.buildActivity(ToolsToolActivity.class, intent).setup();
		ListAdapter rows = screen.get().getListAdapter();
		waitFor(() -> rows.getCount() == 3000);
		// Pausing, stopping and restarting makes the screen parse its list again behind a progress
		// dialog.
		screen.pause().stop().restart();
		// Row 2999 is checked once before the first idle, and again after every idle while the
		// dialog shows, so the old rows must stay readable throughout.
		do {
			assertEquals("T2999", ((TextView) rows.getView(2999, null, null).findViewById(R.id.title)).getText().toString());
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		} while (org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		// Once the dialog has closed, the adapter holds the reparsed 3000 rows.
		assertEquals(3000, rows.getCount());
	}
}
