// Stand-in for Google Play services' LocationRequest, used because the real class needs a device with Google Play services.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static final class Builder {
		public Builder(int priority, long intervalMillis) {
		}

		public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
			return this;
		}

		public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
			return this;
		}

		public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
			return this;
		}

		public LocationRequest build() {
			return new LocationRequest();
		}
	}
}
