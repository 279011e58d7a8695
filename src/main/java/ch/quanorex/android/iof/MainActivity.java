/*
 * Builds the start screen as two parallel lists, the titles the adapter shows and the intent each
 * title starts, and starts the intent at the clicked position. Every intent gets the iof URL
 * computed first in onCreate, and callers add their own extras to the intent addEntry returns. The
 * static application context set in onCreate backs the folder helpers used by other screens. Links
 * passed in the APPACTION extra are opened both on creation and when a new intent reaches the
 * running screen.
 */
package ch.quanorex.android.iof;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import app.util.SwissCoordinateUtils;
import ch.quanorex.android.isdt.R;

/**
 * Start screen: one entry per section of the app, each opening its screen. Also holds the app's
 * folders and opens the server links that notifications hand over in the extra APPACTION.
 */
public class MainActivity extends ListActivity {

	/**
	 * Null until onCreate runs; getFolder dereferences it, so the folder helpers need the start
	 * screen to have been created first.
	 */
	static Context appContext;

	/**
	 * Must be set before the first addEntry, because each intent copies its value when created.
	 */
	String iofUrl = "";
	/**
	 * Same index in both lists: the title at position n starts the intent at position n.
	 */
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<Intent> intents = new ArrayList<Intent>();

	public static File getDownloadDir() {
		return getFolder("downloads");
	}

	/**
	 * Folder "cmdfiles", separate from getDownloadDir's "downloads".
	 */
	public static File getDownloadFolder() {
		return getFolder("cmdfiles");
	}

	public static File getDocumentsDir() {
		return getFolder("documents");
	}

	public static File getCmdDirectory() {
		return getFolder("cmd");
	}

	// existing, writable folder of the app's own storage
	static File getFolder(String name) {
		// Lies under the app's external files directory; mkdirs leaves an existing folder as it
		// is, so repeated calls return the same folder.
		File folder = new File(appContext.getExternalFilesDir(null), name);
		folder.mkdirs();
		return folder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		iofUrl = SwissCoordinateUtils.resolveBaseUrl(getPackageName()) + "iof.php?app=" + getPackageName();

		addEntry("News", NewsActivity.class);
		// LOCATIONLLA has the same "lat;lon;alt" form CMDActivity builds from a fix, here with
		// -999.0 in each part.
		addEntry(getString(R.string.title_activity_milvb), GroupsActivity.class).putExtra("ch.quanorex.android.iof.GROUPSTYPE", "milvb").putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		addEntry(getString(R.string.title_activity_vereine), GroupsActivity.class).putExtra("ch.quanorex.android.iof.GROUPSTYPE", "verein").putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		addEntry(getString(R.string.title_activity_schulen), GroupsActivity.class).putExtra("ch.quanorex.android.iof.GROUPSTYPE", "schule").putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		addEntry(getString(R.string.title_activity_pages), GroupsActivity.class).putExtra("ch.quanorex.android.iof.GROUPSTYPE", "pages").putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		// Each tools entry passes an id, a display name, and "0" for both reload and coords.
		addEntry("Schweiz", ToolsActivity.class).putExtra("ch.quanorex.android.iof.TOOLSID", "Suisse").putExtra("ch.quanorex.android.iof.TOOLSNAME", "Schweiz").putExtra("ch.quanorex.android.iof.TOOLSRELOAD", "0").putExtra("ch.quanorex.android.iof.TOOLSCOORDS", "0").putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		addEntry("Abkürzungen", ToolsActivity.class).putExtra("ch.quanorex.android.iof.TOOLSID", "Acronyms").putExtra("ch.quanorex.android.iof.TOOLSNAME", "Abkürzungen").putExtra("ch.quanorex.android.iof.TOOLSRELOAD", "0").putExtra("ch.quanorex.android.iof.TOOLSCOORDS", "0").putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		addEntry("Grundlagen", ToolsActivity.class).putExtra("ch.quanorex.android.iof.TOOLSID", "Basics").putExtra("ch.quanorex.android.iof.TOOLSNAME", "Grundlagen").putExtra("ch.quanorex.android.iof.TOOLSRELOAD", "0").putExtra("ch.quanorex.android.iof.TOOLSCOORDS", "0").putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		addEntry("Dokumente", DocsActivity.class);
		addEntry("Karte", CHMapActivity.class);
		addEntry("QR-Code", QRCodeActivity.class).putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		addEntry("Notfall", EmergencyActivity.class);
		addEntry("Grade und Abzeichen", RanksActivity.class);
		addEntry("Dienstdaten", ScheduleActivity.class);
		// The one array serves as both the full images and the thumbnails.
		int[] hats = new int[] { R.drawable.ranks_hut_br, R.drawable.ranks_hut_div, R.drawable.ranks_hut_kkdt, R.drawable.ranks_hut_gen };
		Intent gallery = addEntry("Galerie", GalleryActivity.class);
		gallery.putExtra("ch.quanorex.android.iof.GALLERYIMAGES", hats);
		gallery.putExtra("ch.quanorex.android.iof.GALLERYTHUMBS", hats);
		gallery.putExtra("ch.quanorex.android.iof.GALLERYTITLE", "Hüte");
		gallery.putExtra("ch.quanorex.android.iof.GALLERYPDF", R.raw.docs_insignia_5100903dfie);
		addEntry("Infos", InfosActivity.class);
		// the CMD part opens with a stored login, else through the QR code screen, which logs in
		if (!PreferenceManager.getDefaultSharedPreferences(this).getString("cmd_token", "").equals("")) {
			// The choice is made once here, so a login made later shows up only when the start
			// screen is built again.
			addEntry("CMD", CMDActivity.class);
		} else {
			addEntry("CMD", QRCodeActivity.class).putExtra("ch.quanorex.android.iof.LOCATIONLLA", "-999.0;-999.0;-999.0");
		}
		// The adapter shows titles in insertion order, which matches the order of intents.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// A link in the launching intent opens right away.
		openAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent rather than the one that created the
		// screen.
		setIntent(intent);
		openAction(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(intents.get(position));
	}

	/**
	 * The returned intent is the object stored in the list, so extras put on it afterwards still
	 * reach the started screen.
	 */
	Intent addEntry(String title, Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("ch.quanorex.android.iof.APPIOFURL", iofUrl);
		titles.add(title);
		intents.add(intent);
		return intent;
	}

	// opens a server link handed over by a notification
	void openAction(Intent intent) {
		String action = intent.getStringExtra("ch.quanorex.android.iof.APPACTION");
		if (action == null || action.equals("")) {
			return;
		}
		// Any http or https link opens in WebActivity with empty title and options.
		if (action.startsWith("http")) {
			Intent web = new Intent(this, WebActivity.class);
			web.putExtra("ch.quanorex.android.iof.WEBURL", action);
			web.putExtra("ch.quanorex.android.iof.WEBTITLE", "");
			web.putExtra("ch.quanorex.android.iof.WEBOPTIONS", "");
			startActivity(web);
		} else if (action.equals("jrnonly")) {
			CMDActivity.restoreLogin(this);
			Intent report = new Intent(this, CMDReportActivity.class);
			report.putExtra("ch.quanorex.android.iof.APPACTION", action);
			startActivity(report);
		}
	}
}
