package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.quanorex.android.isdt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.util.HtmlEntities;
import app.util.SwissCoordinateUtils;

/**
 * NewsActivity 
 */
public class NewsActivity extends Activity {
	
	// Core-Vars
	String iofUrl = "";
	
	// News
	static ArrayList<String> newsIds = new ArrayList<String>();
	/**
	 * These lists are static, so they outlive the activity and are shared by every instance; all
	 * eight stay index-aligned, one entry per news item.
	 */
	static ArrayList<String> newsDates = new ArrayList<String>();
	static ArrayList<String> newsTitles = new ArrayList<String>();
	static ArrayList<String> newsTexts = new ArrayList<String>();
	static ArrayList<String> newsThumbs = new ArrayList<String>();
	static ArrayList<String> newsImages = new ArrayList<String>();
	static ArrayList<String> newsTypes = new ArrayList<String>();
	static ArrayList<String> newsLinks = new ArrayList<String>();

	NewsAdapter adapter;
	
    // Init ThreadRun
    private ProgressDialog progressDialog = null;
	
	
	/**************************************************************************
	* loadNews()
	* Laedt die News in einem Thread und aktualisiert danach die Anzeige
	**************************************************************************/
	void loadNews() {
		// Pruefen, ob ueberhaupt Verbindung besteht
	    if (SwissCoordinateUtils.isNetworkConnected(getApplicationContext()) == true) {
	    	// Lade-Meldung eintragen
	        progressDialog = ProgressDialog.show(this, null, "Wird geladen...", true, true);
	    	// Request in Thread
			final Handler handler = new Handler(); 
			// fetchNews blocks on the network, so it runs off the UI thread; the Handler was
			// created on the UI thread and posts the list refresh back there.
			Runnable runnable = new Runnable() { 
		        @Override 
		        public void run() { 
		        	// Server-Update...
		        	fetchNews();
		        	// UI-Thread zur Aktualisierung der Anzeige
		        	handler.post(new Runnable() 
		        	{ 
		        		@Override 
		        		public void run() { 
			        		// News-Liste neu anzeigen
		        			adapter.notifyDataSetChanged();
		        	        // Loadingbar beenden
		                	if ((NewsActivity.this != null) && (progressDialog != null) && (progressDialog.getWindow() != null)) {
		                		// The dialog may already be gone if the user cancelled it or the
		                		// window closed; the getWindow() check avoids dismissing a
		                		// detached dialog.
		                		progressDialog.dismiss();
		            		}
		        		}
		        	});
				}
			};
			Thread myThread = new Thread(runnable); 
			myThread.start();
		}
	}
	

