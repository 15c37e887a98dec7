/*
 * Keeps a visible foreground service posting background heartbeats for one session, whose id, base
 * URL, token and interval live in a private preferences file that every branch of onStartCommand
 * reads or writes. START persists fresh credentials and schedules a beat one second later; RESET
 * may swap the token and restarts the clock at the stored or new interval; STOP, or an OS restart
 * with no stored session id, tears everything down. Beats run on a dedicated handler thread and
 * reschedule themselves only while beat() returns true, so missing credentials or an
 * "updated":false reply end the loop and clear the stored state.
 */
package com.calrodor.FocalApp.Heartbeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Foreground service that keeps posting background heartbeats for an active
 * session while the app is closed.
 *
 * Beats run on a dedicated handler thread at the persisted interval. The
 * service stops itself and clears its persisted state when credentials are
 * missing or the server answers a beat with "updated":false; a failed request
 * does not stop it.
 */
public class HeartbeatService extends Service {

    private static final String TAG = "FocalHeartbeat";

    private static final String CHANNEL_ID = "focal_heartbeat";
    /**
     * One fixed id, so every startForegroundCompat call replaces the same notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 61642;

    public static final String ACTION_START = "com.calrodor.FocalApp.heartbeat.START";
    public static final String ACTION_RESET = "com.calrodor.FocalApp.heartbeat.RESET";
    public static final String ACTION_STOP = "com.calrodor.FocalApp.heartbeat.STOP";

    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_BASE_URL = "base_url";
    public static final String EXTRA_TOKEN = "token";
    /**
     * These extra names double as preference keys, which is why HeartbeatModule.isRunning can read
     * EXTRA_SESSION_ID straight from the "FocalHeartbeat" preferences.
     */
    public static final String EXTRA_INTERVAL = "interval_ms";

    private static final String PREFS = "FocalHeartbeat";
    private static final long DEFAULT_INTERVAL_MS = 5 * 60 * 1000L; // 5 min

    private HandlerThread thread;
    private Handler handler;

    private final Runnable beatRunnable = new Runnable() {
        @Override
        public void run() {
            // The interval is reread on every run, so a RESET that changed it applies from the
            // next reschedule; with the default 300000 ms a successful beat queues the next one
            // five minutes later.
            long interval = prefs().getLong(EXTRA_INTERVAL, DEFAULT_INTERVAL_MS);
            boolean ok = beat();
            if (ok && handler != null) {
                handler.postDelayed(this, interval);
            } else if (!ok) {
                // Reached only when beat() reports missing credentials or "updated":false;
                // clearing the state here also stops a later OS restart from resuming.
                stopEverything();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // beat() does blocking network I/O, so it runs on this thread's looper rather than the
        // main thread; onDestroy quits it.
        thread = new HandlerThread("focal-heartbeat");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel();
        // Done before the action is checked, even for STOP, because a service launched through
        // startForegroundService must call startForeground promptly.
        startForegroundCompat();

        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) {
            stopEverything();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action) && intent != null) {
            // Fresh session: persist credentials, then schedule the first beat.
            prefs().edit()
                .putString(EXTRA_SESSION_ID, intent.getStringExtra(EXTRA_SESSION_ID))
                .putString(EXTRA_BASE_URL, intent.getStringExtra(EXTRA_BASE_URL))
                .putString(EXTRA_TOKEN, intent.getStringExtra(EXTRA_TOKEN))
                .putLong(EXTRA_INTERVAL, intent.getLongExtra(EXTRA_INTERVAL, DEFAULT_INTERVAL_MS) > 0
                    ? intent.getLongExtra(EXTRA_INTERVAL, DEFAULT_INTERVAL_MS) : DEFAULT_INTERVAL_MS)
                .apply();
            scheduleFirstBeat();
            // START_STICKY lets the OS recreate the service with a null intent, which then lands
            // in the restart branch below.
            return START_STICKY;
        }

        if (ACTION_RESET.equals(action) && intent != null) {
            // Adopt a refreshed token if one was supplied and restart the beat clock.
            SharedPreferences.Editor resetEdit = prefs().edit();
            String freshToken = intent.getStringExtra(EXTRA_TOKEN);
            if (freshToken != null) {
                resetEdit.putString(EXTRA_TOKEN, freshToken);
            }
            // Without an interval extra the stored value is kept; HeartbeatModule always sends
            // one, truncated from a JS double, so 0 or a negative number resolves to the default.
            long resetInterval = intent.getLongExtra(EXTRA_INTERVAL, prefs().getLong(EXTRA_INTERVAL, DEFAULT_INTERVAL_MS));
            resetEdit.putLong(EXTRA_INTERVAL, resetInterval > 0 ? resetInterval : DEFAULT_INTERVAL_MS)
                .apply();
            if (handler != null) {
                handler.removeCallbacks(beatRunnable);
                // Unlike START, a reset delays the next beat by a full interval rather than one
                // second.
                handler.postDelayed(beatRunnable, resetInterval > 0 ? resetInterval : DEFAULT_INTERVAL_MS);
            }
            return START_STICKY;
        }

        // Service restarted by the OS. If we have a live session persisted,
        // resume beating; otherwise there is nothing to do.
        if (prefs().getString(EXTRA_SESSION_ID, null) != null) {
            // A null intent or unknown action with a stored session resumes beating.
            scheduleFirstBeat();
            return START_STICKY;
        }

        stopEverything();
        return START_NOT_STICKY;
    }

