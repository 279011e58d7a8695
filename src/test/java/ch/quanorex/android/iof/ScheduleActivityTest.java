/*
 * Tests ScheduleActivity's troop search against a StandInServer started anew for every test and
 * stopped afterwards. The tests check the request built for this year or next, the two-line rows
 * listed, and the dialog behind a tapped row. That dialog copies the row's dates to the clipboard
 * or starts a calendar event. Further tests check the placeholder row for no hits, and that an
 * empty field or a missing network sends no request. setUp builds the screen from the start
 * screen's "Dienstdaten" entry, so every test begins with the current-year radio button checked.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

	StandInServer server;
	ScheduleActivity activity;
	ListView list;
	/**
	 * Read from the host calendar when the test object is built, which matches the device date
	 * that setUp copies from the host clock.
	 */
	int year = Calendar.getInstance().get(Calendar.YEAR);

	@Before
	public void setUp() {
		server = TestServer.start();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's date: this year
		activity = Robolectric.buildActivity(ScheduleActivity.class, ScreenChecks.fromMain("Dienstdaten")).setup().get();
		list = (ListView) activity.findViewById(R.id.listView1);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types the troop, taps search and waits until the loaded list shows. */
	void search(String troop) {
		((EditText) activity.findViewById(R.id.formForce)).setText(troop);
		activity.findViewById(R.id.buttonSearch).performClick();
		// settle waits until the progress dialog is gone, at which point the adapter holds the
		// loaded rows.
		ScreenDriver.settle();
	}

	String row(int position) {
		// A fresh row view is built from the adapter, and text1 and text2 are joined with " | ";
		// an empty second line leaves a trailing "| ", as the placeholder row shows.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	String lastRequest() {
		// The server lists requests in arrival order, so the last entry belongs to the latest
		// search; with no request yet, the index -1 throws.
		return server.requests().get(server.requests().size() - 1);
	}

	@Test
	public void searchesATroopsDatesForThisOrNextYear() {
		RadioButton thisYear = (RadioButton) activity.findViewById(R.id.formYearThis);
		assertEquals(Integer.toString(year), thisYear.getText().toString());
		assertTrue(thisYear.isChecked());

		search("Inf Bat 56");
		// from and until span the whole selected year in dd.MM.yyyy form, and the troop is
		// form-encoded, so "Inf Bat 56" is sent as Inf+Bat+56.
		assertTrue(lastRequest().endsWith("wkdata.wkdownload.json?_charset_=UTF-8&language=de&query=Inf+Bat+56&from=01.01." + year + "&until=31.12." + year));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Inf Bat 56 | 02.03." + year + " - 20.03." + year, row(0));
		assertEquals("Inf Bat 56 | 05.10." + year + " - 23.10." + year, row(1));

		RadioButton nextYear = (RadioButton) activity.findViewById(R.id.formYearNext);
		assertEquals(Integer.toString(year + 1), nextYear.getText().toString());
		// Checking the next-year button changes only the date range of the next search; here the
		// server returns a single row for that year.
		nextYear.setChecked(true);
		search("Inf Bat 56");
		assertTrue(lastRequest().contains("&from=01.01." + (year + 1) + "&until=31.12." + (year + 1)));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Inf Bat 56 | 01.03." + (year + 1) + " - 19.03." + (year + 1), row(0));
	}

	/** Taps the row and the dialog's button. */
	AlertDialog tap(int position, int button) {
		// The click passes a null view, so the activity's item listener must work from the
		// position alone.
		list.performItemClick(null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling the main looper lets work posted by the button, such as the clipboard write or
		// the started activity, run before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void aTappedRowShowsCopiesAndExportsItsOwnDates() {
		search("Inf Bat 56"); // two rows with one title

		// Row 1 is chosen because both rows share one title; the dialog must show the second row's
		// dates, 05.10 to 23.10, not the first row's.
		AlertDialog dialog = tap(1, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Inf Bat 56", shadowOf(dialog).getTitle());
		assertEquals("05.10." + year + " - 23.10." + year, shadowOf(dialog).getMessage());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Inf Bat 56\n05.10." + year + " - 23.10." + year, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		tap(1, AlertDialog.BUTTON_NEUTRAL);
		Intent event = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Inf Bat 56", event.getStringExtra("title"));
		Calendar cal = Calendar.getInstance();
		// clear() zeroes every field, so beginTime is midnight on 5 October in the default time
		// zone; endTime is set to 23:00:00 on 23 October.
		cal.clear();
		cal.set(year, Calendar.OCTOBER, 5);
		assertEquals(cal.getTimeInMillis(), event.getLongExtra("beginTime", 0));
		cal.set(year, Calendar.OCTOBER, 23, 23, 0, 0);
		assertEquals(cal.getTimeInMillis(), event.getLongExtra("endTime", 0));
		assertTrue(event.getBooleanExtra("allDay", false));
	}

	@Test
	public void aSearchChangesTheShownListsOnlyOnTheUiThread() throws Exception {
		search("Inf Bat 56");
		((EditText) activity.findViewById(R.id.formForce)).setText("Gibt es nicht");
		activity.findViewById(R.id.buttonSearch).performClick();
		// Polls for at most 100 × 20 ms without idling the main looper, while the static titles
		// still holds the two earlier rows.
		for (int i = 0; i < 100 && ScheduleActivity.titles.size() == 2; i++) {
			Thread.sleep(20);
		}
		// Titles still has 2 entries after the wait, so the background search must not have
		// touched it; only after settle idles the main looper does the placeholder replace the
		// rows.
		assertEquals(2, ScheduleActivity.titles.size());
		ScreenDriver.settle();
		assertEquals("Keine Einträge gefunden... | ", row(0));
	}

	@Test
	public void thePlaceholderRowsCalendarButtonOpensNothing() {
		search("Gibt es nicht");
		// The placeholder row still opens the dialog, but its neutral button must start no
		// activity.
		tap(0, AlertDialog.BUTTON_NEUTRAL);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noHitShowsThePlaceholderAndAnEmptyFieldOrNoNetworkAsksNothing() {
		search("Gibt es nicht");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Keine Einträge gefunden... | ", row(0));

		// Request count before the two searches that must not reach the server.
		int asked = server.requests().size();
		EditText troop = (EditText) activity.findViewById(R.id.formForce);
		troop.setText("");
		// searchEntry is called directly with a null View, as the button's handler would be; with
		// an empty field nothing is sent.
		activity.searchEntry(null);
		// With WIFI reported down, even a valid troop must send nothing.
		TestServer.network(false);
		troop.setText("Inf Bat 56");
		activity.searchEntry(null);
		assertEquals(asked, server.requests().size());
	}
}
