/*
 * Shows an info screen with three tabs (about, register, feedback) and handles their buttons:
 * image links open a browser or store page, and two forms send their fields to the server address
 * passed in by the starting intent. onCreate stores that address in iofUrl, and sendFeedback and
 * sendRegister later extend it with an action and the encoded field values. Each form checks its
 * required fields on the UI thread. The network request runs on a new thread, and its reply
 * becomes a notice dialog back on the UI thread.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import app.util.SwissCoordinateUtils;

/**
 * InfosActivity 
 */
public class InfosActivity extends Activity {

	/**
	 * Kept as a field so the tab-change listener created in onCreate can reach it and take the
	 * window token from it.
	 */
	TabHost tabHost;
	
	// Core-Vars
	String iofUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infos);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Main-Website aus den extras auslesen
		Intent intent = getIntent();
		// This is the base for both form requests. If the starting intent lacks this extra, the
		// field becomes null and stays so.
		iofUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		
		
		// **********
		// Tab-Setup
		// **********
		// TabHost initialisieren
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is looked up by id rather than supplied
		// by a TabActivity, or adding tabs fails.
		tabHost.setup();
	
		// Ueber
        TabSpec spec1=tabHost.newTabSpec("tag1");
        // Each tab shows a view of the same layout (tab1, tab2, tab3); the tag strings only name
        // the tabs, and onTabChanged receives them without using them.
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(getString(R.string.About));
        tabHost.addTab(spec1);
               
        // Registrieren
        TabSpec spec2=tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator(getString(R.string.Register));  
        tabHost.addTab(spec2);

        // Feedback
        TabSpec spec3=tabHost.newTabSpec("tag3");
        spec3.setContent(R.id.tab3);
        spec3.setIndicator(getString(R.string.Feedback));
        tabHost.addTab(spec3);

        // Farbe der Titles umstellen
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // A tab indicator built from a string holds a TextView with the platform title id; the
            // loop sets all of them to white. If an indicator had no such view, findViewById would
            // give null and setTextColor would throw.
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); 
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        // Keyboard wieder ausblenden OnChange TAB
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() { 
		    @Override
		    public void onTabChanged(String tabId) { 
		        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        // Runs on every tab switch, so a keyboard opened for a form field does not stay
		        // over the next tab; flag 0 adds no conditions to hiding.
		        inputManager.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
		    } 
		}); 
	}

	
	// Options Menu und Action-Buttons
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_infos, menu);
		return true;
	}
	// Action-Button behandeln
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// The Up arrow only closes this activity; every other item goes to the default
	    	// handling.
	    	case android.R.id.home:
				finish();
	    		return true;
		}

	    return super.onOptionsItemSelected(item);
	}
	
	
	/**************************************************************************
	* openLinks(View v)
	* Oeffnet die definierten Weblinks bzw. Play-Store-Links
	**************************************************************************/
	public void openLinks(View v) {
		// Every branch below ends in a switch with a default, so this value is always overwritten.
		// A view id not listed leaves an empty string, and nothing is opened.
		String socialUrl = "http://www.devstudio.example";
		
		// Picks the link set by the running app's package name. The four sets differ only in the
		// project page path and the store id, and any package not named here uses the last set.
		if (getApplicationInfo().packageName.equals("ch.quanorex.android.isdt")==true) {
			switch (v.getId()) {
				case R.id.imageView_fb   : socialUrl = "http://www.facebook.com/ExampleChannel"; break;
				case R.id.imageView_iof  : socialUrl = "http://www.devstudio.example/isdt"; break;
				case R.id.imageView_yt   : socialUrl = "http://www.youtube.com/user/ExampleChannel"; break;
				case R.id.imageView_blog : socialUrl = "http://www.devstudio.example"; break;
				case R.id.imageView_tw   : socialUrl = "http://twitter.com/ExampleChannel"; break;
				// The market scheme opens this package's store listing. If no installed app
				// handles it, startActivity throws ActivityNotFoundException.
				case R.id.imageView_android : socialUrl = "market://details?id=ch.quanorex.android.isdt"; break;
				default                  : socialUrl = ""; break;
			}		
		} else if (getApplicationInfo().packageName.equals("ch.quanorex.android.cmd")==true) {
			switch (v.getId()) {
				case R.id.imageView_fb   : socialUrl = "http://www.facebook.com/ExampleChannel"; break;
				case R.id.imageView_iof  : socialUrl = "http://www.devstudio.example/cmd"; break;
				case R.id.imageView_yt   : socialUrl = "http://www.youtube.com/user/ExampleChannel"; break;
				case R.id.imageView_blog : socialUrl = "http://www.devstudio.example"; break;
				case R.id.imageView_tw   : socialUrl = "http://twitter.com/ExampleChannel"; break;
				case R.id.imageView_android : socialUrl = "market://details?id=ch.quanorex.android.cmd"; break;
				default                  : socialUrl = ""; break;
			}		
		} else if (getApplicationInfo().packageName.equals("ch.quanorex.android.izs")==true) {
			switch (v.getId()) {
				case R.id.imageView_fb   : socialUrl = "http://www.facebook.com/ExampleChannel"; break;
				case R.id.imageView_iof  : socialUrl = "http://www.devstudio.example/izs"; break;
				case R.id.imageView_yt   : socialUrl = "http://www.youtube.com/user/ExampleChannel"; break;
				case R.id.imageView_blog : socialUrl = "http://www.devstudio.example"; break;
				case R.id.imageView_tw   : socialUrl = "http://twitter.com/ExampleChannel"; break;
				case R.id.imageView_android : socialUrl = "market://details?id=ch.quanorex.android.izs"; break;
				default                  : socialUrl = ""; break;
			}		
		} else {
			switch (v.getId()) {
				case R.id.imageView_fb   : socialUrl = "http://www.facebook.com/ExampleChannel"; break;
				case R.id.imageView_iof  : socialUrl = "http://www.devstudio.example/iof"; break;
				case R.id.imageView_yt   : socialUrl = "http://www.youtube.com/user/ExampleChannel"; break;
				case R.id.imageView_blog : socialUrl = "http://www.devstudio.example"; break;
				case R.id.imageView_tw   : socialUrl = "http://twitter.com/ExampleChannel"; break;
				case R.id.imageView_android : socialUrl = "market://details?id=ch.quanorex.android.iof"; break;
				default                  : socialUrl = ""; break;
			}
		}
		
		// Wenn URL leer, ignorieren
		if (socialUrl.length() > 0) {
			// CATEGORY_BROWSABLE limits the match to activities that allow being opened from a
			// link.
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(socialUrl));
			browse.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(browse);
		}
	}


	/**************************************************************************
	* quanorexOpen(View v)
	* Startet einen Browser mit der Hersteller-Website...
	**************************************************************************/
	public void quanorexOpen(View v) {
		// Opens one fixed site, whatever the package or the view clicked.
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.devstudio.example"));
		browse.addCategory(Intent.CATEGORY_BROWSABLE);
		startActivity(browse);
	}
	
	
	/**************************************************************************
	* sendFeedback(View v)
	* Sendet das Feedback
	**************************************************************************/
	public void sendFeedback(View v) {
		// Daten zusammenbauen
		EditText edF;
		edF = (EditText) findViewById(R.id.formFEmail);
		// The text is taken as typed, without trimming, so a field holding only spaces counts as
		// filled and passes the check below.
		String ffeedEmail = edF.getText().toString();
		edF = (EditText) findViewById(R.id.formFFeedback);
		String ffeedText = edF.getText().toString();
		
		// Nur senden wenn alle Felder gefuellt	sind
		if (!ffeedEmail.equals("") && !ffeedText.equals("")) {
			// Mit Strictmode damit auch fetchUrlContent() funktioniert
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// Lifts the strict-mode ban on network calls; the fetchUrlContent call below runs on its
			// own thread, so the UI thread does not wait for the server.
			StrictMode.setThreadPolicy(policy);
			
			// Absenden und bei Erfolg Bestaetigung anzeigen
			// iofUrl must already carry a query string, since parameters are appended with "&"
			// rather than "?".
			String url = iofUrl + "&action=feedback";

			// Each value is URL-encoded, so "&", "#" or "+" in it stay part of the value.
			url = url + "&feedemail=" + Uri.encode(ffeedEmail);
			// The HTML-encoded text is URL-encoded; e.g. "a & b" becomes "a%20%26amp%3B%20b".
			ffeedText = Uri.encode(TextUtils.htmlEncode(ffeedText).replace("\n", " ").replace("\r", " "));
			// The text gets HTML entities first, then URL encoding, so the server receives
			// entities such as "&amp;" rather than raw characters.
			url = url + "&feedtext=" + ffeedText;
			// The anonymous Runnable can only capture an effectively final local, and url is
			// reassigned above, so this copy is needed.
			final String request = url;
			// The request runs on its own thread; the answer is shown on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					// Blocks this worker thread until the server answers; the result is final so
					// the inner UI Runnable can read it.
					final String responseText = SwissCoordinateUtils.fetchUrlContent(request);
					// Dialogs must be built on the UI thread. runOnUiThread queues this block
					// there, because the worker thread is never the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
		
						// Rueckmeldung
						if (responseText.contains("<status>1</status>")==true) {
							// Erfolgreich
					    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(InfosActivity.this);
					        // Only a reply containing exactly "<status>1</status>" counts as
					        // success. Any other reply, including an empty one, leads to the
					        // generic problem message below.
					        alertDialog.setTitle(getString(R.string.Notice));
					        alertDialog.setMessage(getString(R.string.infos_feedback_confirm));
					        // The listener does nothing, because a neutral button closes its
					        // dialog by itself. The label here is a fixed string, while the
					        // register form takes its label from resources.
					        alertDialog.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
					        		// Nichts machen		            		
					        		}
					        	});
					        alertDialog.create();
					        alertDialog.show();			
						} else {
							// Keine Meldung, Website nicht erreichbar, o.ae.
					    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(InfosActivity.this);
					        alertDialog.setTitle(getString(R.string.Notice));
					        // This path covers every reply without the success marker, such as an
					        // unreachable server or a status other than 1.
					        alertDialog.setMessage(getString(R.string.global_formproblem));
					        alertDialog.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
					        		// Nichts machen		            		
					        		}
					        	});
					        alertDialog.create();
					        alertDialog.show();
						}
						}
					});
				}
			}).start();
		} else {
			// Nicht alle Felder gefuellt
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        // This dialog is shown at once on the calling UI thread, so no thread switch is
	        // needed, and the builder can take this directly.
	        alertDialog.setTitle(getString(R.string.Notice));
	        alertDialog.setMessage(getString(R.string.global_fillform));
	        alertDialog.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		// Nichts machen		            		
	        		}
	        	});
	        alertDialog.create();
	    	alertDialog.show();        		
		}
	}


	/**************************************************************************
	* sendRegister(View v)
	* Sendet den Antrag fuer Registrierung
	**************************************************************************/
	public void sendRegister(View v) {
		// Daten zusammenbauen
		EditText edF;
		edF = (EditText) findViewById(R.id.formREmail);
		// Four fields are read, but rank is optional: the check below requires only email, last
		// name and first name, so an empty rank is sent as an empty value.
		String fregEmail = edF.getText().toString();
		edF = (EditText) findViewById(R.id.formRRank);
		String fregRank = edF.getText().toString();
		edF = (EditText) findViewById(R.id.formRLastname);
		String fregLastname = edF.getText().toString();
		edF = (EditText) findViewById(R.id.formRFirstname);
		String fregFirstname = edF.getText().toString();
			
		// Nur senden wenn alle Pflichtfelder gefuellt sind
		if (!fregEmail.equals("") && !fregLastname.equals("") && !fregFirstname.equals("")) {
			// Mit Strictmode damit auch fetchUrlContent() funktioniert
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			// Same policy change as in sendFeedback; the request itself still runs on the new
			// thread below.
			StrictMode.setThreadPolicy(policy);
			
			// Absenden und bei Erfolg Bestaetigung anzeigen
			String url = iofUrl + "&action=register";
			// The email is only URL-encoded, while the three name fields are HTML-encoded first.
			// For example, a rank "A&B" is sent as "A%26amp%3BB".
			url = url + "&regemail=" + Uri.encode(fregEmail);
			// Same encoding as the feedback text: newlines become spaces, then the value is URL-encoded.
			fregRank = Uri.encode(TextUtils.htmlEncode(fregRank).replace("\n", " ").replace("\r", " "));
			url = url + "&regrank=" + fregRank;
			fregLastname = Uri.encode(TextUtils.htmlEncode(fregLastname).replace("\n", " ").replace("\r", " "));
			url = url + "&reglastname=" + fregLastname;
			fregFirstname = Uri.encode(TextUtils.htmlEncode(fregFirstname).replace("\n", " ").replace("\r", " "));
			url = url + "&regfirstname=" + fregFirstname;
			// Final copy for capture by the Runnable, since url was reassigned while the
			// parameters were added.
			final String request = url;
			// The request runs on its own thread; the answer is shown on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					// Same worker-thread pattern as sendFeedback, with the same success test on
					// the reply.
					final String responseText = SwissCoordinateUtils.fetchUrlContent(request);
					runOnUiThread(new Runnable() {
						public void run() {
		
						// Rueckmeldung
						if (responseText.contains("<status>1</status>")==true) {
							// Erfolgreich
					    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(InfosActivity.this);
					        alertDialog.setTitle(getString(R.string.Notice));
					        // Only the success message differs from the feedback form; the failure
					        // and empty-field dialogs use the same shared strings.
					        alertDialog.setMessage(getString(R.string.infos_register_confirm));
					        alertDialog.setNeutralButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
					        		// Nichts machen		            		
					        		}
					        	});
					        alertDialog.create();
					        alertDialog.show();			
						} else {
							// Keine Meldung, Website nicht erreichbar, o.ae.
					    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(InfosActivity.this);
					        alertDialog.setTitle(getString(R.string.Notice));
					        alertDialog.setMessage(getString(R.string.global_formproblem));
					        alertDialog.setNeutralButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
					        	@Override
					        	public void onClick(DialogInterface dialog, int which) {
					        		// Nichts machen		            		
					        		}
					        	});
					        alertDialog.create();
					        alertDialog.show();
						}
						}
					});
				}
			}).start();
		} else {
			// Nicht alle Pflichtfelder gefuellt
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        // Shown directly on the UI thread when email, last name or first name is empty.
	        alertDialog.setTitle(getString(R.string.Notice));
	        alertDialog.setMessage(getString(R.string.global_fillform));
	        alertDialog.setNeutralButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		// Nichts machen		            		
	        		}
	        	});
	        alertDialog.create();
	        alertDialog.show();        		
		}
	}
}
