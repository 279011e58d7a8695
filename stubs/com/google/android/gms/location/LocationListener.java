// Stand-in for Google Play services' LocationListener, used because the real interface needs a device with Google Play services.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
