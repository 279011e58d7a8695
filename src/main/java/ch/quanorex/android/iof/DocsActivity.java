/*
 * Shows a searchable list of documents described by an XML feed from a server, downloads a chosen
 * document into the app's documents folder on the first tap and opens it on later taps. loadDocs
 * fetches the feed, or falls back to the copy cached in shared preferences, parses it into five
 * static parallel lists indexed by document position, and swaps them in on the UI thread.
 * filterDocs turns those lists into filteredIds, the ids of the visible rows, which a click maps
 * back to a position with docIds.indexOf. Network work runs on plain threads and reports back
 * through a Handler on the UI thread, sharing one progress dialog field. Each file path built from
 * a server-given name is checked with isInsideDir before it is written, deleted or opened.
 */
package ch.quanorex.android.iof;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.quanorex.android.isdt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import app.util.SwissCoordinateUtils;

public class DocsActivity extends Activity implements SearchView.OnQueryTextListener {

    /**
     * Ids (not indexes) of the rows now shown, in list order; rebuilt in place by filterDocs and
     * saved with the instance state.
     */
    static ArrayList<String> filteredIds = new ArrayList<String>();

    /**
     * Parallel lists: entry i of titles, docIds, fileNames, docNumbers and docSizes describes one
     * document. Being static, they outlive a single activity instance, so onStart skips the reload
     * once they hold anything.
     */
    static ArrayList<String> titles = new ArrayList<String>();
    static ArrayList<String> docIds = new ArrayList<String>();
    static ArrayList<String> fileNames = new ArrayList<String>();
    static ArrayList<String> docNumbers = new ArrayList<String>();
    static ArrayList<String> docSizes = new ArrayList<String>();

    /**
     * Feed address read from the launching intent; action parameters are appended to it, e.g.
     * baseUrl + "&action=docs" for the list.
     */
    String baseUrl = "";

    DocsAdapter adapter;

    private SearchView searchView;

    /**
     * Shared by downloadDocAsync and reloadDocs; a later call replaces the reference, so a
     * background task dismisses whichever dialog was shown last.
     */
    private ProgressDialog progressDialog = null;

