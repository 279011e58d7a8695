/*
 * Background service that tracks the device position from the GPS and network providers, reports
 * it to a command server and shows any user notifications the server sends back. Each provider fix
 * goes through reportLocation, which filters it and queues a query string with queueCommand. After
 * a large enough move, once the cooldown has passed, it also hands the queue to sendPending.
 * sendPending trims the queue with trimPending and sends it on a new thread, dropping each command
 * the server answers. A handler-driven poll forces a report once the mode's timeout has passed
 * since the last forced report. Nothing is reported until onStartCommand supplies a non-empty
 * token, because reportLocation returns early while the token is empty.
 */
package ch.quanorex.android.iof;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import ch.quanorex.android.isdt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import app.util.NotificationChannelFactory;
import app.util.SwissCoordinateUtils;

public class CMDService extends Service {

    private Context context;
    private NotificationManager notificationManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private PowerManager.WakeLock wakeLock;

    private Location currentLocation;
    private Location savedLocation;
    private Location lastReportedLocation;

    /**
     * Replaced by the server extra or the stored "cmd_server" preference in onStartCommand;
     * sendPending appends "cmd.php" and the query string to it, so it is expected to end with a
     * slash.
     */
    private String serverUrl = "https://xml.cmdserver.example/";
    private String token = "";

    private String accuracy = "high";
    /**
     * Newest command first, because queueCommand inserts at index 0; it is synchronized because
     * the poll, the location callbacks and the sender thread all touch it.
     */
    private List pendingCommands = Collections.synchronizedList(new ArrayList());

    /**
     * Set only by the poll task when it forces a report, and sent as the "value" of the
     * location-update broadcast.
     */
    private int lastUpdateTime = 0;
    /**
     * Time of the last non-queued send; it starts at 0, so the cooldown check passes for the very
     * first fix.
     */
    private int lastSendTime = 0;

    private LocationManager locationManager = null;

    /**
     * Passed to requestLocationUpdates as the minimum time between updates (milliseconds) and the
     * minimum distance (metres).
     */
    private final int minTimeMs = 1000;
    private final float minDistanceM = 5;

    // Poll intervals and settings depending on mode
    private int startDelaySec = 10;
    /**
     * Recomputed in onStartCommand as the smaller of cooldown and 20.
     */
    private int pollIntervalSec = 20;

    /**
     * Settings for each mode: timeout is the poll's forced-report interval, distance the move
     * needed for a full send, cooldown the gap between full sends, maxPending the queue cap kept
     * by trimPending.
     */
    private int lowTimeout = 300;
    private int lowDistance = 50;
    private int lowCooldown = 90;
    private int lowMaxPending = 10;

    private int defaultTimeout = 60;
    private int defaultDistance = 25;
    private int defaultCooldown = 20;
    private int defaultMaxPending = 10;

    private int asapTimeout = 20;
    private int asapDistance = 10;
    private int asapCooldown = 5;
    private int asapMaxPending = 10;

    /**
     * Active settings, replaced in onStartCommand by one of the three sets above.
     */
    private int timeout = defaultTimeout;
    private int moveDistance = defaultDistance;
    private int cooldown = defaultCooldown;
    private int maxPending = 10;

    private Handler handler = new Handler();
    private Runnable pollTask;

