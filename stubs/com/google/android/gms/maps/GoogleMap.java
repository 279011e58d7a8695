// Stand-in for Google Play services' GoogleMap, used because the real map needs a device with Google Play services:
// it keeps its camera and listener, and moves when told; map type and markers are not drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
	private OnCameraChangeListener cameraChangeListener;
	private final UiSettings uiSettings = new UiSettings();

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// markers are kept by their caller; nothing is drawn
	public Marker addMarker(MarkerOptions options) {
		return new Marker(options);
	}

	public void clear() {
	}
}
