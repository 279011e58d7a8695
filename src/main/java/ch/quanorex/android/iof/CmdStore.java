/*
 * Keeps the client's in-memory copy of command-server data and exchanges XML-like text with the
 * server. Requests are query strings queued in pendingRequests and sent one at a time by
 * sendPendingRequests on a background thread, with a hash of the query appended. Each reply goes
 * through handleResponse, which finds tagged sections, rebuilds the matching SparseArray of string
 * maps and notifies open activities by local broadcast. Getters and filter methods read those
 * arrays, whose keys run 0..n-1 so that loops using get(i) reach each entry. Separate paths log
 * in, register, download attachments, upload report photos and render map symbols to bitmaps,
 * sharing the token, user id and bitmap cache held in static fields.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.quanorex.android.isdt.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.util.Base64Codec;
import app.util.SwissCoordinateUtils;

/**
 * Has only static members and acts as a process-wide store, so every caller reads and changes the
 * same fields. handleResponse writes the lists from worker threads started in this class, while
 * the getters hand out the live arrays, which other code reads without any locking.
 */
public abstract class CmdStore {
    /**
     * Session token of the logged-in user, inserted as cmdusr_token into most queries built here;
     * it stays an empty string until setToken is called.
     */
    private static String token = "";
    /**
     * Written by setMapQuality and returned by getMapQuality; no other code in this class reads
     * it.
     */
    private static String mapQuality = "high";
    /**
     * Compared with cmdusr_toid and cmdusr_id to split mails into incoming and outgoing and to
     * count unread mail. It must be set before an mlslst reply arrives, or the unread count sent
     * to CMDActivity is worked out against the old id.
     */
    private static String userId = "";
    /**
     * FIFO of query strings that start with ? and lack both the base URL and the hash, which are
     * added only at send time. The synchronized wrapper lets UI threads append while a send worker
     * reads the head and removes the request it delivered.
     */
    private static List<String> pendingRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only read and written through isEnabled and setEnabled; nothing else in this class consults
     * it.
     */
    private static boolean enabled = true;
    /**
     * Raw LruCache keyed by symbol URL and created lazily inside createSymbolBitmap.
     * getCachedBitmap and cacheBitmap dereference it directly, so they need createSymbolBitmap to
     * have run at least once first.
     */
    private static LruCache bitmapCache;

    /**
     * True while a send worker is in flight, so non-forced calls to sendPendingRequests do
     * nothing. Volatile because the worker clears it on its own thread while the next caller reads
     * it on another.
     */
    private static volatile boolean busy = false;

    /**
     * Filled only from a cfglst section with twelve fixed keys; getConfig returns an empty string
     * for any key not yet loaded.
     */
    static Map<String, String> config = new HashMap<String, String>();
    /**
     * Each list of this kind is keyed 0..n-1 in server order, each value a map from field tag to
     * text. handleResponse clears and refills a list as a whole when its section arrives with
     * status 1, never merging entry by entry.
     */
    static SparseArray<Map<String, String>> users = new SparseArray<Map<String, String>>();
    /**
     * Maps cmdusr_id to the decimal string of that user's key in users; for example an id "42" in
     * the third entry maps to "2". A duplicate id keeps the later position.
     */
    static Map<String, String> userIndex = new HashMap<String, String>();
    static SparseArray<Map<String, String>> groups = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> beacons = new SparseArray<Map<String, String>>();
    /**
     * Keyed by major and minor joined with a hyphen, such as "12-7", and giving the beacon's key
     * in beacons as a string.
     */
    static Map<String, String> beaconIndex = new HashMap<String, String>();
    static SparseArray<Map<String, String>> tracks = new SparseArray<Map<String, String>>();
    /**
     * Maps cmdtrk_id to the decimal string of the track's key in tracks, built the same way as
     * userIndex.
     */
    static Map<String, String> trackIndex = new HashMap<String, String>();
    static SparseArray<Map<String, String>> messages = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> drawings = new SparseArray<Map<String, String>>();
    /**
     * History lines from msghis replies, returned by getHistory.
     */
    static SparseArray<Map<String, String>> messageHistory = new SparseArray<Map<String, String>>();
    /**
     * Shares its maps with messages: a rep entry is the same object in both arrays, so a change
     * made through one is visible through the other.
     */
    static SparseArray<Map<String, String>> reports = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> journal = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> journalTypes = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> symbols = new SparseArray<Map<String, String>>();
    /**
     * Maps cmdsym_file to cmdsym_name; a file listed twice keeps the name of its later entry.
     */
    static Map<String, String> symbolNames = new HashMap<String, String>();
    static SparseArray<Map<String, String>> files = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> bookmarks = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> restrictedAreas = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> overlays = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> mails = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> chats = new SparseArray<Map<String, String>>();
    /**
     * Local files waiting for upload, added by addAttachment rather than received from the server.
     * uploadReportFiles replaces this field with the entries it did not send.
     */
    static SparseArray<Map<String, String>> attachments = new SparseArray<Map<String, String>>();
    static SparseArray<Map<String, String>> sheets = new SparseArray<Map<String, String>>();

    /**
     * Set to currentUnixTime whenever msgpos, drwlst, msghis or jrnlst content is applied.
     */
    private static int lastUpdate = 0;
    /**
     * Set by reportLocation when a position is queued, not when it is delivered, and settable from
     * outside through setLastLocationTime.
     */
    private static int lastLocationTime = 0;
    /**
     * Raised by msgpos, drwlst, msghis and shtlst handling. It is cleared and turned into one
     * refreshmap broadcast when the queue drains or after an upload reply, so several replies in a
     * row cause a single map refresh.
     */
    private static boolean dataChanged = false;
    /**
     * Only stored by setSessionKey and returned by getSessionKey; no request built here includes
     * it.
     */
    private static String sessionKey = "";
    /**
     * Only stored and returned through setApiVersion and getApiVersion; no query built here
     * includes it.
     */
    private static String apiVersion = "chlv03";

    /**
     * Returns the live journal array, not a copy, so callers see the next jrnlst rebuild in place.
     */
    public static SparseArray<Map<String, String>> getJournal() {
        return journal;
    }

    public static SparseArray<Map<String, String>> getJournalTypes() {
        return journalTypes;
    }

    public static int getLastLocationTime() {
        return lastLocationTime;
    }

    /**
     * An empty type returns the live mails array itself. "in" keeps mails whose cmdusr_toid equals
     * userId, "out" those whose cmdusr_id does, and any other type gives an empty array. Matches
     * are re-keyed from 0 in a new array that shares the entry maps, and get(i) on mails works
     * only because its keys are contiguous from 0.
     */
    public static SparseArray<Map<String, String>> filterMails(String type) {
        if (!type.equals("")) {
            SparseArray<Map<String, String>> filteredMails = new SparseArray<Map<String, String>>();
            if (mails.size() > 0) {
                for (int i = 0; i < mails.size(); i++) {
                    if (type.equals("in")) {
                        if (mails.get(i).get("cmdusr_toid").equals(userId)) {
                            filteredMails.append(filteredMails.size(), mails.get(i));
                        }
                    }
                    if (type.equals("out")) {
                        if (mails.get(i).get("cmdusr_id").equals(userId)) {
                            filteredMails.append(filteredMails.size(), mails.get(i));
                        }
                    }
                }
            }
            return filteredMails;
        } else {
            return mails;
        }
    }

