/*
 * Shows a searchable list of users, groups or trackers copied from CmdStore, switched by three
 * header buttons and narrowed by a last-name or title search and an optional online filter. Each
 * list switch copies the matching CmdStore collection into a static SparseArray and then calls
 * applyFilter. applyFilter fills RowAdapter with the string keys of the matching entries, and
 * getView later resolves each key back to its map to build the row. A tapped row's tag carries
 * that key. A user or tracker tap opens an action dialog, while a group tap starts a new instance
 * of this activity limited to the group's member ids.
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.util.SwissCoordinateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.ion.Ion;

public class CMDListActivity extends ListActivity implements SearchView.OnQueryTextListener
{
	/**
	 * Snapshot of the user list, cloned from CmdStore.getUsers() in setListType; each value is
	 * read as a Map<String, String> of string fields such as cmdusr_id and cmdmsg_date, and the
	 * code assumes keys run 0..size-1.
	 */
	@SuppressWarnings("rawtypes")
	static SparseArray users    = new SparseArray();
	/**
	 * Group snapshot, filled like users but from CmdStore.getGroups() when the list type is grp.
	 */
	@SuppressWarnings("rawtypes")
	static SparseArray groups   = new SparseArray();
	/**
	 * Tracker snapshot, filled like users but from CmdStore.getTrackers() when the list type is
	 * trk.
	 */
	@SuppressWarnings("rawtypes")
	static SparseArray trackers = new SparseArray();
	
	/**
	 * Used only by the copy-coordinates dialog actions to put formatted coordinates on the
	 * clipboard.
	 */
	@SuppressWarnings({ "deprecation" })
	ClipboardManager clipboard;
	
	/**
	 * Raw stored user record from the cmd_usrdat preference; its cmdusr_id tag becomes ownUserId.
	 */
	String userData    = "";
	/**
	 * Compared with each row's cmdusr_id so the signed-in user's row shows "Ich" and uses location
	 * instead of the reported coordinates.
	 */
	String ownUserId   = "";
	/**
	 * Comma-wrapped list of member ids, e.g. ",3,7,9,"; empty means no restriction, and a
	 * non-empty value also hides the grp and trk buttons in onCreate.
	 */
	String userIdFilter = "";
	/**
	 * When set from the intent, this replaces the label of the user button so a group's member
	 * list shows the group title.
	 */
	String groupName = "";
	/**
	 * One of "usr", "grp" or "trk"; it selects which SparseArray applyFilter, getView and the
	 * click handler read, so all three must agree.
	 */
	String listType    = "usr";
	/**
	 * Reference position as "lat;lon", separated by a semicolon unlike the comma-separated
	 * cmdmsg_coords; empty disables distances and the route action.
	 */
	String location    = "";
	/**
	 * Either "" for no filter or "online", toggled by the online menu item.
	 */
	String onlineFilter = "";
	
	private RowAdapter adapter;
	private static CMDListActivity instance;
	private SearchView searchView;
	/**
	 * Kept so the online toggle can swap its icon between active and inactive.
	 */
	MenuItem onlineMenuItem;
	
	/**
	 * Reloads the current list when a message extra equal to "refresh" arrives, which also
	 * collapses the search and clears any search text.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			if (intent.getStringExtra("message").equals("refresh")) 
			{
				setListType(listType);
			}
		}
	};
	
	/**
	 * Sets the active list type, highlights its button, copies fresh data from CmdStore, collapses
	 * any open search and shows the unfiltered list. Each copy replaces the static field, so rows
	 * built later read the new snapshot.
	 */
	private void setListType(String type)
	{
		this.listType = type;
		TextView usrButton = (Button) findViewById(R.id.usrButton);
		TextView grpButton = (Button) findViewById(R.id.grpButton);
		TextView trkButton = (Button) findViewById(R.id.trkButton);
		// All three buttons are reset to white first so that only the selected one keeps the
		// highlight color below.
		usrButton.setTextColor(Color.parseColor("#ffffff"));
		grpButton.setTextColor(Color.parseColor("#ffffff"));
		trkButton.setTextColor(Color.parseColor("#ffffff"));
		if(this.listType.equals("usr"))
		{
			this.setTitle("Benutzer");
			users.clear();
			// A clone gives the list its own snapshot, so later changes in the CmdStore collection
			// don't shift the keys stored in the adapter until the next setListType.
			users = CmdStore.getUsers().clone();
			usrButton.setTextColor(Color.parseColor("#de3353"));
		}
		if(this.listType.equals("grp"))
		{
			this.setTitle("Gruppen");
			groups.clear();
			groups = CmdStore.getGroups().clone();
			grpButton.setTextColor(Color.parseColor("#de3353"));
		}
		if(this.listType.equals("trk"))
		{
			this.setTitle("Tracker");
			trackers.clear();
			trackers = CmdStore.getTrackers().clone();
			trkButton.setTextColor(Color.parseColor("#de3353"));
		}
		// searchView is null until onCreateOptionsMenu has run, e.g. on the first setListType call
		// from onCreate.
		if(searchView != null && !searchView.isIconified())
		{
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
		}
		// An empty filter passes every entry of the new list, subject only to userIdFilter and
		// onlineFilter.
		applyFilter("");
	}

	public static CMDListActivity getInstance()
	{
		return CMDListActivity.instance;
	}

	/**
	 * Rebuilds the adapter contents from the active snapshot, so it must only run after onCreate
	 * has created adapter. The text filter is a case-insensitive substring match on
	 * cmdusr_lastname, cmdgrp_title or cmdtrk_title. Entries that pass are added as their decimal
	 * key string, e.g. "4".
	 */
	@SuppressWarnings("unchecked")
	void applyFilter(String filter)
	{			
		// Clearing first makes each call a full rebuild, so calling it twice with the same filter
		// gives the same list.
		adapter.clearItems();
		if(listType.equals("usr") && users.size() > 0)
		{
			for(int i = 0; i < users.size(); i++)
			{
				// With a member restriction, a user must appear in userIdFilter before the name
				// and online checks apply.
				if(!userIdFilter.equals(""))
				{
					// Wrapping the id in commas keeps partial ids from matching, e.g. id 7 matches
					// ",3,7,9," but id 1 does not, and id 17 would not match ",7,".
					if(userIdFilter.contains(","+((Map<String, String>) users.get(i)).get("cmdusr_id")+","))
					{
						if(filter.equals("") || ((Map<String, String>) users.get(i)).get("cmdusr_lastname").toLowerCase().contains(filter.toLowerCase()))
						{
							// With no online filter every name match is listed; with "online" an
							// entry with an empty cmdmsg_date is always dropped.
							if(onlineFilter.equals(""))
							{
								adapter.addItem(String.valueOf(i));
							}
							else if(onlineFilter.equals("online"))
							{
								if(!((Map<String, String>) users.get(i)).get("cmdmsg_date").equals(""))
								{
									// The entry counts as online when its numeric cmdmsg_date is
									// at or after the value formatTimeWithOffset returns for the
									// negated usertimeout setting; the same test colors the row
									// green in getView.
									if(Long.parseLong(((Map<String, String>) users.get(i)).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("usertimeout")) * -1)))
									{
										adapter.addItem(String.valueOf(i));
									}
								}
							}
						}
					}
				}
				else
				{
					// Same name and online checks as above, for lists without a member
					// restriction.
					if(filter.equals("") || ((Map<String, String>) users.get(i)).get("cmdusr_lastname").toLowerCase().contains(filter.toLowerCase()))
					{
						if(onlineFilter.equals(""))
						{
							adapter.addItem(String.valueOf(i));
						}
						else if(onlineFilter.equals("online"))
						{
							if(!((Map<String, String>) users.get(i)).get("cmdmsg_date").equals(""))
							{
								if(Long.parseLong(((Map<String, String>) users.get(i)).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("usertimeout")) * -1)))
								{
									adapter.addItem(String.valueOf(i));
								}
							}
						}
					}
				}
			}
		}
		// Groups have no member restriction here; only the title and online checks apply.
		if(listType.equals("grp") && groups.size() > 0)
		{
			for(int i = 0; i < groups.size(); i++)
			{
				if(filter.equals("") || ((Map<String, String>) groups.get(i)).get("cmdgrp_title").toLowerCase().contains(filter.toLowerCase()))
				{
					if(onlineFilter.equals(""))
					{
						adapter.addItem(String.valueOf(i));
					}
					else if(onlineFilter.equals("online"))
					{
						if(!((Map<String, String>) groups.get(i)).get("cmdmsg_date").equals(""))
						{
							if(Long.parseLong(((Map<String, String>) groups.get(i)).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("usertimeout")) * -1)))
							{
								adapter.addItem(String.valueOf(i));
							}
						}
					}
				}
			}
		}
		// Trackers follow the same title and online checks as groups, using cmdtrk_title.
		if(listType.equals("trk") && trackers.size() > 0)
		{
			for(int i = 0; i < trackers.size(); i++)
			{
				if(filter.equals("") || ((Map<String, String>) trackers.get(i)).get("cmdtrk_title").toLowerCase().contains(filter.toLowerCase()))
				{
					if(onlineFilter.equals(""))
					{
						adapter.addItem(String.valueOf(i));
					}
					else if(onlineFilter.equals("online"))
					{
						if(!((Map<String, String>) trackers.get(i)).get("cmdmsg_date").equals(""))
						{
							if(Long.parseLong(((Map<String, String>) trackers.get(i)).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("usertimeout")) * -1)))
							{
								adapter.addItem(String.valueOf(i));
							}
						}
					}
				}
			}
		}
		// addItem already notifies on each item; this final call also covers a rebuild that adds
		// nothing, so the empty view appears.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Click handler for the three header buttons, matched by view id; any other id does nothing.
	 */
	public void contentAction(View v)
	{
		if(v.getId() == R.id.usrButton)
		{
			setListType("usr");
		}
		
		if(v.getId() == R.id.grpButton)
		{
			setListType("grp");
		}
		
		if(v.getId() == R.id.trkButton)
		{
			setListType("trk");
		}
	}
	
	/**
	 * Reads the intent extras and the stored user record, sets up the buttons and the list, then
	 * loads the initial list type.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Enables the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected
        // by finishing.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		// Stores this activity in the static field returned by getInstance; each new instance,
		// including one opened from a group row, overwrites it.
		CMDListActivity.instance  = this;
        
        Intent intent = getIntent();
        // Extras are read before the layout is set because userIdFilter and groupName decide which
        // buttons show and how they are labelled.
        if(intent.hasExtra("ch.quanorex.android.iof.LOCATIONLLA"))
        {
        	location = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
        }
        if(intent.hasExtra("ch.quanorex.android.iof.CMDUSERIDS"))
        {
        	userIdFilter = intent.getStringExtra("ch.quanorex.android.iof.CMDUSERIDS");
        }
        if(intent.hasExtra("ch.quanorex.android.iof.CMDGROUPNAME"))
        {
        	groupName = intent.getStringExtra("ch.quanorex.android.iof.CMDGROUPNAME");
        }
        
        // The same preferences object is later read by the row click handler for cmd_cfglst.
        final SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(sprefs.contains("cmd_usrdat"))
        {
            if(!sprefs.getString("cmd_usrdat", "").equals(""))
            {
            	userData = sprefs.getString("cmd_usrdat", "");
            	// Only a non-empty cmd_usrdat sets ownUserId; otherwise it stays "" and no row is
            	// treated as the user's own unless its cmdusr_id is also empty.
            	ownUserId = SwissCoordinateUtils.extractXmlTag(userData, "cmdusr_id");
            }
        }
        
        // Must come before any findViewById call, which would otherwise return null.
        setContentView(R.layout.activity_cmdlist);
		
		TextView usrButton = (Button) findViewById(R.id.usrButton);
		if(!groupName.equals(""))
		{
			usrButton.setText(groupName);
		}
		TextView grpButton = (Button) findViewById(R.id.grpButton);
		TextView trkButton = (Button) findViewById(R.id.trkButton);
		ImageButton separator = (ImageButton) findViewById(R.id.separator);
		ImageButton separator2 = (ImageButton) findViewById(R.id.separator2);
		
		// A member-restricted list shows users only, so the tracker and group tabs and their
		// separators are hidden whenever userIdFilter is set.
		if(userIdFilter.equals("") && CmdStore.getConfig("addservices").contains("trk"))
		{
			separator.setVisibility(View.VISIBLE);
			trkButton.setVisibility(View.VISIBLE);
		}
		else
		{
			separator.setVisibility(View.GONE);
			trkButton.setVisibility(View.GONE);
		}
			
		if(userIdFilter.equals("") && CmdStore.getConfig("addservices").contains("grp"))
		{
			separator2.setVisibility(View.VISIBLE);
			grpButton.setVisibility(View.VISIBLE);
		}
		else
		{
			separator2.setVisibility(View.GONE);
			grpButton.setVisibility(View.GONE);
		}
		
        // The adapter must exist before setListType at the end of onCreate, because applyFilter
        // calls adapter.clearItems.
        adapter = new RowAdapter();
		setListAdapter(adapter);
		
        ListView lv = getListView();
        lv.setBackgroundColor(Color.WHITE);
        // The empty view is shown by the ListView whenever applyFilter leaves the adapter with no
        // items.
        TextView emptyView = (TextView) findViewById(R.id.empty);
        lv.setEmptyView(emptyView);
        // Dispatches a row tap by listType; the row tag holds the SparseArray key set in getView,
        // so a view without a tag is ignored.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
    		@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{
    			if(view.getTag() != null)
		    	{
		    		if(listType.equals("usr"))
		    		{
			    		// Title is rank, last name and first name joined with single spaces,
			    		// skipping empty parts, e.g. "Hptm Muster Hans".
			    		String userTitle = "";
			    		if(!((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_rank").equals(""))
						{
							userTitle += (((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_rank") + " ");
						}
			    		if(!((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_lastname").equals(""))
						{
							userTitle += (((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_lastname") + " ");
						}
						if(!((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_firstname").equals(""))
						{
							userTitle += (((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_firstname"));
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(CMDListActivity.this);
						builder.setTitle(userTitle);
						builder.setIcon(R.drawable.dialog_cmd_profile);
						
				    	// cmd_cfglst is read fresh on each tap, so a changed setting takes effect
				    	// without reopening the list.
				    	String cfg = "";
				    	if(sprefs.contains("cmd_cfglst"))
				        {
				        	if(!sprefs.getString("cmd_cfglst", "").equals(""))
				            {
				        		cfg = sprefs.getString("cmd_cfglst", "");
				            }
				        }
						
						// The labels added here are matched as text in the click handler below, so
						// a label changed in one place must be changed in the other.
						final List<CharSequence> list = new ArrayList<CharSequence>();
						final int index = Integer.parseInt(String.valueOf(view.getTag()));
						// The send-message action is offered only when the addservices tag of the
						// stored config contains "mls".
						if(SwissCoordinateUtils.extractXmlTag(cfg, "addservices").contains("mls"))
						{
							list.add("Nachricht senden");
						}
						if(!((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_email").equals(""))
						{
							list.add(((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_email"));
						}
						if(!((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_mobile").equals(""))
						{
							list.add("\uD83C\uDD7C " + ((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_mobile"));
						}
						if(!((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_business").equals(""))
						{
							list.add("\uD83C\uDD71 " + ((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_business"));
						}
						// Map actions need both a report time and coordinates; an entry lacking
						// either gets only its contact actions.
						if(!((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmsg_date").equals("")
							&& !((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmsg_coords").equals("") )
						{
							// This uses the fixed offset -14400 instead of usertimeout, so the map
							// actions can appear for an entry whose row is not green.
							if(Long.parseLong(((Map<String, String>) users.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", -14400)))
							{
								list.add("Auf Karte anzeigen");
								list.add("Koordinaten kopieren");
								list.add("In Karten-App anzeigen");
								if(!location.equals(""))
								{
									list.add("Route zu Adresse");
								}
							}
						}
						// An empty list leaves the dialog with only the close button.
						final CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
						builder.setItems(cs, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Actions are chosen by comparing the tapped label, not its
								// position, because the list length varies with the available
								// fields.
								if(list.get(which).equals("Nachricht senden"))
								{
									CmdStore.showMailDialog(CMDListActivity.this, ((Map<String, String>) users.get(index)).get("cmdusr_id"));
								}
								
								// The email entry is listed as the bare address, so it matches
								// when the label equals cmdusr_email.
								if(list.get(which).equals(((Map<String, String>) users.get(index)).get("cmdusr_email")))
								{
									Intent i = new Intent(Intent.ACTION_SEND);
									i.setType("text/plain");
									i.putExtra(Intent.EXTRA_EMAIL, new String[] { ((Map<String, String>) users.get(index)).get("cmdusr_email") });
									startActivity(i);
								}
								if(list.get(which).equals("\uD83C\uDD7C " + ((Map<String, String>) users.get(index)).get("cmdusr_mobile")))
								{
									Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((Map<String, String>) users.get(index)).get("cmdusr_mobile")));
									startActivity(i);
								}
								if(list.get(which).equals("\uD83C\uDD71 " + ((Map<String, String>) users.get(index)).get("cmdusr_business")))
								{
									Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((Map<String, String>) users.get(index)).get("cmdusr_business")));
									startActivity(i);
								}
								// cmdmsg_coords is split on commas as "lat,lon", e.g. "46.95,7.44"
								// gives lat 46.95 and lon 7.44.
								if(list.get(which).equals("Auf Karte anzeigen"))
								{
									String coords[] = ((Map<String, String>) users.get(index)).get("cmdmsg_coords").split(",");
									CMDActivity.centerOn(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
									// Closing the list after centering brings the user back to the
									// map screen.
									finish();
								}
								// formatCoordinates is called with zeros for its first two
								// arguments and the raw coordinate string, in the format chosen by
								// CmdStore.getApiVersion().
								if(list.get(which).equals("Koordinaten kopieren"))
								{
									clipboard.setText(SwissCoordinateUtils.formatCoordinates(0, 0, ((Map<String, String>) users.get(index)).get("cmdmsg_coords"), CmdStore.getApiVersion()));
								}
								if(list.get(which).equals("In Karten-App anzeigen"))
								{
									String coords[] = ((Map<String, String>) users.get(index)).get("cmdmsg_coords").split(",");
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1]));
									startActivity(i);
								}
								if(list.get(which).equals("Route zu Adresse"))
								{
									if(!location.equals(""))
									{
										// location uses ";" while cmdmsg_coords uses ",", so start
										// and destination are split differently, e.g. "47.1;8.5"
										// and "46.9,7.4".
										String orig[] = location.split(";");
										String dest[] = ((Map<String, String>) users.get(index)).get("cmdmsg_coords").split(",");
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + orig[0] + "," + orig[1] + "&daddr=" + dest[0] + "," + dest[1]));
										startActivity(i);
									}
								}
							}
						});
						builder.setNegativeButton(getString(R.string.Close), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								
							}
						});
						builder.create().show();
			    	} // END OF LIST TYPE "USR"
		    		
		    		// A group with no members is not opened.
		    		if(listType.equals("grp"))
		    		{
		    			if(!((Map<String, String>) groups.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_ids").equals(""))
		    			{
		    				// The member ids are wrapped in commas to match the lookup form used
		    				// by applyFilter, e.g. "3,7,9" becomes ",3,7,9,".
		    				userIdFilter = "," + ((Map<String, String>) groups.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_ids") + ",";
		    				// Opening another instance of this activity with the id list gives a
		    				// users-only list labelled with the group title, and location is
		    				// passed on for distances.
		    				Intent groupIntent = new Intent(CMDListActivity.this, CMDListActivity.class);
		    				groupIntent.putExtra("ch.quanorex.android.iof.CMDUSERIDS", userIdFilter);
		    				groupIntent.putExtra("ch.quanorex.android.iof.CMDGROUPNAME", ((Map<String, String>) groups.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdgrp_title"));
		    				groupIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", location);
		    				CMDListActivity.this.startActivity(groupIntent);
		    			}
		    		} // END OF LIST TYPE "GRP"
		    		
		    		// Tracker taps offer only map actions, built under the same date, coordinate
		    		// and location rules as for users.
		    		if(listType.equals("trk"))
		    		{
		    			AlertDialog.Builder builder = new AlertDialog.Builder(CMDListActivity.this);
		    			builder.setTitle(((Map<String, String>) trackers.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdtrk_title"));
						builder.setIcon(R.drawable.dialog_cmd_profile);
						final List<CharSequence> list = new ArrayList<CharSequence>();
						final int index = Integer.parseInt(String.valueOf(view.getTag()));
						if(!((Map<String, String>) trackers.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmsg_date").equals("")
							&& !((Map<String, String>) trackers.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmsg_coords").equals("") )
						{
							// Like the user branch, this uses the fixed -14400 offset, not
							// usertimeout.
							if(Long.parseLong(((Map<String, String>) trackers.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", -14400)))
							{
								list.add("Auf Karte anzeigen");
								list.add("Koordinaten kopieren");
								list.add("In Karten-App anzeigen");
								if(!location.equals(""))
								{
									list.add("Route zu Adresse");
								}
							}
						}
						final CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
						
						builder.setItems(cs, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{								
								if(list.get(which).equals("Auf Karte anzeigen"))
								{
									String coords[] = ((Map<String, String>) trackers.get(index)).get("cmdmsg_coords").split(",");
									CMDActivity.centerOn(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
									finish();
								}
								if(list.get(which).equals("Koordinaten kopieren"))
								{
									clipboard.setText(SwissCoordinateUtils.formatCoordinates(0, 0, ((Map<String, String>) trackers.get(index)).get("cmdmsg_coords"), CmdStore.getApiVersion()));
								}
								if(list.get(which).equals("In Karten-App anzeigen"))
								{
									String coords[] = ((Map<String, String>) trackers.get(index)).get("cmdmsg_coords").split(",");
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords[0] + "," + coords[1] + "?q=" + coords[0] + "," + coords[1]));
									startActivity(i);
								}
								if(list.get(which).equals("Route zu Adresse"))
								{
									if(!location.equals(""))
									{
										String orig[] = location.split(";");
										String dest[] = ((Map<String, String>) trackers.get(index)).get("cmdmsg_coords").split(",");
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + orig[0] + "," + orig[1] + "&daddr=" + dest[0] + "," + dest[1]));
										startActivity(i);
									}
								}
							}
						});
						builder.setNegativeButton(getString(R.string.Close), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.create().show();
		    		} // END OF LIST TYPE "TRK"
		    	} // END OF TAG NOT NULL
    		}
        });
        // Loads the initial list, "usr" unless listType was changed before this point.
        setListType(listType);
    }

	/**
	 * Keeps the search view and the online menu item, which setListType, applyFilter and the
	 * online toggle rely on later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_cmdlist, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(this);
		onlineMenuItem = menu.findItem(R.id.menu_online);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handles up navigation, the online toggle and reload; other items go to the superclass.
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	finish();
	        return true;
	        
	        // Toggles between all entries and online entries only, updating the icon to match.
	        case R.id.menu_online:
	        	if(!onlineFilter.equals("online"))
	        	{
	        		onlineFilter = "online";
	        		onlineMenuItem.setIcon(R.drawable.ic_menu_onlineactive);
	        	}
	        	else
	        	{
	        		onlineFilter = "";
	        		onlineMenuItem.setIcon(R.drawable.ic_menu_online);
	        	}
	        	// The list is rebuilt with an empty text filter, so search text still shown in the
	        	// search view is not reapplied.
	        	applyFilter("");
	        return true;
	        
	        // Queues the list request matching the current type with the session token and sends
	        // pending requests; the list here changes only when setListType runs again.
	        case R.id.menu_reload:
	        	if(listType.equals("usr"))
	    		{
	    			CmdStore.queueRequest("?cmdact=usrlst&cmdusr_token=" + CmdStore.getToken());
	    			CmdStore.sendPendingRequests(true);
	    		}
	
	    		if(listType.equals("grp"))
	    		{
	    			CmdStore.queueRequest("?cmdact=grplst&cmdusr_token=" + CmdStore.getToken());
	    			CmdStore.sendPendingRequests(true);
	    		}
	    		
	    		if(listType.equals("trk"))
	    		{
	    			CmdStore.queueRequest("?cmdact=trklst&cmdusr_token=" + CmdStore.getToken());
	    			CmdStore.sendPendingRequests(true);
	    		}
	        return true;

	        default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * refreshReceiver is passed here together with the object it was passed to in onResume, so the
	 * two calls are paired.
	 */
	@Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }
	
	/**
	 * Typing alone doesn't filter; only clearing the text restores the full list, and filtering
	 * happens on submit.
	 */
	@Override
	public boolean onQueryTextChange(String newText)
	{
		if(newText.equals(""))
		{
			applyFilter("");
		}
		return false;
	}

	/**
	 * A non-empty query filters the list and keeps the search open; an empty one collapses the
	 * search and restores the full list.
	 */
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		if(!query.equals(""))
		{
			applyFilter(query);
			searchView.clearFocus();
			return true;
		}
		else
		{
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
			applyFilter("");
			return false;
		}
	}
	
	/**
	 * Pairs with onPause for refreshReceiver, using the action "CMDListActivityReceiver".
	 */
	@Override
    protected void onResume()
    {
		super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
        new IntentFilter("CMDListActivityReceiver"));
         
        // userIdFilter is reset on each resume from the intent, so a group list keeps its members
        // and a plain list drops any stale restriction.
        Intent intent = getIntent();
        if(intent.hasExtra("ch.quanorex.android.iof.CMDUSERIDS"))
        {
        	userIdFilter = intent.getStringExtra("ch.quanorex.android.iof.CMDUSERIDS");
        }
        else
        {
        	userIdFilter = "";
        }
    }
	
	/**
	 * Holds the keys of the visible entries as strings and builds a fresh row for each one from
	 * the active snapshot chosen by listType.
	 */
	private class RowAdapter extends BaseAdapter
	{
	    /**
	     * Each item is the decimal key string added by applyFilter, e.g. "4" for users.get(4).
	     */
	    private ArrayList items             = new ArrayList();
	    /**
	     * Positions in this set report view type 1, for which getView returns the recycled view
	     * unchanged.
	     */
	    private TreeSet   headerPositions   = new TreeSet();
	    private LayoutInflater   inflater;

	    public RowAdapter()
	    {
	        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    /**
	     * Each add notifies the list right away, so applyFilter triggers one notification per
	     * matching entry.
	     */
	    @SuppressWarnings("unchecked")
	    public void addItem(String item)
	    {
	        items.add(item);
	        notifyDataSetChanged();
	    }
	    
	    /**
	     * Also clears headerPositions so no old header position carries over into the rebuilt
	     * list.
	     */
	    public void clearItems()
	    {
	        items.clear();
	        headerPositions.clear();
	        notifyDataSetChanged();
	    }
	    
	    @Override
		public String getItem(int position)
	    {
	        return (String) items.get(position);
	    }

	    @Override
	    public long getItemId(int position)
	    {
			return position;
	    }

	    /**
	     * Two view types, so the ListView keeps header views and regular rows in separate
	     * recycling pools.
	     */
	    @Override
	    public int getViewTypeCount()
	    {
	        return 2;
	    }

	    @Override
	    public int getItemViewType(int position)
	    {
	        return headerPositions.contains(position) ? 1 : 0;
	    }

	    @Override
	    public int getCount()
		{
			return items.size();
		}
	    
	    /**
	     * Builds a row for the active list type; a new layout is inflated on each call instead of
	     * reusing convertView. The row tag is set to the item key so the click handler can find
	     * the entry again.
	     */
	    @SuppressWarnings("unchecked")
	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        View row = null;

	        // Type 0 is a regular row; any other type returns convertView as it is.
	        int type = getItemViewType(position);
	        if(type != 0)
	        {
	        	return convertView;
	        }
	        row = convertView;
	        
	        if(listType.equals("usr"))
	        {
	        	row = inflater.inflate(R.layout.activity_cmdlist_row, null);
		        
		        TextView titleTextView =(TextView) row.findViewById(R.id.title);
		        String title = "";
		        // The title joins rank, last name and first name with spaces, skipping empty
		        // parts, as in the click dialog.
		        if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_rank").equals(""))
				{
		        	title += (((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_rank") + " ");
				}
	    		if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_lastname").equals(""))
				{
					title += (((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_lastname") + " ");
				}
				if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_firstname").equals(""))
				{
					title += (((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_firstname"));
				}
				titleTextView.setText(title);
		       
				TextView textTextView = (TextView) row.findViewById(R.id.text);
				String bottomText = "";
				// resetLines counts the lines in bottomText and later sets the text view height;
				// it is 0, 1 or 2.
				int resetLines = 0; // Anzahl Zeilen die noch angehaengt wird und wurde
				
				// The first line is function and vehicle joined by a bullet, e.g. "Fahrer  •
				// Bus", or whichever one is present.
				if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_function").equals("")
					|| !((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_vehicle").equals(""))
				{
					bottomText += ((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_function");
					if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_vehicle").equals(""))
					{
						if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_function").equals(""))
						{
							bottomText += "  \u2022  " + ((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_vehicle");
						}
					    else
					    {
					       	bottomText += ((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_vehicle");
					    }
					}
					// The newline ends the first line so the time and position can follow on a
					// second one.
					bottomText += "\n";
					resetLines++;
				}
				
				TextView distanceTextView = (TextView) row.findViewById(R.id.distance);
				ImageView statusView = (ImageView) row.findViewById(R.id.statusimage);
				
				// Status color: green when cmdmsg_date is within usertimeout, red when within
				// listtimeout, grey when older or when date or coordinates are missing.
				if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date").equals("")
						&& !((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords").equals("") )
				{
					// Green rows add "time  •  coordinates" as another line and show the distance
					// when location is known.
					if(Long.parseLong(((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("usertimeout")) * -1)))
					{
						statusView.setImageResource(R.drawable.tablecell_green);
						bottomText += (SwissCoordinateUtils.formatTimestamp(((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date"), "dmhm") + "  \u2022  ");
						String coords[] = ((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords").split(",");
						resetLines++;
						double lat = Double.parseDouble(coords[0]);
						double lon = Double.parseDouble(coords[1]);
						// The user's own row shows the formatted reference location instead of the
						// last reported coordinates.
						if(((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_id").equals(ownUserId))
						{
							if(!location.equals(""))
							{
								bottomText += SwissCoordinateUtils.formatCoordinates(0, 0, location, CmdStore.getApiVersion());
							}
						}
						else
						{
							bottomText += SwissCoordinateUtils.formatCoordinates(0, 0, ((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords"), CmdStore.getApiVersion());
						}
						Location selected_location = new Location("");
						selected_location.setLatitude(lat);
						selected_location.setLongitude(lon);
						// Distance is measured from the reported position to location, parsed from
						// "lat;lon".
						if(!location.equals(""))
						{
							Location referenceLocation = new Location("");
							String referenceCoords[] = location.split(";");
							referenceLocation.setLatitude(Double.parseDouble(referenceCoords[0]));
							referenceLocation.setLongitude(Double.parseDouble(referenceCoords[1]));
							float distance = selected_location.distanceTo(referenceLocation);
							if(((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_id").equals(ownUserId))
							{
								distanceTextView.setText("Ich");
							}
							else
							{
								// Under 1000 m the distance shows as whole meters, e.g. 850.7
								// gives "850 m"; otherwise kilometers with one decimal, e.g. 1234
								// gives "1.2 km", with the decimal sign taken from the default
								// locale.
								if(distance < 1000)
								{
									distanceTextView.setText((int) (distance) + " m");
								}
								else
								{
									DecimalFormat df = new DecimalFormat("0.0");
									String dis = df.format(distance / 1000);
									distanceTextView.setText(dis + " km");
								}
							}
							distanceTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							distanceTextView.setVisibility(View.GONE);
						}
					}
					else if(Long.parseLong(((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("listtimeout")) * -1)))
					{
						// Red and grey rows show neither distance nor position line, so resetLines
						// stays at the function/vehicle count.
						distanceTextView.setVisibility(View.GONE);
						statusView.setImageResource(R.drawable.tablecell_red);
					}
					else
					{
						distanceTextView.setVisibility(View.GONE);
						statusView.setImageResource(R.drawable.tablecell_grey);
					}
				}
				else
				{
					distanceTextView.setVisibility(View.GONE);
					statusView.setImageResource(R.drawable.tablecell_grey);
				}
				
				// The symbol URL is built from resolveBaseUrl(""), the path iof/gfx/cmd_symbol/,
				// the symbol name and the suffix "-64x64.png".
				ImageView symbolView = (ImageView) row.findViewById(R.id.symbol);
		        
		        if(!((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_symbol").equals(""))
		        {
		        	Ion.with(symbolView).load(SwissCoordinateUtils.resolveBaseUrl("") + "iof/gfx/cmd_symbol/" + ((Map<String, String>) users.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_symbol") + "-64x64.png");
	        		symbolView.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	symbolView.setVisibility(View.GONE);
		        }
		        
		        
				// With no lines the text view is hidden so the row shrinks to the title.
				if(resetLines > 0)
		        {
		        	textTextView.setLines(resetLines);
		        	textTextView.setText(bottomText);
		        	textTextView.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	textTextView.setVisibility(View.GONE);
		        }
				// The click listener reads this tag to find the tapped entry.
				row.setTag(items.get(position));
	        } // END OF USR TYPE
	        
	        // Group rows show only the title, the member count in the distance field and a grey
	        // status.
	        if(listType.equals("grp"))
	        {
	        	row = inflater.inflate(R.layout.activity_cmdlist_row, null);
		        
		        TextView titleTextView =(TextView) row.findViewById(R.id.title);
		        String title = "";
		        title = ((Map<String, String>) groups.get(Integer.parseInt((String) items.get(position)))).get("cmdgrp_title");
				titleTextView.setText(title);
		       
				TextView textTextView = (TextView) row.findViewById(R.id.text);
				String bottomText = "";
				
				textTextView.setText(bottomText);
	        	textTextView.setVisibility(View.GONE);
				
				// shows the number of members of the group
				TextView distanceTextView = (TextView) row.findViewById(R.id.distance);				
				// The count is the number of comma-separated ids, e.g. "3,7,9" gives 3; trailing
				// empty parts are dropped, so "3,7," gives 2.
				if(!((Map<String, String>) groups.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_ids").equals(""))
				{
					distanceTextView.setText(String.valueOf(((Map<String, String>) groups.get(Integer.parseInt((String) items.get(position)))).get("cmdusr_ids").split(",").length));
				}
				else
				{
					distanceTextView.setText("0");
				}
				

				ImageView statusView = (ImageView) row.findViewById(R.id.statusimage);
				// Groups have no report time, so the status is always grey.
				statusView.setImageResource(R.drawable.tablecell_grey);
				
				ImageView symbolView = (ImageView) row.findViewById(R.id.symbol);
		        
		        if(!((Map<String, String>) groups.get(Integer.parseInt((String) items.get(position)))).get("cmdgrp_symbol").equals(""))
		        {
		        	Ion.with(symbolView).load(SwissCoordinateUtils.resolveBaseUrl("") + "iof/gfx/cmd_symbol/" + ((Map<String, String>) groups.get(Integer.parseInt((String) items.get(position)))).get("cmdgrp_symbol") + "-64x64.png");
		        	symbolView.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	symbolView.setVisibility(View.GONE);
		        }
				row.setTag(items.get(position));
	        } // END OF GRP TYPE
	        
	        // Tracker rows follow the user rules without the own-row case and without a
	        // function/vehicle line.
	        if(listType.equals("trk"))
	        {
	        	row = inflater.inflate(R.layout.activity_cmdlist_row, null);
		        
		        TextView titleTextView =(TextView) row.findViewById(R.id.title);
		        String title = "";
		        title = ((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdtrk_title");
				titleTextView.setText(title);
		       
				TextView textTextView = (TextView) row.findViewById(R.id.text);
				String bottomText = "";
				int resetLines = 0; // Anzahl Zeilen die noch angehaengt wird und wurde
				
				TextView distanceTextView = (TextView) row.findViewById(R.id.distance);
				ImageView statusView = (ImageView) row.findViewById(R.id.statusimage);
				
				if(!((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date").equals("")
						&& !((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords").equals("") )
				{
					// Green trackers get the time and coordinates line and, with a known location,
					// the same meter or kilometer distance format as users.
					if(Long.parseLong(((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("usertimeout")) * -1)))
					{
						statusView.setImageResource(R.drawable.tablecell_green);
						bottomText += (SwissCoordinateUtils.formatTimestamp(((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date"), "dmhm") + "  \u2022  ");
						String coords[] = ((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords").split(",");
						resetLines++;
						double lat = Double.parseDouble(coords[0]);
						double lon = Double.parseDouble(coords[1]);
						
						bottomText += SwissCoordinateUtils.formatCoordinates(0, 0, ((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_coords"), CmdStore.getApiVersion());
						
						Location selected_location = new Location("");
						selected_location.setLatitude(lat);
						selected_location.setLongitude(lon);
						if(!location.equals(""))
						{
							Location referenceLocation = new Location("");
							String referenceCoords[] = location.split(";");
							referenceLocation.setLatitude(Double.parseDouble(referenceCoords[0]));
							referenceLocation.setLongitude(Double.parseDouble(referenceCoords[1]));
							float distance = selected_location.distanceTo(referenceLocation);
							if(distance < 1000)
							{
								distanceTextView.setText((int) (distance) + " m");
							}
							else
							{
								DecimalFormat df = new DecimalFormat("0.0");
								String dis = df.format(distance / 1000);
								distanceTextView.setText(dis + " km");
							}
							distanceTextView.setVisibility(View.VISIBLE);
						}
						else
						{
							distanceTextView.setVisibility(View.GONE);
						}
					}
					else if(Long.parseLong(((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdmsg_date")) >= Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", Long.parseLong(CmdStore.getConfig("listtimeout")) * -1)))
					{
						distanceTextView.setVisibility(View.GONE);
						statusView.setImageResource(R.drawable.tablecell_red);
					}
					else
					{
						distanceTextView.setVisibility(View.GONE);
						statusView.setImageResource(R.drawable.tablecell_grey);
					}
				}
				else
				{
					distanceTextView.setVisibility(View.GONE);
					statusView.setImageResource(R.drawable.tablecell_grey);
				}
				
				ImageView symbolView = (ImageView) row.findViewById(R.id.symbol);
		        
		        if(!((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdtrk_symbol").equals(""))
		        {
		        	Ion.with(symbolView).load(SwissCoordinateUtils.resolveBaseUrl("") + "iof/gfx/cmd_symbol/" + ((Map<String, String>) trackers.get(Integer.parseInt((String) items.get(position)))).get("cmdtrk_symbol") + "-64x64.png");
	        		symbolView.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	symbolView.setVisibility(View.GONE);
		        }
		        
		        
				if(resetLines > 0)
		        {
		        	textTextView.setLines(resetLines);
		        	textTextView.setText(bottomText);
		        	textTextView.setVisibility(View.VISIBLE);
		        }
		        else
		        {
		        	textTextView.setVisibility(View.GONE);
		        }
				row.setTag(items.get(position));
	        } // END OF TRK TYPE
	        
	        // For a list type other than usr, grp or trk, this returns convertView unchanged.
	        return row;
	    }
	}
}
