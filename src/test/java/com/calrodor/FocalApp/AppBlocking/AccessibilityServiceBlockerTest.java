/*
 * Checks AccessibilityServiceBlocker's redirect decisions by feeding it AccessibilityEvents and
 * reading the next activity it started. Setup writes an active block and a two-package admin
 * allowlist into the AppBlocker preferences, installs two system-flagged apps, and connects the
 * service before any event. redirectedFor turns each event into the redirected package name, or
 * null. The tests cover which event types count, which packages pass, the per-package cooldown,
 * how system UI events map to an app window, and the text BlockedActivity shows.
 */
package com.calrodor.FocalApp.AppBlocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

// Instrumented, so that the cooldown's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.calrodor.FocalApp.AppBlocking")
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceBlockerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AccessibilityServiceBlocker service;

    @Before
    public void armBlockAndConnect() {
        // commit writes synchronously, so these values are in place before the service is created
        // and connected.
        app.getSharedPreferences("AppBlocker", Context.MODE_PRIVATE).edit()
                .putBoolean("blocking_active", true)
                .putStringSet("admin_allowed_apps",
                        new HashSet<>(Arrays.asList("com.example.notes", "com.google.android.youtube")))
                .commit();
        // com.vendor.tools exercises the general pass for system apps; com.android.chrome shows
        // that a blocked system app is redirected despite its system flag.
        installSystemApp("com.vendor.tools");
        installSystemApp("com.android.chrome");
        service = Robolectric.setupService(AccessibilityServiceBlocker.class);
        // setupService only creates the service, so onServiceConnected is called here as the
        // system would call it after binding.
        service.onServiceConnected();
    }

    private void installSystemApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The package that the event redirected to the blocked screen, or null when it passed. */
    private String redirectedFor(int eventType, String packageName) {
        AccessibilityEvent event = new AccessibilityEvent(eventType);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        // getNextStartedActivity also removes the intent from the shadow's queue, so each call
        // sees only the redirect its own event caused.
        Intent intent = shadowOf(service).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(BlockedActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK is needed because a service starts the activity outside any task; SINGLE_TOP
        // lets a second redirect reach the open screen's onNewIntent instead of stacking a new
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        return intent.getStringExtra("blocked_app");
    }

    private String redirectedFor(String packageName) {
        return redirectedFor(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, packageName);
    }

    @Test
    public void appsThatAreNotAllowedAreRedirectedToTheBlockedScreen() {
        assertEquals("com.example.game", redirectedFor("com.example.game"));
        // TYPE_WINDOWS_CHANGED redirects just as TYPE_WINDOW_STATE_CHANGED does, while a click
        // event for a package that is not allowed is ignored.
        assertEquals("com.example.video", redirectedFor(AccessibilityEvent.TYPE_WINDOWS_CHANGED, "com.example.video"));
        assertNull(redirectedFor(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.other"));
    }

    @Test
    public void allowedAndSystemAppsPassButBlockedSystemAppsNever() {
        assertNull(redirectedFor("com.example.notes"));          // admin allowlist
        // candroid is neither installed nor in the preferences here, so its pass comes from the
        // service itself.
        assertNull(redirectedFor("com.instructure.candroid"));   // exempt
        assertNull(redirectedFor("com.android.settings"));       // essential
        assertNull(redirectedFor("com.vendor.tools"));           // other system app
        // BLOCKED_SYSTEM_APPS beat the admin allowlist and the system-app pass.
        assertEquals("com.google.android.youtube", redirectedFor("com.google.android.youtube"));
        assertEquals("com.android.chrome", redirectedFor("com.android.chrome"));
    }

    @Test
    public void nothingIsRedirectedWhileNoBlockIsActive() {
        app.getSharedPreferences("AppBlocker", Context.MODE_PRIVATE).edit()
                .putBoolean("blocking_active", false).commit();
        assertNull(redirectedFor("com.example.game"));
    }

    @Test
    public void aRepeatOfTheSamePackageWithin800MsIsNotRedirectedAgain() {
        assertEquals("com.example.game", redirectedFor("com.example.game"));
        // Trace: game redirects at 0 ms and is suppressed at 799 ms. video redirects at once and
        // becomes the tracked package, so game redirects again at 799 ms. That restarts game's
        // window, and after exactly 800 ms more it redirects again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(799));
        assertNull(redirectedFor("com.example.game"));
        assertEquals("com.example.video", redirectedFor("com.example.video"));
        assertEquals("com.example.game", redirectedFor("com.example.game"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        assertEquals("com.example.game", redirectedFor("com.example.game"));
    }

    @Test
    public void systemUiEventsAreResolvedToTheTopmostApplicationWindow() {
        // With no windows set, a com.android.systemui event resolves to no app and passes.
        assertNull(redirectedFor("com.android.systemui"));

        AccessibilityWindowInfo back = window(AccessibilityWindowInfo.TYPE_APPLICATION, 1, "com.example.notes");
        AccessibilityWindowInfo top = window(AccessibilityWindowInfo.TYPE_APPLICATION, 2, "com.example.game");
        AccessibilityWindowInfo overlay = window(AccessibilityWindowInfo.TYPE_SYSTEM, 9, "com.example.overlay");
        // Only application windows count, and the highest layer wins: game at layer 2 beats notes
        // at layer 1, and the system overlay at layer 9 is ignored.
        shadowOf(service).setWindows(Arrays.asList(back, top, overlay));
        assertEquals("com.example.game", redirectedFor("com.android.systemui"));
        shadowOf(service).setWindows(Collections.singletonList(back));
        // With only the allowed notes window on screen, an event from android passes as well.
        assertNull(redirectedFor("android"));
    }

    private static AccessibilityWindowInfo window(int type, int layer, String packageName) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        // The shadow sets type, layer and root, which apps cannot set through the public API.
        shadowOf(window).setType(type);
        shadowOf(window).setLayer(layer);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        shadowOf(window).setRoot(root);
        return window;
    }

    @Test
    public void blockedScreenShowsTheBlockedAppAndTheNextOneOnTop() {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        service.onAccessibilityEvent(event);
        ActivityController<BlockedActivity> screen =
                Robolectric.buildActivity(BlockedActivity.class, shadowOf(service).getNextStartedActivity()).setup();
        assertTrue(shownText(screen).contains("com.example.game"));

        // The same event object is reused with a new package name. The second redirect goes
        // through newIntent, the SINGLE_TOP path, and the shown text must follow it.
        event.setPackageName("com.example.video");
        service.onAccessibilityEvent(event);
        screen.newIntent(shadowOf(service).getNextStartedActivity());
        assertTrue(shownText(screen).contains("com.example.video"));
    }

    private static String shownText(ActivityController<BlockedActivity> screen) {
        // setContentView makes the TextView the only child of android.R.id.content, so child 0 is
        // the message.
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
