/*
 * Shows an image gallery passed in by Intent as parallel arrays of drawable resource ids: a row of
 * thumbnails plus one large zoomable image. onCreate reads the extras, builds the thumbnail row
 * with createThumbnail (thin dividers between cells), and shows the first image. Tapping a
 * thumbnail re-highlights the row and calls showLargeImage with that thumbnail's index. When the
 * Intent carries a PDF resource id, the options menu shows an item that opens PDFActivity with it.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.quanorex.android.isdt.R;

import com.theappguruz.imagezoom.ImageViewTouch;

public class GalleryActivity extends Activity {
	
	LinearLayout thumbsLayout;
	private ImageViewTouch largeImageView;
	private Bitmap largeBitmap;
	MenuItem pdfMenuItem;

	/**
	 * Pixels per dp, set in onCreate. Every view size here is a dp value multiplied by it, e.g. at
	 * 2 px per dp a 75 dp thumbnail becomes 150 px.
	 */
	float density = 1;
	int[] galleryImages = new int[] {};
	int[] galleryThumbs = new int[] {};
	/**
	 * Zero means no PDF was supplied, and onCreateOptionsMenu then hides the PDF item.
	 */
	int pdfResId = 0;


	/**
	 * Builds a 75 dp square cell holding a 73 dp image over a 2 dp strip, so the two fill the cell
	 * exactly. The same index selects galleryThumbs here and galleryImages on tap, so the two
	 * arrays must line up by position.
	 */
	View createThumbnail(final int index) {		
		final LinearLayout thumb = new LinearLayout(getApplicationContext());
		thumb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		thumb.getLayoutParams().height = (int) (75 * density);
		thumb.getLayoutParams().width = (int) (75 * density);
		thumb.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		thumb.setOrientation(LinearLayout.VERTICAL);
		
		thumb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				for (int a=0; a < thumbsLayout.getChildCount(); a++) {
					// The alpha byte of this colour is zero, so every child, dividers included,
					// becomes fully transparent. This removes the old highlight before the tapped
					// cell is painted opaque.
					thumbsLayout.getChildAt(a).setBackgroundColor(0xde3353);
				}
				
				thumb.setBackgroundColor(0xffde3353);
				
				showLargeImage(index);
			}
		});
		
		// Matches onCreate, which shows image 0 first, so the initial highlight and the large
		// image agree.
		if (index == 0) {
			thumb.setBackgroundColor(0xffde3353);
		}
		
		ImageView ivThumb = new ImageView(getApplicationContext());
		ivThumb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		ivThumb.getLayoutParams().height = (int) (73 * density);
		ivThumb.getLayoutParams().width = (int) (75 * density);
		ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		ivThumb.setImageResource(galleryThumbs[index]);
		thumb.addView(ivThumb);
		
		View shadow = new View(getApplicationContext());
		shadow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 2));
		shadow.getLayoutParams().height = (int) (2 * density);
		shadow.getLayoutParams().width = (int) (75 * density);
    	thumb.addView(shadow);

		return thumb;
	}
	
	/**
	 * Re-decodes the full-size resource on every call and hands the bitmap to the zoom view. Only
	 * the latest bitmap is held in largeBitmap.
	 */
	void showLargeImage(int position) {
    	largeImageView = (ImageViewTouch) findViewById(R.id.ivLargeImageView);
    	largeBitmap = BitmapFactory.decodeResource(getResources(), galleryImages[position]);
    	largeImageView.setImageBitmapReset(largeBitmap, 0, true);
	}
	
	// pdf activity
	public void openPdf() {
		Intent intent = new Intent(this, PDFActivity.class);
		intent.putExtra("ch.quanorex.android.iof.PDF_TITLE", "PDF");
		intent.putExtra("ch.quanorex.android.iof.PDF_RES", pdfResId);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Converting 1 dp yields the px-per-dp factor used for all sizes.
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		
		Intent intent = getIntent();
		galleryImages = intent.getIntArrayExtra("ch.quanorex.android.iof.GALLERYIMAGES");
		galleryThumbs = intent.getIntArrayExtra("ch.quanorex.android.iof.GALLERYTHUMBS");
		String title = intent.getStringExtra("ch.quanorex.android.iof.GALLERYTITLE");
		if (intent.hasExtra("ch.quanorex.android.iof.GALLERYPDF")) {
			pdfResId = intent.getIntExtra("ch.quanorex.android.iof.GALLERYPDF", 0);
		}
		setTitle(title);
		
		thumbsLayout = (LinearLayout) findViewById(R.id.thumbsView);
		
		// A 1 dp divider goes before every cell but the first, so thumbnail i ends up at child
		// index 2i. The click handler recolours all children regardless of kind.
		for (int a=0; a < galleryThumbs.length; a++) {
			if (a > 0) {
				View divider = new View(getApplicationContext());
				divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				divider.getLayoutParams().height = (int) (75 * density);
				divider.getLayoutParams().width = (int) (1 * density);
				thumbsLayout.addView(divider);
			}
			thumbsLayout.addView(createThumbnail(a));
		}
		
		showLargeImage(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_gallery, menu);
		
		pdfMenuItem = menu.findItem(R.id.menu_pdf);
		
		// Both visibility and enabled state follow pdfResId, which onCreate has already set by the
		// time the menu is built.
		if (pdfResId != 0) {
			pdfMenuItem.setVisible(true);
			pdfMenuItem.setEnabled(true);
		} else {
			pdfMenuItem.setVisible(false);
			pdfMenuItem.setEnabled(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

		case R.id.menu_pdf:
			openPdf();
			return true;

        default:
            return super.onOptionsItemSelected(item);
        }
	}

}