    /**
     * Each call posts notification id 0, so a newer server message replaces the one still showing.
     */
    private void showNotification(String message, int messageCount, String actionUrl) {
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setAction("android.intent.action.MAIN");
        contentIntent.addCategory("android.intent.category.LAUNCHER");
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra("ch.quanorex.android.iof.APPACTION", actionUrl);

        // The low 28 bits of the clock become the request code, so each notification gets its own
        // PendingIntent and its action URL extra is not overwritten by a later one.
        int contentId = (int) (System.currentTimeMillis() & 0xfffffffL);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, contentId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
            context)
            .setTicker("Command")
            .setSmallIcon(R.drawable.cmd)
            .setContentTitle("Command")
            .setContentText(message)
            .setCategory("msg")
            .setNumber(messageCount)
            .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent);

        builder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL);

        notificationManager.notify(0, builder.build());
    }

    /**
     * A fix is dropped if either coordinate is exactly 0 or the accuracy is missing or outside (0,
     * 500) metres. Example in the default mode (distance 25, cooldown 20): a fix with 10 m
     * accuracy, 30 m from savedLocation and 25 after the last send is sent at once. The same fix
     * only 20 m away is only queued, and only if it is at least 10 m from lastReportedLocation.
     */
    public void reportLocation(Location providerLocation, boolean forceSend) {
        if (providerLocation == null) {
            return;
        }

        if (token.equals("")) {
            return;
        }

        double longitude = providerLocation.getLongitude();
        double latitude = providerLocation.getLatitude();
        double accuracyMeters = 0.0d;

        if (providerLocation.hasAccuracy()) {
            accuracyMeters = providerLocation.getAccuracy();
        }

        if (((latitude == 0.0d) || (longitude == 0.0d)) || ((accuracyMeters <= 0.0d) || (accuracyMeters >= 500.0d))) {
            return;
        }

        // Full send needs all three: a move beyond moveDistance, a move at least as large as the
        // accuracy, and the cooldown elapsed; forceSend skips all of them.
        if (!forceSend && savedLocation != null &&
            (!(savedLocation.distanceTo(providerLocation) > moveDistance) ||
                !(savedLocation.distanceTo(providerLocation) >= accuracyMeters) ||
                lastSendTime + cooldown >= SwissCoordinateUtils.currentUnixTime())) {
            // No significant move yet: only queue the position once it has left the last reported spot
            if (lastReportedLocation != null && lastReportedLocation.distanceTo(providerLocation) >= accuracyMeters) {
                // The command starts with "?", so sendPending can append it directly after
                // "cmd.php".
                String command = "?cmdact=usrntf,usrpos&cmdusr_token=" +
                    token +
                    "&cmdbcn_mm=&cmdmsg_date=" + SwissCoordinateUtils.currentTimeFormatted("") + "&cmdmsg_coords=" +
                    String.valueOf(latitude) + "," + String.valueOf(longitude) + "," + String.valueOf(accuracyMeters);
                queueCommand(command);
                // Updates the last reported spot in place; the next queued entry needs another
                // move of at least the accuracy from here.
                lastReportedLocation.set(providerLocation);
            }
            return;
        }
        String command = "?cmdact=usrntf,usrpos&cmdusr_token=" +
            token +
            "&cmdbcn_mm=&cmdmsg_date=" + SwissCoordinateUtils.currentTimeFormatted("") + "&cmdmsg_coords=" +
            String.valueOf(latitude) + "," + String.valueOf(longitude) + "," + String.valueOf(accuracyMeters);
        queueCommand(command);
        // Both reference points move to this fix, so later moves are measured from it;
        // savedLocation starts at 0,0, which makes the first valid fix far enough away.
        lastReportedLocation.set(providerLocation);
        savedLocation.set(providerLocation);
        lastSendTime = SwissCoordinateUtils.currentUnixTime();
        // Sends everything queued, including positions queued while the move was too small.
        sendPending();
    }

    public void queueCommand(String command) {
        pendingCommands.add(0, command);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Initialize
        context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Preferences
        prefs = getSharedPreferences("CMDService", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CMDServiceWakeLock");
        // The partial wake lock is held for the whole life of the service and released in
        // onDestroy.
        wakeLock.acquire();

        // Setup notification channel for foreground displaying
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_id";
            NotificationChannel notificationChannel = NotificationChannelFactory.create(
                channelId, "my_channel_title", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new androidx.core.app.NotificationCompat.Builder(this, channelId)
                .setContentTitle("")
                .setContentText("")
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.system_clear))
                .build();
            // From Android O on, the service runs in the foreground with an empty-text
            // notification on the channel created above.
            startForeground(1, notification);
        }

        // Poll
        pollTask = new Runnable() {
            // Reschedules itself every run; pollIntervalSec is read on each run, so a change made
            // in onStartCommand applies from the next schedule on.
            public void run() {
                if ((lastUpdateTime + timeout < SwissCoordinateUtils.currentUnixTime()) &&
                    (currentLocation != null)) {
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    // Double check if token still exists
                    if (token.equals("")) {
                        // An empty token stops the service; otherwise the current position is sent
                        // with forceSend, bypassing distance and cooldown.
                        stopSelf();
                    } else {
                        lastUpdateTime = SwissCoordinateUtils.currentUnixTime();
                        reportLocation(currentLocation, true);
                    }
                }

                handler.postDelayed(this, pollIntervalSec * 1000);
            }
        };
        // The first poll runs startDelaySec after creation.
        handler.postDelayed(pollTask, startDelaySec * 1000);

        // GPS
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // listeners[1] is the network listener and listeners[0] the GPS one; a missing
            // permission or provider is ignored, leaving that source without updates.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM,
                listeners[1]);
        } catch (java.lang.SecurityException ex) {
            // ok
        } catch (IllegalArgumentException ex) {
            // ok
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, listeners[0]);
        } catch (java.lang.SecurityException ex) {
            // ok
        } catch (IllegalArgumentException ex) {
            // ok
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Get data from parameters
        if (intent != null && intent.hasExtra("ch.quanorex.android.iof.APPAPPSRV")) {
            // An empty server extra is ignored, and because the else branch is tied to hasExtra,
            // the stored URL is then not loaded either.
            if (!intent.getStringExtra("ch.quanorex.android.iof.APPAPPSRV").equals("")) {
                serverUrl = intent.getStringExtra("ch.quanorex.android.iof.APPAPPSRV");
                prefsEditor.putString("cmd_server", serverUrl);
                prefsEditor.commit();
            }
        } else if (
            prefs.contains(
                "cmd_server"
            ) &&
                !prefs.getString("cmd_server", "").equals("")
        ) {
            serverUrl = prefs.getString("cmd_server", "");
        }
        // A token extra is stored even when empty, which later makes the poll stop the service;
        // without the extra the stored token is used.
        if (intent != null && intent.hasExtra("ch.quanorex.android.iof.CMDTOKEN")) {
            token = intent.getStringExtra("ch.quanorex.android.iof.CMDTOKEN");
            prefsEditor.putString("cmd_token", token);
            prefsEditor.commit();
        } else if (prefs.contains("cmd_token")) {
            token = prefs.getString("cmd_token", "");
        }
        if (intent != null && intent.hasExtra("ch.quanorex.android.iof.CMDACCURACY")) {
            // The mode is not stored, so a restart with a null intent falls back to "high", which
            // selects the default settings like any value other than "low" or "asap".
            accuracy = intent.getStringExtra("ch.quanorex.android.iof.CMDACCURACY");
        }

        // Settings mode
        if (accuracy.equals("low")) {
            timeout = lowTimeout;
            moveDistance = lowDistance;
            cooldown = lowCooldown;
            maxPending = lowMaxPending;
        } else if (accuracy.equals("asap")) {
            timeout = asapTimeout;
            moveDistance = asapDistance;
            cooldown = asapCooldown;
            maxPending = asapMaxPending;
        } else {
            timeout = defaultTimeout;
            moveDistance = defaultDistance;
            cooldown = defaultCooldown;
            maxPending = defaultMaxPending;
        }
        // Poll interval is min(cooldown, 20): low gives 20, default 20, asap 5.
        if (20 > cooldown) {
            pollIntervalSec = cooldown;
        } else {
            pollIntervalSec = 20;
        }

        // START_STICKY lets the system restart the service with a null intent, which is why the
        // server and token are also read from preferences.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Both listeners are unregistered and the poll is cancelled before the wake lock taken in
        // onCreate is released.
        if (locationManager != null) {
            for (int i = 0; i < listeners.length; i++) {
                try {
                    locationManager.removeUpdates(listeners[i]);
                } catch (Exception ex) {
                    // ok
                }
            }
        }

        handler.removeCallbacks(pollTask);
        wakeLock.release();
    }

    /**
     * Keeps every step-th command from the newest, step being ceil(size / maxPending). Example: 25
     * queued with maxPending 10 gives step 3, keeping indices 0, 3, …, 24, that is 9 commands.
     */
    public void trimPending() {
        if (pendingCommands.size() > maxPending) {
            ArrayList newList = new ArrayList();
            // The loop walks a copy so it can remove from pendingCommands while iterating.
            newList.addAll(pendingCommands);

            ListIterator listIterator = newList.listIterator();
            double step = java.lang.Math.ceil((double) newList.size() / maxPending);
            double count = 0;

            while (listIterator.hasNext()) {
                String command = listIterator.next().toString();
                if ((count % step) != 0) {
                    // Removal is by value, so with equal strings the first match in the queue is
                    // the one removed.
                    pendingCommands.remove(command);
                }
                count++;
            }
        }
    }

    public void sendPending() {
        if (!pendingCommands.isEmpty()) {
            trimPending();
            // Network I/O runs on a new thread; several calls can each start a sender over the
            // same queue.
            Runnable runnable = new Runnable() {
                public void run() {
                    int startTime = SwissCoordinateUtils.currentUnixTime();
                    int errorCount = 0;
                    boolean isFinished = false;

                    // Works on a snapshot, newest first, so commands queued meanwhile wait for the
                    // next call.
                    ArrayList newList = new ArrayList();
                    newList.addAll(pendingCommands);
                    ListIterator listIterator = newList.listIterator();

                    while (listIterator.hasNext()) {
                        String command = listIterator.next().toString();
                        // Stops after 5 failed requests or once 30 time units of currentUnixTime
                        // have passed since the thread began; unsent commands stay queued.
                        if (errorCount >= 5 || (!(startTime + 30 > SwissCoordinateUtils.currentUnixTime()))) {
                            break;
                        }

                        // Send
                        String data = SwissCoordinateUtils.fetchUrlContent(
                            serverUrl + "cmd.php" + command + "&cmdhash=" + SwissCoordinateUtils.md5Hex(command)
                        );

                        // A reply counts as success only if it contains "<cmd>"; only then is the
                        // command removed from the queue.
                        if ((data != null) && (!data.equals("")) && (data.contains("<cmd>"))) {
                            isFinished = true;
                            // Cleanup by one command
                            pendingCommands.remove(command);

                            if (data.contains("<alert>")) {
                                SwissCoordinateUtils.extractXmlTag(data, "alert");
                            }
                            if (data.contains("<usrntf>")) {
                                String usrntf = SwissCoordinateUtils.extractXmlTag(data, "usrntf");
                                if (usrntf.contains("<status>1</status>")) {
                                    String entries = SwissCoordinateUtils.extractXmlTag(usrntf, "entries");
                                    if (!entries.equals("")) {
                                        String[] entry = entries.split("<entry>");
                                        // Index 0 holds the text before the first "<entry>", so
                                        // parsing starts at 1.
                                        for (int i = 1; i < entry.length; i++) {
                                            String text = SwissCoordinateUtils.extractXmlTag(entry[i], "text");
                                            if (!text.equals("")) {
                                                showNotification(text, 1,
                                                    SwissCoordinateUtils.extractXmlTag(entry[i], "url"));
                                            }
                                        }
                                    }
                                }
                            }
                            continue;
                        }

                        // A failed command stays in the queue and is retried on a later
                        // sendPending.
                        errorCount++;
                    }

                    // New location set?
                    if (isFinished) {
                        // Broadcast only if at least one command succeeded.
                        Intent broadcastIntent = new Intent("CMDServiceReceiver");
                        broadcastIntent.putExtra("message", "locationupdate");
                        broadcastIntent.putExtra("value", String.valueOf(lastUpdateTime));
                        sendBroadcast(broadcastIntent);
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Forwards each fix to currentLocation and reportLocation with forceSend false.
     */
    private class ProviderListener implements LocationListener {
        public ProviderListener(String provider) {
            // Both listeners run this during field initialization; the network one is built
            // second, so its Location objects are the ones the fields keep.
            CMDService.this.currentLocation = new Location(provider);
            CMDService.this.savedLocation = new Location(provider);
            CMDService.this.lastReportedLocation = new Location(provider);
        }

        @Override public void onLocationChanged(Location location) {
            // Copied in place so the poll task reads the latest fix through the same object.
            currentLocation.set(location);
            reportLocation(location, false);
        }

        @Override public void onProviderDisabled(String provider) {
        }

        @Override public void onProviderEnabled(String provider) {
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Order matters: onCreate registers index 0 for GPS and index 1 for the network provider.
     */
    ProviderListener[] listeners = new ProviderListener[] {
        new ProviderListener(
            "gps"
        ),
        new ProviderListener(
            "network"
        ),
    };
}