    /**
     * Returns the messages whose msgpos_type equals type exactly, re-keyed 0..n-1 in a new array
     * that shares the entry maps; an empty type returns messages itself. The msgpos handler relies
     * on receiving a fresh array when it saves the kinds a reply does not refresh.
     */
    public static SparseArray<Map<String, String>> filterMessages(String type) {
        if (!type.equals("")) {
            SparseArray<Map<String, String>> filteredMessages = new SparseArray<Map<String, String>>();
            if (messages.size() > 0) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).get("msgpos_type").equals(type)) {
                        filteredMessages.append(
                                filteredMessages.size(), messages.get(i));
                    }
                }
            }
            return filteredMessages;
        } else {
            return messages;
        }
    }

    public static SparseArray<Map<String, String>> getMessages() {
        return messages;
    }

    public static int getLastUpdate() {
        return lastUpdate;
    }

    public static SparseArray<Map<String, String>> getOverlays() {
        return overlays;
    }

    /**
     * Encodes each pair as key=value in application/x-www-form-urlencoded form joined by &, in the
     * map's iteration order. Keys and values must be Strings or the casts throw. For example {a="x
     * y", b="1&2"} gives a=x+y&b=1%262, possibly with b first.
     */
    private static String
    buildQuery(HashMap postData) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator it = postData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();

            // The flag puts & only between pairs, so a single pair has no separator and an empty
            // map yields an empty string.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(
                    (String)pairs.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(
                    (String)pairs.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public static SparseArray<Map<String, String>> getRestrictedAreas() {
        return restrictedAreas;
    }

    /**
     * Linear scan returning the first report whose cmdmsg_id matches; null means either no match
     * or an empty reports array.
     */
    public static Map<String, String> getReport(String messageId) {
        if (reports.size() > 0) {
            for (int i = 0; i < reports.size(); i++) {
                if (reports.get(i).get("cmdmsg_id").equals(messageId)) {
                    return reports.get(i);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public static SparseArray<Map<String, String>> getReports() {
        return reports;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    /**
     * Looks the name up by symbol file, not by id, and returns an empty string for an unknown
     * file.
     */
    public static String getSymbolName(String symbolId) {
        if (symbolNames.containsKey(symbolId)) {
            return symbolNames.get(symbolId);
        } else {
            return "";
        }
    }

    /**
     * Same rule as filterMessages, on cmdsym_type: an empty type returns the live symbols array,
     * any other a new re-keyed array of exact matches.
     */
    public static SparseArray<Map<String, String>> filterSymbols(String type) {
        if (!type.equals("")) {
            SparseArray<Map<String, String>> filteredSymbols = new SparseArray<Map<String, String>>();
            if (symbols.size() > 0) {
                for (int i = 0; i < symbols.size(); i++) {
                    if (symbols.get(i).get("cmdsym_type").equals(type)) {
                        filteredSymbols.append(
                                filteredSymbols.size(), symbols.get(i));
                    }
                }
            }
            return filteredSymbols;
        } else {
            return symbols;
        }

    }

    /**
     * Returns the file of the first symbol with cmdsym_default "1", restricted to the given type
     * unless the type is empty. An empty string means nothing matched or no symbols are loaded.
     */
    public static String getDefaultSymbolFile(String type) {
        if (symbols.size() > 0) {
            for (int i = 0; i < symbols.size(); i++) {
                if (!type.equals("")) {
                    if (symbols.get(i).get("cmdsym_type").equals(type) &&
                            symbols.get(i).get("cmdsym_default").equals("1")) {
                        return symbols.get(i).get("cmdsym_file");
                    }
                } else {
                    if (symbols.get(i).get("cmdsym_default").equals("1")) {
                        return symbols.get(i).get("cmdsym_file");
                    }
                }
            }
            return "";
        } else {
            return "";
        }
    }

    public static String getToken() {
        return token;
    }

    public static SparseArray<Map<String, String>> getTrackers() {
        return tracks;
    }

    /**
     * The base URL is resolved again on each call, so a changed base applies to the next request;
     * the hash is never computed over this part.
     */
    public static String getApiUrl() {
        return SwissCoordinateUtils.resolveBaseUrl("") + "cmd.php";
    }

    /**
     * Resolves the user through userIndex instead of scanning users, and returns an empty string
     * for an unknown id or a field the entry lacks. Integer.parseInt depends on the index values
     * written by usrlst handling.
     */
    public static String getUserField(String userId, String field) {
        if (userIndex.containsKey(userId)) {
            if (users.get(Integer.parseInt(userIndex.get(userId))).containsKey(field)) {
                return users.get(Integer.parseInt(userIndex.get(userId))).get(field);
            }
        }
        return "";
    }

    public static String getUserId() {
        return userId;
    }

    public static SparseArray<Map<String, String>> getUsers() {
        return users;
    }

    /**
     * Checks a fixed series of section tags in the order below and applies each one present;
     * sections are independent, so one reply can refresh several lists, and a later block wins
     * where two write the same store. A section changes state only when its content contains
     * <status>1</status>. Runs on whatever thread calls it, usually a send worker or the upload
     * thread.
     */
    public static void handleResponse(String responseData) {

        // check for errors
        if (responseData.contains("<error>")) {
            String readContent;

            // Only the error value user is acted on, by telling CMDActivity through its local
            // receiver; the sections that follow are still processed.
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "error");
            if (readContent.equals("user")) {
                if (CMDActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDActivityReceiver");
                    intent.putExtra("message", "usererror");
                    LocalBroadcastManager.getInstance(CMDActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // usrdat
        if (responseData.contains("<usrdat>")) {
            String readContent;
            SharedPreferences.Editor editor;

            // The raw section text, not parsed fields, goes to the default preferences; commit
            // writes synchronously, before the next section is examined.
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "usrdat");
            if (readContent.contains("<status>1</status>")) {
                SharedPreferences settings;
                settings = PreferenceManager.getDefaultSharedPreferences(CMDActivity.getInstance());
                editor = settings.edit();
                editor.putString("cmd_usrdat", readContent);
                editor.commit();
            }
        }
        //usrchg
        if (responseData.contains("<usrchg>")) {
            String readContent;
            SharedPreferences.Editor editor;

            // Saves under the same cmd_usrdat key as usrdat; when both arrive in one reply this
            // block runs later and its content is the one kept.
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "usrchg");
            if (readContent.contains("<status>1</status>")) {
                SharedPreferences settings;
                settings = PreferenceManager.getDefaultSharedPreferences(CMDActivity.getInstance());
                editor = settings.edit();
                editor.putString("cmd_usrdat", readContent);
                editor.commit();
            }
        }
        // cfglst
        if (responseData.contains("<cfglst>")) {
            String readContent;
            SharedPreferences.Editor editor;

            // Parsed values go into config for getConfig, and the raw section is also stored under
            // cmd_cfglst so it outlives the process.
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "cfglst");
            if (readContent.contains("<status>1</status>")) {
                config.put("gisenabled", SwissCoordinateUtils.extractXmlTag(readContent, "gisenabled"));
                config.put("commandmode", SwissCoordinateUtils.extractXmlTag(readContent, "commandmode"));
                config.put("addservices", SwissCoordinateUtils.extractXmlTag(readContent, "addservices"));
                config.put("limiteduser", SwissCoordinateUtils.extractXmlTag(readContent, "limiteduser"));
                config.put("adhocenabled", SwissCoordinateUtils.extractXmlTag(readContent, "adhocenabled"));
                config.put("adhoctimeout", SwissCoordinateUtils.extractXmlTag(readContent, "adhoctimeout"));
                config.put("usertimeout", SwissCoordinateUtils.extractXmlTag(readContent, "usertimeout"));
                config.put("listtimeout", SwissCoordinateUtils.extractXmlTag(readContent, "listtimeout"));
                config.put("reporttimeout", SwissCoordinateUtils.extractXmlTag(readContent, "reporttimeout"));
                config.put("maptiledefault", SwissCoordinateUtils.extractXmlTag(readContent, "maptiledefault"));
                config.put("coordstype", SwissCoordinateUtils.extractXmlTag(readContent, "coordstype"));
                config.put("listsymbols", SwissCoordinateUtils.extractXmlTag(readContent, "listsymbols"));

                SharedPreferences settings;
                settings = PreferenceManager.getDefaultSharedPreferences(CMDActivity.getInstance());
                editor = settings.edit();
                editor.putString("cmd_cfglst", readContent);
                editor.commit();
            }
        }
        // symlst
        if (responseData.contains("<symlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "symlst");
            if (readContent.contains("<status>1</status>")) {
                symbols.clear();
                symbolNames.clear();
                int i;
                // Splitting on <entry> leaves the text before the first entry at index 0, which
                // the loop skips. For example <entry>a</entry><entry>b</entry> splits into "",
                // "a</entry>" and "b</entry>", stored under keys 0 and 1. Each list below is
                // rebuilt by the same pattern.
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdsym_type", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsym_type"));
                        thisEntry.put("cmdsym_category", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsym_category"));
                        thisEntry.put("cmdsym_name", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsym_name"));
                        thisEntry.put("cmdsym_file", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsym_file"));
                        thisEntry.put("cmdsym_default", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsym_default"));
                        symbols.append(i - 1, thisEntry);
                        // Keyed by file so getSymbolName can resolve the file names that other
                        // entries carry in their symbol fields.
                        symbolNames.put(SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsym_file"), SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsym_name"));
                    }
                }
            }
        }
        // usrlst
        if (responseData.contains("<usrlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "usrlst");
            if (readContent.contains("<status>1</status>")) {
                // users and userIndex are cleared together so that no index value points at a
                // position from an older list.
                users.clear();
                userIndex.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdusr_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_id"));
                        thisEntry.put("cmdusr_lastname", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_lastname"));
                        thisEntry.put("cmdusr_firstname", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_firstname"));
                        thisEntry.put("cmdusr_rank", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_rank"));
                        thisEntry.put("cmdusr_function", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_function"));
                        thisEntry.put("cmdusr_vehicle", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_vehicle"));
                        thisEntry.put("cmdusr_email", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_email"));
                        thisEntry.put("cmdusr_mobile", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_mobile"));
                        thisEntry.put("cmdusr_business", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_business"));
                        thisEntry.put("cmdusr_symbol", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_symbol"));
                        thisEntry.put("cmdusr_token", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_token"));
                        thisEntry.put("cmdmsg_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_date"));
                        thisEntry.put("cmdmsg_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_coords"));
                        users.append(i - 1, thisEntry);
                        userIndex.put(SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_id"), Integer.toString(i - 1));
                    }
                }

                // The list screen is told to refresh only if it has a live instance; otherwise it
                // reads the new arrays when next shown.
                if (CMDListActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDListActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDListActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // grplst
        if (responseData.contains("<grplst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "grplst");
            if (readContent.contains("<status>1</status>")) {
                // cmdusr_ids is stored as raw text and no index is kept for groups, so lookups by
                // id scan the array.
                groups.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdgrp_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdgrp_id"));
                        thisEntry.put("cmdgrp_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdgrp_title"));
                        thisEntry.put("cmdgrp_symbol", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdgrp_symbol"));
                        thisEntry.put("cmdmsg_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_date"));
                        thisEntry.put("cmdmsg_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_coords"));
                        thisEntry.put("cmdusr_ids", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_ids"));
                        groups.append(i - 1, thisEntry);
                    }
                }

                if (CMDListActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDListActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDListActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // bcnlst
        if (responseData.contains("<bcnlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "bcnlst");
            if (readContent.contains("<status>1</status>")) {
                // beacons and beaconIndex are cleared together for the same reason as users and
                // userIndex.
                beacons.clear();
                beaconIndex.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdbcn_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_id"));
                        thisEntry.put("cmdbcn_uuid", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_uuid"));
                        thisEntry.put("cmdbcn_major", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_major"));
                        thisEntry.put("cmdbcn_minor", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_minor"));
                        thisEntry.put("cmdbcn_name", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_name"));
                        thisEntry.put("cmdbcn_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_title"));
                        thisEntry.put("cmdbcn_symbol", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_symbol"));
                        thisEntry.put("cmdbcn_fixed", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_fixed"));
                        thisEntry.put("cmdbcn_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_coords"));
                        thisEntry.put("cmdbcn_indoor", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_indoor"));
                        thisEntry.put("cmdbcn_calibration", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_calibration"));
                        thisEntry.put("cmdmsg_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_date"));
                        thisEntry.put("cmdmsg_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_coords"));
                        thisEntry.put("cmdmsg_proximity", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_proximity"));
                        beacons.append(i - 1, thisEntry);
                        // For major 12, minor 7 at the fourth entry, the key "12-7" maps to "3".
                        beaconIndex.put(SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_major") + "-" + SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_minor"), Integer.toString(i - 1));
                    }
                }
            }
        }
        // trklst
        if (responseData.contains("<trklst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "trklst");
            if (readContent.contains("<status>1</status>")) {
                // tracks and trackIndex are cleared together so that trackIndex keys stay aligned
                // with the new positions.
                tracks.clear();
                trackIndex.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdtrk_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdtrk_id"));
                        thisEntry.put("cmdtrk_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdtrk_title"));
                        thisEntry.put("cmdtrk_vehicle", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdtrk_vehicle"));
                        thisEntry.put("cmdtrk_symbol", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdtrk_symbol"));
                        thisEntry.put("cmdmsg_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_date"));
                        thisEntry.put("cmdmsg_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_coords"));
                        tracks.append(i - 1, thisEntry);
                        trackIndex.put(SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdtrk_id"), Integer.toString(i - 1));
                    }
                }

                if (CMDListActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDListActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDListActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // msgpos
        if (responseData.contains("<msgpos>")) {
            String readContent;

            // A position reply may cover only some kinds, named in msgpos_types; entries of kinds
            // not named are saved from the old messages and appended again after the new ones. For
            // example types "usr,grp" keeps the old rep, bcn and trk entries. The test is a
            // substring check on that text.
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "msgpos");
            if (readContent.contains("<status>1</status>")) {
                SparseArray<Map<String, String>> tempUsers = new SparseArray<Map<String, String>>();
                if (!SwissCoordinateUtils.extractXmlTag(readContent, "msgpos_types").contains("usr")) {
                    // filterMessages with a non-empty type returns a fresh array; clone copies its
                    // keys but keeps the same entry maps.
                    tempUsers = filterMessages("usr").clone();
                }
                SparseArray<Map<String, String>> tempGroups = new SparseArray<Map<String, String>>();
                if (!SwissCoordinateUtils.extractXmlTag(readContent, "msgpos_types").contains("grp")) {
                    tempGroups = filterMessages("grp").clone();
                }
                SparseArray<Map<String, String>> tempReports = new SparseArray<Map<String, String>>();
                if (!SwissCoordinateUtils.extractXmlTag(readContent, "msgpos_types").contains("rep")) {
                    tempReports = filterMessages("rep").clone();
                }
                SparseArray<Map<String, String>> tempBeacons = new SparseArray<Map<String, String>>();
                if (!SwissCoordinateUtils.extractXmlTag(readContent, "msgpos_types").contains("bcn")) {
                    tempBeacons = filterMessages("bcn").clone();
                }
                SparseArray<Map<String, String>> tempTracks = new SparseArray<Map<String, String>>();
                if (!SwissCoordinateUtils.extractXmlTag(readContent, "msgpos_types").contains("trk")) {
                    tempTracks = filterMessages("trk").clone();
                }

                // Cleared only after every saved kind has been copied out; clearing earlier would
                // empty the arrays that the filters read from.
                messages.clear();
                // reports is rebuilt only when rep is among the refreshed kinds; otherwise its
                // existing entries stay and any rep entry in this reply is appended after them.
                if (SwissCoordinateUtils.extractXmlTag(readContent, "msgpos_types").contains("rep")) {
                    reports.clear();
                }
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdmsg_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_id"));
                        thisEntry.put("msgpos_type", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "msgpos_type"));
                        thisEntry.put("cmdusr_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_id"));
                        thisEntry.put("cmdgrp_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdgrp_id"));
                        thisEntry.put("cmdbcn_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbcn_id"));
                        thisEntry.put("cmdtrk_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdtrk_id"));
                        thisEntry.put("cmdlay_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdlay_id"));
                        thisEntry.put("cmdmsg_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_date"));
                        thisEntry.put("cmdmsg_updated", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_updated"));
                        thisEntry.put("cmdmsg_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_coords"));
                        thisEntry.put("cmdmsg_symbol", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_symbol"));
                        thisEntry.put("cmdmsg_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_title"));
                        thisEntry.put("cmdmsg_vehicle", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_vehicle"));
                        thisEntry.put("cmdmsg_message", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_message"));
                        thisEntry.put("cmdmsg_files", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_files"));
                        thisEntry.put("cmdmsg_priority", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_priority"));
                        thisEntry.put("cmdmsg_evaluation", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_evaluation"));
                        thisEntry.put("cmdmsg_ended", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_ended"));
                        thisEntry.put("cmdmsg_deleted", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmsg_deleted"));
                        messages.append(i - 1, thisEntry);
                        if (SwissCoordinateUtils.extractXmlTag(entrySplit[i], "msgpos_type").equals("rep")) {
                            // Keyed by reports.size() rather than i - 1, so reports stays
                            // contiguous from 0 even though only some entries go into it.
                            reports.append(reports.size(), thisEntry);
                        }
                    }
                }

                // Saved entries are keyed by messages.size(), keeping keys contiguous; three new
                // entries at 0..2 followed by two saved ones put the saved ones at 3 and 4.
                if (tempUsers.size() > 0) {
                    for (i = 0; i < tempUsers.size(); i++) {
                        messages.append(messages.size(), tempUsers.get(i));
                    }
                }
                if (tempGroups.size() > 0) {
                    for (i = 0; i < tempGroups.size(); i++) {
                        messages.append(messages.size(), tempGroups.get(i));
                    }
                }
                if (tempReports.size() > 0) {
                    for (i = 0; i < tempReports.size(); i++) {
                        messages.append(messages.size(), tempReports.get(i));
                    }
                }
                if (tempBeacons.size() > 0) {
                    for (i = 0; i < tempBeacons.size(); i++) {
                        messages.append(messages.size(), tempBeacons.get(i));
                    }
                }
                if (tempTracks.size() > 0) {
                    for (i = 0; i < tempTracks.size(); i++) {
                        messages.append(messages.size(), tempTracks.get(i));
                    }
                }

                // The map refresh itself waits for the queue to drain; only the report screen is
                // told at once.
                lastUpdate = SwissCoordinateUtils.currentUnixTime();
                dataChanged = true;

                if (CMDReportActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDReportActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDReportActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // usrrep
        if (responseData.contains("<usrrep>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "usrrep");
            if (readContent.contains("<status>1</status>")) {
                final String fileStrings;
                // The reply names the file group of the report just stored. Its photos are sent
                // from a new thread because uploadReportFiles does blocking network and image
                // work, and nothing starts when the group text is empty.
                fileStrings = SwissCoordinateUtils.extractXmlTag(readContent, "cmdmsg_files");
                if (!fileStrings.equals("")) {
                    new Thread
                            (new Runnable() {
                                public void run() {
                                    uploadReportFiles(fileStrings);
                                }
                            }).start();
                }

            }
        }
        // drwlst
        if (responseData.contains("<drwlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "drwlst");
            if (readContent.contains("<status>1</status>")) {
                // Drawings are replaced as a whole; an entry removed on the server disappears here
                // on the next drwlst reply.
                drawings.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmddrw_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_id"));
                        thisEntry.put("cmdlay_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdlay_id"));
                        thisEntry.put("cmddrw_type", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_type"));
                        thisEntry.put("cmddrw_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_coords"));
                        thisEntry.put("cmddrw_symbol", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_symbol"));
                        thisEntry.put("cmddrw_geometry", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_geometry"));
                        thisEntry.put("cmddrw_color", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_color"));
                        thisEntry.put("cmddrw_style", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_style"));
                        thisEntry.put("cmddrw_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_title"));
                        thisEntry.put("cmddrw_unit", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_unit"));
                        thisEntry.put("cmddrw_parent", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_parent"));
                        thisEntry.put("cmddrw_status", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_status"));
                        thisEntry.put("cmddrw_condition", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_condition"));
                        thisEntry.put("cmddrw_url", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_url"));
                        thisEntry.put("cmddrw_url_type", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_url_type"));
                        thisEntry.put("cmddrw_url_radius", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_url_radius"));
                        thisEntry.put("cmddrw_attachments", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_attachments"));
                        thisEntry.put("cmddrw_deleted", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmddrw_deleted"));
                        drawings.append(i - 1, thisEntry);
                    }
                }
                // Sets the same timestamp and change flag as msgpos, so drawings join the single
                // map refresh sent once the queue drains.
                lastUpdate = SwissCoordinateUtils.currentUnixTime();
                dataChanged = true;

                if (CMDReportActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDReportActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDReportActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // msghis
        if (responseData.contains("<msghis>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "msghis");
            if (readContent.contains("<status>1</status>")) {
                // History is replaced as a whole on each msghis reply and then marked for the map
                // refresh.
                messageHistory.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("msghis_type", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "msghis_type"));
                        thisEntry.put("cmdusr_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_id"));
                        thisEntry.put("msghis_dates", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "msghis_dates"));
                        thisEntry.put("msghis_coords", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "msghis_coords"));
                        thisEntry.put("msghis_line", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "msghis_line"));
                        messageHistory.append(i - 1, thisEntry);
                    }
                }
                lastUpdate = SwissCoordinateUtils.currentUnixTime();
                dataChanged = true;
            }
        }
        // jrnlst
        if (responseData.contains("<jrnlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "jrnlst");
            if (readContent.contains("<status>1</status>")) {
                // Unlike the other message lists this sets lastUpdate without raising dataChanged,
                // so it refreshes the report screen but causes no map refresh.
                journal.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdjrn_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_id"));
                        thisEntry.put("cmdusr_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_id"));
                        thisEntry.put("cmdjrn_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_date"));
                        thisEntry.put("cmdjrt_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrt_id"));
                        thisEntry.put("cmdjrt_name", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrt_name"));
                        thisEntry.put("cmdjrt_color", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrt_color"));
                        thisEntry.put("cmdjrn_summary", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_summary"));
                        thisEntry.put("cmdjrn_text", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_text"));
                        thisEntry.put("cmdjrn_priority", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_priority"));
                        thisEntry.put("cmdjrn_ended", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_ended"));
                        thisEntry.put("cmdjrn_deleted", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_deleted"));
                        thisEntry.put("cmdjrn_updated", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrn_updated"));
                        journal.append(i - 1, thisEntry);
                    }
                }
                lastUpdate = SwissCoordinateUtils.currentUnixTime();

                if (CMDReportActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDReportActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDReportActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // jrtlst
        if (responseData.contains("<jrtlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "jrtlst");
            if (readContent.contains("<status>1</status>")) {
                // Journal types are replaced as a whole and no screen is notified here.
                journalTypes.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdjrt_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrt_id"));
                        thisEntry.put("cmdjrt_name", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrt_name"));
                        thisEntry.put("cmdjrt_color", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdjrt_color"));
                        journalTypes.append(i - 1, thisEntry);
                    }
                }
            }
        }
        // fillst
        if (responseData.contains("<fillst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "fillst");
            if (readContent.contains("<status>1</status>")) {
                // Files are replaced as a whole; filterFiles derives the folder view from this
                // array.
                files.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdfil_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdfil_id"));
                        thisEntry.put("cmdfil_folder", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdfil_folder"));
                        thisEntry.put("cmdfil_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdfil_date"));
                        thisEntry.put("cmdfil_file", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdfil_file"));
                        thisEntry.put("cmdfil_size", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdfil_size"));
                        thisEntry.put("cmdfil_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdfil_title"));
                        files.append(i - 1, thisEntry);
                    }
                }
            }
        }
        // shtlst
        if (responseData.contains("<shtlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "shtlst");
            if (readContent.contains("<status>1</status>")) {
                // Raises dataChanged but leaves lastUpdate unchanged.
                sheets.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdsht_section", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsht_section"));
                        thisEntry.put("cmdsht_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsht_title"));
                        thisEntry.put("cmdsht_subtitle", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsht_subtitle"));
                        thisEntry.put("cmdsht_remark", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsht_remark"));
                        thisEntry.put("cmdsht_action", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsht_action"));
                        thisEntry.put("cmdsht_url", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdsht_url"));
                        sheets.append(i - 1, thisEntry);
                    }
                }

                dataChanged = true;
            }
        }
        // attlst
        if (responseData.contains("<attlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "attlst");
            // Entries are not stored; each one starts its own download thread through
            // downloadAttachmentAsync, which skips files already present on disk.
            if (readContent.contains("<status>1</status>")) {
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        downloadAttachmentAsync(SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdatt_id"),
                                SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdatt_file"));
                    }
                }
            }
        }
        // bkmlst
        if (responseData.contains("<bkmlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "bkmlst");
            if (readContent.contains("<status>1</status>")) {
                // Bookmarks are replaced as a whole; filterBookmarks selects from them by
                // cmdbkm_type.
                bookmarks.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdbkm_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbkm_id"));
                        thisEntry.put("cmdbkm_type", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbkm_type"));
                        thisEntry.put("cmdbkm_title", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbkm_title"));
                        thisEntry.put("cmdbkm_content", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdbkm_content"));
                        bookmarks.append(i - 1, thisEntry);
                    }
                }
            }
        }
        // rstlst
        if (responseData.contains("<rstlst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "rstlst");
            if (readContent.contains("<status>1</status>")) {
                // Restricted areas are replaced as a whole and no screen is notified here.
                restrictedAreas.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdrst_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_id"));
                        thisEntry.put("cmdrst_name", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_name"));
                        thisEntry.put("cmdrst_coords_sw", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_coords_sw"));
                        thisEntry.put("cmdrst_coords_ne", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_coords_ne"));
                        thisEntry.put("cmdrst_squares_h", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_squares_h"));
                        thisEntry.put("cmdrst_squares_v", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_squares_v"));
                        thisEntry.put("cmdrst_origin", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_origin"));
                        thisEntry.put("cmdrst_mode", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_mode"));
                        thisEntry.put("cmdrst_mode_remark", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdrst_mode_remark"));
                        restrictedAreas.append(i - 1, thisEntry);
                    }
                }
            }
        }
        // ovllst
        if (responseData.contains("<ovllst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "ovllst");
            if (readContent.contains("<status>1</status>")) {
                // Overlays are replaced as a whole and no screen is notified here.
                overlays.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdovl_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_id"));
                        thisEntry.put("cmdovl_name", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_name"));
                        thisEntry.put("cmdovl_type", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_type"));
                        thisEntry.put("cmdovl_url", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_url"));
                        thisEntry.put("cmdovl_url_2x", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_url_2x"));
                        thisEntry.put("cmdovl_minzoom", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_minzoom"));
                        thisEntry.put("cmdovl_maxzoom", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_maxzoom"));
                        thisEntry.put("cmdovl_flipped", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_flipped"));
                        thisEntry.put("cmdovl_sort", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_sort"));
                        thisEntry.put("cmdovl_list", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_list"));
                        thisEntry.put("cmdovl_enabled", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdovl_enabled"));
                        overlays.append(i - 1, thisEntry);
                    }
                }

            }
        }
        // mlslst
        if (responseData.contains("<mlslst>")) {
            String readContent;

            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "mlslst");
            if (readContent.contains("<status>1</status>")) {
                // unreadMails follows the same rule as countUnreadMails: addressed to userId,
                // cmdmls_readdate "0" and cmdmls_toflag not "-1". Both places must change together
                // to keep the badge and the mail list in step.
                mails.clear();
                int unreadMails = 0;
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdmls_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_id"));
                        thisEntry.put("cmdusr_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_id"));
                        thisEntry.put("cmdusr_toid", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_toid"));
                        thisEntry.put("cmdmls_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_date"));
                        thisEntry.put("cmdmls_subject", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_subject"));
                        thisEntry.put("cmdmls_text", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_text"));
                        thisEntry.put("cmdmls_readdate", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_readdate"));
                        thisEntry.put("cmdmls_fromflag", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_fromflag"));
                        thisEntry.put("cmdmls_toflag", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_toflag"));
                        thisEntry.put("cmdmls_toconfirmed", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_toconfirmed"));
                        mails.append(i - 1, thisEntry);
                        if (SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_toid").equals(userId)) {
                            if (SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_readdate").equals("0") &&
                                    !SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdmls_toflag").equals("-1")) {
                                unreadMails++;
                            }
                        }
                    }
                }
                // The count travels to CMDActivity as a string extra next to the message mails.
                if (CMDActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDActivityReceiver");
                    intent.putExtra("message", "mails");
                    intent.putExtra("value", Integer.toString(unreadMails));
                    LocalBroadcastManager.getInstance(CMDActivity.getInstance()).sendBroadcast(intent);
                }
                if (CMDMailsActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDMailsActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDMailsActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // chtlst
        if (responseData.contains("<chtlst>")) {
            String readContent;
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "chtlst");
            if (readContent.contains("<status>1</status>")) {
                // Chats are replaced as a whole and the mail screen, not a chat screen, is told to
                // refresh.
                chats.clear();
                int i;
                String entriesStr = SwissCoordinateUtils.extractXmlTag(readContent, "entries");
                if (!entriesStr.equals("")) {
                    String[] entrySplit = entriesStr.split("<entry>");
                    for (i = 1; i < entrySplit.length; i++) {
                        Map<String, String> thisEntry = new HashMap<String, String>();
                        thisEntry.put("cmdusr_id", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdusr_id"));
                        thisEntry.put("cmdcht_date", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdcht_date"));
                        thisEntry.put("cmdcht_text", SwissCoordinateUtils.extractXmlTag(entrySplit[i], "cmdcht_text"));
                        chats.append(i - 1, thisEntry);
                    }
                }

                if (CMDMailsActivity.getInstance() != null) {
                    Intent intent = new Intent("CMDMailsActivityReceiver");
                    intent.putExtra("message", "refresh");
                    LocalBroadcastManager.getInstance(CMDMailsActivity.getInstance()).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Exchanges a registration token for a user token, blocking the calling thread until
     * fetchUrlContent returns. Returns an empty string unless the usrreg section has status 1 and
     * a cmdusr_token. The reply is not passed to handleResponse, so no list changes.
     */
    public static String registerUser(String regToken) {
        String cmdHash;
        String result = "";
        String apiQuery = "?cmdact=usrreg&cmdusa_token=" + regToken;

        // The hash covers only the query beginning with ?, taken before the base URL is prepended.
        cmdHash = SwissCoordinateUtils.md5Hex(apiQuery);
        apiQuery = getApiUrl() + apiQuery + "&cmdhash=" + cmdHash;

        String responseData;
        responseData = SwissCoordinateUtils.fetchUrlContent(apiQuery);
        if (responseData.contains("<cmd>")) {
            String readContent;
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "cmd");
            if (readContent.contains("<usrreg>")) {
                readContent = SwissCoordinateUtils.extractXmlTag(readContent, "usrreg");
                if ((readContent.contains("<status>1</status>")) && (readContent.contains("<cmdusr_token>"))) {
                    result = SwissCoordinateUtils.extractXmlTag(readContent, "cmdusr_token");
                }
            }
        }
        return result;
    }

    /**
     * Sends lat,lon,accuracy such as 46.95,7.44,12.0, with accuracy 0.0 when the fix has none; a
     * null location does nothing. The request is queued and a non-forced send started, so while
     * another request is in flight it waits its turn.
     */
    public static void reportLocation(Location currentLocation) {
        if (currentLocation != null) {
            double thisLat = currentLocation.getLatitude();
            double thisLon = currentLocation.getLongitude();
            double thisAcc = 0;
            if (currentLocation.hasAccuracy()) {
                thisAcc = currentLocation.getAccuracy();
            }
            String msgCoords = String.valueOf(thisLat) + "," + String.valueOf(thisLon) + "," + String.valueOf(thisAcc);

            String apiQuery = "?cmdact=usrpos&cmdusr_token=" + token + "&cmdmsg_date=" + SwissCoordinateUtils.currentTimeFormatted("")
                    + "&cmdmsg_coords=" + msgCoords;
            queueRequest(apiQuery);
            sendPendingRequests(false);

            // Records when the position was queued, whether or not the send above has finished or
            // will succeed.
            lastLocationTime = SwissCoordinateUtils.currentUnixTime();
        }

    }

    /**
     * Stores the value only; getMapQuality returns it to the caller that applies it.
     */
    public static void setMapQuality(String quality) {
        mapQuality = quality;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setApiVersion(String api) {
        apiVersion = api;
    }

    public static void setLastLocationTime(int locationTime) {
        lastLocationTime = locationTime;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }


    /**
     * Keeps the first bitmap stored for a URL; later bitmaps for the same URL are dropped instead
     * of replacing it.
     */
    public static void cacheBitmap(String url, Bitmap bitmap) {
        // only store bitmaps that are not cached yet
        Bitmap cached = getCachedBitmap(url);
        if (cached == null) {
            bitmapCache.put(url, bitmap);
        }
    }

    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Appends to the tail without sending; callers follow with sendPendingRequests. The string
     * must start with ? and carry its own token, because only the base URL and hash are added at
     * send time.
     */
    public static void queueRequest(String api) {
        pendingRequests.add(api);
    }

    public static void setUserId(String newUserId) {
        userId = newUserId;
    }

    /**
     * uploadReportFiles later matches on type rep and on code equal to the report's cmdmsg_files
     * value; file must be a path BitmapFactory can decode.
     */
    public static void addAttachment(String type, String file, String name, String code) {
        Map<String, String> newAttachment = new HashMap<String, String>();
        newAttachment.put("type", type);
        newAttachment.put("file", file);
        newAttachment.put("name", name);
        newAttachment.put("code", code);
        attachments.append(attachments.size(), newAttachment);
    }

    /**
     * Sends only the head of the queue per call and chains itself until the queue is empty. The
     * Handler is built on the calling thread, which therefore needs a Looper, and each
     * continuation runs on that thread. A failed head stays first and is retried, so the requests
     * behind it go out only after it succeeds.
     */
    public static void sendPendingRequests(boolean force) {
        if (!busy || force) {
            // do not attempt to send null requests
            if (!pendingRequests.isEmpty() && pendingRequests.size() > 0 && pendingRequests.get(0) != null) {
                busy = true;

                String cmdHash;

                // The hash is taken over the query string alone, the same rule registerUser, login
                // and the downloads follow.
                String apiUrl = getApiUrl() + pendingRequests.get(0);
                cmdHash = SwissCoordinateUtils.md5Hex(pendingRequests.get(0));
                apiUrl = apiUrl + "&cmdhash=" + cmdHash;
                final String url = apiUrl;
                final String request = pendingRequests.get(0);

                final Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // run in background thread
                        String responseData;
                        // Runs on the new worker thread, so the network wait does not block the
                        // caller.
                        responseData = SwissCoordinateUtils.fetchUrlContent(url);

                        boolean sent = false;
                        // check for response syntax
                        if (responseData != null) {
                            // A reply counts as delivered only when it is non-empty and contains
                            // <cmd>; anything else leaves the request queued for the retry below.
                            if (!responseData.equals("") && responseData.contains("<cmd>")) {
                                sent = true;
                                // the request sent, not the head: a forced send may have sent it twice
                                pendingRequests.remove(request);
                                // handle response
                                handleResponse(responseData);
                            }
                        }
                        // Cleared before the next send is scheduled, so the non-forced
                        // continuation is not turned away by the flag of the send that just ended.
                        busy = false;

                        if (!pendingRequests.isEmpty()) {
                            // continue on the handler's thread, after a failure only after a pause
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Non-forced, so if another forced send started meanwhile this
                                    // continuation does nothing and that worker carries on the
                                    // chain.
                                    sendPendingRequests(false);
                                }
                            }, sent ? 0 : 10000);
                        } else {
                            // do action after running thread
                            if (dataChanged) {
                                dataChanged = false;
                                if (CMDActivity.getInstance() != null) {
                                    Intent intent = new Intent("CMDActivityReceiver");
                                    intent.putExtra("message", "refreshmap");
                                    LocalBroadcastManager.getInstance(CMDActivity.getInstance()).sendBroadcast(intent);
                                }
                            }
                        }
                    }
                };
                Thread myThread = new Thread(r);
                myThread.start();
            }
        }
    }

    /**
     * Sends the PIN trimmed, encoded with the platform default charset, then Base64 and
     * URL-encoded, asking for cfglst and usrdat together. Returns the whole cmd content on
     * success, otherwise an empty string. Nothing is stored here; the caller decides what to do
     * with the text. Blocks the calling thread.
     */
    public static String login(String regToken, String pin) {
        String result = "";
        String apiQuery = "?cmdact=cfglst,usrdat&cmdusr_token=" + regToken + "&cmdusr_password=" + Uri.encode(Base64Codec.encode(pin.trim().getBytes()));
        String responseData;
        String cmdHash;
        String apiUrl = getApiUrl() + apiQuery;
        cmdHash = SwissCoordinateUtils.md5Hex(apiQuery);
        apiUrl = apiUrl + "&cmdhash=" + cmdHash;

        responseData = SwissCoordinateUtils.fetchUrlContent(apiUrl);

        if (responseData.contains("<cmd>")) {
            String readContent;
            readContent = SwissCoordinateUtils.extractXmlTag(responseData, "cmd");
            // The status test runs on the whole content, so a status 1 in either of the two
            // sections satisfies it.
            if ((readContent.contains("<cfglst>")) && (readContent.contains("<usrdat>")) && (readContent.contains("<status>1</status>")) ) {
                result = readContent;
            }
        }
        return result;
    }

    /**
     * Downloads into the cmd directory under fileName, doing nothing when the name resolves
     * outside it or the file already exists. The scheme branch is chosen by the first five
     * characters of the URL. Runs synchronously; downloadAttachmentAsync wraps it in a thread.
     */
    public static void downloadAttachment(String attachmentId, String fileName) {
        File cmdDirectory = MainActivity.getCmdDirectory();
        File toCreate = new File(cmdDirectory, fileName);
        if (!isInsideDirectory(cmdDirectory, toCreate)) {
            return;
        }
        if (!toCreate.exists()) {
            String cmdHash;
            // apiUrl and apiQuery hold the same query; only the part without the base URL is
            // hashed.
            String apiUrl = getApiUrl() + "?cmdact=attdld&cmdatt_id=" + attachmentId + "&cmdusr_token=" + getToken();
            String apiQuery = "?cmdact=attdld&cmdatt_id=" + attachmentId + "&cmdusr_token=" + getToken();
            cmdHash = SwissCoordinateUtils.md5Hex(apiQuery);

            apiUrl = apiUrl + "&cmdhash=" + cmdHash;

            InputStream input = null;
            OutputStream output = null;
            HttpsURLConnection conHttps = null;
            HttpURLConnection conHttp = null;
            URL urlCalled = null;
            try {
                urlCalled = new URL(apiUrl);
                if (apiUrl.substring(0, 5).equals("https")) {
                    try {
                        conHttps = (HttpsURLConnection) urlCalled.openConnection(Proxy.NO_PROXY);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    input = conHttps.getInputStream();
                    // Output stream to write file
                    output = new FileOutputStream(toCreate);
                    byte data[] = new byte[1024];
                    int count;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((count = input.read(data, 0, 1024)) >= 0) {
                        output.write(data, 0, count);
                    }

                } else {
                    try {
                        conHttp = (HttpURLConnection) urlCalled.openConnection(Proxy.NO_PROXY);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    input = conHttp.getInputStream();
                    // Output stream to write file
                    output = new FileOutputStream(toCreate);
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data, 0, 1024)) >= 0) {
                        output.write(data, 0, count);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Output is closed before input, and an IOException from either close is dropped.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, so a fileName such as "../x"
     * lands outside and gives false. The added separator stops a sibling with a longer name from
     * matching: for base /data/cmd, the path /data/cmd2/x fails the prefix /data/cmd/. A null
     * directory falls back to the working directory, and any IOException gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            File base = (directory != null) ? directory : new File("").getAbsoluteFile();
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts with the same three conditions as the mlslst handler, over whatever mails are loaded;
     * zero when the list is empty.
     */
    public static int countUnreadMails() {
        int i;
        int unreadMails = 0;
        if (mails.size() > 0) {
            for (i = 0; i < mails.size(); i++) {
                if (mails.get(i).get("cmdusr_toid").equals(userId)) {
                    if (mails.get(i).get("cmdmls_readdate").equals("0")) {
                        if (!mails.get(i).get("cmdmls_toflag").equals("-1")) {
                            unreadMails++;
                        }
                    }
                }
            }
        }
        return unreadMails;
    }

    /**
     * Posts each queued rep attachment whose code equals filesId as a JPEG at quality 60 in
     * Base64, then passes the reply to handleResponse. The URL carries cmdact, token and hash, and
     * the form body repeats cmdact and token with cmdmsg_files and the photos. Blocks the calling
     * thread, which the usrrep handler makes a new one.
     */
    public static void uploadReportFiles(final String filesId) {
        String cmdHash;
        String apiQuery = "?cmdact=usrfil&cmdusr_token=" + token;

        cmdHash = SwissCoordinateUtils.md5Hex(apiQuery);
        final String url = getApiUrl() + apiQuery + "&cmdhash=" + cmdHash;

        final HashMap data = new HashMap();
        data.put("cmdact", "usrfil");
        data.put("cmdusr_token", token);
        data.put("cmdmsg_files", filesId);

        // attachments
        int i;
        // only those sent here leave the list; those of other reports wait for their own upload
        SparseArray<Map<String, String>> waiting = new SparseArray<Map<String, String>>();
        if (attachments.size() > 0) {
            for (i = 0; i < attachments.size(); i++) {
                if (attachments.get(i).get("type").equals("rep") && attachments.get(i).get("code").equals(filesId)) {
                    // indexed, so that every photo of the report is sent, not only the last
                    data.put("cmdmsf_name[" + i + "]", attachments.get(i).get("name"));
                    String filePath = attachments.get(i).get("file");
                    // The whole file is decoded to a full-size bitmap and re-encoded in memory
                    // before being added to the form.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                    byte[] jpeg = bos.toByteArray();
                    String jpegBase64 = Base64Codec.encode(jpeg);
                    data.put("cmdmsf_file[" + i + "]", jpegBase64);
                } else {
                    waiting.append(waiting.size(), attachments.get(i));
                }
            }
        }
        // The attachments not sent are re-keyed from 0 in the replacement array, keeping later
        // get(i) loops valid.
        attachments = waiting;

        // start communication with cmd server
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        String response = "";
        HttpsURLConnection conHttps = null;
        HttpURLConnection conHttp = null;
        URL urlCalled = null;
        try {
            urlCalled = new URL(url);
            if (url.substring(0, 5).equals("https")) {
                try {
                    conHttps = (HttpsURLConnection) urlCalled.openConnection(Proxy.NO_PROXY);
                    // Waits at most 7.5 seconds to connect and 30 seconds between reads before an
                    // IOException ends the upload.
                    conHttps.setConnectTimeout(7500);
                    conHttps.setReadTimeout(30000);
                    conHttps.setRequestMethod("POST");
                    conHttps.setDoInput(true);
                    conHttps.setDoOutput(true);

                    os = conHttps.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // The body is the form-encoded data map written as UTF-8, with the photos as
                    // Base64 values.
                    writer.write(buildQuery(data));
                    writer.flush();
                    writer.close();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = conHttps.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                int nLength = 0;
                try {
                    try {
                        while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                            baos.write(byteBuffer, 0, nLength);
                        }
                    } finally {
                        baos.close();
                        // ISO-8859-1 maps each byte to one character, so the reply bytes pass
                        // through unchanged whatever charset the server used.
                        response = new String(baos.toString("ISO-8859-1"));
                    }
                } finally {
                    is.close();
                }
            } else {
                try {
                    conHttp = (HttpURLConnection) urlCalled.openConnection(Proxy.NO_PROXY);
                    conHttp.setConnectTimeout(7500);
                    conHttp.setReadTimeout(30000);
                    conHttp.setRequestMethod("POST");
                    conHttp.setDoInput(true);
                    conHttp.setDoOutput(true);

                    os = conHttp.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQuery(data));
                    writer.flush();
                    writer.close();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = conHttp.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                int nLength = 0;
                try {
                    try {
                        while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                            baos.write(byteBuffer, 0, nLength);
                        }
                    } finally {
                        baos.close();
                        response = new String(baos.toString("ISO-8859-1"));
                    }
                } finally {
                    is.close();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Applies the reply like the send worker does and consumes dataChanged right away, since
        // this path is not part of the queue chain.
        if (response != null) {
            // check for response syntax
            if (!response.equals("") && response.contains("<cmd>")) {
                handleResponse(response);
                if (dataChanged) {
                    dataChanged = false;
                    if (CMDActivity.getInstance() != null) {
                        Intent intent = new Intent("CMDActivityReceiver");
                        intent.putExtra("message", "refreshmap");
                        LocalBroadcastManager.getInstance(CMDActivity.getInstance()).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Lays the view out at screen size and draws it into an ARGB_8888 bitmap of its measured size.
     * The context must be an Activity, because the cast reaches its window manager.
     */
    public static Bitmap viewToBitmap(Context c, View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Bitmap bitmap;

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // raw pixel sizes are passed as measure specs
        view.measure(metrics.widthPixels, metrics.heightPixels);

        // The layout bounds are the full screen, but the bitmap takes only the measured size, so
        // content beyond it is cut off.
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);

        view.buildDrawingCache();
        bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Sets the field on every mail with that id in place; setValueAt stores the same map again.
     * Nothing is sent to the server here.
     */
    public static void updateMail(String thisMailId, String label, String value) {
        if (mails.size() > 0) {
            for (int i = 0; i < mails.size(); i++) {
                if (mails.get(i).get("cmdmls_id").equals(thisMailId)) {
                    Map<String, String> thisEntry = mails.get(i);
                    thisEntry.put(label, value);
                    mails.setValueAt(i, thisEntry);
                }
            }
        }
    }

    /**
     * Builds a compose dialog addressed to toId, titled "rank lastname firstname", or without the
     * rank when it is empty. Sending queues an mlssnd request carrying the current token.
     */
    public static void showMailDialog(final Context context, final String toId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String lastname = getUserField(toId, "cmdusr_lastname");
        String firstname = getUserField(toId, "cmdusr_firstname");
        String titleString = "";
        String rank = getUserField(toId, "cmdusr_rank");
        if (!rank.equals("")) {
            titleString = rank + " " + lastname + " " + firstname;
        } else {
            titleString = lastname + " " + firstname;
        }
        builder.setTitle(titleString);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mailEntryView = li.inflate(R.layout.activity_cmdmails_entry, null);

        final EditText subjectView = (EditText) mailEntryView.findViewById(R.id.subject);
        final EditText textView = (EditText) mailEntryView.findViewById(R.id.text);

        // Convert DIP to pixels
        float MY_DIP = 1;
        // Pixels per dp; at density 3.0 the 24 dp side margin becomes 72 px and the 10 dp top
        // margin 30 px.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MY_DIP, context.getResources().getDisplayMetrics());

        // init root container
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // set layout parameters, leave pixels left&right margin
        params.leftMargin = params.rightMargin = (int) (24 * pixels);
        params.topMargin = (int) (10 * pixels);
        // make view visible within container
        mailEntryView.setLayoutParams(params);
        // add view to container
        container.addView(mailEntryView);

        builder.setView(container);

        builder.setPositiveButton("Senden", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // mail send
                if (subjectView.getText().toString().trim().equals("") && textView.getText().toString().trim().equals("")) {
                    return;
                }
                // Subject and text are encoded like the PIN in login: trimmed, default-charset
                // bytes, Base64, then URL-encoded.
                String subject = Uri.encode(Base64Codec.encode(subjectView.getText().toString().trim().getBytes()));
                String text = Uri.encode(Base64Codec.encode(textView.getText().toString().trim().getBytes()));

                String apiQuery = "?cmdact=mlssnd&cmdusr_toid=" + toId + "&cmdmls_subject=" + subject + "&cmdmls_text=" + text +
                        "&cmdusr_token=" + CmdStore.getToken();
                CmdStore.queueRequest(apiQuery);
                // Forced so the mail starts out even while another request is in flight, bypassing
                // the busy flag.
                CmdStore.sendPendingRequests(true);
            }
        });
        builder.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Renders one map symbol: the 64x64 image for file from cache or server, title, evaluation
     * mark, date and update time, a date colour chosen by type, and the files and ended badges.
     * The filled layout is turned into a bitmap by viewToBitmap.
     */
    public static Bitmap createSymbolBitmap(Context context, String file, String date, String title,
                                            String type, String updated, boolean ended, boolean files, String evaluation) {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View symbolLayout = li.inflate(R.layout.activity_cmdsymbol, null);

        ImageView symbolView = (ImageView) symbolLayout.findViewById(R.id.symbol);

        Bitmap bitmap = null;
        StrictMode.ThreadPolicy threadPolicy;
        // Permits all operations on the calling thread's policy so the symbol download below can
        // run there; the relaxed policy stays in effect after return.
        threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception
        // Stored in kilobytes as LruCache takes an int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Created once; the size computed on later calls is ignored.
        if (bitmapCache == null) {
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        // get Bitmap from cache
        Bitmap cached = getCachedBitmap(SwissCoordinateUtils.resolveBaseUrl("")
                + "iof/gfx/cmd_symbol/" + file + "-64x64.png");

        if (cached != null) {
            symbolView.setImageBitmap(cached);
        } else {
            // On any failure bitmap stays null, so the image view is cleared rather than left
            // showing an earlier symbol.
            try {
                InputStream symbolStream = new URL(SwissCoordinateUtils.resolveBaseUrl("")
                        + "iof/gfx/cmd_symbol/" + file + "-64x64.png").openStream();
                bitmap = BitmapFactory.decodeStream(symbolStream);
                symbolStream.close();
                cacheBitmap(SwissCoordinateUtils.resolveBaseUrl("")
                        + "iof/gfx/cmd_symbol/" + file + "-64x64.png", bitmap);
                symbolView.setImageBitmap(bitmap);
            } catch (Exception e) {
                symbolView.setImageBitmap(bitmap);
            }
        }

        TextView textView = (TextView) symbolLayout.findViewById(R.id.title);
        if (!title.equals("")) {
            textView.setText(title);
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) symbolLayout.findViewById(R.id.evaluation);
        // negative shows " ? ", positive shows " ! ", any other non-empty text is shown as is, and
        // empty or neutral hides the field.
        if (!evaluation.equals("") && !evaluation.equals("neutral")) {
            if (evaluation.equals("negative")) {
                textView.setText(" ? ");
            } else {
                if (evaluation.equals("positive")) {
                    textView.setText(" ! ");
                } else {
                    textView.setText(evaluation);
                }
            }
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) symbolLayout.findViewById(R.id.date);
        // An empty or "0" date hides the field; the background chosen next is still applied to the
        // hidden view.
        if (!date.equals("") && !date.equals("0")) {
            textView.setText(SwissCoordinateUtils.formatTimestamp(date, "hm"));
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }
        // set time background
        if (type.equals("priority")) {
            // blue
            textView.setBackgroundColor(Color.parseColor("#800099ff"));
        } else if (type.equals("timeout")) {
            // green, red or white
            long tooNew;
            long tooOld;
            // last update
            long updateTime = 0;
            long timeoutUser = 0;
            long timeoutList = 0;
            // updated is used when present, otherwise date, so a missing update time falls back to
            // the creation time.
            if (!updated.equals("")) {
                updateTime = Long.parseLong(updated);
            } else {
                updateTime = Long.parseLong(date);
            }
            // Both timeouts must have been loaded by cfglst, since parseLong rejects an empty
            // string. Times are compared as numbers, so formatTimeWithOffset has to return the
            // same numeric form as the entry dates.
            timeoutUser = Long.parseLong(CmdStore.getConfig("usertimeout"));
            tooNew = Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", timeoutUser * -1));
            // An entry newer than usertimeout ago is green, one between that and listtimeout ago
            // is red, and older ones are white; the red band exists only when listtimeout exceeds
            // usertimeout.
            if (updateTime >= tooNew) {
                // green
                textView.setBackgroundColor(Color.parseColor("#8033cc33"));
            } else {
                timeoutList = Long.parseLong(CmdStore.getConfig("listtimeout"));
                tooOld = Long.parseLong(SwissCoordinateUtils.formatTimeWithOffset("", timeoutList * -1));
                if (updateTime >= tooOld) {
                    // red
                    textView.setBackgroundColor(Color.parseColor("#80cc3333"));
                } else {
                    // white
                    textView.setBackgroundColor(Color.parseColor("#80ffffff"));
                }
            }
        } else {
            // white
            textView.setBackgroundColor(Color.parseColor("#80ffffff"));
        }

        textView = (TextView) symbolLayout.findViewById(R.id.updated);
        if (!updated.equals("") && !updated.equals("0")) {
            textView.setText(SwissCoordinateUtils.formatTimestamp(updated, "hm"));
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }

        ImageView badgeView = (ImageView) symbolLayout.findViewById(R.id.files);
        if (files) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }

        badgeView = (ImageView) symbolLayout.findViewById(R.id.ended);
        // An ended entry shows its badge and half opacity whatever its type.
        if (ended) {
            badgeView.setVisibility(View.VISIBLE);
            symbolView.setAlpha(0.5f);
        } else {
            badgeView.setVisibility(View.GONE);
            // Planned entries are also drawn at half opacity, but without the ended badge.
            if (type.equals("planed")) {
                symbolView.setAlpha(0.5f);
            } else {
                symbolView.setAlpha(1f);
            }
        }

        return viewToBitmap(context, symbolLayout);
    }


    public static String getMapQuality() {
        return mapQuality;
    }

    /**
     * handleResponse calls this from worker threads that have no Looper; prepare gives the thread
     * one so the Handler constructor does not throw. The runnable posted after the download is
     * empty.
     */
    public static void downloadAttachmentAsync(final String attachmentId, final String fileName) {
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                downloadAttachment(attachmentId, fileName);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        Thread myThread = new Thread(r);
        myThread.start();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Needs bitmapCache to exist, which only createSymbolBitmap ensures.
     */
    public static Bitmap getCachedBitmap(String url) {
        return (Bitmap) bitmapCache.get(url);
    }

    /**
     * Same rule as filterMessages, on cmdbkm_type: an empty type returns the live bookmarks array,
     * any other a new re-keyed array of exact matches.
     */
    public static SparseArray<Map<String, String>> filterBookmarks(String type) {
        if (!type.equals("")) {
            SparseArray<Map<String, String>> filteredBookmarks;
            filteredBookmarks = new SparseArray<Map<String, String>>();
            if (bookmarks.size() > 0) {
                for (int i = 0; i < bookmarks.size(); i++) {
                    if (bookmarks.get(i).get("cmdbkm_type").equals(type)) {
                        filteredBookmarks.append(filteredBookmarks.size(), bookmarks.get(i));
                    }
                }
            }
            return filteredBookmarks;
        } else {
            return bookmarks;
        }
    }

    public static SparseArray<Map<String, String>> getChats() {
        return chats;
    }

    public static SparseArray<Map<String, String>> getHistory() {
        return messageHistory;
    }

    public static SparseArray<Map<String, String>> getGroups() {
        return groups;
    }

    public static SparseArray<Map<String, String>> getFiles() {
        return files;
    }

    /**
     * With a folder name, returns the files in that folder. With an empty name, returns the files
     * whose folder is empty plus the first file of each non-empty folder. For example folders "",
     * "A", "A", "B" give the first, second and fourth entries.
     */
    public static SparseArray<Map<String, String>> filterFiles(String folder) {
        SparseArray<Map<String, String>> filteredFiles;
        filteredFiles = new SparseArray<Map<String, String>>();
        if (files.size() > 0) {
            String thisFolders = ";";
            for (int i = 0; i < files.size(); i++) {
                // && binds tighter than ||, so the distinct-folder test applies only when folder
                // is empty; thisFolders holds names as ";A;B;" so that "A" does not match inside
                // "AB".
                if (files.get(i).get("cmdfil_folder").equals(folder) || folder.equals("") && !files.get(i).get("cmdfil_folder").equals("") && !thisFolders.contains(";" + files.get(i).get("cmdfil_folder") + ";")) {
                    filteredFiles.append(filteredFiles.size(), files.get(i));
                    thisFolders = thisFolders + files.get(i).get("cmdfil_folder") + ";";
                }
            }
        }
        return filteredFiles;
    }

    /**
     * Linear scan returning the first drawing whose cmddrw_id matches; null means either no match
     * or no drawings loaded.
     */
    public static Map<String, String> getDrawing(String drawingId) {
        if (drawings.size() > 0) {
            for (int i = 0; i < drawings.size(); i++) {
                if (drawings.get(i).get("cmddrw_id").equals(drawingId)) {
                    return drawings.get(i);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public static SparseArray<Map<String, String>> getDrawings() {
        return drawings;
    }

    /**
     * Returns an empty string for settings not yet loaded by a cfglst reply, which callers parsing
     * numbers must allow for.
     */
    public static String getConfig(String setting) {
        if (config.containsKey(setting)) {
            return config.get(setting);
        } else {
            return "";
        }
    }

    public static String getApiVersion() {
        return apiVersion;
    }
}
