// Stand-in for Google Play services' UiSettings, used because the real class needs a device with Google Play services.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControlsEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
