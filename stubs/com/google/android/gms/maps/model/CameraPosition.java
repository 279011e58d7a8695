// Stand-in for Google Play services' CameraPosition, used because the real class needs a device with Google Play services.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
