/*
 * Tests the QR scanner screen by rendering codes with ZXing into camera preview frames and handing
 * them to the activity's preview callback, with camera permission granted and the test server
 * running. setUp keeps the ActivityController so tests can pause, stop and resume the screen.
 * Results are read as the next started intent, the scan button's text, stored preferences or the
 * server's request log. Login and registration codes go through the server first, so those tests
 * wait for the started intent to appear.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.util.Calendar;
import java.util.TimeZone;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ch.quanorex.android.isdt.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

	StandInServer server;
	ActivityController<QRCodeActivity> controller;
	QRCodeActivity qr;

	@Before
	public void setUp() {
		server = TestServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		controller = Robolectric.buildActivity(QRCodeActivity.class, ScreenChecks.fromMain("QR-Code")).setup();
		qr = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Renders the text as a QR code into the luminance plane of a camera preview frame. */
	void scan(String text) throws Exception {
		// The activity's private camera field is read by reflection; its preview size sets the
		// frame size, so the screen must hold an open camera when scan is called.
		Camera camera = ReflectionHelpers.getField(qr, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is square with a side of three quarters of the preview height, for example 360
		// modules wide for a 480-pixel-high preview.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height * 3 / 4, size.height * 3 / 4);
		// The frame has 3/2 bytes per pixel: the first width × height bytes are luminance and are
		// the only ones written, the rest stay 0.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The code sits in the top-left corner; dark modules become 0 and everything else,
				// including pixels outside the code, 255.
				boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		// The callback is invoked directly, as the camera would invoke it, so no preview hardware
		// is needed.
		qr.previewCallback.onPreviewFrame(frame, camera);
	}

	Intent started() {
		return shadowOf(qr).getNextStartedActivity();
	}

	@Test
	public void aGroupCodeOpensThatGroup() throws Exception {
		// A web address ending in /i/g/10 opens group 10; building the group screen from the
		// intent checks that it sets up.
		scan("https://qr.example/i/g/10");
		Intent group = started();
		assertEquals(GroupsGroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("10", group.getStringExtra("ch.quanorex.android.iof.GROUPSID"));
		Robolectric.buildActivity(GroupsGroupActivity.class, group).setup();
	}

	@Test
	public void aLoginCodeStoresTheTokenAndOpensTheCmdMap() throws Exception {
		// The login code's token is stored and sent to the server to fetch the user data, and the
		// CMD screen starts only after that answer, hence the wait.
		scan("iOf://CMD/l/T7");
		TestServer.waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
		assertEquals(CMDActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("T7", PreferenceManager.getDefaultSharedPreferences(qr).getString("cmd_token", ""));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(qr).getString("cmd_usrdat", "").contains("<cmdusr_id>7</cmdusr_id>"));
		assertTrue(server.requests().get(server.requests().size() - 1).startsWith("/cmd.php?cmdact=cfglst,usrdat&cmdusr_token=T7"));
	}

	@Test
	public void aRegistrationCodeRegistersThenLogsIn() throws Exception {
		scan("https://qr.example/i/CMD/r/REG-NEU");
		TestServer.waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
		assertEquals(CMDActivity.class.getName(), started().getComponent().getClassName());
		// Registration is the second-to-last request, followed by the login; the stored token TNEU
		// differs from the scanned one, so it comes from the server's answer.
		assertTrue(server.requests().get(server.requests().size() - 2).startsWith("/cmd.php?cmdact=usrreg&cmdusa_token=REG-NEU"));
		assertEquals("TNEU", PreferenceManager.getDefaultSharedPreferences(qr).getString("cmd_token", ""));
	}

	@Test
	public void aCalendarCodeOpensAnEvent() throws Exception {
		scan("BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:20250315T190000\nDTEND:20250315T210000\nSUMMARY:GV\nLOCATION:Bern\nEND:VEVENT\nEND:VCALENDAR");
		Intent event = started();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("GV", event.getStringExtra("title"));
		// 19:00 to 21:00 is two hours, 7,200,000 ms; the allDay default of true makes the false
		// check meaningful.
		assertEquals(2 * 3600 * 1000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
		assertFalse(event.getBooleanExtra("allDay", true));
	}

	@Test
	public void plainTextIsShownAndALinkOpensFromTheButton() throws Exception {
		Button button = qr.findViewById(R.id.scanButton);
		scan("Hallo Welt");
		assertEquals("Hallo Welt", button.getText().toString());
		// Plain text gives the button nothing to open, so clicking starts nothing; reload puts the
		// scanning prompt back on the button.
		button.performClick();
		assertNull(started());

		shadowOf(qr).clickMenuItem(R.id.menu_reload);
		assertEquals(qr.getString(R.string.qrcode_scanning), button.getText().toString());
		scan("https://example.ch/info");
		button.performClick();
		Intent link = started();
		assertEquals("https://example.ch/info", link.getDataString());
		// The link opens with the browsable category added.
		assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void scanningAgainAfterLeavingReopensTheCamera() throws Exception {
		scan("iOf://CMD/l/T8");
		TestServer.waitFor(() -> shadowOf(qr).peekNextStartedActivity() != null);
		// Stopping the screen releases the camera; after resuming, reload must open it again and
		// restart the preview so a new scan works.
		controller.pause().stop();
		assertNull(ReflectionHelpers.getField(qr, "camera"));
		controller.start().resume();
		shadowOf(qr).clickMenuItem(R.id.menu_reload);
		Camera camera = ReflectionHelpers.getField(qr, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		scan("Wieder da");
		assertEquals("Wieder da", ((Button) qr.findViewById(R.id.scanButton)).getText().toString());
	}

	@Test
	public void aCalendarCodeReadsUtcTimesAndShowsAnUnreadableDateAsText() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is set to Zurich so that Z-suffixed times read as local time would be
		// off by the zone offset; it is restored in finally so other tests keep their zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
		try {
			scan("BEGIN:VCALENDAR\nDTSTART:20250315T180000Z\nDTEND:20250315T200000Z\nSUMMARY:GV\nEND:VCALENDAR");
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			utc.clear();
			// The expected start is 18:00 built in a UTC calendar, matching the Z-suffixed
			// DTSTART.
			utc.set(2025, Calendar.MARCH, 15, 18, 0);
			Intent event = started();
			assertEquals(utc.getTimeInMillis(), event.getLongExtra("beginTime", 0));
			assertEquals(utc.getTimeInMillis() + 2 * 3600 * 1000L, event.getLongExtra("endTime", 0));
		} finally {
			TimeZone.setDefault(zone);
		}
		shadowOf(qr).clickMenuItem(R.id.menu_reload);
		// A date written with dashes is not read as a date: nothing starts and the raw code text
		// appears on the button.
		String code = "BEGIN:VCALENDAR\nDTSTART:2025-03-01\nSUMMARY:GV\nEND:VCALENDAR";
		scan(code);
		assertNull(started());
		assertEquals(code, ((Button) qr.findViewById(R.id.scanButton)).getText().toString());
	}

	@Test
	public void leavingWhileScanningReopensTheCameraOnReturn() throws Exception {
		// A full leave-and-return cycle without scanning first must still leave the camera ready
		// for the next frame.
		controller.pause().stop().start().resume();
		scan("Wieder da");
		assertEquals("Wieder da", ((Button) qr.findViewById(R.id.scanButton)).getText().toString());
	}
}
