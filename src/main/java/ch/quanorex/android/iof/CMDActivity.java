/*
 * Shows the CMD data held in CmdStore as markers on a Google map, and is the hub from which the
 * CMD lists, reports, mails, files and the entry editor are opened. onCreate restores the stored
 * login into CmdStore, replays the stored config list, registers two receivers, queues one bulk
 * list request and asks for the map; once the location permission is granted it also starts
 * CMDService. Replies reach the map through the local "CMDActivityReceiver" broadcast, whose
 * "refreshmap" message redraws every marker, while each position the service reports queues a
 * fresh msgpos request. Other screens leave a target in the static fields, and showTarget moves
 * the camera there once the map is ready. A coordinate pick started by the entry editor is
 * signalled by a non-empty CmdStore session key and ends in pickAction.
 */
package ch.quanorex.android.iof;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.quanorex.android.isdt.R;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Map;

import app.util.SwissCoordinateUtils;

/**
 * The CMD part's map: positions, reports and drawings as markers, the way to the CMD lists,
 * reports, mails and files, the end of a coordinate pick of the entry editor, and the start of the
 * position service.
 */
public class CMDActivity extends Activity implements OnMapReadyCallback {

    /**
     * The last created map screen, set in onCreate before anything is queued; getInstance hands it
     * out.
     */
    private static CMDActivity instance;
    // Set by a screen above the map, which then finishes; the map moves there when it shows.
    private static LatLng target;
    /**
     * When true, showTarget also opens the info window of a marker lying exactly at the target;
     * centerOn clears it and selectMarker sets it.
     */
    private static boolean selectTarget = false;

    /**
     * Null until onMapReady; drawMarkers and showTarget do nothing before then, so onMapReady runs
     * both.
     */
    GoogleMap googleMap;
    /**
     * Markers of the last drawMarkers pass, rebuilt on each redraw and searched by showTarget for
     * the one to select.
     */
    ArrayList<Marker> markers = new ArrayList<Marker>();
    // last real fix, "lat;lon;alt" for the screens that show distances
    String location = "";
    // where the camera has been moved: 0 not yet, 1 to the own user's position, 2 to the device's or a list's target
    int placed;

    /**
     * Local broadcasts on "CMDActivityReceiver" carry a "message" extra that picks the action; the
     * checks run one after another, so an unknown message does nothing.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("refreshmap")) {
                drawMarkers();
                showTarget();
            }
            if (message.equals("mails")) {
                TextView mailsText = (TextView) findViewById(R.id.mailsText);
                mailsText.setText("Ungelesene Nachrichten: " + intent.getStringExtra("value"));
                // The count arrives as text, so only the exact string "0" hides the line; "3"
                // shows "Ungelesene Nachrichten: 3".
                mailsText.setVisibility(intent.getStringExtra("value").equals("0") ? View.GONE : View.VISIBLE);
            }
            if (message.equals("usererror")) {
                // the server no longer knows the token: the CMD session ends
                Toast.makeText(CMDActivity.this, "Die Anmeldung ist nicht mehr gültig.", Toast.LENGTH_LONG).show();
                // Both the stored token and CmdStore's copy are cleared, so when the start screen
                // is next built its CMD entry leads to the QR code screen again.
                PreferenceManager.getDefaultSharedPreferences(CMDActivity.this).edit().remove("cmd_token").commit();
                CmdStore.setToken("");
                stopService(new Intent(CMDActivity.this, CMDService.class));
                finish();
            }
        }
    };

    // The position service has sent the position: the map fetches the fresh positions.
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        // Registered with the context's own registerReceiver in onCreate, unlike refreshReceiver,
        // and removed the same way in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "value" extra must be a decimal integer; Integer.parseInt throws
            // NumberFormatException on anything else.
            CmdStore.setLastLocationTime(Integer.parseInt(intent.getStringExtra("value")));
            // Only msgpos is asked for here and sent with false, while the first load in onCreate
            // sends with true.
            CmdStore.queueRequest("?cmdact=msgpos&cmdusr_token=" + CmdStore.getToken());
            CmdStore.sendPendingRequests(false);
        }
    };

    public static CMDActivity getInstance() {
        return instance;
    }

    /**
     * Only moves the camera on the next showTarget; no info window is opened.
     */
    public static void centerOn(LatLng latLng) {
        target = latLng;
        selectTarget = false;
    }

