// Stand-in for Google Play services' BitmapDescriptorFactory, used because the real map needs a device with Google
// Play services (a renderer): it wraps the bitmap, nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
