/*
 * Shows a Google map with two labels, one for the camera centre and one for the device position,
 * each written in the coordinate system picked from the menu: WGS84 degrees, or Swiss LV03/LV95
 * grid values from polynomial approximations. The GoogleApiClient connects in onResume and, once
 * connected, registers positionListener for fused location updates, which onPause removes before
 * disconnecting. Camera moves feed onCameraChange and location fixes feed updateUserPosition. Both
 * read the shared coordSystem string, so a menu change can re-render both labels at once. A
 * submitted search tries postal code, then typed grid digits, then place name, against a static
 * table loaded on first use, and moves the camera on a hit.
 */
package ch.quanorex.android.iof;

import static java.lang.Math.pow;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

import ch.quanorex.android.isdt.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import app.util.Base64Codec;
import app.util.SwissCoordinateUtils;

public class CHMapActivity extends FragmentActivity implements
 GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, GoogleMap.OnCameraChangeListener, SearchView.OnQueryTextListener {
	
	/**
	 * Parallel tables keyed by row index: line i of the decoded resource fills cityNames.get(i)
	 * (lowercased), cityPostalCodes.get(i) and cityEntries.get(i). An indexOf hit in either list
	 * is therefore used directly as the key into cityEntries. Being static, they are shared by
	 * every instance of the activity.
	 */
	static SparseArray<Map<String, String>> cityEntries = new SparseArray<Map<String, String>>();
	static ArrayList<String> cityPostalCodes = new ArrayList<String>();
	static ArrayList<String> cityNames = new ArrayList<String>();

	private GoogleMap googleMap;
	
	private GoogleApiClient locationClient;
	private TextView userPosText;
	private TextView mapPosText;
	
	private SearchView searchView;
	
	/**
	 * Selects the label format; onOptionsItemSelected sets it and every label-writing method
	 * branches on it, showing "n/a" for a value it does not recognise.
	 */
	String coordSystem = "chlv03";
	/**
	 * Only the first position fix once the map is ready moves the camera, so later fixes leave the
	 * view where the user panned it.
	 */
	boolean firstFix = true;
	
	private Location lastLocation;
	/**
	 * Held as one instance so that removeLocationUpdates in onPause is passed the same listener
	 * object that onConnected registered.
	 */
	private final LocationListener positionListener = this::updateUserPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chmap);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		userPosText = (TextView) findViewById(R.id.userPos);
		mapPosText = (TextView) findViewById(R.id.mapPos);
		
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		// Built here but connected only in onResume; onConnected then starts the actual location
		// updates.
		locationClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		// Turns on the my-location layer only if either permission is already granted; otherwise
		// it asks for both with request code 0 and leaves the layer off.
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			map.setMyLocationEnabled(true);
		else
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
		map.setOnCameraChangeListener(this);
		UiSettings settings = map.getUiSettings();
		settings.setZoomControlsEnabled(true);
		
		// Fills the map label for the initial camera target with the same branching as
		// onCameraChange, so the label has text before the camera first moves.
		double lat = map.getCameraPosition().target.latitude;
		double lon = map.getCameraPosition().target.longitude;
		if (coordSystem.equals("chlv03") || coordSystem.equals("chlv95")) {
			if (computeSwissEasting(lat, lon) < 465000 || computeSwissEasting(lat, lon) > 850000 ||
					computeSwissNorthing(lat, lon) < 55000 || computeSwissNorthing(lat, lon) > 315000) {
				mapPosText.setText("n/a");
			} else {
				if (coordSystem.equals("chlv03")) {
					NumberFormat formatter = new DecimalFormat("0.000"); 
					// LV03 is shown in kilometres with three decimals, e.g. easting 600000 and
					// northing 200000 become "600.000 / 200.000".
					mapPosText.setText(formatter.format(computeSwissEasting(lat, lon)/1000) + " / " + formatter.format(computeSwissNorthing(lat, lon)/1000));
				} else {
					NumberFormat formatter = new DecimalFormat("0,000,000");
					// LV95 adds 2000000 to easting and 1000000 to northing and prints whole metres
					// grouped in threes, e.g. 2,600,000 / 1,200,000; the separator characters
					// follow the default locale.
					mapPosText.setText(formatter.format(computeSwissEasting(lat, lon) + 2000000) + " / " + formatter.format(computeSwissNorthing(lat, lon) + 1000000));
				}
			}
		} else if (coordSystem.equals("wgs84")) {
			NumberFormat formatter = new DecimalFormat("0.00000"); 
			mapPosText.setText(formatter.format(lat) + "° N " + formatter.format(lon) + "° E");
		} else if (coordSystem.equals("utm")) {
			mapPosText.setText(SwissCoordinateUtils.toUtm(lat, lon));						
		} else {
			mapPosText.setText("n/a");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_chmap, menu);

		MenuItem item = menu.findItem(R.id.action_search);
		searchView = (SearchView) item.getActionView();
		setupSearchView();

		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_coords_wgs84:
                coordSystem = "wgs84";
    			// WGS84 uses a fixed 13sp text size, while the grid systems apply the platform
    			// small text appearance; the colour is set after that because a text appearance
    			// carries its own colour.
    			userPosText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    			userPosText.setTextColor(Color.parseColor("#ffffff"));
    			mapPosText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    			mapPosText.setTextColor(Color.parseColor("#ffffff"));
    			item.setChecked(true);
    			// Re-renders both labels in the new system right away; updateUserPosition ignores
    			// a null lastLocation, so before the first fix only the map label changes.
    			onCameraChange(googleMap.getCameraPosition());
    			updateUserPosition(lastLocation);
                return true;
            case R.id.menu_coords_chlv03:
                coordSystem = "chlv03";
    			userPosText.setTextAppearance(this, android.R.style.TextAppearance_Small);
    			userPosText.setTextColor(Color.parseColor("#ffffff"));
    			mapPosText.setTextAppearance(this, android.R.style.TextAppearance_Small);
    			mapPosText.setTextColor(Color.parseColor("#ffffff"));
    			item.setChecked(true);
    			onCameraChange(googleMap.getCameraPosition());
    			updateUserPosition(lastLocation);
                return true;
            case R.id.menu_coords_chlv95:
                coordSystem = "chlv95";
    			userPosText.setTextAppearance(this, android.R.style.TextAppearance_Small);
    			userPosText.setTextColor(Color.parseColor("#ffffff"));
    			mapPosText.setTextAppearance(this, android.R.style.TextAppearance_Small);
    			mapPosText.setTextColor(Color.parseColor("#ffffff"));
    			item.setChecked(true);
    			onCameraChange(googleMap.getCameraPosition());
    			updateUserPosition(lastLocation);
                return true;
            case R.id.menu_map_normal:
                // Map type items change only the base layer and the checked state; the labels are
                // left as they are.
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    			item.setChecked(true);
                return true;
            case R.id.menu_map_hybrid:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    			item.setChecked(true);
                return true;
            case R.id.menu_map_satellite:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    			item.setChecked(true);
                return true;
            case R.id.menu_map_terrain:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    			item.setChecked(true);
                return true;
            case android.R.id.home:
            	// Up navigation simply finishes this activity.
            	finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

	private void setupSearchView() {
		searchView.setIconifiedByDefault(true);
		// Work happens only on submit; onQueryTextChange does nothing.
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint("Koordinate / Ort / PLZ");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    /*
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the disconnect in onPause, so location updates run only while the activity is
		// in the foreground.
		locationClient.connect();
    }

    /*
     * Called when the Activity is going into the background.
     * Parts of the UI may be visible, but the Activity is inactive.
     */
    @Override
    public void onPause() {
        super.onPause();
		// Updates are removed before disconnecting so the fused provider stops calling
		// positionListener while the activity is paused.
		LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(positionListener);
		locationClient.disconnect();
    }

	// Converts Swiss grid coordinates (LV03) to WGS84 latitude in degrees.
	public double toLatitude(double x, double y) {
		// Shifts the grid values by 600000/200000 and scales them to units of 1000 km; the
		// polynomial yields units of 10000 arc seconds, and *100/36 turns those into degrees. E.g.
		// x=600000, y=200000 leaves only the constant: 16.9023892*100/36 ≈ 46.95107°.
		x = (x - 600000) / 1000000;
		y = (y - 200000) / 1000000;
		return ((16.9023892 + (3.238272 * y) - (0.270978 * pow(x,2)) - (0.002528 * pow(y,2))
				- (0.0447 * pow(x,2) *y) - (0.0140 * pow(y,3))) * 100) / 36;
	}

	// Converts Swiss grid coordinates (LV03) to WGS84 longitude in degrees.
	public double toLongitude(double x, double y) {
		// Uses the same shift and scale as toLatitude; at x=600000, y=200000 only the constant
		// remains, giving 2.6779094*100/36 ≈ 7.43864°.
		x = (x - 600000) / 1000000;
		y = (y - 200000) / 1000000;
		return ((2.6779094 + (4.728982 * x) + (0.791484 * x*y) + (0.1306 * x*pow(y,2)) - (0.0436 * pow(x,3))) * 100 ) / 36;
	}

	public double toSexagesimalDms(double dms) {
		// Together with sexagesimalToSeconds this turns decimal degrees into arc seconds. E.g.
		// 46.5 gives minfloat 0.5, min 0 and sec 30, so the result is 46 + 30*60/10000 = 46.18.
		int deg = (int)(dms);
		double minfloat = dms-deg;
		int min = (int)(minfloat)*60;
		double sec = minfloat*60 - min;
		return deg+min/100+sec*60/10000;
	}

	public double sexagesimalToSeconds(double dms) {
		// Reads the value from toSexagesimalDms back as arc seconds: 46.18 gives deg 46, min 0 and
		// sec ≈ 18, so 46*3600 + 18*100 ≈ 167400, which equals 46.5*3600.
		int deg = (int)(dms);
		double minfloat = dms-deg;
		int min = (int)((minfloat));
		double sec = minfloat*100 - min*100;
		return (deg*3600 + min*6000 + sec*100);
	}

	public double computeSwissNorthing(double lat, double lon){
		double lat_dms = toSexagesimalDms(lat);
		double long_dms = toSexagesimalDms(lon);

		double phi = sexagesimalToSeconds(lat_dms);
		double lambda = sexagesimalToSeconds(long_dms);

		// Both grid formulas offset the arc-second values by the same constants and scale by
		// 1/10000 before their polynomial, so phi and lambda must be derived identically in each;
		// northing is driven mainly by phi.
		phi = (phi - 169028.66)/10000;
		lambda = (lambda - 26782.5)/10000;

		return (200147.07 + 308807.95 * phi + 3745.25 * pow(lambda,2) + 76.63 * pow(phi,2)
				- 194.56 * pow(lambda,2) * phi + 119.79 * pow(phi,3));
	}
	public double computeSwissEasting(double lat, double lon){
		double lat_dms = toSexagesimalDms(lat);
		double long_dms = toSexagesimalDms(lon);

		double phi = sexagesimalToSeconds(lat_dms);
		double lambda = sexagesimalToSeconds(long_dms);

		phi = (phi - 169028.66)/10000;
		lambda = (lambda - 26782.5)/10000;

		// Easting is driven mainly by lambda, with smaller cross terms in phi.
		return (600072.37 + 211455.93 * lambda - 10938.51 * lambda * phi - 0.36 * lambda * pow(phi,2) - 44.54 * pow(lambda,3));
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Asks for high-accuracy updates about every 5 s, accepted as often as every 1 s, with
		// batching held to 5 s; the first fix is not delayed while waiting for accuracy.
		LocationRequest request = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 5000)
				.setWaitForAccurateLocation(false)
				.setMinUpdateIntervalMillis(1000)
				.setMaxUpdateDelayMillis(5000)
				.build();

		FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);

		// Without fine or coarse location permission neither updates nor the last position are
		// requested, and the user label keeps its previous text.
		if (
				androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						||
						androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED
				) {
			// Updates arrive on the main looper, so updateUserPosition can touch the views
			// directly; getLastLocation fills the label at once and may yield null, which is
			// skipped.
			client.requestLocationUpdates(request, positionListener, Looper.getMainLooper());
			client.getLastLocation().addOnSuccessListener(this, location -> {
				if (location != null) {
					updateUserPosition(location);
				}
			});
		} else {
			return;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Shows grid values for the camera target only when easting lies in 465000–850000 and
		// northing in 55000–315000; outside that box the label reads "n/a".
		double lat = cameraPosition.target.latitude;
		double lon = cameraPosition.target.longitude;
		if (coordSystem.equals("chlv03") || coordSystem.equals("chlv95")) {
			if (computeSwissEasting(lat, lon) < 465000 || computeSwissEasting(lat, lon) > 850000 ||
					computeSwissNorthing(lat, lon) < 55000 || computeSwissNorthing(lat, lon) > 315000) {
				mapPosText.setText("n/a");
			} else {
				if (coordSystem.equals("chlv03")) {
					NumberFormat formatter = new DecimalFormat("0.000"); 
					mapPosText.setText(formatter.format(computeSwissEasting(lat, lon)/1000) + " / " + formatter.format(computeSwissNorthing(lat, lon)/1000));
				} else {
					NumberFormat formatter = new DecimalFormat("0,000,000");
					mapPosText.setText(formatter.format(computeSwissEasting(lat, lon) + 2000000) + " / " + formatter.format(computeSwissNorthing(lat, lon) + 1000000));
				}
			}
		} else if (coordSystem.equals("wgs84")) {
			NumberFormat formatter = new DecimalFormat("0.00000"); 
			mapPosText.setText(formatter.format(lat) + "° N " + formatter.format(lon) + "° E");
		} else if (coordSystem.equals("utm")) {
			mapPosText.setText(SwissCoordinateUtils.toUtm(lat, lon));
		} else {
			mapPosText.setText("n/a");
		}
	}

	public void updateUserPosition(Location location) {

		if (location != null) {
            // Only non-null fixes are kept, so a menu change can re-render the last known
            // position.
            lastLocation = location;
            double lat = location.getLatitude();
			double lon = location.getLongitude();
			if (coordSystem.equals("chlv03") || coordSystem.equals("chlv95")) {
				if (computeSwissEasting(lat, lon) < 465000 || computeSwissEasting(lat, lon) > 850000 ||
						computeSwissNorthing(lat, lon) < 55000 || computeSwissNorthing(lat, lon) > 315000) {
					userPosText.setText("n/a");
				} else {
					if (coordSystem.equals("chlv03")) {
						NumberFormat formatter = new DecimalFormat("0.000"); 
						userPosText.setText(formatter.format(computeSwissEasting(lat, lon)/1000) + " / " + formatter.format(computeSwissNorthing(lat, lon)/1000));
					} else {
						NumberFormat formatter = new DecimalFormat("0,000,000");
						userPosText.setText(formatter.format(computeSwissEasting(lat, lon) + 2000000) + " / " + formatter.format(computeSwissNorthing(lat, lon) + 1000000));
					}
				}
			} else if (coordSystem.equals("wgs84")) {
				NumberFormat formatter = new DecimalFormat("0.00000"); 
				userPosText.setText(formatter.format(lat) + "° N " + formatter.format(lon) + "° E");
			} else if (coordSystem.equals("utm")) {
                userPosText.setText(SwissCoordinateUtils.toUtm(lat, lon));
			} else {
				userPosText.setText("n/a");
			}
            // firstFix stays true while the map is still null, so the first fix after onMapReady
            // does the one initial zoom to level 13.
            if (firstFix && googleMap != null) {
                LatLng position = new LatLng(lat, lon);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13));
                firstFix = false;
            }
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Tries three readings in order and stops at the first hit: a four-digit postal code, grid
		// coordinates typed as digits, then an exact case-insensitive place name.
		boolean found = false;
		
		double lat = 0;
		double lon = 0;
		
		// The static tables are filled on the first submit only.
		if (cityEntries.size() == 0) {
			loadCities();
		}
	
		// Needs exactly four digits in 1000–9999; "0123" fails the range test and falls through to
		// the coordinate parse, where it is too short.
		if (query.length() == 4 && query.matches("[0-9]+")) {
			if (Integer.parseInt(query) >= 1000 && Integer.parseInt(query) <= 9999) {
				// indexOf returns the first row with that postal code, so duplicates resolve to
				// the earliest line of the resource.
				int index = cityPostalCodes.indexOf(query);
				if (index >= 0) {
					found =  true;
					lat = toLatitude(Double.parseDouble(cityEntries.get(index).get("x")), Double.parseDouble(cityEntries.get(index).get("y")));
					lon = toLongitude(Double.parseDouble(cityEntries.get(index).get("x")), Double.parseDouble(cityEntries.get(index).get("y")));
					Toast.makeText(this, cityEntries.get(index).get("city") + "/" + cityEntries.get(index).get("state"), Toast.LENGTH_SHORT).show();
				}
			}
		}
		if (!found) {
			// Separators are stripped, so "600 000 / 200 000", "600'000/200'000" and
			// "600.000,200.000" all reduce to "600000200000".
			String pos = query;
			pos = pos.replaceAll(" ", "");
			pos = pos.replaceAll("/", "");
			pos = pos.replaceAll("\\.", "");
			pos = pos.replaceAll("'","");
			pos = pos.replaceAll(",","");
			
			if (pos.length() >= 5 && pos.matches("[0-9]+")) {
				double x = 0;
				double y = 0;
				// Fourteen digits are read as LV95 with the leading digit of each value dropped,
				// e.g. "26000001200000" gives x 600000 (chars 1–6) and y 200000 (chars 8–13); a
				// leading "1" means northing was typed first.
				if (pos.length() == 14) {
					if (pos.substring(0,1).equals("1")) {
						y = Double.parseDouble(pos.substring(1,7));
						x = Double.parseDouble(pos.substring(8));
					} else {
						x = Double.parseDouble(pos.substring(1,7));
						y = Double.parseDouble(pos.substring(8));
					}
				} else if (pos.length() == 12 || pos.length() == 11) {
					if (pos.substring(0,1).equals("1") || pos.substring(0,1).equals("2")) {
						y = Double.parseDouble(pos.substring(0,6));
						x = Double.parseDouble(pos.substring(6));
					} else {
						x = Double.parseDouble(pos.substring(0,6));
						y = Double.parseDouble(pos.substring(6));
					}
				} else if (pos.length() == 6 || pos.length() == 5) {
					if (pos.substring(0,1).equals("1") || pos.substring(0,1).equals("2")) {
						y = Double.parseDouble(pos.substring(0,3)) * 1000;
						x = Double.parseDouble(pos.substring(3)) * 1000;
					} else {
						x = Double.parseDouble(pos.substring(0,3)) * 1000;
						y = Double.parseDouble(pos.substring(3)) * 1000;
					}
				}
				// Other digit counts (7 to 10, 13, over 14) leave x and y at 0 and fail this test,
				// as does any axis parsed as zero.
				if (x > 0 && y > 0) {
					found = true;
					lat = toLatitude(x, y);
					lon = toLongitude(x, y);
					NumberFormat formatter = new DecimalFormat("0.00000");
					Toast.makeText(this, formatter.format(lat) + "° N " + formatter.format(lon) + "° E", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		if (!found) {
			// Names are stored lowercased, so lowercasing the query makes the match
			// case-insensitive; it must still equal the whole name.
			int index = cityNames.indexOf(query.toLowerCase());
			if (index >= 0) {
				found =  true;
				lat = toLatitude(Double.parseDouble(cityEntries.get(index).get("x")), Double.parseDouble(cityEntries.get(index).get("y")));
				lon = toLongitude(Double.parseDouble(cityEntries.get(index).get("x")), Double.parseDouble(cityEntries.get(index).get("y")));
				Toast.makeText(this, cityEntries.get(index).get("city") + "/" + cityEntries.get(index).get("state"), Toast.LENGTH_SHORT).show();
			}
		}
		
		// On a hit the camera jumps to zoom 13 and the search view is cleared and collapsed;
		// returning false otherwise lets the SearchView apply its default handling.
		if (found) {
			LatLng position = new LatLng(lat, lon);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13));
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	
	void loadCities() {
		String fullData = "";
		try {
	        // Reads the whole raw resource in one read sized by available(), then Base64-decodes
	        // it into text; any exception here is swallowed.
	        InputStream is = this.getResources().openRawResource(R.raw.plzob);
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        fullData = new String(Base64Codec.decode(new String(buffer)));
	    } catch (Exception e) {}
		
		// Only the two lists are cleared; cityEntries is written by key through append below.
		cityPostalCodes.clear();
		cityNames.clear();
		
		String[] entries = fullData.split("\n");
		for (int i=0;i<entries.length;i++) {
			Map<String, String> city = new HashMap<String, String>();
			// Each line holds semicolon-separated fields (name, postal code, state, x, y, in that
			// order), and its row number i becomes the shared index for all three tables.
			String[] values = entries[i].split(";");
			cityNames.add(values[0].toLowerCase());
			cityPostalCodes.add(values[1]);
			
			city.put("city", values[0]);
			city.put("state", values[2]);
			city.put("x", values[3]);
			city.put("y", values[4]);
			cityEntries.append(i, city);
		}
	}
}
