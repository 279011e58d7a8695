// Stand-in for Google Play services' FusedLocationProviderClient, used because the real client needs a device with
// Google Play services: it answers with the newest last known location of Android's enabled location providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {
	private final Context context;

	FusedLocationProviderClient(Context context) {
		this.context = context;
	}

	public Task<Location> getLastLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
		}
		return new Task<Location>(newest);
	}

	// the Android listener that forwards the fixes of the enabled providers to each listener of the app
	private static final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();

	public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		android.location.LocationListener forward = listener::onLocationChanged;
		updates.put(listener, forward);
		for (String provider : manager.getProviders(true)) manager.requestLocationUpdates(provider, 0, 0, forward, looper);
		return new Task<Void>(null);
	}

	public Task<Void> removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = updates.remove(listener);
		if (forward != null) ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
		return new Task<Void>(null);
	}
}
