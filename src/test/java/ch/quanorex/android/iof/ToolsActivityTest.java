/*
 * Tests ToolsActivity, which lists tool entries loaded by action=tools requests to a
 * StandInServer. The tests cover showing and reloading the list, reading it from the cache
 * offline, and sending the device position. They also cover the per-screen music and PDF menu
 * items, which activity each tapped row starts, and rows staying usable while a reload is pending.
 * Another test checks that a failed load is fetched again, and that media players are released.
 * Screens are built with tools(), which waits for the load, and driven through ScreenDriver's
 * menu, click, count and last helpers.
 */
package ch.quanorex.android.iof;

import static ch.quanorex.android.iof.ScreenDriver.*;
import static ch.quanorex.android.iof.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.quanorex.android.isdt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

	StandInServer server;

	@Before
	public void start() {
		server = TestServer.start();
		// toolEntries and loadedToolsId are static and outlive activities and tests in the same
		// process; resetting them gives each test a screen with no list held from an earlier one.
		ToolsActivity.toolEntries.clear();
		ToolsActivity.loadedToolsId = "";
	}

	@After
	public void stop() {
		server.stop();
	}

	static ToolsActivity tools(Intent intent) {
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
		// settle waits until the load's progress dialog has closed, so the list adapter is filled
		// before the caller inspects it.
		settle();
		return tools;
	}

	static int icon(ListAdapter rows, int position) {
		// Builds a row view and returns the drawable resource its gfx ImageView was created from,
		// which tells the info, notice and warning icons apart.
		return shadowOf(((ImageView) rows.getView(position, null, null).findViewById(R.id.gfx)).getDrawable()).getCreatedFromResId();
	}

	static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void toolListLoadsFromServerAndCacheAndReloads() {
		Intent intent = ScreenChecks.fromMain("Schweiz");
		ToolsActivity tools = tools(intent);
		ListAdapter rows = tools.getListAdapter();
		assertEquals("Schweiz", tools.getTitle().toString());
		// Fourteen rows, counting section headers; row 0 is the "Hinweise" header, not an entry.
		assertEquals(14, rows.getCount());
		assertEquals("Hinweise", ((TextView) rows.getView(0, null, null).findViewById(R.id.header)).getText().toString());
		assertEquals(R.drawable.table_info, icon(rows, 1));
		assertEquals(R.drawable.table_notice, icon(rows, 2));
		assertEquals(R.drawable.table_warning, icon(rows, 3));
		assertEquals("Bundeshaus", ((TextView) rows.getView(6, null, null).findViewById(R.id.title)).getText().toString());
		// The screen titled "Schweiz" requests its list with tl_type=Suisse.
		assertTrue(last(server, "action=tools").endsWith("action=tools&tl_type=Suisse"));

		// The reload item must send a second action=tools request even though the list is already
		// loaded.
		tools.onOptionsItemSelected(menu(tools).findItem(R.id.menu_reload));
		settle();
		assertEquals(2, count(server, "action=tools"));
		// The same adapter object still reports 14 rows after the reload.
		assertEquals(14, rows.getCount());

		// from the cache: a new screen offline, nothing fetched
		ToolsActivity.toolEntries.clear();
		// With toolEntries cleared and WIFI down, a new screen must fill from the cache; the
		// request count staying at 2 proves nothing was fetched.
		TestServer.network(false);
		assertEquals(14, tools(intent).getListAdapter().getCount());
		assertEquals(2, count(server, "action=tools"));
	}

	@Test
	public void coordsFromThePositionAreSent() {
		// Both location permissions are granted, so the activity may read the simulated position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = TestServer.fix(46.5, 7.25);
		fix.setAltitude(540);
		// simulateLocation hands the fix to the shadowed LocationManager, giving the latitude
		// 46.5, longitude 7.25 and altitude 540 checked below.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		tools(ScreenChecks.fromMain("Grundlagen").putExtra(P + "TOOLSCOORDS", "1"));
		// The coords parameter joins latitude, longitude and altitude with semicolons, the
		// altitude printed as a double, 540.0.
		assertTrue(last(server, "action=tools").endsWith("action=tools&tl_type=Basics&coords=46.5;7.25;540.0"));
	}

	@Test
	public void musicPlaysAndStopsAndPdfOpens() {
		// Every media source is given a 1000 ms duration, so ShadowMediaPlayer accepts any source
		// and can play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ToolsActivity swiss = tools(ScreenChecks.fromMain("Schweiz"));
		Menu menu = menu(swiss);
		assertFalse(menu.findItem(R.id.menu_pdf).isVisible());
		swiss.onOptionsItemSelected(menu.findItem(R.id.menu_music));
		// Choosing the third track in the music dialog starts playback and turns the menu icon
		// into a stop icon; selecting music again stops playback and restores the icon.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(swiss.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_media_stop, shadowOf(menu.findItem(R.id.menu_music).getIcon()).getCreatedFromResId());
		swiss.onOptionsItemSelected(menu.findItem(R.id.menu_music));
		assertFalse(swiss.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_menu_music, shadowOf(menu.findItem(R.id.menu_music).getIcon()).getCreatedFromResId());

		ToolsActivity acronyms = tools(ScreenChecks.fromMain("Abkürzungen"));
		Menu acronymsMenu = menu(acronyms);
		// On this screen music is hidden and PDF is offered, the opposite of the "Schweiz" screen
		// above.
		assertFalse(acronymsMenu.findItem(R.id.menu_music).isVisible());
		acronyms.onOptionsItemSelected(acronymsMenu.findItem(R.id.menu_pdf));
		Intent pdf = shadowOf(acronyms).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), className(pdf));
		assertEquals(R.raw.docs_acronyms_5200202dfi, pdf.getIntExtra(P + "PDF_RES", 0));
		assertEquals("Abkürzungen", pdf.getStringExtra(P + "PDF_TITLE"));
	}

	@Test
	public void tapOpensWhatThePayloadSays() {
		ToolsActivity tools = tools(ScreenChecks.fromMain("Schweiz"));
		String files = server.baseUrl() + "files/";

		Intent gallery = click(tools, tools.getListView(), 5);
		assertEquals(GroupsGalleryActivity.class.getName(), className(gallery));
		// The gallery extra carries media XML whose image, thumb and download URLs point under the
		// server's files/ path.
		assertTrue(gallery.getStringExtra(P + "GROUPSGALLERYIMAGES").startsWith("<media><image>" + files + "red.png</image><thumb>"
				+ files + "red.png</thumb><download>" + files + "red.png</download><grm_file>bild_1.png</grm_file></media>"));

		Intent entry = click(tools, tools.getListView(), 6);
		assertEquals(EntryActivity.class.getName(), className(entry));
		assertTrue(entry.getStringExtra(P + "ENTRYCONTENT").contains("<IMG SRC=\"" + files + "blue.png\" BORDER=0 VSPACE=10 STYLE=\"width:100%;\">"));
		assertTrue(entry.getStringExtra(P + "ENTRYOPTIONS").startsWith("<file>bundeshaus.pdf</file><filelink>" + files + "reglement.pdf</filelink>"));
		// Tapping row 6 starts exactly one activity, so nothing is left in the queue.
		assertNull(shadowOf(tools).getNextStartedActivity());

		Intent player = click(tools, tools.getListView(), 7);
		assertEquals(PlayerActivity.class.getName(), className(player));
		assertTrue(player.getStringExtra(P + "ENTRYOPTIONS").startsWith("<file>hymne.mp3</file>"));

		Intent web = click(tools, tools.getListView(), 8);
		assertEquals(WebActivity.class.getName(), className(web));
		assertEquals(files + "info.html", web.getStringExtra(P + "WEBURL"));
		assertEquals("url", web.getStringExtra(P + "WEBOPTIONS"));

		Intent group = click(tools, tools.getListView(), 10);
		assertEquals(GroupsGroupActivity.class.getName(), className(group));
		assertEquals("10", group.getStringExtra(P + "GROUPSID"));

		Intent nested = click(tools, tools.getListView(), 11);
		assertEquals(ToolsActivity.class.getName(), className(nested));
		assertEquals("Acronyms", nested.getStringExtra(P + "TOOLSID"));

		Intent adt = click(tools, tools.getListView(), 12);
		assertEquals(ADTActivity.class.getName(), className(adt));
		// The ADT screen is built from the tapped row's Intent; it takes its title from it and
		// finishes on the home item.
		ADTActivity adtScreen = Robolectric.buildActivity(ADTActivity.class, adt).setup().get();
		assertEquals("ADT", adtScreen.getTitle().toString());
		shadowOf(adtScreen).clickMenuItem(android.R.id.home);
		assertTrue(adtScreen.isFinishing());

		// Row 13 starts nothing and shows a dialog saying the function is not yet available.
		assertNull(click(tools, tools.getListView(), 13));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Diese Funktion ist noch nicht verfügbar.", shadowOf(notice).getMessage().toString());

		// The nested Intent opens the Acronyms list; its row 1 must start ToolsToolActivity with
		// flags, tool name and a non-empty file.
		ToolsActivity acronyms = tools(nested);
		Intent list = click(acronyms, acronyms.getListView(), 1);
		assertEquals(ToolsToolActivity.class.getName(), className(list));
		assertEquals("si", list.getStringExtra(P + "TOOLSFLAGS"));
		assertEquals("Abkürzungen A-Z", list.getStringExtra(P + "TOOLSTOOL"));
		assertTrue(list.getStringExtra(P + "TOOLSFILE").length() > 0);
	}

	// rows stay usable while a reload waits for the server; a failed first load is fetched again next time
	@Test
	public void reloadKeepsRowsAndFailedLoadIsNotCached() {
		Intent intent = ScreenChecks.fromMain("Schweiz");
		ToolsActivity tools = tools(intent);
		// The reload is triggered while the test holds the server object's lock. Once the second
		// action=tools request is recorded, row 8 must still start WebActivity from the rows shown
		// before.
		synchronized (server) {
			tools.onOptionsItemSelected(menu(tools).findItem(R.id.menu_reload));
			waitFor(() -> count(server, "action=tools") == 2);
			assertEquals(WebActivity.class.getName(), className(click(tools, tools.getListView(), 8)));
		}
		// After the lock is released, settle lets the reload finish before the next part.
		settle();

		Intent basics = ScreenChecks.fromMain("Grundlagen");
		int port = server.port();
		// With the server stopped, the first load of "Grundlagen" fails and the screen shows no
		// rows.
		server.stop();
		assertEquals(0, tools(basics).getListAdapter().getCount());
		// The server is restarted on the same port because iof.server still holds the old base
		// URL.
		server = StandInServer.start(port);
		ToolsActivity.toolEntries.clear();
		// After toolEntries is cleared, a new screen fetches again and gets rows, so the failed
		// load was not kept as an empty list.
		assertTrue(tools(basics).getListAdapter().getCount() > 0);
	}

	// a media file with a web link and no text opens the player alone; players are released
	@Test
	public void mediaWithLinkOpensOnlyThePlayerAndPlayersAreReleased() throws Exception {
		// WIFI is down, so the "Test" list can come only from the private file written below.
		TestServer.network(false);
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("iof_tools_Test.bin", Context.MODE_PRIVATE)) {
			// The tl_file content is one entry with a media file and a link but no text, encoded
			// by StandInServer.encodeToolFile.
			out.write(("<status>1</status><Test><entry><tl_title>Hymne</tl_title><tl_file>" + StandInServer.encodeToolFile(
					"<entry><title>Hymne</title><file>h.mp3</file><link>http://127.0.0.1:9/h.mp3</link></entry>") + "</tl_file></entry></Test>").getBytes());
		}
		ToolsActivity test = tools(ScreenChecks.fromMain("Schweiz").putExtra(P + "TOOLSID", "Test").putExtra(P + "TOOLSRELOAD", "0"));
		assertEquals(PlayerActivity.class.getName(), className(click(test, test.getListView(), 0)));
		assertNull(shadowOf(test).getNextStartedActivity());

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The controller is kept so the activity's lifecycle can later be driven through to
		// destroy.
		org.robolectric.android.controller.ActivityController<ToolsActivity> swiss = Robolectric.buildActivity(ToolsActivity.class, ScreenChecks.fromMain("Schweiz")).setup();
		settle();
		Menu menu = menu(swiss.get());
		swiss.get().onOptionsItemSelected(menu.findItem(R.id.menu_music));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		android.media.MediaPlayer first = swiss.get().mediaPlayer;
		// The first selection stops the playing track; the second opens the dialog again, where
		// item 1 starts another player.
		swiss.get().onOptionsItemSelected(menu.findItem(R.id.menu_music));
		swiss.get().onOptionsItemSelected(menu.findItem(R.id.menu_music));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The player replaced by the new track must have been released, which ShadowMediaPlayer
		// reports as END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// Destroying the screen must release its current player as well.
		swiss.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(swiss.get().mediaPlayer).getState());
	}
}
