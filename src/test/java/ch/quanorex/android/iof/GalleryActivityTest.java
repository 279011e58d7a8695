/*
 * Checks the image gallery screen built from the intent the main screen sends for "Galerie".
 * Helpers read the resource behind the large image, a thumbnail's background colour and a freshly
 * filled options menu. One test taps a thumbnail, checks that the large image and the highlight
 * move with it, and follows the PDF menu item; the other removes the PDF extra and checks the item
 * is hidden.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.LinearLayout;

import ch.quanorex.android.isdt.R;

import com.theappguruz.imagezoom.ImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	/**
	 * Robolectric records the resource a bitmap was decoded from, so the large image is compared
	 * by resource id rather than by pixels.
	 */
	static int shownResId(GalleryActivity activity) {
		ImageViewTouch large = (ImageViewTouch) activity.findViewById(R.id.ivLargeImageView);
		return shadowOf(((BitmapDrawable) large.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/**
	 * Thumbnails and dividers alternate in the strip, so child 2·n is thumbnail n, counting from
	 * 0.
	 */
	static int background(LinearLayout thumbs, int child) {
		return ((ColorDrawable) thumbs.getChildAt(child).getBackground()).getColor();
	}

	/**
	 * A RoboMenu is filled by calling onCreateOptionsMenu directly, so item visibility can be read
	 * without an action bar.
	 */
	static Menu optionsMenu(GalleryActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void showsThumbnailsTheTappedImageLargeAndItsPdf() {
		Intent intent = ScreenChecks.fromMain("Galerie");
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		int[] images = intent.getIntArrayExtra("ch.quanorex.android.iof.GALLERYIMAGES");

		assertEquals("Hüte", activity.getTitle().toString());
		LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.thumbsView);
		assertEquals(images.length * 2 - 1, thumbs.getChildCount()); // thumbnails with dividers between
		assertEquals(images[0], shownResId(activity));

		// Children run thumbnail, divider, thumbnail, so indexes 0, 2 and 4 are the first three
		// thumbnails.
		thumbs.getChildAt(4).performClick(); // third thumbnail
		assertEquals(images[2], shownResId(activity));
		assertEquals(0xffde3353, background(thumbs, 4));
		// Shifting right by 24 keeps only the alpha byte; 0 means the first thumbnail's background
		// is now fully transparent.
		assertEquals(0, background(thumbs, 0) >>> 24); // old highlight cleared

		assertTrue(optionsMenu(activity).findItem(R.id.menu_pdf).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_pdf);
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals(R.raw.docs_insignia_5100903dfie, pdf.getIntExtra("ch.quanorex.android.iof.PDF_RES", 0));
	}

	@Test
	public void withoutPdfTheMenuHidesItsItem() {
		Intent intent = ScreenChecks.fromMain("Galerie");
		intent.removeExtra("ch.quanorex.android.iof.GALLERYPDF");
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		assertFalse(optionsMenu(activity).findItem(R.id.menu_pdf).isVisible());
	}
}