    public static void selectMarker(LatLng latLng) {
        target = latLng;
        selectTarget = true;
    }

    /**
     * Polygons go through the same point lookup as markers, so the point must equal a marker's
     * position to select it.
     */
    public static void selectPolygon(LatLng latLng) {
        selectMarker(latLng);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CmdStore uses the instance as Context for the replies, so it is set before anything is queued
        instance = this;
        setContentView(R.layout.activity_cmd);

        // Must run before the requests below, because the queued URL and the position service both
        // read CmdStore's token.
        restoreLogin(this);
        // The config list stored from the last login is handed to CmdStore.handleResponse wrapped
        // in its cfglst tag before any request goes out; with nothing stored the handler gets only
        // the empty tag pair.
        CmdStore.handleResponse("<cfglst>" + PreferenceManager.getDefaultSharedPreferences(this).getString("cmd_cfglst", "") + "</cfglst>");

        // refreshReceiver listens on the local manager and serviceReceiver on global broadcasts;
        // onDestroy removes each from the same place.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CMDActivityReceiver"));
        registerReceiver(serviceReceiver, new IntentFilter("CMDServiceReceiver"));

        // An alert passed by the starting intent is shown once in a dialog whose button only
        // closes it.
        String alert = getIntent().getStringExtra("ch.quanorex.android.iof.CMDALERT");
        if (alert != null && !alert.equals("")) {
            new AlertDialog.Builder(this).setMessage(alert).setPositiveButton(getString(R.string.Close), null).show();
        }

        // One request names nine list actions and carries the token restored above.
        CmdStore.queueRequest("?cmdact=symlst,jrtlst,fillst,msgpos,drwlst,mlslst,usrlst,grplst,trklst&cmdusr_token=" + CmdStore.getToken());
        CmdStore.sendPendingRequests(true);

        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // Without the permission the service starts only from onRequestPermissionsResult, once the
        // user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startPositionService();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /** Puts the stored login and the server's coordinate format into CmdStore, for the map and for the journal opened from the start screen. */
    static void restoreLogin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        CmdStore.setToken(prefs.getString("cmd_token", ""));
        // extractXmlTag returns "" when the tag is missing, so without stored user data the user
        // id is empty.
        CmdStore.setUserId(SwissCoordinateUtils.extractXmlTag(prefs.getString("cmd_usrdat", ""), "cmdusr_id"));
        String coordsType = SwissCoordinateUtils.extractXmlTag(prefs.getString("cmd_cfglst", ""), "coordstype");
        // A missing coordstype leaves CmdStore's current API version as it is.
        if (!coordsType.equals("")) {
            CmdStore.setApiVersion(coordsType);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked; the first result belongs to ACCESS_FINE_LOCATION, the
        // first permission asked for, so a grant of only the coarse one does not start the
        // service.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPositionService();
        }
    }

