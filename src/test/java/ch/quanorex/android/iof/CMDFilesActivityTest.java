/*
 * Walks the file browser opened from the map menu. The top level lists a PDF file, with its date,
 * size and type, and a folder. A lowercase search term filters the rows, and a folder opens in a
 * new browser titled with its name. A file row downloads on the first tap and opens in a viewer on
 * the second. The download is checked by the request, by the row icon turning from grey to green,
 * and by the stored file matching the source photo's length.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import ch.quanorex.android.isdt.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CMDFilesActivityTest {

	@Test
	@Config(shadows = TestServer.ScannerShadow.class)
	public void showsFoldersAndFilesWithSizesSearchesOpensAFolderAndDownloadsAndOpensAFile() {
		StandInServer server = CmdSession.login("T7");
		CMDFilesActivity files = CmdSession.open(CmdSession.map().get(), R.id.menu_files, CMDFilesActivity.class);
		ListView rows = files.getListView();
		List<String> top = CmdSession.rows(rows);
		assertTrue(top.toString(), top.size() == 2 && top.get(0).matches("Einsatzbefehl \\| \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d • 1 kB • PDF \\| "));
		assertEquals("Karten | ", top.get(1));
		// A lowercase query still matches the PDF's name, leaving one row, and an empty text
		// change restores the full list.
		files.onQueryTextSubmit("einsatz");
		assertEquals(1, rows.getAdapter().getCount());
		files.onQueryTextChange("");

		CmdSession.tap(rows, "Karten");
		CMDFilesActivity folder = CmdSession.start(files, CMDFilesActivity.class);
		assertEquals("Karten", folder.getTitle().toString());
		rows = folder.getListView();
		assertTrue(CmdSession.rows(rows).get(1).startsWith("Luftbild | "));
		assertEquals(R.drawable.tablecell_grey, CmdSession.image(rows.getAdapter().getView(1, null, rows), R.id.gfx));
		CmdSession.tap(rows, "Luftbild");
		CmdSession.received(server, "cmdact=fildld&cmdfil_id=3&cmdusr_token=T7");
		File photo = new File(MainActivity.getDownloadFolder(), "Luftbild.jpg");
		// Copied into an effectively final local, because the lambda below cannot capture the
		// reassigned rows.
		ListView shown = rows;
		TestServer.waitFor(() -> CmdSession.image(shown.getAdapter().getView(1, null, shown), R.id.gfx) == R.drawable.tablecell_green);
		assertEquals(new File("stubs/standin/files/photo.jpg").length(), photo.length());
		CmdSession.tap(rows, "Luftbild");
		// The second tap on a downloaded file starts ACTION_VIEW on a content Uri from the app's
		// provider.
		Intent view = shadowOf(folder).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://ch.quanorex.android.isdt.provider/files/cmdfiles/Luftbild.jpg", view.getDataString());
		server.stop();
	}
}
