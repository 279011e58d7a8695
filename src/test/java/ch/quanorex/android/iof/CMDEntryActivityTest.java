/*
 * Exercises the entry editor for reports and drawings: creating entries at the map centre,
 * choosing symbols, attaching gallery and camera photos, viewing and downloading attachments, and
 * editing and relocating entries. Each case is checked through the query strings and upload events
 * that the test server records. start logs in with token T7, builds the map and moves its camera,
 * which fixes where new entries are placed. fromReports reaches an existing entry through the
 * report screen. The server and map controller are kept in fields so the @After hook can stop the
 * server.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;

import ch.quanorex.android.isdt.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CMDEntryActivityTest {
	static final String X = "ch.quanorex.android.iof.";
	StandInServer server;
	ActivityController<CMDActivity> map;

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The camera target set here is what a new entry takes as its coordinates, as the request
	 * assertions below check.
	 */
	void start(double lat, double lon) {
		server = CmdSession.login("T7");
		map = CmdSession.map();
		map.get().googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 12));
	}

	// an entry of the report screen's tab, opened in the editor
	CMDEntryActivity fromReports(int tab, String title) {
		// Opens the reports screen from the map menu and switches to the given tab (reports or
		// drawings). It then taps the row with this title and picks the update action; the editor
		// returned is the activity that action started.
		CMDReportActivity rep = CmdSession.open(map.get(), R.id.menu_reports, CMDReportActivity.class);
		rep.findViewById(tab).performClick();
		CmdSession.choose(CmdSession.tap(rep.getListView(), title), "Details/Aktualisieren");
		return CmdSession.start(rep, CMDEntryActivity.class);
	}

	@Test
	public void savesANewReportWithASymbolFromTheChooserPriorityEvaluationAndAGalleryPhoto() throws Exception {
		start(46.96, 7.45);
		CMDEntryActivity entry = CmdSession.open(map.get(), R.id.menu_newrep, CMDEntryActivity.class);
		((EditText) entry.findViewById(R.id.titleEdit)).setText("Wasser");
		((EditText) entry.findViewById(R.id.descEdit)).setText("Keller");
		((Switch) entry.findViewById(R.id.prioSwitch)).setChecked(true);
		((RadioGroup) entry.findViewById(R.id.evalRadio)).check(R.id.evalRadioNeg);
		// the symbol chooser lists the report symbols under their headers and hands the chosen file back
		entry.findViewById(R.id.symbolImage).performClick();
		// Robolectric records the chooser launch but does not run it, so the chooser is built from
		// that intent and its result is handed back with receiveResult.
		Intent choose = shadowOf(entry).getNextStartedActivityForResult().intent;
		CMDSymbolsActivity chooser = Robolectric.buildActivity(CMDSymbolsActivity.class, choose).setup().get();
		assertEquals(Arrays.asList("Ereignis | ", "Brand | ", "Unfall | ", "Lage | ", "Überschwemmung | ", "Information | "),
				CmdSession.rows(chooser.getListView()));
		// Tapping a symbol sets the result and finishes the chooser. Its key, flood, is what the
		// save request later carries.
		CmdSession.tap(chooser.getListView(), "Überschwemmung");
		assertTrue(chooser.isFinishing());
		shadowOf(entry).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		entry.findViewById(R.id.attachmentImage).performClick();
		CmdSession.choose(ShadowAlertDialog.getLatestAlertDialog(), "Bild");
		ContentValues values = new ContentValues(); // a photo in the device's gallery
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		// Inserting into MediaStore yields a content Uri and a DATA path. The test photo is copied
		// to that path so the editor reads real bytes through the picked Uri.
		Uri picked = entry.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor row = entry.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		Files.createDirectories(Paths.get(row.getString(0)).getParent());
		Files.copy(Paths.get("stubs/standin/files/photo.jpg"), Paths.get(row.getString(0)), StandardCopyOption.REPLACE_EXISTING);
		// The next started-for-result intent is the gallery pick, and answering RESULT_OK with the
		// Uri attaches the photo.
		shadowOf(entry).receiveResult(shadowOf(entry).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Saving finishes the editor at once while the upload runs in the background. The test
		// therefore waits for a usrfil event whose name is a 14-digit timestamp plus .jpg.
		shadowOf(entry).clickMenuItem(R.id.menuitem_save);
		assertTrue(entry.isFinishing());
		TestServer.waitFor(() -> server.events().stream().anyMatch(e -> e.matches("usrfil code=\\d+ cmdmsf_id=\\d+ name=\\d{14}.jpg bytes=\\d+")));
		// The regex pins each field: priority 1 from the switch and evaluation -1 from the
		// negative radio button. It also expects the camera target as coordinates, the chosen
		// symbol key, the encoded title and description, ended 0, and a numeric files code that
		// links the upload.
		assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.matches("/cmd.php\\?cmdact=usrrep&cmdmsg_date=\\d{14}&cmdmsg_priority=1"
				+ "&cmdmsg_evaluation=-1&cmdmsg_coords=46.96,7.45&cmdmsg_symbol=flood&cmdmsg_title=V2Fzc2Vy&cmdmsg_message=S2VsbGVy&cmdmsg_ended=0&cmdmsg_files=\\d+&cmdusr_token=T7&.*")));
		CmdSession.settle();
		CMDReportActivity rep = CmdSession.open(map.get(), R.id.menu_reports, CMDReportActivity.class);
		// After settling, the new report heads the list with its title and symbol name.
		assertTrue(CmdSession.rows(rep.getListView()).get(0).startsWith("Wasser | Überschwemmung\n"));
	}

	@Test
	public void uploadsEveryPhotoOfAReport() {
		server = CmdSession.login("T7");
		String photo = new File("stubs/standin/files/photo.jpg").getAbsolutePath();
		// Both attachments share the report code and are queued before uploadReportFiles runs for
		// that code. Each must produce its own usrfil event, so the count is 2.
		CmdStore.addAttachment("rep", photo, "a.jpg", "1700000000");
		CmdStore.addAttachment("rep", photo, "b.jpg", "1700000000");
		CmdStore.uploadReportFiles("1700000000");
		assertEquals(2, server.events().stream().filter(e -> e.matches("usrfil code=1700000000 cmdmsf_id=\\d+ name=[ab].jpg bytes=\\d+")).count());
	}

	@Test
	public void aCameraPhotoAsksForTheCameraThenIsWrittenThroughTheFileProviderAndUploaded() throws Exception {
		start(46.96, 7.45);
		CMDEntryActivity entry = CmdSession.open(map.get(), R.id.menu_newrep, CMDEntryActivity.class);
		((EditText) entry.findViewById(R.id.titleEdit)).setText("Foto");
		entry.findViewById(R.id.attachmentImage).performClick();
		// Without camera permission, choosing the camera only requests it, which Robolectric
		// records as an ACTION_REQUEST_PERMISSIONS activity.
		CmdSession.choose(ShadowAlertDialog.getLatestAlertDialog(), "Kamera");
		assertEquals(android.Manifest.permission.CAMERA, shadowOf(entry).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(entry).getNextStartedActivityForResult().intent.getAction());
		shadowOf(entry.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		// After the grant, the same choice launches the capture intent, whose output is a content
		// Uri.
		entry.findViewById(R.id.attachmentImage).performClick();
		CmdSession.choose(ShadowAlertDialog.getLatestAlertDialog(), "Kamera");
		Intent capture = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
		// cameraImageUri holds the file form of the same target, so the test writes the photo
		// bytes there as a camera would.
		java.io.File photo = new java.io.File(new java.net.URI(entry.cameraImageUri));
		Files.copy(Paths.get("stubs/standin/files/photo.jpg"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result data is null because the camera writes to the output Uri instead of returning
		// it.
		shadowOf(entry).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(entry).clickMenuItem(R.id.menuitem_save);
		// The uploaded file keeps the name of the file the camera wrote.
		TestServer.waitFor(() -> server.events().stream().anyMatch(e -> e.matches("usrfil code=\\d+ cmdmsf_id=\\d+ name=" + photo.getName() + " bytes=\\d+")));
		CmdSession.settle();
	}

	@Test
	@Config(shadows = TestServer.ScannerShadow.class)
	public void showsAReportsThreadAndADrawingsAttachmentsWhichDownloadAndOpen() {
		start(46.95, 7.44);
		CMDEntryActivity report = fromReports(R.id.repButton, "Brand Lagerhalle");
		// A report's thread lists its messages and attachments in order. The second child of
		// attLayout is the photo, and clicking it shows an enlarging dialog.
		String thread = CmdSession.texts(report.findViewById(R.id.attLayout));
		assertTrue(thread, thread.matches(".* \\| Rauchentwicklung sichtbar \\| 20240301093012.jpg \\| 1 kB \\| .* \\| Feuerwehr vor Ort \\| "));
		((LinearLayout) report.findViewById(R.id.attLayout)).getChildAt(1).performClick(); // the photo, enlarged
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		CMDEntryActivity drawing = fromReports(R.id.drwButton, "Sammelplatz Nord");
		LinearLayout attachments = drawing.findViewById(R.id.attLayout);
		// A drawing attachment not yet downloaded shows the download marker. The first click
		// fetches attachment 3, and the marker switches to show once the file is stored.
		assertEquals(R.drawable.marker_download, CmdSession.image(attachments.getChildAt(0), R.id.gfx));
		attachments.getChildAt(0).performClick();
		CmdSession.received(server, "cmdact=attdld&cmdatt_id=3&cmdusr_token=T7");
		TestServer.waitFor(() -> CmdSession.image(attachments.getChildAt(0), R.id.gfx) == R.drawable.marker_show);
		// Once downloaded, the PDF opens in PDFActivity with a file Uri inside the command
		// directory.
		attachments.getChildAt(0).performClick();
		Intent pdf = shadowOf(drawing).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(MainActivity.getCmdDirectory(), "plan.pdf")).toString(), pdf.getStringExtra(X + "PDF_URI"));
		attachments.getChildAt(1).performClick(); // the photo: downloaded, then shown by a viewer for its type
		TestServer.waitFor(() -> CmdSession.image(attachments.getChildAt(1), R.id.gfx) == R.drawable.marker_show);
		attachments.getChildAt(1).performClick();
		assertEquals("image/jpeg", shadowOf(drawing).getNextStartedActivity().getType());
	}

	@Test
	public void createsAndEditsADrawingAndOpensItsLink() {
		start(46.93, 7.43);
		// Created at the camera target 46.93,7.43. The planned radio button is sent as status pl,
		// and the request carries symbol post.
		CMDEntryActivity create = CmdSession.open(map.get(), R.id.menu_newdrw, CMDEntryActivity.class);
		((EditText) create.findViewById(R.id.titleEdit)).setText("Posten");
		((RadioGroup) create.findViewById(R.id.statusRadio)).check(R.id.statusRadioPlaned);
		shadowOf(create).clickMenuItem(R.id.menuitem_save);
		CmdSession.received(server, "&cmddrw_type=symbol&cmddrw_coords=46.93,7.43&cmddrw_symbol=post&cmddrw_title=UG9zdGVu&cmddrw_status=pl&cmdusr_token=T7");

		CMDEntryActivity edit = fromReports(R.id.drwButton, "Sammelplatz Nord");
		// The link row starts an activity with the server base URL plus the entry's relative link
		// in WEBURL.
		edit.findViewById(R.id.urlLayout).performClick();
		assertEquals(server.baseUrl() + "files/info.html", shadowOf(edit).getNextStartedActivity().getStringExtra(X + "WEBURL"));
		shadowOf(edit).clickMenuItem(R.id.menuitem_save);
		((EditText) edit.findViewById(R.id.titleEdit)).setText("Sammelplatz Ost");
		((RadioGroup) edit.findViewById(R.id.statusRadio)).check(R.id.statusRadioEnded);
		// The edit request names drawing 4 and sends the ended status as en. The coordinates stay
		// the stored 46.94000,7.45000 with five decimals rather than the camera target 46.95,7.44.
		shadowOf(edit).clickMenuItem(R.id.menuitem_save);
		CmdSession.received(server, "cmdact=usrdrw&cmddrw_id=4&");
		CmdSession.received(server, "&cmddrw_type=symbol&cmddrw_coords=46.94000,7.45000&cmddrw_symbol=meeting&cmddrw_title=U2FtbWVscGxhdHogT3N0&cmddrw_status=en&cmddrw_deleted=0&");
	}

	@Test
	public void coordinateButtonHandsOverToTheMapAndTheEditResumesWithThePickedCentre() {
		start(46.95, 7.44);
		CMDEntryActivity report = fromReports(R.id.repButton, "Brand Lagerhalle");
		shadowOf(report).clickMenuItem(R.id.menuitem_save);
		// Tapping the coordinate field finishes the editor and hands over to the map. On resume
		// the map shows its pick layout (visibility 0, which is VISIBLE).
		report.findViewById(R.id.coordsEdit).performClick();
		assertTrue(report.isFinishing());
		map.pause().resume();
		assertEquals(0, map.get().findViewById(R.id.pickLayout).getVisibility());
		map.get().googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.97, 7.46), 12));
		// The pick button restarts the editor with the current camera target. Saving then updates
		// report 31 with 46.97,7.46 and its unchanged title, whose trailing = signs are
		// URL-encoded as %3D.
		map.get().findViewById(R.id.pickButton).performClick();
		CMDEntryActivity resumed = CmdSession.start(map.get(), CMDEntryActivity.class);
		shadowOf(resumed).clickMenuItem(R.id.menuitem_save);
		CmdSession.received(server, "cmdact=usrrep&cmdmsg_id=31&");
		CmdSession.received(server, "&cmdmsg_coords=46.97,7.46&cmdmsg_symbol=fire&cmdmsg_title=QnJhbmQgTGFnZXJoYWxsZQ%3D%3D&");
	}
}