    // requests missing permissions, returns true if all are granted
    private boolean checkPermissions () {

        int networkStateCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        int internetCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int readStorageCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorageCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permissionList = new ArrayList<>();

        if (networkStateCheck != PackageManager.PERMISSION_GRANTED) permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (internetCheck != PackageManager.PERMISSION_GRANTED) permissionList.add(Manifest.permission.INTERNET);
        if (readStorageCheck != PackageManager.PERMISSION_GRANTED) permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writeStorageCheck != PackageManager.PERMISSION_GRANTED) permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the missing permissions are requested; the answer arrives asynchronously, so false
        // here means a request was started, not that it was refused.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionList.toArray(new String[permissionList.size()]),
                    100
            );
            return false;
        } else {
            return true;
        }
    }

    // true if the file lies within the given folder
    private static boolean isInsideDir (File dir, File file) {
        try {
            // Canonical paths resolve ".." segments and links, so a name such as "../x.pdf" yields
            // a path outside dir and fails the prefix test.
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/docs2/a.pdf from matching base
            // /data/docs, because the prefix compared is /data/docs/.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that can't be resolved counts as outside, so callers skip the file.
            return false;
        }
    }

    // filter by title or document number
    void filterDocs (String filter) {

        // clear list first
        filteredIds.clear();

        // loop through all and add if match
        if (titles.size() > 0) {

            // Matching is a case-insensitive substring test on title or document number; an empty
            // filter keeps every row, including the note row that loadDocs appends.
            for (int i = 0; i < titles.size(); i++) {

                if (
                        filter.equals("") ||
                        titles.get(i).toLowerCase().contains(filter.toLowerCase()) ||
                        docNumbers.get(i).toLowerCase().contains(filter.toLowerCase())
                ) {
                    // The id is stored rather than i so the click handler can find the document
                    // again with docIds.indexOf.
                    filteredIds.add(docIds.get(i));
                }

            }

        }

        // filteredIds is changed in place, so it stays the same list object that onCreate handed
        // to the adapter.
        adapter.notifyDataSetChanged();

    }

    // download in background while showing progress
    void downloadDocAsync (final int index) {

        // Without a network the tap does nothing and shows no dialog.
        if (!SwissCoordinateUtils.isNetworkConnected(getApplicationContext())) {
            return;
        }

        // Indeterminate and cancelable; cancelling hides the dialog but does not stop the worker
        // thread.
        progressDialog = ProgressDialog.show(DocsActivity.this, null, "Wird geladen...", true, true);

        // Created here on the UI thread, so the worker's posts run back on that thread, where
        // views may be touched.
        final Handler handler = new Handler();

        final Runnable r = new Runnable() {

            public void run() {

                downloadDocument(index);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Redraws the rows now that the file may exist on disk.
                        adapter.notifyDataSetChanged();

                        // close progress dialog
                        if (DocsActivity.this != null && progressDialog != null) {
                            if (progressDialog.getWindow() != null) {
                                progressDialog.dismiss();
                            }
                        }

                    }
                });

            }

        };

        new Thread(r).start();

    }

    // store document from server into documents folder
    void downloadDocument (int index) {

        // index is a position in the parallel lists, not in filteredIds; the click handler
        // converts it before calling.
        File documentsDirPath = MainActivity.getDocumentsDir();
        File destinationFile = new File(documentsDirPath, fileNames.get(index));

        // A server-given name that resolves outside the documents folder is never written.
        if (!isInsideDir(documentsDirPath, destinationFile)) {
            return;
        }

        // only if file does not exist
        if (!destinationFile.exists()) {

            // An existing file is kept as is, so a document already on disk is never fetched
            // again.
            try {

                // E.g. docid 42 gives baseUrl + "&action=docget&docid=42".
                URL url = new URL(baseUrl + "&action=docget&docid=" + docIds.get(index));

                // decide http or https !
                String docUrl = baseUrl + "&action=docget&docid=" + docIds.get(index);
                // The scheme is taken from the first five characters: "https" picks the
                // HttpsURLConnection branch, anything else the plain one.
                boolean isHttps = docUrl.substring(0, 5).equals("https");

                InputStream is;

                if (isHttps) {

                    HttpsURLConnection httpsConnection = null;
                    try {
                        // NO_PROXY opens a direct connection, ignoring any proxy configured on the
                        // system.
                        httpsConnection = (HttpsURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                    is = httpsConnection.getInputStream();

                } else {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                    is = connection.getInputStream();

                }

                try {

                    OutputStream os = new FileOutputStream(destinationFile);

                    try {

                        final byte data[] = new byte[1024];

                        int count;

                        // read returns -1 only at end of stream, which ends the loop; a count of 0
                        // just writes nothing.
                        while ((count = is.read(data, 0, 1024)) >= 0) {

                            os.write(data, 0, count);

                        }

                    } finally {
                        // The nested finally blocks close the output before the input, even when
                        // copying throws.
                        os.close();
                    }

                } finally {
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // a download cut off midway leaves no partial file, so the next tap fetches it again
                destinationFile.delete();
            }

        }

    }

    // reload list from server, or from cache without network
    void reloadDocs () {

        // Offline, the cached list is parsed right here on the UI thread, with no dialog.
        if (!SwissCoordinateUtils.isNetworkConnected(getApplicationContext())) {

            // load docs keeping whats cached
            loadDocs(false);

            // Clears any search so every row of the cached list shows.
            filterDocs("");
            return;

        }

        progressDialog = ProgressDialog.show(DocsActivity.this, null, "Wird geladen...", true, true);

        final Handler handler = new Handler();

        final Runnable r = new Runnable() {

            public void run() {

                // Fetching and parsing run off the UI thread; the parsed lists reach the statics
                // only through the runOnUiThread call inside loadDocs.
                loadDocs(true);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Queued after the list swap that loadDocs posted, since both go through
                        // the UI thread's queue in that order, so this filters the new lists.
                        filterDocs("");

                        // close progress dialog
                        if (DocsActivity.this != null && progressDialog != null) {
                            if (progressDialog.getWindow() != null) {
                                progressDialog.dismiss();
                            }
                        }

                    }
                });

            }

        };

        new Thread(r).start();

    }

    // fill lists from server xml or cached xml
    void loadDocs (boolean reload) {

        // Stays empty when not reloading, which sends the next step straight to the cache.
        String docsXml = "";

        // All five lists are filled together, one entry per document. This keeps the same index
        // pointing at the same document in every list. They are new lists, which replace the shown
        // ones on the UI thread, where the list and its clicks read them.
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<String> docIds = new ArrayList<String>();
        final ArrayList<String> fileNames = new ArrayList<String>();
        final ArrayList<String> docNumbers = new ArrayList<String>();
        final ArrayList<String> docSizes = new ArrayList<String>();

        if (reload) {
            // The fetched text counts as valid only if it contains <docs>; anything else is
            // treated like a failed fetch.
            docsXml = SwissCoordinateUtils.fetchUrlContent(baseUrl + "&action=docs");
        }

        // xml error or something else, check for cached list
        if (docsXml.indexOf("<docs>") < 0) {
            // get last results
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // With no cache and no valid fetch, docsXml keeps no <docs> and only the note row is
            // built below.
            if (prefs.contains("docs_content")) {
                docsXml = prefs.getString("docs_content", "");
                if (!reload) {
                    // The toast shows only on the offline path, which runs on the UI thread; a
                    // failed online fetch falls back to the cache without a message.
                    Toast.makeText(this, "Ohne Netzwerkverbindung wird zwischengespeicherte Liste angezeigt", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // got new list
        if (docsXml.indexOf("<docs>") >= 0) {

            // Only a reload writes the cache; when the fetch failed and the cache was read, the
            // same text is written back.
            if (reload) {
                // save xml data
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();

                // commit() writes synchronously and returns once the value is stored; during a
                // reload this runs on the worker thread.
                editor.putString("docs_content", docsXml);
                editor.commit();
            }

            // parse
            String items;

            // get whole resultset
            items = SwissCoordinateUtils.extractXmlTag(docsXml, "docs");

            // Documents are read only when the feed reports status 1; any other status leaves the
            // lists empty apart from the note row.
            if (items.contains("<status>1</status>")) {

                if (items.contains("<doc>")) {

                    // Splitting at each <doc> puts the text before the first document in element
                    // 0, which is why the loop starts at 1.
                    String[] subList = items.split("<doc>");
                    String subString;

                    for (int i = 1; i < subList.length; i++) {

                        // Each field is cut from its own start tag to its end tag; the added
                        // number is the start tag's length, e.g. 10 for <doctitle>, so
                        // "<doctitle>Map</doctitle>" gives "Map".
                        subString = subList[i].substring(subList[i].indexOf("<doctitle>"));
                        titles.add(subString.substring(subString.indexOf("<doctitle>") + 10, subString.indexOf("</doctitle>")));

                        // Likewise 7, 9, 11 and 9 below are the lengths of <docid>, <docname>,
                        // <docnumber> and <docsize>.
                        subString = subList[i].substring(subList[i].indexOf("<docid>"));
                        docIds.add(subString.substring(subString.indexOf("<docid>") + 7, subString.indexOf("</docid>")));

                        subString = subList[i].substring(subList[i].indexOf("<docname>"));
                        fileNames.add(subString.substring(subString.indexOf("<docname>") + 9, subString.indexOf("</docname>")));

                        subString = subList[i].substring(subList[i].indexOf("<docnumber>"));
                        docNumbers.add(subString.substring(subString.indexOf("<docnumber>") + 11, subString.indexOf("</docnumber>")));

                        subString = subList[i].substring(subList[i].indexOf("<docsize>"));
                        docSizes.add(subString.substring(subString.indexOf("<docsize>") + 9, subString.indexOf("</docsize>")));

                    }

                    // check for deletables
                    if (items.indexOf("<docdeleted>") >= 0) {

                        // "<docdeleted>" does not contain "<doc>", so these entries were not taken
                        // up by the split above.
                        subList = items.split("<docdeleted>");

                        for (int i = 1; i < subList.length; i++) {

                            subString = subList[i].substring(subList[i].indexOf("<docname>"));
                            String deletedName = subString.substring(subString.indexOf("<docname>") + 9, subString.indexOf("</docname>"));
                            // An empty name is skipped, since new File(dir, "") would name the
                            // folder itself.
                            if (deletedName.length() > 0) {

                                File documentsDirPath = MainActivity.getDocumentsDir();
                                File destinationFile = new File(documentsDirPath, deletedName);

                                // Files the feed lists as deleted are removed locally, but only
                                // inside the documents folder.
                                if (destinationFile.exists() && isInsideDir(documentsDirPath, destinationFile)) {
                                    destinationFile.delete();
                                }

                            }

                        }

                    }

                }

            }

        }

        // A note row always ends the list: id -1 when no documents were read, -2 otherwise. Its
        // empty file name makes a tap on it do nothing, and docSizes gets no entry, so docSizes
        // holds one item fewer than the other four lists.
        if (docIds.isEmpty()) {
            titles.add("Hinweis");
            docIds.add("-1");
            docNumbers.add("Derzeit keine Dokumente verfügbar. Bitte prüfen Sie Ihre Netzwerkverbindung.");
            fileNames.add("");
        } else {
            titles.add("Hinweis");
            docIds.add("-2");
            docNumbers.add("Die hier aufgelisteten Dokumente sind im öffentlichen Teil des LMS VBS verfügbar oder wurden uns von den Erstellern zur Verfügung gestellt. Vermissen Sie weitere Dokumente? Senden Sie uns eine E-Mail an info@docs.example.");
            fileNames.add("");
        }

        // When called on the UI thread (the offline path), runOnUiThread runs this at once; from
        // the worker it is queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DocsActivity.titles = titles;
                DocsActivity.docIds = docIds;
                DocsActivity.fileNames = fileNames;
                DocsActivity.docNumbers = docNumbers;
                DocsActivity.docSizes = docSizes;
                // the shown ids are refreshed at once, so that no row looks up an id of the old lists
                filterDocs("");
            }
        });

    }

    // ask before deleting all downloaded documents
    void confirmDeleteAll() {

        // simple alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Alle Dokumente löschen");
        // set dialog message
        alertDialogBuilder
                .setMessage("Sind Sie sicher, dass Sie alle geladenen Dokumente löschen möchten?")
                .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                    // Runs only for the delete button; the neutral button just closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {

                        // delete one by one
                        File docsDirPath = MainActivity.getDocumentsDir();

                        // Only files named in the current list are removed; other files in the
                        // folder and the list rows stay, so each document can be downloaded again.
                        for (int i = 0; i < fileNames.size(); i++) {

                            // Note rows have empty names and are skipped.
                            if (fileNames.get(i).length() > 0) {

                                File file = new File(docsDirPath, fileNames.get(i));
                                if (file.exists() && isInsideDir(docsDirPath, file)) {
                                    file.delete();
                                }

                            }

                        }

                        // Redraws the rows for the files now gone.
                        adapter.notifyDataSetChanged();

                    }
                })
                .setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing
                    }
                });
        // create alert dialog
        alertDialogBuilder.create();

        // show it
        alertDialogBuilder.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs);

        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // receive base url
        Intent intent = getIntent();

        // Read before any load, since every request URL is built from it.
        baseUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");

        if (savedInstanceState != null) {

            // The docsids key marks a saved state; with it, all six lists are taken from the
            // bundle in place of the static ones.
            if (savedInstanceState.containsKey("docsids")) {

                filteredIds = savedInstanceState.getStringArrayList("docslist");

                titles = savedInstanceState.getStringArrayList("docstitles");
                docIds = savedInstanceState.getStringArrayList("docsids");
                fileNames = savedInstanceState.getStringArrayList("docnames");
                docNumbers = savedInstanceState.getStringArrayList("docnumbers");
                docSizes = savedInstanceState.getStringArrayList("docsizes");

            }

        }

        // Must follow the restore, so the adapter receives the same filteredIds list that
        // filterDocs later fills.
        adapter = new DocsAdapter(this, filteredIds);

        ListView listView = (ListView) findViewById(R.id.listView1);

        // From Android 15 on, the list is padded to stay clear of the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            listView.setFitsSystemWindows(true);
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View selectedItemView, int position, long id) {

                // The clicked row's id is looked up in docIds to get the document's position; -1
                // means it was not found there.
                int currentPosition = -1;
                if (!docIds.isEmpty()) {
                    currentPosition = docIds.indexOf(filteredIds.get(position));
                }

                if (currentPosition >= 0) {

                    // stop on missing entries in array
                    if (fileNames.size() <= currentPosition) {
                        return;
                    }

                    // An empty file name marks a note row, which opens nothing.
                    if (fileNames.get(currentPosition).length() > 0) {

                        File documentsDirPath = MainActivity.getDocumentsDir();
                        File destinationFile = new File(documentsDirPath, fileNames.get(currentPosition));

                        if (!isInsideDir(documentsDirPath, destinationFile)) {
                            return;
                        }

                        // The first tap downloads; a later tap, once the file exists, opens it.
                        if (!destinationFile.exists()) {

                            // load it from server
                            downloadDocAsync(currentPosition);

                        } else {

                            // display it
                            final String title = titles.get(currentPosition);

                            // The file is scanned first and opened in the callback, using the path
                            // the scanner reports.
                            MediaScannerConnection.scanFile(getApplicationContext(),
                                    new String[]{destinationFile.toString()},
                                    null, new MediaScannerConnection.OnScanCompletedListener() {

                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {

                                            File file = new File(path);

                                            if(file.exists()){

                                                Uri fileUri = Uri.fromFile(file);

                                                // check if file is pdf
                                                if ( file.getName().endsWith("pdf") ) {

                                                    // open in internal pdf viewer
                                                    Intent i = new Intent(DocsActivity.this, PDFActivity.class);

                                                    // Any name ending in pdf, with or without a dot,
                                                    // goes to PDFActivity, which receives the title and
                                                    // URI as extras.
                                                    i.putExtra("ch.quanorex.android.iof.PDF_TITLE", title);
                                                    i.putExtra("ch.quanorex.android.iof.PDF_URI", fileUri.toString());

                                                    startActivity(i);

                                                } else {

                                                    // open with
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    // The MIME type is guessed from the file name; it is
                                                    // null for an unknown extension.
                                                    intent.setDataAndType(fileUri, URLConnection.guessContentTypeFromName(file.getName()));
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                    try {
                                                        // With no app for the type, the exception is caught
                                                        // and the tap has no visible effect.
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        // no way of viewing pdfs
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

        // Runtime storage and network permissions are asked for only below Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // checkPermissions has already raised the system prompt; this dialog explains the
            // need, and its button asks again.
            if (!checkPermissions()) {
                // simple alert
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle("Hinweis");
                // set dialog message
                alertDialogBuilder
                        .setMessage("Um Dokumente laden und speichern zu können, benötigt die App Zugriff auf Dateien und Speicher. Bitte in den Einstellungen entsprechend zulassen.")
                        .setPositiveButton("Ändern", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                checkPermissions();
                            }
                        })
                        .setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // nothing
                            }
                        });
                // create alert dialog
                alertDialogBuilder.create();
                // show it
                alertDialogBuilder.show();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_docs, menu);

        // attach search view
        searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Starts collapsed to an icon in the action bar.
        searchView.setIconifiedByDefault(true);

        // The activity receives both query callbacks below.
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Reload fetches the list again even when it is already loaded, unlike onStart.
        if (itemId == R.id.menu_reload) {

            reloadDocs();

            return true;

        } else if (itemId == R.id.menu_delete) {

            confirmDeleteAll();

            return true;

        } else if (itemId == android.R.id.home) {

            // Up closes this screen instead of starting a parent activity.
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Typing does not filter; only clearing the text restores the full list.
        if (newText.equals("")) {
            filterDocs("");
        }

        // false leaves the change to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        if (!query.equals("")) {
            // Filters on submit, e.g. "map" keeps rows whose title or number contains map in any
            // case.
            filterDocs(query);

            // close keyboard correctly
            searchView.clearFocus();
            // true marks the submit as handled.
            return true;
        }

        // An empty submit resets and collapses the search and shows every row.
        searchView.setQuery("", false);

        // close keyboard correctly
        searchView.clearFocus();

        searchView.setIconified(true);

        filterDocs("");

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save data
        outState.putStringArrayList("docslist", filteredIds);

        // Keys match the ones onCreate reads back; docsids is the one it tests for.
        outState.putStringArrayList("docstitles", titles);
        outState.putStringArrayList("docsids", docIds);
        outState.putStringArrayList("docnames", fileNames);
        outState.putStringArrayList("docnumbers", docNumbers);
        outState.putStringArrayList("docsizes", docSizes);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // load docs on every start while the list is not fetched
        if (docIds.isEmpty()) {
            // Once a load has finished docIds holds at least the note row, so this fires only
            // while the static lists are empty, e.g. on the first start in a process.
            reloadDocs();
        }

    }

}
