/*
 * Runs the app under Robolectric as a launcher rather than a check. It starts a StandInServer on
 * the -Dport port and sets iof.server to its base URL, then reports WIFI as connected. It opens
 * MainActivity, or the start-screen entry whose index is given by -Dscreen, built with that
 * entry's Intent. It renders the window into a 480x800 bitmap, saves it as target/screenshot.png,
 * and prints the screen's class, title and visible texts before stopping the server.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start command (see README): runs the app under Robolectric against the stand-in server,
 * launches MainActivity, saves a screenshot to target/screenshot.png and prints the texts shown.
 * -Dscreen=N opens the N-th entry of the start screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start(Integer.getInteger("port", 0));
		System.setProperty("iof.server", server.baseUrl());
		TestServer.network(true);
		// Aligns Android's SystemClock with the host's wall clock, so screens that read the date
		// see today.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			// screen is an index into MainActivity.intents, so -Dscreen=0 opens the first entry; a
			// non-numeric value throws NumberFormatException and an index past the end throws
			// IndexOutOfBoundsException.
			android.content.Intent intent = ((MainActivity) shown).intents.get(Integer.parseInt(screen));
			// The entry's component name is loaded and narrowed to Activity, so Robolectric can
			// build that screen with the same Intent.
			Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(screenClass, intent).setup().get();
		}
		View root = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Fifty rounds of a 100 ms real sleep plus 100 ms of idled main looper give background
		// loads about 5 s to post their results. Each round measures, lays out and draws again, so
		// the saved bitmap shows the last state.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			// Erasing to white before each draw keeps the previous frame from showing through
			// transparent areas.
			bitmap.eraseColor(Color.WHITE);
			root.draw(new Canvas(bitmap));
		}
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\" (server " + server.baseUrl() + ")");
		printTexts(root);
		server.stop();
	}

	/**
	 * Walks the view tree depth-first in child order and prints each visible, non-empty text
	 * indented by two spaces.
	 */
	static void printTexts(View view) {
		// isShown fails for a view that is hidden itself or under a hidden ancestor, so such texts
		// are skipped; buttons and edit fields are TextViews and are printed too.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
