/*
 * Drives the command map activity under Robolectric against a local test server and checks what it
 * does by the requests the server records. Tested behaviour covers markers, menu intents, camera
 * moves, alerts and the position service. Each test stores the server returned by CmdSession.login
 * in the shared field so that the @After method can stop it. The prefix X is prepended to each
 * intent extra key read in these tests.
 */
package ch.quanorex.android.iof;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.SwissCoordinateUtils;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CMDActivityTest {
	static final String X = "ch.quanorex.android.iof.";
	StandInServer server;
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Compares with exact double equality, so each expected value must match the server's
	 * coordinate digit for digit.
	 */
	static boolean hasMarker(CMDActivity map, double lat, double lon) {
		return map.markers.stream().anyMatch(m -> m.getPosition().latitude == lat && m.getPosition().longitude == lon);
	}

	@Test
	public void mapShowsPositionsReportsAndDrawingsAndFetchesNewOnesAfterAPositionUpdate() {
		server = CmdSession.login("T7");
		Intent entry = ScreenChecks.fromMain("CMD");
		// setup() runs create, start and resume. Markers load asynchronously, so the wait below
		// polls until the first batch has arrived before anything is counted.
		CMDActivity map = Robolectric.buildActivity(CMDActivity.class, entry).setup().get();
		TestServer.waitFor(() -> !map.markers.isEmpty());
		CmdSession.settle();
		// The initial load is one combined request for token T7 that lists nine list actions.
		CmdSession.received(server, "/cmd.php?cmdact=symlst,jrtlst,fillst,msgpos,drwlst,mlslst,usrlst,grplst,trklst&cmdusr_token=T7&");
		// 3 users with a position, 2 groups, 2 trackers, 2 reports, 3 drawings
		assertEquals(12, map.markers.size());
		assertTrue(hasMarker(map, 46.951, 7.4386) && hasMarker(map, 46.948, 7.4474) && hasMarker(map, 46.955, 7.435));

		// user 8 sends a report; the position service's next report makes the map fetch the positions
		String query = "?cmdact=usrrep&cmdmsg_coords=46.96,7.45&cmdmsg_symbol=fire&cmdmsg_title=QnJhbmQ=&cmdusr_token=T8";
		// The report is posted straight to the API as another user, signed with cmdhash, the md5
		// hex of the query string. The map therefore only learns of it through its next fetch.
		SwissCoordinateUtils.fetchUrlContent(CmdStore.getApiUrl() + query + "&cmdhash=" + SwissCoordinateUtils.md5Hex(query));
		// A locationupdate message on the CMDServiceReceiver action triggers the refetch. The 12
		// markers plus the new report give 13.
		app.sendBroadcast(new Intent("CMDServiceReceiver").putExtra("message", "locationupdate").putExtra("value", "1700000000"));
		TestServer.waitFor(() -> map.markers.size() == 13);
		assertTrue(hasMarker(map, 46.96, 7.45));
	}

	@Test
	public void menuOpensTheCmdScreensAndNewEntriesAtTheMapCentre() {
		server = CmdSession.login("T7");
		CmdSession.position(46.95, 7.44);
		CMDActivity map = CmdSession.map().get();
		// Moves the camera away from the device position so that the map centre (CMDCOORDS) can be
		// told apart from the device location (LOCATIONLLA).
		map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.9, 7.4), 12));
		// The items and screens arrays are parallel. Indexes 0 to 3 open the list, reports, mails
		// and files; indexes 4 and 5 both open the entry editor.
		int[] items = { R.id.menu_list, R.id.menu_reports, R.id.menu_mails, R.id.menu_files, R.id.menu_newrep, R.id.menu_newdrw };
		List<Class<? extends android.app.Activity>> screens = Arrays.asList(CMDListActivity.class, CMDReportActivity.class, CMDMailsActivity.class,
				CMDFilesActivity.class, CMDEntryActivity.class, CMDEntryActivity.class);
		for (int i = 0; i < items.length; i++) {
			shadowOf(map).clickMenuItem(items[i]);
			Intent intent = shadowOf(map).getNextStartedActivity();
			assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
			// Every screen gets the device position as latitude;longitude;altitude, here with
			// altitude 540.0.
			assertEquals("46.95;7.44;540.0", intent.getStringExtra(X + "LOCATIONLLA"));
			// From index 3 on (files and both new entries), CMDENTRYID is passed empty.
			if (i >= 3) {
				assertEquals("", intent.getStringExtra(X + "CMDENTRYID"));
			}
			// Index 4 is the new report and index 5 the new drawing. Both place the entry at the
			// camera target 46.9,7.4, not at the device position.
			if (i >= 4) {
				assertEquals(i == 4 ? "rep" : "drw", intent.getStringExtra(X + "CMDSYMBOLTYPE"));
				assertEquals("46.9,7.4", intent.getStringExtra(X + "CMDCOORDS"));
			}
			// Each target screen must start from exactly this intent without finishing at once.
			assertFalse(Robolectric.buildActivity(screens.get(i), intent).setup().get().isFinishing());
		}
	}

	@Test
	public void newEntriesStraightAfterOpeningLieAtTheDevicePositionElseAtTheOwnUsers() {
		server = CmdSession.login("T7");
		CMDActivity map = CmdSession.map().get();
		shadowOf(map).clickMenuItem(R.id.menu_newrep);
		// With no device position set, the new report falls back to 46.94809,7.44744 taken from
		// the session data.
		assertEquals("46.94809,7.44744", shadowOf(map).getNextStartedActivity().getStringExtra(X + "CMDCOORDS"));

		CmdSession.position(46.95, 7.44);
		map = CmdSession.map().get();
		shadowOf(map).clickMenuItem(R.id.menu_newdrw);
		// After position(46.95, 7.44) and a freshly built map, the drawing takes the device fix
		// instead.
		assertEquals("46.95,7.44", shadowOf(map).getNextStartedActivity().getStringExtra(X + "CMDCOORDS"));
	}

	@Test
	public void showingAUserOnTheMapFromTheListMovesTheMap() {
		server = CmdSession.login("T7");
		// Kept as a controller so the map can be paused and resumed after the list closes.
		ActivityController<CMDActivity> map = CmdSession.map();
		CMDListActivity list = CmdSession.open(map.get(), R.id.menu_list, CMDListActivity.class);
		// Choosing the show-on-map action finishes the list. The camera move takes effect only
		// when the map resumes, hence the pause().resume() call before the target is checked with
		// zero tolerance.
		CmdSession.choose(CmdSession.tap(list.getListView(), "Beispiel"), "Auf Karte anzeigen");
		assertTrue(list.isFinishing());
		map.pause().resume();
		assertEquals(46.951, map.get().googleMap.getCameraPosition().target.latitude, 0);
		assertEquals(7.4386, map.get().googleMap.getCameraPosition().target.longitude, 0);
	}

	@Test
	public void showsTheLoginAlertAndTheUnreadMailCount() {
		server = CmdSession.login("T7");
		// CMDALERT carries a message that the map shows in a dialog as it opens.
		CMDActivity map = Robolectric.buildActivity(CMDActivity.class,
				new Intent(app, CMDActivity.class).putExtra(X + "CMDALERT", "Zugang läuft ab")).setup().get();
		assertEquals("Zugang läuft ab", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Lets the unread count arrive before the mail label is read.
		CmdSession.settle();
		TextView mails = map.findViewById(R.id.mailsText);
		assertEquals(View.VISIBLE, mails.getVisibility());
		assertEquals("Ungelesene Nachrichten: 1", mails.getText().toString());
	}

	@Test
	public void anUnknownTokenEndsTheCmdSession() {
		server = CmdSession.login("TX");
		CMDActivity map = Robolectric.buildActivity(CMDActivity.class).setup().get();
		// With the unknown token TX, the map finishes itself and shows a toast. It also clears the
		// token from both the default shared preferences and CmdStore.
		TestServer.waitFor(map::isFinishing);
		assertEquals("Die Anmeldung ist nicht mehr gültig.", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("cmd_token"));
		assertEquals("", CmdStore.getToken());
	}

	@Test
	public void serviceReportsThePositionAndPostsTheServersNoticesWhichOpenTheJournal() {
		server = CmdSession.login("T7");
		// Location permissions must be granted before the map is built; otherwise there is no
		// recorded service start to read next.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		CmdSession.map();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(server.baseUrl(), start.getStringExtra(X + "APPAPPSRV"));
		assertEquals("T7", start.getStringExtra(X + "CMDTOKEN"));
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
		// Robolectric does not run started services by itself, so the service is built from the
		// recorded intent and its start command is issued by hand.
		Robolectric.buildService(CMDService.class, start).create().startCommand(0, 1);
		shadowOf(manager).simulateLocation(CmdSession.fix(46.95108, 7.43863));
		// The fix is reported with its altitude 12.0 appended to the coordinates, in a request
		// that combines usrntf and usrpos.
		CmdSession.received(server, "&cmdmsg_coords=46.95108,7.43863,12.0");
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/cmd.php?cmdact=usrntf,usrpos&cmdusr_token=T7&cmdbcn_mm=&cmdmsg_date=")));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is posted asynchronously, once the server has answered with a notice.
		TestServer.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
		Notification notice = shadowOf(notifications).getNotification(0);
		assertEquals("Neuer Auftrag: Lage melden", shadowOf(notice).getContentText());
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		// the app restarted: nothing of the session is left in memory, the login is stored
		CmdStore.setToken("");
		CmdStore.setUserId("");
		// Replaying the notification's saved content intent into MainActivity shows that it
		// forwards straight to the report screen in jrnonly mode, using only the stored login.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		Intent journal = shadowOf(main).getNextStartedActivity();
		assertEquals(CMDReportActivity.class.getName(), journal.getComponent().getClassName());
		assertEquals("jrnonly", journal.getStringExtra(X + "APPACTION"));
		CMDReportActivity entries = Robolectric.buildActivity(CMDReportActivity.class, journal).setup().get();
		// The journal is fetched with jrnlst, and row 1 must contain the notice's entry.
		CmdSession.received(server, "cmdact=jrnlst&cmdusr_token=T7");
		assertTrue(CmdSession.rows(entries.getListView()).toString(), CmdSession.rows(entries.getListView()).get(1).contains("| Lage ruhig |"));
	}
}
