/*
 * Checks two parts of CmdStore: the colour of the time label on a map symbol, and the request
 * queue it sends to the server. The marker test renders real bitmaps with native graphics and
 * reads back their most common colour. The queue and mail tests log in through CmdSession and
 * inspect what the local server received. There is no shared teardown, so each of these tests
 * stops its server in a finally block.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ch.quanorex.android.isdt.R;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.util.SwissCoordinateUtils;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CmdStoreTest {

	// the colour most pixels of the marker have: the background of its time, the only text shown
	static int timeColour(Bitmap marker) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int best = 0;
		for (int x = 0; x < marker.getWidth(); x++) {
			for (int y = 0; y < marker.getHeight(); y++) {
				// Masking keeps the top four bits of each channel, so the near shades that
				// anti-aliasing adds count as one colour; for example, 0x8034c535 becomes
				// 0x8030c030.
				int c = marker.getPixel(x, y) & 0xf0f0f0f0;
				counts.merge(c, 1, Integer::sum);
				// Colour 0, which is fully transparent black, never wins; best moves to another
				// colour as soon as that colour's count passes the leader's.
				if (c != 0 && (best == 0 || counts.get(c) > counts.get(best))) {
					best = c;
				}
			}
		}
		return best;
	}

	@Test
	public void markerTimeIsGreenRedOrWhiteByAgeAgainstTheTimeoutsAndBlueForPriority() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With a user timeout of 600 s and a list timeout of 3600 s, ages of 60 s, 1200 s and 7200
		// s fall below the first, between the two, and above the second.
		CmdStore.config.put("usertimeout", "600");
		CmdStore.config.put("listtimeout", "3600");
		String recent = SwissCoordinateUtils.formatTimeWithOffset("", -60);
		String hourAgo = SwissCoordinateUtils.formatTimeWithOffset("", -1200);
		String old = SwissCoordinateUtils.formatTimeWithOffset("", -7200);
		assertEquals(0x8030c030, timeColour(CmdStore.createSymbolBitmap(activity, "", recent, "", "timeout", "", false, false, "")));
		assertEquals(0x80c03030, timeColour(CmdStore.createSymbolBitmap(activity, "", hourAgo, "", "timeout", "", false, false, "")));
		assertEquals(0x80f0f0f0, timeColour(CmdStore.createSymbolBitmap(activity, "", old, "", "timeout", "", false, false, "")));
		// a recent update counts, not the first date
		assertEquals(0x8030c030, timeColour(CmdStore.createSymbolBitmap(activity, "", old, "", "timeout", recent, false, false, "")));
		// The priority type gets blue even when the time is old.
		assertEquals(0x800090f0, timeColour(CmdStore.createSymbolBitmap(activity, "", old, "", "priority", "", false, false, "")));
	}

	/**
	 * Counts the requests the server has received that contain the text.
	 */
	static long sent(StandInServer server, String text) {
		return server.requests().stream().filter(r -> r.contains(text)).count();
	}

	@Test
	public void queueSendsEachRequestAndRetriesAFailedOneAfterAPause() throws Exception {
		StandInServer server = CmdSession.login("T7");
		try {
			// a failed request is sent again only after a pause
			CmdStore.queueRequest("?cmdact=attdld&cmdatt_id=999&cmdusr_token=T7");
			CmdStore.sendPendingRequests(false);
			long end = System.currentTimeMillis() + 1000;
			// One second of real time passes without the main looper running, so no retry has
			// happened yet.
			TestServer.waitFor(() -> System.currentTimeMillis() > end);
			assertEquals(1, sent(server, "cmdatt_id=999"));
			// Advancing the main looper by ten seconds runs the delayed retry.
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			TestServer.waitFor(() -> sent(server, "cmdatt_id=999") == 2);
			// Empties the queue so the failing request is not sent again and settle can end.
			ReflectionHelpers.setStaticField(CmdStore.class, "pendingRequests", new java.util.ArrayList<String>());
			CmdSession.settle();
			// a request queued while another is in flight and sent at once (as the mail dialog does) is not lost
			CmdStore.queueRequest("?cmdact=usrlst&cmdusr_token=T7");
			CmdStore.sendPendingRequests(false);
			CmdStore.queueRequest("?cmdact=grplst&cmdusr_token=T7");
			// sendPendingRequests(true) is called while usrlst may still be in flight; the test
			// passes only if grplst still reaches the server.
			CmdStore.sendPendingRequests(true);
			CmdSession.received(server, "cmdact=grplst");
		} finally {
			server.stop();
		}
	}

	@Test
	public void mailTextIsUrlEncodedInTheQuery() throws Exception {
		StandInServer server = CmdSession.login("T7");
		try {
			CmdStore.setToken("T7");
			CmdStore.showMailDialog(Robolectric.buildActivity(Activity.class).setup().get(), "9");
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.subject)).setText("Zeit ~ 10 min"); // Base64 with a '+'
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			CmdSession.received(server, "cmdact=mlssnd");
			String query = server.requests().stream().filter(r -> r.contains("cmdact=mlssnd")).findFirst().get();
			// Takes the value of cmdmls_subject up to the next '&'. It must be URL-decoded before
			// it is Base64-decoded, since URLDecoder reads a raw '+' as a space.
			String subject = query.replaceAll(".*cmdmls_subject=([^&]*).*", "$1");
			assertEquals("Zeit ~ 10 min", new String(Base64.getDecoder().decode(URLDecoder.decode(subject, "UTF-8")), "UTF-8"));
			// The stored mail keeps the plain subject, not its encoded form.
			assertEquals("Zeit ~ 10 min", CmdStore.mails.get(0).get("cmdmls_subject"));
		} finally {
			server.stop();
		}
	}
}
