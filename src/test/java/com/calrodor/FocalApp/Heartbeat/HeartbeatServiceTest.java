/*
 * Drives the heartbeat native module the way JS would and checks the beats its background service
 * sends to a local HTTP backend. After each module call, the test hands the recorded start-service
 * intent to the service itself, because Robolectric only records it. Beats then run by advancing
 * the looper of the service's handler. The backend's recorded requests and the delay until the
 * next scheduled beat show the token, body and interval, while isRunning and the service's
 * stopped-by-itself flag show when a session ends.
 */
package com.calrodor.FocalApp.Heartbeat;

import static com.calrodor.FocalApp.ReactHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import backend.HeartbeatBackend;

import com.calrodor.FocalApp.ReactHost;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {

    private final ReactHost host = new ReactHost();
    /**
     * The module lookup is an unchecked cast, so if the module registered as FocalHeartbeat is not
     * a HeartbeatModule, constructing the test fails with ClassCastException.
     */
    private final HeartbeatModule heartbeat = host.module("FocalHeartbeat");
    private HeartbeatBackend backend;
    private ServiceController<HeartbeatService> service;

    @Before
    public void startBackend() throws Exception {
        backend = new HeartbeatBackend();
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    /** Android's part: hands the intent the module sent to the service, as the system would. */
    private void deliverStartedIntent() {
        // Takes the oldest start-service intent Robolectric recorded for the app, so these calls
        // must match the module calls one for one, or a later call gets an earlier intent.
        Intent intent = shadowOf(host.app).getNextStartedService();
        if (service == null) {
            // The first intent creates the service with start id 1; later intents reach that same
            // instance, so its handler and pending beats carry over.
            service = Robolectric.buildService(HeartbeatService.class, intent).create().startCommand(0, 1);
        } else {
            service.withIntent(intent).startCommand(0, 2);
        }
    }

    private ShadowLooper beatLooper() {
        // Reads the service's private handler field by reflection; every timing check here depends
        // on that field holding the handler that schedules the beats.
        Handler handler = ReflectionHelpers.getField(service.get(), "handler");
        return shadowOf(handler.getLooper());
    }

    /** Milliseconds from now until the next beat is due. */
    private long nextBeatIn() {
        // Due time of the earliest task on that looper minus the current uptime, both on
        // Robolectric's clock; a beat posted 60 000 ms ahead right now gives 60 000.
        return beatLooper().getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private boolean isRunning() {
        return (Boolean) call(heartbeat::isRunning).getValue();
    }

    private void start(String token, String url) {
        // Arguments are session id, base URL, token and interval in ms; true means the module
        // accepted the session.
        assertEquals(true, call(p -> heartbeat.start("session-1", url, token, 60_000, p)).getValue());
        deliverStartedIntent();
    }

    @Test
    public void aSessionBeatsEveryIntervalUntilStopped() throws Exception {
        start("token-1", backend.url());
        assertTrue(isRunning());
        beatLooper().idleFor(Duration.ofSeconds(1));
        List<HeartbeatBackend.Request> requests = backend.requests();
        assertEquals(1, requests.size());
        assertEquals("token-1", requests.get(0).token);
        assertEquals("{\"session_id\":\"session-1\",\"state\":\"background\"}", requests.get(0).body.toString());
        assertEquals(60_000, nextBeatIn());

        assertEquals(true, call(p -> heartbeat.reset("token-2", 120_000, p)).getValue());
        deliverStartedIntent();
        assertEquals(120_000, nextBeatIn());
        beatLooper().idleFor(Duration.ofMinutes(2));
        assertEquals("token-2", backend.requests().get(1).token);

        assertEquals(true, call(heartbeat::stop).getValue());
        deliverStartedIntent();
        assertFalse(isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(beatLooper().isIdle());
    }

    @Test
    public void aResetWithoutAPositiveIntervalWaitsTheDefaultFiveMinutes() {
        start("token-1", backend.url());
        // Sent before the first beat has run, this reset leaves nothing due now: interval 0
        // becomes a 300 000 ms wait, so idle() sends nothing and only the 5 min idle sends a beat.
        call(p -> heartbeat.reset(null, 0, p));
        deliverStartedIntent();
        beatLooper().idle();
        assertEquals(0, backend.requests().size());
        assertEquals(300_000, nextBeatIn());
        beatLooper().idleFor(Duration.ofMinutes(5));
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void theBackendEndingTheSessionStopsIt() {
        // Ended before the start, so the first beat is answered updated:false and the service
        // stops itself after exactly that one request.
        backend.endSession("session-1");
        start("token-1", backend.url());
        beatLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(1, backend.requests().size());
        assertFalse(isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void missingCredentialsStopTheSession() {
        start(null, backend.url());
        beatLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(0, backend.requests().size());
        assertFalse(isRunning());
    }

    @Test
    public void aFailedRequestKeepsTheSession() {
        String goneUrl = backend.url();
        backend.close();
        start("token-1", goneUrl);
        beatLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(isRunning());
        assertEquals(60_000, nextBeatIn());
    }
}
