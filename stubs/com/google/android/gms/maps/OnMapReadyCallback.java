// Stand-in for Google Play services' OnMapReadyCallback, used because the real interface needs a device with Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
