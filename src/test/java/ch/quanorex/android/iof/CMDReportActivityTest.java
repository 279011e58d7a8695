/*
 * Drives the reports screen opened from the map through a logged-in session on a local test
 * server, and checks its three lists: reports, drawings and the journal. Each test calls open(),
 * which logs in with token T7, places the device, loads the map and starts the screen from the
 * map's menu. Later steps wait for the server to receive a request, which shows what a reload, a
 * new journal entry, or ending or deleting an entry sent. Rows are compared as the text
 * CmdSession.rows collects from every visible text view, each followed by " | ".
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CMDReportActivityTest {
	/**
	 * Prefix of the intent extra keys the screens pass to each other, such as CMDENTRYID.
	 */
	static final String X = "ch.quanorex.android.iof.";
	StandInServer server;
	ActivityController<CMDActivity> map;

	@After
	public void stop() {
		// Every test must have called open(), the only place server is set, before this runs.
		server.stop();
	}

	// the report screen opened from the map, the device 60 m from drawing 6 (link radius 500 m)
	CMDReportActivity open() {
		server = CmdSession.login("T7");
		CmdSession.position(46.9455, 7.4605);
		map = CmdSession.map();
		return CmdSession.open(map.get(), R.id.menu_reports, CMDReportActivity.class);
	}

	@Test
	public void listsReportsAndDrawingsSearchesReloadsAndOpensThemInTheEditorAndOnTheMap() {
		CMDReportActivity rep = open();
		ListView rows = rep.getListView();
		List<String> texts = CmdSession.rows(rows);
		// The first report row holds title and category, a line break, any text, then its
		// coordinates and its distance from the device, here 1.0 km.
		assertTrue(texts.get(0), texts.get(0).matches("Brand Lagerhalle \\| Brand\n.*  •  600\\.667 / 199\\.657 \\| 1\\.0 km \\| "));
		// Status images differ by row: blue for the first report, red for the second.
		assertEquals(R.drawable.tablecell_blue, CmdSession.image(rows.getAdapter().getView(0, null, rows), R.id.statusimage));
		assertEquals(R.drawable.tablecell_red, CmdSession.image(rows.getAdapter().getView(1, null, rows), R.id.statusimage));
		// The search filters the adapter itself, so the same ListView now has one row.
		rep.onQueryTextSubmit("unfall");
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rep).clickMenuItem(R.id.menu_reload);
		// On the report list a reload asks the server for msgpos with the session token.
		CmdSession.received(server, "cmdact=msgpos&cmdusr_token=T7");
		CmdSession.choose(CmdSession.tap(rows, "Verkehrsunfall"), "Details/Aktualisieren");
		Intent edit = shadowOf(rep).getNextStartedActivity();
		// Details on a report opens the editor with the entry id and the symbol type rep.
		assertEquals("32", edit.getStringExtra(X + "CMDENTRYID"));
		assertEquals("rep", edit.getStringExtra(X + "CMDSYMBOLTYPE"));

		rep.findViewById(R.id.drwButton).performClick();
		texts = CmdSession.rows(rows);
		assertTrue(texts.get(0), texts.get(0).startsWith("Sammelplatz Nord | Sammelplatz\n") && texts.get(0).endsWith(" km | "));
		// The second drawing row shows only its title, with no category or distance line.
		assertEquals("Sperrzone | ", texts.get(1));
		shadowOf(rep).clickMenuItem(R.id.menu_reload);
		// Once drawings are shown, the same reload item asks for drwlst instead of msgpos.
		CmdSession.received(server, "cmdact=drwlst&cmdusr_token=T7");
		// the editor gets the position: the link of drawing 6 shows within its radius
		CmdSession.choose(CmdSession.tap(rows, "Bereitstellungsraum"), "Details/Aktualisieren");
		CMDEntryActivity entry = CmdSession.start(rep, CMDEntryActivity.class);
		assertEquals(View.VISIBLE, entry.findViewById(R.id.urlLayout).getVisibility());
		assertEquals("Bild ...", ((TextView) entry.findViewById(R.id.urlText)).getText().toString());
		CmdSession.choose(CmdSession.tap(rows, "Sperrzone"), "Auf Karte anzeigen");
		// Showing a drawing on the map closes this screen, and the map's pause and resume then
		// move its camera to that drawing.
		assertTrue(rep.isFinishing());
		map.pause().resume();
		assertEquals(46.955, map.get().googleMap.getCameraPosition().target.latitude, 0);
	}

	@Test
	public void aReportWithoutCoordinatesIsListedWithoutThem() {
		CMDReportActivity rep = open();
		// Empties the first report's coordinates in the shared store; rows() builds fresh row
		// views, so the change shows without a reload.
		CmdStore.getReports().get(0).put("cmdmsg_coords", "");
		String row = CmdSession.rows(rep.getListView()).get(0);
		// Without coordinates the row keeps the bullet but shows no coordinates and no distance.
		assertTrue(row, row.matches("Brand Lagerhalle \\| Brand\n.*  •   \\| "));
	}

	@Test
	public void journalListsAddsEndsAndDeletesEntries() {
		CMDReportActivity rep = open();
		ListView rows = rep.getListView();
		rep.findViewById(R.id.jrnButton).performClick();
		List<String> texts = CmdSession.rows(rows);
		// The journal starts with a row holding only "Prioritär", before the dated entries.
		assertEquals("Prioritär | ", texts.get(0));
		assertTrue(texts.get(1), texts.get(1).matches("\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d \\| Lage \\| 1 \\| Lage ruhig \\| "));
		assertTrue(texts.get(2), texts.get(2).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\| "));

		shadowOf(rep).clickMenuItem(R.id.menu_add);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		add.findViewById(R.id.jrntype).performClick();
		CmdSession.choose(ShadowAlertDialog.getLatestAlertDialog(), "Material");
		((Button) add.findViewById(R.id.jrndate)).setText("5.3.24");
		((Button) add.findViewById(R.id.jrntime)).setText("9:7");
		((RadioGroup) add.findViewById(R.id.jrnpriority)).check(R.id.jrnpriority_1);
		((EditText) add.findViewById(R.id.jrnsummary)).setText("Neue Meldung");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Type Material is sent as cmdjrt_id=3, and date 5.3.24 with time 9:7 becomes
		// 20240305090700: day 5, month 3, year 24 read as 2024, then 09:07:00.
		CmdSession.received(server, "cmdact=usrjrn&cmdjrt_id=3&cmdjrn_date=20240305090700&cmdjrn_summary=TmV1ZSBNZWxkdW5n&cmdjrn_priority=1&cmdusr_token=T7");
		assertTrue(CmdSession.rows(rows).toString(), CmdSession.rows(rows).get(2).endsWith("| Material | 1 | Neue Meldung | "));

		CmdSession.tap(rows, "Funkverbindung").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button ends an entry, so ended is 1 and deleted stays empty.
		CmdSession.received(server, "cmdact=usrjrn&cmdjrn_id=1&cmdjrn_ended=1&cmdjrn_deleted=&cmdusr_token=T7");
		CmdSession.tap(rows, "Funkverbindung").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button deletes it, sending deleted=1 as well, and the row then leaves the
		// list.
		CmdSession.received(server, "cmdact=usrjrn&cmdjrn_id=1&cmdjrn_ended=1&cmdjrn_deleted=1&cmdusr_token=T7");
		assertFalse(CmdSession.rows(rows).toString().contains("Funkverbindung"));
	}
}
