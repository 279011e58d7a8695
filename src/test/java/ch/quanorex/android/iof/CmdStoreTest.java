package ch.quanorex.android.iof;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.util.SwissCoordinateUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CmdStoreTest {

	// the colour most pixels of the marker have: the background of its time, the only text shown
	static int timeColour(Bitmap marker) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int best = 0;
		for (int x = 0; x < marker.getWidth(); x++) {
			for (int y = 0; y < marker.getHeight(); y++) {
				int c = marker.getPixel(x, y) & 0xf0f0f0f0;
				counts.merge(c, 1, Integer::sum);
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
		assertEquals(0x800090f0, timeColour(CmdStore.createSymbolBitmap(activity, "", old, "", "priority", "", false, false, "")));
	}
}
