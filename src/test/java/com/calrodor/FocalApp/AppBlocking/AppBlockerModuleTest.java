/*
 * Drives AppBlockerModule through ReactHost. ReactHost supplies the app and a
 * ReactApplicationContext, collects events as name=value strings, and provides call, which runs a
 * bridge method with a fresh Promise. Each test first sets Android's side (installed packages, the
 * enabled-services setting, the device policy shadow) and then checks promise values, rejection
 * codes and emitted events. Arming needs the accessibility service to be enabled, disarming clears
 * both the blocked list and the shield flag, allowed apps are normalised, and a watchdog session
 * sends shield events with its own token.
 */
package com.calrodor.FocalApp.AppBlocking;

import static com.calrodor.FocalApp.ReactHost.call;
import static com.calrodor.FocalApp.ReactHost.strings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import backend.HeartbeatBackend;

import com.calrodor.FocalApp.ReactHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppBlockerModuleTest {

    private final ReactHost host = new ReactHost();
    /**
     * JUnit makes a new instance for each test, so every test gets its own host and module.
     */
    private final AppBlockerModule blocker = host.module("AppBlocker");

    private void enableAccessibilityService() {
        // Focal's entry comes second in the colon-separated list, so a true result shows the check
        // finds it after another service.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:com.calrodor.FocalApp/" + AccessibilityServiceBlocker.class.getName());
    }

    private void install(String... packageNames) {
        for (String name : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Each name goes into Robolectric's installed-package list with no extra flags set.
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }
    }

    private static WritableArray array(String... items) {
        WritableArray array = Arguments.createArray();
        for (String item : items) array.pushString(item);
        return array;
    }

    @Test
    public void deviceAdminIsRequestedCheckedAndDropped() {
        ComponentName admin = new ComponentName(host.app, FocalDeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Before the admin is active, requestDeviceAdmin resolves true and starts the
        // ACTION_ADD_DEVICE_ADMIN prompt. With no resumed activity it starts from the application,
        // hence NEW_TASK.
        assertEquals(false, call(blocker::isDeviceAdminActive).getValue());

        assertEquals(true, call(blocker::requestDeviceAdmin).getValue());
        Intent prompt = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        assertEquals(admin, prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Once an activity is resumed, the prompt is started from that activity instead of from
        // the application.
        host.context.onHostResume(activity);
        assertEquals(true, call(blocker::requestDeviceAdmin).getValue());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Once the admin is active, requestDeviceAdmin resolves false, and disableDeviceAdmin
        // actually removes the admin from the policy manager.
        shadowOf(dpm).setActiveAdmin(admin);
        assertEquals(true, call(blocker::isDeviceAdminActive).getValue());
        assertEquals(false, call(blocker::requestDeviceAdmin).getValue());
        assertEquals(true, call(blocker::disableDeviceAdmin).getValue());
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void accessibilityStatusReadsEnabledServicesAndOpensSettings() {
        assertEquals(false, call(blocker::isAccessibilityServiceEnabled).getValue());
        enableAccessibilityService();
        assertEquals(true, call(blocker::isAccessibilityServiceEnabled).getValue());

        assertEquals(true, call(blocker::openAccessibilitySettings).getValue());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void blockIsRefusedWhileAccessibilityServiceIsOff() {
        install("com.example.game");
        // A refusal must leave no trace: no block flag, an empty blocked list and no
        // onBlockingStateChanged event.
        Promise refused = call(blocker::blockAllExceptEssential);
        assertTrue(refused.isRejected());
        assertEquals("ACCESSIBILITY_DISABLED", refused.getCode());
        assertEquals(false, call(blocker::isBlockingActive).getValue());
        assertEquals(Collections.emptyList(), strings(call(blocker::getBlockedApps).getValue()));
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void armingBlocksAllButAllowedAppsAndDisarmingClearsIt() throws Exception {
        enableAccessibilityService();
        // Of the five packages, notes is allowlisted and candroid and settings pass on their own,
        // so game and youtube are expected as blocked, in that order.
        install("com.example.game", "com.example.notes", "com.instructure.candroid", "com.android.settings",
                "com.google.android.youtube");
        call(p -> blocker.setAllowedApps(array("com.example.notes"), p));

        assertEquals(true, call(blocker::blockAllExceptEssential).getValue());
        assertEquals(true, call(blocker::isBlockingActive).getValue());
        assertEquals(Arrays.asList("com.example.game", "com.google.android.youtube"),
                strings(call(blocker::getBlockedApps).getValue()));

        // reportDown sets the shield flag directly, so the test can show that unlockDevice clears
        // it together with the block.
        ShieldWatchdog.reportDown(host.app);
        assertEquals(true, call(blocker::isShieldDown).getValue());
        assertEquals(true, call(blocker::unlockDevice).getValue());
        assertEquals(false, call(blocker::isBlockingActive).getValue());
        assertEquals(Collections.emptyList(), strings(call(blocker::getBlockedApps).getValue()));
        assertEquals(false, call(blocker::isShieldDown).getValue());
        assertEquals(Arrays.asList("onBlockingStateChanged=true", "onBlockingStateChanged=false"), host.events);
        // Lets any report started during this test finish before the test ends.
        ReactHost.awaitReports();
    }

    @Test
    public void allowedAppsAreTrimmedDroppedOfBlanksAndReplaced() {
        // Trace: " com.a " trims to com.a; the empty, blank and null entries are dropped; the
        // second com.a is a duplicate. That leaves com.a and com.b.
        call(p -> blocker.setAllowedApps(array(" com.a ", "", "   ", null, "com.a", "com.b"), p));
        assertEquals(Arrays.asList("com.a", "com.b"), strings(call(blocker::getAllowedApps).getValue()));

        // Each call replaces the whole list instead of adding to it, and a null array empties it.
        call(p -> blocker.setAllowedApps(array("com.c"), p));
        assertEquals(Collections.singletonList("com.c"), strings(call(blocker::getAllowedApps).getValue()));
        call(p -> blocker.setAllowedApps(null, p));
        assertEquals(Collections.emptyList(), strings(call(blocker::getAllowedApps).getValue()));
    }

    @Test
    public void watchdogSessionFromJsDeliversShieldEventsWithItsToken() throws Exception {
        try (HeartbeatBackend backend = new HeartbeatBackend()) {
            // The shield is down before any session exists, so setWatchdogSession is expected to
            // send that pending event as soon as it has a URL and a token.
            ShieldWatchdog.reportDown(host.app);
            assertEquals(true, call(blocker::isShieldDown).getValue());

            assertEquals(true, call(p -> blocker.setWatchdogSession("block-1", "block-token", backend.url(), p)).getValue());
            ReactHost.awaitReports();
            List<HeartbeatBackend.Request> requests = backend.requests();
            assertEquals(1, requests.size());
            assertEquals("block-token", requests.get(0).token);
            assertEquals("block-1", requests.get(0).body.getString("session_id"));
            JSONArray events = requests.get(0).body.getJSONArray("events");
            // Each queued event is an object whose e field holds its name.
            assertEquals("shield_down", events.getJSONObject(0).getString("e"));

            // clearWatchdog also resets the shield flag.
            assertEquals(true, call(blocker::clearWatchdog).getValue());
            assertEquals(false, call(blocker::isShieldDown).getValue());
        }
    }
}
