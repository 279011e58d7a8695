package ch.quanorex.android.iof;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.util.SwissCoordinateUtils;
import standin.StandInServer;

/** Test helper for the CMD part: a fresh stand-in with user 7 logged in, the map, waiting for CmdStore. */
final class CmdSession {

	/** Fresh stand-in and CMD state; logged in as user 7 as the QR code login stores it, with the given token. */
	static StandInServer login(String token) {
		ReflectionHelpers.setStaticField(CmdStore.class, "pendingRequests", new ArrayList<String>());
		ReflectionHelpers.setStaticField(CmdStore.class, "busy", false);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		CmdStore.setSessionKey("");
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock: now
		Robolectric.buildActivity(MainActivity.class).setup(); // the app is entered there: its folders
		StandInServer server = TestServer.start();
		String body = CmdStore.login("T7", "");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cmd_token", token)
				.putString("cmd_cfglst", SwissCoordinateUtils.extractXmlTag(body, "cfglst"))
				.putString("cmd_usrdat", SwissCoordinateUtils.extractXmlTag(body, "usrdat")).commit();
		return server;
	}

	/** The map after its first load. */
	static ActivityController<CMDActivity> map() {
		ActivityController<CMDActivity> map = Robolectric.buildActivity(CMDActivity.class).setup();
		TestServer.waitFor(() -> !map.get().markers.isEmpty());
		return map;
	}

	/** Chooses a menu item of the map and starts the screen it opens. */
	static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
		shadowOf(from).clickMenuItem(item);
		return start(from, screen);
	}

	/** Starts the screen the activity has just opened. */
	static <T extends Activity> T start(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits until CmdStore has sent all it queued and the replies are handled. */
	static void settle() {
		TestServer.waitFor(() -> ((List<?>) ReflectionHelpers.getStaticField(CmdStore.class, "pendingRequests")).isEmpty()
				&& !(Boolean) ReflectionHelpers.getStaticField(CmdStore.class, "busy"));
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the stand-in has received a request containing the text, and CmdStore has handled the replies. */
	static void received(StandInServer server, String text) {
		TestServer.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains(text)));
		settle();
	}

	/** The device's last known position. */
	static void position(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
	}

	static Location fix(double lat, double lon) {
		Location fix = TestServer.fix(lat, lon);
		fix.setAltitude(540);
		fix.setAccuracy(12);
		return fix;
	}

	/** Taps the first row of the list showing the text; returns the dialog it opens. */
	static AlertDialog tap(ListView list, String text) {
		int row = 0;
		while (!texts(list.getAdapter().getView(row, null, list)).contains(text)) {
			row++;
		}
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Chooses the item of a dialog's list by its label. */
	static void choose(AlertDialog dialog, String label) {
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(label));
	}

	/** The drawable resource an image view of a row shows. */
	static int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The texts the list shows, row by row. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof android.widget.TextView) {
			sb.append(((android.widget.TextView) v).getText()).append(" | ");
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
