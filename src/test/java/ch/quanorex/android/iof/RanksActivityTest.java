/*
 * Checks RanksActivity under Robolectric. Opened through the start screen's entry, it must show
 * three tabs whose titles are readable. A tap on a hat row must open a dialog with a larger image.
 * The PDF menu item must start PDFActivity with a raw resource, and a title that follows the
 * default locale at the moment of the click.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TableRow;

import ch.quanorex.android.isdt.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RanksActivityTest {

	@Test
	public void showsThreeTabsAndZoomsTheTappedInsignia() {
		// ScreenChecks.fromMain taps the start-screen entry, so the activity receives the Intent a
		// user's tap produces rather than a bare one.
		RanksActivity activity = Robolectric.buildActivity(RanksActivity.class, ScreenChecks.fromMain("Grade und Abzeichen")).setup().get();

		ScreenChecks.assertTabs(activity, "Grade", "Hüte", "Abzeichen");

		// Index 1 is the second tab, titled "Hüte", which holds the hat rows; it is made current
		// before its row is tapped.
		activity.tabs.setCurrentTab(1);
		TableRow row = activity.findViewById(R.id.tableRow_hut_kkdt);
		row.performClick();
		// The dialog's view must be an ImageView; any other view fails the test at the cast.
		ImageView zoom = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(R.drawable.ranks_hut_kkdt, shadowOf(zoom.getDrawable()).getCreatedFromResId());
		// The zoomed drawable must be more than twice the layout width of the row's first child;
		// for example, a 60 px thumbnail needs an intrinsic width above 120 px.
		assertTrue("the zoom shows the insignia larger than the row", zoom.getDrawable().getIntrinsicWidth() > 2 * row.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void menuOpensTheInsigniaPdfTitledInTheDeviceLanguage() {
		RanksActivity activity = Robolectric.buildActivity(RanksActivity.class).setup().get();
		// The default locale is process-wide, so it is saved here and restored in finally to keep
		// later tests from running in French.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.FRENCH);
			// The activity was created before the locale change, yet the French title is expected,
			// so the title must be looked up when the menu item is clicked.
			shadowOf(activity).clickMenuItem(R.id.menu_pdf);
			Intent pdf = shadowOf(activity).getNextStartedActivity();
			assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
			assertEquals(R.raw.docs_insignia_5100903dfie, pdf.getIntExtra("ch.quanorex.android.iof.PDF_RES", 0));
			assertEquals("Insignes de l'Armée suisse", pdf.getStringExtra("ch.quanorex.android.iof.PDF_TITLE"));

			// The same activity, clicked again after switching to German, must now give the German
			// title without being recreated.
			Locale.setDefault(Locale.GERMAN);
			shadowOf(activity).clickMenuItem(R.id.menu_pdf);
			assertEquals("Abzeichen der Schweizer Armee", shadowOf(activity).getNextStartedActivity().getStringExtra("ch.quanorex.android.iof.PDF_TITLE"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
