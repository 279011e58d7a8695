/*
 * Shows a grid of thumbnails for one media gallery, whose entries arrive in an Intent extra as an
 * XML-like string of media elements. onCreate splits that string into parallel arrays of image
 * URLs, thumbnail URLs, download URLs and file names. It then attaches ThumbnailAdapter, which
 * makes each cell 80 dp square and loads thumbUrls by position. Tapping a cell opens
 * SlidesActivity with the raw gallery string and the tapped position.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ch.quanorex.android.isdt.R;

import com.koushikdutta.ion.Ion;

import app.util.SwissCoordinateUtils;

public class GroupsGalleryActivity extends Activity {

	/**
	 * Pixels per dp, set in onCreate before the grid adapter is attached. At 2 px per dp, for
	 * example, each cell is 160 px square.
	 */
	float pixelsPerDp = 1;

	String appUrl = "";
	String groupsType = "";
	String groupsName = "";
	String groupsId = "";
	String galleryTitle = "";
	String galleryImages = "";
	String[] fileNames = new String[] {};
	String[] imageUrls = new String[] {};
	String[] thumbUrls = new String[] {};
	String[] downloadUrls = new String[] {};
	String toolsId = "";
	String toolsName = "";
	String locationLla = "";

	private ThumbnailAdapter thumbAdapter;

	/**
	 * Its count is thumbUrls.length, so the grid shows one cell per media element parsed in
	 * onCreate.
	 */
	private class ThumbnailAdapter extends BaseAdapter {
		private Context context;

		public ThumbnailAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			return thumbUrls.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A new ImageView is sized and configured only when the grid offers no view to reuse.
			// Recycled views keep their settings and only receive a new URL.
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams((int)(80 * pixelsPerDp), (int)(80 * pixelsPerDp)));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) convertView;
			}

	        Ion.with(imageView).resize((int)(80 * pixelsPerDp), (int)(80 * pixelsPerDp))
	        .load(thumbUrls[position]);
			return imageView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups_gallery);

	    getActionBar().setDisplayHomeAsUpEnabled(true);

	    pixelsPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

		// get parameters
		final Intent intent = getIntent();
		appUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		groupsType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
		groupsName = intent.getStringExtra("ch.quanorex.android.iof.GROUPSNAME");
		galleryTitle = intent.getStringExtra("ch.quanorex.android.iof.GROUPSGALLERYTITLE");
		galleryImages = intent.getStringExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES");

		setTitle(galleryTitle);

		groupsId = intent.getStringExtra("ch.quanorex.android.iof.GROUPSID");
		toolsId = intent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
		toolsName = intent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
		locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");

        // Splitting on the opening media tag leaves leading text at index 0, so the arrays are one
        // element shorter than the split and entry a is stored at a-1. Without any media tag the
        // arrays stay empty and the grid shows nothing.
        if (galleryImages.contains("<media>")) {
            String[] extractedMedia = galleryImages.split("<media>");
            fileNames = new String[extractedMedia.length-1];
            imageUrls = new String[extractedMedia.length-1];
            thumbUrls = new String[extractedMedia.length-1];
            downloadUrls = new String[extractedMedia.length-1];
            for (int a=1; a < extractedMedia.length; a++) {
                imageUrls[a-1] = SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "image");
                thumbUrls[a-1] = SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "thumb");
                // The download URL falls back to the image URL, then to an empty string.
                if (!SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "download").equals("")) {
                	downloadUrls[a-1] = SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "download");
                } else if (!SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "image").equals("")) {
                	downloadUrls[a-1] = SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "image");
                } else {
                	downloadUrls[a-1] = "";
                }
                // The file name falls back to the last path segment of the download URL, e.g. a
                // URL ending in /photos/a.jpg gives a.jpg. If both sources are empty, the entry
                // stays null.
                if (!SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "grm_file").equals("")) {
                	fileNames[a-1] = SwissCoordinateUtils.extractXmlTag(extractedMedia[a], "grm_file");
                } else if (!downloadUrls[a-1].equals("")) {
                	String[] extractedUrl = downloadUrls[a-1].split("/");
                	fileNames[a-1] = extractedUrl[extractedUrl.length-1];
                }
            }
        }

        GridView grid = (GridView) findViewById(R.id.gridview);
        grid.setAdapter(thumbAdapter = new ThumbnailAdapter(getApplicationContext()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Intent slideIntent = new Intent(GroupsGalleryActivity.this, SlidesActivity.class);
				// Passes the unparsed string rather than the arrays, together with the grid
				// position, which follows the order of the media elements.
				slideIntent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES", galleryImages);
				slideIntent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYPOS", position);
				startActivity(slideIntent);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_groups_gallery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
	}

}
