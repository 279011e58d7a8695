/*
 * Shows one entry as HTML in a WebView, with an options bar whose buttons act on tags read from
 * the entryOptions text: open coordinates in a maps app, add a calendar event, download and view a
 * file, open a link, write an email, dial a number or share a downloaded file. onCreate copies all
 * launch extras into fields, builds the page and enables each button only when its tag is
 * non-empty. For a non-media file, fileAction calls downloadAndRefresh when the file is missing;
 * that runs downloadFile on a background thread, then posts back to refresh the buttons and call
 * fileAction again once the file exists. File names from the tags are resolved under
 * MainActivity.getDownloadDir and checked with isInsideDir before being written, opened or shared.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import app.util.SwissCoordinateUtils;

public class EntryActivity extends Activity {
	
	/**
	 * Entry and context strings copied from the launching Intent in onCreate; they hold "" only
	 * until then, and fileAction forwards most of them unchanged to PlayerActivity.
	 */
	String appIofUrl="";
	String entryType="";
	String entryTitle="";
	String entryHeader="";
	String entryContent="";
	/**
	 * Tagged option text; every action reads its value with extractXmlTag (coords, file, filelink,
	 * link, email, phone, datestart, dateend), and an empty tag disables the matching button.
	 */
	String entryOptions="";
	String groupsType="";
	String groupsName="";
	String groupsId="";
	String toolsId="";
	String toolsName="";
	String toolsTool="";
	String toolsFlags="";
	String toolsFile="";
	String toolsTemp="";
	String locationCoords="";
	/**
	 * Created in downloadAndRefresh and dismissed by the runnable that posts the download result
	 * back.
	 */
	private ProgressDialog progressDialog=null;
	
	// Coordinates conversion (Swiss grid to latitude/longitude)
	public double toLatitude(double wx, double wy) {
		// Shifts the easting by 600000 and the northing by 200000, then divides by a million, so
		// the polynomial works on small offsets. For 600000/200000 both offsets are zero and the
		// result is 16.9023892*100/36, about 46.95108.
		wx=(wx-600000)/1000000;
		wy=(wy-200000)/1000000;
		return (16.9023892 + 3.238272 * wy - 0.270978 * Math.pow(wx, 2) - 0.002528 * Math.pow(wy, 2) - 0.0447 * Math.pow(wx, 2) * wy - 0.0140 * Math.pow(wy, 3)) * 100 / 36;
	}
	/**
	 * Same shifted inputs as toLatitude; for 600000/200000 only the constant term remains, giving
	 * 2.6779094*100/36, about 7.43864.
	 */
	public double toLongitude(double wx, double wy) {
		wx=(wx-600000)/1000000;
		wy=(wy-200000)/1000000;
		return (2.6779094 + 4.728982 * wx + 0.791484 * wx * wy + 0.1306 * wx * Math.pow(wy, 2) - 0.0436 * Math.pow(wx, 3)) * 100 / 36;
    }
	
	/**
	 * Only a value with exactly one slash is treated as a grid pair: the part before the slash is
	 * the easting and the part after is the northing. Any other value is passed to the maps app
	 * unchanged, so a "lat,lon" tag works as is.
	 */
	public void coordsAction(View view) {
        // convert coords to string
        String location=SwissCoordinateUtils.extractXmlTag(entryOptions, "coords");
        if (SwissCoordinateUtils.countOccurrences(location,"/")==1) {
            String[] items=location.split("/");
    		double latitude=toLatitude(Double.parseDouble(items[0]),Double.parseDouble(items[1]));
    		double longitude=toLongitude(Double.parseDouble(items[0]),Double.parseDouble(items[1]));
            // Builds "lat,lon"; for "600000/200000" this gives about "46.95108,7.43864", used both
            // as the geo position and as the query.
            location=String.valueOf(latitude)+","+String.valueOf(longitude);
        }
        // open maps app
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+location+"?q="+location)));
	}
	
	/**
	 * Does nothing without a network connection, so no dialog appears and no download starts. Must
	 * be called on the UI thread, because the Handler binds to the calling thread's looper and the
	 * posted runnable touches views.
	 */
	void downloadAndRefresh() {
		// data connection
		if (SwissCoordinateUtils.isNetworkConnected(getApplicationContext())==true) {
	        // show progress dialog
	        progressDialog=ProgressDialog.show(this,null,"Wird geladen...",true,true);
			// Created before the thread starts so that it belongs to the UI thread; the background
			// thread uses it only to post back.
			final Handler handler = new Handler();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// background thread
					downloadFile();
					// Runs after downloadFile returns, whether the download succeeded or failed;
					// the button state is derived from whether the file now exists.
					handler.post(new Runnable() {
						@Override
						public void run() {
			            	File downloadDir=MainActivity.getDownloadDir();
							File file=new File(downloadDir,SwissCoordinateUtils.extractXmlTag(entryOptions, "file"));
							// update buttons
							ImageButton fileButton=(ImageButton)findViewById(R.id.fileButton);
							ImageButton saveButton=(ImageButton)findViewById(R.id.saveButton);
							// Same icon and save-button rules as onCreate uses for non-media
							// files. On success fileAction is called again and now finds the file,
							// so it shows it instead of downloading.
							if (file.exists()==true) {
								// play/show icon
								fileButton.setImageResource(R.drawable.bar_show);
								// enable save button
								saveButton.setEnabled(true);
								saveButton.setAlpha(1.0f);
								// show file
								fileAction(null);
							}
							else {
								// download icon
								fileButton.setImageResource(R.drawable.bar_download);
								// disable save button
								saveButton.setEnabled(false);	
								saveButton.setAlpha(0.25f);
							}
							// dismiss progress dialog
				            if (EntryActivity.this!=null && progressDialog!=null) {
				                // The dialog was created cancelable, so the user may have closed
				                // it already; the download still finishes and the buttons are
				                // still refreshed.
				                if (progressDialog.getWindow()!=null) {
									progressDialog.dismiss();
				                }
				            }
						}
					});
				}
			});
			thread.start();					
		}
	}

	/**
	 * Opens the calendar editor prefilled with the entry title and the dates from datestart and
	 * dateend. Values longer than 8 characters are read as yyyyMMddHHmm, others as yyyyMMdd.
	 */
	public void dateAction(View view) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");		
		intent.putExtra(Events.TITLE, entryTitle);
		// clear() is called before each set so that seconds, milliseconds and, for date-only
		// values, the hour from getInstance do not leak into the event time.
		Calendar calObj=Calendar.getInstance();
		if (SwissCoordinateUtils.extractXmlTag(entryOptions, "datestart")
				.length()>8) {
			// date & time
			calObj.clear();
			// Characters 0-3 are the year, 4-5 the month, 6-7 the day, 8-9 the hour and 10-11 the
			// minute. The month is reduced by one because Calendar months start at zero, so "06"
			// becomes 5.
			calObj.set(
					Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
							"datestart")
							.substring(0,4)), 
					Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
							"datestart")
							.substring(4,6))-1, 
					Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
							"datestart")
							.substring(6,8)), 
					Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
							"datestart")
							.substring(8,10)),
					Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
							"datestart")
							.substring(10,12)));
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
					calObj.getTimeInMillis());
		}
		else { 
			// date only
			calObj.clear();
			// With only a date, the begin time is midnight in the default time zone.
			calObj.set(
					Integer.parseInt(
							SwissCoordinateUtils.extractXmlTag(entryOptions, "datestart")
									.substring(0,4)), 
					Integer.parseInt(
							SwissCoordinateUtils.extractXmlTag(entryOptions, "datestart")
									.substring(4,6))-1, 
					Integer.parseInt(
							SwissCoordinateUtils.extractXmlTag(entryOptions, "datestart")
									.substring(6,8)));
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
					calObj.getTimeInMillis());
		}
		// The end date follows the same two formats as the start date; whether it carries a time
		// decides whether the event is all-day.
		if (SwissCoordinateUtils.extractXmlTag(entryOptions, "dateend").equals("")
				==false) {
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, "dateend")
					.length()>8) {
				// date & time
				calObj.clear();
				calObj.set(
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(0,4)), 
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(4,6))-1, 
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(6,8)), 
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(8,10)),
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(10,12)));
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 
						calObj.getTimeInMillis());
				// An end time with hours and minutes makes the event a timed one.
				intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY,
						false);
			}
			else { 
				// date only
				calObj.clear();
				calObj.set(
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(0,4)), 
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(4,6))-1, 
						Integer.parseInt(SwissCoordinateUtils.extractXmlTag(entryOptions, 
								"dateend")
								.substring(6,8)));
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 
						calObj.getTimeInMillis());
				intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY,
						true);
			}
		}
		else { // date only
			// With no end date the event is marked all-day.
			intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY,
			true);
		}
		startActivity(intent);	
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so a tag such as "../x"
	 * that escapes the directory is rejected.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			// A null directory falls back to the canonical path of new File(""), which is the
			// current working directory.
			String base=(dir!=null ? dir : new File("")).getCanonicalPath();
			if (base.endsWith(File.separator)==false) {
				// The trailing separator keeps a sibling such as "/data/dlx/f" from passing as
				// inside "/data/dl", because the prefix checked becomes "/data/dl/".
				base=base+File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so callers skip the file.
			return false;
		}
	}

	/**
	 * Runs on the background thread started by downloadAndRefresh and touches no views. It writes
	 * the file named by the file tag into the download directory and leaves an existing file
	 * untouched.
	 */
	void downloadFile() {
		File downloadDir=MainActivity.getDownloadDir();
		File file=new File(downloadDir,SwissCoordinateUtils.extractXmlTag(entryOptions, "file"));
		// Skipping existing files makes repeated calls cheap; the directory check keeps the
		// written file inside the download directory.
		if (file.exists()==false && isInsideDir(downloadDir,file)) {
			try {
				String link;
				// A separate filelink tag takes priority; otherwise the file is fetched from the
				// same URL the link button opens.
				if (SwissCoordinateUtils.extractXmlTag(entryOptions, "filelink").equals("")==false) {
					link = SwissCoordinateUtils.extractXmlTag(entryOptions, "filelink");
				}
				else {
					link = SwissCoordinateUtils.extractXmlTag(entryOptions, "link");	
				}
				URL url = new URL(link);
				URLConnection connection=null;
				// The scheme decides between the HTTPS and the HTTP connection type; both branches
				// copy the stream the same way.
				if (link.substring(0,5).equals("https")==true) {
					try {
						// NO_PROXY connects directly and ignores any proxy configured on the
						// device.
						connection=(HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
	                InputStream input=connection.getInputStream();
	                try {
	                    OutputStream output = new FileOutputStream(file);
	                    try {
	                        byte data[] = new byte[1024];
	                        int count;
	                        // Copies in 1024-byte chunks until read returns -1 at the end of the
	                        // stream; a positive length means read never returns 0 here.
	                        while ((count=input.read(data,0,1024))>=0) {
	                            output.write(data,0,count);
	                        }
	                    }
	                    finally {
	                        // The output is closed before the input, and both close even when the
	                        // copy throws, so the catch below can delete the file.
	                        output.close();
	                    }
	                }
	                finally {
	                    input.close();
	                }					
				}
				else {
					try {
						connection=(HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
	                InputStream input=connection.getInputStream();
	                try {
	                    OutputStream output = new FileOutputStream(file);
	                    try {
	                        byte data[] = new byte[1024];
	                        int count;
	                        while ((count=input.read(data,0,1024))>=0) {
	                            output.write(data,0,count);
	                        }
	                    }
	                    finally {
	                        output.close();
	                    }
	                }
	                finally {
	                    input.close();
	                }
				}
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	// a download cut off midway leaves no partial file, so the next try fetches it again
	        	file.delete();
	        }
		}
	}
    
	/**
	 * Opens a send chooser with text/plain and a recipient list of the single address from the
	 * email tag.
	 */
	public void emailAction(View view) {
		Intent emailIntent=new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] {SwissCoordinateUtils.extractXmlTag(entryOptions, "email")});
		startActivity(emailIntent);
	}
	
	/**
	 * Files ending in .mp3, .m4a, .mp4 or .m4v go to PlayerActivity without any download here. Any
	 * other file is downloaded first if missing, then shown in PDFActivity or by an external
	 * viewer.
	 */
	public void fileAction(View view) {
		if (SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".mp3")==true 
            || SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".m4a")==true 
            || SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".mp4")==true 
            || SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith(".m4v")==true) {		
            Intent intent=new Intent(this,PlayerActivity.class);

            // Passes on the same extras this activity received, so PlayerActivity gets the full
            // entry context.
            intent.putExtra("ch.quanorex.android.iof.APPIOFURL",appIofUrl);
            intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA",locationCoords);
            // The entry type gets an "entry_" prefix and the header is sent empty, unlike the
            // values received in onCreate.
            intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE","entry_"+entryType);
            intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE",entryTitle);
            intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER","");
            intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT",entryContent);
            intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS",entryOptions);
            intent.putExtra("ch.quanorex.android.iof.GROUPSTYPE",groupsType);
            intent.putExtra("ch.quanorex.android.iof.GROUPSNAME",groupsName);
            intent.putExtra("ch.quanorex.android.iof.GROUPSID",groupsId);
            intent.putExtra("ch.quanorex.android.iof.TOOLSID",toolsId);
            intent.putExtra("ch.quanorex.android.iof.TOOLSNAME",toolsName);
            intent.putExtra("ch.quanorex.android.iof.TOOLSTOOL",toolsTool);
            intent.putExtra("ch.quanorex.android.iof.TOOLSFLAGS",toolsFlags);
            intent.putExtra("ch.quanorex.android.iof.TOOLSFILE",toolsFile);
            intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP",toolsTemp);
            startActivity(intent);         
		}
		else {
			// external file
			File downloadDir=MainActivity.getDownloadDir();
			File file=new File(downloadDir,SwissCoordinateUtils.extractXmlTag(entryOptions, "file"));
			// downloadAndRefresh calls back into fileAction only once the file exists, so a failed
			// download does not loop. An existing file outside the download directory is neither
			// downloaded nor shown.
			if (file.exists()==false) {
				// download
				downloadAndRefresh();
			}
			else if (isInsideDir(downloadDir,file)) {
				// show
                MediaScannerConnection.scanFile(getApplicationContext(),new String[] {file.toString()},null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							// delayed callback
							File file = new File(path);
							if (file.exists()) {
								// The scan callback receives the scanned path; the file is checked
								// again because this runs later, after the scan finishes.
								Uri uriObj = Uri.fromFile(file);
								// internal or external pdf
								if (file.getName().endsWith("pdf")) {
									// internal pdf
									Intent pdfIntent=new Intent(EntryActivity.this,PDFActivity.class);
									pdfIntent.putExtra("ch.quanorex.android.iof.PDF_TITLE",file.getName());
									pdfIntent.putExtra("ch.quanorex.android.iof.PDF_URI",uriObj.toString());
									startActivity(pdfIntent);
								}
								else {
									// external file
									Intent fileIntent=new Intent(Intent.ACTION_VIEW);
									// The type follows the file name, e.g. "image/jpeg" for a jpg. If
									// no app handles it, the exception is swallowed and nothing
									// happens.
									fileIntent.setDataAndType(uriObj,URLConnection.guessContentTypeFromName(file.getName()));
									// CLEAR_TOP and read permission are set together on the view
									// intent.
									fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_GRANT_READ_URI_PERMISSION);
									try {
										startActivity(fileIntent);
									} catch (ActivityNotFoundException e) {
									}
								}
							}
						}
					});
			}
		}
	}
    
	/**
	 * Opens WebActivity on the link tag with empty options and title.
	 */
	public void linkAction(View view) {
		Intent webIntent=new Intent(this,WebActivity.class);
		webIntent.putExtra("ch.quanorex.android.iof.WEBURL",
                SwissCoordinateUtils.extractXmlTag(entryOptions, "link"));			
		webIntent.putExtra("ch.quanorex.android.iof.WEBOPTIONS","");			
		webIntent.putExtra("ch.quanorex.android.iof.WEBTITLE","");			
		startActivity(webIntent);
	}
	
	/**
	 * Callers must supply the ENTRYHEADER and ENTRYOPTIONS extras, even as empty strings, because
	 * equals is called on both; a missing one comes back as null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry);
        // actionbar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // parse parameters
        Intent intent=getIntent();
        // Every extra is kept in a field so that fileAction can forward it later.
        appIofUrl=intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
        entryType=intent.getStringExtra("ch.quanorex.android.iof.ENTRYTYPE");
        entryTitle=intent.getStringExtra("ch.quanorex.android.iof.ENTRYTITLE");
        setTitle(entryTitle);
        entryHeader=intent.getStringExtra("ch.quanorex.android.iof.ENTRYHEADER");
        entryContent=intent.getStringExtra("ch.quanorex.android.iof.ENTRYCONTENT");
        entryOptions=intent.getStringExtra("ch.quanorex.android.iof.ENTRYOPTIONS");
        groupsType=intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
        groupsName=intent.getStringExtra("ch.quanorex.android.iof.GROUPSNAME");
        groupsId=intent.getStringExtra("ch.quanorex.android.iof.GROUPSID");
        toolsId=intent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
        toolsName=intent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
        toolsTool=intent.getStringExtra("ch.quanorex.android.iof.TOOLSTOOL");
        toolsFlags=intent.getStringExtra("ch.quanorex.android.iof.TOOLSFLAGS");
        toolsFile=intent.getStringExtra("ch.quanorex.android.iof.TOOLSFILE");
        toolsTemp=intent.getStringExtra("ch.quanorex.android.iof.TOOLSTEMP");
        locationCoords=intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
		// init webview to page
		WebView webViewObj=(WebView)findViewById(R.id.webContent);
		// a header enables javascript
		if (entryHeader.equals("")==false) {
			// JavaScript and a chrome client are enabled only for entries with a header, since the
			// header is placed inside HEAD where scripts or styles can go.
			webViewObj.setWebChromeClient(new WebChromeClient());
			webViewObj.setWebViewClient(new WebViewClient());
			webViewObj.getSettings().setJavaScriptEnabled(true);
		}
		LinearLayout layoutObj=(LinearLayout)findViewById(R.id.optionsButtons);
		// listener
		webViewObj.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Command links are matched case-insensitively anywhere in the URL: "iof_cmd_fil"
				// runs the file action and "iof_cmd_lnk" the link action. Returning true stops the
				// WebView from navigating. This client is installed in every case and is the one
				// in effect.
				if (url.toLowerCase().contains("iof_cmd_")==true) {
					if (url.toLowerCase().contains("iof_cmd_fil")==true) {
						fileAction(null);
						return true;
					}
					else if (url.toLowerCase().contains("iof_cmd_lnk")==true) {
						linkAction(null);
						return true;
					}
				}
				else {
					// Ordinary links return false and load inside this WebView.
					return false;
				}
				// An iof_cmd_ URL with an unknown command also returns false and is loaded as a
				// normal URL.
				return false;
			}
		});
		// create html
		String htmlCode="";
		// Wraps the header inside HEAD and the content in one padded table cell. The content can
		// use the textsmall, textnormal and textlarge classes defined below.
		htmlCode=htmlCode+"<HTML>\r";
		htmlCode=htmlCode+"<HEAD>\r";
		htmlCode=htmlCode+"<TITLE>iOf</TITLE>\r";
		htmlCode=htmlCode+"<STYLE TYPE=\"text/css\">\r";
		htmlCode=htmlCode+".textsmall{FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 11px; COLOR: #000000; LINE-HEIGHT: 13px;}\r";
		htmlCode=htmlCode+".textnormal{FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 13px; COLOR: #000000; LINE-HEIGHT: 15px;}\r";
		htmlCode=htmlCode+".textlarge{FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 15px; COLOR: #000000; LINE-HEIGHT: 18px;}\r";
		htmlCode=htmlCode+"</STYLE>\r";
		// A transparent body lets the activity background show through the WebView.
		htmlCode=htmlCode+"<STYLE>body{background-color:transparent;}</STYLE>\r";
		htmlCode=htmlCode+entryHeader;
		htmlCode=htmlCode+"</HEAD>\r";
		htmlCode=htmlCode+"\r";
		htmlCode=htmlCode+"<BODY LEFTMARGIN=\"0\" TOPMARGIN=\"0\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" CLASS=\"textnormal\">\r";
		htmlCode=htmlCode+"<TABLE BORDER=0 CELLSPACING=0 CLASS=\"textnormal\" STYLE=\"padding:5px 7px 5px 7px;\">\r";
		htmlCode=htmlCode+"<TR>\r";
		htmlCode=htmlCode+"<TD>";
		htmlCode=htmlCode+entryContent;
		htmlCode=htmlCode+"</TD>\r";
		htmlCode=htmlCode+"</TR>\r";
		htmlCode=htmlCode+"</TABLE>\r";
		htmlCode=htmlCode+"</BODY>\r";
		htmlCode=htmlCode+"</HTML>\r"; 
		// load
		webViewObj.loadDataWithBaseURL("", htmlCode, "text/html", "UTF-8", "");	
		// get options
		if (entryOptions.equals("")==false) {
			// show options bar
			layoutObj.setVisibility(View.VISIBLE);
			// file options
			ImageButton fileButton=(ImageButton)findViewById(R.id.fileButton);
			ImageButton saveButton=(ImageButton)findViewById(R.id.saveButton);
			// With a file tag the file button is always enabled. Media files get a video or audio
			// icon and an enabled save button at once, while other files depend on whether they
			// were already downloaded.
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, 
					"file").equals("")==false) {
				// enable file button
				fileButton.setEnabled(true);
				fileButton.setAlpha(1.0f);
				// These checks match the extension without the dot, unlike the ".mp4" style checks
				// in fileAction.
				if (SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith("mp4")==true || SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith("m4v")==true) {
					// video file
					fileButton.setImageResource(R.drawable.bar_video);
					// enable save button
					saveButton.setEnabled(true);
					saveButton.setAlpha(1.0f);
				}
				else {
					if (SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith("mp3")==true || SwissCoordinateUtils.extractXmlTag(entryOptions, "file").endsWith("m4a")==true) {
						// audio file
						fileButton.setImageResource(R.drawable.bar_audio);
						// enable save button
						saveButton.setEnabled(true);
						saveButton.setAlpha(1.0f);
					}
					else {
						// external file
				    	File downloadDir=MainActivity.getDownloadDir();
						// Same rules as the refresh after a download: show icon and save enabled
						// once the file exists, otherwise download icon and save disabled.
						File file=new File(downloadDir,SwissCoordinateUtils.extractXmlTag(entryOptions, "file")); 
						if (file.exists()==true) {
							// show icon
							fileButton.setImageResource(R.drawable.bar_show);
							// enable save button
							saveButton.setEnabled(true);
							saveButton.setAlpha(1.0f);
						}
						else {
							// download icon
							fileButton.setImageResource(R.drawable.bar_download);
							// disable save button
							saveButton.setEnabled(false);	
							saveButton.setAlpha(0.25f);
						}
					}
				}
			}
			else {
				// disable file button
				fileButton.setEnabled(false);
				// Without a file tag both file and save are disabled; alpha 0.25 marks a disabled
				// button and 1.0 an enabled one.
				fileButton.setAlpha(0.25f);
				// disable save button
				saveButton.setEnabled(false);
				saveButton.setAlpha(0.25f);
			}
			// link options
			ImageButton linkButton=(ImageButton)findViewById(R.id.linkButton);
			// Each remaining button follows the same pattern: enabled at full alpha when its tag
			// is non-empty, otherwise disabled and dimmed.
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, "link").equals("")==false) {
				// enable link button
				linkButton.setEnabled(true);
				linkButton.setAlpha(1.0f);
			}
			else {
				// disable link button
				linkButton.setEnabled(false);
				linkButton.setAlpha(0.25f);
			}
			// email options
			ImageButton emailButton=(ImageButton)findViewById(R.id.emailButton);
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, "email").equals("")==false) {
				// enable email button
				emailButton.setEnabled(true);
				emailButton.setAlpha(1.0f);
			}
			else {
				// disable email button
				emailButton.setEnabled(false);
				emailButton.setAlpha(0.25f);
			}
			// phone options
			ImageButton phoneButton=(ImageButton)findViewById(R.id.phoneButton);
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, "phone").equals("")==false) {
				// enable phone button
				phoneButton.setEnabled(true);
				phoneButton.setAlpha(1.0f);
			}
			else {
				// disable phone button
				phoneButton.setEnabled(false);
				phoneButton.setAlpha(0.25f);
			}
			// date options
			ImageButton dateButton=(ImageButton)findViewById(R.id.dateButton);
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, "datestart").equals("")==false) {
				// enable date button
				dateButton.setEnabled(true);
				dateButton.setAlpha(1.0f);
			}
			else {
				// disable date button
				dateButton.setEnabled(false);
				dateButton.setAlpha(0.25f);
			}
			// coords options
			ImageButton coordsButton=(ImageButton)findViewById(R.id.coordsButton);
			if (SwissCoordinateUtils.extractXmlTag(entryOptions, "coords").equals("")==false) {
				// enable coords button
				coordsButton.setEnabled(true);
				coordsButton.setAlpha(1.0f);
			}
			else {
				// disable coords button
				coordsButton.setEnabled(false);
				coordsButton.setAlpha(0.25f);
			}
		}
		else
		{
			// hide options bar
			layoutObj.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_entry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The home (up) arrow enabled in onCreate just finishes this activity and returns to
			// the caller.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds nothing to the saved state; after recreation onCreate rebuilds every field and view
	 * from the launching Intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	public void phoneAction(View view) {
		startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+ 
				SwissCoordinateUtils.extractXmlTag(entryOptions, "phone"))));
	}
	
	/**
	 * Shares only a downloaded file that exists and lies inside the download directory; otherwise
	 * the button does nothing.
	 */
	public void saveAction(View view) {
    	File downloadDir=MainActivity.getDownloadDir();
		File file=new File(downloadDir,SwissCoordinateUtils.extractXmlTag(entryOptions, "file")); 
		if (file.exists()==true && isInsideDir(downloadDir,file)) {
            Uri uri;
            // From Android 7 a content URI from FileProvider is used, with authority package name
            // plus ".provider", which must match a provider declared under that authority. Older
            // versions use a plain file URI.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                // uri Android 7+
                uri=FileProvider.getUriForFile(this,getPackageName()+".provider",file);
            } else {
                // uri pre-Android 7
                uri=Uri.fromFile(file);
            }
            // share
            Intent intent=new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // Only names ending in ".pdf" get a specific MIME type; every other file is sent as
            // application/octet-stream.
            if (SwissCoordinateUtils.extractXmlTag(entryOptions,"file").endsWith(".pdf")==true) {
            	// pdf file
                intent.setType("application/pdf");
            }
            else {
            	// other media file
                intent.setType("application/octet-stream");
            }
            intent.putExtra(Intent.EXTRA_STREAM,uri);
            // Without this flag the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // apps
            startActivity(Intent.createChooser(intent,"Share"));
		}
	}
	
}
