/*
 * Lists groups of one type, fetched from a web service as XML, with a copy cached in shared
 * preferences as a fallback. onStart calls loadGroups when the shared list is empty. When online,
 * loadGroups runs fetchGroups on a background thread behind a progress dialog; when offline, it
 * runs it directly using cached data, and then refreshes the adapter. fetchGroups rebuilds the
 * static groupItems map, which both the adapter and the click handler read by list position.
 * Tapping a row opens GroupsGroupActivity for that group, and the reload menu item repeats
 * loadGroups.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ch.quanorex.android.isdt.R;

import java.util.HashMap;
import java.util.Map;

import app.util.GroupsAdapter;
import app.util.SwissCoordinateUtils;

public class GroupsActivity extends Activity {
	
	GroupsAdapter adapter;
	String baseUrl = "";
	String groupsType = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Static, like groupItems, so the parsed list outlives a single instance of this activity.
	 * onCreate compares the incoming type with this value to decide whether to discard the list.
	 */
	static String lastGroupsType = "-";
	/**
	 * Keys are zero-based list positions; values are maps of the group fields.
	 */
	static SparseArray groupItems = new SparseArray();
	
	String locationLla = "";


	void loadGroups() {
		
		// Online path: the network fetch and parsing run on a new thread. Only the new groups, the
		// adapter refresh and the dialog dismissal are posted back to the UI thread, the latter
		// through the Handler, which is created here on the calling thread.
		if (SwissCoordinateUtils.isNetworkConnected(getApplicationContext())) {
			progressDialog = ProgressDialog.show(this, null, "Wird geladen...", true, true);
		    final Handler handler = new Handler();
		    // Start lengthy operation in a background thread
		    Runnable runnable = new Runnable() {
		        public void run() {
		        	fetchGroups(true);
		        	
		        	handler.post(new Runnable() {
		        		public void run() {
		        			adapter.notifyDataSetChanged();
		        			
		        			// Close and dispose progress bar
							if (GroupsActivity.this != null && GroupsActivity.this.progressDialog != null 
									&& GroupsActivity.this.progressDialog.getWindow() != null) {
								GroupsActivity.this.progressDialog.dismiss();
							}
		                }
		            });
		        }
		    };
		    new Thread(runnable).start();
		} else {
			// Offline path: runs synchronously on the calling thread and can only show cached
			// content.
			fetchGroups(false);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * performRequest decides whether the server is queried. Either way the map is replaced, so
	 * content without usable data leaves the list empty.
	 */
	void fetchGroups(boolean performRequest) {
        String urlContent = "";

        // the groups are parsed into a new map, which replaces the shown one on the UI thread
        final SparseArray items = new SparseArray();

        if (performRequest) {
        	urlContent = SwissCoordinateUtils.fetchUrlContent(baseUrl + "&action=groups&grp_type=" + groupsType);
        }

        // Content lacking the groups tag, including the empty string when no request was made, is
        // replaced by the copy cached under groups_content_ plus the type, if one exists.
        if (urlContent.indexOf("<groups>") < 0) {
        	// load saved content
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPrefs.contains("groups_content_" + groupsType)) {
            	urlContent = sharedPrefs.getString("groups_content_" + groupsType, "");
            	
            	// The toast is raised only on the offline path, which is the one called
            	// synchronously from loadGroups.
            	if (!performRequest) {
        			Toast.makeText(this, "Ohne Netzwerkverbindung wird zwischengespeicherte Liste angezeigt", Toast.LENGTH_SHORT).show();
        		}
            }        	
        }        

        // save content
		if (urlContent.indexOf("<groups>") >= 0) {
			// Only freshly fetched content is written to the cache; content read from the cache is
			// never saved again.
			if (performRequest) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	            SharedPreferences.Editor save = sharedPrefs.edit();
	            save.putString("groups_content_" + groupsType, urlContent);
	            save.commit();
			}

	        String groupsContent = SwissCoordinateUtils.extractXmlTag(urlContent, "groups");
	        
	        // process groups
	        if (groupsContent.contains("<status>1</status>")) {
	            if (groupsContent.contains("<group>")) {
	                // Splitting on the opening tag leaves the text before the first group at index
	                // 0, so parsing starts at 1 and stores each group under a-1. With two groups
	                // the split has three parts, and the keys are 0 and 1, matching list
	                // positions.
	                String[] extractedGroups = groupsContent.split("<group>");
	                for (int a=1; a < extractedGroups.length; a++) {
	
	                	Map<String, String> group = new HashMap<String, String>();
	                    group.put("grp_id", SwissCoordinateUtils.extractXmlTag(extractedGroups[a], "grp_id"));
	                    group.put("grp_name", SwissCoordinateUtils.extractXmlTag(extractedGroups[a], "grp_name"));     
	                    group.put("grp_nameshort", SwissCoordinateUtils.extractXmlTag(extractedGroups[a], "grp_nameshort"));
	                    group.put("grp_image_l", SwissCoordinateUtils.extractXmlTag(extractedGroups[a], "grp_image_l"));
	                    group.put("grp_image_m", SwissCoordinateUtils.extractXmlTag(extractedGroups[a], "grp_image_m"));
	                    group.put("grp_image_s", SwissCoordinateUtils.extractXmlTag(extractedGroups[a], "grp_image_s"));
	                    items.append(a -1, group);
	                }
	            }
	            
	        }
		}
		runOnUiThread(new Runnable() {
			public void run() {
				groupItems.clear();
				for (int i = 0; i < items.size(); i++) {
					groupItems.append(items.keyAt(i), items.valueAt(i));
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);

	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    
		// get parameters
		final Intent intent = getIntent();
		baseUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		groupsType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
		
		// change title
		if (groupsType.contains("milvb")) {
			setTitle(getString(R.string.title_activity_milvb));
		}
		if (groupsType.contains("verein")) {
			setTitle(getString(R.string.title_activity_vereine));
		}
		if (groupsType.contains("schule")) {
			setTitle(getString(R.string.title_activity_schulen));
		}
		if (groupsType.contains("pages")) {
			setTitle(getString(R.string.title_activity_pages));
		}
		
		// Uses contains, not equality: the list is cleared only when the new type does not contain
		// the previous one as a substring. For example, verein after schule clears it, while
		// verein after verein keeps it, and onStart then skips reloading.
		if (!groupsType.contains(lastGroupsType)) {
			groupItems.clear();
			lastGroupsType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
		}
		
		locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
		
		if (savedInstanceState != null) {
			savedInstanceState.containsKey("groups");
		}
		
		adapter = new GroupsAdapter(this, groupItems);
		
		ListView listView = (ListView)findViewById(R.id.listView1);
		// On newer platforms the list is told to fit system windows, so its content is inset from
		// the system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			listView.setFitsSystemWindows(true);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// handle list item click
		final Intent groupIntent = new Intent(this, GroupsGroupActivity.class);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				groupIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", baseUrl);
				groupIntent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", groupsType);
				// The row position is used directly as a groupItems key, which relies on
				// fetchGroups storing groups under consecutive keys starting at 0.
				groupIntent.putExtra("ch.quanorex.android.iof.GROUPSNAME", (String) ((Map) groupItems.get(position)).get("grp_nameshort"));
				groupIntent.putExtra("ch.quanorex.android.iof.GROUPSID", (String) ((Map) groupItems.get(position)).get("grp_id"));
				groupIntent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", "");
				groupIntent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD", "0");
				groupIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
				startActivity(groupIntent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_groups, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;

	        case R.id.menu_reload:
				loadGroups();
				return true;
				
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// groupItems is static and is cleared only on a type change or a fetch, so returning to
		// this screen with data already loaded does not reload it.
		if (groupItems.size() == 0) {
			loadGroups();
		}
	}
}
