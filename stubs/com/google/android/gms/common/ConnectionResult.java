// Stand-in for Google Play services' ConnectionResult, used because the real class needs a device with Google Play services.
package com.google.android.gms.common;

public final class ConnectionResult {
}
