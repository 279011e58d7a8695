/*
 * Shows one group's topics and entries as a sectioned list, fetched as XML from the app server and
 * opened into detail, gallery or nested group screens on tap. reloadGroups starts a worker thread,
 * fetchGroupData fills new topics and entries arrays on it, which replace the static ones on the
 * UI thread, and refreshList then runs there to flatten them into string codes held by
 * GroupAdapter. Each row's code becomes
 * its view tag, and onItemClick dispatches on that tag. Because the arrays are static, a nested
 * folder screen for the same group reuses data already loaded, and onStart chooses between
 * reloading and only rebuilding the list. Access codes are kept per group id in preferences as
 * JSON and sent with every fetch.
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import app.util.HtmlEntities;
import app.util.SwissCoordinateUtils;

public class GroupsGroupActivity extends ListActivity {
	/**
	 * Shared by every instance of this screen; each element is a Map of grt_* strings stored under
	 * keys 0..size-1, so reading it with get(t) and a loop index works only while those keys stay
	 * contiguous.
	 */
	static SparseArray topics = new SparseArray();																	// Topics for current group
	/**
	 * Entry Maps stored under keys 0..size-1 in server order; list item codes and view tags hold
	 * these keys as decimal strings.
	 */
	static SparseArray entries = new SparseArray();																	// Entries for current group
	/**
	 * Group id whose data currently sits in topics and entries; it is set when a fetch starts and
	 * compared in onStart to decide whether a reload is needed.
	 */
	static String lastGroupId = "";
	private GroupAdapter adapter;																					// Listenadapter
	String appUrl = "";																								// URL der App
	String groupsType = "";																							// Gruppentyp
	String groupsName = "";																							// Gruppenname
	String groupId = "";																							// Gruppen-ID
	String groupSubId = "";																							// Empty for top level, topic id for sublevel
	/**
	 * Only the value "1" forces a reload in onStart; nested screens launched from here pass "0".
	 */
	String reloadFlag = "";																							// Reload forced?
	/**
	 * Maps a group id to a comma-separated string of entered codes, so entering "abc" and then
	 * "xyz" stores "abc,xyz"; it is loaded from and saved to the groups_passes preference.
	 */
	Map passes = new HashMap();																						// Zugangscodes pro Gruppe
	/**
	 * Keys are topic ids, as strings, whose full entry list was requested through the more-entries
	 * row; only the key is checked. The map belongs to this instance, so every new screen starts
	 * with all topics collapsed to their teaser limit.
	 */
	Map expandedTopics = new HashMap();																				// Rubriken mit allen Eintraegen
	private ProgressDialog progressDialog = null;																	// Fortschrittsdialog
	/**
	 * Assigned in onCreateOptionsMenu; the code dialog and the reset action toggle its visibility.
	 */
	private MenuItem resetMenuItem = null;
	/**
	 * Current position as "y;x"; fetchGroupData splits it only for topics that carry an area.
	 */
	String locationLla = "";
	String toolsId = "";
	String toolsName = "";
	String toolsTool = "";
	String toolsFlags = "";
	String toolsFile = "";
	String toolsTemp = "";
	/**
	 * Display width in pixels; banner images are loaded at this width.
	 */
	int screenWidth = 0;

	// Builds the HTML content of an entry
	@SuppressWarnings("unchecked")
	String buildEntryHtml(int entryIndex) {
		// Builds the markup handed to EntryActivity for the entry stored under entryIndex; every
		// field read here is cast to String and dereferenced, so each one must be present in the
		// Map.
		String html = "";

		// If entry has a medium image, show it first
		if (((String)((Map)entries.get(entryIndex)).get("gre_image_m")).length() > 0) {
			if (!((String)((Map)entries.get(entryIndex)).get("gre_file")).equals("")) {
				html += "<A HREF=\"" + "https://xml.vendor.example/?iof_cmd_fil" + "\"><IMG SRC=\"" + HtmlEntities.escapeAll((String)((Map)entries.get(entryIndex)).get("gre_image_m")) + "\" BORDER=0 STYLE=\"width:100%; padding:0px; margin:0px; box-sizing:border-box; border: 1px solid #f0f0f0; border-radius:6px;\"></A><BR><BR>\r";
			}
			else if (!((String)((Map)entries.get(entryIndex)).get("gre_url")).equals("")) {
				html += "<A HREF=\"" + "https://xml.vendor.example/?iof_cmd_lnk" + "\"><IMG SRC=\"" + HtmlEntities.escapeAll((String)((Map)entries.get(entryIndex)).get("gre_image_m")) + "\" BORDER=0 STYLE=\"width:100%; padding:0px; margin:0px; box-sizing:border-box; border: 1px solid #f0f0f0; border-radius:6px;\"></A><BR><BR>\r";
			}
			else
				html += "<IMG SRC=\"" + HtmlEntities.escapeAll((String)((Map)entries.get(entryIndex)).get("gre_image_m")) + "\" BORDER=0 STYLE=\"width:100%; padding:0px; margin:0px; box-sizing:border-box; border: 1px solid #f0f0f0; border-radius:6px;\"><BR><BR>\r";
		}
		else {
			// Without an image, a small empty block keeps the title spaced from the top.
			html += "<DIV STYLE=\"margin-top: 0px; margin-bottom: 8px;\"></DIV>\r";
		}

		// Entry title
		html += "<SPAN CLASS=\"textlarge\"><B>" + HtmlEntities.escapeAll((String)((Map)entries.get(entryIndex)).get("gre_title")) + "</B></SPAN><BR>\r";
		// Job entries get one extra line from two codes: gre_job_target picks the audience word,
		// falling back to "Alle" for an unknown or empty code, and gre_job_type picks the prefix;
		// an unknown type adds no line at all.
		if (((String)((Map)entries.get(entryIndex)).get("gre_type")).equals("job")) {
			String jobTarget = "Alle";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_target")).equals("gstof"))
				jobTarget = "Generalstabsoffiziere";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_target")).equals("of"))
				jobTarget = "Offiziere";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_target")).equals("huof"))
				jobTarget = "h&ouml;here Unteroffiziere";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_target")).equals("uof"))
				jobTarget = "Unteroffiziere";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_target")).equals("sdt"))
				jobTarget = "Soldaten";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_type")).equals("mil"))
				html += "<SPAN CLASS=\"textnormal\">" + "Milizfunktion f&uuml;r " + jobTarget + "</SPAN><BR>\r";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_type")).equals("ver"))
				html += "<SPAN CLASS=\"textnormal\">" + "Vereinsfunktion f&uuml;r " + jobTarget + "</SPAN><BR>\r";
			if (String.valueOf(((Map)entries.get(entryIndex)).get("gre_job_type")).equals("pro"))
				html += "<SPAN CLASS=\"textnormal\">" + "Festanstellung f&uuml;r " + jobTarget + "</SPAN><BR>\r";
		}
		if (((String)((Map)entries.get(entryIndex)).get("gre_location")).length() > 0) {
			html += "<BR>\r"; 
			html += "Ort: " + HtmlEntities.escapeAll((String)((Map)entries.get(entryIndex)).get("gre_location")) + "<BR>\r";
		}
		// Events show a range, a single start, or the gre_date fallback. A range is used only when
		// an end exists and differs from the start. Dates are digit strings in which characters
		// 6-8, 4-6 and 2-4 give day.month.year, so "12345678" reads "78.56.34". Values longer than
		// 8 characters also add characters 8-10 and 10-12 as hh:mm, which needs at least 12
		// characters.
		if (((String)((Map)entries.get(entryIndex)).get("gre_type")).equals("event")) {
			html += "<BR>\r"; 
			if (((String)((Map)entries.get(entryIndex)).get("gre_event_start")).length() > 0) {
				if (((String)((Map)entries.get(entryIndex)).get("gre_event_end")).length() > 0 && !((String)((Map)entries.get(entryIndex)).get("gre_event_end")).equals(((Map)entries.get(entryIndex)).get("gre_event_start"))) {
					String d = (String)((Map)entries.get(entryIndex)).get("gre_event_start");
					if (((String)((Map)entries.get(entryIndex)).get("gre_event_start")).length() > 8)
						html += "Start: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + " " + d.substring(8, 10) + ":" + d.substring(10, 12) + "<BR>\r";
					else
						html += "Start: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + "<BR>\r";
					d = (String)((Map)entries.get(entryIndex)).get("gre_event_end");
					if (((String)((Map)entries.get(entryIndex)).get("gre_event_end")).length() > 8)
						html += "Ende: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + " " + d.substring(8, 10) + ":" + d.substring(10, 12) + "<BR>\r";
					else
						html += "Ende: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + "<BR>\r";
				}
				else {
					String d = (String)((Map)entries.get(entryIndex)).get("gre_event_start");
					if (((String)((Map)entries.get(entryIndex)).get("gre_event_start")).length() > 8)
						html += "Datum: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + " " + d.substring(8, 10) + ":" + d.substring(10, 12) + "<BR>\r";
					else
						html += "Datum: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + "<BR>\r";
				}
			}
			else {
				// An event without a start falls back to gre_date, formatted the same way.
				String d = (String)((Map)entries.get(entryIndex)).get("gre_date");
				if (((String)((Map)entries.get(entryIndex)).get("gre_date")).length() > 8)
					html += "Datum: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + " " + d.substring(8, 10) + ":" + d.substring(10, 12) + "<BR>\r";
				else
					html += "Datum: " + d.substring(6, 8) + "." + d.substring(4, 6) + "." + d.substring(2, 4) + "<BR>\r";
			}
		}

		// The text is unescaped first and then escaped again with the basic set, so text that
		// already holds entities is not escaped twice; carriage returns become line breaks.
		html += "<BR>" + HtmlEntities.escapeBasic(HtmlEntities.unescape((String)((Map)entries.get(entryIndex)).get("gre_text"))).replace("\r", "<BR>") + "<BR>\r";
		if (((String)((Map)entries.get(entryIndex)).get("gre_email")).length() > 0) {
			html += "<BR>\r"; 
			html += "E-Mail: " + HtmlEntities.escapeAll((String)((Map)entries.get(entryIndex)).get("gre_email")) + "<BR>\r";
		}
		html += "<BR>\r"; 

		return html;
	}
	
	// Refresh entries list
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void refreshList() {
		// Rebuilds the adapter's codes from scratch. A plain number is an entry key, "+t" is a
		// folder topic stored under key t, "-id" is the more-entries row for topic id, and
		// "grt_pass" is the code prompt. Headers carry either a title or "imageUrl;w,h" for a
		// banner.
		adapter.clearItems();
		// On a sublevel screen, only entries whose topic id matches groupSubId are listed, with no
		// headers and no teaser limit; ids are compared as integers, so "07" matches "7".
		if (!groupSubId.equals("")) {
			for (int t = 0; t < entries.size(); t++) {
				if (Integer.parseInt((String)((Map)entries.get(t)).get("grt_id")) == Integer.parseInt(groupSubId))
					adapter.addItem(String.valueOf(t));
			}	
		}
		else {
			if (topics.size() > 0) {
				for (int t = 0; t < topics.size(); t++) {
					// A banner topic without an image adds no header, but its entries are still
					// listed below.
					if (((String)((Map)topics.get(t)).get("grt_type")).equals("banner")) {	// List banner
						if (!((String)((Map)topics.get(t)).get("grt_image")).equals(""))
							adapter.addHeader((String)((Map)topics.get(t)).get("grt_image") + ";" + (String)((Map)topics.get(t)).get("grt_image_size"));
					}
					else {
						// A folder topic becomes a single row that opens a nested screen; the loop
						// below skips its entries here.
						if (((String)((Map)topics.get(t)).get("grt_folder")).equals("1"))	// List folder
							adapter.addItem("+" + String.valueOf(t));
						else																// List header
							adapter.addHeader((String)((Map)topics.get(t)).get("grt_title"));
					}
					// Counts this topic's entries in order to apply the teaser limit. With
					// grt_teaser 2 and four entries, the items are e0 and e1, then "-id" in place
					// of the third, and the fourth is skipped. Once expandedTopics holds the topic
					// id, all four are listed.
					int rows = 0;
					for (int e = 0; e < entries.size(); e++) {
						if (Integer.parseInt((String)((Map)entries.get(e)).get("grt_id")) == Integer.parseInt((String)((Map)topics.get(t)).get("grt_id"))
						&& !((String)((Map)topics.get(t)).get("grt_folder")).equals("1")) {
							if (rows < Integer.parseInt((String)((Map)topics.get(t)).get("grt_teaser")) || expandedTopics.containsKey(((Map)topics.get(t)).get("grt_id")))
								adapter.addItem(String.valueOf(e));
							else if (rows == Integer.parseInt((String)((Map)topics.get(t)).get("grt_teaser")))
								adapter.addItem("-" + (String)((Map)entries.get(e)).get("grt_id"));	// List more entries
							rows++;
						}
					}
					// The code prompt appears only for topics that require a code and listed no
					// entries here. That covers every folder topic with grt_pass set, because
					// folders never count rows.
					if (((String)((Map)topics.get(t)).get("grt_pass")).equals("1")) {
						if (rows == 0)
							adapter.addItem("grt_pass");	// List activation code field
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	// Reload groups data from server (part 1)
	void reloadGroups() {
		// Without a connection nothing is fetched, the current list stays as it is, and no message
		// is shown.
		if (SwissCoordinateUtils.isNetworkConnected(getApplicationContext())) {
			// A cancelable spinner, dismissed by the task posted back from the worker.
			progressDialog = ProgressDialog.show(GroupsGroupActivity.this, null, "Wird geladen...", true, true);
			// Created on the calling thread, which is the UI thread for every caller here, so the
			// posted task runs refreshList there after the fetch finishes.
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					fetchGroupData();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The list is rebuilt only after the worker has finished filling
							// topics and entries.
							refreshList();
							if(GroupsGroupActivity.this!=null && GroupsGroupActivity.this.progressDialog!=null && GroupsGroupActivity.this.progressDialog.getWindow()!=null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			};
			new Thread(runnable).start();
		}
	}

	// Reload groups data from server (part 2, aktiviert in Thread)
	@SuppressWarnings("unchecked")
	void fetchGroupData() {
		// Runs on the worker thread and fills new arrays, which replace the shared ones on the UI
		// thread, so a failed or unusable response leaves both empty, and the next onStart will
		// fetch again.
		final SparseArray topics = new SparseArray();
		final SparseArray entries = new SparseArray();
		String response = "";
		// Marks the arrays as belonging to this group even if the fetch then fails.
		lastGroupId = groupId;
		// All stored codes for the group are sent as one comma-separated grt_pass value.
		if (passes.containsKey(groupId))
			response = SwissCoordinateUtils.fetchUrlContent(appUrl + "&action=groupdata&grp_id=" + groupId + "&grt_pass=" + (String)passes.get(groupId));
		else
			response = SwissCoordinateUtils.fetchUrlContent(appUrl + "&action=groupdata&grp_id=" + groupId);
		// A response without a groupdata element is ignored, leaving the arrays empty.
		if (response.indexOf("<groupdata>") >= 0) {
			final String groupData = SwissCoordinateUtils.extractXmlTag(response, "groupdata");
			// The title must be set on the UI thread, hence runOnUiThread from this worker.
			if (groupData.contains("<status>1</status>") && groupData.contains("<grp_nameshort>")) { runOnUiThread(new Runnable() { public void run() { 
					setTitle(SwissCoordinateUtils.extractXmlTag(groupData, "grp_nameshort")); 
			} }); }
			// Topics and entries are parsed only when the status is 1 and a topics element exists.
			if (groupData.contains("<status>1</status>") && groupData.contains("<topics>")) {
				String topicsXml = SwissCoordinateUtils.extractXmlTag(response, "topics");
				if (topicsXml.contains("<topic>")) {
					// Splitting on the opening tag leaves the text before the first topic at index
					// 0, so the loop starts at 1.
					String[] topicsArray = topicsXml.split("<topic>");
					for (int t = 1; t < topicsArray.length; t++) {
						Map topic = new HashMap();
						topic.put("grt_id", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_id"));
						topic.put("grt_title", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_title"));
						topic.put("grt_type", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_type"));
						topic.put("grt_folder", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_folder"));
						topic.put("grt_url", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_url"));
						topic.put("grt_teaser", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_teaser"));
						topic.put("grt_image", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_image"));
						topic.put("grt_image_size", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_image_size"));
						topic.put("grt_pass", SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_pass"));
						topic.put("grt_area",SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_area"));
						// Area topics are kept only when the current position lies inside the box.
						// grt_area is "y1,x1;y2,x2" and locationLla is "y;x"; the test needs y2 <=
						// y <= y1 and x1 <= x <= x2. With area "10,1;5,4" and location "7;2", 7
						// lies in 5..10 and 2 lies in 1..4, so the topic is kept.
						if(!SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_area").isEmpty()) {
							float posY = Float.parseFloat(locationLla.split(";")[0]); // aktuelle Position y
							float posX = Float.parseFloat(locationLla.split(";")[1]); // aktuelle Position x
							float startY = Float.parseFloat(SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_area").split(";")[0].split(",")[0]); // Start y
							float endY = Float.parseFloat(SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_area").split(";")[1].split(",")[0]); // Ende y
							float startX = Float.parseFloat(SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_area").split(";")[0].split(",")[1]); // Start x
							float endX = Float.parseFloat(SwissCoordinateUtils.extractXmlTag(topicsArray[t], "grt_area").split(";")[1].split(",")[1]); // Ende x
							// Appending under topics.size() keeps keys contiguous after filtered
							// topics are dropped, which refreshList and the "+t" folder codes rely
							// on.
							if (posY <= startY && posY >= endY && posX >= startX && posX <= endX) { topics.append(topics.size(), topic); } // Liste hinzufügen wenn innerhalb der Rahmen liegt
						} else {
							// Topics without an area are listed regardless of the current
							// position.
							topics.append(topics.size(), topic); // Liste hinzufügen für alle
						}
					}
				}
				// Each entry Map stores every field below as a String, and the display code casts
				// them without checks.
				String entriesXml = SwissCoordinateUtils.extractXmlTag(response, "entries");
				if (entriesXml.contains("<entry>")) {
					String[] entriesArray = entriesXml.split("<entry>");
					for (int e = 1; e < entriesArray.length; e++) {
						Map entry = new HashMap();
						entry.put("gre_id", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_id"));
						entry.put("grt_id", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "grt_id"));
						entry.put("gre_date", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_date"));
						entry.put("gre_title", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_title"));
						entry.put("gre_subtitle", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_subtitle"));
						entry.put("gre_type", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_type"));
						entry.put("gre_location", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_location"));
						entry.put("gre_text", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_text"));
						entry.put("gre_event_start", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_event_start"));
						entry.put("gre_event_end", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_event_end"));
						entry.put("gre_job_type", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_job_type"));
						entry.put("gre_job_target", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_job_target"));
						entry.put("gre_preview", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_preview"));
						entry.put("gre_image_l", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_image_l"));
						entry.put("gre_image_m", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_image_m"));
						entry.put("gre_image_s", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_image_s"));
						entry.put("gre_file", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_file"));
						entry.put("gre_file_size", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_file_size"));
						entry.put("gre_email", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_email"));
						entry.put("gre_url", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_url"));
						entry.put("gre_phone", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_phone"));
						entry.put("gre_coords", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_coords"));
						entry.put("gre_share", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "gre_share"));
						entry.put("mmedia", SwissCoordinateUtils.extractXmlTag(entriesArray[e], "mmedia"));
						// Key e - 1 starts entry keys at 0, because the split's first piece is
						// skipped.
						entries.append(e - 1, entry);
					}
				}
			}
		}
		runOnUiThread(new Runnable() { public void run() {
			GroupsGroupActivity.topics = topics;
			GroupsGroupActivity.entries = entries;
			refreshList();
		} });
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Width of the default display, read once; banner heights are derived from it in getView.
		Display display = getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		screenWidth = displaySize.x;

		// All state comes from the launching intent. groupSubId and reloadFlag are later compared
		// with equals, so every caller must supply them.
		Intent intent = getIntent();
		appUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		groupsType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
		groupsName = intent.getStringExtra("ch.quanorex.android.iof.GROUPSNAME");
		setTitle(groupsName);
		groupId = intent.getStringExtra("ch.quanorex.android.iof.GROUPSID");
		groupSubId = intent.getStringExtra("ch.quanorex.android.iof.GROUPSSUBID");
		reloadFlag = intent.getStringExtra("ch.quanorex.android.iof.GROUPSRELOAD");
		locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
		toolsId = intent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
		toolsName = intent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
		toolsTool = intent.getStringExtra("ch.quanorex.android.iof.TOOLSTOOL");
		toolsFlags = intent.getStringExtra("ch.quanorex.android.iof.TOOLSFLAGS");
		toolsFile = intent.getStringExtra("ch.quanorex.android.iof.TOOLSFILE");
		toolsTemp = intent.getStringExtra("ch.quanorex.android.iof.TOOLSTEMP");

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("grouptopics")) {
				if (savedInstanceState.containsKey("groupentries")) {
				}
			}
		}

		adapter = new GroupAdapter();
		setListAdapter(adapter);
		ListView lv = getListView();
		// On the newest platform levels, the list is laid out to fit inside the system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { lv.setFitsSystemWindows(true); }
		lv.setBackgroundColor(Color.WHITE);
		// Clicks dispatch on the tag that getView set. Header rows never get a tag, so they are
		// ignored.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (v.getTag() != null) {
					// The "code" test must come before the numeric branches, because parseInt
					// would throw on this tag.
					if (v.getTag().equals("code")) {
			        	AlertDialog.Builder alert = new AlertDialog.Builder(GroupsGroupActivity.this);
			        	alert.setTitle("Zugangscode eingeben");
						final EditText input = new EditText(GroupsGroupActivity.this);
			        	alert.setView(input);
			        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        	@Override
				        	public void onClick(DialogInterface dialog, int whichButton) {
			        			// Empty input is dropped. Otherwise the code is appended to the
			        			// group's codes, persisted, and the data reloaded, so topics the
			        			// new code opens appear.
			        			String pass = input.getText().toString().trim();
								if (pass.isEmpty())
									return;
			        			if (passes.containsKey(groupId))
				        			passes.put(groupId, passes.get(groupId) + "," + pass);
			        			else 
				        			passes.put(groupId, pass);
				    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GroupsGroupActivity.this);
				    			SharedPreferences.Editor editor = prefs.edit();
				    			editor.putString("groups_passes", new Gson().toJson(passes));
				    			editor.commit();
								// Shows the reset action now that a code is stored for this group.
								resetMenuItem.setVisible(true);
				    			reloadGroups();
				        	}
			        	});
			        	alert.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
				        	@Override
				        	public void onClick(DialogInterface dialog, int whichButton) {
				        	}
			        	});
			        	alert.create();
			        	alert.show();
						// put cursor in the input field for the code, and open the keyboard
						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								input.post(new Runnable() {
									@Override
									public void run() {
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
									}
								});
							}
						});
						input.requestFocus();
					}
					else if (String.valueOf(v.getTag()).startsWith("+")) {
						// Opens this same activity for the folder, with the same group id, the
						// topic id as sublevel and reload flag "0", so onStart there reuses the
						// static data instead of fetching.
						Intent intent = new Intent(GroupsGroupActivity.this, GroupsGroupActivity.class);
						intent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
						intent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", groupsType);
						intent.putExtra("ch.quanorex.android.iof.GROUPSNAME", (String)((Map)topics.get(Integer.parseInt(String.valueOf(v.getTag()).substring(1)))).get("grt_title"));
						intent.putExtra("ch.quanorex.android.iof.GROUPSID", groupId);
						intent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", (String)((Map)topics.get(Integer.parseInt(String.valueOf(v.getTag()).substring(1)))).get("grt_id"));
						intent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD", "0");
						intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
						startActivity(intent);
					}
					else if (Integer.parseInt(String.valueOf(v.getTag())) < 0) {			// Topic populated and button clicked, show more entries now
						expandedTopics.put(Integer.toString(Integer.parseInt(String.valueOf(v.getTag()))*(-1)), "1");
						refreshList();
					}
					else {
						// Media entries open the gallery with the entry's mmedia value; all other
						// entries open as a detail page.
						if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_type")).equals("media")) {
							Intent intentGallery = new Intent(GroupsGroupActivity.this, GroupsGalleryActivity.class);
							intentGallery.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
							intentGallery.putExtra("ch.quanorex.android.iof.GROUPSTYPE", groupsType);
							intentGallery.putExtra("ch.quanorex.android.iof.GROUPSNAME", groupsName);
							intentGallery.putExtra("ch.quanorex.android.iof.GROUPSID", groupId);
							intentGallery.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
							intentGallery.putExtra("ch.quanorex.android.iof.GROUPSGALLERYTITLE", (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_title"));
							intentGallery.putExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES", (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("mmedia"));
							intentGallery.putExtra("ch.quanorex.android.iof.TOOLSID", "");
							intentGallery.putExtra("ch.quanorex.android.iof.TOOLSNAME", "");
							startActivity(intentGallery);
						}
						else {
							// Open a single entry
							String html = buildEntryHtml(Integer.parseInt(String.valueOf(v.getTag())));
							// Add file info if entry has attachment
							String meta = "";
							if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_file")).length() > 0) {
								meta += "<file>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_file") + "</file>";		// File name
								meta += "<filelink>" + SwissCoordinateUtils.resolveBaseUrl("") + "iof_redir.php?action=getgroupentryfile&gre_id=" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_id") + "</filelink>";		// Download URL
								meta += "<filesize>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_file_size") + "</filesize>";		// File size
							}
							// Add URL info if entry has link
							if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_url")).length() > 0) {
								meta += "<link>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_url") + "</link>";
								// Link is intent into another group?
								if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_url")).startsWith("iOf://Groups/")) {
									String parts[] = ((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_url")).split("/");
									if (parts.length >= 5) {
										Intent intent = new Intent(GroupsGroupActivity.this, GroupsGroupActivity.class);
										intent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
										intent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", groupsType);
										intent.putExtra("ch.quanorex.android.iof.GROUPSNAME", parts[4]);
										intent.putExtra("ch.quanorex.android.iof.GROUPSID", parts[3]);
										intent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", "");
										intent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD", "0");
										intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
										startActivity(intent);
										html = "";
									}
								}
							}
							// Contact, coordinates and event range are added only when the detail
							// page will actually be opened.
							if (!html.equals("")) {
								if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_email")).length() > 0)
									meta += "<email>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_email") + "</email>";		// E-Mail 
								if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_phone")).length() > 0)
									meta += "<phone>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_phone") + "</phone>";		// Phone 
								if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_coords")).length() > 0)
									meta += "<coords>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_coords") + "</coords>";	// Coords 
								if (((String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_event_start")).length() > 0) {
									meta += "<datestart>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_event_start") + "</datestart>";	// Event date from 
									meta += "<dateend>" + (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_event_end") + "</dateend>";		// Event date until 
								}
							}
							if (!html.equals("")) {
								Intent intent = new Intent(GroupsGroupActivity.this, EntryActivity.class);
								intent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
								intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
								intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "group");
								intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", (String)((Map)entries.get(Integer.parseInt(String.valueOf(v.getTag())))).get("gre_title"));
								intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "");
								intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", html);
								intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", meta);
								intent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", groupsType);
								intent.putExtra("ch.quanorex.android.iof.GROUPSNAME", groupsName);
								intent.putExtra("ch.quanorex.android.iof.GROUPSID", groupId);
								startActivity(intent);
							}
						}
					}
				}
			}
	    });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reset is visible only while codes are stored for the current group.
		getMenuInflater().inflate(R.menu.activity_groups_group, menu);
		resetMenuItem = menu.findItem(R.id.menu_reset);
		if (passes.containsKey(groupId))
			resetMenuItem.setVisible(true);
		else
			resetMenuItem.setVisible(false);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes this screen, and reload fetches again. Reset drops every stored code for the
	    // group, saves the map, hides itself and fetches again, so the topics those codes opened
	    // disappear.
	    switch (item.getItemId()) {
			case android.R.id.home:
		        finish();
		        return true;
			case R.id.menu_reload:
				reloadGroups();
				return true;
			case R.id.menu_reset:
				if (passes.containsKey(groupId)) {
					passes.remove(groupId);
		    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putString("groups_passes", new Gson().toJson(passes));
		    		editor.commit();
					resetMenuItem.setVisible(false);
					reloadGroups();
				}
				return true;
	    }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
	}

 	@SuppressWarnings("unchecked")
	@Override
	protected void onStart() {
 		// Runs each time the screen becomes visible, so codes changed on another screen are picked
 		// up before deciding on a reload.
 		super.onStart();
 		// Get passwords for entering groups from settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains("groups_passes")) {
			String storedPasses = prefs.getString("groups_passes", "");
			// An empty stored value keeps the map already in memory.
			if (storedPasses.length() > 0)
				passes = new Gson().fromJson(storedPasses, passes.getClass());
		}
		// Reloads when either array is empty, when the reload flag is "1", or when the arrays hold
		// another group. Otherwise the list is only rebuilt, which is how a folder screen opened
		// from here shows its entries without a fetch.
		if (topics.size() == 0 || entries.size() == 0)
			reloadGroups();
		else if (reloadFlag.equals("1"))
			reloadGroups();
		else if (!lastGroupId.equals(groupId))
			reloadGroups();
		else
			refreshList();
	}

    /**
     * Holds the codes produced by refreshList and turns each into a row. headerPositions records
     * which positions are headers, so the two collections must always be cleared together.
     */
    private class GroupAdapter extends BaseAdapter {

    	private ArrayList items = new ArrayList();
        private TreeSet headerPositions = new TreeSet();
        private LayoutInflater inflater;

        public GroupAdapter() {
            inflater = (LayoutInflater) GroupsGroupActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each add notifies the list, so a rebuild notifies once per item.
         */
        public void addItem(final String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        /**
         * Records the new item's position so getItemViewType returns 1 for it.
         */
        public void addHeader(final String item) {
            items.add(item);
            headerPositions.add(items.size() - 1);
            notifyDataSetChanged();
        }

        public void clearItems() {
            items.clear();
            headerPositions.clear();
            notifyDataSetChanged();
        }

        public String getItem(int position) {
            return (String)items.get(position);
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
            // Two row kinds: 0 for entry, folder, more and code rows, and 1 for title and banner
            // headers.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return headerPositions.contains(position) ? 1 : 0;
        }

        @SuppressWarnings("unchecked")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView, so each row's
            // tag and visibility are set here from scratch.
            View view = convertView;
            int rowType = getItemViewType(position);
        	switch (rowType) {
				case 0:
		            view = inflater.inflate(R.layout.activity_groups_group_row, null);
					// The code prompt row is tagged "code", which the click handler turns into the
					// entry dialog.
					if (((String)items.get(position)).equals("grt_pass")) {
			            ((TextView) view.findViewById(R.id.title)).setText("Für den Zugriff auf diese Rubrik ist die Eingabe eines Zugangscodes erforderlich.");
			            ((TextView) view.findViewById(R.id.title)).setTypeface(null, Typeface.NORMAL);
						((TextView) view.findViewById(R.id.title)).setLines(2);
			            ((TextView) view.findViewById(R.id.text)).setVisibility(View.GONE);
			            ((ImageView) view.findViewById(R.id.gfx)).setImageResource(R.drawable.table_notice);
			            view.setTag("code");
					}
					else {
						// Folder rows keep their "+t" tag and show the title of the topic stored
						// under key t.
						if (((String)items.get(position)).startsWith("+")) {
				            ((TextView) view.findViewById(R.id.title)).setText((String)((Map)topics.get(Integer.parseInt(((String)items.get(position)).substring(1)))).get("grt_title"));
				            ((TextView) view.findViewById(R.id.text)).setVisibility(View.GONE);
				            view.setTag(items.get(position));
				            ((ImageView) view.findViewById(R.id.gfx)).setVisibility(View.GONE);
				            ((LinearLayout) view.findViewById(R.id.thumbnail)).setVisibility(View.GONE);
						}
						else if (Integer.parseInt((String)items.get(position)) < 0) {						// TeaserButton
							((TextView) view.findViewById(R.id.title)).setText("Weitere Einträge ...");
				            ((TextView) view.findViewById(R.id.text)).setVisibility(View.GONE);
				            ((ImageView) view.findViewById(R.id.gfx)).setVisibility(View.GONE);
				            ((LinearLayout) view.findViewById(R.id.thumbnail)).setVisibility(View.GONE);
				            view.setTag(items.get(position));
						}
						else {
							((TextView) view.findViewById(R.id.title)).setText((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_title"));
							// The second line shows the event range, the event start or gre_date;
							// failing that the subtitle, else nothing. For gre_date, a time is
							// added only for events whose characters 8-14 are not "000000"; all
							// other dates show day.month.year only.
							if (((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_date")).length() > 0 || ((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_start")).length() > 0) {
								if (((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_start")).length() > 0) {
									if (((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_end")).length() > 0 && !((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_end")).equals(((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_start"))) {
										String date = (String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_start");
										if (((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_start")).length() > 8)
											date = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(2, 4) + " " + date.substring(8, 10) + ":" + date.substring(10, 12);
										else
											date = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(2, 4);
										date += " - ";
										String dateEnd = (String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_end");
										if (((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_end")).length() > 8)
											date += dateEnd.substring(6, 8) + "." + dateEnd.substring(4, 6) + "." + dateEnd.substring(2, 4) + " " + dateEnd.substring(8, 10) + ":" + dateEnd.substring(10, 12);
										else
											date += dateEnd.substring(6, 8) + "." + dateEnd.substring(4, 6) + "." + dateEnd.substring(2, 4);
										((TextView) view.findViewById(R.id.text)).setText(date);
									}
									else {
										String date = (String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_start");
										if (((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_event_start")).length() > 8)
											date = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(2, 4) + " " + date.substring(8, 10) + ":" + date.substring(10, 12);
										else
											date = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(2, 4);
										((TextView) view.findViewById(R.id.text)).setText(date);
									}
								}
								else {
									String date = (String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_date");
									if (((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_type")).equals("event") && ((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_date")).length() > 8 && !date.substring(8, 14).equals("000000"))
										date = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(2, 4) + " " + date.substring(8, 10) + ":" + date.substring(10, 12);
									else
										date = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(2, 4);
									((TextView) view.findViewById(R.id.text)).setText(date);
								}
								((TextView) view.findViewById(R.id.text)).setVisibility(View.VISIBLE);
							}
							else if (((Map)entries.get(Integer.parseInt((String)items.get(position)))).containsKey("gre_subtitle") && !((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_subtitle")).equals("")) {
								((TextView) view.findViewById(R.id.text)).setText((String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_subtitle"));
								((TextView) view.findViewById(R.id.text)).setVisibility(View.VISIBLE);
							}
							else
								((TextView) view.findViewById(R.id.text)).setVisibility(View.GONE);
							String pic_s = (String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_image_s");
							String pic_p = (String)((Map)entries.get(Integer.parseInt((String)items.get(position)))).get("gre_preview");
							// The preview image takes precedence; the thumbnail frame is shown
							// only when either image exists.
							if (pic_s.length() > 0 || pic_p.length() > 0) {
								// Preview image takes precedence over small image
								if(pic_p.length()> 0){
									Ion.with((ImageView) view.findViewById(R.id.gfx)).load(pic_p); 
								}
								else{
									Ion.with((ImageView) view.findViewById(R.id.gfx)).load(pic_s);
								}
								((ImageView) view.findViewById(R.id.gfx)).setVisibility(View.VISIBLE);
								((LinearLayout) view.findViewById(R.id.thumbnail)).setVisibility(View.VISIBLE);
							}
							else {
								((ImageView) view.findViewById(R.id.gfx)).setVisibility(View.GONE);
								((LinearLayout) view.findViewById(R.id.thumbnail)).setVisibility(View.GONE);
							}
							view.setTag(items.get(position));
						}
					}
		            break;
				case 1:
		            view = inflater.inflate(R.layout.activity_groups_group_header, null);
					// Banner headers are recognised as values starting with "http" and containing
					// ";", the "image;size" form that refreshList builds; any other header is
					// shown as plain title text.
					if (((String)items.get(position)).startsWith("http") && ((String)items.get(position)).contains(";")) {
						((TextView) view.findViewById(R.id.header)).setVisibility(View.GONE);
						((ImageView) view.findViewById(R.id.banner)).setVisibility(View.VISIBLE);
						// The size is "w,h", and the banner keeps that ratio at full screen width.
						// With "600,200" divide is 3, so a 1080-pixel screen loads the banner at
						// 1080 by 360.
						String[] size = ((String)items.get(position)).split(";", -1)[1].split(",", 2);
						float divide = Float.parseFloat(size[0]) / Float.parseFloat(size[1]);
	                    Ion.with((ImageView) view.findViewById(R.id.banner)).resize(screenWidth, Math.round(screenWidth / divide)).load(((String)items.get(position)).split(";", -1)[0]);
					}
					else {
						((ImageView) view.findViewById(R.id.banner)).setVisibility(View.GONE);
						((TextView) view.findViewById(R.id.header)).setText((String)items.get(position));
						((TextView) view.findViewById(R.id.header)).setVisibility(View.VISIBLE);
					}
		            break;
			}
        	return view;
        }
    }
 
}
