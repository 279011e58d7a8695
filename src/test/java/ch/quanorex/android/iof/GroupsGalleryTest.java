/*
 * Covers the group photo grid and the swipeable slides it opens, both driven by a string of media
 * elements passed in the intent. The grid and paging tests only count entries and check the extras
 * passed on; the download test fetches files from the local test server, compares the saved file
 * byte for byte and then opens it. The last test answers from a raw socket with a response that
 * breaks off, to check that a failed download leaves no file. Background work is awaited with
 * TestServer.waitFor before asserting.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static ch.quanorex.android.iof.ScreenDriver.*;
import static ch.quanorex.android.iof.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import ch.quanorex.android.isdt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GroupsGalleryTest {

	/**
	 * Three media entries, each with an image and a thumbnail address on the loopback host; the
	 * tests check counts and the extras passed on, not the loaded pictures.
	 */
	static final String MEDIA = "<media><image>http://127.0.0.1:9/a.png</image><thumb>http://127.0.0.1:9/ta.png</thumb></media>"
			+ "<media><image>http://127.0.0.1:9/b.png</image><thumb>http://127.0.0.1:9/tb.png</thumb></media>"
			+ "<media><image>http://127.0.0.1:9/c.png</image><thumb>http://127.0.0.1:9/tc.png</thumb></media>";

	@Test
	public void galleryGridShowsThumbnailsAndTapOpensSlides() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupsGalleryActivity.class)
				.putExtra(P + "GROUPSGALLERYTITLE", "Fotos").putExtra(P + "GROUPSGALLERYIMAGES", MEDIA);
		GroupsGalleryActivity gallery = Robolectric.buildActivity(GroupsGalleryActivity.class, intent).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		assertEquals("Fotos", gallery.getTitle().toString());
		assertEquals(3, grid.getAdapter().getCount());
		// Tapping position 1 should start SlidesActivity with the same media string and that
		// position, so the slides open at the tapped picture.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
		Intent slides = shadowOf(gallery).getNextStartedActivity();
		assertEquals(SlidesActivity.class.getName(), slides.getComponent().getClassName());
		assertEquals(MEDIA, slides.getStringExtra(P + "GROUPSGALLERYIMAGES"));
		assertEquals(1, slides.getIntExtra(P + "GROUPSGALLERYPOS", 0));
	}

	@Test
	public void slidesSwipeWithPageTitle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlidesActivity.class)
				.putExtra(P + "GROUPSGALLERYIMAGES", MEDIA).putExtra(P + "GROUPSGALLERYPOS", 1);
		SlidesActivity slides = Robolectric.buildActivity(SlidesActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) slides.findViewById(R.id.pager);
		// The title is the position plus one over the count, so position 1 of 3 gives "2/3".
		assertEquals("2/3", slides.getTitle().toString());
		// ViewPager keeps one page on each side of the current one by default: at position 1 all
		// three pages exist, at position 0 only pages 0 and 1 remain.
		assertEquals(3, pager.getChildCount());
		pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/3", slides.getTitle().toString());
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void slidesSaveTheDownloadAndOpenIt() throws Exception {
		StandInServer server = TestServer.start();
		try {
			String files = server.baseUrl() + "files/";
			// The image and thumbnail point at red.png, but the download element names green.png
			// and grm_file gives gv_2.png, so the checks below prove which element supplies the
			// content and which the saved file name.
			String media = "<media><image>" + files + "red.png</image><thumb>" + files + "red.png</thumb><download>" + files
					+ "green.png</download><grm_file>gv_2.png</grm_file></media>";
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlidesActivity.class).putExtra(P + "GROUPSGALLERYIMAGES", media);
			SlidesActivity slides = Robolectric.buildActivity(SlidesActivity.class, intent).setup().get();
			// The save runs in the background, so the test waits for the toast that reports it
			// before reading the file.
			slides.onOptionsItemSelected(menu(slides).findItem(R.id.menu_download));
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gv_2.png");
			assertEquals("Bild unter Download gespeichert", ShadowToast.getTextOfLatestToast());
			// The saved bytes must equal the file the test server serves for green.png.
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/standin/files/green.png")), Files.readAllBytes(saved.toPath()));
			// Saving alone starts no activity; only the open item below does.
			assertNull(shadowOf(slides).getNextStartedActivity());

			slides.onOptionsItemSelected(menu(slides).findItem(R.id.menu_open));
			// Opening also runs in the background, so the test polls with peek, which leaves the
			// intent in place, and then takes it with get.
			waitFor(() -> shadowOf(slides).peekNextStartedActivity() != null);
			Intent view = shadowOf(slides).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.fromFile(saved), view.getData());
			assertEquals("image/*", view.getType());
		} finally {
			server.stop();
		}
	}

	// a download that breaks off leaves no part of the image behind
	@Test
	public void slidesKeepNoBrokenDownload() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getLocalPort for the
		// image address.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			new Thread(() -> {
				try (java.net.Socket s = socket.accept()) {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					// Skips the request headers, which end at the first empty line.
					while (!in.readLine().isEmpty()) { }
					// In chunked encoding the size is hex, so 1000 announces 4096 bytes, yet only
					// four follow before the socket closes and the body ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\npart".getBytes());
				} catch (java.io.IOException e) { }
			}).start();
			TestServer.network(true);
			String media = "<media><image>http://127.0.0.1:" + socket.getLocalPort() + "/a.png</image><grm_file>cut.png</grm_file></media>";
			SlidesActivity slides = Robolectric.buildActivity(SlidesActivity.class, new Intent(RuntimeEnvironment.getApplication(), SlidesActivity.class)
					.putExtra(P + "GROUPSGALLERYIMAGES", media)).setup().get();
			slides.onOptionsItemSelected(menu(slides).findItem(R.id.menu_download));
			// Any toast marks the end of the attempt; its text is not checked, only that cut.png
			// was not left behind.
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cut.png").exists());
		}
	}
}
