/*
 * Runs an emergency screen: table rows get touch highlighting, and a tapped row either opens the
 * dialer with a phone number or opens a checklist PDF. The screen also shows the device position
 * as Swiss grid coordinates, as latitude/longitude and as altitude. onCreate warns when both GPS
 * and network location are off, picks the best enabled provider and fills the coordinate views
 * from its last known fix. onResume and onPause then start and stop the updates that arrive in
 * onLocationChanged. The locationManager and provider fields are assigned in onCreate and read by
 * those lifecycle methods, so onCreate must run first.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ch.quanorex.android.isdt.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Acts as its own LocationListener, so the same object is registered in onResume and removed in
 * onPause.
 */
public class EmergencyActivity extends Activity implements LocationListener {

	// Conversion from decimal degrees to packed dms
	public double toPackedDms(double decdeg) {
		int deg = (int) decdeg;
		double frac = decdeg - deg;
		int min = (int) frac * 60;
		double packdms = deg + min / 100 + (frac * 60 - min) * 60 / 10000;
		return packdms;
	}
	
	// Conversion from packed dms to sexagesimal seconds
	public double toSeconds(double packdms) {
		int deg = (int) packdms;
		double frac = packdms - deg;
		int min = (int) frac;
		double sexsec = (frac * 100 - min * 100) * 100 + min * 6000 + deg * 3600;
		return sexsec;
	}

	// Conversion from decimal degrees lat/lon to swiss ch1903 coords
	public double toSwissNorthing(double decdeglat, double decdeglon) {
		// Both reference values are in sexagesimal seconds, matching the toSeconds output they are
		// subtracted from.
		double naslat = 169028.66;  // swiss reference latitude
		double naslon = 26782.5;  // swiss reference longitude

		double packedlat = toPackedDms(decdeglat);
		double packedlon = toPackedDms(decdeglon);
		
		double lat = toSeconds(packedlat);
		double lon = toSeconds(packedlon);
		
		// Offsets from the reference are divided by 10000 seconds, so the polynomial below works
		// on small values.
		double lat1 = (lat - naslat) / 10000;
		double lon1 = (lon - naslon) / 10000;
		
		// At the reference point both offsets are zero and only the constant 200147.07 remains;
		// onLocationChanged divides the result by 1000 for display.
		double north = 308807.95 * lat1 + 200147.07 + 3745.25 * lon1 * lon1 + 76.63 * lat1 * lat1 - 194.56 * lon1 * lon1 * lat1 + 119.79 * lat1 * lat1 * lat1;
		
		return north ;
		}

	/**
	 * Repeats the reference values and offset steps of toSwissNorthing and differs only in the
	 * final polynomial, so a change to the references must be made in both methods.
	 */
	public double toSwissEasting(double decdeglat, double decdeglon) {
		double naslat = 169028.66;  // swiss reference latitude
		double naslon = 26782.5;  // swiss reference longitude

		double packedlat = toPackedDms(decdeglat);
		double packedlon = toPackedDms(decdeglon);
		
		double lat = toSeconds(packedlat);
		double lon = toSeconds(packedlon);
		
		double lat1 = (lat - naslat) / 10000;
		double lon1 = (lon - naslon) / 10000;
				
		// At the reference point this yields 600072.37, which onLocationChanged shows as 600.072.
		double east = 211455.93 * lon1 + 600072.37 - 10938.51 * lon1 * lat1 - 0.36 * lon1 * lat1 * lat1 - 44.54 * lon1 * lon1 * lon1;
		
		return east ;
		}
	
	/**
	 * Writes placeholders into all three coordinate fields and hides the altitude rows; it is
	 * called whenever no provider or no fix is available.
	 */
	public void resetCoordinateViews() {
		TextView coordschTV = (TextView)findViewById(R.id.textView_coordsch);
		coordschTV.setText("n/a");
		
		TextView coordsintTV = (TextView)findViewById(R.id.textView_coordsint);
		coordsintTV.setText("n/a");
		
		TextView coordsaltTV = (TextView)findViewById(R.id.textView_coordsalt);
		coordsaltTV.setText("n/a");
		
		// No location available, so hide the altitude rows
		findViewById(R.id.view_coordsalt).setVisibility(View.GONE);
		LinearLayout coordsaltLL = (LinearLayout)findViewById(R.id.linearLayout_coordsalt);
		coordsaltLL.setVisibility(View.GONE);
	}
	
