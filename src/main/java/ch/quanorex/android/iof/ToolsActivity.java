/*
 * Shows one category of tool entries as a sectioned list and routes each tap to another screen
 * based on the entry's flags and decoded content. fetchTools runs on a background thread and fills
 * a new entries map, either from a cached file or from a network request, which replaces the
 * static toolEntries map on the UI thread. fillAdapter then turns that map into row indices and
 * section headers for ToolsAdapter. getView and the click listener both look each row back up in
 * toolEntries by index. When the coordinates flag is "1", the activity also follows the device
 * location and passes a "lat;lon;alt" string to the request and to every screen it opens.
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import com.koushikdutta.ion.Ion;

import app.util.Base64Codec;
import app.util.SwissCoordinateUtils;

public class ToolsActivity extends ListActivity implements LocationListener
{
	/**
	 * Static, so the loaded entries outlive this activity instance and are shared by every
	 * instance; any fetchTools call replaces it. Keys are the 0-based indices assigned
	 * in fetchTools, and values are maps of the tl_* fields.
	 */
	static SparseArray toolEntries = new SparseArray();
	/**
	 * Tools id whose data currently sits in toolEntries; onStart compares it with toolsId to tell
	 * whether the shared data belongs to another category.
	 */
	static String loadedToolsId = "";

	/**
	 * Created in onCreate; fillAdapter assumes it exists.
	 */
	private ToolsAdapter adapter;

	/**
	 * Assigned in onCreateOptionsMenu; toggleMusic switches its icon between the music and stop
	 * drawables.
	 */
	MenuItem musicItem;
	MenuItem pdfItem;
	/**
	 * Null until the first track is chosen; each later choice releases the old player and creates
	 * a new one. Released when the screen is destroyed.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Only assigned when coordsFlag is "1"; onPause and onResume check the same flag before using
	 * it.
	 */
	private LocationManager locationManager;
	/**
	 * Null when no enabled provider matched the criteria in onCreate; onPause and onResume skip
	 * location updates in that case.
	 */
	private String locationProvider;

	/**
	 * Filled from the launch intent extras in onCreate. reloadFlag "1" forces a network fetch, and
	 * coordsFlag "1" turns on location tracking.
	 */
	String appUrl   = "";
	String toolsId  = "";
	String toolsName= "";
	String reloadFlag = "";
	String coordsFlag= "";
	private ProgressDialog progressDialog = null;
	/**
	 * Semicolon-joined latitude;longitude;altitude. With no fix, resetLocation makes it
	 * "-999.0;-999.0;-999.0".
	 */
	String locationLla = "";
	
	/**
	 * Display width in pixels, read once in onCreate and used to scale banner images.
	 */
	int screenWidth = 0;
	
	/**
	 * -999 is the marker for an unknown value in all three coordinates.
	 */
	double latitude = -999;
	double longitude= -999;
	double altitude = -999;
	
	/**
	 * Holds two kinds of rows in one list. Tool rows store the toolEntries index as a string, and
	 * header rows store the section title. headerPositions records which positions are headers.
	 */
	private class ToolsAdapter extends BaseAdapter 
	{
		private ArrayList<String> items = new ArrayList<String>();
		private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
		
		private LayoutInflater inflater;
		
		public ToolsAdapter()
		{
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Each add notifies the list, so a large fill triggers one refresh per row.
		 */
		public void addItem(final String item)
		{
			items.add(item);
			notifyDataSetChanged();
		}

		/**
		 * Records the position the title has just taken. For example, after two items a header
		 * lands at position 2, and getItemViewType then reports type 1 there.
		 */
		public void addHeader(final String item)
		{
			items.add(item);
			headerPositions.add( items.size() -1 );
			notifyDataSetChanged();
		}
		
		/**
		 * Both collections are cleared together so header positions never point at rows from an
		 * earlier fill.
		 */
		public void clearItems()
		{
			items.clear();
			headerPositions.clear();
			notifyDataSetChanged();
		}

		public String getItem(final int position) 
		{ 
			return items.get(position); 
		}
		
		public int getCount()     
		{ 
			return items.size(); 
		}
		
		public long getItemId(final int position) 
		{ 
			return position; 
		}
		
		/**
		 * Returns 1 for header rows and 0 for tool rows; both values must stay below
		 * getViewTypeCount.
		 */
		public int getItemViewType(final int position)
		{
			return headerPositions.contains(position) ? 1 : 0;
		}
		
		public int getViewTypeCount()
		{
			return 2;
		}

		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			final int rowType = getItemViewType(position);
			
			switch (rowType)
			{
				// The item string is parsed back into the key of the entry in toolEntries, and
				// every field below is read from that entry.
				case 0:
					// TOOLS

					convertView = inflater.inflate(R.layout.activity_tools_row, null);

					// info section view
					final RelativeLayout tlInfo = (RelativeLayout)convertView.findViewById(R.id.content);

					// thumbnail layout view
					final LinearLayout tlThumbnail = (LinearLayout)convertView.findViewById(R.id.thumbnail);

					// title view
					final TextView tlTitle = (TextView)convertView.findViewById(R.id.title);
					
					// Flags "in", "no" and "wa" mark info-style rows: carriage returns in the
					// title become line breaks, and two lines are allowed.
					if (((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("in") || ((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("no") || ((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("wa"))
					{
						tlTitle.setText(((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_title")).replace('\r', '\n'));
						tlTitle.setLines(2);
					}
					else
					{
						// Flag "re" gets the same two-line title, shown in grey; any other flag
						// gets the title as-is in black.
						if (((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("re"))
						{
							tlTitle.setText(((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_title")).replace('\r', '\n'));
							tlTitle.setTextColor(Color.parseColor("#B0B0B0"));
							tlTitle.setLines(2);
						}
						else
						{
							tlTitle.setText((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_title"));
							tlTitle.setTextColor(Color.parseColor("#000000"));
						}
					}
					
					// text view
                    final TextView tlText = (TextView)convertView.findViewById(R.id.text);

					// This block runs after the title block, so its setLines call wins. A
					// non-empty subtitle limits the title to one line, while no subtitle hides the
					// text view and allows two title lines.
					final String tlSubTitle = (String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_subtitle");
                    
					if (tlSubTitle.length() > 0)
					{
						tlText.setText(tlSubTitle);
						tlText.setVisibility(View.VISIBLE);
						tlTitle.setLines(1);
					}
                    else
                    {
                    	tlText.setText("");
						tlText.setVisibility(View.GONE);
                    	tlTitle.setLines(2);
                    }
					
					
					// image view
					final ImageView tlIcon = (ImageView)convertView.findViewById(R.id.gfx);
					// A non-empty preview value takes precedence over the flag icons below.
					final String thumbnail = (String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_preview");
					
					if (thumbnail.length() > 0)
					{
						Ion.with(tlIcon).load(thumbnail);
						tlIcon.setVisibility(View.VISIBLE);
						tlThumbnail.setVisibility(View.VISIBLE);
					}
					else
					{
						// Without a preview, only the three info-style flags get a built-in icon;
						// all other rows hide the whole thumbnail column.
						if (((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("in") || ((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("no") || ((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("wa"))
						{
							if (((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("in"))
							{
								tlIcon.setImageResource(R.drawable.table_info);
							}
							
							if (((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("no"))
							{
								tlIcon.setImageResource(R.drawable.table_notice);
							}
							
							if (((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_flags")).equals("wa"))
							{
								tlIcon.setImageResource(R.drawable.table_warning);
							}
						
							tlIcon.setVisibility(View.VISIBLE);
							tlThumbnail.setVisibility(View.VISIBLE);
						}
						else
						{
							tlIcon.setVisibility(View.GONE);
							tlThumbnail.setVisibility(View.GONE);
						}
					}
					
					
					// banner view
					final ImageView tlImage = (ImageView)convertView.findViewById(R.id.banner);
					// A non-empty banner replaces the info section entirely, so title, subtitle
					// and icon are hidden for this row.
					final String banner = (String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_banner");
					
					if (banner.length() > 0)
					{
						tlImage.setVisibility(View.VISIBLE);

						// tl_banner_size is "width,height". The target height is screenWidth
						// divided by width/height; for example "640,200" on a 1080 px screen gives
						// ratio 3.2 and height round(337.5) = 338.
						String tmpWH[] = ((String) ((Map)toolEntries.get(Integer.parseInt(items.get(position)))).get("tl_banner_size")).split(",",2);
						float ratioWH = Float.parseFloat(tmpWH[0])/Float.parseFloat(tmpWH[1]);
						Ion.with(tlImage).resize(screenWidth, Math.round(screenWidth/ratioWH)).load(banner);
						
						tlInfo.setVisibility(View.GONE);
					}
					else
					{
						tlImage.setVisibility(View.GONE);
						tlInfo.setVisibility(View.VISIBLE);
					}
					
					// store entry index
					convertView.setTag(items.get(position));
					break;
					
					
					
				// Header rows never get a tag; the click listener relies on that to ignore taps on
				// them.
				case 1:
					// HEADER
					
					// inflate header view
					convertView = inflater.inflate(R.layout.activity_tools_header, null);
					final TextView hText = (TextView)convertView.findViewById(R.id.header);
					hText.setText(items.get(position));
					break;
					
			}

			return convertView;
		}
		
    }	

	
 	/**
 	 * Walks toolEntries in key order, 0 to size-1, which matches the contiguous keys fetchTools
 	 * assigns. A header is emitted only when tl_section is non-empty and differs from the last
 	 * header. Sections "A","A","","B" yield header A, rows 0-2, header B, row 3. An empty section
 	 * does not reset lastSection, so "A","","A" produces a single header.
 	 */
 	void fillAdapter()
	{
		// remove all items from list

		adapter.clearItems();
	
		// retrieve item fields and add them as row items

		if (toolEntries.size() > 0)
		{
			String lastSection = "";
			for (int i=0; i<toolEntries.size(); i++)
			{
				if (! ((String) ((Map)toolEntries.get(i)).get("tl_section")).equals(lastSection) && ! ((String) ((Map)toolEntries.get(i)).get("tl_section")).equals(""))
				{
					adapter.addHeader((String) ((Map)toolEntries.get(i)).get("tl_section"));
					lastSection = (String) ((Map)toolEntries.get(i)).get("tl_section");
				}
				adapter.addItem(String.valueOf(i));
			}
		}
		
		// notify adapter to reapply the new data
		
		adapter.notifyDataSetChanged();
	}

	/**
	 * If nothing is playing, a dialog of three tracks is shown; the chosen index picks the
	 * matching raw resource in array order. If a track is playing, it is stopped instead and the
	 * music icon is restored.
	 */
	void toggleMusic()
	{
		if (!(mediaPlayer != null && mediaPlayer.isPlaying()))
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(ToolsActivity.this);

			dialog.setTitle("Musik abspielen");

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int which)
				{
					if (mediaPlayer != null)
					{
						mediaPlayer.release();
					}

					if (which == 0)
					{
						mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.swiss_hymne);
					}

					if (which == 1)
					{
						mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.swiss_hymne2);
					}

					if (which == 2)
					{
						mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.swiss_fahnenmarsch);
					}				

					// setItems has exactly three entries, so "which" is always 0-2 and one of the
					// branches above has assigned mediaPlayer.
					mediaPlayer.start();
					musicItem.setIcon(R.drawable.ic_media_stop);
				}
			};

			dialog.setItems(new CharSequence[] { "Landeshymne (Orchester)", "Landeshymne (Allegro)", "Fahnenmarsch" }, listener);

			dialog.setNegativeButton("Schliessen", new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
				}
			});

			dialog.create();
			dialog.show();
		}
		else
		{
			// Only stops playback; the player is released when the next choice replaces it or the
			// screen is destroyed.
			mediaPlayer.stop();
			musicItem.setIcon(R.drawable.ic_menu_music);
		}
	}
	
	//--------------------
	// On Activity created
	//--------------------

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Build UI
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The width is captured before the adapter exists, so every row built later uses the same
		// value.
		Display display = getWindowManager().getDefaultDisplay();

		Point windowSize = new Point();
		display.getSize(windowSize);
		screenWidth = windowSize.x;
        		
		// Retrieve values from extras

		Intent intent = getIntent();
		// coordsFlag and reloadFlag are compared with equals later, so the launching intent must
		// supply TOOLSCOORDS and TOOLSRELOAD.
		appUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		toolsId = intent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
		toolsName = intent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
		this.setTitle(toolsName);
		reloadFlag = intent.getStringExtra("ch.quanorex.android.iof.TOOLSRELOAD");
		coordsFlag = intent.getStringExtra("ch.quanorex.android.iof.TOOLSCOORDS");
		locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
		
		// Location
		
		if (coordsFlag.equals("1"))
		{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled  = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// The dialog only informs the user; the code goes on to look for a provider either
			// way.
			if (!gps_enabled && !network_enabled)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(ToolsActivity.this);

				dialog.setTitle("GPS ausgeschaltet");
				dialog.setMessage("Um den aktuellen Standort zu nutzen, GPS in den Einstellungen aktivieren.");
			
				dialog.setPositiveButton("Einstellungen", new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

				dialog.setNeutralButton("Schliessen", new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
					}
				});

				dialog.create();
				dialog.show();
			}
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			// With enabledOnly set to true, this returns null when no enabled provider fits, and
			// the else branches then store the unknown-location marker.
			locationProvider = locationManager.getBestProvider(criteria, true);

			if (locationProvider != null)
			{
				// Seeds locationLla from the last known fix so the first request can already carry
				// coordinates before onResume starts live updates.
				Location location = locationManager.getLastKnownLocation(locationProvider);
				if (location != null)
				{
					onLocationChanged(location);
				}
				else
				{
					resetLocation();
				}
			}
			else
			{
				resetLocation();
			}
		}

        // create list adapter for tools

        setListAdapter(adapter = new ToolsAdapter());
		
		// on item (row) click
		
    	ListView list = getListView();

		// On API level 35 and above the list is padded for the system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			list.setFitsSystemWindows(true);
		}

		list.setBackgroundColor(Color.WHITE);
   		
		// Routing order: flag "ga" opens the gallery. Otherwise tl_file is decoded, and exactly
		// one <entry> leads to an overview built from its tags. Anything else with a non-empty
		// flag opens the tool screen.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(final AdapterView<?> parent, final View row, final int pos, final long id)
            {
            	if (row.getTag() != null)
            	{
            		{
            			if (((String) ((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_flags")).equals("ga"))
            			{
							Intent photogallery = new Intent(ToolsActivity.this, GroupsGalleryActivity.class);
							photogallery.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
							photogallery.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
							photogallery.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
							photogallery.putExtra("ch.quanorex.android.iof.GROUPSTYPE", "");
							photogallery.putExtra("ch.quanorex.android.iof.GROUPSNAME", "");
							photogallery.putExtra("ch.quanorex.android.iof.GROUPSID", "");
							photogallery.putExtra("ch.quanorex.android.iof.GROUPSGALLERYTITLE", ((String)((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_title")));
							// The gallery gets the decoded tl_file with its fixed server prefix
							// replaced by resolveBaseUrl(""). Its entry, link and file tags are
							// renamed to the names used in the media list.
							photogallery.putExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES", (new String(Base64Codec.decodeToolFile((String) ((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_file")))).replaceAll("https://xml.appserver.example/", SwissCoordinateUtils.resolveBaseUrl("")).replaceAll("<entry>", "<media>").replaceAll("</entry>", "</media>").replaceAll("<link>", "<download>").replaceAll("</link>", "</download>").replaceAll("<file>", "<grm_file>").replaceAll("</file>", "</grm_file>"));
							photogallery.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
							startActivity(photogallery);
							return;
            			}
        				
            			// tl_file is decoded with decodeToolFile, and the fixed server
            			// prefix is swapped for the result of resolveBaseUrl("").
            			String tmpFile = (new String(Base64Codec.decodeToolFile((String)((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_file")))).replaceAll("https://xml.appserver.example/", SwissCoordinateUtils.resolveBaseUrl(""));

            			// single entry - overview. open entry activity
	                    
            			if (tmpFile.contains("<entry>") && SwissCoordinateUtils.countOccurrences(tmpFile, "<entry>") == 1)
	                	{
        					// entryContent starts as the title HTML. Every branch below that opens
        					// another screen resets it to "", which is what stops EntryActivity
        					// from also opening at the end.
        					String entryContent = "";
        					String entryOptions = "";

            	    		entryContent = "<SPAN CLASS=\"textlarge\"><B>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "title")+"</B></SPAN>";
            	    		
            	    		// With an image, the bold subtitle comes first. The image is full
            	    		// width for imagemode "wide" or "full" and size-capped otherwise, and
            	    		// the text follows it.
            	    		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "image").equals(""))
            	    		{
            	        		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "subtitle").equals(""))
            	        		{
            	        			entryContent += "<DIV STYLE=\"height:5px; width:100%;\"></DIV><B>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "subtitle")+"</B>";
            	        		}
            	        		
            	        		if (SwissCoordinateUtils.extractXmlTag(tmpFile, "imagemode").equals("wide") || SwissCoordinateUtils.extractXmlTag(tmpFile, "imagemode").equals("full"))
            	        		{
            	                	entryContent += "<BR><IMG SRC=\""+SwissCoordinateUtils.extractXmlTag(tmpFile, "image")+"\" BORDER=0 VSPACE=10 STYLE=\"width:100%;\">";
            	        		}
            	        		else
            	        		{
                	            	entryContent += "<BR><IMG SRC=\""+SwissCoordinateUtils.extractXmlTag(tmpFile, "image")+"\" BORDER=0 VSPACE=10 STYLE=\"max-width:90%; max-height:250px;\">";
            	        		}
            	    		
            	        		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "text").equals(""))
            	        		{
            	        			entryContent += "<DIV STYLE=\"height:5px; width:100%;\"></DIV>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "text");
            	        		}
            	    		}
            	    		else
            	    		{
            	        		// Without an image, the subtitle is bold only when text follows
            	        		// it; a subtitle that is the only content is added as plain text.
            	        		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "subtitle").equals("") && !SwissCoordinateUtils.extractXmlTag(tmpFile, "text").equals(""))
            	        		{
            	        			entryContent += "<DIV STYLE=\"height:5px; width:100%;\"></DIV><B>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "subtitle")+"</B>";
            	        		}

            	        		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "subtitle").equals("") && SwissCoordinateUtils.extractXmlTag(tmpFile, "text").equals(""))
            	        		{
            	        			entryContent += "<DIV STYLE=\"height:5px; width:100%;\"></DIV>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "subtitle");
            	        		}
            	    		
            	        		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "text").equals(""))
            	        		{
                    	        	entryContent += "<DIV STYLE=\"height:5px; width:100%;\"></DIV>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "text");
            	        		}
            	    		}
            	    		
            	    		// Newlines are turned into breaks only after all parts are joined, so
            	    		// they apply to title, subtitle and text alike.
            	    		entryContent = entryContent.replaceAll("\n", "<BR>");
            	    		
	                		// entryOptions collects the entry's actions as tags for the next
	                		// screen; filelink and filesize are copied even when empty.
	                		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "file").equals(""))
	                		{
								entryOptions += "<file>" + SwissCoordinateUtils.extractXmlTag(tmpFile, "file") + "</file>";
								entryOptions += "<filelink>" + SwissCoordinateUtils.extractXmlTag(tmpFile, "filelink") + "</filelink>";
								entryOptions += "<filesize>" + SwissCoordinateUtils.extractXmlTag(tmpFile, "filesize") + "</filesize>";

								// An entry with no text, a link or filelink, and a file ending in
								// mp3, m4a, mp4 or m4v opens the player instead of the overview.
								// For example, "talk.mp3" with a filelink and no text launches
								// PlayerActivity.
								if (SwissCoordinateUtils.extractXmlTag(tmpFile, "text").equals("") && (!SwissCoordinateUtils.extractXmlTag(tmpFile, "link").equals("") || !SwissCoordinateUtils.extractXmlTag(tmpFile, "filelink").equals("")))
								{
									if (SwissCoordinateUtils.extractXmlTag(tmpFile, "file").endsWith(".mp3") || SwissCoordinateUtils.extractXmlTag(tmpFile, "file").endsWith(".m4a") || SwissCoordinateUtils.extractXmlTag(tmpFile, "file").endsWith(".mp4") || SwissCoordinateUtils.extractXmlTag(tmpFile, "file").endsWith(".m4v"))
		                			{
										if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "link").equals(""))
                                        {
                                            entryOptions += "<link>" + SwissCoordinateUtils.extractXmlTag(tmpFile, "link") + "</link>";
                                        }

		        						Intent playerintent = new Intent(ToolsActivity.this, PlayerActivity.class);										
										playerintent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
										playerintent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
										playerintent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "tools");
										playerintent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", ((String)((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_title")));
										playerintent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "");
										playerintent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", entryContent);
										playerintent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", entryOptions);
										playerintent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
										playerintent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
										
										startActivity(playerintent);

										entryContent = "";
		                			}
								}
							}
	                			
	                		// The link is always added to the options. With no text, no subtitle
	                		// and an http-style link, the web screen opens directly, unless the
	                		// player has opened already.
	                		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "link").equals(""))
	                		{
            					entryOptions += "<link>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "link")+"</link>";
            					
            					if (SwissCoordinateUtils.extractXmlTag(tmpFile, "text").equals("") && SwissCoordinateUtils.extractXmlTag(tmpFile, "subtitle").equals("") && SwissCoordinateUtils.extractXmlTag(tmpFile, "link").startsWith("http") && !entryContent.equals(""))
            					{
            						Intent webintent = new Intent(ToolsActivity.this, WebActivity.class);
									webintent.putExtra("ch.quanorex.android.iof.WEBURL", SwissCoordinateUtils.extractXmlTag(tmpFile, "link"));
									
									// A missing browser or title tag is passed as "", so the
									// extras always exist.
									if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "browser").equals(""))
									{
										webintent.putExtra("ch.quanorex.android.iof.WEBOPTIONS", SwissCoordinateUtils.extractXmlTag(tmpFile, "browser"));
									}
									else
									{
										webintent.putExtra("ch.quanorex.android.iof.WEBOPTIONS", "");
									}
									
									if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "title").equals(""))
                                    {
                                        webintent.putExtra("ch.quanorex.android.iof.WEBTITLE", SwissCoordinateUtils.extractXmlTag(tmpFile, "title"));
                                    }
									else
									{
										webintent.putExtra("ch.quanorex.android.iof.WEBTITLE", "");
									}

									startActivity(webintent);

            						entryContent = "";
            					}
	                		}
	                		
	                		// Email, phone, dates and coordinates only add option tags for
	                		// EntryActivity; dateend is added only together with datestart.
	                		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "email").equals(""))
	                		{
            					entryOptions += "<email>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "email")+"</email>";
	                		}
	                		
	                		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "phone").equals(""))
	                		{
            					entryOptions += "<phone>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "phone")+"</phone>";
	                		}

	                		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "datestart").equals(""))
	                		{
            					entryOptions += "<datestart>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "datestart")+"</datestart>";
            					entryOptions += "<dateend>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "dateend")+"</dateend>";
	                		}

	                		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "coords").equals(""))
	                		{
            					entryOptions += "<coords>"+SwissCoordinateUtils.extractXmlTag(tmpFile, "coords")+"</coords>";
	                		}

	                		if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "command").equals(""))
	                		{
	                			if (SwissCoordinateUtils.extractXmlTag(tmpFile, "command").startsWith("iOf://Groups/"))
	                			{
	                				String iofGroupsType = "";
	                				String iofGroupsName = "";
	                				String iofGroupsId   = "";
	                				
	                				String tmpSplit[] = SwissCoordinateUtils.extractXmlTag(tmpFile, "command").split("/");
	            					if (tmpSplit.length >= 5)
	            					{
	            						iofGroupsName = tmpSplit[4];
	            					}
	            					
	            					if (tmpSplit.length >= 4)
	            					{
	            						iofGroupsId = tmpSplit[3];
	            					}
	            					
	            					// Without an id segment nothing opens, and entryContent is
	            					// kept, so the overview is shown instead.
	            					if (!iofGroupsId.equals(""))
	            					{
            							Intent groupintent = new Intent(ToolsActivity.this, GroupsGroupActivity.class);
            							groupintent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
            							groupintent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
            							groupintent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", iofGroupsType);
            							groupintent.putExtra("ch.quanorex.android.iof.GROUPSNAME", iofGroupsName);
            							groupintent.putExtra("ch.quanorex.android.iof.GROUPSID", iofGroupsId);
            							groupintent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", "");
            							groupintent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD", "0");
            							groupintent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
            							groupintent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
            							startActivity(groupintent);

	            						entryContent = "";	
	            					}
	                			}
	                			
	                			if (SwissCoordinateUtils.extractXmlTag(tmpFile, "command").startsWith("iOf://Tools/"))
	                			{
	                				// Needs both an id and a name segment. The nested
	                				// ToolsActivity gets reload "1" and coords "0", so its onStart
	                				// always fetches from the network.
	                				String tmpSplit[] = SwissCoordinateUtils.extractXmlTag(tmpFile, "command").split("/");
	            					if (tmpSplit.length >= 5)
	            					{
										Intent toolintent = new Intent(ToolsActivity.this, ToolsActivity.class);
										toolintent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
										toolintent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
										toolintent.putExtra("ch.quanorex.android.iof.TOOLSID", tmpSplit[3]);
										toolintent.putExtra("ch.quanorex.android.iof.TOOLSNAME", tmpSplit[4]);
										toolintent.putExtra("ch.quanorex.android.iof.TOOLSRELOAD", "1");
										toolintent.putExtra("ch.quanorex.android.iof.TOOLSCOORDS", "0");
										startActivity(toolintent);

										entryContent = "";
	            					}
	                			}
	                			
	                			// Opens the ADT screen with no extras.
	                			if (SwissCoordinateUtils.extractXmlTag(tmpFile, "command").startsWith("iOf://ADT/"))
	                			{
	                				Intent adtintent = new Intent(ToolsActivity.this, ADTActivity.class);
	            					startActivity(adtintent);
	        						entryContent = "";
	                			}
	                			
	                			// These commands only show a notice dialog and clear entryContent
	                			// so no overview opens behind it.
	                			if (SwissCoordinateUtils.extractXmlTag(tmpFile, "command").startsWith("iOf://ELTAM/") || SwissCoordinateUtils.extractXmlTag(tmpFile, "command").startsWith("iOf://Form/"))
	                			{
									AlertDialog.Builder dialog = new AlertDialog.Builder(ToolsActivity.this);
										
									dialog.setTitle("Hinweis");
									dialog.setMessage("Diese Funktion ist noch nicht verf\u00fcgbar.");
	
									dialog.setNeutralButton("Schliessen", new DialogInterface.OnClickListener()
									{
										public void onClick(final DialogInterface dialog, final int id)
										{
										}
									});
	
									dialog.create();
									dialog.show();
									
            						entryContent = "";
								}
	                		}
	                		
	                		// Reached with content only when no branch above cleared entryContent;
	                		// the header tag is optional and defaults to "".
	                		if (!entryContent.equals(""))
	                		{
								Intent entryIntent = new Intent(ToolsActivity.this, EntryActivity.class);
								entryIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
	    						entryIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
								entryIntent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "tools");
								entryIntent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", ((String)((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_title")));
	    						if (!SwissCoordinateUtils.extractXmlTag(tmpFile, "header").equals(""))
	    						{
	        						entryIntent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", SwissCoordinateUtils.extractXmlTag(tmpFile, "header"));
	    						}
	    						else
	    						{
	        						entryIntent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "");
	    						}
								entryIntent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", entryContent);
								entryIntent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", entryOptions);
								entryIntent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
								entryIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
	                			
								startActivity(entryIntent);
	                		}
	                	}
	            		else
	            		{
			        		// otherwise, check for tool and start the tool activity

	            			if (!((String) ((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_flags")).equals(""))
			        		{
	    	            		// tool... start the tool activity

								Intent toolIntent = new Intent(ToolsActivity.this, ToolsToolActivity.class);
								toolIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
								toolIntent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
								toolIntent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
								toolIntent.putExtra("ch.quanorex.android.iof.TOOLSTOOL", (String) ((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_title"));
								toolIntent.putExtra("ch.quanorex.android.iof.TOOLSFLAGS", (String) ((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_flags"));
		            			
								// Content under 250000 characters goes in the intent as-is, still
								// Base64-encoded. Larger content is written to a private file
								// named after the tools id and row index, and only the file name
								// is sent. This keeps large data out of extras, which travel
								// through a size-limited binder transaction.
								if (((String)((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_file")).length() < 250000)
								{
									// tool file is shorter than 250000 characters,
									// send tool file via intent extra
									
									toolIntent.putExtra("ch.quanorex.android.iof.TOOLSFILE", (String) ((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_file"));
									toolIntent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", "");
								}
								else
								{
									// tool file has 250000 characters or more,
									// store tool file in internal storage and only send filename via intent extra

									toolIntent.putExtra("ch.quanorex.android.iof.TOOLSFILE", "");
									
									try 
									{
										// After a write failure no partial file is left; the tool
										// screen then says that it can't read the data.
										OutputStreamWriter outFile = new OutputStreamWriter(openFileOutput("iof_tools_"+toolsId+"_"+String.valueOf(row.getTag())+".bin", Context.MODE_PRIVATE));
										outFile.write(((String)((Map)toolEntries.get(Integer.parseInt(String.valueOf(row.getTag())))).get("tl_file")));
										outFile.close();
									}
									catch (Exception e)
									{
										deleteFile("iof_tools_"+toolsId+"_"+String.valueOf(row.getTag())+".bin");
									}
									
									toolIntent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", "iof_tools_"+toolsId+"_"+String.valueOf(row.getTag())+".bin");
								}
								toolIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
								startActivity(toolIntent);
			        		}
	    	            }
            		}
            	}
            }
        });
	}


	/**
	 * Stores the unknown-location marker in all three fields and rebuilds locationLla from them.
	 */
	public void resetLocation() 
	{
    	latitude = -999;
    	longitude = -999;
    	altitude = -999;
    	locationLla = ""+String.valueOf(latitude)+";"+String.valueOf(longitude)+";"+String.valueOf(altitude);
	}
	
	/**
	 * Acronyms uses one resource with a title chosen by device language (it, fr, otherwise the
	 * third title). Subjects picks both title and resource by language. Any other tools id leaves
	 * tmpRaw at 0, so nothing opens.
	 */
	public void openPdf()
	{
		String tmpTitle = "";
		int tmpRaw = 0;
		
		if (toolsId.equals("Acronyms"))
		{
			if (Locale.getDefault().getLanguage().equals("it"))
			{
				tmpTitle = "Abbreviazioni";
			}
			else
			{
				if (Locale.getDefault().getLanguage().equals("fr"))
				{
					tmpTitle = "Abr\u00e9viations";
				}
				else
				{
					tmpTitle = "Abk\u00FCrzungen";
				}
			}
				
			tmpRaw = R.raw.docs_acronyms_5200202dfi;
		}

		if (toolsId.equals("Subjects"))
		{
			if (Locale.getDefault().getLanguage().equals("it"))
			{
				tmpTitle = "Terminologia";
				tmpRaw = R.raw.docs_terms_50041i;
			}
			else
			{
				if (Locale.getDefault().getLanguage().equals("fr"))
				{
					tmpTitle = "Terminologie";
					tmpRaw = R.raw.docs_terms_50041f;
				}
				else
				{
					tmpTitle = "Begriffe";
					tmpRaw = R.raw.docs_terms_50041d;
				}
			}
		}

		if (tmpRaw != 0)
		{
			Intent pdfactivity = new Intent(ToolsActivity.this, PDFActivity.class);
			pdfactivity.putExtra("ch.quanorex.android.iof.PDF_TITLE", tmpTitle);
			pdfactivity.putExtra("ch.quanorex.android.iof.PDF_RES", tmpRaw);
			startActivity(pdfactivity);
		}
	}


	/**
	 * Loads only when a cached file exists or a network is connected; otherwise nothing happens
	 * and the list keeps its rows. The Handler is created on the calling UI thread, so fillAdapter
	 * and the dialog dismissal run there after fetchTools finishes on the worker thread.
	 */
	void startLoading()
	{
		File tmpTooldata = getFileStreamPath("iof_tools_"+toolsId+".bin");

		if ((tmpTooldata != null && tmpTooldata.exists()) || SwissCoordinateUtils.isNetworkConnected(getApplicationContext()))
		{
			progressDialog = ProgressDialog.show(ToolsActivity.this, null, "Wird geladen...", true, true);

			final Handler handler = new Handler();

			Runnable loader = new Runnable()
			{
	            public void run()
	            {
   					fetchTools();

   					handler.post(new Runnable()
    				{
                        public void run()
                        {
            				fillAdapter();

            				// The dialog is cancelable and the activity may be gone, so it is
            				// dismissed only while it still has a window.
            				if (progressDialog != null && progressDialog.getWindow() != null)
            	        	{
            	        		progressDialog.dismiss();
            	        	}
                        }
                    });
	            }
	        };

    		Thread thread = new Thread(loader);
    		thread.start();
		}
	}

	/**
	 * Runs on the worker thread. It fills a new map, which replaces the shared one on the UI thread
	 * together with the rows built from it.
	 */
	void fetchTools()
	{
		final SparseArray toolEntries = new SparseArray();
		loadedToolsId = toolsId;
		
		// execute tools network request if reloadFlag is set or buffered tools data is not available
		
		String tmpXML = "";
		File tmpTooldata = getFileStreamPath("iof_tools_"+toolsId+".bin");
		
		// Fetches from the network when there is no cache or reloadFlag is "1"; the coordinates
		// are added only when tracking is on.
		if (tmpTooldata == null || !tmpTooldata.exists() || reloadFlag.equals("1"))
		{
			if (coordsFlag.equals("1"))
			{
				tmpXML = SwissCoordinateUtils.fetchUrlContent(appUrl+"&action=tools&tl_type="+toolsId+"&coords="+locationLla);
			}
			else
			{
				tmpXML = SwissCoordinateUtils.fetchUrlContent(appUrl+"&action=tools&tl_type="+toolsId);
			}
			
			// Only a valid response is cached; after an empty or invalid one the next load fetches
			// again.
			if (tmpXML.contains("<status>1</status>") && tmpXML.indexOf("<"+toolsId+">") >= 0)
			try 
			{
				OutputStreamWriter outfile = new OutputStreamWriter(openFileOutput("iof_tools_"+toolsId+".bin", Context.MODE_PRIVATE));
				outfile.write(tmpXML);
				outfile.close();
			}
			catch (Exception e) { }
		}
		else
		{
			//open existing tools file
			try 
			{
				// Reads the cache line by line and appends "\n" after each line, so the text ends
				// with a newline the network response may not have.
				InputStreamReader filedata = new InputStreamReader(openFileInput("iof_tools_"+toolsId+".bin"));
				BufferedReader inStream = new BufferedReader(filedata);
				StringBuilder buffer = new StringBuilder();
				String tmpLine = "";
				while ((tmpLine = inStream.readLine()) != null) 
				{
					buffer.append(tmpLine).append("\n");
				}
				filedata.close();
				tmpXML += buffer;
			}
			catch (Exception e) {}
		}

		// on valid xml
		if (tmpXML.contains("<status>1</status>") && tmpXML.indexOf("<"+toolsId+">") >= 0)
		{
			String tmpEntry = SwissCoordinateUtils.extractXmlTag(tmpXML, toolsId);
			
			if (tmpEntry.contains("<title>"))
			{	
				// title is not used
			}
			
			if (tmpEntry.contains("<entry>"))
			{
		    	// parse xml entries
		    	String[] entryArray = tmpEntry.replaceAll("https://xml.appserver.example/", SwissCoordinateUtils.resolveBaseUrl("")).split("<entry>");

		    	Map<String, String> entryItem = null;

		    	for (int i=1; i<entryArray.length; i++)
		    	{
		    		entryItem = new HashMap<String,String>();

					entryItem.put("tl_id", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_id"));
					entryItem.put("tl_type", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_type"));
					entryItem.put("tl_flags", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_flags"));
					entryItem.put("tl_section", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_section"));
					entryItem.put("tl_title", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_title"));
					entryItem.put("tl_subtitle", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_subtitle"));
					entryItem.put("tl_preview", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_preview"));
					entryItem.put("tl_banner", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_banner"));
					entryItem.put("tl_banner_size", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_banner_size"));
					entryItem.put("tl_widebanner", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_widebanner"));
					entryItem.put("tl_widebanner_size", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_widebanner_size"));
					entryItem.put("tl_file", SwissCoordinateUtils.extractXmlTag(entryArray[i], "tl_file"));
		    		
					// Storing under i-1 keeps the keys 0-based and contiguous, which fillAdapter
					// relies on when it reads keys 0 to size-1.
					toolEntries.append(i-1, entryItem);
		    	}
			}

			//reset reloadFlag
			reloadFlag = "0";
		}
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				ToolsActivity.toolEntries = toolEntries;
				fillAdapter();
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate menu; this adds items to the action bar, if present.
		
		this.getMenuInflater().inflate(R.menu.activity_tools, menu);

		// The music item is shown only for Suisse and Songs, and the PDF item only for Acronyms
		// and Subjects.
		musicItem = menu.findItem(R.id.menu_music);
		
		// music
		
		musicItem.setIcon(R.drawable.ic_menu_music);
		if (toolsId.equals("Suisse") || toolsId.equals("Songs"))
		{
			musicItem.setEnabled(true);
			musicItem.setVisible(true);
		}
		else
		{
			musicItem.setEnabled(false);
			musicItem.setVisible(false);
		}
		
		// pdf
		
		pdfItem = menu.findItem(R.id.menu_pdf);
		if (toolsId.equals("Acronyms") || toolsId.equals("Subjects"))
		{
			pdfItem.setEnabled(true);
			pdfItem.setVisible(true);
		}
		else
		{
			pdfItem.setEnabled(false);
			pdfItem.setVisible(false);
		}

		return true;
	}

    @Override
    public void onLocationChanged(final Location location) 
    {
    	// Altitude falls back to -999 when the fix has none. locationLla is rebuilt on every
    	// update and read by later requests and launched screens.
    	latitude = location.getLatitude();
    	longitude = location.getLongitude();
    	altitude = -999;
    	if (location.hasAltitude())
    	{
        	altitude = location.getAltitude();
    	}
    	
    	locationLla = ""+String.valueOf(latitude)+";"+String.valueOf(longitude)+";"+String.valueOf(altitude);
    }

    /**
     * Required by LocationListener; provider changes are not handled here.
     */
    @Override
    public void onProviderDisabled(final String provider) 
    {
    }

    @Override
    public void onProviderEnabled(final String provider) 
    {
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) 
    {
    }	

    //---------------------------------
    // On Activity menu option selected
    //---------------------------------

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Reload deletes the cache so fetchTools takes the network path. Because startLoading then
		// needs a connection, a reload while offline leaves the current list unchanged.
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
				
			case R.id.menu_reload:
				File tmpTooldata = getFileStreamPath("iof_tools_"+toolsId+".bin");
				if (tmpTooldata != null && tmpTooldata.exists())
				{
					tmpTooldata.delete();
				}
				startLoading();
	    		return true;

			case R.id.menu_music:
				toggleMusic();
	    		return true;
	    		
			case R.id.menu_pdf:
				openPdf();
	    		return true;
	    		
	    	default:
	    		return super.onOptionsItemSelected(item);
		}
	}


    @Override
    protected void onPause() 
    {
        super.onPause();
        // Updates are removed only when they could have been requested in onResume.
        if (coordsFlag.equals("1") && locationProvider != null)
        {
        	locationManager.removeUpdates(this);
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        if (coordsFlag.equals("1"))
        {
        	if (locationProvider != null)
        	{
        		// Requests updates at most every 2500 ms and only after 25 m of movement; without
        		// a provider the location is set back to the unknown marker.
        		locationManager.requestLocationUpdates(locationProvider, 2500, 25, this);
        	}
        	else
        	{
        		resetLocation();
        	}
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mediaPlayer != null)
        {
        	mediaPlayer.release();
        }
    }
    
    @Override
	protected void onStart()
	{
		super.onStart();

		// Loads when the shared data is empty, a reload is requested, or it belongs to another
		// tools id, for example after returning from a nested ToolsActivity. Otherwise the rows
		// are rebuilt from the existing data without fetching.
		if (toolEntries.size() == 0 || reloadFlag.equals("1") || !loadedToolsId.equals(toolsId))
		{
			startLoading();
		}
		else
		{
		   	fillAdapter();
		}
	}
}