    void startPositionService() {
        Intent service = new Intent(this, CMDService.class);
        // The base URL is resolved with an empty argument, where MainActivity passes the package
        // name; the token is copied at start time.
        service.putExtra("ch.quanorex.android.iof.APPAPPSRV", SwissCoordinateUtils.resolveBaseUrl(""));
        service.putExtra("ch.quanorex.android.iof.CMDTOKEN", CmdStore.getToken());
        service.putExtra("ch.quanorex.android.iof.CMDACCURACY", "high");
        startService(service);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Markers are drawn first so that showTarget's search for the marker to select finds them.
        googleMap = map;
        drawMarkers();
        showTarget();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The last fix arrives asynchronously on a listener tied to this activity; it is stored as
        // "lat;lon;alt", e.g. "46.95;7.44;540.0", and showTarget runs again so the camera can move
        // on to the device.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location fix) {
                if (fix != null) {
                    location = fix.getLatitude() + ";" + fix.getLongitude() + ";" + fix.getAltitude();
                    showTarget();
                }
            }
        });
        // Runs at once with whatever location is already known, before the asynchronous fix.
        showTarget();
        // the entry editor has handed over for a coordinate pick
        findViewById(R.id.pickLayout).setVisibility(CmdStore.getSessionKey().equals("") ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        // serviceReceiver was registered globally, so it is removed there too, or the system would
        // keep the receiver of a destroyed activity.
        unregisterReceiver(serviceReceiver);
    }

    void showTarget() {
        if (googleMap != null && target == null) {
            // without a target the map opens at the device's last position, else, until a fix comes, at the own user's
            int level = location.equals("") ? 1 : 2;
            // The device fix uses ';' and toLatLng splits on ',', so "46.9;7.4;540.0" becomes
            // "46.9,7.4,540.0"; the own user's stored coordinates are used as they are.
            String own = level == 2 ? location.replace(';', ',') : CmdStore.getUserField(CmdStore.getUserId(), "cmdmsg_coords");
            // placed only grows, so a camera already moved is never pulled back to a lower level.
            // Trace: no fix yet and own coordinates "46.9,7.4" give level 1 with placed 0, so the
            // camera moves and placed becomes 1; the first fix gives level 2 > 1 and moves again;
            // later fixes give 2 > 2, false, and leave the camera.
            if (level > placed && !own.equals("")) {
                placed = level;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(own), 15));
            }
        }
        if (googleMap != null && target != null) {
            // A target sets placed to 2, so fixes that come later never pull the camera back to
            // the device.
            placed = 2;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
            for (Marker marker : markers) {
                // Positions are compared for exact double equality, so a target built from the
                // same coordinate string as the marker matches.
                if (selectTarget && marker.getPosition().latitude == target.latitude && marker.getPosition().longitude == target.longitude) {
                    marker.showInfoWindow();
                }
            }
            // The target is used once; while the map is not ready it stays set and is applied from
            // onMapReady.
            target = null;
        }
    }

    void drawMarkers() {
        if (googleMap == null) {
            return;
        }
        // Each pass starts from an empty map and list, so repeated refreshes leave no duplicate
        // markers.
        googleMap.clear();
        markers.clear();

        // positions of users, groups, beacons and trackers
        SparseArray<Map<String, String>> positions = CmdStore.getMessages().clone();
        // All three loops walk shallow copies of the SparseArrays, so the arrays iterated are
        // fixed for the pass.
        for (int i = 0; i < positions.size(); i++) {
            Map<String, String> entry = positions.valueAt(i);
            // Report positions are skipped here because reports are drawn from getReports below;
            // positions without a date or coordinates are skipped too.
            if (!entry.get("msgpos_type").equals("rep") && !entry.get("cmdmsg_date").equals("") && !entry.get("cmdmsg_coords").equals("")) {
                String symbol = entry.get("cmdmsg_symbol");
                String title = entry.get("cmdmsg_title");
                // For users the message's own symbol and title win; an empty one falls back to the
                // user list's cmdusr_symbol and cmdusr_lastname.
                if (entry.get("msgpos_type").equals("usr")) {
                    if (symbol.equals("")) symbol = CmdStore.getUserField(entry.get("cmdusr_id"), "cmdusr_symbol");
                    if (title.equals("")) title = CmdStore.getUserField(entry.get("cmdusr_id"), "cmdusr_lastname");
                }
                // The fifth argument carries "timeout" for positions, "priority" or "" for
                // reports, and "planed" or "" for drawings.
                addMarker(entry.get("cmdmsg_coords"), CmdStore.createSymbolBitmap(this, symbol, entry.get("cmdmsg_date"), title,
                        "timeout", "", false, false, ""), title);
            }
        }

        SparseArray<Map<String, String>> reports = CmdStore.getReports().clone();
        for (int i = 0; i < reports.size(); i++) {
            Map<String, String> entry = reports.valueAt(i);
            if (!entry.get("cmdmsg_coords").equals("")) {
                // the stored evaluation -1/0/1 is shown by its word
                String evaluation = "neutral";
                // Any other value, "0" or an empty one included, stays neutral.
                if (entry.get("cmdmsg_evaluation").equals("-1")) evaluation = "negative";
                if (entry.get("cmdmsg_evaluation").equals("1")) evaluation = "positive";
                // A report counts as ended when cmdmsg_ended is "1", and as having a file when its
                // message text holds a cmdmsg_file_2 tag.
                addMarker(entry.get("cmdmsg_coords"), CmdStore.createSymbolBitmap(this, entry.get("cmdmsg_symbol"), entry.get("cmdmsg_date"),
                        entry.get("cmdmsg_title"), entry.get("cmdmsg_priority").equals("1") ? "priority" : "", entry.get("cmdmsg_updated"),
                        entry.get("cmdmsg_ended").equals("1"), entry.get("cmdmsg_message").contains("<cmdmsg_file_2>"), evaluation),
                        entry.get("cmdmsg_title"));
            }
        }

        SparseArray<Map<String, String>> drawings = CmdStore.getDrawings().clone();
        for (int i = 0; i < drawings.size(); i++) {
            Map<String, String> entry = drawings.valueAt(i);
            if (!entry.get("cmddrw_coords").equals("")) {
                // Drawings pass no date; status "pl" passes "planed", status "en" sets the ended
                // flag, and any non-empty attachments set the file flag.
                addMarker(entry.get("cmddrw_coords"), CmdStore.createSymbolBitmap(this, entry.get("cmddrw_symbol"), "", entry.get("cmddrw_title"),
                        entry.get("cmddrw_status").equals("pl") ? "planed" : "", "", entry.get("cmddrw_status").equals("en"),
                        !entry.get("cmddrw_attachments").equals(""), ""), entry.get("cmddrw_title"));
            }
        }
    }

    // "lat,lon[,alt]"
    static LatLng toLatLng(String coords) {
        // Only the first two parts are parsed, so "46.9,7.4,540" gives LatLng(46.9, 7.4); a string
        // without a comma throws ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException.
        String[] latLng = coords.split(",");
        return new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
    }

    /**
     * Only called from drawMarkers after its null check on googleMap.
     */
    void addMarker(String coords, Bitmap bitmap, String title) {
        markers.add(googleMap.addMarker(new MarkerOptions()
                .position(toLatLng(coords))
                .title(title)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_cmd, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each case builds the intent to start; unknown items go to the framework unchanged.
        switch (item.getItemId()) {
            case R.id.menu_list:
                intent = new Intent(this, CMDListActivity.class);
                break;
            case R.id.menu_reports:
                intent = new Intent(this, CMDReportActivity.class);
                break;
            case R.id.menu_mails:
                intent = new Intent(this, CMDMailsActivity.class);
                break;
            case R.id.menu_files:
                intent = new Intent(this, CMDFilesActivity.class);
                // The files screen is opened with an empty entry id.
                intent.putExtra("ch.quanorex.android.iof.CMDENTRYID", "");
                break;
            case R.id.menu_newrep:
                intent = newEntry("rep");
                break;
            case R.id.menu_newdrw:
                intent = newEntry("drw");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // The device fix goes along only once one has arrived.
        if (!location.equals("")) {
            intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", location);
        }
        // a coordinate pick left open is abandoned
        pickAction(findViewById(R.id.pickCancel));
        startActivity(intent);
        return true;
    }

    // a new entry at the map centre; after a coordinate pick the editor takes the id from the session key
    Intent newEntry(String type) {
        // Reads the camera centre, so googleMap must already be set by onMapReady.
        LatLng centre = googleMap.getCameraPosition().target;
        Intent intent = new Intent(this, CMDEntryActivity.class);
        intent.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", type);
        intent.putExtra("ch.quanorex.android.iof.CMDENTRYID", "");
        // Coordinates travel as "lat,lon", the form toLatLng reads.
        intent.putExtra("ch.quanorex.android.iof.CMDCOORDS", centre.latitude + "," + centre.longitude);
        if (!location.equals("")) {
            intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", location);
        }
        return intent;
    }

    // buttons of the coordinate pick: take the map centre, or cancel
    public void pickAction(View v) {
        // The session key's first three characters choose the entry type, so a key starting with
        // "rep" opens a new report at the map centre; the key stays set on this path, while cancel
        // or an empty key clears it.
        if (v.getId() == R.id.pickButton && !CmdStore.getSessionKey().equals("")) {
            startActivity(newEntry(CmdStore.getSessionKey().substring(0, 3)));
        } else {
            CmdStore.setSessionKey("");
        }
        // Both paths close the pick bar.
        findViewById(R.id.pickLayout).setVisibility(View.GONE);
    }
}
