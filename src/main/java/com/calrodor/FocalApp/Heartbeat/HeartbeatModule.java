package com.calrodor.FocalApp.Heartbeat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * JS-facing control for the heartbeat foreground service: start it for a
 * session, reset its beat clock, stop it, and query whether it holds a session.
 */
public class HeartbeatModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public HeartbeatModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JS looks the module up by this name.
        return "FocalHeartbeat";
    }

    /**
     * Start the service for a session with its credentials and beat interval.
     */
    @ReactMethod
    public void start(String sessionId, String baseUrl, String token, double intervalMs, Promise promise) {
        try {
            Intent intent = new Intent(reactContext, HeartbeatService.class);
            intent.setAction(HeartbeatService.ACTION_START);
            intent.putExtra(HeartbeatService.EXTRA_SESSION_ID, sessionId);
            intent.putExtra(HeartbeatService.EXTRA_BASE_URL, baseUrl);
            intent.putExtra(HeartbeatService.EXTRA_TOKEN, token);
            // JS numbers arrive as doubles and the cast truncates: 300000.7 becomes 300000, and
            // NaN becomes 0. On start, the service replaces values that are not positive with its
            // five-minute default.
            intent.putExtra(HeartbeatService.EXTRA_INTERVAL, (long) intervalMs);
            startService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("HEARTBEAT_START_FAILED", e);
        }
    }

    /**
     * Reset the service's beat clock, optionally supplying a refreshed token
     * and a new interval.
     */
    @ReactMethod
    public void reset(String token, double intervalMs, Promise promise) {
        try {
            Intent intent = new Intent(reactContext, HeartbeatService.class);
            intent.setAction(HeartbeatService.ACTION_RESET);
            // A null token from JS arrives as a null extra, and the service then keeps its stored
            // token.
            intent.putExtra(HeartbeatService.EXTRA_TOKEN, token);
            intent.putExtra(HeartbeatService.EXTRA_INTERVAL, (long) intervalMs);
            startService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            // Not fatal: the running service simply keeps its current state.
            promise.resolve(false);
        }
    }

    /** Stop the service and clear its persisted credentials. */
    @ReactMethod
    public void stop(Promise promise) {
        try {
            Intent intent = new Intent(reactContext, HeartbeatService.class);
            intent.setAction(HeartbeatService.ACTION_STOP);
            startService(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /** True if the service has a persisted session. */
    @ReactMethod
    public void isRunning(Promise promise) {
        // This file name must match HeartbeatService's PREFS. The service clears the file when it
        // stops, so this turns false after stop or once the server ends the session.
        promise.resolve(reactContext.getSharedPreferences("FocalHeartbeat", Context.MODE_PRIVATE)
                .getString(HeartbeatService.EXTRA_SESSION_ID, null) != null);
    }

    private void startService(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground promptly. HeartbeatService does
            // so at the top of every command, including stop.
            reactContext.startForegroundService(intent);
        } else {
            reactContext.startService(intent);
        }
    }
}
