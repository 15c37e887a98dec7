package com.calrodor.FocalApp.AppBlocking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds an ordered log of shield state-change events together with the session
 * credentials needed to post them, and replays pending events to the backend's
 * heartbeat endpoint off the main thread.
 *
 * Log access is guarded by LOCK; deliveries are serialized by SEND_LOCK.
 */
public final class ShieldWatchdog {

    /**
     * Credentials, shield state and the event log share this one prefs file, so clear() drops all
     * three together.
     */
    private static final String PREFS = "FocalShieldWatchdog";
    private static final String K_SESSION = "session_id";
    private static final String K_BASE_URL = "base_url";
    private static final String K_TOKEN = "token";
    private static final String K_DOWN = "shield_down";
    private static final String K_LOG = "event_log";

    private static final String TAG = "FocalShieldWatchdog";
    /**
     * Caps the stored events. With BATCH at 50, a full log of 200 drains in four posts.
     */
    private static final int MAX_LOG = 200;
    private static final int BATCH = 50;
    private static final Object LOCK = new Object();

    private ShieldWatchdog() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the session credentials used for reporting. Ignored unless all
     * three values are present.
     */
    public static void setSession(Context ctx, String sessionId, String baseUrl, String token) {
        // A partial set would leave post() unable to send, so nothing is written and any earlier
        // session stays in place.
        if (sessionId == null || baseUrl == null || token == null) return;
        prefs(ctx).edit()
            .putString(K_SESSION, sessionId)
            .putString(K_BASE_URL, baseUrl)
            .putString(K_TOKEN, token)
            .apply();
        // Events logged while credentials were missing stayed queued because post() refused them;
        // this sends them now.
        flushPending(ctx); // a new session is a good moment to drain
    }

    /** Session ended or was superseded: drop credentials, state and pending log. */
    public static void clear(Context ctx) {
        // The pending log goes too, so undelivered events of an ended session are never sent under
        // the next one.
        prefs(ctx).edit().clear().apply();
    }

    public static boolean isShieldDown(Context ctx) {
        return prefs(ctx).getBoolean(K_DOWN, false);
    }

    /** A required layer went down: record it and attempt delivery. */
    public static void reportDown(Context ctx) {
        // Down and up alternate: repeated down reports before a recovery add one event, not one
        // per call.
        if (prefs(ctx).getBoolean(K_DOWN, false)) return; // no duplicate gap
        prefs(ctx).edit().putBoolean(K_DOWN, true).apply();
        log(ctx, "shield_down");
        flushPending(ctx);
    }

    /** Recovered. A gap only closes if it was actually opened. */
    public static void reportUp(Context ctx) {
        if (!prefs(ctx).getBoolean(K_DOWN, false)) return;
        prefs(ctx).edit().putBoolean(K_DOWN, false).apply();
        log(ctx, "shield_up");
        flushPending(ctx);
    }

    private static void log(Context ctx, String event) {
        synchronized (LOCK) {
            try {
                SharedPreferences p = prefs(ctx);
                JSONArray arr = new JSONArray(p.getString(K_LOG, "[]"));
                JSONObject e = new JSONObject();
                // A new formatter per call because SimpleDateFormat is not thread-safe. The output
                // is UTC with milliseconds and a literal Z suffix.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                e.put("t", f.format(new Date()));
                e.put("e", event);
                arr.put(e);
                // Bounded: keep only the newest MAX_LOG events.
                if (arr.length() > MAX_LOG) arr = tail(arr, arr.length() - MAX_LOG);
                // Example: appending the 201st event runs tail(arr, 1), which drops the oldest and
                // keeps 200.
                p.edit().putString(K_LOG, arr.toString()).apply();
            } catch (Exception e) {
                // A failed append loses only this event. The caller has already stored the down/up
                // flag.
                Log.w(TAG, "log append failed: " + e.getMessage());
            }
        }
    }

    /**
     * Copies from index from to the end. A from at or past the length gives an empty array.
     */
    private static JSONArray tail(JSONArray in, int from) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = from; i < in.length(); i++) out.put(in.get(i));
        return out;
    }

    /** Attempt delivery of the pending log. Off the main thread. */
    public static void flushPending(Context ctx) {
        // Built from the application context, so the worker thread holds no reference to an
        // activity.
        final SharedPreferences p = prefs(ctx.getApplicationContext());
        synchronized (LOCK) {
            // Empty logs start no thread. JSONArray writes an empty array as "[]", which matches
            // this text check.
            if ("[]".equals(p.getString(K_LOG, "[]"))) return;
        }
        // A new thread per flush. SEND_LOCK runs them one after another, and later ones find the
        // log empty and return.
        new Thread(new Runnable() {
            @Override public void run() { synchronized (SEND_LOCK) { deliver(p); } }
        }, "focal-shield-report").start();
    }

    // One delivery at a time, so two flushes never send and remove the same
    // pending events.
    private static final Object SEND_LOCK = new Object();

    /**
     * Replay in batches, removing only what was actually delivered from the front
     * of the log. Events that could not be delivered stay queued until a later
     * attempt succeeds.
     */
    private static void deliver(SharedPreferences p) {
        for (;;) {
            final JSONArray batch;
            synchronized (LOCK) {
                try {
                    // Re-read each round, so events appended during a post go out in a following
                    // round.
                    JSONArray pending = new JSONArray(p.getString(K_LOG, "[]"));
                    if (pending.length() == 0) return;
                    batch = new JSONArray();
                    // Example: 120 pending events are sent as 50, 50, then 20.
                    for (int i = 0; i < Math.min(pending.length(), BATCH); i++) batch.put(pending.get(i));
                } catch (Exception e) { return; }
            }
            // A failure ends this run at once. The next report or setSession tries again.
            if (!post(p, batch)) return; // leave it queued; retried later

            synchronized (LOCK) {
                try {
                    // Re-read rather than reuse the earlier copy. Events appended during the post
                    // sit after the sent prefix and survive the trim.
                    JSONArray pending = new JSONArray(p.getString(K_LOG, "[]"));
                    p.edit().putString(K_LOG, tail(pending, batch.length()).toString()).apply();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Post one batch. Returns true only on an HTTP 200 response; missing
     * credentials or any failure return false.
     */
    private static boolean post(SharedPreferences p, JSONArray batch) {
        String sid = p.getString(K_SESSION, null);
        String baseUrl = p.getString(K_BASE_URL, null);
        String token = p.getString(K_TOKEN, null);
        if (sid == null || baseUrl == null || token == null) return false;

        // The flag is read at send time, so the body shows the current state, not the state when
        // each queued event was logged.
        boolean down = p.getBoolean(K_DOWN, false);
        JSONObject body;
        try {
            body = new JSONObject();
            body.put("session_id", sid);
            body.put("state", "background");
            if (down) {
                body.put("auth_revoked", true);
            } else {
                body.put("block_intended", true);
                body.put("shield_active", true);
                body.put("authorized", true);
                body.put("self_healed", true);
            }
            body.put("events", batch);
        } catch (Exception e) { return false; }

        HttpURLConnection conn = null;
        try {
            // Trailing slashes are stripped, so "base/" and "base" both become
            // "base/session/heartbeat".
            URL url = new URL(baseUrl.replaceAll("/+$", "") + "/session/heartbeat");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            Log.d(TAG, "replayed " + batch.length() + " event(s) -> HTTP " + code);
            // Any other status, including other 2xx codes, leaves the batch queued.
            return code == 200;
        } catch (Exception e) {
            Log.w(TAG, "report failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
