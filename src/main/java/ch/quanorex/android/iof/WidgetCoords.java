package ch.quanorex.android.iof;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import ch.quanorex.android.isdt.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class WidgetCoords extends AppWidgetProvider implements LocationListener {

	private LocationManager locationManager;
	private String provider;

	double latitude = 0.0d;
	double longitude = 0.0d;

	/**
	 * Splits decimal degrees into whole degrees plus a minutes part. (int) binds before * 60, so
	 * minutes is 0 for any fraction below 1, and minutes / 100 is integer division, which also
	 * gives 0 here.
	 */
	public double toDegreesMinutes(double val) {
		int degrees = (int) val;
		double frac = val - degrees;
		int minutes = (int) frac * 60;
		double seconds = (frac * 60) - minutes;
		return degrees + (minutes / 100) + ((seconds * 60) / 10000);
	}

	/**
	 * Converts the value from toDegreesMinutes into arc seconds: whole degrees times 3600 plus the
	 * fraction scaled by 10000, as SwissCoordinateUtils.sexagesimalToSeconds does. For 46.5,
	 * toDegreesMinutes gives 46.18, so 165600 plus 1800, which is 46.5 * 3600.
	 */
	public double toSeconds(double val) {
		int degrees = (int) val;
		double frac = val - degrees;
		int minutes = (int) frac;
		double seconds = (frac * 100) - (minutes * 100);
		return (degrees * 3600) + (minutes * 100 * 60) + (seconds * 100);
	}

	/**
	 * Swiss northing in metres from WGS84 latitude and longitude, using the polynomial on u and v
	 * below. Callers divide the result by 1000 to show kilometres.
	 */
	public double toSwissNorthing(double lat, double lon) {
		lat = toDegreesMinutes(lat);
		lon = toDegreesMinutes(lon);
		double latSeconds = toSeconds(lat);
		double lonSeconds = toSeconds(lon);
		// u and v are the shifted latitude and longitude in units of 10000 arc seconds
		double u = (latSeconds - 169028.66) / 10000;
		double v = (lonSeconds - 26782.5) / 10000;
		// The offset 200147.07 is the northing returned when u and v are both zero.
		double northing = 200147.07 + (308807.95 * u) + (3745.25 * v * v) + (76.63 * u * u) - (194.56 * v * v * u) + (119.79 * u * u * u);
		return northing;
	}

	/**
	 * Swiss easting in metres. u and v are built the same way as in toSwissNorthing, so both
	 * results need the same inputs.
	 */
	public double toSwissEasting(double lat, double lon) {
		lat = toDegreesMinutes(lat);
		lon = toDegreesMinutes(lon);
		double latSeconds = toSeconds(lat);
		double lonSeconds = toSeconds(lon);
		double u = (latSeconds - 169028.66) / 10000;
		double v = (lonSeconds - 26782.5) / 10000;
		double easting = 600072.37 + (211455.93 * v) - (10938.51 * v * u) - (0.36 * v * u * u) - (44.54 * v * v * v);
		return easting;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_coords_layout);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetCoords.class));

		for (int widgetId : allWidgetIds) {

			// The whole location lookup runs again for each widget id, and each pass overwrites
			// the shared views object.
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!enabled) {
				views.setTextViewText(R.id.update, "n/a");
				views.setTextViewText(R.id.update2, "n/a");
			} else {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(false);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				provider = locationManager.getBestProvider(criteria, true);
				if (provider == null) {
					views.setTextViewText(R.id.update, "n/a");
					views.setTextViewText(R.id.update2, "n/a");
				} else {
					// Registers this provider as a listener with a 5000 ms minimum interval and a
					// 25 m minimum distance, until the lookup below is done.
					locationManager.requestLocationUpdates(provider, 5000, 25, this);
					Location location = locationManager.getLastKnownLocation(provider);
					// Copies the last known fix into the latitude and longitude fields straight
					// away.
					if (location != null) onLocationChanged(location);
					else {
						views.setTextViewText(R.id.update, "n/a");
						views.setTextViewText(R.id.update2, "n/a");
					}
					// This receiver ends with onUpdate, so its registration must not outlive it.
					locationManager.removeUpdates(this);
				}
			}

			// Zero means no fix, so an exact 0.0 latitude or longitude also shows "n/a". This
			// check overrides the text set in the branches above.
			if (latitude != 0.0 && longitude != 0.0) {
				NumberFormat fEastNorth = new DecimalFormat("0.000");
				views.setTextViewText(R.id.update, fEastNorth.format(toSwissEasting(latitude, longitude) / 1000) + " / " + fEastNorth.format(toSwissNorthing(latitude, longitude) / 1000));
				NumberFormat fLatLng = new DecimalFormat("0.00000");
				views.setTextViewText(R.id.update2, fLatLng.format(latitude) + "° N" + " " + fLatLng.format(longitude) + "° E");
			} else {
				views.setTextViewText(R.id.update, "n/a");
				views.setTextViewText(R.id.update2, "n/a");
			}

			Intent intentUpdate = new Intent(context, WidgetCoords.class);

			intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			// Passes the ids received by onUpdate, not allWidgetIds, so a tap refreshes only the
			// widgets in that broadcast.
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			// Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent,
			// and the last extras written win.
			PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.layout, pendingUpdate);

			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
