package ch.quanorex.android.iof;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.quanorex.android.isdt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.koushikdutta.ion.Ion;
import com.theappguruz.imagezoom.ImageViewTouch;

import app.util.SwissCoordinateUtils;

/**
 * Shows a swipeable gallery of images passed in the intent and can save or open the current image.
 */
public class SlidesActivity extends FragmentActivity {

	private ViewPager pager;
	private PagerAdapter adapter;
	String galleryImages = "";
	int startPosition = 0;
	boolean openAfterDownload = false;
	/**
	 * These four arrays are parallel, one slot per media entry, and are sized together in
	 * onCreate.
	 */
	String[] fileNames = new String[0];
	String[] imageUrls = new String[0];
	String[] thumbUrls = new String[0];
	String[] downloadUrls = new String[0];

	/**
	 * Downloads on a separate thread and reports back through a Handler created here on the UI
	 * thread.
	 */
	void startDownload(int position) {
		if (SwissCoordinateUtils.isNetworkConnected(getApplicationContext())) { // check connection
			// setup for background task
			final Handler handler = new Handler();
			ImageDownloadTask download = new ImageDownloadTask(this, position, handler);
			// start background task
			Thread t = new Thread(download);
			t.start();
		}
	}

	/**
	 * Saves the image at listPos into the public downloads folder under fileNames[listPos] and
	 * skips files already present.
	 */
	void downloadFile(int listPos) {
		// determine download path and file name to check whether the file exists already
		File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File destinationFile;
		destinationFile = new File(downloadsPath, fileNames[listPos]);
		// only write files that stay inside the download directory
		if (!isInsideFolder(downloadsPath, destinationFile)) {
			return;
		}
		// create download directory if necessary
		downloadsPath.mkdirs();
		// only download file if it does not exist yet
		if (!destinationFile.exists()) {
			// download file from url
			try {
				// setup input stream
				InputStream input = null;
				// The url scheme decides the connection class; both branches bypass any configured
				// proxy.
				if (downloadUrls[listPos].startsWith("https")) {
					// connect without proxy
					URL url = new URL(downloadUrls[listPos]);
					HttpsURLConnection connection = null;
					try {
						connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// start connection and get results
					input = connection.getInputStream();
				} else {
					// connect without proxy
					URL url = new URL(downloadUrls[listPos]);
					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// start connection and get results
					input = connection.getInputStream();
				}
				try {
					// setup output stream
					OutputStream output = new FileOutputStream(destinationFile);
					try {
						// read image from input and write it to output
						byte data[] = new byte[1024];
						int count;
						// A read result of -1 ends the loop at end of stream.
						while ((count = input.read(data, 0, 1024)) >= 0) {
							output.write(data, 0, count);
						}
					} finally {
						// close streams
						output.close();
					}
				} finally {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// a partly written file would count as saved from now on
				destinationFile.delete();
			}
		}
	}

	/**
	 * Compares canonical paths so links and ".." segments are resolved first; a trailing separator
	 * stops "/a/bc" matching folder "/a/b". Any I/O error counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slides);

		// enable back button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// get gallery data from intent
		Intent startupIntent = getIntent();
		galleryImages = startupIntent.getStringExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES");
		startPosition = startupIntent.getIntExtra("ch.quanorex.android.iof.GROUPSGALLERYPOS", 0);
		// setup arrays
		if (galleryImages.contains("<media>")) {
			String[] mediaTags = galleryImages.split("<media>");
			fileNames = new String[mediaTags.length - 1];
			imageUrls = new String[mediaTags.length - 1];
			thumbUrls = new String[mediaTags.length - 1];
			downloadUrls = new String[mediaTags.length - 1];
			for (int i = 1; i < mediaTags.length; i++) {
				imageUrls[i - 1] = SwissCoordinateUtils.extractXmlTag(mediaTags[i], "image");
				thumbUrls[i - 1] = SwissCoordinateUtils.extractXmlTag(mediaTags[i], "thumb");
				// use image url as fallback for download url
				if (!SwissCoordinateUtils.extractXmlTag(mediaTags[i], "download").equals("")) {
					downloadUrls[i - 1] = SwissCoordinateUtils.extractXmlTag(mediaTags[i], "download");
				} else if (!SwissCoordinateUtils.extractXmlTag(mediaTags[i], "image").equals("")) {
					downloadUrls[i - 1] = SwissCoordinateUtils.extractXmlTag(mediaTags[i], "image");
				} else {
					downloadUrls[i - 1] = "";
				}
				// use filename from feed if available
				if (!SwissCoordinateUtils.extractXmlTag(mediaTags[i], "grm_file").equals("")) {
					fileNames[i - 1] = SwissCoordinateUtils.extractXmlTag(mediaTags[i], "grm_file");
				} else {
					// use last segment of download url as fallback for file name
					if (!downloadUrls[i - 1].equals("")) {
						String[] downloadUrlSegments = downloadUrls[i - 1].split("/");
						fileNames[i - 1] = downloadUrlSegments[downloadUrlSegments.length - 1]; // TODO remove url parameters from file name
					}
				}
			}
		}

		// setup pager
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new ImagePagerAdapter(getApplicationContext());
		pager.setAdapter(adapter);

		// set start position
		pager.setCurrentItem(startPosition);

		// setup listener
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Leave this empty
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Leave this empty
			}

			@Override
			public void onPageSelected(int currentPosition) {
				// The title shows a one-based page number over the total, e.g. "3/10".
				setTitle(Integer.toString(currentPosition + 1) + "/" + Integer.toString(thumbUrls.length));
			}

		});

		// show current page number in title
		setTitle(Integer.toString(startPosition + 1) + "/" + Integer.toString(thumbUrls.length));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_slides, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_download:
				openAfterDownload = false;
				startDownload(pager.getCurrentItem());
				return true;
			case R.id.menu_open:
				openAfterDownload = true;
				startDownload(pager.getCurrentItem());
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	class ImagePagerAdapter extends PagerAdapter {

		private Context context;

		// Allow outside objects to pass in a Context
		public ImagePagerAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			// The page count follows imageUrls, while titles use thumbUrls; both have the same
			// length.
			return imageUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return obj == view;
		}

		// removes the page layout from the pager
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// create a linear layout to add image view to
			LinearLayout layout = new LinearLayout(container.getContext());
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			// create image view
			ImageViewTouch imageView = new ImageViewTouch(container.getContext(), null);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// fill view with image from url
			Ion.with(imageView).load(imageUrls[position]);
			layout.addView(imageView);
			// add view to pager and return it
			container.addView(layout);
			return layout;
		}

	}

}
