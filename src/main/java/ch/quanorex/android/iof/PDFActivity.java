/*
 * Shows a PDF from one of three sources named by intent extras: a web address, a content or file
 * URI, or a raw resource id. onCreate checks them in that order and uses the first one present.
 * For an http address it only checks the two network permissions and asks for any that are
 * missing, leaving the progress layout visible. The URI and resource paths hide the progress
 * layout and give the source to the PDFView, starting at page 0 with annotation rendering and
 * spacing 10.
 */
package ch.quanorex.android.iof;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ch.quanorex.android.isdt.R;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * PDFActivity 
*/
public class PDFActivity extends Activity {
	PDFView pdfView;
	LinearLayout progressLayout;
	ProgressBar progressBar;

	String title = "";
	String pdfUrl = "";
	String pdfUri = "";
	int pdfResId = 0;
	
	
	/**************************************************************************
	* checkPermissions()
	* Prueft, ob die Netzwerk-Permissions vorhanden sind, und fordert
	* fehlende an.
	**************************************************************************/
	boolean checkPermissions() {
		// Pruefen ob Permissions vorhanden
		int permissionCheckACCESSNETWORKSTATE = 
				androidx.core.content.ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_NETWORK_STATE);
		// Both permissions are checked separately, so the request below lists only the ones not
		// yet granted.
		int permissionCheckINTERNET = 
				androidx.core.content.ContextCompat.checkSelfPermission(this,Manifest.permission.INTERNET);
		// Liste erstellen, die beinhaltet welche Permissions fehlen
		List listPermissionsNeeded = new ArrayList();
		if (permissionCheckACCESSNETWORKSTATE != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (permissionCheckINTERNET != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.INTERNET);
		}
		// Request code 100 lets a permission-result callback tell this request apart. The method
		// returns false while a request is open, and true only when both permissions are already
		// granted.
		if (!listPermissionsNeeded.isEmpty()) {
			// Permissions anfordern
			androidx.core.app.ActivityCompat.requestPermissions(this, 
					(String[]) listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
					100);
			return false;
		} else {
			return true;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Daten uebernehmen
		Intent intent = getIntent();
		title = intent.getStringExtra("ch.quanorex.android.iof.PDF_TITLE");
		setTitle(title);
		// Each source field keeps its default (empty string or 0) when its extra is absent, so the
		// checks below can compare against those defaults.
		if (intent.hasExtra("ch.quanorex.android.iof.PDF_URL")==true) {
			pdfUrl = intent.getStringExtra("ch.quanorex.android.iof.PDF_URL");
		}
		if (intent.hasExtra("ch.quanorex.android.iof.PDF_URI")==true) {
			pdfUri = intent.getStringExtra("ch.quanorex.android.iof.PDF_URI");
		}
		if (intent.hasExtra("ch.quanorex.android.iof.PDF_RES")==true) {
			pdfResId = intent.getIntExtra("ch.quanorex.android.iof.PDF_RES", 0);
		}
		
		// View erzeugen
		pdfView = (PDFView) findViewById(R.id.pdfContent);
		progressLayout = (LinearLayout) findViewById(R.id.progress);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Webadresse - nur Permissions pruefen
		if (pdfUrl.equals("")==false && pdfUrl.startsWith("http")==true) {
			// Whether permissions are granted or not, nothing follows this branch in onCreate, so
			// the early return changes no outcome here.
			if (checkPermissions()==false) {
				return;
			}
		} else if (pdfUri.equals("")==false) {
			// Anzeige - Progress weg, direkt auf File zugreifen
			progressLayout.setVisibility(View.GONE);
			// The stored string is parsed back into a Uri; the progress layout is hidden first
			// because the view loads the file itself.
			pdfView.fromUri(Uri.parse(pdfUri))
					.defaultPage(0)
					.enableAnnotationRendering(true)
					.spacing(10)
					.load();
		} else if (pdfResId!=0) {
			// Anzeige - Progress weg, direkt auf Resource zugreifen
			InputStream pdfIS = getResources().openRawResource(pdfResId);
			// The resource stream is opened first and then handed to the PDFView, which reads it
			// while loading.
			progressLayout.setVisibility(View.GONE);
			pdfView.fromStream(pdfIS)
				.defaultPage(0)
				.enableAnnotationRendering(true)
				.spacing(10)
				.load(); 
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_pdf, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
