/*
 * Robolectric unit tests fix the expected output of SwissCoordinateUtils for given inputs: Swiss
 * grid and UTM conversion, coordinate, time and size formatting, tag and text extraction, hashing
 * and HTTP fetching. They also cover Base64Codec, HtmlEntities and a subclass of
 * BaseConstraintLayout. The cases that could hang or need a network peer run on their own threads.
 */
package app.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwissCoordinateUtilsTest {

	// 46°2'38.87" N 8°43'49.79" E, the published test point of the approximate formulas
	static final double LAT = 46 + 2 / 60.0 + 38.87 / 3600, LON = 8 + 43 / 60.0 + 49.79 / 3600;

	@Test
	public void swissGridMatchesThePublishedTestPoint() {
		// The tolerance is one metre on each axis.
		assertEquals(699999.76, SwissCoordinateUtils.computeSwissEasting(LAT, LON), 1.0);
		assertEquals(99999.97, SwissCoordinateUtils.computeSwissNorthing(LAT, LON), 1.0);
		// LV03 is shown in kilometres with three decimals.
		assertEquals("600.000 / 200.000", SwissCoordinateUtils.formatCoordinates(46.95108, 7.43863, "", "chlv03"));
		// With a non-empty third argument the point comes from that "lat;lon" string, so 0, 0
		// still gives Bern; the LV95 thousands separator is turned into ',' before comparing.
		assertEquals("2,600,000 / 1,200,000", SwissCoordinateUtils.formatCoordinates(0, 0, "46.95108;7.43863", "chlv95").replace('\'', ','));
	}

	@Test
	public void outsideTheSwissGridFallsBackToDegreesOrUtm() {
		// A point outside the grid falls back to degrees with five decimals; the replace keeps the
		// check independent of the decimal separator.
		assertEquals("48.85660° N 2.35220° E", SwissCoordinateUtils.formatCoordinates(48.8566, 2.3522, "", "chlv03").replace(',', '.'));
		String utm = SwissCoordinateUtils.toUtm(46.95108, 7.43863);
		// Bern lies in UTM zone 32, band T, with an easting starting at 381 thousand.
		assertTrue(utm, utm.endsWith("(32T)"));
		assertTrue(utm, utm.startsWith("381'"));
		// 78° and 46.9° fall in bands X and T, and 85° gives Z.
		assertEquals("X", SwissCoordinateUtils.latitudeBand(78));
		assertEquals("T", SwissCoordinateUtils.latitudeBand(46.9));
		assertEquals("Z", SwissCoordinateUtils.latitudeBand(85));
	}

	@Test
	public void timestampsAndSizesAreFormatted() {
		// A "yyyyMMddHHmmss" string with "dmyhm" gives day.month.year hour:minute; a date-only
		// string with "dmhm" leaves hour and minute blank; an unknown format gives "".
		assertEquals("15.03.2024 09:30", SwissCoordinateUtils.formatTimestamp("20240315093000", "dmyhm"));
		assertEquals("15.03. :", SwissCoordinateUtils.formatTimestamp("20240315", "dmhm"));
		assertEquals("", SwissCoordinateUtils.formatTimestamp("20240315093000", "other"));
		// Sizes use 1024: 512000 / 1024 = 500 kB, and 786432 / 1048576 = 0.75, shown with one
		// decimal as 0.8 MB.
		assertEquals("500 kB", SwissCoordinateUtils.formatFileSize(512000));
		assertEquals("0.8 MB", SwissCoordinateUtils.formatFileSize(786432));
		// The current time has 14 characters, as long as the input string above.
		assertEquals(14, SwissCoordinateUtils.currentTimeFormatted("").length());
	}

	@Test
	public void tagsAndSeparatorsAreExtracted() {
		// The first match wins; an unclosed tag, or a closing tag before the opening one, gives
		// "".
		assertEquals("b", SwissCoordinateUtils.extractXmlTag("<a>b</a><a>c</a>", "a"));
		assertEquals("", SwissCoordinateUtils.extractXmlTag("<a>b", "a"));
		assertEquals("", SwissCoordinateUtils.extractXmlTag("</a><a>", "a"));
		// The end marker is searched for after the start marker, so the leading "]" is skipped.
		assertEquals("y", SwissCoordinateUtils.extractBetween("]x[y]", "[", "]"));
		// Matches may overlap: "aa" is found at 0 and at 1 in "aaa".
		assertEquals(2, SwissCoordinateUtils.countOccurrences("aaa", "aa"));
		assertEquals("1C1DB779DDC080A8606FF377AD9CB38", SwissCoordinateUtils.md5Hex("?cmdact=usrlst&cmdusr_token=T0"));
	}

	@Test
	public void base64AndTheSwappedVariantDecode() {
		// Standard Base64 with '=' padding over the UTF-8 bytes, in which ä takes two bytes.
		assertEquals("SGFsbG8gw6Q=", Base64Codec.encode("Hallo ä".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		assertEquals("Hallo ä", new String(Base64Codec.decode("SGFsbG8gw6Q="), java.nio.charset.StandardCharsets.UTF_8));
		assertEquals("<entry><title>Test</title><text>Hallo</text></entry>",
				new String(Base64Codec.decodeToolFile("PGVuaHJ5Pjx0dXRsZT5UZXN0PC90dXRsZT48aGV4aD5IYWxsbzwvaGV4aD48L2VuaHJ5Pg==")));
	}

	@Test
	public void htmlEntitiesEscapeAndUnescape() {
		// escapeAll also turns ä into its named entity, escapeBasic leaves the angle brackets
		// alone, and unescape reads both named and numeric entities.
		assertEquals("&lt;b&gt; &auml; &amp;", HtmlEntities.escapeAll("<b> ä &"));
		assertEquals("<b> ä", HtmlEntities.escapeBasic("<b> ä").replace("&auml;", "ä"));
		assertEquals("<b> ä & é", HtmlEntities.unescape("&lt;b&gt; &auml; &amp; &#233;"));
	}

	@Test
	public void anEmptyNeedleCountsEachPositionOnce() throws Exception {
		// count starts at -1 and the call runs on a daemon thread with a five-second join, so a
		// call that never returns fails the assertion instead of hanging the run; an empty needle
		// matches at each of the four positions 0 to 3 of "abc".
		int[] count = {-1};
		Thread counting = new Thread(() -> count[0] = SwissCoordinateUtils.countOccurrences("abc", ""));
		counting.setDaemon(true);
		counting.start();
		counting.join(5000);
		assertEquals(4, count[0]);
	}

	@Test
	public void theHashCoversEveryByteOfAnUmlaut() {
		// The input holds characters that take two bytes each in UTF-8.
		assertEquals("A13F9F2C3990C668C19793D48C31801F", SwissCoordinateUtils.md5Hex("?cmdmsg_text=Grüße"));
	}

	@Test
	public void aReplyCutOffMidBodyIsNotReturned() throws Exception {
		// The server on a free port announces a chunk of 0x10 = 16 bytes, sends only 8 and closes,
		// and fetchUrlContent must then return "".
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			new Thread(() -> {
				try (java.net.Socket s = socket.accept()) {
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n<cmd>cut".getBytes());
				} catch (java.io.IOException e) {
				}
			}).start();
			assertEquals("", SwissCoordinateUtils.fetchUrlContent("http://127.0.0.1:" + socket.getLocalPort() + "/"));
		}
	}

	@Test
	public void aLayoutBuiltOnTheBaseHasItsContext() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The anonymous subclass supplies the five nested-scroll methods; the check is that the
		// constructor keeps the given context.
		app.widget.BaseConstraintLayout layout = new app.widget.BaseConstraintLayout(context) {
			public boolean onStartNestedScroll(android.view.View c, android.view.View t, int axes, int type) { return false; }
			public void onNestedScrollAccepted(android.view.View c, android.view.View t, int axes, int type) {}
			public void onStopNestedScroll(android.view.View t, int type) {}
			public void onNestedScroll(android.view.View t, int dx, int dy, int ux, int uy, int type) {}
			public void onNestedPreScroll(android.view.View t, int dx, int dy, int[] consumed, int type) {}
		};
		assertSame(context, layout.getContext());
	}
}
