package ch.quanorex.android.iof;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import ch.quanorex.android.isdt.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.koushikdutta.ion.Ion;

import app.util.Base64Codec;
import app.util.SwissCoordinateUtils;

public class CMDEntryActivity extends Activity
{
    /**
     * Holds one Map of cmdatt_* fields per attachment row, keyed 0..n-1 in the order
     * populateAttachments parsed them. Each row view carries the same index as its tag, which is
     * how click handlers and fetchAttachmentFile find the entry. Being static, it is shared by
     * every instance of this activity and is cleared at the start of each populateAttachments
     * call.
     */
    static SparseArray attachments = new SparseArray();
    String cameraImageUri = "";

    LinearLayout titleLine;
    LinearLayout evalLayout;
    LinearLayout evalLine;
    LinearLayout statusLayout;
    LinearLayout statusLine;
    LinearLayout descLayout;
    LinearLayout descLine;
    LinearLayout urlLine;
    LinearLayout urlLayout;
    TextView urlText;
    LinearLayout attachmentLayout;
    LinearLayout attachmentLine;
    LinearLayout endedLine;

    EditText titleEdit;
    Button dateEdit;
    Button timeEdit;
    Button coordsEdit;
    EditText descEdit;
    ImageButton symbolImage;
    ImageButton attachmentImage;
    Switch prioSwitch;
    Switch endedSwitch;
    Switch deletedSwitch;
    RadioGroup evalRadio;
    RadioGroup statusRadio;
    LinearLayout attLayout;

    MenuItem cancelMenuItem;
    MenuItem saveMenuItem;

    LinearLayout deletedLayout;

    /**
     * True when onCreate found a matching session key, meaning the screen was reopened after
     * choosing coordinates. It forces edit mode and makes the cancel menu item visible, and
     * setEditMode(false) clears it.
     */
    boolean pendingEdit = false;

    /**
     * Either "rep" or "drw"; it selects the visible rows, the CmdStore lookup in onCreate and the
     * request built in saveEntry.
     */
    String symbolType = "";
    /**
     * Empty for a new entry; when set, onCreate loads the stored entry and saveEntry sends it as
     * cmdmsg_id or cmddrw_id so the request updates that entry.
     */
    String entryId = "";
    String symbol = "";
    String title = "";
    String coords = "";
    String date = "";
    String dateText = "";
    String timeText = "";
    /**
     * "0" or "1", mirrored into prioSwitch in onCreate and read back from it in saveEntry.
     */
    String priority = "0";
    /**
     * "-1", "0" or "1" for the negative, neutral and positive radio buttons; the default "0"
     * preselects neutral.
     */
    String evaluation = "0";

    /**
     * For an existing report it first holds the stored cmdmsg_message text, whose <entry_2> blocks
     * populateMessages turns into rows. saveEntry then overwrites it with the encoded description
     * that gets sent.
     */
    String message = "";

    /**
     * "pl", "" or "en", mapped to the planned, active and ended radio buttons. A new drawing keeps
     * "", so "active" is preselected.
     */
    String status = "";
    String url = "";
    String urlType = "";
    String urlRadius = "";
    /**
     * "0" or "1" flags. deleted is sent only in update requests, since new entries omit it.
     */
    String ended = "0";
    String deleted = "0";
    /**
     * Raw cmddrw_attachments text of a stored drawing; populateAttachments splits it on <entry_2>
     * into one block per attachment.
     */
    String attachmentData = "";
    /**
     * Key that groups the photos added in this session. The first added picture sets it to the
     * current Unix time; later pictures reuse it in CmdStore.addAttachment, and saveEntry sends it
     * as cmdmsg_files for reports. It stays empty when nothing was attached.
     */
    String files = "";

    /**
     * Copy of the cmd_cfglst preference; only its limiteduser tag is read, to hide the save item.
     */
    String configList = "";
    /**
     * Stored entry as returned by CmdStore, kept so that cancelling an edit can restore the
     * original coordinates.
     */
    Map entryData = new HashMap();

    private ProgressDialog progressDialog = null;

    /**
     * Current position passed in by the caller, as at least two numbers separated by ';' (latitude
     * first); used only to check the link radius of a drawing.
     */
    String locationLla = "";

    /**
     * Never assigned, so it stays 0. chooseSymbol passes it as the request code, which is how
     * symbol results are recognised in onActivityResult.
     */
    private static int REQUEST_SYMBOL;
    /**
     * Request codes for the gallery picker and the camera; 502 is also the request code for the
     * camera permission request.
     */
    public static int REQUEST_PICK_IMAGE = 501;
    public static int REQUEST_CAPTURE_IMAGE = 502;

