/*
 * Robolectric tests of CHMapActivity opened from the start screen's "Karte" entry: own position
 * and map centre in LV03, LV95 and WGS84, the map type choice, the search box, position updates
 * and the permission request. start grants the location permission and sets a last known GPS fix
 * before the screen is built, then runs the main looper so queued callbacks have run. select picks
 * a menu item and returns both position lines as "user | centre".
 */
package ch.quanorex.android.iof;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CHMapActivityTest {

	CHMapActivity map;
	Menu menu;
	/**
	 * The two lines the screen shows: own position and map centre.
	 */
	TextView user, centre;

	// opens the map from its entry on the start screen, with the device's last known fix
	void start(double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider and its last fix are set up before the activity is built, so the screen
		// finds them when it starts.
		shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(GPS_PROVIDER, TestServer.fix(lat, lon));
		map = Robolectric.buildActivity(CHMapActivity.class, ScreenChecks.fromMain("Karte")).setup().get();
		// Runs the main looper's queued work, such as the map and location callbacks.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty popup menu serves as the Menu the screen inflates its options into.
		menu = new PopupMenu(map, null).getMenu();
		map.onCreateOptionsMenu(menu);
		user = map.findViewById(R.id.userPos);
		centre = map.findViewById(R.id.mapPos);
	}

	String select(int item) {
		map.onOptionsItemSelected(menu.findItem(item));
		// Each choice must leave its item checked.
		assertTrue(menu.findItem(item).isChecked());
		return user.getText() + " | " + centre.getText();
	}

	@Test
	public void showsOwnPositionAndMapCentreInEachSystem() {
		// The same point that SwissCoordinateUtilsTest maps to 600.000 / 200.000.
		start(46.95108, 7.43863);
		// the first fix moves the camera there
		assertEquals("600.000 / 200.000 | 600.000 / 200.000", user.getText() + " | " + centre.getText());
		assertEquals("2,600,000 / 1,200,000 | 2,600,000 / 1,200,000", select(R.id.menu_coords_chlv95));
		assertEquals("46.95108° N 7.43863° E | 46.95108° N 7.43863° E", select(R.id.menu_coords_wgs84));
		assertEquals("600.000 / 200.000 | 600.000 / 200.000", select(R.id.menu_coords_chlv03));
	}

	@Test
	public void showsNaOutsideTheSwissGrid() {
		start(48.8566, 2.3522);
		// Outside the grid both Swiss systems show "n/a", while WGS84 still shows degrees.
		assertEquals("n/a | n/a", user.getText() + " | " + centre.getText());
		assertEquals("n/a | n/a", select(R.id.menu_coords_chlv95));
		assertEquals("48.85660° N 2.35220° E | 48.85660° N 2.35220° E", select(R.id.menu_coords_wgs84));
	}

	@Test
	public void changesTheMapType() {
		start(46.95108, 7.43863);
		// each choice is checked in the menu (select checks it)
		for (int type : new int[] { R.id.menu_map_satellite, R.id.menu_map_hybrid, R.id.menu_map_terrain, R.id.menu_map_normal }) {
			select(type);
		}
	}

	@Test
	public void searchMovesTheMapToPostalCodeCoordinatesOrPlace() {
		start(48.8566, 2.3522);
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// Postal codes, LV95 and LV03 pairs in either order, with or without apostrophes or slash,
		// pairs in kilometres and a place name all move the centre; "1247600 2683200" is read
		// northing first and gives 683.200 / 247.600.
		String[][] cases = {{"8001", "683.200 / 247.600"}, {"2'600'000 / 1'200'000", "600.000 / 200.000"},
				{"1247600 2683200", "683.200 / 247.600"}, {"683200/247600", "683.200 / 247.600"},
				{"247'600 / 683'200", "683.200 / 247.600"}, {"717600 95900", "717.600 / 95.900"},
				{"600/200", "600.000 / 200.000"}, {"247.683", "683.000 / 247.000"}, {"717 96", "717.000 / 96.000"},
				{"Lugano", "717.600 / 95.900"}};
		for (String[] c : cases) {
			search.setQuery(c[0], true);
			assertEquals(c[0], c[1], centre.getText().toString());
		}
		// The place search names the matched place as "Lugano/TI".
		assertEquals("Lugano/TI", ShadowToast.getTextOfLatestToast());
		// An unknown place leaves the centre where the last search put it.
		search.setQuery("Atlantis", true);
		assertEquals("717.600 / 95.900", centre.getText().toString());
	}

	@Test
	public void ownPositionFollowsTheDevice() {
		start(46.95108, 7.43863);
		LocationManager manager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// The new fix lies at 700.000 / 100.000.
		shadowOf(manager).simulateLocation(TestServer.fix(46.04413, 8.73050));
		shadowOf(Looper.getMainLooper()).idle();
		// the camera stays where the first fix put it
		assertEquals("700.000 / 100.000 | 600.000 / 200.000", user.getText() + " | " + centre.getText());
	}

	@Test
	public void aFixBeforeTheMapIsReadyIsShown() {
		// Only created, so the map is not ready; the fix must still reach the text.
		map = Robolectric.buildActivity(CHMapActivity.class, ScreenChecks.fromMain("Karte")).create().get();
		map.updateUserPosition(TestServer.fix(46.95108, 7.43863));
		assertEquals("600.000 / 200.000", ((TextView) map.findViewById(R.id.userPos)).getText().toString());
	}

	@Test
	public void asksForTheLocationPermissionWithoutIt() {
		// Both location permissions are denied before the screen is built.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		map = Robolectric.buildActivity(CHMapActivity.class, ScreenChecks.fromMain("Karte")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(map).getLastRequestedPermission());
	}
}
