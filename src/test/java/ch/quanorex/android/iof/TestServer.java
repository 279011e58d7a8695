package ch.quanorex.android.iof;

import static org.junit.Assert.fail;

import android.media.MediaScannerConnection;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Starts the stand-in server for a test and points the app at it; waits for background loads. */
final class TestServer {

	static StandInServer start() {
		StandInServer server = StandInServer.start(0);
		System.setProperty("iof.server", server.baseUrl());
		network(true);
		// FileProvider keeps the folders it serves for the process; each test has its own folders
		ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
		return server;
	}

	/** A WIFI network, named as a device names it (the app tests the type name), up or down. */
	static void network(boolean connected) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		for (String name : new String[] {"WIFI", "MOBILE"}) {
			int type = name.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
			NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
					connected && type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", name);
			Shadows.shadowOf(manager).setNetworkInfo(type, info);
			if (type == ConnectivityManager.TYPE_WIFI) {
				Shadows.shadowOf(manager).setActiveNetworkInfo(info);
			}
		}
	}

	/** A position fix of the device's GPS, taken now. */
	static Location fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Idles the main looper until the condition holds (background threads post to it). */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** The media scanner reports every file as scanned at once, as a device does after a while. */
	@Implements(MediaScannerConnection.class)
	public static class ScannerShadow {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				callback.onScanCompleted(path, Uri.fromFile(new File(path)));
			}
		}
	}
}
