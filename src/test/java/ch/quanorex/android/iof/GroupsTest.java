/*
 * Exercises the groups list and a single group's page against the local test server, counting the
 * requests it received through the ScreenDriver helpers. Before each test the server is started
 * and the static lists shared between activities are emptied, since they live in static fields and
 * would otherwise carry rows from one test into the next; the server is stopped after each test.
 * Screens are built and then settle() is called before rows are read, and taps go through click(),
 * which returns the started intent or null when nothing starts. Access codes are checked in the
 * default shared preferences and in the query strings the server received.
 */
package ch.quanorex.android.iof;

import static ch.quanorex.android.iof.ScreenDriver.*;
import static ch.quanorex.android.iof.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	StandInServer server;

	@Before
	public void start() {
		server = TestServer.start();
		// Static lists and the last loaded type are reset here so no rows or type from an earlier
		// test are reused.
		GroupsActivity.groupItems.clear();
		GroupsActivity.lastGroupsType = "-";
		GroupsGroupActivity.topics.clear();
		GroupsGroupActivity.entries.clear();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Builds the list screen from the intent and settles it before returning, so callers can read
	 * rows straight away.
	 */
	static GroupsActivity groups(Intent intent) {
		GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, intent).setup().get();
		settle();
		return groups;
	}

	/**
	 * Asks the adapter for the row at that position with no view to reuse and reads the TextView
	 * with the given id, so each call reads a freshly built row.
	 */
	static String text(ListAdapter rows, int position, int id) {
		return ((TextView) rows.getView(position, null, null).findViewById(id)).getText().toString();
	}

	// the group "OG Beispiel" as a tap in the clubs list opens it
	GroupsGroupActivity openClub() {
		GroupsActivity groups = groups(ScreenChecks.fromMain("Vereine"));
		// Row 0 of the clubs list is "OG Beispiel", as the list test checks.
		Intent open = click(groups, (ListView) groups.findViewById(R.id.listView1), 0);
		GroupsGroupActivity group = Robolectric.buildActivity(GroupsGroupActivity.class, open).setup().get();
		settle();
		return group;
	}

	@Test
	public void groupListLoadsReloadsAndOpensGroup() {
		GroupsActivity groups = groups(ScreenChecks.fromMain("Vereine"));
		ListView list = (ListView) groups.findViewById(R.id.listView1);
		assertEquals("Vereine", groups.getTitle().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("OG Beispiel", text(list.getAdapter(), 0, R.id.title));
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.gfx).getVisibility());
		// Building the screen makes exactly one request for the club list.
		assertEquals(1, count(server, "action=groups&grp_type=verein"));

		// A reload makes a second request and leaves the same two rows.
		groups.onOptionsItemSelected(menu(groups).findItem(R.id.menu_reload));
		settle();
		assertEquals(2, count(server, "action=groups&grp_type=verein"));
		assertEquals(2, list.getAdapter().getCount());

		Intent open = click(groups, list, 0);
		assertEquals(GroupsGroupActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("10", open.getStringExtra(P + "GROUPSID"));
		assertEquals("OG Beispiel", open.getStringExtra(P + "GROUPSNAME"));
		// A group opened from the top list has an empty sub id and reload flag "0".
		assertEquals("", open.getStringExtra(P + "GROUPSSUBID"));
		assertEquals("0", open.getStringExtra(P + "GROUPSRELOAD"));
	}

	@Test
	public void groupListComesFromItsCacheOffline() {
		Intent intent = ScreenChecks.fromMain("Schulen");
		groups(intent);
		// Clearing the in-memory list forces the second build to load again; with the network off
		// it must fall back to the cached list, and the request count staying at 1 proves it did
		// not reach the server.
		GroupsActivity.groupItems.clear();
		TestServer.network(false);

		GroupsActivity offline = groups(intent);
		ListView list = (ListView) offline.findViewById(R.id.listView1);
		assertEquals("FS Demo", text(list.getAdapter(), 0, R.id.title));
		assertEquals("Ohne Netzwerkverbindung wird zwischengespeicherte Liste angezeigt", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(server, "action=groups"));
	}

	@Test
	public void groupShowsTopicsAndOpensEntryFolderGalleryAndLink() {
		GroupsGroupActivity group = openClub();
		ListView list = group.getListView();
		ListAdapter rows = group.getListAdapter();
		assertEquals("OG Beispiel", group.getTitle().toString());
		assertTrue(last(server, "action=groupdata").endsWith("action=groupdata&grp_id=10"));
		// Eleven rows, with row 0 holding the banner and row 2 a section header.
		assertEquals(11, rows.getCount());
		assertEquals(View.VISIBLE, rows.getView(0, null, null).findViewById(R.id.banner).getVisibility());
		assertEquals("Willkommen bei der OG", text(rows, 1, R.id.title));
		assertEquals("Anlässe", text(rows, 2, R.id.header));
		assertEquals("Weitere Einträge ...", text(rows, 5, R.id.title));
		assertEquals("Archiv", text(rows, 8, R.id.title));

		// Row 5, "Weitere Einträge ...", expands in place: the click starts nothing and the list
		// grows from 11 to 12 rows, with "Jahresbericht" now at position 5.
		assertNull(click(group, list, 5));
		assertEquals(12, rows.getCount());
		assertEquals("Jahresbericht", text(rows, 5, R.id.title));

		// The row that moved into position 5 links to another group and opens it with that group's
		// id and name.
		Intent link = click(group, list, 5);
		assertEquals(GroupsGroupActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("20", link.getStringExtra(P + "GROUPSID"));
		assertEquals("MV Beispiel", link.getStringExtra(P + "GROUPSNAME"));

		Intent gallery = click(group, list, 8);
		assertEquals(GroupsGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("Bilder Generalversammlung", gallery.getStringExtra(P + "GROUPSGALLERYTITLE"));
		assertTrue(gallery.getStringExtra(P + "GROUPSGALLERYIMAGES").contains("<grm_file>gv_3.png</grm_file></media>"));

		// The folder row passes its sub id; the archive screen built from it makes no second
		// groupdata request, so its two rows come from data already loaded.
		Intent folder = click(group, list, 9);
		assertEquals("104", folder.getStringExtra(P + "GROUPSSUBID"));
		GroupsGroupActivity archive = Robolectric.buildActivity(GroupsGroupActivity.class, folder).setup().get();
		assertEquals("Archiv", archive.getTitle().toString());
		assertEquals(2, archive.getListAdapter().getCount());
		assertEquals(1, count(server, "action=groupdata"));

		Intent entry = click(archive, archive.getListView(), 0);
		assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals("Protokoll GV", entry.getStringExtra(P + "ENTRYTITLE"));
		// The entry options start with the file name and a redirect link carrying the entry id,
		// which lets the detail screen enable its file button.
		assertTrue(entry.getStringExtra(P + "ENTRYOPTIONS").startsWith("<file>protokoll.pdf</file><filelink>" + server.baseUrl()
				+ "iof_redir.php?action=getgroupentryfile&gre_id=1007</filelink>"));
		EntryActivity detail = Robolectric.buildActivity(EntryActivity.class, entry).setup().get();
		assertTrue(detail.findViewById(R.id.fileButton).isEnabled());
	}

	@Test
	public void accessCodeIsKeptSentAndReset() {
		GroupsGroupActivity group = openClub();
		Menu menu = menu(group);
		// The reset item stays hidden until a code is stored for this group.
		assertFalse(menu.findItem(R.id.menu_reset).isVisible());
		assertEquals("Für den Zugriff auf diese Rubrik ist die Eingabe eines Zugangscodes erforderlich.", text(group.getListAdapter(), 10, R.id.title));
		// Row 10 is the access-code prompt; tapping it opens a dialog whose view is the EditText
		// for the code.
		click(group, group.getListView(), 10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("OG2025");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(menu.findItem(R.id.menu_reset).isVisible());
		// Codes are stored as JSON keyed by group id, here {"10":"OG2025"}, and sent as grt_pass
		// on the next groupdata request.
		assertEquals("{\"10\":\"OG2025\"}", PreferenceManager.getDefaultSharedPreferences(group).getString("groups_passes", ""));
		assertTrue(last(server, "action=groupdata").endsWith("action=groupdata&grp_id=10&grt_pass=OG2025"));
		assertEquals("Mitgliederliste", text(group.getListAdapter(), 10, R.id.title));

		// a new screen reads the kept code and sends it
		GroupsGroupActivity again = Robolectric.buildActivity(GroupsGroupActivity.class, group.getIntent()).setup().get();
		Menu againMenu = menu(again);
		assertTrue(againMenu.findItem(R.id.menu_reset).isVisible());
		again.onOptionsItemSelected(againMenu.findItem(R.id.menu_reload));
		settle();
		// Two requests carry the code: the load after entering it and this reload.
		assertEquals(2, count(server, "grt_pass=OG2025"));

		again.onOptionsItemSelected(againMenu.findItem(R.id.menu_reset));
		settle();
		assertFalse(againMenu.findItem(R.id.menu_reset).isVisible());
		// Reset empties the stored map to {} and reloads without grt_pass, so row 10 returns to
		// the code-prompt item.
		assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(group).getString("groups_passes", ""));
		assertTrue(last(server, "action=groupdata").endsWith("action=groupdata&grp_id=10"));
		assertEquals("grt_pass", again.getListAdapter().getItem(10));
	}

	// while a reload waits for the server, the shown rows still open their group and entry
	@Test
	public void rowsStayUsableWhileAReloadRuns() {
		GroupsActivity groups = groups(ScreenChecks.fromMain("Vereine"));
		// The checks inside the block run after the reload request has been counted and before
		// settle(), so they see the rows that were already shown.
		synchronized (server) {
			groups.onOptionsItemSelected(menu(groups).findItem(R.id.menu_reload));
			waitFor(() -> count(server, "action=groups") == 2);
			assertEquals("10", click(groups, (ListView) groups.findViewById(R.id.listView1), 0).getStringExtra(P + "GROUPSID"));
		}
		settle();
		GroupsGroupActivity group = openClub();
		synchronized (server) {
			group.onOptionsItemSelected(menu(group).findItem(R.id.menu_reload));
			waitFor(() -> count(server, "action=groupdata") == 2);
			assertEquals("Willkommen bei der OG", text(group.getListAdapter(), 1, R.id.title));
		}
		settle();
		// Once the reload settles, the group again has its eleven rows.
		assertEquals(11, group.getListAdapter().getCount());
	}
}
