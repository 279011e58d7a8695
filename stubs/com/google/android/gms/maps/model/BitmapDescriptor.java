// Stand-in for Google Play services' BitmapDescriptor, used because the real map needs a device with Google Play
// services (a renderer): it holds the marker image, nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
