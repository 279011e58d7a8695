// Stand-in for Google Play services' LocationServices, used because the real services need a device with Google Play services.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
	public static final Object API = new Object();

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
