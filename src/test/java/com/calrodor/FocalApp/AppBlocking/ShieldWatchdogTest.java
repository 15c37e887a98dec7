/*
 * Tests ShieldWatchdog's reports about the accessibility shield to a local HeartbeatBackend. Each
 * test gets a fresh backend that is closed only after pending reports finish, so it sees only its
 * own requests. receivedBatches waits for reports and turns each request's events array into a
 * list of e names. The cases cover unbinding during and outside a block, collapsing of repeated
 * reports, queuing until a 200 reply, the 200-event cap with batches of 50, and clear.
 */
package com.calrodor.FocalApp.AppBlocking;

import static com.calrodor.FocalApp.ReactHost.awaitReports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import backend.HeartbeatBackend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShieldWatchdogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HeartbeatBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new HeartbeatBackend();
    }

    @After
    public void stopBackend() throws Exception {
        // Waits first so that any report still running finishes against this test's backend.
        awaitReports();
        backend.close();
    }

    /** The event names the backend received, batch by batch. */
    private List<List<String>> receivedBatches() throws Exception {
        awaitReports();
        List<List<String>> batches = new ArrayList<>();
        for (HeartbeatBackend.Request request : backend.requests()) {
            JSONArray events = request.body.getJSONArray("events");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) names.add(events.getJSONObject(i).getString("e"));
            batches.add(names);
        }
        return batches;
    }

    @Test
    public void losingAndRegainingTheServiceDuringABlockIsReported() throws Exception {
        app.getSharedPreferences("AppBlocker", Context.MODE_PRIVATE).edit().putBoolean("blocking_active", true).commit();
        // The base URL has a trailing slash, and the report still reaches the heartbeat endpoint.
        ShieldWatchdog.setSession(app, "block-1", backend.url() + "/", "block-token");

        // The service is created and unbound without ever connecting while blocking_active is
        // true, so the shield goes down and one shield_down request is sent with auth_revoked
        // true.
        Robolectric.buildService(AccessibilityServiceBlocker.class).create().unbind();
        assertTrue(ShieldWatchdog.isShieldDown(app));
        assertEquals(List.of(List.of("shield_down")), receivedBatches());
        HeartbeatBackend.Request down = backend.requests().get(0);
        assertEquals("block-token", down.token);
        assertTrue(down.body.getBoolean("auth_revoked"));

        // A newly connected service sends shield_up as a separate second batch, with shield_active
        // true.
        Robolectric.setupService(AccessibilityServiceBlocker.class).onServiceConnected();
        assertFalse(ShieldWatchdog.isShieldDown(app));
        assertEquals(List.of(List.of("shield_down"), List.of("shield_up")), receivedBatches());
        JSONObject up = backend.requests().get(1).body;
        assertEquals("block-1", up.getString("session_id"));
        assertTrue(up.getBoolean("shield_active"));
    }

    @Test
    public void unbindingWithoutABlockReportsNothing() throws Exception {
        ShieldWatchdog.setSession(app, "block-1", backend.url(), "block-token");
        Robolectric.buildService(AccessibilityServiceBlocker.class).create().unbind();
        assertFalse(ShieldWatchdog.isShieldDown(app));
        assertEquals(List.of(), receivedBatches());
    }

    @Test
    public void eventsAlternateAndStayQueuedUntilA200() throws Exception {
        // No heartbeat endpoint under this base: the backend answers 404.
        ShieldWatchdog.setSession(app, "block-1", backend.url() + "/elsewhere", "block-token");
        // The repeated downs and ups collapse to one shield_down and one shield_up, since a report
        // matching the current state adds nothing. Both stay queued because every send got a 404.
        ShieldWatchdog.reportDown(app);
        ShieldWatchdog.reportDown(app);
        ShieldWatchdog.reportUp(app);
        ShieldWatchdog.reportUp(app);
        awaitReports();

        // setSession flushes the queue once the URL is reachable. The later flushPending finds the
        // queue empty, so the count stays at 1.
        ShieldWatchdog.setSession(app, "block-1", backend.url(), "block-token");
        assertEquals(List.of(List.of("shield_down", "shield_up")), receivedBatches());
        ShieldWatchdog.flushPending(app);
        assertEquals(1, receivedBatches().size());
    }

    @Test
    public void theNewest200EventsAreSentInBatchesOf50() throws Exception {
        // 125 pairs give 250 alternating events with no session. Only the newest 200 are kept, and
        // setSession sends them as 4 batches of 50.
        for (int i = 0; i < 125; i++) {
            ShieldWatchdog.reportDown(app);
            ShieldWatchdog.reportUp(app);
        }
        awaitReports();
        ShieldWatchdog.setSession(app, "block-1", backend.url(), "block-token");
        List<List<String>> batches = receivedBatches();
        assertEquals(4, batches.size());
        for (List<String> batch : batches) assertEquals(50, batch.size());
    }

    @Test
    public void clearDropsSessionStateAndPendingEvents() throws Exception {
        ShieldWatchdog.reportDown(app);
        awaitReports();
        // clear drops both the queued shield_down and the down flag, so the new session has
        // nothing to flush.
        ShieldWatchdog.clear(app);
        assertFalse(ShieldWatchdog.isShieldDown(app));

        ShieldWatchdog.setSession(app, "block-2", backend.url(), "block-token");
        ShieldWatchdog.flushPending(app);
        // reportUp sends nothing either, because after clear the state is already up.
        ShieldWatchdog.reportUp(app);
        assertEquals(List.of(), receivedBatches());
    }
}
