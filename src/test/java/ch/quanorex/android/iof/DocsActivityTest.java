/*
 * Tests the documents screen: loading the list from the server, searching it, falling back to a
 * cached list without network, downloading a document on tap and opening it, and removing local
 * copies. setUp takes the launch intent of the "Dokumente" menu item from a fresh MainActivity,
 * and clears the static id lists that DocsActivity keeps across screens. open() then waits until
 * three documents are shown.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ch.quanorex.android.isdt.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestServer.ScannerShadow.class)
public class DocsActivityTest {

	StandInServer server;
	Intent intent;

	@Before
	public void setUp() {
		server = TestServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		intent = main.intents.get(main.titles.indexOf("Dokumente"));
		DocsActivity.docIds.clear();
		DocsActivity.filteredIds.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	DocsActivity open() {
		DocsActivity docs = Robolectric.buildActivity(DocsActivity.class, intent).setup().get();
		TestServer.waitFor(() -> DocsActivity.filteredIds.size() == 3);
		return docs;
	}

	/**
	 * Reads one text view, by id, from a freshly built view of the given row.
	 */
	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void theListLoadsSearchesAndShowsTheCacheOffline() {
		DocsActivity docs = open();
		ListView list = docs.findViewById(R.id.listView1);
		// The list request is the last one the server got, ending with action=docs.
		assertTrue(server.requests().get(server.requests().size() - 1).endsWith("&action=docs"));
		assertEquals("Dienstreglement", row(list, 0, R.id.title));
		assertEquals("51.019 • 1 kB", row(list, 0, R.id.description));
		assertEquals("Hinweis", row(list, 2, R.id.title));

		// "MERKBL" leaves one of the three documents, and an empty query brings all of them back.
		docs.onQueryTextSubmit("MERKBL");
		assertEquals(1, list.getAdapter().getCount());
		docs.onQueryTextChange("");
		assertEquals(3, list.getAdapter().getCount());

		// Clearing the static lists and turning the network off makes the new screen read its
		// cache: no request is sent, three rows show, and a toast reports it.
		DocsActivity.docIds.clear();
		DocsActivity.filteredIds.clear();
		TestServer.network(false);
		int asked = server.requests().size();
		docs = Robolectric.buildActivity(DocsActivity.class, intent).setup().get();
		assertEquals(asked, server.requests().size());
		assertEquals(3, ((ListView) docs.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals("Ohne Netzwerkverbindung wird zwischengespeicherte Liste angezeigt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapDownloadsTheDocumentThenOpensIt() {
		File file = new File(MainActivity.getDocumentsDir(), "reglement.pdf");
		file.delete();
		DocsActivity docs = open();
		ListView list = docs.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(0);
		// A tap on a document not yet on the device downloads it with docget and its docid.
		TestServer.waitFor(() -> file.length() > 0);
		assertTrue(server.requests().get(server.requests().size() - 1).endsWith("&action=docget&docid=17"));

		// A second tap finds the file and opens the PDF viewer, titled with the document's name.
		shadowOf(list).performItemClick(0);
		Intent pdf = shadowOf(docs).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("Dienstreglement", pdf.getStringExtra("ch.quanorex.android.iof.PDF_TITLE"));
		shadowOf(list).performItemClick(2);
		// The third row starts no screen.
		assertNull(shadowOf(docs).getNextStartedActivity());
	}

	@Test
	public void deletedAndAllDocumentsLoseTheirLocalCopies() throws Exception {
		File old = new File(MainActivity.getDocumentsDir(), "altes_merkblatt.pdf");
		File kept = new File(MainActivity.getDocumentsDir(), "merkblatt.pdf");
		new FileOutputStream(old).close();
		new FileOutputStream(kept).close();
		DocsActivity docs = open();
		// Loading the list alone removes one local copy while keeping the other.
		assertFalse(old.exists());
		assertTrue(kept.exists());

		shadowOf(docs).clickMenuItem(R.id.menu_delete);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the confirmed delete has finished before the file is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(kept.exists());

		// a reload shows every document again, from the server or offline from the cache
		ListView list = docs.findViewById(R.id.listView1);
		// Each pass narrows the list with a search and expects a reload to show all three
		// documents again, first online and then from the cache.
		for (boolean online : new boolean[] { true, false }) {
			TestServer.network(online);
			docs.onQueryTextSubmit("MERKBL");
			assertEquals(1, list.getAdapter().getCount());
			shadowOf(docs).clickMenuItem(R.id.menu_reload);
			TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
		}
	}
}