    /**
     * Runs fetchAttachmentFile on a new background thread, then posts populateAttachments back
     * through a Handler so the list is rebuilt and the row icon switches from download to show.
     * Without a network connection the method does nothing and no dialog appears.
     */
    void downloadAttachment(final int attachmentIndex)
    {
        if (SwissCoordinateUtils.isNetworkConnected(getApplicationContext()))
        {
            // Indeterminate, cancelable progress dialog with no title; it stays open until the
            // posted UI task dismisses it.
            progressDialog = progressDialog.show(CMDEntryActivity.this, null, "Wird geladen...", true, true);

            // The Handler binds to the looper of the thread that creates it; this method is
            // reached from a row click, so the posted Runnable runs on the UI thread, where views
            // may be touched.
            final Handler handler = new Handler();
            final Runnable task = new Runnable()
            {
                public void run()
                {
                    fetchAttachmentFile(attachmentIndex); // Backend access goes here

                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            populateAttachments(); // GUI updates go here
                            // The dialog is dismissed only while it still has a window, so a
                            // dialog the user already cancelled or a torn-down window is not
                            // touched.
                            if (CMDEntryActivity.this != null && progressDialog != null && progressDialog.getWindow() != null)
                            {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            };
            Thread thread = new Thread(task);
            thread.start();
        }
    }

    /**
     * Blocking network and disk I/O; call it off the UI thread. An attachment that already exists
     * locally is never fetched again. I/O errors are printed, and a partly written file is deleted
     * so that the next tap fetches it again.
     */
    void fetchAttachmentFile(int attachmentIndex)
    {
        // The local file name comes from the cmdatt_file field of the entry at attachmentIndex,
        // resolved under the cmd directory.
        File path = MainActivity.getCmdDirectory();
        File attachementFile = new File(path, ((Map)attachments.get(attachmentIndex)).get("cmdatt_file").toString());

        // A name that resolves outside the cmd directory, such as one containing "..", fails
        // isInsideDirectory, and the method returns without any download.
        if (!attachementFile.exists() && isInsideDirectory(path, attachementFile)) {
            try
            {
                // The signed part is the query string without the API base URL. For example,
                // "?cmdact=attdld&cmdatt_id=7&cmdusr_token=T" becomes base + that string +
                // "&cmdhash=" + md5Hex of that same string, so the hash must be taken before the
                // base is prepended.
                String targetUrl = "?cmdact=attdld&cmdatt_id=" + ((Map)attachments.get(attachmentIndex)).get("cmdatt_id").toString() + "&cmdusr_token=" + CmdStore.getToken();
                targetUrl = CmdStore.getApiUrl() + targetUrl + "&cmdhash=" + SwissCoordinateUtils.md5Hex(targetUrl);
                URL url = new URL(targetUrl);

                InputStream input = null;
                OutputStream output = null;

                // http or https
                if (targetUrl.substring(0,5).equals("https"))
                {
                    // The scheme is chosen by the first five characters of the full URL; "https"
                    // casts the connection to HttpsURLConnection. Both branches pass
                    // Proxy.NO_PROXY, so any system proxy is bypassed.
                    HttpURLConnection urlConnection = null;
                    try
                    {
                        urlConnection = (HttpsURLConnection) url.openConnection (Proxy.NO_PROXY);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace ();
                    }

                    input = urlConnection.getInputStream();
                    try
                    {
                        output = new FileOutputStream(attachementFile);
                        // Copies in 1024-byte chunks until read returns -1. The nested finally
                        // blocks close the file first and then the network stream, even when the
                        // copy throws.
                        byte[] buffer = new byte[1024];
                        int read;

                        try
                        {
                            while ((read = input.read(buffer, 0, buffer.length)) >= 0)
                                output.write(buffer, 0, read);
                        }
                        finally
                        {
                            output.close();
                        }
                    }
                    finally
                    {
                        input.close();
                    }
                }
                else
                {
                    HttpURLConnection urlConnection = null;
                    try
                    {
                        urlConnection = (HttpURLConnection) url.openConnection (Proxy.NO_PROXY);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace ();
                    }

                    input = urlConnection.getInputStream();
                    try
                    {
                        output = new FileOutputStream(attachementFile);
                        byte[] buffer = new byte[1024];
                        int read;

                        try
                        {
                            while ((read = input.read(buffer, 0, buffer.length)) >= 0)
                                output.write(buffer, 0, read);
                        }
                        finally
                        {
                            output.close();
                        }
                    }
                    finally
                    {
                        input.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                attachementFile.delete();
            }
        }
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links before the check.
     * A separator is appended to the base so that a sibling folder sharing its prefix does not
     * count as inside: for base /a/cmd and file /a/cmd2/x, the prefix is "/a/cmd/", which does not
     * match, so the result is false. If either path cannot be resolved, the IOException yields
     * false.
     */
    private static boolean isInsideDirectory(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Offers two choices: "Bild" opens the gallery picker with code 501 and "Kamera" starts a
     * capture with code 502. Both results come back through onActivityResult, which adds the
     * picture to the files group.
     */
    public void chooseAttachment(final View view)
    {
        AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(this);
        chooserBuilder.setTitle("Anhang");
        final List items = new ArrayList();
        items.add("Bild");
        items.add("Kamera");

        //create the list, add an onClicklistener()
        chooserBuilder.setItems((CharSequence[]) items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (items.get(which).equals("Bild")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                }

                if (items.get(which).equals("Kamera")) {
                    // the app declares the camera permission, so a capture needs it granted first
                    if (ContextCompat.checkSelfPermission(CMDEntryActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // When the permission is missing, this tap only asks for it and returns
                        // without starting the camera; the capture starts on a later "Kamera"
                        // choice once the permission is granted.
                        ActivityCompat.requestPermissions(CMDEntryActivity.this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAPTURE_IMAGE);
                        return;
                    }
                    Intent cameraCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    File path = MainActivity.getCmdDirectory();
                    // The photo file is named after the current time plus ".jpg" inside the cmd
                    // directory. Its URI is kept in cameraImageUri because, with EXTRA_OUTPUT set,
                    // the capture result does not need to carry the path.
                    File imageFile = new File(path, SwissCoordinateUtils.currentTimeFormatted("") + ".jpg");
                    cameraImageUri = Uri.fromFile(imageFile).toString();
                    // the camera app writes the photo through the FileProvider into the app's folder
                    cameraCaptureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(CMDEntryActivity.this, getPackageName() + ".provider", imageFile));
                    cameraCaptureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(cameraCaptureIntent, REQUEST_CAPTURE_IMAGE);
                }
                //after call startActivityForResult(), on onActivityResult() should be called
            }
        });
        //finally build and show the dialog box
        chooserBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        chooserBuilder.create().show();
    }

    /**
     * Passes symbolType so the symbol list matches the entry kind. The chosen file name comes back
     * as the CMDSYMBOLFILE extra under request code REQUEST_SYMBOL.
     */
    public void chooseSymbol(final View view)
    {
        Intent intent = new Intent(CMDEntryActivity.this, CMDSymbolsActivity.class);
        intent.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", symbolType);
        startActivityForResult(intent, REQUEST_SYMBOL);
    }

    /**
     * With true, the method unlocks the inputs and, for reports, shows the description, ended and
     * attachment rows and resets date and time to now. With false, TYPE_NULL on the text fields
     * stops keyboard input, the report-only rows are hidden, pendingEdit is cleared and the soft
     * keyboard is closed.
     */
    public void setEditMode(boolean flag)
    {
        if (flag)
        {
            titleEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            dateEdit.setClickable(true);
            timeEdit.setClickable(true);
            coordsEdit.setClickable(true);
            descEdit.setInputType(InputType.TYPE_CLASS_TEXT);

            if (symbolType.equals("rep"))
            {
                descLayout.setVisibility(View.VISIBLE);
                descLine.setVisibility(View.VISIBLE);
                endedLine.setVisibility(View.VISIBLE);
                attachmentLayout.setVisibility(View.VISIBLE);

                // Entering edit mode for a report always replaces the displayed date and time with
                // the current moment, so saveEntry sends the time of editing unless the user picks
                // another one. The cancel menu action restores the stored values from date.
                dateText = SwissCoordinateUtils.currentTimeFormatted("%d.%m.%Y");
                timeText = SwissCoordinateUtils.currentTimeFormatted("%H:%M");

                dateEdit.setText(dateText);
                timeEdit.setText(timeText);
            }
            else
            {
                descLayout.setVisibility(View.GONE);
                descLine.setVisibility(View.GONE);
                endedLine.setVisibility(View.GONE);
            }

            symbolImage.setClickable(true);
            prioSwitch.setClickable(true);

            for (int i = 0; i < evalRadio.getChildCount(); i++) {
                RadioButton r = (RadioButton) evalRadio.getChildAt(i);
                r.setClickable(true);
            }
            for (int i = 0; i < statusRadio.getChildCount(); i++) {
                RadioButton r = (RadioButton) statusRadio.getChildAt(i);
                r.setClickable(true);
            }
            endedSwitch.setClickable(true);
            deletedSwitch.setClickable(true);
        }
        else
        {
            titleEdit.setInputType(InputType.TYPE_NULL);
            dateEdit.setClickable(false);
            timeEdit.setClickable(false);
            coordsEdit.setClickable(false);
            descEdit.setInputType(InputType.TYPE_NULL);
            descLayout.setVisibility(View.GONE);
            descLine.setVisibility(View.GONE);
            endedLine.setVisibility(View.GONE);
            attachmentLayout.setVisibility(View.GONE);

            symbolImage.setClickable(false);
            prioSwitch.setClickable(false);

            for (int i = 0; i < evalRadio.getChildCount(); i++) {
                RadioButton r = (RadioButton) evalRadio.getChildAt(i);
                r.setClickable(false);
            }
            for (int i = 0; i < statusRadio.getChildCount(); i++) {
                RadioButton r = (RadioButton) statusRadio.getChildAt(i);
                r.setClickable(false);
            }
            endedSwitch.setClickable(false);
            deletedSwitch.setClickable(false);

            // Cleared because onCreateOptionsMenu and the save/cancel logic treat pendingEdit as
            // "editing after a coordinates round trip".
            pendingEdit = false;

            titleEdit.clearFocus();
            descEdit.clearFocus();
            // Focus is cleared first and then the keyboard is hidden using the title field's
            // window token, so no input stays open on a read-only form.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
        }
    }

    /**
     * Reads the widgets into the fields, builds one "?cmdact=usrrep" or "?cmdact=usrdrw" request,
     * queues it with CmdStore, triggers sending and finishes the activity. If a required value is
     * missing, it returns with the screen still open and nothing queued.
     */
    public void saveEntry()
    {
        // The title is Base64-encoded, then URL-encoded so that '+' survives the query string.
        // getBytes uses the platform default charset.
        title = Uri.encode(Base64Codec.encode(titleEdit.getText().toString().trim().getBytes()));

        // The deleted switch is visible only after switching an existing entry into edit mode; for
        // new entries the value is not part of the request.
        if (deletedSwitch.isChecked())
        {
            deleted = "1";
        }
        else
        {
            deleted = "0";
        }

        // Reports send every report field; drawings, handled below, send only symbol, coordinates,
        // title and status.
        if (symbolType.equals("rep"))
        {
            message = Uri.encode(Base64Codec.encode(descEdit.getText().toString().trim().getBytes()));

            if (prioSwitch.isChecked())
            {
                priority = "1";
            }
            else
            {
                priority = "0";
            }

            // If no radio button is checked, none of these matches and evaluation keeps the value
            // loaded in onCreate.
            if (evalRadio.getCheckedRadioButtonId() == R.id.evalRadioNeg) evaluation="-1";
            if (evalRadio.getCheckedRadioButtonId() == R.id.evalRadioNeu) evaluation="0";
            if (evalRadio.getCheckedRadioButtonId() == R.id.evalRadioPos) evaluation="1";

            if (endedSwitch.isChecked())
            {
                ended = "1";
            }
            else
            {
                ended = "0";
            }

            // Turns "d.m.yy" or "dd.mm.yyyy" into yyyymmdd, padding each part: "5.3.24" splits
            // into ["5","3","24"] and becomes "2024" + "03" + "05" = "20240305". Text that does
            // not split into three parts is left as it is.
            String d = dateEdit.getText().toString().trim();
            String[] arr = d.split("\\.");
            if (arr.length == 3)
            {
                if (arr[2].length() == 2) arr[2] = "20" + arr[2];
                if (arr[1].length() == 1) arr[1] = "0" + arr[1];
                if (arr[0].length() == 1) arr[0] = "0" + arr[0];
                d = arr[2] + arr[1] + arr[0];
            }

            // Turns "h:mm" into hhmmss with zero seconds: "9:07" becomes "09" + "07" + "00" =
            // "090700".
            String t = timeEdit.getText().toString().trim();
            arr = t.split(":");
            if (arr.length == 2)
            {
                if (arr[0].length() == 1) arr[0] = "0" + arr[0];
                if (arr[1].length() == 1) arr[1] = "0" + arr[1];
                t = arr[0] + arr[1] + "00";
            }

            // Joined with the example above, this gives "20240305090700"; the check below accepts
            // only this 14-character form.
            date = d + t;

            // Missing date parts, symbol or coordinates make the method return silently; the user
            // stays on the form and no request is queued.
            if (date.equals("") || date.length() != 14 || symbol.equals("") || coords.equals("")) return;

            // An update request carries the entry id and the deleted flag; a new entry request
            // carries neither, so the server creates one.
            if (!entryId.equals(""))
            {
                CmdStore.queueRequest("?cmdact=usrrep" + "&cmdmsg_id=" + entryId + "&cmdmsg_date=" + date + "&cmdmsg_priority=" + priority + "&cmdmsg_evaluation=" + evaluation + "&cmdmsg_coords=" + coords + "&cmdmsg_symbol=" + symbol + "&cmdmsg_title=" + title + "&cmdmsg_message=" + message + "&cmdmsg_ended=" + ended + "&cmdmsg_files=" + files +  "&cmdmsg_deleted=" + deleted + "&cmdusr_token=" + CmdStore.getToken());
            }
            else
            {
                CmdStore.queueRequest("?cmdact=usrrep" + "&cmdmsg_date=" + date + "&cmdmsg_priority=" + priority + "&cmdmsg_evaluation=" + evaluation + "&cmdmsg_coords=" + coords + "&cmdmsg_symbol=" + symbol + "&cmdmsg_title=" + title + "&cmdmsg_message=" + message + "&cmdmsg_ended=" + ended + "&cmdmsg_files=" + files + "&cmdusr_token=" + CmdStore.getToken());
            }
            // Sending is triggered right after queueing, and the screen closes without waiting for
            // the result.
            CmdStore.sendPendingRequests(true);
            finish();
            return;
        }

        // For drawings, cmddrw_date is the current time at saving rather than a picked value, and
        // cmddrw_type is always "symbol".
        if (symbolType.equals("drw"))
        {
            // The mapping runs the reverse way from onCreate: planned gives "pl", active gives ""
            // and ended gives "en".
            if (statusRadio.getCheckedRadioButtonId() == R.id.statusRadioPlaned) status="pl";
            if (statusRadio.getCheckedRadioButtonId() == R.id.statusRadioActive) status="";
            if (statusRadio.getCheckedRadioButtonId() == R.id.statusRadioEnded) status="en";

            // Drawings need only a symbol and coordinates; without both, nothing is saved.
            if (symbol.equals("") || coords.equals("")) return;

            if (!entryId.equals(""))
            {
                CmdStore.queueRequest("?cmdact=usrdrw" + "&cmddrw_id=" + entryId + "&cmddrw_date=" + SwissCoordinateUtils.currentTimeFormatted("") + "&cmddrw_type=symbol" + "&cmddrw_coords=" + coords + "&cmddrw_symbol=" + symbol + "&cmddrw_title=" + title + "&cmddrw_status=" + status + "&cmddrw_deleted=" + deleted + "&cmdusr_token=" + CmdStore.getToken());
            }
            else
            {
                CmdStore.queueRequest("?cmdact=usrdrw" + "&cmddrw_date=" + SwissCoordinateUtils.currentTimeFormatted("") + "&cmddrw_type=symbol" + "&cmddrw_coords=" + coords + "&cmddrw_symbol=" + symbol + "&cmddrw_title=" + title + "&cmddrw_status=" + status + "&cmdusr_token=" + CmdStore.getToken());
            }
            CmdStore.sendPendingRequests(true);
            finish();
            return;
        }
    }

    /**
     * Rebuilds the attachment list from attachmentData on each call, replacing both the
     * attachments array and the row views. The text before the first <entry_2> is skipped, so
     * block i becomes index i-1. A row shows marker_show when the file exists in the cmd directory
     * and marker_download otherwise. Tapping a row either downloads the file or opens it.
     */
    public void populateAttachments()
    {
        attachments.clear();

        attLayout.removeAllViews();

        // "x<entry_2>a<entry_2>b" splits into ["x","a","b"], which gives two attachments with
        // indexes 0 and 1.
        String[] arr = attachmentData.split("<entry_2>");
        for (int i = 1; i < arr.length; i++)
        {
            Map data = new HashMap();
            data.put("cmdatt_id", SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_id"));
            data.put("cmdatt_date", SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_date"));
            data.put("cmdatt_file", SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_file"));
            data.put("cmdatt_size", SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_size"));
            data.put("cmdatt_title", SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_title"));
            data.put("cmdatt_priority", SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_priority"));
            attachments.append(i-1, data);

            LayoutInflater inflater = LayoutInflater.from(CMDEntryActivity.this);
            View convertView = inflater.inflate(R.layout.activity_tools_row, null);

            RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content);

            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#000000"));
            TextView text = (TextView) convertView.findViewById(R.id.text);
            ImageView gfx = (ImageView) convertView.findViewById(R.id.gfx);

            title.setText(SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_title"));
            // cmdatt_size must be a decimal byte count, because Integer.parseInt throws on
            // anything else before formatFileSize turns it into readable text.
            text.setText(SwissCoordinateUtils.formatFileSize(Integer.parseInt(SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_size"))));
            text.setVisibility(View.VISIBLE);

            File cmdDirectory = MainActivity.getCmdDirectory();
            File localFile = new File(cmdDirectory, SwissCoordinateUtils.extractXmlTag(arr[i],"cmdatt_file"));
            if (localFile.exists())
            {
                gfx.setImageResource(R.drawable.marker_show);
            }
            else
            {
                gfx.setImageResource(R.drawable.marker_download);
            }

            ImageView banner = (ImageView) convertView.findViewById(R.id.banner);
            banner.setVisibility(View.GONE);

            content.setVisibility(View.VISIBLE);

            // The tag carries the same index used as the key in attachments, so the click handler
            // can find the entry after this loop has ended.
            convertView.setTag(i-1);
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    File path = MainActivity.getCmdDirectory();
                    // The tag is an Integer; going through String.valueOf and parseInt turns it
                    // back into the int key for attachments.
                    File attachementFile = new File(path, ((Map)attachments.get(Integer.parseInt(String.valueOf(v.getTag())))).get("cmdatt_file").toString());

                    // A missing file is downloaded, and the list is then rebuilt with the new
                    // icon. An existing file is first passed to the media scanner and opened in
                    // the scan callback.
                    if (!attachementFile.exists())
                    {
                        downloadAttachment(Integer.parseInt(String.valueOf(v.getTag())));
                    }
                    else
                    {
                        // The path handed to the callback is the one that was scanned, so the file
                        // is opened only after the scan has finished and only if it still exists.
                        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{attachementFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                File cmdTestFile = new File(path);
                                if (cmdTestFile.exists())
                                {
                                    Uri cmdPath = Uri.fromFile(cmdTestFile);
                                    // Names ending in "pdf" open in the in-app PDFActivity with
                                    // the file URI as a string. Any other file goes to an
                                    // ACTION_VIEW intent whose MIME type is guessed from the
                                    // extension; the guess is null when the extension is unknown.
                                    if (cmdTestFile.getName().endsWith("pdf")) {
                                        Intent intent = new Intent(CMDEntryActivity.this, PDFActivity.class);
                                        intent.putExtra("ch.quanorex.android.iof.PDF_TITLE", cmdTestFile.getName());
                                        intent.putExtra("ch.quanorex.android.iof.PDF_URI", cmdPath.toString());
                                        startActivity(intent);
                                    }
                                    else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(cmdPath, URLConnection.guessContentTypeFromName(cmdTestFile.getName()));

                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // If no app can handle the type, ActivityNotFoundException
                                        // is caught and the tap has no visible effect.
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
            });

            attLayout.addView(convertView);
        }
    }

    /**
     * Lists the history of a stored report from message. For each <entry_2> block it adds a text
     * row when cmdmsg_message_2 is non-empty, titled with the cmdmsg_date_2 timestamp formatted as
     * "dmyhm". It also adds one thumbnail row per <cmdmsg_file_2> inside cmdmsg_files_2. Text rows
     * have no click action, while picture rows open a larger image.
     */
    public void populateMessages()
    {
        attLayout.removeAllViews();

        // Without any <entry_2> marker the list stays empty after removeAllViews.
        if (message.contains("<entry_2>"))
        {
            String[] arr = message.split("<entry_2>");
            for (int i = 1; i < arr.length; i++)
            {
                if (!SwissCoordinateUtils.extractXmlTag(arr[i],"cmdmsg_message_2").equals(""))
                {
                    LayoutInflater inflater = LayoutInflater.from(CMDEntryActivity.this);
                    View convertView = inflater.inflate(R.layout.activity_tools_row, null);

                    RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content);

                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    title.setTextColor(Color.parseColor("#000000"));
                    TextView text = (TextView) convertView.findViewById(R.id.text);

                    title.setText(SwissCoordinateUtils.formatTimestamp(SwissCoordinateUtils.extractXmlTag(arr[i],"cmdmsg_date_2"), "dmyhm"));
                    text.setText(SwissCoordinateUtils.extractXmlTag(arr[i],"cmdmsg_message_2"));

                    LinearLayout thumbnail = (LinearLayout) convertView.findViewById(R.id.thumbnail);
                    thumbnail.setVisibility(View.GONE);
                    ImageView banner = (ImageView) convertView.findViewById(R.id.banner);
                    banner.setVisibility(View.GONE);

                    content.setVisibility(View.VISIBLE);

                    convertView.setTag(i-1);
                    convertView.setClickable(true);

                    attLayout.addView(convertView);
                }

                // File rows are added after the text row of the same entry, so the pictures of a
                // message appear below its text.
                if (arr[i].contains("<cmdmsg_files_2>"))
                {
                    String filesXml = SwissCoordinateUtils.extractXmlTag(arr[i],"cmdmsg_files_2");

                    // As in populateAttachments, the part before the first <cmdmsg_file_2> is
                    // skipped, so fileBlocks[1..] are the files.
                    String[] fileBlocks = filesXml.split("<cmdmsg_file_2>");
                    for (int j = 1; j < fileBlocks.length; j++) {
                        LayoutInflater inflater = LayoutInflater.from(CMDEntryActivity.this);
                        View convertView = inflater.inflate(R.layout.activity_tools_row, null);

                        RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content);

                        TextView title = (TextView) convertView.findViewById(R.id.title);
                        title.setTextColor(Color.parseColor("#000000"));
                        TextView text = (TextView) convertView.findViewById(R.id.text);
                        final ImageView gfx = (ImageView) convertView.findViewById(R.id.gfx);

                        title.setText(SwissCoordinateUtils.extractXmlTag(fileBlocks[j], "cmdmsf_title"));
                        text.setText(SwissCoordinateUtils.formatFileSize(Integer.parseInt(SwissCoordinateUtils.extractXmlTag(fileBlocks[j], "cmdmsf_size"))));
                        text.setVisibility(View.VISIBLE);

                        // The thumbnail URL asks for type jpg200 and is signed the same way as
                        // downloads: md5Hex of the query part is appended as cmdhash, and then the
                        // API base is prepended.
                        String targetUrl = "?cmdact=msgfil&cmdmsf_id=" + SwissCoordinateUtils.extractXmlTag(fileBlocks[j], "cmdmsf_id") + "&cmdmsf_type=jpg200" + "&cmdusr_token=" + CmdStore.getToken();
                        targetUrl = CmdStore.getApiUrl() + targetUrl + "&cmdhash=" + SwissCoordinateUtils.md5Hex(targetUrl);

                        // The jpg1600 query is kept unsigned and captured by the click listener,
                        // which prepends the API base and adds the cmdhash only when the row is
                        // tapped.
                        final String fullTargetUrl = "?cmdact=msgfil&cmdmsf_id=" + SwissCoordinateUtils.extractXmlTag(fileBlocks[j], "cmdmsf_id") + "&cmdmsf_type=jpg1600" + "&cmdusr_token=" + CmdStore.getToken();

                        // Ion loads the thumbnail asynchronously into the row's image view, so the
                        // row appears right away and the picture follows.
                        Ion.with(gfx).load(targetUrl);

                        ImageView banner = (ImageView) convertView.findViewById(R.id.banner);
                        banner.setVisibility(View.GONE);

                        content.setVisibility(View.VISIBLE);

                        // The tag is the message index, shared by all picture rows of one message;
                        // the click handler uses the captured fullTargetUrl instead of the tag.
                        convertView.setTag(i - 1);
                        convertView.setClickable(true);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(CMDEntryActivity.this);

                                ImageView image = new ImageView(getApplicationContext());

                                // Pixels per dp on this display; at a density of 2.0, the 24 dp
                                // side margins become 48 px and the 10 dp top margin becomes 20
                                // px.
                                final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

                                Ion.with(image).load(CmdStore.getApiUrl() + fullTargetUrl + "&cmdhash=" + SwissCoordinateUtils.md5Hex(fullTargetUrl));

                                FrameLayout container = new FrameLayout(CMDEntryActivity.this);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                                params.rightMargin = (int)(24 * scale);
                                params.leftMargin = (int)(24 * scale);
                                params.topMargin = (int)(10 * scale);
                                image.setLayoutParams(params);
                                container.addView(image);
                                alert.setView(container);

                                alert.setNegativeButton(getString(R.string.Close), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                });
                                alert.create().show();
                            }
                        });

                        attLayout.addView(convertView);
                    }
                }
            }
        }
    }

    /**
     * Handles three results: a chosen symbol replaces symbol and its icon; a gallery picture or
     * camera photo is registered with CmdStore under the files key and shown on attachmentImage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers fall through without changes.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == REQUEST_SYMBOL && data != null)
            {
                // The returned symbol file name replaces the current one; saveEntry sends whatever
                // symbol holds at that point.
                symbol = data.getStringExtra("ch.quanorex.android.iof.CMDSYMBOLFILE");
                ImageButton tmpSymbolImage = (ImageButton) findViewById(R.id.symbolImage);

                // An empty name leaves the old icon in place while symbol is still replaced with
                // the empty value, and saveEntry then refuses to save.
                if (symbol.length() > 0)
                {
                    String base = SwissCoordinateUtils.resolveBaseUrl("");

                    Ion.with(tmpSymbolImage).load(base + "iof/gfx/cmd_symbol/" + symbol + "-64x64.png");
                }
            }

            if (requestCode == REQUEST_PICK_IMAGE && data != null)
            {
                Uri imageUri = data.getData();

                // The MediaStore DATA column gives the file path of the picked image, which
                // CmdStore.addAttachment needs together with a new current-time name ending in
                // ".jpg".
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                String mediaPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();

                // Only the first attachment of a session creates the group key; later pictures
                // reuse it, so all of them share one cmdmsg_files value.
                if (files.equals("")) {
                    files = String.valueOf(SwissCoordinateUtils.currentUnixTime());
                }

                CmdStore.addAttachment("rep", mediaPath, SwissCoordinateUtils.currentTimeFormatted("") + ".jpg", files);
                Ion.with(attachmentImage).load(mediaPath);
            }

            // The capture result is recognised by request code and a stored target URI; the
            // returned Intent is not read, because the photo was written to the known file.
            if (requestCode == REQUEST_CAPTURE_IMAGE && !cameraImageUri.equals(""))
            {
                File f = null;

                try {
                    f = new File(new URI(cameraImageUri));
                } catch (URISyntaxException e) {
                }

                if (f != null)
                {
                    if (files.equals(""))
                    {
                        files = String.valueOf(SwissCoordinateUtils.currentUnixTime());
                    }

                    CmdStore.addAttachment("rep", f.getAbsolutePath(), f.getName(), files);
                    Ion.with(attachmentImage).load(f.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Works in a fixed order: extras, session key, stored entry data, widget setup, kind-specific
     * visibility and finally the edit mode. setEditMode needs the widgets found earlier, and
     * populateMessages and populateAttachments need attLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_cmdentry);

        Intent intent = getIntent();

        symbolType = intent.getStringExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE");
        entryId = intent.getStringExtra("ch.quanorex.android.iof.CMDENTRYID");
        coords = intent.getStringExtra("ch.quanorex.android.iof.CMDCOORDS");
        // Starts with the default symbol of the kind; for an existing entry, the stored symbol
        // replaces it below.
        symbol = CmdStore.getDefaultSymbolFile(symbolType);

        if (intent.hasExtra("ch.quanorex.android.iof.LOCATIONLLA"))
        {
            locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference is copied only when present and non-empty; otherwise configList stays "",
        // and the limiteduser check in the menu finds nothing.
        if (prefs.contains("cmd_cfglst") && !prefs.getString("cmd_cfglst", "").equals("")) {
            configList = prefs.getString("cmd_cfglst", "");
        }

        // Consumes the key set by the coordinates button. For "rep-42" on a report screen, the
        // first three characters match the kind, entryId becomes "42" and pendingEdit is set.
        // "rep-" yields an empty id, so a new report reopens in edit mode. The key is cleared in
        // every case, so it is used at most once.
        if (!CmdStore.getSessionKey().equals(""))
        {
            String sessionKey = CmdStore.getSessionKey();
            if (sessionKey.length() > 3 && ((symbolType.equals("rep") && sessionKey.substring(0,3).equals("rep")) || (symbolType.equals("drw") && sessionKey.substring(0,3).equals("drw"))))
            {
                entryId = sessionKey.substring(4);
                pendingEdit = true;
            }
        }
        CmdStore.setSessionKey("");

        if (!entryId.equals(""))
        {
            if (symbolType.equals("rep"))
            {
                entryData = CmdStore.getReport(entryId);

                // Coordinates passed in the intent, for example freshly picked ones, take
                // precedence; the stored ones are used only when the extra is empty.
                if (coords.equals("")) coords = (String)entryData.get("cmdmsg_coords");
                symbol = (String)entryData.get("cmdmsg_symbol");
                title = (String)entryData.get("cmdmsg_title");

                message = (String)entryData.get("cmdmsg_message");
                priority = (String)entryData.get("cmdmsg_priority");
                evaluation = (String)entryData.get("cmdmsg_evaluation");
                ended = (String)entryData.get("cmdmsg_ended");
                date = (String)entryData.get("cmdmsg_date");
                // The stored timestamp is shown as separate "dmy" and "hm" texts on the date and
                // time buttons and is kept in date for cancel.
                dateText = SwissCoordinateUtils.formatTimestamp(date, "dmy");
                timeText = SwissCoordinateUtils.formatTimestamp(date, "hm");
            }

            if (symbolType.equals("drw"))
            {
                entryData = CmdStore.getDrawing(entryId);

                if (coords.equals("")) coords = (String)entryData.get("cmddrw_coords");
                symbol = (String)entryData.get("cmddrw_symbol");
                title = (String)entryData.get("cmddrw_title");
                status = (String)entryData.get("cmddrw_status");
                url = (String)entryData.get("cmddrw_url");
                urlType = (String)entryData.get("cmddrw_url_type");
                urlRadius = (String)entryData.get("cmddrw_url_radius");
                attachmentData = (String)entryData.get("cmddrw_attachments");
            }
        }
        else
        {
            // A new entry starts with the current date and time in the same "%d.%m.%Y" and "%H:%M"
            // forms that the pickers and saveEntry parse.
            dateText = SwissCoordinateUtils.currentTimeFormatted("%d.%m.%Y");
            timeText = SwissCoordinateUtils.currentTimeFormatted("%H:%M");
        }

        LinearLayout prioLayout = (LinearLayout) findViewById(R.id.prioLayout);
        LinearLayout prioLineLayout = (LinearLayout) findViewById(R.id.prioLineLayout);
        prioSwitch = (Switch) findViewById(R.id.prioSwitch);
        if (priority.equals("1"))
        {
            prioSwitch.setChecked(true);
        }
        else
        {
            prioSwitch.setChecked(false);
        }

        statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
        statusLine = (LinearLayout) findViewById(R.id.statusLineLayout);
        statusRadio = (RadioGroup) findViewById(R.id.statusRadio);
        // Exactly one button is checked for the three known values; any other status leaves the
        // group unchanged.
        if (status.equals("pl")) statusRadio.check(R.id.statusRadioPlaned);
        if (status.equals("")) statusRadio.check(R.id.statusRadioActive);
        if (status.equals("en")) statusRadio.check(R.id.statusRadioEnded);

        evalLayout = (LinearLayout) findViewById(R.id.evalLayout);
        evalLine = (LinearLayout) findViewById(R.id.evalLineLayout);
        evalRadio = (RadioGroup) findViewById(R.id.evalRadio);
        if (evaluation.equals("-1")) evalRadio.check(R.id.evalRadioNeg);
        if (evaluation.equals("0")) evalRadio.check(R.id.evalRadioNeu);
        if (evaluation.equals("1")) evalRadio.check(R.id.evalRadioPos);

        LinearLayout dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
        LinearLayout dateLineLayout = (LinearLayout) findViewById(R.id.dateLineLayout);

        dateEdit = (Button) findViewById(R.id.dateEdit);
        dateEdit.setText(dateText);
        dateEdit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // Seeds the picker from the button text in "d.m.y" form. DatePickerDialog counts
                // months from 0, so 1 is subtracted here and added back in onDateSet. Choosing 5
                // March 2024 arrives as month 2 and is written back as "05.03.2024".
                String d = dateEdit.getText().toString().trim();
                String[] darr = d.split("\\.");
                int initializedDay = Integer.parseInt(darr[0]);
                int initializedMonth = Integer.parseInt(darr[1]) - 1;
                int initializedYear = Integer.parseInt(darr[2]);

                DatePickerDialog dateDialog = new DatePickerDialog(CMDEntryActivity.this,  new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String yearString = String.valueOf(year);
                        String monthString = String.valueOf(month + 1);
                        String dayString = String.valueOf(day);

                        if (monthString.length() == 1)  monthString = "0" + monthString;
                        if (dayString.length() == 1) dayString = "0" + dayString;

                        dateEdit.setText(dayString + "." + monthString + "." + yearString);
                    }
                }, initializedYear, initializedMonth, initializedDay);
                dateDialog.setTitle("Datum");
                dateDialog.show();
            }
        });

        timeEdit = (Button) findViewById(R.id.timeEdit);
        timeEdit.setText(timeText);
        timeEdit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                String t = timeEdit.getText().toString().trim();
                String[] tarr = t.split(":");

                // Seeds the picker from "h:mm" text, opened in 24-hour mode; the chosen time is
                // written back zero-padded, for example 9 and 7 become "09:07".
                int initializedHour = Integer.parseInt(tarr[0]);
                int initializedMinute = Integer.parseInt(tarr[1]);

                TimePickerDialog timeDialog = new TimePickerDialog(CMDEntryActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourString = String.valueOf(hourOfDay);
                        String minuteString = String.valueOf(minute);

                        if (hourString.length() == 1) hourString = "0" + hourString;
                        if (minuteString.length() == 1) minuteString = "0" + minuteString;

                        timeEdit.setText(hourString + ":" + minuteString);
                    }
                }, initializedHour, initializedMinute, true);
                timeDialog.setTitle("Zeit");
                timeDialog.show();
            }
        });

        titleLine = (LinearLayout) findViewById(R.id.titleLineLayout);

        titleEdit = (EditText) findViewById(R.id.titleEdit);
        titleEdit.setText(title);

        symbolImage = (ImageButton) findViewById(R.id.symbolImage);
        String base = SwissCoordinateUtils.resolveBaseUrl("");

        // The icon is fetched from the resolved base URL as "iof/gfx/cmd_symbol/" + symbol +
        // "-64x64.png".
        Ion.with(symbolImage).load(base + "iof/gfx/cmd_symbol/" + symbol + "-64x64.png");

        coordsEdit = (Button) findViewById(R.id.coordsEdit);
        // Coordinates are displayed through formatCoordinates, using the coords string and the API
        // version reported by CmdStore.
        coordsEdit.setText(SwissCoordinateUtils.formatCoordinates(0,0, coords, CmdStore.getApiVersion()));
        coordsEdit.setOnClickListener(new View.OnClickListener()
        {
            // Stores "type-id", for example "drw-17" or "rep-" for a new report, and closes the
            // screen. The next onCreate reads this key to reopen the same entry in edit mode,
            // using the coordinates passed in with it.
            public void onClick(View v) {
                CmdStore.setSessionKey(symbolType + "-" + entryId);
                CMDEntryActivity.this.finish();
            }
        });

        LinearLayout endedLayout = (LinearLayout) findViewById(R.id.endedLayout);
        endedLine = (LinearLayout) findViewById(R.id.endedLineLayout);
        endedSwitch = (Switch) findViewById(R.id.endedSwitch);
        if (ended.equals("1"))
        {
            endedSwitch.setChecked(true);
        }
        else
        {
            endedSwitch.setChecked(false);
        }

        deletedLayout = (LinearLayout) findViewById(R.id.deletedLayout);
        deletedSwitch = (Switch) findViewById(R.id.deletedSwitch);
        // The deleted switch starts unchecked and hidden; it appears only when an existing entry
        // is switched into edit mode through the menu.
        deletedSwitch.setChecked(false);

        descLayout = (LinearLayout) findViewById(R.id.descLayout);
        descLine = (LinearLayout) findViewById(R.id.descLineLayout);
        descEdit = (EditText) findViewById(R.id.descEdit);
        // The description field starts empty even for stored reports, whose earlier texts appear
        // in the history list; saveEntry sends only the newly typed text.
        descEdit.setText("");

        urlLayout = (LinearLayout) findViewById(R.id.urlLayout);
        urlLine = (LinearLayout) findViewById(R.id.urlLineLayout);
        urlText = (TextView) findViewById(R.id.urlText);

        attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
        attachmentLine = (LinearLayout) findViewById(R.id.attachmentLineLayout);
        attachmentImage = (ImageButton) findViewById(R.id.attachmentImage);

        LinearLayout attLineLayout = (LinearLayout) findViewById(R.id.attLineLayout);
        attLayout = (LinearLayout) findViewById(R.id.attLayout);
        TextView attLineHeader = (TextView) findViewById(R.id.attLineHeader);

        // Reports show priority, title, date and ended; drawings, in the branch below, hide these
        // and may show the link row instead. The description divider and attachment divider stay
        // hidden until the menu switches to edit mode.
        if (symbolType.equals("rep"))
        {
            setTitle("Ereignis");
            prioLayout.setVisibility(View.VISIBLE);
            prioLineLayout.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            dateLineLayout.setVisibility(View.VISIBLE);

            statusLayout.setVisibility(View.GONE);
            statusLine.setVisibility(View.GONE);

            endedLayout.setVisibility(View.VISIBLE);
            descLayout.setVisibility(View.VISIBLE);
            descLine.setVisibility(View.GONE);
            urlLayout.setVisibility(View.GONE);
            urlLine.setVisibility(View.GONE);
            attachmentLine.setVisibility(View.GONE);

            // The history list appears only for a stored report that has message text.
            if (!entryId.equals("") && !message.equals(""))
            {
                attLineHeader.setText("Beschreibungen/Anhänge");
                attLineLayout.setVisibility(View.VISIBLE);
                attLayout.setVisibility(View.VISIBLE);
                populateMessages();
            }
            else
            {
                attLineLayout.setVisibility(View.GONE);
                attLayout.setVisibility(View.GONE);
            }
        }
        else{
            setTitle("Markierung");
            prioLayout.setVisibility(View.GONE);
            prioLineLayout.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            dateLineLayout.setVisibility(View.GONE);

            evalLayout.setVisibility(View.GONE);
            evalLine.setVisibility(View.GONE);
            endedLayout.setVisibility(View.GONE);
            endedLine.setVisibility(View.GONE);
            descLayout.setVisibility(View.GONE);
            descLine.setVisibility(View.GONE);

            // The link row needs an existing entry with both a link and coordinates. It is shown
            // when the radius is "0" or the distance to the current position is within the radius.
            // coords is read as "lat,lon" and locationLla as "lat;lon".
            if (!entryId.equals("") && !url.equals("") && !coords.equals(""))
            {
                // Without a current position, the distance stays at 99999 m, so the row shows only
                // for radius "0" or a radius of at least 99999.
                float distInMeters = 99999;
                if (!locationLla.equals(""))
                {
                    String[] arr = coords.split(",");
                    Location locationA = new Location("");
                    locationA.setLatitude(Double.parseDouble(arr[0]));
                    locationA.setLongitude(Double.parseDouble(arr[1]));

                    Location locationB = new Location("");
                    arr = locationLla.split(";");
                    locationB.setLatitude(Double.parseDouble(arr[0]));
                    locationB.setLongitude(Double.parseDouble(arr[1]));

                    // distanceTo returns meters. A distance of 320 m with urlRadius "500" shows
                    // the row; with "200" it hides it.
                    distInMeters = locationA.distanceTo(locationB);
                }

                if (urlRadius.equals("0") || distInMeters <= Float.parseFloat(urlRadius))
                {
                    // The label depends on urlType: "question" and "image" have their own texts,
                    // and any other type counts as a web link.
                    if (urlType.equals("question")) urlText.setText("Frage ...");
                    else if (urlType.equals("image")) urlText.setText("Bild ...");
                    else urlText.setText("Web ...");
                    urlLine.setVisibility(View.VISIBLE);
                    urlLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    urlLayout.setVisibility(View.GONE);
                    urlLine.setVisibility(View.GONE);
                }
            }
            else
            {
                urlLayout.setVisibility(View.GONE);
                urlLine.setVisibility(View.GONE);
            }

            attachmentLayout.setVisibility(View.GONE);
            attachmentLine.setVisibility(View.GONE);

            if (!entryId.equals("") && !attachmentData.equals(""))
            {
                attLineHeader.setText("Anhänge");
                attLineLayout.setVisibility(View.VISIBLE);
                attLayout.setVisibility(View.VISIBLE);
                populateAttachments();
            }
            else
            {
                attLineLayout.setVisibility(View.GONE);
                attLayout.setVisibility(View.GONE);
            }
        }

        // The deleted row is hidden for every kind at start; only the save-menu switch into edit
        // mode makes it visible.
        deletedLayout.setVisibility(View.GONE);

        // New entries and reopened ones start editable; stored entries opened for viewing start
        // read-only.
        if (pendingEdit || entryId.equals(""))
        {
            setEditMode(true);
        }
        else
        {
            setEditMode(false);
        }
    }

    /**
     * The cancel item shows only after a coordinates round trip. The save item reads "Speichern"
     * when editing or creating and "Aktualisieren" when viewing, and it is hidden entirely when
     * the config's limiteduser tag is "1".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_cmdentry, menu);

        cancelMenuItem = menu.findItem(R.id.menuitem_cancel);
        cancelMenuItem.setTitle("Abbrechen");
        if (pendingEdit)
        {
            cancelMenuItem.setVisible(true);
        }
        else
        {
            cancelMenuItem.setVisible(false);
        }

        saveMenuItem = menu.findItem(R.id.menuitem_save);

        if (pendingEdit || entryId.equals(""))
        {
            saveMenuItem.setTitle("Speichern");
        }
        else
        {
            saveMenuItem.setTitle("Aktualisieren");
        }

        if (SwissCoordinateUtils.extractXmlTag(configList,"limiteduser").equals("1"))
        {
            saveMenuItem.setVisible(false);
        }
        else
        {
            saveMenuItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menuitem_save:
                // The save item's title doubles as the mode flag: "Speichern" saves, and any other
                // title switches the form into edit mode and relabels the item.
                if (saveMenuItem.getTitle().equals("Speichern"))
                {
                    saveEntry();
                }
                else
                {
                    // Switching to edit mode shows cancel, the kind-specific extra rows and an
                    // unchecked deleted switch, then unlocks the inputs through setEditMode(true).
                    cancelMenuItem.setVisible(true);
                    saveMenuItem.setTitle("Speichern");

                    if (symbolType.equals("rep"))
                    {
                        descLine.setVisibility(View.VISIBLE);
                        attachmentLine.setVisibility(View.VISIBLE);
                    }

                    if (symbolType.equals("drw"))
                    {
                        titleLine.setVisibility(View.VISIBLE);
                    }
                    deletedSwitch.setChecked(false);
                    deletedLayout.setVisibility(View.VISIBLE);
                    setEditMode(true);
                }
                return true;

            // Leaves edit mode. For a stored entry it puts back the stored date and time and the
            // stored coordinates from entryData, which drops any coordinates picked on the way in.
            // For a new entry the form simply becomes read-only with the save item still reading
            // "Speichern".
            case R.id.menuitem_cancel:

                cancelMenuItem.setVisible(false);
                setEditMode(false);

                if (!entryId.equals(""))
                {
                    saveMenuItem.setTitle("Aktualisieren");

                    if (symbolType.equals("rep"))
                    {
                        dateText = SwissCoordinateUtils.formatTimestamp(date, "dmy");
                        timeText = SwissCoordinateUtils.formatTimestamp(date, "hm");
                        dateEdit.setText(dateText);
                        timeEdit.setText(timeText);
                        descLine.setVisibility(View.GONE);
                        attachmentLine.setVisibility(View.GONE);

                        if (!entryId.equals(""))
                        {
                            coords = (String)entryData.get("cmdmsg_coords");
                        }
                    }

                    if (symbolType.equals("drw"))
                    {
                        titleLine.setVisibility(View.GONE);

                        if (!entryId.equals(""))
                        {
                            coords = (String)entryData.get("cmddrw_coords");
                        }
                    }

                    // The coordinate button is refreshed after coords is restored, so the display
                    // matches what saveEntry would send.
                    coordsEdit.setText(SwissCoordinateUtils.formatCoordinates(0, 0, coords, CmdStore.getApiVersion()));
                    deletedLayout.setVisibility(View.GONE);
                }
                else
                {
                    saveMenuItem.setTitle("Speichern");
                }

                return true;

            // The Up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens WebActivity with the drawing's stored link and empty options and title; for new
     * entries or entries without a link the tap does nothing.
     */
    public void urlAction(View v)
    {
        if (!entryId.equals("") && !url.equals(""))
        {
            Intent intent = new Intent(CMDEntryActivity.this, WebActivity.class);

            intent.putExtra("ch.quanorex.android.iof.WEBURL", url);
            intent.putExtra("ch.quanorex.android.iof.WEBOPTIONS", "");
            intent.putExtra("ch.quanorex.android.iof.WEBTITLE", "");
            CMDEntryActivity.this.startActivity(intent);
        }
    }
}
