/*
 * Exercises the screens a user reaches from the main menu: the news list, an entry with its action
 * buttons, the PDF viewer, the media player, the web page, and a link opened from a notification.
 * Each test gets a fresh local server and a MainActivity, whose titles and intents lists supply
 * the menu's launch intents. Screens are then built directly from intents with Robolectric.
 * Network loss is simulated with TestServer.network(false) or by stopping the server.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.quanorex.android.isdt.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.ScannerShadow.class)
public class ContentScreensTest {

	StandInServer server;
	/**
	 * Its intents list is paired by index with its titles list, which is how tests find a menu
	 * item's intent.
	 */
	MainActivity main;

	@Before
	public void setUp() {
		server = TestServer.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// NewsActivity keeps its ids and titles in static lists, which would otherwise carry rows
		// over from an earlier test.
		NewsActivity.newsIds.clear();
		NewsActivity.newsTitles.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Builds an entry intent with a fixed title and content and an empty header; options is the
	 * tag string, with tags such as link, file or coords, that decides which buttons act.
	 */
	Intent entry(String options) {
		return new Intent(main, EntryActivity.class).putExtra("ch.quanorex.android.iof.ENTRYTITLE", "Titel")
				.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "").putExtra("ch.quanorex.android.iof.ENTRYCONTENT", "Text")
				.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", options);
	}

	@Test
	public void newsLoadFromTheServerAndATapOpensTheEntry() {
		NewsActivity news = start(NewsActivity.class, main.intents.get(main.titles.indexOf("News")));
		ListView list = news.findViewById(R.id.listView1);
		// The load runs in the background, so the test polls until the adapter holds the server's
		// three news items.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
		assertTrue(server.requests().get(server.requests().size() - 1).contains("action=ping,news"));
		// Ion loads a thumbnail once its row is drawn
		View row = list.getAdapter().getView(0, null, list);
		// The row is measured 480 px wide with any height, laid out and drawn to a bitmap, and
		// that drawing is what sends the image request.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 480, row.getMeasuredHeight());
		row.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 200, android.graphics.Bitmap.Config.ARGB_8888)));
		TestServer.waitFor(() -> server.requests().contains("/files/red.png"));

		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(news).getNextStartedActivity();
		assertEquals(EntryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Webseite überarbeitet", opened.getStringExtra("ch.quanorex.android.iof.ENTRYTITLE"));
		// The entry's options carry the news link as a link tag on the server's address.
		assertEquals("<link>" + server.baseUrl() + "files/info.html</link>", opened.getStringExtra("ch.quanorex.android.iof.ENTRYOPTIONS"));
		String content = opened.getStringExtra("ch.quanorex.android.iof.ENTRYCONTENT");
		// The content holds the image style and no leftover %% markers.
		assertTrue(content, content.contains("max-width:90%;") && !content.contains("%%"));
	}

	@Test
	public void newsKeepTheirListOfflineAndShowANoticeWhenNoneArrive() {
		Intent intent = main.intents.get(main.titles.indexOf("News"));
		NewsActivity news = start(NewsActivity.class, intent);
		TestServer.waitFor(() -> NewsActivity.newsIds.size() == 3);
		// With the network off, a new screen and a reload send nothing, yet still show the three
		// cached items.
		TestServer.network(false);
		int asked = server.requests().size();
		news = start(NewsActivity.class, intent);
		shadowOf(news).clickMenuItem(R.id.menu_reload);
		assertEquals(asked, server.requests().size());
		assertEquals(3, ((ListView) news.findViewById(R.id.listView1)).getAdapter().getCount());

		TestServer.network(true);
		// With the network on but the server gone, the reload fails and the lists are replaced by
		// a single notice title with no id.
		server.stop();
		shadowOf(news).clickMenuItem(R.id.menu_reload);
		ListView list = news.findViewById(R.id.listView1);
		TestServer.waitFor(() -> NewsActivity.newsIds.isEmpty() && NewsActivity.newsTitles.size() == 1);
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(list.getAdapter().getView(0, null, list));
		shadowOf(list).performItemClick(0);
		// Tapping the notice opens nothing.
		assertNull(shadowOf(news).getNextStartedActivity());
	}

	@Test
	public void aReloadChangesTheNewsListsOnlyOnTheUiThread() throws Exception {
		NewsActivity news = start(NewsActivity.class, main.intents.get(main.titles.indexOf("News")));
		TestServer.waitFor(() -> NewsActivity.newsIds.size() == 3);
		server.stop();
		shadowOf(news).clickMenuItem(R.id.menu_reload);
		// Sleeping for up to 2 s (100 × 20 ms) gives the background reload time to run; the test
		// expects the lists to keep three ids until the UI thread applies the result.
		for (int i = 0; i < 100 && NewsActivity.newsIds.size() == 3; i++) {
			Thread.sleep(20);
		}
		assertEquals(3, NewsActivity.newsIds.size());
		TestServer.waitFor(() -> NewsActivity.newsIds.isEmpty());
	}

	@Test
	public void theEntryFileButtonDownloadsTheFileThenOpensIt() {
		// Removes any earlier download so the button must fetch the file.
		new File(MainActivity.getDownloadDir(), "merkblatt.pdf").delete();
		EntryActivity entry = start(EntryActivity.class, entry("<file>merkblatt.pdf</file><filelink>" + server.baseUrl() + "files/merkblatt.pdf</filelink>"));
		View save = entry.findViewById(R.id.saveButton);
		// Save stays disabled until the file is on the device.
		assertFalse(save.isEnabled());
		entry.findViewById(R.id.fileButton).performClick();
		TestServer.waitFor(() -> save.isEnabled());
		Intent pdf = shadowOf(entry).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());

		PDFActivity viewer = start(PDFActivity.class, pdf);
		// After setup the viewer's progress view is gone.
		assertEquals(View.GONE, viewer.findViewById(R.id.progress).getVisibility());

		save.performClick();
		// Save starts an intent whose EXTRA_INTENT is the share itself, with a PDF type and a
		// content: URI.
		Intent share = shadowOf(entry).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", share.getType());
		assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void aDownloadedImageIsOfferedAsAnImage() throws Exception {
		File image = new File(MainActivity.getDownloadDir(), "plan.jpg");
		image.getParentFile().mkdirs();
		// An empty local file and no filelink are enough for the file button to start an intent of
		// type image/jpeg.
		new FileOutputStream(image).close();
		EntryActivity entry = start(EntryActivity.class, entry("<file>plan.jpg</file>"));
		entry.findViewById(R.id.fileButton).performClick();
		TestServer.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
		assertEquals("image/jpeg", shadowOf(entry).getNextStartedActivity().getType());
	}

	@Test
	public void theEntryActionsSendTheirIntents() {
		EntryActivity entry = start(EntryActivity.class, entry("<link>http://example.ch/a</link><email>a@b.ch</email><phone>0311234567</phone>"
				+ "<datestart>202503151900</datestart><dateend>202503152100</dateend><coords>600000/200000</coords>"));
		// There is no file tag, so the file button is drawn at a quarter of full opacity.
		assertEquals(0.25f, entry.findViewById(R.id.fileButton).getAlpha(), 0);
		// The content text sits in a table cell of the HTML loaded into the WebView.
		assertTrue(shadowOf((WebView) entry.findViewById(R.id.webContent)).getLastLoadDataWithBaseURL().data.contains("<TD>Text</TD>"));

		entry.findViewById(R.id.linkButton).performClick();
		Intent web = shadowOf(entry).getNextStartedActivity();
		assertEquals("http://example.ch/a", web.getStringExtra("ch.quanorex.android.iof.WEBURL"));
		entry.findViewById(R.id.emailButton).performClick();
		assertEquals("a@b.ch", shadowOf(entry).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		entry.findViewById(R.id.phoneButton).performClick();
		assertEquals("tel:0311234567", shadowOf(entry).getNextStartedActivity().getDataString());
		entry.findViewById(R.id.dateButton).performClick();
		Intent event = shadowOf(entry).getNextStartedActivity();
		// A start of 19:00 and an end of 21:00 on the same day give an event of 2 × 3600 × 1000 =
		// 7,200,000 ms, and it is not all-day.
		assertEquals(2 * 3600 * 1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertFalse(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
		entry.findViewById(R.id.coordsButton).performClick();
		// The coordinates 600000/200000 become a geo: URI whose latitude starts 46.95.
		assertTrue(shadowOf(entry).getNextStartedActivity().getDataString().startsWith("geo:46.95"));

		WebActivity page = start(WebActivity.class, web);
		WebView view = page.findViewById(R.id.webContent);
		assertEquals("http://example.ch/a", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory("http://example.ch/a");
		shadowOf(view).pushEntryToHistory("http://example.ch/b");
		// With two history entries, the back and forward actions each call the WebView once.
		page.backAction(null);
		page.forwardAction(null);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(1, shadowOf(view).getGoForwardInvocations());
		page.openAction(null);
		// The open action passes the page's URL as the data of the intent it starts.
		assertEquals(Uri.parse("http://example.ch/a"), shadowOf(page).getNextStartedActivity().getData());
	}

	@Test
	public void aMediumOpensThePlayerWhichStreamsIt() {
		String options = "<file>hymne.mp3</file><filelink>" + server.baseUrl() + "files/hymne.mp3</filelink>";
		EntryActivity entry = start(EntryActivity.class, entry(options));
		entry.findViewById(R.id.fileButton).performClick();
		Intent player = shadowOf(entry).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());

		PlayerActivity playing = start(PlayerActivity.class, player);
		VideoView video = playing.findViewById(R.id.videoView);
		// The player streams from the file's link on the server.
		assertEquals(server.baseUrl() + "files/hymne.mp3", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
	}

	@Test
	public void aServerLinkFromANotificationOpensTheWebPage() {
		Intent link = new Intent(main, MainActivity.class).putExtra("ch.quanorex.android.iof.APPACTION", "http://example.ch/n");
		Robolectric.buildActivity(MainActivity.class, link).setup();
		// An APPACTION extra holding an http URL makes the main screen open the web page with that
		// URL.
		main.onNewIntent(link);
		assertEquals("http://example.ch/n", shadowOf(main).getNextStartedActivity().getStringExtra("ch.quanorex.android.iof.WEBURL"));
	}
}
