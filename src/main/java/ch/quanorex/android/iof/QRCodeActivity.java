/*
 * Scans barcodes from the camera preview with ZBar and acts on the decoded text. Frames arrive in
 * previewCallback while an autofocus loop refocuses once a second. The first frame with symbols
 * stops the preview and handles each symbol: group links open GroupsGroupActivity, command links
 * log in or register through CmdStore on a worker thread and then open CMDActivity, VCALENDAR text
 * opens the calendar editor, and any other text is shown on scanButton, which opens it when tapped
 * if it is a web or mail link. Camera setup waits for the camera permission, and the camera is
 * released on every pause and reopened on resume or from the reload menu item.
 */
package ch.quanorex.android.iof;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.quanorex.android.isdt.R;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.TimeZone;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import util.CameraPreview;
import app.util.SwissCoordinateUtils;

public class QRCodeActivity extends Activity {
	/**
	 * Null until the permission is granted, after onPause releases it, or when openCamera could
	 * not open one.
	 */
	private Camera camera;
	private CameraPreview cameraPreview;
	/**
	 * Created together with the camera; runs autoFocusRunnable one second after each focus
	 * attempt.
	 */
	private Handler handler;

	/**
	 * Both strings are read from the launching intent in onCreate and only passed on, unchanged,
	 * by openGroup.
	 */
	String appIofUrl = "";
	String locationLla = "";
	/**
	 * Set when a frame yielded symbols; while true, onResume leaves the camera closed and only
	 * restartScanning resumes the preview.
	 */
	private boolean hasResult = false;
	
	/**
	 * Gates the autofocus loop: cleared on a result or on release, so autoFocusRunnable stops
	 * re-arming focus.
	 */
	private boolean scanning = true;

