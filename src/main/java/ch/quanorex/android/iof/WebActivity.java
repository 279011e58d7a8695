/*
 * Shows a URL passed in the starting intent in an embedded web view, titled from the intent, with
 * an optional URL field and back and forward buttons. The options extra decides which controls are
 * visible. backAction and forwardAction step through the view's history, and openAction hands the
 * field's text to an external browser.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.quanorex.android.isdt.R;

public class WebActivity extends Activity {

	WebView webView;
	EditText urlInput;
	String url = "";
	String title = "";
	String options = "";

	public void backAction(View button) {
		webView.goBack();
	}

	public void forwardAction(View button) {
		webView.goForward();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		// enable back button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// get properties from intent
		Intent startupIntent = getIntent();
		url = startupIntent.getStringExtra("ch.quanorex.android.iof.WEBURL");
		title = startupIntent.getStringExtra("ch.quanorex.android.iof.WEBTITLE");
		setTitle(title);
		options = startupIntent.getStringExtra("ch.quanorex.android.iof.WEBOPTIONS");
		// load page into web view
		webView = (WebView) findViewById(R.id.webContent);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		// Cache and history are cleared before the first load, so the page is fetched anew and
		// going back starts from it.
		webView.clearCache(true);
		webView.clearHistory();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Overview mode together with a wide viewport fits wide pages to the screen width; the
		// built-in zoom lets the user enlarge them.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// show url text field and buttons depending on options
		LinearLayout optionsUrl = (LinearLayout) findViewById(R.id.optionsUrl);
		urlInput = (EditText) findViewById(R.id.urlText);
		urlInput.setText(url);
		LinearLayout optionButtons = (LinearLayout) findViewById(R.id.optionsButtons);
		// Options are matched as substrings. "none" hides both bars and an empty string shows
		// both. Otherwise each bar shows only if its word appears, so "url" shows the URL field
		// and hides the buttons.
		if (options.indexOf("none") >= 0) {
			optionsUrl.setVisibility(View.GONE);
			optionButtons.setVisibility(View.GONE);
		} else {
			if (options.equals("") || options.indexOf("url") >= 0) {
				optionsUrl.setVisibility(View.VISIBLE);
			} else {
				optionsUrl.setVisibility(View.GONE);
			}
			if (options.equals("") || options.indexOf("buttons") >= 0) {
				optionButtons.setVisibility(View.VISIBLE);
			} else {
				optionButtons.setVisibility(View.GONE);
			}
		}
		// load url to view
		webView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_web, menu);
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

	public void openAction(View button) {
		// open url in standard browser
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlInput.getText().toString()));
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		startActivity(browserIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only delegates to the superclass; the web view's page and history are not added to the
		// bundle here.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
