/*
 * Runs the emergency screen under Robolectric with location permission granted and a shadowed
 * LocationManager, then checks what the screen shows and what it starts. Each test sets the
 * location state it needs before building the activity, because the screen reads the last known
 * fix and the provider state while it is set up. The position test pushes a second fix through the
 * shadow and idles the main looper so the update reaches the views. The other tests follow taps
 * through to the intents they start, including the PDF screen that one row opens.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class EmergencyActivityTest {

	/**
	 * Shadow of the application's LocationManager, fetched again before each test so each test can
	 * set its own fixes and provider states.
	 */
	ShadowLocationManager locations;

	@Before
	public void grantLocation() {
		// Fine and coarse location are both granted before any activity is built, so the screen
		// does not stop at a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Reads the text of the TextView with the given id as a String, so assertions compare plain
	 * strings rather than CharSequence objects.
	 */
	static String text(EmergencyActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsOwnPositionInSwissGridWgs84AndAltitude() {
		Location chiasso = TestServer.fix(45.834, 9.029);
		chiasso.setAltitude(238);
		// The fix is registered as the last known GPS location before the build, so the first
		// layout already shows a position.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, chiasso);
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class, ScreenChecks.fromMain("Notfall")).setup().get();

		// Swiss grid with the 76.63·φ'² northing term
		assertEquals("723.577 / 77.069", text(activity, R.id.textView_coordsch));
		assertEquals("45.83400° N 9.02900° E", text(activity, R.id.textView_coordsint));
		assertEquals("238 m", text(activity, R.id.textView_coordsalt));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_coordsalt).getVisibility());

		// an update without altitude moves the position and hides the altitude rows
		Location bern = TestServer.fix(169028.66 / 3600, 26782.5 / 3600);
		// The update is stamped 60000 ms after the first fix, so it follows it in time.
		bern.setTime(chiasso.getTime() + 60000);
		locations.simulateLocation(bern);
		// Idling the main looper delivers the simulated location to the screen before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("600.072 / 200.147", text(activity, R.id.textView_coordsch));
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_coordsalt).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.view_coordsalt).getVisibility());
	}

	@Test
	public void withLocationOffShowsNoPositionAndOffersTheSettings() {
		// With both the GPS and network providers disabled, the screen has no position to show and
		// opens the "GPS ausgeschaltet" dialog.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class).setup().get();

		assertEquals("n/a", text(activity, R.id.textView_coordsch));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS ausgeschaltet", shadowOf(dialog).getTitle());
		// The positive button should start the system location settings; the looper is idled so
		// the click's work finishes before the started intent is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void dialsTheRowsNumberAndOpensTheChecklistPdf() {
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class).setup().get();

		activity.findViewById(R.id.tableRow_rega).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:1414", dial.getDataString());

		activity.findViewById(R.id.tableRow_unfall1).performClick();
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		// The PDF is passed as a raw resource id in the PDF_RES extra; 0 is the default when the
		// extra is missing, so a missing extra fails the check.
		assertEquals(R.raw.emergency_check1310515d, pdf.getIntExtra("ch.quanorex.android.iof.PDF_RES", 0));
		// The same intent is handed to PDFActivity to check that it takes its title from the
		// document and hides its progress view once set up.
		PDFActivity pdfScreen = Robolectric.buildActivity(PDFActivity.class, pdf).setup().get();
		assertEquals("Checkliste Trp Kö", pdfScreen.getTitle().toString());
		assertEquals(View.GONE, pdfScreen.findViewById(R.id.progress).getVisibility());
	}
}