	/**
	 * Assigned in onCreate before onResume or onPause use it.
	 */
	private LocationManager locationManager;
	/**
	 * Best enabled provider chosen in onCreate; it is null when none is enabled, and onResume then
	 * requests no updates.
	 */
	private String provider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		TableLayout tableLayout = (TableLayout)findViewById(R.id.TableLayout_emergency);
	    // Only direct TableRow children get the touch listener; rows nested deeper are not
	    // reached.
	    for (int i=0;i < tableLayout.getChildCount(); i++)
	    {
	        if (tableLayout.getChildAt(i) instanceof TableRow)
	        {
	        	TableRow tableRow = (TableRow)tableLayout.getChildAt(i);
	        	
	        	tableRow.setOnTouchListener(new View.OnTouchListener() {
	        	    @Override
	        	    public boolean onTouch(View v, MotionEvent event) {
	        	    	// A cancelled touch sets a colour with zero alpha, which clears the
	        	    	// highlight. Any other action, including ACTION_UP, sets a
	        	    	// semi-transparent highlight that openCall and openPDF reset on the view
	        	    	// they receive.
	        	    	if (event.getAction() == MotionEvent.ACTION_CANCEL) {
	        	    	    v.setBackgroundColor(0x33B5E5);
	        	    	} else {
	            	    	v.setBackgroundColor(0x9933B5E5);
	        	    	}
	        	    	
	        	        // Returning false leaves the event unconsumed, so the row's normal click
	        	        // handling still runs.
	        	        return false;
	        	    }
	        	});
	        }
	    }
		
		
		// Determine if location service is enabled
	    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	    // The dialog appears only when both providers are off. Its settings button opens the
	    // system location settings, and its close button only dismisses it.
	    if (!gpsEnabled && !networkEnabled)
	    {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("GPS ausgeschaltet");
	    	
	    	builder.setMessage("Um den aktuellen Standort anzuzeigen, GPS in den Einstellungen aktivieren.");
	    	
	    	builder.setPositiveButton("Einstellungen", new DialogInterface.OnClickListener()
	    	{
		        @Override
		        public void onClick(DialogInterface dialog, int which)
	            {
		        	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            startActivity(intent);
		        }
		    });
	    	
	    	builder.setNeutralButton("Schliessen", new DialogInterface.OnClickListener()
	    	{
		        @Override
		        public void onClick(DialogInterface dialog, int which)
	            {
		        }
		    });
		    
	    	builder.create();
	    	builder.show();
	    }
	    
	    
		// Define the criteria how to select the location provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);		
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		// Passing true limits the choice to enabled providers, so provider is null when none is
		// on.
		provider = locationManager.getBestProvider(criteria, true);
		// Initialize the location fields
		if (provider != null) {
			// Fills the views at once from a cached fix instead of waiting for the first update.
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null) {
				onLocationChanged(location);
			} else {
				resetCoordinateViews();
			}
		} else {
			resetCoordinateViews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_emergency, menu);
		return true;
	}
	
	/**
	 * Maps the tapped row's id to a number. An id that matches no branch leaves the string empty,
	 * and nothing is dialed.
	 */
	public void openCall(View v) {
		// Clears the highlight set by the row's touch listener.
		v.setBackgroundColor(0x33B5E5);		
		
		String phoneNumber = "";
		
		// Milpol
		if (v.getId() == R.id.tableRow_milpol){
			phoneNumber = "0800552333";
		}
		
		// Zivpol
		if (v.getId() == R.id.tableRow_zivpol){
			phoneNumber = "117";
		}
		
		// San
		if (v.getId() == R.id.tableRow_san){
			phoneNumber = "144";
		}
		
		// Bmzpol
		if (v.getId() == R.id.tableRow_bmzpol){
			phoneNumber = "117";
		}
		
		// ArCC
		if (v.getId() == R.id.tableRow_arcc){
			phoneNumber = "+41584841000";
		}
		
		// BmZ
		if (v.getId() == R.id.tableRow_bmz){
			phoneNumber = "+41332235727";
		}
		
		// Meldung an Kdt
		if (v.getId() == R.id.tableRow_buero){
			phoneNumber = "+41313812525";
		}
		
		// VBS
		if (v.getId() == R.id.tableRow_vbs){
			phoneNumber = "+41313244444";
		}
		
		// Lez +Sich
		if (v.getId() == R.id.tableRow_lezmilsich){
			phoneNumber = "+41313241616";
		}
		
		// KTSG
		if (v.getId() == R.id.tableRow_ktsg){
			phoneNumber = "+41582297163";
		}
		
		// Feuer
		if (v.getId() == R.id.tableRow_feuer){
			phoneNumber = "118";
		}
		
		// Rega
		if (v.getId() == R.id.tableRow_rega){
			phoneNumber = "1414";
		}
		
		// Gift
		if (v.getId() == R.id.tableRow_gift){
			phoneNumber = "145";
		}

		// SBB
		if (v.getId() == R.id.tableRow_sbb){
			phoneNumber = "0800117117";
		}

		// TCS
		if (v.getId() == R.id.tableRow_tcs){
			phoneNumber = "0800140140";
		}

				
		if (phoneNumber.length() > 0){
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to place
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Maps the tapped row to a checklist title and a raw resource id. Any other id leaves the
	 * title empty, and no activity is started.
	 */
	public void openPDF(View v) {
		v.setBackgroundColor(0x33B5E5);		
		
		String pdfTitle = "";
		int pdfRes = 0;
		
		// Unfall
		if (v.getId() == R.id.tableRow_unfall0){
			pdfTitle = "Checkliste Einheit";
			pdfRes = R.raw.emergency_check1310514d;
		}

		// Unfall
		if (v.getId() == R.id.tableRow_unfall1){
			pdfTitle = "Checkliste Trp Kö";
			pdfRes = R.raw.emergency_check1310515d;
		}

		if (pdfTitle.length() > 0){
		    // PDFActivity gets the title and the raw resource id under these two extra keys, so
		    // the keys must match what PDFActivity reads.
		    Intent intent = new Intent(this, PDFActivity.class);
		    intent.putExtra("ch.quanorex.android.iof.PDF_TITLE", pdfTitle);
		    intent.putExtra("ch.quanorex.android.iof.PDF_RES", pdfRes);
			startActivity(intent);		
		}
	}

	/* Request updates when the Activity is resumed */
	@Override
	protected void onResume() {
		super.onResume();
		if (provider != null) {
			// Updates arrive at most every 2500 ms and only after the device has moved at least 25
			// metres.
			locationManager.requestLocationUpdates(provider, 2500, 25, this);
		} else {
			resetCoordinateViews();
		}
	}
	
	/* Remove the locationlistener updates when Activity is paused */
	@Override
	protected void onPause() {
		super.onPause();
		// Stops updates while the screen is paused; onResume requests them again.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		double lat = (location.getLatitude());
		double lng = (location.getLongitude());
		
		TextView coordschTV = (TextView)findViewById(R.id.textView_coordsch);
		
		NumberFormat numberFormat = new DecimalFormat("0.000");
		
		// Easting and northing are divided by 1000 and shown with three decimals, so 600072.37 and
		// 200147.07 become "600.072 / 200.147".
		coordschTV.setText(numberFormat.format(toSwissEasting(lat, lng)/1000) + " / " + numberFormat.format(toSwissNorthing(lat, lng)/1000));
		
		TextView coordsintTV = (TextView)findViewById(R.id.textView_coordsint);
		
		numberFormat = new DecimalFormat("0.00000");
		
		coordsintTV.setText(numberFormat.format(lat) + "° N " + numberFormat.format(lng) + "° E");
		
		TextView coordsaltTV = (TextView)findViewById(R.id.textView_coordsalt);
		
		numberFormat = new DecimalFormat("0");
		
		// The altitude text is written even when the fix has no altitude; the branch below decides
		// whether the rows are visible.
		coordsaltTV.setText(numberFormat.format(location.getAltitude()) + " m");
		
		// Show the altitude rows only if the location has an altitude
		if (location.hasAltitude())
		{
			findViewById(R.id.view_coordsalt).setVisibility(View.VISIBLE);
			LinearLayout coordsaltLL = (LinearLayout)findViewById(R.id.linearLayout_coordsalt);
			coordsaltLL.setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.view_coordsalt).setVisibility(View.GONE);
			LinearLayout coordsaltLL = (LinearLayout)findViewById(R.id.linearLayout_coordsalt);
			coordsaltLL.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, "Auf Provider " + provider + " gewechselt" , Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, "Provider " + provider + " deaktiviert" , Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home case handles the up arrow enabled in onCreate by closing this activity; every
	    // other item goes to the superclass.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; close this screen
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	


}
