/*
 * Lists the document entries of one folder level, marks which ones are already stored locally,
 * downloads missing ones on tap and opens stored ones. onStart copies the folder's entries from
 * CmdStore into the static cmdfilEntries. filterEntries then fills the adapter with entry indices
 * as strings, and getView and the click listener parse those back to look up each entry's map. At
 * the top level (empty folder id), entries with a folder value are shown as folders and open a new
 * instance of this activity for that folder. Downloads run on a background thread into a temporary
 * file and then post back to refresh the list, while the options menu reloads, searches titles or
 * deletes all downloaded files.
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ch.quanorex.android.isdt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;

import app.util.SwissCoordinateUtils;

public class CMDFilesActivity extends ListActivity implements SearchView.OnQueryTextListener {
	
	private CMDFilesAdapter mAdapter;
	private SearchView mSearchView;

	/**
	 * An empty string means the top level. onCreate sets it from the intent extra and calls equals
	 * on it, so the launching intent must supply that extra.
	 */
	String cmdfilFolderId = "";
	
	/**
	 * Items are either entry indices into cmdfilEntries kept as strings, or header texts at
	 * positions recorded in mHeaderPositions, which are shown verbatim as type 1 rows.
	 */
	private class CMDFilesAdapter extends BaseAdapter {

	    private ArrayList<String> mItems = new ArrayList<String>();
	    private TreeSet mHeaderPositions = new TreeSet();
	    private LayoutInflater mInflater;

	    public CMDFilesAdapter() {
	        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    /**
	     * Each add notifies the list, and filterEntries notifies once more after its loop.
	     */
	    public void addItem(final String item) {
	        mItems.add(item);
	        notifyDataSetChanged();
	    }

	    public void clearItems() {
	        mItems.clear();
	        mHeaderPositions.clear();
	        notifyDataSetChanged();
	    }

	    @Override
	    public String getItem(int position) {
	        return mItems.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Returns 0 or 1, which stays within the two types declared by getViewTypeCount.
	     */
	    public int getItemViewType(int position) {
	        return mHeaderPositions.contains(position) ? 1 : 0;
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View cellView = convertView;
	    	
	    	int rowType = getItemViewType(position);

	        switch (rowType) {
		        case 0:
		        	cellView = mInflater.inflate(R.layout.activity_tools_row, null);
		        	
		        	RelativeLayout cellValue = (RelativeLayout) cellView.findViewById(R.id.content);
		        	
		        	TextView cellLabel = (TextView) cellView.findViewById(R.id.title);
		        	cellLabel.setTextColor(Color.parseColor("#000000"));
		        	
		        	TextView cellDetail = (TextView) cellView.findViewById(R.id.text);
		        	
		        	ImageView cellGfx = (ImageView) cellView.findViewById(R.id.gfx);
		        	
					ImageView cellGfxBorder = (ImageView) cellView.findViewById(R.id.gfxborder);
					cellGfxBorder.setVisibility(View.GONE);

					// Folder rows appear only at the top level. In a subfolder listing, every
					// entry is drawn as a file even though its folder value is set.
					if (cmdfilFolderId.equals("") && !cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_folder").equals("")) {
						cellLabel.setText(cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_folder"));
						cellDetail.setVisibility(View.GONE);
						cellGfx.setImageResource(R.drawable.marker_folder);
					} else {
						cellLabel.setText(cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_title"));
						cellLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
						// The detail line is date, size and extension, with the extension taken
						// after the last dot. For "plan.pdf" it shows "PDF". For a name with no
						// dot, lastIndexOf gives -1, so the substring starts at 0 and the whole
						// name is upper-cased.
						String sDetail = SwissCoordinateUtils.formatTimestamp(cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_date"), "dmyhm") + " • " + SwissCoordinateUtils.formatFileSize(Integer.parseInt(cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_size"))) + " • " + cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_file").substring(cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_file").lastIndexOf(".") + 1).toUpperCase();
						cellDetail.setText(sDetail);
						cellDetail.setVisibility(View.VISIBLE);
						
			    		// The marker is green when the file exists in the download folder, which
			    		// is why calling notifyDataSetChanged after a download or a delete updates
			    		// the markers.
			    		File folderFilesDownloaded = MainActivity.getDownloadFolder();
			    		File downloadFile = new File(folderFilesDownloaded, cmdfilEntries.get(Integer.parseInt(mItems.get(position))).get("cmdfil_file"));
			    		if (downloadFile.exists()) {
							cellGfx.setImageResource(R.drawable.tablecell_green);
						} else {
							cellGfx.setImageResource(R.drawable.tablecell_grey);
						}
						
						// The marker is 5 dp wide, converted to pixels with density; a density of
						// 2.0 gives 10 px.
						cellGfx.getLayoutParams().width = (int) (5 * density);
					}
					
			    	ImageView cellBanner = (ImageView) cellView.findViewById(R.id.banner);
			    	cellBanner.setVisibility(View.GONE);
			    	
			    	cellValue.setVisibility(View.VISIBLE);
			    				    	
					// The click listener reads this index back from the tag. Header rows get no
					// tag, so taps on them are ignored.
					cellView.setTag(mItems.get(position));
					
		        	break;
		            
		        case 1:
		        	cellView = mInflater.inflate(R.layout.activity_tools_header, null);
		        	
		        	TextView headerText = (TextView) cellView.findViewById(R.id.header);
		        	headerText.setText(mItems.get(position));
		            break;
	        }

	        return cellView;
	    }

	    @Override
	    public int getViewTypeCount() {
	        return 2;
	    }

		@Override
		public int getCount() {
			return mItems.size();
		}
	    
	}
	
	/**
	 * Shared by every instance of this activity, including a nested folder instance. Each onStart
	 * replaces it with that instance's folder, which is why returning to a parent reloads it. The
	 * loops fetch entries by key i for i below size(), so keys are expected to run densely from
	 * zero.
	 */
	static SparseArray<Map<String, String>> cmdfilEntries = new SparseArray<Map<String, String>>();
	
	/**
	 * Pixels per dp, set in onCreate before any row is drawn.
	 */
	float density; 
	
	/**
	 * An empty term adds every loaded entry. Otherwise an entry must have a folder equal to
	 * cmdfilFolderId and a title containing the term, ignoring case. For example, "plan" matches
	 * "Lageplan.pdf". At the top level, entries with a folder value never match a search.
	 */
	void filterEntries(String searchTerm) {
		
		mAdapter.clearItems();			

		if(cmdfilEntries.size() > 0) {
			for(int i=0; i < cmdfilEntries.size(); i++) {
				if (searchTerm.equals("") || (cmdfilEntries.get(i).get("cmdfil_folder").equals(cmdfilFolderId) && cmdfilEntries.get(i).get("cmdfil_title").toLowerCase().contains(searchTerm.toLowerCase()))) {
					mAdapter.addItem(String.valueOf(i));
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Comparing canonical paths means a name containing ".." or a link that resolves outside the
	 * folder fails the check. The separator is appended so that "/dl" does not match "/dl2/x". If
	 * a path cannot be resolved, the method returns false and the caller skips the file.
	 */
	private static boolean isInFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * When there is no network, nothing happens and no message is shown.
	 */
	void downloadInBackground(final int position) {
		if (SwissCoordinateUtils.isNetworkConnected(getApplicationContext()) == true) {
	    	
						progressDialog = ProgressDialog.show(this, null, "Wird geladen...", true, true);
						
						// The Handler is bound to the thread that calls this method (the UI thread
						// from the click listener), so the posted refresh and the dialog dismiss
						// run there while downloadFile runs on the new thread.
						final Handler handler = new Handler();
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								downloadFile(position);

								handler.post(new Runnable() {
									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();
										
										if(CMDFilesActivity.this != null && progressDialog != null && progressDialog.getWindow() != null) {
											progressDialog.dismiss();
										}
									}
								});
							}
						};
						
						new Thread(runnable).start();
   	
		}
	}
	
	// Downloads the entry's file unless it is already stored locally
	void downloadFile(int position) {
		File folderFilesDownloaded = MainActivity.getDownloadFolder();

		File downloadFile = new File(folderFilesDownloaded, cmdfilEntries.get(position).get("cmdfil_file"));
		// written under a temporary name and renamed when complete, so a broken or still running
		// download never shows as a stored file
		File partFile = new File(downloadFile.getPath() + ".part");

		// The entry's file name comes from the store's data, so writing happens only when its
		// resolved path stays inside the download folder.
		if (!downloadFile.exists() && isInFolder(folderFilesDownloaded, downloadFile)) {

			try {
				// The hash is the MD5 hex of exactly this parameter string, including the leading
				// "?". The token is read from CmdStore at call time.
				String parameters = "?cmdact=fildld&cmdfil_id=" + cmdfilEntries.get(position).get("cmdfil_id") + "&cmdusr_token=" + CmdStore.getToken();
				String url = CmdStore.getApiUrl() + parameters + "&cmdhash=" + SwissCoordinateUtils.md5Hex(parameters);

				URL downloadURL = new URL(url);

				// The first five characters decide the branch: only URLs beginning with "https"
				// take the HTTPS path, and anything else opens a plain HTTP connection.
				String sProtocol = url.substring(0, 5);

				URLConnection urlConnect = null;
				
				if (sProtocol.equals("https")) {
					
					try {
						urlConnect = (HttpsURLConnection) downloadURL.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					InputStream in = urlConnect.getInputStream();
					try {
						OutputStream oStream = new FileOutputStream(partFile);

						try {
						    byte[] buffer = new byte[1024]; 
						    int len = 0;
						    // read returns -1 at the end of the stream, so the loop copies in
						    // chunks of up to 1024 bytes until then.
						    while ( (len = in.read(buffer,0,buffer.length)) >= 0) {
						        oStream.write(buffer,0,len);
						    }
						} finally {
						    oStream.close();
						}
					} finally {
						in.close();
					}
					
				} else {
					
					try {
						urlConnect = (HttpURLConnection) downloadURL.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					InputStream in = urlConnect.getInputStream();
					try {
						OutputStream oStream = new FileOutputStream(partFile);

						try {
						    byte[] buffer = new byte[1024]; 
						    int len = 0;
						    while ( (len = in.read(buffer,0,buffer.length)) >= 0) {
						        oStream.write(buffer,0,len);
						    }
						} finally {
						    oStream.close();
						}
					} finally {
						in.close();
					}
					
				}
				// Reached only after both streams have closed without an exception, so only a
				// complete body is moved to the final name.
				partFile.renameTo(downloadFile);

			} catch (IOException e) {
				e.printStackTrace();
				// After any IO failure the partial file is removed, so the next tap starts a fresh
				// download.
				partFile.delete();
			}

		}
	}
	
	void confirmDeleteAll() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alle Dokumente löschen");
		builder.setMessage("Sind Sie sicher, dass Sie alle geladenen Dokumente löschen möchten?");
		builder.setPositiveButton("Löschen",
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				
				File folderFilesDownloaded = MainActivity.getDownloadFolder();
				
				// Takes every stored entry from CmdStore, not only the current folder's, so files
				// from all folders are deleted. This local variable shadows the static field.
				SparseArray<Map<String, String>> cmdfilEntries = CmdStore.getFiles().clone();
						
				if(cmdfilEntries.size() > 0) {
					for(int i=0; i < cmdfilEntries.size(); i++) {
						File downloadFile = new File(folderFilesDownloaded, cmdfilEntries.get(i).get("cmdfil_file"));
						// The same containment check as in downloadFile keeps a deletion inside
						// the download folder.
						if (downloadFile.exists() && isInFolder(folderFilesDownloaded, downloadFile)) {
							downloadFile.delete();
						}
					}
				}
				
		        // Redraws the rows so that the removed files show grey markers.
		        mAdapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.create();
		builder.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Converts 1 dp to pixels for the current display.
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, getResources().getDisplayMetrics());
		
		cmdfilFolderId = getIntent().getStringExtra("ch.quanorex.android.iof.CMDENTRYID");

		// A subfolder listing is titled with its folder id, while the top level keeps the default
		// title.
		if (!cmdfilFolderId.equals("")) {
			setTitle(cmdfilFolderId);
		}
		
		mAdapter = new CMDFilesAdapter();

		setListAdapter(mAdapter);
		
		ListView listView = getListView();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			listView.setFitsSystemWindows(true);
		}
		
		listView.setBackgroundColor(Color.WHITE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Header rows carry no tag, so tapping them does nothing.
				if (view.getTag() != null) {
					String sFolder = cmdfilEntries.get(Integer.parseInt(String.valueOf(view.getTag()))).get("cmdfil_folder");
					// At the top level, tapping a folder row opens a new instance of this activity
					// whose folder id is that folder's name.
					if (cmdfilFolderId.equals("") && !sFolder.equals("")) {
						Intent intent = new Intent(CMDFilesActivity.this, CMDFilesActivity.class);
						intent.putExtra("ch.quanorex.android.iof.CMDENTRYID", sFolder);
						startActivity(intent);
					} else {
						File folderFilesDownloaded = MainActivity.getDownloadFolder();
						
						File downloadFile = new File(folderFilesDownloaded, cmdfilEntries.get(Integer.parseInt(String.valueOf(view.getTag()))).get("cmdfil_file"));
						// A missing file is downloaded first. The user taps again to open it once
						// the marker turns green.
						if (!downloadFile.exists()) {
							downloadInBackground(Integer.parseInt(String.valueOf(view.getTag())));
						} else {
							// The file is opened only in the scan callback and only if it still
							// exists at the scanned path.
							MediaScannerConnection.scanFile(getApplicationContext(), new String[] { downloadFile.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									File scannedFile = new File(path);

									if(scannedFile.exists()) {
										Uri scannedContentURI = Uri.fromFile(scannedFile);
										
										// The test is case-sensitive and needs no dot, so
										// "REPORT.PDF" goes to the generic viewer. PDFs open
										// in-app from a plain file URI.
										if (scannedFile.getName().endsWith("pdf")) {
											Intent intent = new Intent(CMDFilesActivity.this, PDFActivity.class);
											intent.putExtra("ch.quanorex.android.iof.PDF_TITLE", scannedFile.getName());
											intent.putExtra("ch.quanorex.android.iof.PDF_URI", scannedContentURI.toString());
											startActivity(intent);
										} else {
										
											Intent intent = new Intent(Intent.ACTION_VIEW);
											
											// Other apps get a FileProvider content URI with a
											// read grant. The authority must match the provider
											// the app declares under package name plus
											// ".provider".
											Uri externalContentURI = FileProvider.getUriForFile(CMDFilesActivity.this, getApplicationContext().getPackageName() + ".provider", scannedFile);
											
											String mimeType = getContentResolver().getType(externalContentURI);
											intent.setDataAndType(externalContentURI, mimeType);
											
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
											// If no installed app handles the type, the tap is
											// silently ignored.
											try {
											    startActivity(intent);
											} catch (ActivityNotFoundException e) {
												
											}
										}
	
									}
								}
							});
						}
					}
				}
			}
			
		});
		  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_cmdfiles, menu);
		
		MenuItem searchItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnQueryTextListener(this);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else if (itemId == R.id.menu_reload) {
			// Reloading re-reads the current folder from CmdStore and drops any active search
			// filter.
			cmdfilEntries = CmdStore.filterFiles(cmdfilFolderId).clone();
			filterEntries("");
			return true;
		} else if (itemId == R.id.menu_delete) {
			confirmDeleteAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Typing does not filter live; only clearing the text restores the full list, and actual
	 * filtering happens on submit.
	 */
	public boolean onQueryTextChange(String queryString) {
		if (queryString.equals("")) {
			filterEntries("");
		}
		return false;
	}

	/**
	 * An empty submit collapses the search view and shows everything. A non-empty one filters and
	 * returns true to mark the event handled.
	 */
	public boolean onQueryTextSubmit(String queryString) {
		if (queryString.equals("")) {
			mSearchView.setQuery("", false);
			mSearchView.clearFocus();
			mSearchView.setIconified(true);
			filterEntries("");
			return false;
		} else {
			filterEntries(queryString);
			mSearchView.clearFocus();
			return true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every return to the activity, for example coming back from a subfolder. It
		// restores this folder's entries in the shared static array and clears any search filter.
		cmdfilEntries = CmdStore.filterFiles(cmdfilFolderId).clone();
		filterEntries("");
	}

}
