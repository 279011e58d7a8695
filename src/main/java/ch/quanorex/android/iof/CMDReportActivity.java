/*
 * Shows three lists of command data (events, map markings and journal entries) taken from
 * CmdStore, with a search filter, an action dialog for each entry and a dialog for adding a
 * journal entry. selectTab copies the store's SparseArray for the chosen tab into a static field.
 * filterList then refills ReportAdapter with index strings, plus section headers on the journal
 * tab, and getView turns each index back into that entry's Map. A row's view tag carries the same
 * index string, so the click handler reaches the same Map. Changes and reloads are queued with
 * CmdStore.queueRequest and sent with sendPendingRequests. A local "refresh" broadcast, listened
 * for only between onResume and onPause, makes the current tab copy the store data again.
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.quanorex.android.isdt.R;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.koushikdutta.ion.Ion;

import app.util.Base64Codec;
import app.util.SwissCoordinateUtils;

public class CMDReportActivity extends ListActivity implements SearchView.OnQueryTextListener {

	/**
	 * Static handle to the running activity, returned by getInstance; it is set in onCreate and
	 * not cleared in this class.
	 */
	private static CMDReportActivity instance;
	private SearchView searchView;
	/**
	 * Stays null until onCreateOptionsMenu runs, and selectTab is first called from onCreate, so
	 * every use checks for null.
	 */
	MenuItem addMenuItem;
	/**
	 * Per-tab snapshots copied from CmdStore by selectTab, holding Maps of string fields. They are
	 * static, so every instance of this activity shares them. Entries are read with get(key), so
	 * adapter items and row tags store keys, not positions.
	 */
	static SparseArray reports = new SparseArray();
	static SparseArray drawings = new SparseArray();
	static SparseArray journals = new SparseArray();
	static SparseArray journalTypes = new SparseArray();
	private ReportAdapter adapter;
	/**
	 * Legacy text clipboard, used by the "Koordinaten kopieren" actions.
	 */
	ClipboardManager clipboard;
	/**
	 * One of "rep", "drw" or "jrn". It decides which snapshot filterList, getView and the row
	 * click handler read, so all three must agree with the tab last selected.
	 */
	String currentTab = "rep";
	/**
	 * Holds "lat;lng" from the LOCATIONLLA intent extra, or "" when that extra is absent. An empty
	 * value hides distances and the "Route zu Adresse" action.
	 */
	String userLocation = "";
	/**
	 * Journal type id sent as cmdjrt_id. showAddJournalDialog resets it to "0" each time it opens
	 * the dialog.
	 */
	String selectedTypeId = "0";

	/**
	 * Registered in onResume under the action "CMDReportActivityReceiver". It expects a "message"
	 * extra, and only the value "refresh" reloads the current tab from CmdStore.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			if (message.equals("refresh")) {
				selectTab(currentTab);
			}
		}
	};

	/**
	 * Switches the tab in a fixed order: it resets the three button colours to white, highlights
	 * the chosen one, replaces that tab's snapshot with a clone of the store data and shows the
	 * add item only on the journal tab. It then collapses any open search and lists everything
	 * unfiltered. An unknown tab value changes only the colours and the filter.
	 */
	private void selectTab(String theTab) {

		currentTab = theTab;

		final TextView buttonReports = (Button) findViewById(R.id.repButton);
		final TextView buttonDrawings = (Button) findViewById(R.id.drwButton);
		final TextView buttonJournal = (Button) findViewById(R.id.jrnButton);

		buttonReports.setTextColor(Color.parseColor("#ffffff"));
		buttonDrawings.setTextColor(Color.parseColor("#ffffff"));
		buttonJournal.setTextColor(Color.parseColor("#ffffff"));

		if (currentTab.equals("rep")) {
			this.setTitle("Ereignisse");
			reports.clear();
			// SparseArray.clone copies the container but not the Maps inside it. Entries added to
			// or removed from the store later do not appear until the next selectTab.
			reports = CmdStore.getReports().clone();
			buttonReports.setTextColor(Color.parseColor("#de3353"));
			if (addMenuItem != null) {
				addMenuItem.setVisible(false);
			}
		}

		if (currentTab.equals("drw")) {
			this.setTitle("Markierungen");
			drawings.clear();
			drawings = CmdStore.getDrawings().clone();
			buttonDrawings.setTextColor(Color.parseColor("#de3353"));
			if (addMenuItem != null) {
				addMenuItem.setVisible(false);
			}
		}

		if (currentTab.equals("jrn")) {
			this.setTitle("Journal");
			journals.clear();
			journals = CmdStore.getJournal().clone();
			buttonJournal.setTextColor(Color.parseColor("#de3353"));
			if (addMenuItem != null) {
				addMenuItem.setVisible(true);
			}
		}

		// The list is about to be shown unfiltered, so an open search field is emptied and
		// collapsed. Otherwise it would show a query that no longer matches the list.
		if (searchView != null && !searchView.isIconified()) {
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
		}

		filterList("");

	}

	public static CMDReportActivity getInstance() {
		return instance;
	}

	/**
	 * Builds the add-journal dialog. The date and time buttons start at the current time and open
	 * pickers seeded from their own text. The type row appears only when CmdStore has journal
	 * types, and priority defaults to 3. On "Hinzufügen" a non-empty summary is queued as a usrjrn
	 * request.
	 */
	public void showAddJournalDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_cmdjournal_entry, null);

		final Button dateButton = (Button) view.findViewById(R.id.jrndate);
		dateButton.setText(SwissCoordinateUtils.currentTimeFormatted("%d.%m.%Y"));
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button text has the form dd.mm.yyyy. String.split takes a regex, so the dot
				// must be escaped.
				String[] splitDate = dateButton.getText().toString().trim()
						.split("\\.");

				int day = Integer.parseInt(splitDate[0]);
				// DatePickerDialog counts months from zero, so month text "03" is passed as 2.
				int month = Integer.parseInt(splitDate[1]) - 1;
				int year = Integer.parseInt(splitDate[2]);

				Dialog datePickerDialog = new DatePickerDialog(
						CMDReportActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view,
									int selectedYear, int selectedMonth,
									int selectedDay) {
								String year = String.valueOf(selectedYear);
								String month = String
										.valueOf(selectedMonth + 1);
								String day = String.valueOf(selectedDay);
								// The picker's month is zero-based, so 1 is added back. Values
								// below 10 get a leading zero to keep the two-digit dd.mm form
								// that the parser above and the submit code expect; selectedMonth
								// 2 becomes "03".
								if (selectedMonth + 1 < 10) {
									month = "0"
											+ String.valueOf(selectedMonth + 1);
								}
								if (selectedDay < 10) {
									day = "0" + String.valueOf(selectedDay);
								}
								dateButton.setText(day + "." + month + "." + year);
							}
						}, year, month, day);
				datePickerDialog.setTitle("Datum");
				datePickerDialog.show();
			}
		});

		final Button timeButton = (Button) view.findViewById(R.id.jrntime);
		timeButton.setText(SwissCoordinateUtils.currentTimeFormatted("%H:%M"));
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button text has the form HH:MM. The picker below opens in 24-hour mode, so
				// hours range from 0 to 23.
				String[] splitTime = timeButton.getText().toString().trim().split(":");

				int hour = Integer.parseInt(splitTime[0]);
				int minute = Integer.parseInt(splitTime[1]);

				Dialog timePickerDialog = new TimePickerDialog(
						CMDReportActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int selectedHour, int selectedMinute) {
								String hour = String.valueOf(selectedHour);
								String minute = String.valueOf(selectedMinute);
								// Both fields are padded to two digits, so 9 and 5 become "09:05",
								// the same form the submit code reads.
								if (selectedHour < 10) {
									hour = "0" + String.valueOf(selectedHour);
								}
								if (selectedMinute < 10) {
									minute = "0"
											+ String.valueOf(selectedMinute);
								}
								timeButton.setText(hour + ":" + minute);
							}
						}, hour, minute, true);
				timePickerDialog.setTitle("Zeit");
				timePickerDialog.show();
			}
		});

		final LinearLayout typeLayout = (LinearLayout) view
				.findViewById(R.id.jrntypelayout);
		final LinearLayout typeLine = (LinearLayout) view
				.findViewById(R.id.jrntypeline);
		final Button typeButton = (Button) view.findViewById(R.id.jrntype);
		typeButton.setText("");

		// Reset before each dialog, so a type chosen in an earlier dialog is not sent again by
		// mistake.
		selectedTypeId = "0";
		journalTypes = CmdStore.getJournalTypes().clone();
		// When the store has no journal types, the type row is hidden and selectedTypeId stays
		// "0".
		if (journalTypes.size() > 0) {
			typeLayout.setVisibility(View.VISIBLE);
			typeLine.setVisibility(View.VISIBLE);
			typeButton.setOnClickListener(new JournalTypeClickListener(this, typeButton));
		} else {
			typeLayout.setVisibility(View.GONE);
			typeLine.setVisibility(View.GONE);
		}

		final RadioGroup priorityGroup = (RadioGroup) view.findViewById(R.id.jrnpriority);
		priorityGroup.check(R.id.jrnpriority_3);

		final EditText summaryEdit = (EditText) view.findViewById(R.id.jrnsummary);
		summaryEdit.setText("");

		// px is the number of pixels per density-independent pixel. At density 2 the side margins
		// are 48 px and the top margin is 20 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// The view is wrapped in a FrameLayout so the FrameLayout.LayoutParams margins set above
		// take effect inside the dialog.
		FrameLayout frame = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (24 * px);
		params.rightMargin = (int) (24 * px);
		params.topMargin = (int) (10 * px);
		view.setLayoutParams(params);
		frame.addView(view);
		builder.setView(frame);

		builder.setPositiveButton("Hinzuf\u00fcgen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A blank or whitespace-only summary sends nothing, but the dialog still closes as
				// the positive button normally does.
				if (!summaryEdit.getText().toString().trim().equals("")) {
					// Date and time are sent as yyyyMMddHHmmss
					String date = dateButton.getText().toString().trim();
					// A two-digit year "yy" becomes "20yy", and a one-digit day or month gets a
					// leading zero. If the text does not split into exactly three parts, it is
					// passed through unchanged.
					String[] dateParts = date.split("\\.");
					if (dateParts.length == 3) {
						if (dateParts[2].length() == 2) {
							dateParts[2] = "20" + dateParts[2];
						}
						if (dateParts[1].length() == 1) {
							dateParts[1] = "0" + dateParts[1];
						}
						if (dateParts[0].length() == 1) {
							dateParts[0] = "0" + dateParts[0];
						}
						date = dateParts[2] + dateParts[1] + dateParts[0];
					}
					String time = timeButton.getText().toString().trim();
					String[] timeParts = time.split(":");
					// A time such as "9:05" becomes "090500". Seconds are always "00", and text
					// without exactly one colon is passed through unchanged.
					if (timeParts.length == 2) {
						if (timeParts[0].length() == 1) {
							timeParts[0] = "0" + timeParts[0];
						}
						if (timeParts[1].length() == 1) {
							timeParts[1] = "0" + timeParts[1];
						}
						time = timeParts[0] + timeParts[1] + "00";
					}
					date = date + time;
					// The trimmed summary is encoded with the platform's default charset, then
					// Base64, and then Uri.encode escapes the Base64 characters "+", "/" and "="
					// so they survive in the query string.
					String summary = Uri.encode(Base64Codec.encode(summaryEdit.getText().toString()
							.trim().getBytes()));
					// "3" stays as the fallback when the checked button is none of the three
					// priority ids.
					String priority = "3";
					if (priorityGroup.getCheckedRadioButtonId() == R.id.jrnpriority_1) {
						priority = "1";
					}
					if (priorityGroup.getCheckedRadioButtonId() == R.id.jrnpriority_2) {
						priority = "2";
					}
					if (priorityGroup.getCheckedRadioButtonId() == R.id.jrnpriority_3) {
						priority = "3";
					}
					CmdStore.queueRequest("?cmdact=usrjrn&cmdjrt_id="
							+ selectedTypeId + "&cmdjrn_date=" + date
							+ "&cmdjrn_summary=" + summary
							+ "&cmdjrn_priority=" + priority + "&cmdusr_token="
							+ CmdStore.getToken());
					CmdStore.sendPendingRequests(true);
				}
			}
		});

		builder.setNegativeButton(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		builder.create().show();

	}

	/**
	 * Rebuilds the adapter from the current tab's snapshot. It matches a case-insensitive
	 * substring of the title, or of the summary on the journal tab, and an empty constraint keeps
	 * every entry. Items are keys 0 to size()-1 turned into strings, and a journal entry at any
	 * other key is not listed.
	 */
	void filterList(String constraint) {
		adapter.clearItems();
		if (currentTab.equals("rep")) {
			if (reports.size() > 0) {
				for (int ci = 0; ci < reports.size(); ci++) {
					if (constraint.equals("")
							|| ((String) ((Map) reports.get(ci))
									.get("cmdmsg_title")).toLowerCase().contains(constraint.toLowerCase())) {
						adapter.addItem(String.valueOf(ci));
					}
				}
			}
		}
		if (currentTab.equals("drw")) {
			if (drawings.size() > 0) {
				for (int ci = 0; ci < drawings.size(); ci++) {
					if (constraint.equals("")
							|| ((String) ((Map) drawings.get(ci))
									.get("cmddrw_title")).toLowerCase().contains(constraint.toLowerCase())) {
						adapter.addItem(String.valueOf(ci));
					}
				}
			}
		}
		if (currentTab.equals("jrn")) {
			// Remembers the last header added: "1" for the priority section, or the yyyyMMdd
			// prefix of a date header. A header is added only when this changes, so headers come
			// out one per run only if the store returns priority entries together and dated
			// entries grouped by day.
			String lastDate = "";
			if (journals.size() > 0) {
				for (int ci = 0; ci < journals.size(); ci++) {
					if (constraint.equals("")
							|| ((String) ((Map) journals.get(ci))
									.get("cmdjrn_summary")).toLowerCase().contains(constraint.toLowerCase())) {
						if (((String) ((Map) journals.get(ci))
								.get("cmdjrn_priority")).equals("1") && !lastDate.equals("1")) {
							adapter.addHeader("Priorit\u00E4r");
							lastDate = "1";
						} else if ((!((String) ((Map) journals.get(ci))
								.get("cmdjrn_date")).substring(0, 8).equals(
								lastDate) && !((String) ((Map) journals.get(ci))
								.get("cmdjrn_priority")).equals("1"))) {
							// The header is built from cmdjrn_date, which must have at least 8
							// characters: characters 6–8 are the day, 4–6 the month and 0–4 the
							// year. So yyyyMMdd... is shown as dd.MM.yyyy.
							adapter.addHeader(((String) ((Map) journals
									.get(ci)).get("cmdjrn_date")).substring(6,
									8)
									+ "."
									+ ((String) ((Map) journals.get(ci))
											.get("cmdjrn_date")).substring(4, 6)
									+ "."
									+ ((String) ((Map) journals.get(ci))
											.get("cmdjrn_date")).substring(0, 4));
							lastDate = ((String) ((Map) journals.get(ci))
									.get("cmdjrn_date")).substring(0, 8);
						}
						adapter.addItem(String.valueOf(ci));
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Routes the three tab buttons, matched by view id, to selectTab. Any other view is ignored.
	 */
	public void contentAction(View v) {
		if (v.getId() == R.id.repButton) {
			selectTab("rep");
		}
		if (v.getId() == R.id.drwButton) {
			selectTab("drw");
		}
		if (v.getId() == R.id.jrnButton) {
			selectTab("jrn");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The adapter is set before selectTab runs at the end of onCreate, because filterList
		// writes into it.
		setContentView(R.layout.activity_cmdreport);
		this.adapter = new ReportAdapter();
		setListAdapter(this.adapter);

		instance = this;

		Intent intent = getIntent();

		if (intent.hasExtra("ch.quanorex.android.iof.LOCATIONLLA")) {
			userLocation = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
		}

		// In "jrnonly" mode the journal tab is fixed and the tab buttons are hidden. The action
		// bar shows a logo instead of the up arrow, so the home item that finishes the activity is
		// not offered as an up button.
		if (intent.hasExtra("ch.quanorex.android.iof.APPACTION") && intent.getStringExtra("ch.quanorex.android.iof.APPACTION").equals("jrnonly")) {
			currentTab = "jrn";
			((LinearLayout) findViewById(R.id.buttons)).setVisibility(View.GONE);
			getActionBar().setLogo(R.drawable.actionbarlogo);
			getActionBar().setDisplayUseLogoEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		final ListView listView = getListView();
		listView.setBackgroundColor(Color.WHITE);
		listView.setEmptyView(findViewById(R.id.empty));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows never get a tag, so tapping a header does nothing.
				if (view.getTag() == null)
					return;

				if (currentTab.equals("rep")) {
					final int index = Integer.parseInt(String.valueOf(view.getTag()));
					AlertDialog.Builder builder = new AlertDialog.Builder(CMDReportActivity.this);

					if (!((String) ((Map) reports.get(index)).get("cmdmsg_title")).equals("")) {
						builder.setTitle((String) ((Map) reports.get(index)).get("cmdmsg_title"));
					} else {
						builder.setTitle(" ");
					}

					builder.setIcon(R.drawable.dialog_cmd_report);

					// The choices depend on the entry: map actions only when it has coordinates,
					// and the route only when the user location is known. Positions therefore
					// shift, and the handler below compares labels instead of indices.
					final List<CharSequence> items = new ArrayList<CharSequence>();
					items.add("Details/Aktualisieren");

					if (!((String) ((Map) reports.get(index)).get("cmdmsg_coords")).equals("")) {
						items.add("Auf Karte anzeigen");
						items.add("Koordinaten kopieren");
						items.add("In Karten-App anzeigen");
						if (!userLocation.equals("")) {
							items.add("Route zu Adresse");
						}
					}

					builder.setItems(
							items.toArray(new CharSequence[items.size()]),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (items.get(which).equals("Details/Aktualisieren")) {
										Intent intent = new Intent(CMDReportActivity.this, CMDEntryActivity.class);
										intent.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", "rep");
										intent.putExtra("ch.quanorex.android.iof.CMDENTRYID", ((String) ((Map) reports.get(index)).get("cmdmsg_id")));
										intent.putExtra("ch.quanorex.android.iof.CMDCOORDS", "");
										intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", userLocation);
										startActivity(intent);
									}
									if (items.get(which).equals("Auf Karte anzeigen")) {
										// Coordinates are stored as "lat,lng". The map is centred
										// on them, then this list closes.
										String[] coords = ((String) ((Map) reports.get(index)).get("cmdmsg_coords")).split(",");
										LatLng latLng = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
										CMDActivity.centerOn(latLng);
										finish();
									}
									if (items.get(which).equals("Koordinaten kopieren")) {
										clipboard.setText(SwissCoordinateUtils.formatCoordinates(0, 0, (String) ((Map) reports.get(index)).get("cmdmsg_coords"), CmdStore.getApiVersion()));
									}
									if (items.get(which).equals("In Karten-App anzeigen")) {
										String[] coords = ((String) ((Map) reports.get(index)).get("cmdmsg_coords")).split(",");
										// The "geo:" URI carries the point twice, once as the
										// position and once as the query, so a maps app can put a
										// pin on it.
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1]));
										startActivity(intent);
									}
									if (items.get(which).equals("Route zu Adresse") && !userLocation.equals("")) {
										// The user location uses ";" as its separator while entry
										// coordinates use ","; both are split into latitude and
										// longitude for the route URL.
										String[] orig = userLocation.split(";");
										String[] dest = ((String) ((Map) reports.get(index)).get("cmdmsg_coords")).split(",");
										Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
												Uri.parse("http://maps.google.com/maps?saddr=" + orig[0] + "," + orig[1] + "&daddr=" + dest[0] + "," + dest[1]));
										startActivity(navigation);
									}
								}
							});

					builder.setNegativeButton(getString(R.string.Close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							});

					builder.create().show();
				}

				if (currentTab.equals("drw")) {
					final int index = Integer.parseInt(String.valueOf(view.getTag()));
					AlertDialog.Builder builder = new AlertDialog.Builder(CMDReportActivity.this);

					if (!((String) ((Map) drawings.get(index)).get("cmddrw_title")).equals("")) {
						builder.setTitle((String) ((Map) drawings.get(index)).get("cmddrw_title"));
					} else {
						builder.setTitle(" ");
					}

					builder.setIcon(R.drawable.dialog_cmd_draw);

					final List<CharSequence> items = new ArrayList<CharSequence>();
					items.add("Details/Aktualisieren");

					if (!((String) ((Map) drawings.get(index)).get("cmddrw_coords")).equals("")) {
						items.add("Auf Karte anzeigen");
						items.add("Koordinaten kopieren");
						items.add("In Karten-App anzeigen");
						if (!userLocation.equals("")) {
							items.add("Route zu Adresse");
						}
					}

					builder.setItems(
							items.toArray(new CharSequence[items.size()]),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (items.get(which).equals("Details/Aktualisieren")) {
										Intent intent = new Intent(CMDReportActivity.this, CMDEntryActivity.class);
										intent.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", "drw");
										intent.putExtra("ch.quanorex.android.iof.CMDENTRYID", ((String) ((Map) drawings.get(index)).get("cmddrw_id")));
										intent.putExtra("ch.quanorex.android.iof.CMDCOORDS", "");
										intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", userLocation);
										startActivity(intent);
									}
									if (items.get(which).equals("Auf Karte anzeigen")) {
										String[] coords = ((String) ((Map) drawings.get(index)).get("cmddrw_coords")).split(",");
										LatLng latLng = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
										// cmddrw_type chooses the map action: "circle" selects a
										// marker, "polygon" selects a polygon, and any other type
										// only centres the map on the coordinates.
										if (((String) ((Map) drawings.get(index)).get("cmddrw_type")).equals("circle")) {
											CMDActivity.selectMarker(latLng);
										} else if (((String) ((Map) drawings.get(index)).get("cmddrw_type")).equals("polygon")) {
											CMDActivity.selectPolygon(latLng);
										} else {
											CMDActivity.centerOn(latLng);
										}
										finish();
									}
									if (items.get(which).equals("Koordinaten kopieren")) {
										clipboard.setText(SwissCoordinateUtils.formatCoordinates(0, 0, (String) ((Map) drawings.get(index)).get("cmddrw_coords"), CmdStore.getApiVersion()));
									}
									if (items.get(which).equals("In Karten-App anzeigen")) {
										String[] coords = ((String) ((Map) drawings.get(index)).get("cmddrw_coords")).split(",");
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1]));
										startActivity(intent);
									}
									if (items.get(which).equals("Route zu Adresse")) {
										String[] orig = userLocation.split(";");
										String[] dest = ((String) ((Map) drawings.get(index)).get("cmddrw_coords")).split(",");
										Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
												Uri.parse("http://maps.google.com/maps?saddr=" + orig[0] + "," + orig[1] + "&daddr=" + dest[0] + "," + dest[1]));
										startActivity(navigation);
									}
								}
							});

					builder.setNegativeButton(getString(R.string.Close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							});

					builder.create().show();
				}

				// The dialog title is the journal type name, if there is one, above the formatted
				// date. The message is the summary, plus the text after a blank line when the text
				// is not empty.
				if (currentTab.equals("jrn")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CMDReportActivity.this);
					String title = "";
					if (!((String) ((Map) journals.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdjrt_name")).equals("")) {
						title = ((String) ((Map) journals.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdjrt_name")) + "\n";
					}
					title = title + SwissCoordinateUtils.formatTimestamp((String) ((Map) journals.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdjrn_date"), "dmhm");
					builder.setTitle(title);
					String message = "";
					message = message + (String) ((Map) journals.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdjrn_summary");
					if (!((String) ((Map) journals.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdjrn_text")).equals("")) {
						message = message + "\n\n" + (String) ((Map) journals.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdjrn_text");
					}
					builder.setMessage(message);

					// The key is captured as final so the button listeners below read the same
					// entry after the dialog opens.
					final int index = Integer.parseInt(String.valueOf(view.getTag()));
					builder.setNegativeButton("Beenden", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Marks the entry ended and sends back its current deleted flag
							// unchanged.
							CmdStore.queueRequest("?cmdact=usrjrn&cmdjrn_id=" + (String) ((Map) journals.get(index)).get("cmdjrn_id") + "&cmdjrn_ended=1&cmdjrn_deleted=" + (String) ((Map) journals.get(index)).get("cmdjrn_deleted") + "&cmdusr_token=" + CmdStore.getToken());
							CmdStore.sendPendingRequests(true);
						}
					});

					builder.setNeutralButton("L\u00f6schen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Marks the entry deleted and sends back its current ended flag
							// unchanged.
							CmdStore.queueRequest("?cmdact=usrjrn&cmdjrn_id=" + (String) ((Map) journals.get(index)).get("cmdjrn_id") + "&cmdjrn_ended=" + (String) ((Map) journals.get(index)).get("cmdjrn_ended") + "&cmdjrn_deleted=1&cmdusr_token=" + CmdStore.getToken());
							CmdStore.sendPendingRequests(true);
						}
					});

					builder.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});

					builder.create().show();
				}

			}
		});

		selectTab(currentTab);

	}

	/**
	 * Keeps the add item so selectTab can show it later, sets its first visibility from the tab
	 * chosen in onCreate and connects the search view's query events to this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_cmdreport, menu);
		addMenuItem = menu.findItem(R.id.menu_add);
		if (currentTab.equals("jrn")) {
			addMenuItem.setVisible(true);
		} else {
			addMenuItem.setVisible(false);
		}

		MenuItem item = menu.findItem(R.id.action_search);
		searchView = (SearchView) item.getActionView();
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// Queues the list request that matches the current tab: msgpos for events, drwlst for
		// markings and jrnlst for the journal.
		case R.id.menu_reload:
			if (currentTab.equals("rep")) {
				CmdStore.queueRequest("?cmdact=msgpos&cmdusr_token=" + CmdStore.getToken());
				CmdStore.sendPendingRequests(true);
			}
			if (currentTab.equals("drw")) {
				CmdStore.queueRequest("?cmdact=drwlst&cmdusr_token=" + CmdStore.getToken());
				CmdStore.sendPendingRequests(true);
			}
			if (currentTab.equals("jrn")) {
				CmdStore.queueRequest("?cmdact=jrnlst&cmdusr_token=" + CmdStore.getToken());
				CmdStore.sendPendingRequests(true);
			}
			return true;
		case R.id.menu_add:
			showAddJournalDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so refresh broadcasts are not handled while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
	}

	/**
	 * Typing does not filter the list; only clearing the field restores the full list. Returning
	 * false leaves the default handling in place.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		if (newText.equals("")) {
			filterList("");
		}
		return false;
	}

	/**
	 * A non-empty query filters the list and returns true to mark the submit as handled. An empty
	 * query collapses the search view and shows everything.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		if (!query.equals("")) {
			filterList(query);
			searchView.clearFocus();
			return true;
		} else {
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
			filterList("");
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered before the request is sent, so a refresh broadcast sent after
		// that request can reach this activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				refreshReceiver,
				new IntentFilter("CMDReportActivityReceiver"));
		// Asks for the journal list on every resume, whichever tab is showing.
		CmdStore.queueRequest("?cmdact=jrnlst&cmdusr_token=" + CmdStore.getToken());
		CmdStore.sendPendingRequests(true);
	}

	/**
	 * A list adapter with two row kinds. Entry rows hold key strings into the current tab's
	 * snapshot, and header rows hold their label text. headerPositions records which positions are
	 * headers, so getItemViewType can tell the two apart.
	 */
	private class ReportAdapter extends BaseAdapter {
		private ArrayList items = new ArrayList();
		// Positions in items that are section headers rather than entry indices
		private TreeSet headerPositions = new TreeSet();
		private LayoutInflater mInflater;

		public ReportAdapter() {
			mInflater = (LayoutInflater) CMDReportActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addHeader(final String item) {
			items.add(item);
			// The header was just appended, so its position is the new size minus one.
			headerPositions.add(items.size() - 1);
			notifyDataSetChanged();
		}

		public void clearItems() {
			items.clear();
			headerPositions.clear();
			notifyDataSetChanged();
		}

		@Override
		public String getItem(int position) {
			return (String) items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types: 0 for entry rows and 1 for header rows, matching
			// getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return headerPositions.contains(position) ? 1 : 0;
		}

		/**
		 * Inflates a new row on each call without reading convertView. For entry rows it parses
		 * the stored key, reads that Map from the snapshot selected by currentTab and fills the
		 * row. Header rows show only their label.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				if (currentTab.equals("rep")) {
					v = mInflater.inflate(R.layout.activity_cmdreport_row, null);
					TextView title = (TextView) v.findViewById(R.id.title);
					title.setText(((!((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_title")).equals(""))
							? "" + (String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_title")
							: "" + "(kein Titel)"));

					LinearLayout status = (LinearLayout) v.findViewById(R.id.status);
					ImageView statusImg = (ImageView) v.findViewById(R.id.statusimage);
					// An ended event shows the red marker, which takes precedence over the blue
					// marker for priority 1. Otherwise the status area is hidden.
					if (((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_ended")).equals("1")) {
						statusImg.setImageResource(R.drawable.tablecell_red);
						status.setVisibility(View.VISIBLE);
					} else if (((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_priority")).equals("1")) {
						statusImg.setImageResource(R.drawable.tablecell_blue);
						status.setVisibility(View.VISIBLE);
					} else {
						status.setVisibility(View.GONE);
					}

					TextView text = (TextView) v.findViewById(R.id.text);
					String textString = "";
					// Uses the symbol's name when the entry has a symbol and CmdStore returns a
					// non-empty name for it; otherwise it falls back to "Ereignis".
					if (!((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_symbol")).equals("")
							&& !CmdStore.getSymbolName((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_symbol")).equals("")) {
						textString = textString + CmdStore.getSymbolName((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_symbol"));
					} else {
						textString = textString + "Ereignis";
					}
					textString = textString + "\n";
					textString = textString + SwissCoordinateUtils.formatTimestamp((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date"), "dmhm") + "  \u2022  ";
					TextView distance = (TextView) v.findViewById(R.id.distance);
					String coords = (String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords");
					String[] coordinates = coords.split(",");
					// a report may have no coordinates: then neither coordinates nor distance are shown
					double lat = coords.equals("") ? 0 : Double.parseDouble(coordinates[0]);
					double lng = coords.equals("") ? 0 : Double.parseDouble(coordinates[1]);
					textString = textString + (coords.equals("") ? "" : SwissCoordinateUtils.formatCoordinates(0, 0, (String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords"), CmdStore.getApiVersion()));
					text.setLines(2);
					text.setText(textString);
					text.setVisibility(View.VISIBLE);

					// When there are no coordinates this location sits at 0,0, but it is then
					// never used, because the distance is computed only when coords is not empty.
					Location coodLoc = new Location("");
					coodLoc.setLatitude(lat);
					coodLoc.setLongitude(lng);

					if (!userLocation.equals("") && !coords.equals("")) {
						Location userLoc = new Location("");
						String[] userCoords = userLocation.split(";");
						userLoc.setLatitude(Double.parseDouble(userCoords[0]));
						userLoc.setLongitude(Double.parseDouble(userCoords[1]));

						// distanceTo returns metres. Below 1000 the value is cut to whole metres,
						// so 850.7 shows "850 m". From 1000 up it shows kilometres with one
						// decimal, so 1234.5 shows "1.2 km", using the default locale's decimal
						// separator.
						float dist = coodLoc.distanceTo(userLoc);
						if (dist < 1000) {
							distance.setText((int) dist + " m");
						} else {
							float km = dist / 1000;
							distance.setText(new DecimalFormat("0.0")
									.format(km) + " km");
						}

						distance.setVisibility(View.VISIBLE);
					} else {
						distance.setVisibility(View.GONE);
					}

					ImageView image = (ImageView) v.findViewById(R.id.symbol);

					if (!((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_symbol")).equals("")) {
						// The icon URL is the resolved base URL, then "iof/gfx/cmd_symbol/", the
						// symbol and "-64x64.png". Ion loads it into the image view without
						// blocking getView.
						Ion.with(image).load(SwissCoordinateUtils.resolveBaseUrl("") + "iof/gfx/cmd_symbol/" + ((String) ((Map) reports.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_symbol")) + "-64x64.png");
						image.setVisibility(View.VISIBLE);
					} else {
						image.setVisibility(View.GONE);
					}
					// The tag is the key string that the row click handler parses back into the
					// snapshot key.
					v.setTag(items.get(position));
				}

				if (currentTab.equals("drw")) {
					v = mInflater.inflate(R.layout.activity_cmdreport_row, null);
					TextView title = (TextView) v.findViewById(R.id.title);
					title.setText(((!((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_title")).equals(""))
							? "" + (String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_title")
							: "" + "(kein Titel)"));

					LinearLayout status = (LinearLayout) v.findViewById(R.id.status);
					status.setVisibility(View.GONE);

					TextView text = (TextView) v.findViewById(R.id.text);
					String textString = "";
					if (!((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_symbol")).equals("")
							&& !CmdStore.getSymbolName((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_symbol")).equals("")) {
						textString = textString + CmdStore.getSymbolName((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_symbol"));
					} else {
						textString = textString + "Anlage";
					}
					textString = textString + "\n";
					TextView distance = (TextView) v.findViewById(R.id.distance);

					// Only markings of type "symbol" with coordinates show the coordinate line and
					// the distance. Every other marking hides both, leaving only title, name and
					// icon.
					if (((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_type")).equals("symbol")
							&& !((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_coords")).equals("")) {
						String coords = (String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_coords");
						String[] coordinates = coords.split(",");
						double lat = Double.parseDouble(coordinates[0]);
						double lng = Double.parseDouble(coordinates[1]);
						textString = textString + SwissCoordinateUtils.formatCoordinates(0, 0, (String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_coords"), CmdStore.getApiVersion());
						text.setLines(2);
						text.setText(textString);
						text.setVisibility(View.VISIBLE);

						Location coodLoc = new Location("");
						coodLoc.setLatitude(lat);
						coodLoc.setLongitude(lng);

						if (!userLocation.equals("")) {
							Location userLoc = new Location("");
							String[] userCoords = userLocation.split(";");
							userLoc.setLatitude(Double.parseDouble(userCoords[0]));
							userLoc.setLongitude(Double.parseDouble(userCoords[1]));

							float dist = coodLoc.distanceTo(userLoc);
							if (dist < 1000) {
								distance.setText((int) dist + " m");
							} else {
								float km = dist / 1000;
								distance.setText(new DecimalFormat("0.0")
										.format(km) + " km");
							}

							distance.setVisibility(View.VISIBLE);
						} else {
							distance.setVisibility(View.GONE);
						}
					} else {
						text.setVisibility(View.GONE);
						distance.setVisibility(View.GONE);
					}

					ImageView image = (ImageView) v.findViewById(R.id.symbol);

					if (!((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_symbol")).equals("")) {
						Ion.with(image).load(SwissCoordinateUtils.resolveBaseUrl("") + "iof/gfx/cmd_symbol/" + ((String) ((Map) drawings.get(Integer.parseInt((String) items.get(position)))).get("cmddrw_symbol")) + "-64x64.png");
						image.setVisibility(View.VISIBLE);
					} else {
						image.setVisibility(View.GONE);
					}
					v.setTag(items.get(position));
				}

				if (currentTab.equals("jrn")) {
					v = mInflater.inflate(R.layout.activity_cmdreport_jrn, null);
					TextView date = (TextView) v.findViewById(R.id.date);
					date.setText(SwissCoordinateUtils.formatTimestamp((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrn_date"), "dmhm"));
					TextView priority = (TextView) v.findViewById(R.id.priority);
					priority.setText((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrn_priority"));

					// mutate gives this row its own drawable, so setting the priority colour does
					// not change other views that share the same background resource.
					GradientDrawable priorityBackground = (GradientDrawable) priority.getBackground().mutate();
					if (((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrn_priority")).equals("1")) {
						priorityBackground.setColor(Color.parseColor("#0099ff"));
					} else {
						priorityBackground.setColor(Color.parseColor("#d0d0d0"));
					}

					ImageView ended = (ImageView) v.findViewById(R.id.ended);

					if (((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrn_ended")).equals("1")) {
						ended.setVisibility(View.VISIBLE);
					} else {
						ended.setVisibility(View.GONE);
					}

					TextView jtype = (TextView) v.findViewById(R.id.type);

					if (!((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrt_name")).equals("")) {
						jtype.setText((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrt_name"));

						GradientDrawable jtypeBackground = (GradientDrawable) jtype.getBackground().mutate();
						// cmdjrt_color must be a colour string that Color.parseColor accepts, such
						// as "#rrggbb"; any other value throws IllegalArgumentException.
						jtypeBackground.setColor(Color.parseColor((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrt_color")));

						jtype.setVisibility(View.VISIBLE);
					} else {
						jtype.setVisibility(View.GONE);
					}

					TextView summary = (TextView) v.findViewById(R.id.summary);
					summary.setText((String) ((Map) journals.get(Integer.parseInt((String) items.get(position)))).get("cmdjrn_summary"));
					v.setTag(items.get(position));
				}
				break;
			case 1:
				// Header rows show the label text stored in items, and get no tag.
				v = mInflater.inflate(R.layout.activity_tools_header, null);
				TextView textView = (TextView) v.findViewById(R.id.header);
				textView.setText((String) items.get(position));
				break;
			}
			return v;
		}
	}

}
