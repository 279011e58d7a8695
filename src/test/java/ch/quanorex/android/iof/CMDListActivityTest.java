/*
 * Checks the user list opened from the map. Covered are row texts (name, role, time, coordinates,
 * distance), status icons, the online filter, name search and reload. Also covered are the
 * per-user action dialog, the coordinate format set by the server config, and the group and
 * tracker tabs. open() logs in with token T7 and sets the device position before the map is built,
 * so distances and routes start from 46.95,7.44. It keeps the activity in list and returns its
 * ListView.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import ch.quanorex.android.isdt.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.SwissCoordinateUtils;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CMDListActivityTest {
	static final String X = "ch.quanorex.android.iof.";
	StandInServer server;
	CMDListActivity list;

	@After
	public void stop() {
		server.stop();
	}

	// the user list, opened from the map with the device's position near Bern
	ListView open() {
		server = CmdSession.login("T7");
		CmdSession.position(46.95, 7.44);
		list = CmdSession.open(CmdSession.map().get(), R.id.menu_list, CMDListActivity.class);
		return list.getListView();
	}

	@Test
	public void listsUsersColouredByAgeFiltersOnlineAndByNameAndReloads() {
		ListView rows = open();
		List<String> texts = CmdSession.rows(rows);
		assertEquals(4, texts.size());
		// Row 0 is the logged-in user, marked Ich instead of a distance. Row 1 shows its distance
		// from the device, 154 m.
		assertTrue(texts.get(0), texts.get(0).matches("Hptm Muster Hans \\| Kommandant  •  Puch G\n\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d  •  600\\.104 / 199\\.880 \\| Ich \\| "));
		assertTrue(texts.get(1), texts.get(1).matches("Oblt Beispiel Anna \\| Zugführerin  •  Duro\n.*  •  599\\.\\d+ / 199\\.\\d+ \\| 154 m \\| "));
		assertEquals("Wm Test Marco | Funker\n | ", texts.get(2));
		// Icons follow the row order: the first two green, the third red, and the fourth grey,
		// because that user has no position yet.
		int[] status = { R.drawable.tablecell_green, R.drawable.tablecell_green, R.drawable.tablecell_red, R.drawable.tablecell_grey };
		for (int i = 0; i < 4; i++) {
			assertEquals(status[i], CmdSession.image(rows.getAdapter().getView(i, null, rows), R.id.statusimage));
		}
		// The online filter keeps only the two green rows, and the second click turns it off again
		// before searching.
		shadowOf(list).clickMenuItem(R.id.menu_online);
		assertEquals(2, rows.getAdapter().getCount());
		shadowOf(list).clickMenuItem(R.id.menu_online);
		// Search ignores case, so the lowercase beisp finds exactly one row.
		list.onQueryTextSubmit("beisp");
		assertTrue(CmdSession.rows(rows).toString(), CmdSession.rows(rows).size() == 1 && CmdSession.rows(rows).get(0).startsWith("Oblt Beispiel"));

		// user 10 reports a position; the reload shows it
		String query = "?cmdact=usrpos&cmdusr_token=T10&cmdmsg_date=" + SwissCoordinateUtils.currentTimeFormatted("") + "&cmdmsg_coords=46.95,7.45,10.0";
		// User 10 reports straight to the API with a cmdhash over the query. The list shows the
		// change only after menu_reload refetches usrlst, which turns row 3 green.
		SwissCoordinateUtils.fetchUrlContent(CmdStore.getApiUrl() + query + "&cmdhash=" + SwissCoordinateUtils.md5Hex(query));
		shadowOf(list).clickMenuItem(R.id.menu_reload);
		CmdSession.received(server, "cmdact=usrlst&cmdusr_token=T7");
		assertEquals(R.drawable.tablecell_green, CmdSession.image(rows.getAdapter().getView(3, null, rows), R.id.statusimage));
	}

	@Test
	public void userDialogSendsAMailEmailsDialsCopiesCoordinatesAndOpensARoute() {
		ListView rows = open();
		AlertDialog dialog = CmdSession.tap(rows, "Beispiel");
		// The dialog offers seven actions in this order. The contact entries are labelled with the
		// user's own address and number, so they are chosen by those labels.
		assertEquals(Arrays.asList("Nachricht senden", "anna.beispiel@example.ch", "\uD83C\uDD7C +41790000008", "Auf Karte anzeigen",
				"Koordinaten kopieren", "In Karten-App anzeigen", "Route zu Adresse"), Arrays.asList(shadowOf(dialog).getItems()));
		CmdSession.choose(dialog, "Nachricht senden");
		AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) mail.findViewById(R.id.subject)).setText("Lage");
		((EditText) mail.findViewById(R.id.text)).setText("Bitte melden");
		// Sending posts mlssnd to user 8, with subject and text encoded and URL-escaped.
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CmdSession.received(server, "cmdact=mlssnd&cmdusr_toid=8&cmdmls_subject=TGFnZQ%3D%3D&cmdmls_text=Qml0dGUgbWVsZGVu&cmdusr_token=T7");

		CmdSession.choose(CmdSession.tap(rows, "Beispiel"), "anna.beispiel@example.ch");
		// The address action starts ACTION_SEND with the address in EXTRA_EMAIL, and the number
		// action starts a tel: intent.
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "anna.beispiel@example.ch" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		CmdSession.choose(CmdSession.tap(rows, "Beispiel"), "\uD83C\uDD7C +41790000008");
		assertEquals("tel:+41790000008", shadowOf(list).getNextStartedActivity().getDataString());
		CmdSession.choose(CmdSession.tap(rows, "Beispiel"), "Koordinaten kopieren");
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copied coordinates use the same format as the row, the default chlv03 style.
		assertEquals("599.998 / 199.991", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		CmdSession.choose(CmdSession.tap(rows, "Beispiel"), "Route zu Adresse");
		// The route runs from the device position to the user's position, written with five
		// decimals.
		assertEquals("http://maps.google.com/maps?saddr=46.95,7.44&daddr=46.95100,7.43860", shadowOf(list).getNextStartedActivity().getDataString());
	}

	@Test
	public void coordinatesShowInTheFormatTheServerConfigures() {
		server = CmdSession.login("T7");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Swapping chlv03 for chlv95 in the stored cmd_cfglst before the map loads changes the
		// format, so 599.998 / 199.991 becomes 2,599,998 / 1,199,991.
		prefs.edit().putString("cmd_cfglst", prefs.getString("cmd_cfglst", "").replace("chlv03", "chlv95")).commit();
		ListView rows = CmdSession.open(CmdSession.map().get(), R.id.menu_list, CMDListActivity.class).getListView();
		assertTrue(CmdSession.rows(rows).get(1), CmdSession.rows(rows).get(1).contains("  •  2,599,998 / 1,199,991 | "));
	}

	@Test
	public void groupAndTrackerTabsShowWhereTheConfigAllowsAndAGroupOpensItsMembers() {
		ListView rows = open();
		list.findViewById(R.id.trkButton).performClick();
		assertEquals("Fahrzeug 2 | ", CmdSession.rows(rows).get(1));
		list.findViewById(R.id.grpButton).performClick();
		assertEquals(Arrays.asList("Zug 1 | 2 | ", "Sanität | 2 | "), CmdSession.rows(rows));
		CmdSession.tap(rows, "Zug 1");
		CMDListActivity members = CmdSession.start(list, CMDListActivity.class);
		// The group's members go to a new list as ids wrapped in commas (,7,8,). That list titles
		// its user tab with the group name and hides the group tab.
		assertEquals(",7,8,", members.getIntent().getStringExtra(X + "CMDUSERIDS"));
		assertEquals("Zug 1", ((Button) members.findViewById(R.id.usrButton)).getText().toString());
		assertEquals(2, members.getListView().getAdapter().getCount());
		assertEquals(View.GONE, members.findViewById(R.id.grpButton).getVisibility());

		// Without trk in addservices, a fresh list keeps the group tab and hides the tracker tab.
		CmdStore.config.put("addservices", "mls,grp");
		CMDListActivity noTrackers = Robolectric.buildActivity(CMDListActivity.class).setup().get();
		assertEquals(View.VISIBLE, noTrackers.findViewById(R.id.grpButton).getVisibility());
		assertEquals(View.GONE, noTrackers.findViewById(R.id.trkButton).getVisibility());
	}
}
