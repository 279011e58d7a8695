/*
 * Shows a searchable, sectioned list of entries parsed from encoded text, which comes either
 * inline in the launching Intent or from an app-private temp file, and opens a detail, player, web
 * or group screen when an entry is tapped. onStart calls loadEntries, which runs parseEntries on a
 * worker thread. parseEntries splits the decoded text on <entry> markers, builds one tag-to-value
 * map per entry and swaps the maps into the static entries array on the UI thread. filterEntries
 * rebuilds EntryAdapter's flat list of headers and entry index strings. getView and the click
 * listener both find a row's map again through that index string, which is kept as the row's tag.
 */
package ch.quanorex.android.iof;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import ch.quanorex.android.isdt.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import com.koushikdutta.ion.Ion;

import app.util.Base64Codec;
import app.util.SwissCoordinateUtils;

/**
 * Implements the query listener itself, but onCreateOptionsMenu registers it only when toolsFlags
 * contains "si".
 */
public class ToolsToolActivity extends ListActivity implements SearchView.OnQueryTextListener {
    private SearchView searchView;

    /**
     * Maps keyed 0..n-1, each holding tag name to text for one entry. The field is static, so
     * every instance of this activity shares one set, and the last parse to finish replaces it.
     */
    static SparseArray entries = new SparseArray();

    /**
     * These strings are copied from Intent extras in onCreate and handed on to each child screen.
     */
    String appUrl = "";
    String toolsId = "";
    String toolsName = "";
    String toolsTool = "";
    String toolsFlags = "";
    /**
     * Holds the encoded list. parseEntries fills it from the temp file, so a later onStart decodes
     * it directly instead of rereading the file it has already deleted.
     */
    String toolsFile = "";
    String toolsTemp = "";

    /**
     * Shown by loadEntries and dismissed after the worker's results have been posted back to the
     * UI thread.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Created in onCreate. onStart runs after onCreate, so it exists before the first
     * filterEntries call.
     */
    private EntryAdapter adapter;

    String locationLla = "";

    /**
     * Display width in pixels, read once in onCreate. getView scales banners to this width.
     */
    int screenWidth = 0;

    /**
     * Rebuilds the adapter from entries in key order, adding a header before a matching entry
     * whenever its section differs from the last header added. Example: sections "A","A","B" with
     * a filter that matches entries 0 and 2 give the items [header A, "0", header B, "2"].
     */
    void filterEntries(String filter) {
        adapter.clearItems();

        if (entries.size() > 0) {
            String lastSection = "";
            for (int i = 0; i < entries.size(); i++) {
                // An empty filter accepts everything. Otherwise the match is a case-insensitive
                // substring test on the title or the subtitle only.
                if (filter.equals("") || ((String) ((Map) entries.get(i)).get("title")).toLowerCase().contains(filter.toLowerCase()) || ((String) ((Map) entries.get(i)).get("subtitle")).toLowerCase().contains(filter.toLowerCase())) {
                    // An entry with an empty section adds no header and leaves lastSection
                    // unchanged. So for sections "A","","A", the third entry gets no new "A"
                    // header.
                    if (!((String) ((Map) entries.get(i)).get("section")).equals(lastSection) && !((String) ((Map) entries.get(i)).get("section")).equals("")) {
                        adapter.addHeader((String) ((Map) entries.get(i)).get("section"));
                        lastSection = (String) ((Map) entries.get(i)).get("section");
                    }
                    // Stores the entry's key as a string. The row's tag and the click listener
                    // later parse it back to find the map.
                    adapter.addItem(String.valueOf(i));
                }
            }
        }

        // Runs even when entries is empty, so the list is cleared on screen.
        adapter.notifyDataSetChanged();
    }