	/**
	 * Together with autoFocusCallback this forms a loop of autoFocus, callback, a 1000 ms delay
	 * and autoFocus again, for as long as scanning is true.
	 */
	private Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			if (scanning) {
				camera.autoFocus(autoFocusCallback);
			}
		}
	};
	
	/**
	 * Shows the scanning prompt or the raw text of a scan that was not otherwise handled; its
	 * click listener reads that text back.
	 */
	Button scanButton;

	/**
	 * ZBar scanner, configured the same way in onCreate and in onRequestPermissionsResult.
	 */
	ImageScanner scanner;

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// The size is read for every frame so the image matches the buffer the camera just
			// delivered.
			Camera.Size size = cam.getParameters().getPreviewSize();

			// create image
			Image barcode = new Image(size.width, size.height, "Y800");
			// Y800 is 8-bit greyscale: ZBar reads width times height bytes, which in the default
			// NV21 preview format are the luminance plane at the start of the buffer.
			barcode.setData(data);
			// scan image
			int result = scanner.scanImage(barcode);

			// scanImage returns the number of symbols found; zero means nothing happens and the
			// next frame is scanned.
			if (result != 0) {
				scanning = false;
				// The callback is cleared and the preview stopped before the result is handled, so
				// no later frame is scanned while the result is acted on.
				camera.setPreviewCallback(null);
				camera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// Every symbol in the frame is handled, so a frame holding several codes can start
				// several actions.
				for (Symbol sym : syms) {
					hasResult = true;

					String scannedText = sym.getData().toString();

					if (scannedText.indexOf("qr.example/i/g/") >= 0) {
						String[] segments = scannedText.split("/");
						String groupsId = segments[segments.length - 1];
						openGroup(groupsId);
					} else if (scannedText.indexOf("qr.example/i/CMD/l/") >= 0 || scannedText.indexOf("iOf://CMD/l/") >= 0) {
						String[] segments = scannedText.split("/");
						if (scannedText.indexOf("iOf://CMD/l/") >= 0)
							handleCommandToken(segments[4]);
						else
							handleCommandToken(segments[segments.length - 1]);
					} else if (scannedText.indexOf("qr.example/i/CMD/r/") >= 0 || scannedText.indexOf("iOf://CMD/r/") >= 0) {
						// Registration links are split the same way; the id goes to
						// handleScannedCode, which first exchanges it for a login token.
						String[] segments = scannedText.split("/");
						if (scannedText.indexOf("iOf://CMD/r/") >= 0)
							handleScannedCode(segments[4]);
						else
							handleScannedCode(segments[segments.length - 1]);
					} else if (scannedText.indexOf("BEGIN:VCALENDAR") >= 0) {
						// Fields missing from the text stay empty; a key with nothing after its
						// colon is skipped by the length checks below.
						String dtStart, dtEnd, summary, location, description;
						dtStart = dtEnd = summary = location = description = "";

						scannedText = scannedText.replaceAll("\u822b", "\u00e4u");
						
						// Lines are split on \n only, so CRLF text keeps a trailing \r, which the
						// \s* in the date patterns allows; if a key appears twice, the later line
						// wins.
						String[] calLines = scannedText.split("\n");
						for (int i = 0; i < calLines.length; i++) {
							if (calLines[i].startsWith("DTSTART:") && calLines[i].length() > 8)
								dtStart = calLines[i].substring(8);
							if (calLines[i].startsWith("DTEND:") && calLines[i].length() > 6)
								dtEnd = calLines[i].substring(6);
							if (calLines[i].startsWith("SUMMARY:") && calLines[i].length() > 8)
								summary = calLines[i].substring(8);
							if (calLines[i].startsWith("LOCATION:") && calLines[i].length() > 9)
								location = calLines[i].substring(9);
							if (calLines[i].startsWith("DESCRIPTION:") && calLines[i].length() > 12)
								description = calLines[i].substring(12);
						}

						// Without a DTSTART of 8 digits, optionally followed by "T", the time and "Z",
						// or with a DTEND of another form, no event is created and the raw text is
						// shown instead.
						if (dtStart.matches("\\d{8}T?\\d*Z?\\s*") && dtEnd.matches("|\\d{8}T?\\d*Z?\\s*")) {
							// ACTION_EDIT with the event MIME type opens the calendar's event
							// editor with these extras prefilled, leaving the user to save.
							Intent calIntent = new Intent(Intent.ACTION_EDIT);
							calIntent.setType("vnd.android.cursor.item/event");
							calIntent.putExtra("title", summary);
							Calendar beginTime = Calendar.getInstance();
							// Dropping "T" turns "20240131T0930" into "202401310930"; 12 or more
							// characters means date plus hour and minute. A trailing "Z" marks UTC,
							// otherwise times are taken in the device's default zone.
							beginTime.setTimeZone(dtStart.trim().endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
							String dtModifiedStart = dtStart.replace("T", "");
							// A time of fewer than four digits, e.g. "20240131T9" giving
							// "202401319" of length 9, falls back to the date-only branch.
							if (dtModifiedStart.length() >= 12) {
								beginTime.clear();
								// Calendar months are zero-based, hence the - 1; clear() first
								// drops the current time so unset fields become zero, e.g.
								// "20240131" gives midnight on 31 January 2024.
								beginTime.set(
										Integer.parseInt(dtModifiedStart.substring(0, 4)),
										Integer.parseInt(dtModifiedStart.substring(4, 6)) - 1,
										Integer.parseInt(dtModifiedStart.substring(6, 8)),
										Integer.parseInt(dtModifiedStart.substring(8, 10)),
										Integer.parseInt(dtModifiedStart.substring(10, 12)));
								calIntent.putExtra("beginTime", beginTime.getTimeInMillis());
							} else {
								beginTime.clear();
								beginTime.set(
										Integer.parseInt(dtModifiedStart.substring(0, 4)),
										Integer.parseInt(dtModifiedStart.substring(4, 6)) - 1,
										Integer.parseInt(dtModifiedStart.substring(6, 8)));
								calIntent.putExtra("beginTime", beginTime.getTimeInMillis());
							}

							// The same Calendar is reused for the end; the begin time is already
							// in the intent as milliseconds, so overwriting it leaves that extra
							// unchanged.
							String dtModifiedEnd = dtEnd.replace("T", "");
							if (!dtModifiedEnd.equals("")) {
								beginTime.setTimeZone(dtEnd.trim().endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
								// An end with hour and minute makes a timed event; a date-only
								// end, or no end at all, makes an all-day event.
								if (dtModifiedEnd.length() >= 12) {
									beginTime.clear();
									beginTime.set(
											Integer.parseInt(dtModifiedEnd.substring(0, 4)),
											Integer.parseInt(dtModifiedEnd.substring(4, 6)) - 1,
											Integer.parseInt(dtModifiedEnd.substring(6, 8)),
											Integer.parseInt(dtModifiedEnd.substring(8, 10)),
											Integer.parseInt(dtModifiedEnd.substring(10, 12)));
									calIntent.putExtra("endTime", beginTime.getTimeInMillis());
									calIntent.putExtra(Events.ALL_DAY, false);
								} else {
									beginTime.clear();
									beginTime.set(
											Integer.parseInt(dtModifiedEnd.substring(0, 4)),
											Integer.parseInt(dtModifiedEnd.substring(4, 6)) - 1,
											Integer.parseInt(dtModifiedEnd.substring(6, 8)));
									calIntent.putExtra("endTime", beginTime.getTimeInMillis());
									calIntent.putExtra(Events.ALL_DAY, true);
								}
							} else {
								calIntent.putExtra(Events.ALL_DAY, true);
							}
							calIntent.putExtra("eventLocation", location);
							calIntent.putExtra("description", description);

							startActivity(calIntent);
						} else
							scanButton.setText(sym.getData());
					} else {
						// Unrecognised text is only shown; tapping the button opens it if it is a
						// web or mail link.
						scanButton.setText(sym.getData());
					}
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Focus is re-armed one second later whatever the outcome; autoFocusRunnable checks
			// scanning before focusing again.
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};

	static {
		// The native iconv library is loaded once when the class initialises, before any
		// ImageScanner is created.
		System.loadLibrary("iconv");
	}

	public static Camera openCamera() {
		Camera c = null;
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none; an exception from it also yields null.
			c = Camera.open();
		} catch (Exception e) {

		}
		return c;
	}

	private void releaseCamera() {
		if (camera != null) {
			// Scanning is cleared first so a pending autoFocusRunnable does not touch the camera,
			// and the preview callback is removed before release so no frame reaches the scanner
			// afterwards.
			scanning = false;
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Logs in with the token over the network on a new thread, so the preview callback does not
	 * wait for the server. The StrictMode policy is relaxed on that thread to allow it. An empty
	 * token or an empty login reply does nothing.
	 */
	public void handleCommandToken(final String token) {
		if (!token.isEmpty()) {
			new Thread(new Runnable() {
				public void run() {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
			
					String loginXml = CmdStore.login(token, "");
			
					if (!loginXml.equals("")) {
								String cmdAlert = "";
						
								// An alert in usrdat is passed to CMDActivity as an extra and
								// renamed in the stored XML, so <alert>x</alert> is saved as
								// <expired>x</expired>.
								if (SwissCoordinateUtils.extractXmlTag(loginXml, "usrdat").contains("<alert>")) {
									cmdAlert = SwissCoordinateUtils.extractXmlTag(SwissCoordinateUtils.extractXmlTag(loginXml, "usrdat"), "alert");
									loginXml = loginXml.replace("<alert>", "<expired>");
									loginXml = loginXml.replace("</alert>", "</expired>");
								}
						
								// Anmeldung erfolgreich, abspeichern
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QRCodeActivity.this)
										.edit();
								editor.putString("cmd_token", token);
								editor.putString("cmd_cfglst", SwissCoordinateUtils.extractXmlTag(loginXml, "cfglst"));
								editor.putString("cmd_usrdat", SwissCoordinateUtils.extractXmlTag(loginXml, "usrdat"));
								editor.putBoolean("cmd_autoupdate", true);
								// commit() writes synchronously on this worker thread, so the
								// stored login is in place before CMDActivity starts.
								editor.commit();
						
								// The in-memory CmdStore state is set as well as the stored
								// preferences.
								CmdStore.setToken(token);
								CmdStore.setEnabled(true);
						
								Intent cmdintent=new Intent(QRCodeActivity.this, CMDActivity.class);
						
								if (!cmdAlert.equals(""))
									cmdintent.putExtra("ch.quanorex.android.iof.CMDALERT", cmdAlert);
						
								startActivity(cmdintent);
					}
				}
			}).start();
		}
	}

	public void openGroup(String groupsId) {
		// Only the group id comes from the scan; type, name and sub id are empty and reload is
		// "0".
		Intent groupsIntent = new Intent(QRCodeActivity.this, GroupsGroupActivity.class);
		groupsIntent.putExtra("ch.quanorex.android.iof.APPIOFURL", appIofUrl);
		groupsIntent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", "");
		groupsIntent.putExtra("ch.quanorex.android.iof.GROUPSNAME", "");
		groupsIntent.putExtra("ch.quanorex.android.iof.GROUPSID", groupsId);
		groupsIntent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", "");
		groupsIntent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD", "0");
		groupsIntent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
		startActivity(groupsIntent);
	}

	/**
	 * Resumes the preview and the autofocus loop after a result. A camera released when the
	 * screen was left is opened again, with a new preview.
	 */
	public void restartScanning() {
		if (hasResult) {
			hasResult = false;
			scanButton.setText(R.string.qrcode_scanning);
			if (camera == null) {
				reopenCamera();
			}
			// The preview callback was removed when the result was handled, so it is set again
			// before the preview restarts; scanning is set before autoFocus so that the loop
			// continues.
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			scanning = true;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * Registers the scanned id through CmdStore on a new thread. An empty token returned means
	 * nothing further happens.
	 */
	public void handleScannedCode(final String regToken) {
		new Thread(new Runnable() {
			public void run() {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);

				// A non-empty token chains into handleCommandToken, which starts a second thread
				// for the login.
				String token = CmdStore.registerUser(regToken);
				if (!token.equals("")) {
					handleCommandToken(token);
				}
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qrcode);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		final Intent qrCodeIntent = getIntent();
		// Either extra may be absent, leaving the field null; both are only passed on to
		// GroupsGroupActivity.
		appIofUrl = qrCodeIntent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		locationLla = qrCodeIntent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Without the camera permission, setup is deferred: request code 101 is answered in
		// onRequestPermissionsResult, which repeats the setup below, so a change here must be made
		// there as well.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 101);
			return;
		} else {

			handler = new Handler();

			camera = openCamera();

			scanner = new ImageScanner();
			// A density of 3 makes ZBar scan every third pixel row and column, trading
			// thoroughness for speed.
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);

			cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			preview.addView(cameraPreview);

			scanButton = (Button) findViewById(R.id.scanButton);

			scanButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String scanString = scanButton.getText().toString();
					if (scanString.startsWith("'")) {
						scanString = scanString.substring(1);
					}
					if (scanString.endsWith("'")) {
						scanString = scanString.substring(0, scanString.lastIndexOf("'"));
					}

					// Only http, https and mailto text is opened; anything else, including the
					// scanning prompt, does nothing when tapped.
					if (scanString.startsWith("http://") || scanString.startsWith("https://")
							|| scanString.startsWith("mailto:"))
						try {
							Intent intent = Intent.parseUri(scanString, Intent.URI_INTENT_SCHEME);
							// only let the scanned link reach browsable handlers
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							// A #Intent; fragment in the text could set a component or selector;
							// clearing both leaves the system to resolve the intent by its data
							// alone.
							intent.setComponent(null);
							intent.setSelector(null);
							startActivity(intent);
						} catch (URISyntaxException ex) { /* ignore */
						}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_qrcode, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes the screen; the reload item resumes scanning only after a result,
		// as restartScanning checks.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_reload:
				restartScanning();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The camera is released on every pause; onResume reopens it while scanning, after a result
	 * scanning again (restartScanning) does.
	 */
	public void onPause() {
		super.onPause();

		releaseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();

		// cameraPreview is null until setup has run, that is while the permission is still
		// pending, so nothing is reopened then; after a result the camera stays closed until
		// restartScanning.
		if (cameraPreview != null && camera == null && !hasResult) {
			reopenCamera();
			scanning = true;
		}
	}

	/** Opens the camera that onPause released, with a new preview surface for it. */
	void reopenCamera() {
		camera = openCamera();
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		// The preview bound to the released camera is removed first so that only one preview sits
		// in the frame.
		preview.removeView(cameraPreview);
		cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
		preview.addView(cameraPreview);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 101: {
				// An empty grantResults array, as when the request is cancelled, counts as denied,
				// and the screen closes.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The same setup as in onCreate, run once the permission has been granted.
					handler = new Handler();

					camera = openCamera();

					scanner = new ImageScanner();
					scanner.setConfig(0, Config.X_DENSITY, 3);
					scanner.setConfig(0, Config.Y_DENSITY, 3);

					cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
					FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
					preview.addView(cameraPreview);

					scanButton = (Button) findViewById(R.id.scanButton);

					scanButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							String scanString = scanButton.getText().toString();
							if (scanString.startsWith("'")) {
								scanString = scanString.substring(1);
							}
							if (scanString.endsWith("'")) {
								scanString = scanString.substring(0, scanString.lastIndexOf("'"));
							}

							if (scanString.startsWith("http://") || scanString.startsWith("https://")
									|| scanString.startsWith("mailto:"))
								try {
									Intent intent = Intent.parseUri(scanString, Intent.URI_INTENT_SCHEME);
									// only let the scanned link reach browsable handlers
									intent.addCategory(Intent.CATEGORY_BROWSABLE);
									intent.setComponent(null);
									intent.setSelector(null);
									startActivity(intent);
								} catch (URISyntaxException ex) { /* ignore */
								}
						}
					});

				} else {
					finish();
				}
				return;
			}
		}
	}


}
