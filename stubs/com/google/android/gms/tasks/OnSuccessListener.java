// Stand-in for Google Play services' OnSuccessListener, used because the real interface needs a device with Google Play services.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
