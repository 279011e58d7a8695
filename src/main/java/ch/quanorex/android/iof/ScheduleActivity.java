/*
 * Looks up service dates for a typed unit and year, shows them in a two-line list and lets the
 * user copy an entry or add it to the calendar. searchEntry starts a worker thread that runs
 * loadSchedule; loadSchedule fetches a semicolon-separated feed and swaps the parsed rows into the
 * static lists on the UI thread. A later handler post refreshes the adapter and closes the
 * progress dialog. Index i of titles, startDates and endDates describes the same row, and both the
 * adapter and the click dialog read them by position.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.util.SwissCoordinateUtils;

public class ScheduleActivity extends Activity {

	/**
	 * The adapter built in onCreate holds this list instance, so loadSchedule's UI-thread step
	 * clears and refills it rather than reassigning it.
	 */
	static ArrayList titles = new ArrayList();
	static ArrayList startDates = new ArrayList();
	static ArrayList endDates = new ArrayList();
	static ArrayList notes = new ArrayList();
	ArrayAdapter adapter;
	private ProgressDialog progressDialog = null;

	/**
	 * Runs on a background thread started by searchEntry; it fills new lists, which replace the
	 * shown ones on the UI thread, and must be followed by notifyDataSetChanged there.
	 */
	void loadSchedule() {
		// New lists, so stale rows from a previous search never mix with new ones and the adapter
		// never sees a half-filled list.
		final ArrayList titles = new ArrayList();
		final ArrayList startDates = new ArrayList();
		final ArrayList endDates = new ArrayList();
		final ArrayList notes = new ArrayList();
		EditText forceInput = (EditText) findViewById(R.id.formForce);
		String year = SwissCoordinateUtils.currentTimeFormatted("%Y");
		// The year buttons are labelled in onCreate. With the second one checked, 2024 becomes
		// 2025, and the query asks for 01.01.2025 to 31.12.2025.
		if (((RadioButton) findViewById(R.id.formYearNext)).isChecked()) {
			year = Integer.toString(Integer.parseInt(year) + 1);
		}
		String feedCsv = SwissCoordinateUtils.fetchUrlContent(SwissCoordinateUtils.serverAddress("https://www.vtg.admin.ch/") + "content/vtg-internet/de/mein-militaerdienst/aufgebotsdaten/jcr:content/contentPar/wkdata.wkdownload.json?_charset_=UTF-8&language=de&query=" + forceInput.getText().toString().replace(" ", "+") + "&from=01.01." + year + "&until=31.12." + year);
		// A response that is empty or has no semicolon counts as no result and falls through to
		// the placeholder row below.
		if (!feedCsv.equals("") && feedCsv.contains(";")) {
			String[] feedRows = feedCsv.split("\n");
			// Starts at 1 to skip the header line; each line is split on ';' after its carriage
			// returns are dropped.
			for (int i = 1; i < feedRows.length; i++) {
				String[] row = feedRows[i].replace("\r", "").split(";");
				// Rows with fewer than three fields are skipped, so titles, startDates and
				// endDates always grow together; a fourth field is optional.
				if (row.length >= 3) {
					titles.add(row[0].replace("\"", ""));
					// Turns a quoted ISO date into day.month.year: "2024-03-18" splits into 2024,
					// 03 and 18 and becomes 18.03.2024, the fixed-width form that the calendar
					// button later slices by position.
					startDates.add(row[1].replace("\"", "").split("-")[2] + "." + row[1].replace("\"", "").split("-")[1] + "." + row[1].replace("\"", "").split("-")[0]);
					endDates.add(row[2].replace("\"", "").split("-")[2] + "." + row[2].replace("\"", "").split("-")[1] + "." + row[2].replace("\"", "").split("-")[0]);
					if (row.length >= 4) {
						notes.add(row[3].replace("\"", ""));
					}
				}
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(forceInput.getWindowToken(), 0);
		}
		// A single placeholder row with empty dates stands in for an empty result; getView and the
		// calendar button treat empty dates as no date.
		if (titles.isEmpty()) {
			titles.add("Keine Einträge gefunden...");
			startDates.add("");
			endDates.add("");
		}
		// Swapping the rows in on the UI thread keeps the adapter from reading a list while it
		// changes. This runnable is queued before the handler post in searchEntry, so the lists
		// are already replaced when notifyDataSetChanged runs.
		runOnUiThread(new Runnable() {
			public void run() {
				ScheduleActivity.titles.clear();
				ScheduleActivity.titles.addAll(titles);
				ScheduleActivity.startDates.clear();
				ScheduleActivity.startDates.addAll(startDates);
				ScheduleActivity.endDates.clear();
				ScheduleActivity.endDates.addAll(endDates);
				ScheduleActivity.notes.clear();
				ScheduleActivity.notes.addAll(notes);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		// enable back button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The two radio buttons show the current and the next year; loadSchedule reads which one
		// is checked.
		int currentYear = Integer.parseInt(SwissCoordinateUtils.currentTimeFormatted("%Y"));
		RadioButton yearThis = (RadioButton) findViewById(R.id.formYearThis);
		yearThis.setText(Integer.toString(currentYear));
		yearThis.setChecked(true);
		((RadioButton) findViewById(R.id.formYearNext)).setText(Integer.toString(currentYear + 1));

		// setup list adapter to allow custom views for each list row
		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, titles) {
			// Draws each row from the parallel lists by position, with the title on the first line
			// and the dates on the second.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text1 = (TextView) v.findViewById(android.R.id.text1);
				TextView text2 = (TextView) v.findViewById(android.R.id.text2);
				text1.setText((String) titles.get(position));
				// The second line shows a range when there is an end date that differs from the
				// start, else the start date alone, else nothing. For example, start and end both
				// 18.03.2024 show just 18.03.2024.
				if (!((String) endDates.get(position)).equals("")
						&& !((String) endDates.get(position)).equals((String) startDates.get(position))) {
					text2.setText((String) startDates.get(position) + " - " + (String) endDates.get(position));
				} else {
					if (!((String) startDates.get(position)).equals("")) {
						text2.setText((String) startDates.get(position));
					} else {
						text2.setText("");
					}
				}
				return v;
			}
		};
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, final int position, long id) {
				// build text for the clipboard
				final String copyText = (String) adapter.getItem(position) + "\n" + (String) startDates.get(position) + " - " + (String) endDates.get(position);
				// The values are captured when the row is tapped, so the dialog buttons use this
				// row's data even if a later search replaces the lists.
				final String item = (String) adapter.getItem(position);
				final String startDate = (String) startDates.get(position);
				final String endDate = (String) endDates.get(position);
				// create dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
				builder.setTitle((String) adapter.getItem(position));
				builder.setMessage((String) startDates.get(position) + " - " + (String) endDates.get(position));
				builder.setPositiveButton("Kopieren",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// copy schedule entry to clipboard
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("label", copyText);
								clipboard.setPrimaryClip(clip);
							}
						});
				builder.setNeutralButton("Kalender", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The placeholder row has no dates and gives no event.
						if (startDate.equals("")) return;
						// open calendar app
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra("title", item);
						Calendar cal = Calendar.getInstance();
						// clear() zeroes the time fields, so the event begins at midnight on the
						// start date.
						cal.clear();
						// Slices the dd.mm.yyyy form. For 18.03.2024 the year is 2024, the month
						// is 03 minus 1 because Calendar months start at 0, and the day is 18.
						cal.set(Integer.parseInt(startDate.substring(6, 10)),
								Integer.parseInt(startDate.substring(3, 5)) - 1,
								Integer.parseInt(startDate.substring(0, 2)));
						intent.putExtra("beginTime", cal.getTimeInMillis());
						if (!endDate.equals("")) {
							cal.clear();
							// The event ends at 23:00 on the end date; an entry without an end
							// date sends no endTime.
							cal.set(Integer.parseInt(endDate.substring(6, 10)),
									Integer.parseInt(endDate.substring(3, 5)) - 1,
									Integer.parseInt(endDate.substring(0, 2)),
									23, 0, 0);
							intent.putExtra("endTime", cal.getTimeInMillis());
						}
						intent.putExtra("allDay", true);
						startActivity(intent);
					}
				});
				builder.setNegativeButton("Schliessen",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						});
				// create and show dialog
				builder.create();
				builder.show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_schedule, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Bound to the search button. It does nothing when the unit field is empty or there is no
	 * network connection.
	 */
	public void searchEntry(View searchButton) {
		EditText forceInput = (EditText) findViewById(R.id.formForce);
		if (!forceInput.getText().toString().equals("")
				&& SwissCoordinateUtils.isNetworkConnected(getApplicationContext())) {
			progressDialog = ProgressDialog.show(ScheduleActivity.this,
					null,
					"Wird geladen...",
					true,
					true);
			// setup for background task
			final Handler handler = new Handler();
			// The handler created just above on the thread calling searchEntry receives the
			// refresh post once loadSchedule has returned on the worker.
			Runnable runnable = new Runnable() {
				public void run() {
					// load feed
					loadSchedule();
					// report result when finished
					handler.post(new Runnable() {
						public void run() {
							// update list
							adapter.notifyDataSetChanged();
							// dismiss progress dialog
							if (ScheduleActivity.this != null && progressDialog != null && progressDialog.getWindow() != null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			};
			// start background task
			Thread mThread = new Thread(runnable);
			mThread.start();
		}
	}
}