    private void scheduleFirstBeat() {
        if (handler == null) return;
        // Removing pending callbacks first keeps repeated STARTs or restarts from running two beat
        // loops on one handler.
        handler.removeCallbacks(beatRunnable);
        handler.postDelayed(beatRunnable, 1_000L);
    }

    /**
     * POST a {@code state:"background"} heartbeat. Returns false when
     * credentials are missing or the server answers HTTP 200 with
     * {@code "updated":false}; every other outcome, including a failed request,
     * returns true.
     */
    private boolean beat() {
        SharedPreferences p = prefs();
        String sid = p.getString(EXTRA_SESSION_ID, null);
        String base = p.getString(EXTRA_BASE_URL, null);
        String token = p.getString(EXTRA_TOKEN, null);
        if (sid == null || base == null || token == null) return false;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(base.replaceAll("/+$", "") + "/session/heartbeat");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);

            // The JSON is assembled by hand; only the session id is interpolated, quoted through
            // jsonString.
            String body = "{\"session_id\":" + jsonString(sid) + ",\"state\":\"background\"}";
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();

            // Only a successful response can report the session as no longer updated.
            if (code == 200) {
                String response = readBody(conn);
                // Whitespace is stripped so {"updated" : false} still matches; only the text
                // readBody returns is searched, so a flag beyond its first 512 bytes goes unseen.
                if (response != null && response.replaceAll("\\s", "").contains("\"updated\":false")) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "heartbeat beat failed: " + e.getMessage());
            return true; // a failed request does not stop the service
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads at most 512 bytes of the response body; null when empty or on failure.
     */
    private String readBody(HttpURLConnection conn) {
        try (InputStream is = conn.getInputStream()) {
            byte[] buf = new byte[512];
            // A single read may return fewer bytes than the body holds; whatever arrives in it is
            // all that is kept.
            int n = is.read(buf);
            if (n <= 0) return null;
            return new String(buf, 0, n, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Quotes a string for JSON, escaping quotes and backslashes and dropping control characters. */
    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // For example a"b\ becomes "a\"b\\"; characters below 0x20 such as tab or newline are
            // dropped rather than escaped.
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c >= 0x20) sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Callbacks are removed before the state is cleared, so no queued beat runs afterwards and
     * finds credentials gone; the cleared preferences also make isRunning report false.
     */
    private void stopEverything() {
        if (handler != null) handler.removeCallbacks(beatRunnable);
        prefs().edit().clear().apply();
        stopForeground(true);
        stopSelf();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // -- Foreground notification (required while running indefinitely) --

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only once; later calls find it and skip.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Focus session",
                    NotificationManager.IMPORTANCE_LOW
                );
                ch.setDescription("Keeps your focus session reporting while the app is closed.");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        if (launch != null) {
            // FLAG_IMMUTABLE is set because recent Android versions require every PendingIntent to
            // declare its mutability.
            pi = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        b.setContentTitle("Focus session active")
            .setContentText("Reporting your status to your organization.")
            .setSmallIcon(getApplicationInfo().icon)
            .setOngoing(true);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    private void startForegroundCompat() {
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the three-argument form also declares the foreground service type,
            // here data sync.
            startForeground(NOTIFICATION_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    @Override
    public void onDestroy() {
        if (handler != null) handler.removeCallbacks(beatRunnable);
        // Beats were already removed above, so quitting the looper cannot leave a beat running
        // after the service is destroyed.
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; returning null refuses any bind request.
        return null;
    }
}
