/*
 * Robolectric test that puts a WidgetCoords widget on a shadow home screen and checks the text of
 * its two views. The show helper grants fine location permission, enables GPS and gives every
 * provider the same last known location, or null for no fix. It then creates the widget and joins
 * the texts of views update and update2 with " | ". The tests check grid and degree output, "n/a"
 * without a fix, and that the widget leaves no location listener registered.
 */
package ch.quanorex.android.iof;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetCoordsTest {

	// places a widget on the home screen with the given last known position (null: no fix) and reads its two lines
	static String show(Location fix) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
		// Each provider gets the fix, so the widget finds it whichever provider it reads.
		for (String provider : manager.getAllProviders()) shadowOf(manager).setLastKnownLocation(provider, fix);
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetCoords.class, R.layout.widget_coords_layout);
		View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		return ((TextView) view.findViewById(R.id.update)).getText() + " | " + ((TextView) view.findViewById(R.id.update2)).getText();
	}

	@Test
	public void showsThePositionInSwissGridAndWgs84() {
		assertEquals("600.000 / 200.000 | 46.95108° N 7.43863° E", show(TestServer.fix(46.95108, 7.43863)));
		// published check point 46°2'38.87" N 8°43'49.79" E = 699 999.76 / 99 999.97 (northing term 76.63·φ'²)
		assertEquals("700.000 / 100.000 | 46.04413° N 8.73050° E", show(TestServer.fix(46 + 2 / 60.0 + 38.87 / 3600, 8 + 43 / 60.0 + 49.79 / 3600)));
	}

	@Test
	public void leavesNoLocationListenerBehind() {
		show(TestServer.fix(46.95108, 7.43863));
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Checked after show returns, so any listener the widget registered must already be
		// removed.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void showsNaWithoutAFix() {
		assertEquals("n/a | n/a", show(null));
	}
}
