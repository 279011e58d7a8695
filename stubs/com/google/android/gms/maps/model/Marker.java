// Stand-in for Google Play services' Marker, used because the real map needs a device with Google Play services
// (a renderer): it keeps where it was added and draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void showInfoWindow() {
	}
}