    /**
     * Parses off the UI thread while an indeterminate progress dialog is shown. The last two
     * arguments to show make the dialog indeterminate and cancelable by the user.
     */
    void loadEntries() {
        this.progressDialog = ProgressDialog.show(ToolsToolActivity.this, null, "Wird geladen...", true, true);

        // The Handler binds to the looper of the calling thread. Since onStart calls this on the
        // main thread, its posts run on the UI thread.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                parseEntries();

                // This post is queued after the runOnUiThread post that ends parseEntries. The
                // main queue runs them in order, so the entries swap happens before this refilter
                // and the dismissal.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        filterEntries("");

                        if (ToolsToolActivity.this != null && ToolsToolActivity.this.progressDialog != null && ToolsToolActivity.this.progressDialog.getWindow() != null) {
                            ToolsToolActivity.this.progressDialog.dismiss();
                        }
                    }
                });
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Runs on the worker thread. Inline toolsFile text takes priority over the temp file, and an
     * empty page leaves a new, empty entries array that still replaces the old one.
     */
    void parseEntries() {
        String page = "";

        // filled here on the worker thread; it replaces the shown entries on the UI thread
        final SparseArray entries = new SparseArray();

        if (!toolsFile.equals("")) {
            page = new String(Base64Codec.decodeToolFile(toolsFile));
        }
        else if (!toolsTemp.equals("")) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(openFileInput(toolsTemp));
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";

                // readLine drops line terminators, so the lines are joined with nothing between
                // them before decoding.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStreamReader.close();
                // Keeps the contents so that later parses take the inline branch.
                toolsFile += stringBuilder;

                page = new String(Base64Codec.decodeToolFile(toolsFile));
            }
            catch (Exception e) {
                // A Toast must be shown from the UI thread, so it is posted there. page stays
                // empty, so the list ends up cleared.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ToolsToolActivity.this, "Die Daten konnten nicht gelesen werden", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // This runs after the try/catch, so the temp file is deleted whether or not the read
            // succeeded.
            File tempFile = getFileStreamPath(toolsTemp);
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }

        // Text with no <entry> marker yields no entries at all.
        if (page.contains("<entry>")) {
            // The fixed base prefix is swapped for SwissCoordinateUtils.resolveBaseUrl("") across
            // the whole page before splitting, so every tag's URLs are rewritten. replaceAll reads
            // the first argument as a regular expression, so each dot in it matches any character.
            page = page.replaceAll("https://xml.toolsvendor.example/", SwissCoordinateUtils.resolveBaseUrl(""));

            // Example: "head<entry>A<entry>B" splits into ["head","A","B"]. Index 0 is the text
            // before the first marker, so the loop starts at 1.
            String[] pages = page.split("<entry>");

            for (int i = 1; i < pages.length; ++i) {
                // All 28 keys are put for every entry. Other code casts and compares these values
                // without checking whether a key exists.
                Map<String,String> entry = new HashMap<String,String>();

                entry.put("section", SwissCoordinateUtils.extractXmlTag(pages[i], "section"));
                entry.put("title", SwissCoordinateUtils.extractXmlTag(pages[i], "title"));
                entry.put("logo", SwissCoordinateUtils.extractXmlTag(pages[i], "logo"));
                entry.put("help", SwissCoordinateUtils.extractXmlTag(pages[i], "help"));
                entry.put("subtitle", SwissCoordinateUtils.extractXmlTag(pages[i], "subtitle"));
                entry.put("header", SwissCoordinateUtils.extractXmlTag(pages[i], "header"));
                entry.put("text", SwissCoordinateUtils.extractXmlTag(pages[i], "text"));
                entry.put("preview", SwissCoordinateUtils.extractXmlTag(pages[i], "preview"));
                entry.put("banner", SwissCoordinateUtils.extractXmlTag(pages[i], "banner"));
                entry.put("bannersize", SwissCoordinateUtils.extractXmlTag(pages[i], "bannersize"));
                entry.put("widebanner", SwissCoordinateUtils.extractXmlTag(pages[i], "widebanner"));
                entry.put("widebannersize", SwissCoordinateUtils.extractXmlTag(pages[i], "widebannersize"));
                entry.put("image", SwissCoordinateUtils.extractXmlTag(pages[i], "image"));
                entry.put("imagemode", SwissCoordinateUtils.extractXmlTag(pages[i], "imagemode"));
                entry.put("file", SwissCoordinateUtils.extractXmlTag(pages[i], "file"));
                entry.put("filelink", SwissCoordinateUtils.extractXmlTag(pages[i], "filelink"));
                entry.put("filesize", SwissCoordinateUtils.extractXmlTag(pages[i], "filesize"));
                entry.put("link", SwissCoordinateUtils.extractXmlTag(pages[i], "link"));
                entry.put("browser", SwissCoordinateUtils.extractXmlTag(pages[i], "browser"));
                entry.put("coords", SwissCoordinateUtils.extractXmlTag(pages[i], "coords"));
                entry.put("email", SwissCoordinateUtils.extractXmlTag(pages[i], "email"));
                entry.put("phone", SwissCoordinateUtils.extractXmlTag(pages[i], "phone"));
                entry.put("datestart", SwissCoordinateUtils.extractXmlTag(pages[i], "datestart"));
                entry.put("dateend", SwissCoordinateUtils.extractXmlTag(pages[i], "dateend"));
                entry.put("marker", SwissCoordinateUtils.extractXmlTag(pages[i], "marker"));
                entry.put("share", SwissCoordinateUtils.extractXmlTag(pages[i], "share"));
                entry.put("command", SwissCoordinateUtils.extractXmlTag(pages[i], "command"));
                entry.put("raw", SwissCoordinateUtils.extractXmlTag(pages[i], "raw"));

                // Stores pages[i] under key i-1, so keys run 0..n-1 with no gaps. filterEntries
                // depends on this when it pairs loop index with key.
                entries.append(i - 1, entry);
            }
        }
        // The finished array is published on the UI thread, so the adapter and getView never see
        // it half-built.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToolsToolActivity.entries = entries;
                filterEntries("");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onOptionsItemSelected handles the up button by finishing this screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Used as the target width for banner images in getView.
        screenWidth = size.x;

        // Each value read here is copied again into the extras of every child screen this activity
        // starts.
        Intent intent = getIntent();
        appUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
        toolsId = intent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
        toolsName = intent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
        toolsTool = intent.getStringExtra("ch.quanorex.android.iof.TOOLSTOOL");
        toolsFlags = intent.getStringExtra("ch.quanorex.android.iof.TOOLSFLAGS");
        toolsFile = intent.getStringExtra("ch.quanorex.android.iof.TOOLSFILE");
        toolsTemp = intent.getStringExtra("ch.quanorex.android.iof.TOOLSTEMP");

        locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("toolentries")) {
            }
        }

        setTitle(toolsTool);
        adapter = new EntryAdapter();
        setListAdapter(adapter);
        ListView lv = getListView();
        // On Vanilla Ice Cream and later, the list is made to fit the system windows so that
        // system bars do not cover its content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            lv.setFitsSystemWindows(true);
        }

        lv.setBackgroundColor(Color.WHITE);

        // Builds HTML content and an options string from the tapped entry. It then starts a
        // player, web or group screen where the entry calls for one, and otherwise starts
        // EntryActivity.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Header rows are returned from getView before setTag, so tapping one does
                // nothing.
                if (view.getTag() == null) {
                    return;
                }

                String resultText = "<SPAN CLASS=\"textlarge\"><B>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("title") + "</B></SPAN>";

                // With an image, the subtitle is always shown in bold, then the image, then the
                // text.
                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("image")).equals("")) {
                    if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("subtitle")).equals("")) {
                        resultText += "<DIV STYLE=\"height:5px; width:100%;\"></DIV><B>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("subtitle") + "</B>";
                    }
                    // "wide" and "full" stretch the image to full width. Any other mode caps it at
                    // 90% width and 250px height.
                    if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("imagemode")).equals("wide") && !((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("imagemode")).equals("full")) {
                        resultText += "<BR><IMG SRC=\"" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("image") + "\" BORDER=0 VSPACE=10 STYLE=\"max-width:90%; max-height:250px;\">";
                    }
                    else {
                        resultText += "<BR><IMG SRC=\"" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("image") + "\" BORDER=0 VSPACE=10 STYLE=\"width:100%;\">";
                    }
                    if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text")).equals("")) {
                        resultText += "<DIV STYLE=\"height:5px; width:100%;\"></DIV>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text");
                    }
                }
                else {
                    // Without an image, the subtitle is bold only when text follows it. A subtitle
                    // with no text is added as plain text.
                    if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("subtitle")).equals("") && !((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text")).equals("")) {
                        resultText += "<DIV STYLE=\"height:5px; width:100%;\"></DIV><B>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("subtitle") + "</B>";
                    }
                    if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("subtitle")).equals("") && ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text")).equals("")) {
                        resultText += "<DIV STYLE=\"height:5px; width:100%;\"></DIV>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("subtitle");
                    }
                    if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text")).equals("")) {
                        resultText += "<DIV STYLE=\"height:5px; width:100%;\"></DIV>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text");
                    }
                }

                // Runs after all fields are joined, so line breaks in the title, subtitle and text
                // all become <BR>.
                resultText = resultText.replaceAll("\n", "<BR>");

                String options = "";

                // Options is a tag-wrapped string that the child screen receives as ENTRYOPTIONS.
                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("file")).equals("")) {
                    options = "<file>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("file") + "</file>";
                    options += "<filelink>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("filelink") + "</filelink>";
                    options += "<filesize>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("filesize") + "</filesize>";

                    // A media file (.mp3, .m4a, .mp4 or .m4v) with no text and with a link or
                    // filelink opens the player instead of the detail screen.
                    if (((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text")).equals("") && (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("link")).equals("") || !((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("filelink")).equals("")) && (((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("file")).endsWith(".mp3") || ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("file")).endsWith(".m4a") || ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("file")).endsWith(".mp4") || ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("file")).endsWith(".m4v")))  {
                        if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("link")).equals("")) {
                            options += "<link>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("link") + "</link>";
                        }

                        Intent intent = new Intent(ToolsToolActivity.this, PlayerActivity.class);
                        intent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
                        intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
                        intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "toolstool");
                        intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("title"));
                        intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "");
                        intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", resultText);
                        intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", options);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSTOOL", toolsTool);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSFLAGS", toolsFlags);
                        // When a temp name is set, the temp name is forwarded with an empty
                        // TOOLSFILE. Otherwise the inline text is forwarded.
                        if (!toolsTemp.equals("")) {
                            intent.putExtra("ch.quanorex.android.iof.TOOLSFILE", "");
                            intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", toolsTemp);
                        }
                        else {
                            intent.putExtra("ch.quanorex.android.iof.TOOLSFILE", toolsFile);
                            intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", "");
                        }
                        startActivity(intent);
                        // Each branch that starts another screen clears resultText. That is the
                        // only thing that stops the EntryActivity fallback at the end from
                        // starting too.
                        resultText = "";
                    }
                }

                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("link")).equals("")) {
                    options += "<link>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("link") + "</link>";

                    // A link alone (no text and no subtitle) that starts with "http" opens the web
                    // screen directly. Otherwise the link only goes into options.
                    if (((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("text")).equals("") && ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("subtitle")).equals("") && ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("link")).startsWith("http")) {
                        Intent intent = new Intent(ToolsToolActivity.this, WebActivity.class);
                        intent.putExtra("ch.quanorex.android.iof.WEBURL", (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("link"));

                        if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("browser")).equals("")) {
                            intent.putExtra("ch.quanorex.android.iof.WEBOPTIONS", (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("browser"));
                        }
                        else {
                            intent.putExtra("ch.quanorex.android.iof.WEBOPTIONS", "");
                        }
                        if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("title")).equals("")) {
                            intent.putExtra("ch.quanorex.android.iof.WEBTITLE", (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("title"));
                        }
                        else {
                            intent.putExtra("ch.quanorex.android.iof.WEBTITLE", "");
                        }

                        startActivity(intent);
                        resultText = "";
                    }
                }

                // Email, phone and coords are only passed through options. No branch here acts on
                // them.
                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("email")).equals("")) {
                    options += "<email>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("email") + "</email>";
                }

                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("phone")).equals("")) {
                    options += "<phone>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("phone") + "</phone>";
                }

                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("datestart")).equals("")) {
                    options += "<datestart>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("datestart") + "</datestart>";
                    // Added whenever datestart is set, even if dateend is empty.
                    options += "<dateend>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("dateend") + "</dateend>";
                }

                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("coords")).equals("")) {
                    options += "<coords>" + (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("coords") + "</coords>";
                }

                if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("command")).equals("") && ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("command")).startsWith("iOf://Groups/")) {
                    String[] commandList = ((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("command")).split("/");
                    String groupsName = "";
                    String groupsId = "";

                    // With fewer parts, the values stay empty. An empty id starts no group screen,
                    // and the detail screen is used instead.
                    if (commandList.length >= 5) {
                        groupsName = commandList[4];
                    }

                    if (commandList.length >= 4) {
                        groupsId = commandList[3];
                    }

                    if (!groupsId.equals("")) {
                        Intent intent = new Intent(ToolsToolActivity.this, GroupsGroupActivity.class);
                        intent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
                        intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
                        intent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", "");
                        intent.putExtra("ch.quanorex.android.iof.GROUPSNAME", groupsName);
                        intent.putExtra("ch.quanorex.android.iof.GROUPSID", groupsId);
                        intent.putExtra("ch.quanorex.android.iof.GROUPSSUBID", "");
                        intent.putExtra("ch.quanorex.android.iof.GROUPSRELOAD", "0");
                        intent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSTOOL", toolsTool);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSFLAGS", toolsFlags);
                        if (!toolsTemp.equals("")) {
                            intent.putExtra("ch.quanorex.android.iof.TOOLSFILE", "");
                            intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", toolsTemp);
                        }
                        else {
                            intent.putExtra("ch.quanorex.android.iof.TOOLSFILE", toolsFile);
                            intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", "");
                        }
                        startActivity(intent);
                        resultText = "";
                    }
                }

                // The fallback detail screen runs only when no branch above cleared resultText.
                if (!resultText.equals("")) {
                    Intent intent = new Intent(ToolsToolActivity.this, EntryActivity.class);
                    intent.putExtra("ch.quanorex.android.iof.APPIOFURL", appUrl);
                    intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
                    intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "toolstool");
                    intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("title"));
                    if (!((String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("header")).equals("")) {
                        intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", (String) ((Map) entries.get(Integer.parseInt(String.valueOf(view.getTag())))).get("header"));
                    }
                    else {
                        intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "");
                    }
                    intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", resultText);
                    intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", options);
                    intent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
                    intent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
                    intent.putExtra("ch.quanorex.android.iof.TOOLSTOOL", toolsTool);
                    intent.putExtra("ch.quanorex.android.iof.TOOLSFLAGS", toolsFlags);
                    if (!toolsTemp.equals("")) {
                        intent.putExtra("ch.quanorex.android.iof.TOOLSFILE", "");
                        intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", toolsTemp);
                    }
                    else {
                        intent.putExtra("ch.quanorex.android.iof.TOOLSFILE", toolsFile);
                        intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", "");
                    }
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_tools_tool, menu);

        // Search appears only when toolsFlags contains "si". Otherwise the menu item is hidden and
        // disabled and no listener is set, so filterEntries is only ever called with "".
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setIconifiedByDefault(true);

        if (toolsFlags.contains("si")) {
            searchView.setOnQueryTextListener(this);
        }
        else {
            menu.findItem(R.id.action_search).setEnabled(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up button just finishes this activity, returning to whatever screen launched
        // it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-empty query filters the list and returns true to mark the submit as handled. An empty
     * one resets and collapses the search view, shows every entry, and returns false.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.equals("")) {
            filterEntries(query);
            searchView.clearFocus();
            return true;
        }
        else {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);

            filterEntries("");
            return false;
        }
    }

    /**
     * Typing does not filter live. Only clearing the query restores the full list; filtering waits
     * for submit.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (query.equals("")) {
            filterEntries("");
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on each start, including a return from a child screen, so the list is parsed again
     * every time.
     */
    @Override
    protected void onStart() {
        super.onStart();

        loadEntries();
    }

    /**
     * Flat list adapter where each position is either a section header (its text) or an entry (its
     * key as a string). headerPositions tells the two apart.
     */
    private class EntryAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;

        /**
         * Mixes header titles and entry key strings in display order.
         */
        private ArrayList items = new ArrayList();
        /**
         * Positions in items that are headers. getItemViewType checks each position against this
         * set.
         */
        private TreeSet headerPositions = new TreeSet();

        private LayoutInflater inflater;

        public EntryAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        /**
         * Records the header's position as the index it was just appended at.
         */
        public void addHeader(final String item) {
            items.add(item);

            headerPositions.add(items.size() - 1);
            notifyDataSetChanged();
        }

        /**
         * Clears both collections together, so headerPositions never points at stale positions.
         */
        public void clearItems() {
            this.items.clear();
            headerPositions.clear();

            notifyDataSetChanged();
        }

        @Override
        public String getItem(int position) {
            return (String) items.get(position);
        }

        /**
         * The id is simply the list position.
         */
        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Two view types let ListView keep header and entry rows apart when it recycles views.
         */
        @Override
        public int getItemViewType(int position) {
            return headerPositions.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * Inflates a new row on every call instead of reusing the row passed in. Entry rows get
         * their title, second line, thumbnail or banner from the entry map, and they are tagged
         * with the entry key.
         */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_ITEM:
                    row = inflater.inflate(R.layout.activity_tools_tool_row, null);
                    break;
                case TYPE_SEPARATOR:
                    row = inflater.inflate(R.layout.activity_tools_tool_header, null);
                    TextView headerView = (TextView) row.findViewById(R.id.header);
                    headerView.setText((String) items.get(position));
                    // Header rows return here, before setTag, which is why their tag stays null.
                    return row;
                default:
                    return row;
            }

            RelativeLayout content = (RelativeLayout) row.findViewById(R.id.content);
            LinearLayout thumbnail = (LinearLayout) row.findViewById(R.id.thumbnail);

            TextView textView = (TextView) row.findViewById(R.id.title);
            // Parses the stored key string to find the entry's map in entries.
            String title = (String) ((Map) entries.get(Integer.parseInt((String) items.get(position)))).get("title");
            if (title.length() > 0) {
                textView.setText(title);
            }
            else {
                textView.setText("");
            }

            textView = (TextView) row.findViewById(R.id.text);
            String subtitle = (String) ((Map) entries.get(Integer.parseInt((String) items.get(position)))).get("subtitle");
            String text = (String) ((Map) entries.get(Integer.parseInt((String) items.get(position)))).get("text");
            // The second line shows the subtitle if present. Otherwise it shows the text, unless
            // toolsFlags contains "to". Otherwise it is hidden and the title gets two lines.
            if (subtitle.length() > 0) {
                textView.setText(subtitle);
                textView.setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.title)).setLines(1);
            }
            else {
                if (text.length() > 0 && !toolsFlags.contains("to")) {
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                    ((TextView) row.findViewById(R.id.title)).setLines(1);
                }
                else {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                    ((TextView) row.findViewById(R.id.title)).setLines(2);
                }
            }

            ImageView imageView = (ImageView) row.findViewById(R.id.gfx);
            String preview = (String) ((Map) entries.get(Integer.parseInt((String) items.get(position)))).get("preview");
            String image = (String) ((Map) entries.get(Integer.parseInt((String) items.get(position)))).get("image");
            // A preview URL takes priority over the image URL for the thumbnail. With neither, the
            // whole thumbnail area is hidden.
            if (preview.length() > 0) {
                Ion.with(imageView).load(preview);
                imageView.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.VISIBLE);
            }
            else {
                if (image.length() > 0) {
                    Ion.with(imageView).load(image);
                    imageView.setVisibility(View.VISIBLE);
                    thumbnail.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                    thumbnail.setVisibility(View.GONE);
                }
            }

            ImageView banner = (ImageView) row.findViewById(R.id.banner);

            String bannerUrl = (String) ((Map) entries.get(Integer.parseInt((String) items.get(position)))).get("banner");

            // A banner replaces the whole content block (title, text and thumbnail) for this row.
            if (bannerUrl.length() > 0) {
                banner.setVisibility(View.VISIBLE);

                // Whenever banner is set, bannersize must hold two numbers separated by a comma.
                // The limit of 2 keeps anything after the first comma in the second part.
                final String[] bannerSize = ((String) ((Map) entries.get(Integer.parseInt((String) items.get(position)))).get("bannersize")).split(",", 2);

                float proportion = Float.parseFloat(bannerSize[0]) / Float.parseFloat(bannerSize[1]);  // banner aspect ratio

                content.setVisibility(View.GONE);

                // Example: bannersize "600,200" gives a proportion of 3.0. With screenWidth 1080,
                // the banner loads at 1080×360.
                Ion.with(banner).resize(screenWidth, Math.round(screenWidth / proportion)).load(bannerUrl);
            }
            else {
                banner.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }

            // The click listener parses this tag back to the entry key.
            row.setTag(items.get(position));

            return row;
        }
    }
}