	/**************************************************************************
	* fetchNews()
	* Holt die News vom Server und verarbeitet sie
	* ! Dieser Aufruf erfolgt in einem seperaten Thread, d.h. es sind keine UI-Interaktionen erlaubt !
	**************************************************************************/
	void fetchNews() {
		// Neue News-Listen
		final ArrayList<String> newsIds = new ArrayList<String>();
		// New lists are filled on the worker thread; they replace the shown ones on the UI
		// thread, where the adapter reads them.
		final ArrayList<String> newsDates = new ArrayList<String>();
		final ArrayList<String> newsTitles = new ArrayList<String>();
		final ArrayList<String> newsTexts = new ArrayList<String>();
		final ArrayList<String> newsThumbs = new ArrayList<String>();
		final ArrayList<String> newsImages = new ArrayList<String>();
		final ArrayList<String> newsTypes = new ArrayList<String>();
		final ArrayList<String> newsLinks = new ArrayList<String>();

		// News laden
		String responseText = SwissCoordinateUtils.fetchUrlContent(iofUrl + "&action=ping,news");
		// Without a whole <news> block (e.g. a reply cut off before "</news>"), or without status 1
		// inside it, the lists stay empty and the placeholder path below runs.
		if (responseText.indexOf("<news>")>=0 && responseText.indexOf("</news>", responseText.indexOf("<news>"))>=0) {
			responseText = responseText.substring(responseText.indexOf("<news>"));
			// 6 is the length of "<news>"; the block text is cut up to the "</news>" that follows.
			responseText = responseText.substring(6, responseText.indexOf("</news>"));

			// Wenn Response Erfolg meldet - Eintraege splitten und schreben
			if (responseText.contains("<status>1</status>")==true) {
				// Einzelne Eintraege
				String[] strItems = responseText.split("<entry>");
				// Jeden Eintrag einzeln speichern
				for (int i = 1; i < strItems.length; i++) {
					// Daten uebernehmen
					newsIds.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newsid"));
					// Index 0 of the split is the text before the first <entry>, so the loop
					// starts at 1.
					newsDates.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newsdate"));
					newsTitles.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newstitle"));
					newsTexts.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newstext"));
					newsThumbs.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newsimage_s"));
					newsImages.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newsimage_m"));
					newsTypes.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newstype"));
					newsLinks.add(SwissCoordinateUtils.extractXmlTag(strItems[i], "newslink"));
				}
			}						
		}
		
		// Wenn keine News - Infotext eintragen
		if (newsIds.isEmpty()==true) {
			// Eintrag und Datumparameter eintragen
			newsTitles.add("Derzeit keine Neuigkeiten verfügbar. Bitte prüfen Sie Ihre Netzwerkverbindung.");
			// The placeholder adds only a title and a date, so newsIds stays empty and the click
			// handler ignores the row.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
			String currentDateString = sdf.format(Calendar.getInstance().getTime());
			newsDates.add(currentDateString);
			
			// Wenn nicht erfolgreich, dann Data-Update loeschen
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Removing the stamp makes onStart fetch again the next time the activity starts.
			editor.remove("news_newsupdate");
			editor.remove("main_newsupdate");
        	editor.commit();
		} else {
        	// Erfolgreich - Data-Update setzen
	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
			// "yyyyMMdd" as an int orders by date, e.g. 20240315 < 20240316, which onStart
			// compares against.
			int currentDate = Integer.parseInt(sdf.format(Calendar.getInstance().getTime()));
			editor.putInt("news_newsupdate", currentDate);
			editor.remove("main_newsupdate");
        	editor.commit();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NewsActivity.newsIds.clear();
				NewsActivity.newsIds.addAll(newsIds);
				NewsActivity.newsDates.clear();
				NewsActivity.newsDates.addAll(newsDates);
				NewsActivity.newsTitles.clear();
				NewsActivity.newsTitles.addAll(newsTitles);
				NewsActivity.newsTexts.clear();
				NewsActivity.newsTexts.addAll(newsTexts);
				NewsActivity.newsThumbs.clear();
				NewsActivity.newsThumbs.addAll(newsThumbs);
				NewsActivity.newsImages.clear();
				NewsActivity.newsImages.addAll(newsImages);
				NewsActivity.newsTypes.clear();
				NewsActivity.newsTypes.addAll(newsTypes);
				NewsActivity.newsLinks.clear();
				NewsActivity.newsLinks.addAll(newsLinks);
			}
		});
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Main-Website aus den extras auslesen
		Intent intent = getIntent();
		iofUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");

		// Gespeicherte News wiederherstellen
		if (savedInstanceState!=null && savedInstanceState.containsKey("newsid")) {
			// Replaces the static lists with the restored copies; the adapter is created
			// afterwards so it binds to the new title list.
			newsIds = savedInstanceState.getStringArrayList("newsid");
			newsDates = savedInstanceState.getStringArrayList("newsdate");
			newsTitles = savedInstanceState.getStringArrayList("newstitle");
			newsTexts = savedInstanceState.getStringArrayList("newstext");
			newsThumbs = savedInstanceState.getStringArrayList("newsthumb");
			newsImages = savedInstanceState.getStringArrayList("newsimage");
			newsTypes = savedInstanceState.getStringArrayList("newstype");
			newsLinks = savedInstanceState.getStringArrayList("newslink");
		} 
		
		// News laden
		adapter = new NewsAdapter(this, newsTitles);
	    ListView listView = (ListView) this.findViewById(R.id.listView1);
	    // From API level 35 the list is fitted to the system window insets.
	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM) {listView.setFitsSystemWindows(true);}
	    listView.setAdapter(adapter);	    
	    // News anzeigen Klick
	    // ****************************************
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Guards the placeholder row, which has a title but no id.
				if (newsIds.size() > position) {
					// Content zusammenbauen
					String entryContent = "";
					// Reorders "yyyyMMdd" into "dd.MM.yyyy", e.g. "20240315" becomes "15.03.2024";
					// a shorter date string would throw.
					entryContent += newsDates.get(position).substring(6, 8) + ".";
					entryContent += newsDates.get(position).substring(4, 6) + ".";
					entryContent += newsDates.get(position).substring(0, 4) + "<br>";
					entryContent += "<DIV STYLE=\"height:5px; width:100%;\"></DIV>";
					entryContent += "<span class=\"textlarge\"><b>" + HtmlEntities.escapeAll(newsTitles.get(position)) + "</b></span><br>";
					if (newsImages.get(position).length() > 0) {
						entryContent += "<IMG SRC=\"" + TextUtils.htmlEncode(newsImages.get(position)) + "\" BORDER=0 VSPACE=10 STYLE=\"max-width:90%; max-height:250px;\"><br>";
					}
					entryContent += HtmlEntities.escapeAll(newsTexts.get(position)).replace("\r\n", "<br>").replace("\r", "<br>");
					String entryOptions = "";
					if (newsTypes.get(position).equals("web")) {
						// Only entries of type "web" pass a link on; the link is inserted without
						// escaping.
						entryOptions = "<link>" + newsLinks.get(position) + "</link>";
					}
					
					// Weiterfuehren
					Intent intent = new Intent(NewsActivity.this, EntryActivity.class);
					intent.putExtra("ch.quanorex.android.iof.APPIOFURL", iofUrl);
					intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "news");
					intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", newsTitles.get(position));
					intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "");
					intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", entryContent);
					intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", entryOptions);
					startActivity(intent);
				}
			}
	    });
	}

	
	// Options Menu und Action-Buttons
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_news, menu);
		return true;
	}
	// Action-Button behandeln
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case R.id.menu_reload:
		    	loadNews();
		        return true;
	    	case android.R.id.home:
				finish();
	    		return true;
		}

	    return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Parameter vom Server speichern (um Wiederholung zu vermeiden)
		outState.putStringArrayList("newsid", newsIds);
		outState.putStringArrayList("newsdate", newsDates);
		outState.putStringArrayList("newstitle", newsTitles);
		outState.putStringArrayList("newstext", newsTexts);
		outState.putStringArrayList("newsthumb", newsThumbs);
		outState.putStringArrayList("newsimage", newsImages);
		outState.putStringArrayList("newstype", newsTypes);
		outState.putStringArrayList("newslink", newsLinks);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
    	// Pruefen ob neue Daten - SharedPrefs holen
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Prueft ob ein Update erfolgte - Dadurch koennen die Inhalte aktuell gehalten werden
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
		String currentDate = sdf.format(Calendar.getInstance().getTime());
		// News wenn erstes Laden waehrend der Session oder wenn das Update etwas geloescht hat
    	if (newsIds.isEmpty()==true || 
    			prefs.contains("news_newsupdate")==false || 
    					(prefs.contains("news_newsupdate")==true && prefs.getInt("news_newsupdate", 0) < Integer.parseInt(currentDate)) ) {
    		loadNews();
    	}
	}
}
