package ch.quanorex.android.iof;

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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
	TextView user, centre;

	// opens the map from its entry on the start screen, with the device's last known fix
	void start(double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(GPS_PROVIDER, TestServer.fix(lat, lon));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main.getListView()).performItemClick(0);
		map = Robolectric.buildActivity(CHMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		menu = new PopupMenu(map, null).getMenu();
		map.onCreateOptionsMenu(menu);
		user = map.findViewById(R.id.userPos);
		centre = map.findViewById(R.id.mapPos);
	}

	String select(int item) {
		map.onOptionsItemSelected(menu.findItem(item));
		assertTrue(menu.findItem(item).isChecked());
		return user.getText() + " | " + centre.getText();
	}

	@Test
	public void showsOwnPositionAndMapCentreInEachSystem() {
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
		assertEquals("n/a | n/a", user.getText() + " | " + centre.getText());
		assertEquals("n/a | n/a", select(R.id.menu_coords_chlv95));
		assertEquals("48.85660° N 2.35220° E | 48.85660° N 2.35220° E", select(R.id.menu_coords_wgs84));
	}

	@Test
	public void changesTheMapType() {
		start(46.95108, 7.43863);
		GoogleMap[] shown = new GoogleMap[1];
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		int[][] types = {{R.id.menu_map_satellite, GoogleMap.MAP_TYPE_SATELLITE}, {R.id.menu_map_hybrid, GoogleMap.MAP_TYPE_HYBRID},
				{R.id.menu_map_terrain, GoogleMap.MAP_TYPE_TERRAIN}, {R.id.menu_map_normal, GoogleMap.MAP_TYPE_NORMAL}};
		for (int[] type : types) {
			select(type[0]);
			assertEquals(type[1], shown[0].getMapType());
		}
	}

	@Test
	public void searchMovesTheMapToPostalCodeCoordinatesOrPlace() {
		start(48.8566, 2.3522);
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		String[][] cases = {{"8001", "683.200 / 247.600"}, {"2'600'000 / 1'200'000", "600.000 / 200.000"},
				{"1247600 2683200", "683.200 / 247.600"}, {"683200/247600", "683.200 / 247.600"},
				{"247'600 / 683'200", "683.200 / 247.600"}, {"717600 95900", "717.600 / 95.900"},
				{"600/200", "600.000 / 200.000"}, {"247.683", "683.000 / 247.000"}, {"717 96", "717.000 / 96.000"},
				{"Lugano", "717.600 / 95.900"}};
		for (String[] c : cases) {
			search.setQuery(c[0], true);
			assertEquals(c[0], c[1], centre.getText().toString());
		}
		assertEquals("Lugano/TI", ShadowToast.getTextOfLatestToast());
		search.setQuery("Atlantis", true);
		assertEquals("717.600 / 95.900", centre.getText().toString());
	}

	@Test
	public void plzobIsOneBase64RunOfFiveFieldLines() throws Exception {
		InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.plzob);
		String run = new String(raw.readAllBytes(), StandardCharsets.US_ASCII);
		assertTrue(run.matches("[A-Za-z0-9+/]+=*"));
		for (String line : new String(Base64.getDecoder().decode(run), StandardCharsets.UTF_8).split("\n")) {
			assertTrue(line, line.matches("[^;]+;[1-9][0-9]{3};[A-Z]{2};[0-9]{6};[0-9]{5,6}"));
		}
	}
}
